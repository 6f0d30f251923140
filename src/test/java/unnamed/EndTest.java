package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The last level's exit ends the game with its congratulation and comes back to the menu. */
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
    }
}
