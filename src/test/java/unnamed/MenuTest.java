/*
 * Checks a freshly started MIDlet on one shared session, in name order: splash and menu, the sound
 * toggle as seen by the game and by its music, the credits panel, and last the exit, which ends
 * the MIDlet and so must stay last.
 */
package unnamed;

import game.VGGMidlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The start, and the menu items that need no level: sound, credits, exit (last). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void startMidlet() {
        Play.start();
    }

    @Test
    public void a_startShowsSplashThenMenu() {
        // Play.start samples the screen centre while the splash shows; -1 would mean the splash
        // was never seen.
        assertEquals(0x1e325a, Play.splashColour);
        assertTrue(Play.screen().isShown());
        assertEquals(GameFlow.MENU, Play.screen().flow.page);
        // the chosen item sits on its bar
        assertEquals(0x8a4b10, Play.pixel(50, 130));
    }

    @Test
    public void b_soundToggleSetsTheGameAndTheMusic() throws Exception {
        Play.choose(2);
        // The sound item's text id switches between 2 and 4 with each toggle.
        assertEquals(4, Play.screen().flow.itemText(2));
        // A new game started with sound off holds no music object.
        Play.newGame();
        assertFalse(Play.screen().flow.game.soundOn);
        assertNull(music());
        Play.press(Play.POUND);
        Play.waitFor("the menu", () -> Play.screen().flow.page == GameFlow.MENU && !Play.screen().inGame, 5000);
        Play.choose(2);
        assertEquals(2, Play.screen().flow.itemText(2));
        assertTrue(Play.screen().flow.game.soundOn);
        // Continue with sound back on creates the music again.
        Play.choose(0);
        Play.waitRunning();
        assertNotNull(music());
        Play.press(Play.POUND);
        Play.waitFor("the menu", () -> !Play.screen().inGame, 5000);
        // Leaving the game for the menu drops the music.
        assertNull(music());
    }

    @Test
    public void c_creditsShowThePanelUntilAnyKey() {
        Play.choose(3);
        Play.waitFor("the credits", () -> Play.screen().flow.page == GameFlow.CREDITS, 5000);
        assertEquals(0x32326e, Play.pixel(60, 100));
        // Any key closes the credits; LEFT is used here.
        Play.press(Play.LEFT);
        assertEquals(GameFlow.MENU, Play.screen().flow.page);
    }

    @Test
    public void d_exitEndsTheMidlet() {
        Play.press(Play.POUND);
        Play.waitFor("the MIDlet gone", () -> !(MIDletBridge.getCurrentMIDlet() instanceof VGGMidlet), 3000);
    }

    /**
     * Reads Resources' private static bgMusic by reflection; it is null while no music is held.
     */
    private static Object music() throws Exception {
        Field f = Resources.class.getDeclaredField("bgMusic");
        f.setAccessible(true);
        return f.get(null);
    }
}
