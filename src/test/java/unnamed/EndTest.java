package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/**
 * The last level's exit ends the game with its congratulation and comes back to the menu, from
 * which Continue plays that level again.
 */
public class EndTest {

    @Test
    public void lastLevelEndsTheGameInTheMenu() throws Exception {
        Play.start();
        Play.playLevel(17);
        Play.route("RRRRRRRRRRRRRRRRDDDDDWLLLLLLLLLLLLDDDDRRRRKRRRRRRRRRRKRRRRRR");
        Play.press(Play.RIGHT);
        Play.waitFor("the congratulation", () -> Play.state() == 4, 10000);
        assertEquals(Resources.getText(32), String.join(" ", (String[]) Play.get("lines")));
        Play.dismiss();
        Play.waitFor("the menu", () -> Play.screen().flow.page == GameFlow.MENU, 5000);
        assertFalse(Play.screen().inGame);
        assertEquals(null, Play.screen().flow.game);
        // Continue plays the last level again, with its own set's floor (er_trava.png)
        Play.choose(0);
        Play.waitPlay();
        assertEquals(17, Play.level());
        int[] floor = new int[1];
        Resources.images[1].getRGB(floor, 0, 1, 0, 0, 1, 1);
        assertEquals(0x3c7d2d, floor[0] & 0xffffff);
    }
}
