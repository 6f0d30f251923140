package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game played from New game through levels 1 to 3 (GameLoop levels 0 to 2), one job a test, in
 * order: each test goes on where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    @BeforeClass
    public static void startMidlet() {
        Play.start();
    }

    @Test
    public void a_newGameShowsTheIntroThenThePlayerOnTheStartCell() {
        Play.choose(1);
        Play.waitFor("the intro", () -> Play.screen().inGame && Play.showHint(), 10000);
        // the story and the blank line after it are one line more than a page: it scrolls
        assertTrue((Boolean) Play.get("canScrollDown"));
        Play.press(Play.DOWN);
        Play.waitFor("scrolled", () -> (Integer) Play.get("scrollIndex") == 1, 2000);
        Play.newGameFromIntro();
        assertEquals(0, Play.level());
        Resources r = Resources.getInstance();
        assertEquals(r.startCell % r.mapWidth, Play.player().x);
        assertEquals(r.startCell / r.mapWidth, Play.player().y);
        assertEquals(GameLoop.colToPixel(2) + 16, GameLoop.scrollX);
    }

    @Test
    public void b_freeLookScrollsTheViewAndFiveReturns() {
        int x = GameLoop.scrollX;
        Play.press(Play.FIVE);
        Play.waitFor("free look", () -> Play.state() == 7, 2000);
        Play.press(Play.RIGHT);
        Play.waitFor("the view moved", () -> GameLoop.scrollX >= Math.max(x, 120) + 32, 2000);
        Play.press(Play.FIVE);
        Play.waitFor("play", () -> Play.state() == 2, 2000);
        assertEquals(x, GameLoop.scrollX);
    }

    @Test
    public void c_walkingMovesTheCameraWithThePlayer() {
        Play.walkTo(Play.RIGHT, 3, 2);
        assertEquals(GameLoop.colToPixel(3) + 16, GameLoop.scrollX);
    }

    @Test
    public void d_messagePickupShowsItsText() {
        Play.walkTo(Play.RIGHT, 4, 2);
        Play.waitFor("a message", () -> Play.state() == 4, 5000);
        String[] lines = (String[]) Play.get("lines");
        assertEquals(Resources.getInstance().getLevelTexts(0)[0], String.join(" ", lines));
        assertEquals(0x32326e, Play.pixel(60, (Integer) Play.get("dialogY") + 2));
        Play.dismiss();
        assertEquals(2, Play.state());
    }

    @Test
    public void e_ladderClimbsDownAndUpAndAnEdgeFalls() {
        Play.walkTo(Play.RIGHT, 9, 2);
        Play.walkTo(Play.DOWN, 9, 6);
        Play.walkTo(Play.UP, 9, 5);
        Play.walkTo(Play.DOWN, 9, 6);
        Play.walkTo(Play.RIGHT, 13, 6);
        Play.press(Play.RIGHT);
        // nothing holds the player over the gap: it falls with no key to the floor below
        Play.waitFor("the fall", () -> Play.player().onGrid && Play.player().y == 10, 5000);
        assertEquals(14, Play.player().x);
    }

    @Test
    public void f_pushedCrateMovesAndDropsIntoThePit() {
        Sprite crate = Play.find("objects", 68);
        assertEquals(15, crate.x);
        Play.walkTo(Play.RIGHT, 15, 10);
        Play.waitFor("the crate in the pit", () -> crate.onGrid && crate.x == 16 && crate.y == 11, 3000);
    }

    @Test
    public void g_exitTakesThePlayerToTheNextLevelAndSavesIt() throws Exception {
        Play.walkTo(Play.RIGHT, 17, 10);
        Play.press(Play.RIGHT);
        Play.waitFor("leaving", () -> Play.state() == 6, 3000);
        Play.waitFor("level 2", () -> Play.level() == 1, 10000);
        assertEquals(1, Play.saved());
        Play.waitPlay();
    }
}
