/*
 * Drives one shared MicroEmulator session through Play: the MIDlet starts once, and the tests run
 * in name order, so each one begins on the cell, level and state the one before left. Moves go
 * through Play.walkTo and Play.route, which hold keys and wait for the player to land on the grid.
 * Checks read GameLoop's private statics by reflection, or sample pixels of a frame painted on
 * demand. Running one test alone, or renaming tests so their order changes, breaks the chain of
 * positions the assertions expect.
 */
package unnamed;

import game.VGGMidlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A game played from New game through levels 1 to 3 (GameLoop levels 0 to 2), one job a test, in
 * order: each test goes on where the one before stopped.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Runs once for the whole class; only the last test starts the MIDlet again, and it does so on
     * purpose.
     */
    @BeforeClass
    public static void startMidlet() {
        Play.start();
    }

    @Test
    public void a_newGameShowsTheIntroThenThePlayerOnTheStartCell() {
        // Item 1 is New game; choose steps the selection with DOWN, then presses 5.
        Play.choose(1);
        Play.waitFor("the intro", () -> Play.screen().inGame && Play.showHint(), 10000);
        // the story and the blank line after it are one line more than a page: it scrolls
        assertTrue((Boolean) Play.get("canScrollDown"));
        // DOWN is repeated until the story has scrolled one line, because the intro can drop the
        // first presses.
        Play.pressUntil(Play.DOWN, () -> (Integer) Play.get("scrollIndex") == 1);
        Play.newGameFromIntro();
        assertEquals(0, Play.level());
        Resources r = Resources.getInstance();
        // startCell indexes a row-major map, so the column is the index modulo mapWidth and the
        // row is the quotient; with mapWidth 20, cell 42 is column 2, row 2.
        assertEquals(r.startCell % r.mapWidth, Play.player().x);
        assertEquals(r.startCell / r.mapWidth, Play.player().y);
        // The camera centres on the player's cell: the column's pixel plus 16, half of a 32-pixel
        // cell.
        assertEquals(GameLoop.colToPixel(2) + 16, GameLoop.scrollX);
    }

    @Test
    public void b_freeLookScrollsTheViewAndFiveReturns() {
        // The camera position is saved so the check can confirm that free look puts it back
        // exactly.
        int x = GameLoop.scrollX;
        Play.press(Play.FIVE);
        Play.waitFor("free look", () -> Play.state() == 7, 2000);
        Play.press(Play.RIGHT);
        // The view must pass the larger of the old value and 120 by a full 32-pixel cell, so that
        // a clamp at the map's edge cannot pass for a move.
        Play.waitFor("the view moved", () -> GameLoop.scrollX >= Math.max(x, 120) + 32, 2000);
        Play.press(Play.FIVE);
        Play.waitFor("play", () -> Play.state() == 2, 2000);
        assertEquals(x, GameLoop.scrollX);
    }

    @Test
    public void c_walkingMovesTheCameraWithThePlayer() {
        // One held step right, from column 2 to column 3.
        Play.walkTo(Play.RIGHT, 3, 2);
        assertEquals(GameLoop.colToPixel(3) + 16, GameLoop.scrollX);
    }

    @Test
    public void d_messagePickupShowsItsText() {
        // The walk stops early once state 4, a message, appears.
        Play.walkTo(Play.RIGHT, 4, 2);
        Play.waitFor("a message", () -> Play.state() == 4, 5000);
        String[] lines = (String[]) Play.get("lines");
        // Joined with single spaces, the wrapped lines must give the level's first text back,
        // since wrap breaks only at spaces.
        assertEquals(Resources.getInstance().getLevelTexts(0)[0], String.join(" ", lines));
        // Two pixels below dialogY is the dialog panel, the same colour the credits test samples.
        assertEquals(0x32326e, Play.pixel(60, (Integer) Play.get("dialogY") + 2));
        Play.dismiss();
        assertEquals(2, Play.state());
    }

    @Test
    public void e_ladderClimbsDownAndUpAndAnEdgeFalls() {
        // Down the ladder at column 9 to row 6, back up one row, then down again.
        Play.walkTo(Play.RIGHT, 9, 2);
        Play.walkTo(Play.DOWN, 9, 6);
        Play.walkTo(Play.UP, 9, 5);
        Play.walkTo(Play.DOWN, 9, 6);
        Play.walkTo(Play.RIGHT, 13, 6);
        // This step leaves the ledge at column 13.
        Play.press(Play.RIGHT);
        // nothing holds the player over the gap: it falls with no key to the floor below
        Play.waitFor("the fall", () -> Play.player().onGrid && Play.player().y == 10, 5000);
        // The step moves one column and the fall is straight down, so the player lands in column
        // 14.
        assertEquals(14, Play.player().x);
    }

    @Test
    public void f_pushedCrateMovesAndDropsIntoThePit() {
        // The sprite object is kept, so later reads see the crate's own moves.
        Sprite crate = Play.find("objects", 68);
        assertEquals(15, crate.x);
        // Walking onto column 15 pushes the crate right to column 16, where it drops one row into
        // the pit.
        Play.walkTo(Play.RIGHT, 15, 10);
        Play.waitFor("the crate in the pit", () -> crate.onGrid && crate.x == 16 && crate.y == 11, 3000);
    }

    @Test
    public void g_exitTakesThePlayerToTheNextLevelAndSavesIt() throws Exception {
        Play.walkTo(Play.RIGHT, 17, 10);
        Play.press(Play.RIGHT);
        // Stepping onto the exit gives state 6, which the test names leaving.
        Play.waitFor("leaving", () -> Play.state() == 6, 3000);
        Play.waitFor("level 2", () -> Play.level() == 1, 10000);
        // the record is read after the game thread has written it, not while it writes it
        Play.waitPlay();
        assertEquals(1, GameFlow.savedLevel());
    }

    @Test
    public void h_boulderPushedOntoTheSwitchOpensItsDoor() {
        Play.walkTo(Play.RIGHT, 4, 3);
        Play.dismiss();
        Play.walkTo(Play.RIGHT, 7, 3);
        Play.walkTo(Play.DOWN, 7, 7);
        Play.walkTo(Play.RIGHT, 9, 7);
        Sprite door = Play.find("objects", 11);
        Sprite boulder = Play.find("objects", 6);
        // The door's direction field serves as its state here: 0 before the switch, 1 after it.
        assertEquals(0, door.direction);
        Play.press(Play.RIGHT);
        Play.waitFor("the boulder on the switch", () -> boulder.onGrid && boulder.x == 11 && boulder.y == 8, 3000);
        // A type-23 object appears in the objects table once the switch is on.
        Play.waitFor("the switch on", () -> Play.find("objects", 23) != null, 2000);
        assertEquals(1, door.direction);
        Play.walkTo(Play.RIGHT, 16, 7);
        Play.press(Play.RIGHT);
        Play.waitFor("level 3", () -> Play.level() == 2, 10000);
        Play.waitPlay();
    }

    @Test
    public void i_trapFreezesThePlayerThenAChaserCatchesItAndTheLevelStartsAgain() {
        Play.walkTo(Play.RIGHT, 3, 2);
        // RIGHT is pressed and not released, so the key stays held while the trap freezes the
        // player.
        Play.screen().keyPressed(Play.RIGHT);
        Play.waitFor("the trap", () -> Play.state() == 11, 3000);
        long trapped = System.currentTimeMillis();
        Play.sleep(1000);
        assertEquals(11, Play.state());
        // One second in, the state is still the trap and the player has not left column 4.
        assertEquals(4, Play.player().x);
        Play.screen().keyReleased(Play.RIGHT);
        Play.waitFor("the trap's end", () -> Play.state() == 2, 5000);
        // The trap lasts more than 2.5 seconds, even though the key was let go during it.
        assertTrue(System.currentTimeMillis() - trapped > 2500);
        assertTrue(Play.player().isPlayer());
        // the step the trap stopped goes on
        Play.waitFor("the step", () -> Play.player().onGrid && Play.player().x == 5, 2000);
        Play.walkTo(Play.RIGHT, 9, 2);
        Play.walkTo(Play.DOWN, 9, 6);
        Sprite chaser = Play.find("enemies", 15);
        assertTrue(chaser.engaged);
        // State 8 is the catch, and state 5 the restart of the level that follows it.
        Play.waitFor("caught", () -> Play.state() == 8, 5000);
        Play.waitFor("the level again", () -> Play.state() == 5, 5000);
        Play.waitPlay();
        assertEquals(2, Play.level());
        // The restart puts the player back on the start column, 2.
        assertEquals(2, Play.player().x);
    }

    @Test
    public void j_disguiseKeepsTheChaserFromCatchingAndADoorClosesOnThePlayer() throws Exception {
        Play.route("RRRRRRRDDDDRR");
        Play.waitFor("the disguise's message", () -> Play.state() == 4, 3000);
        Play.dismiss();
        // The disguise picked up on the route turns the player into a chaser.
        assertTrue(Play.player().isChaser());
        Sprite chaser = Play.find("enemies", 15);
        Play.waitFor("the chaser beside the player", () -> chaser.onGrid && chaser.x == 10, 5000);
        Play.sleep(500);
        // Half a second next to the chaser with no catch: the state is still 2, play.
        assertEquals(2, Play.state());
        Play.route("RRR");
        Sprite door = Play.find("objects", 11);
        assertEquals(1, door.direction);
        // the door after the switch closes on the player in the doorway, with an effect there
        Play.route("R");
        assertEquals(2, door.direction);
        // The effect is sampled in the doorway cell, at column 15, row 6.
        int x = GameLoop.colToScreenX(15) + 16;
        int y = GameLoop.rowToScreenY(6) - 16;
        Play.waitFor("the effect drawn", () -> Play.pixel(x, y) == 0xfffaaa, 1000);
        Play.route("RRR");
        Play.waitFor("level 4", () -> Play.level() == 3, 10000);
        Play.waitPlay();
        assertEquals(3, GameFlow.savedLevel());
    }

    @Test
    public void k_starRestartsTheLevelAndHashPausesToTheMenuUntilContinue() {
        Resources r = Resources.getInstance();
        int start = r.startCell;
        // One step right of the start, so a restart visibly moves the player back.
        Play.walkTo(Play.RIGHT, start % r.mapWidth + 1, start / r.mapWidth);
        Play.press(Play.STAR);
        Play.waitFor("the restart", () -> Play.state() == 5, 3000);
        Play.waitPlay();
        assertEquals(start % r.mapWidth, Play.player().x);
        Play.walkTo(Play.RIGHT, start % r.mapWidth + 1, start / r.mapWidth);
        // The GameLoop is kept so the test can check that Continue resumes this same object.
        GameLoop game = Play.screen().flow.game;
        Play.press(Play.POUND);
        Play.waitFor("the menu", () -> !Play.screen().inGame && Play.screen().flow.page == GameFlow.MENU, 3000);
        Play.sleep(300);
        // While the menu shows, the game is paused, not reset: the player still stands one cell
        // right of the start.
        assertEquals(start % r.mapWidth + 1, Play.player().x);
        Play.choose(0);
        Play.waitRunning();
        assertEquals(game, Play.screen().flow.game);
        Play.walkTo(Play.LEFT, start % r.mapWidth, start / r.mapWidth);
    }

    @Test
    public void l_continueAfterTheMidletIsStartedAgainOpensTheSavedLevel() throws Exception {
        // The right soft key leaves the game for the menu.
        Play.press(Play.SOFT_RIGHT);
        Play.waitFor("the menu", () -> Play.screen().flow.page == GameFlow.MENU && !Play.screen().inGame, 3000);
        assertEquals(3, GameFlow.savedLevel());
        // The record store manager is kept, so the saved level survives the second start.
        RecordStoreManager phone = MIDletBridge.getRecordStoreManager();
        // On the menu, # ends the MIDlet.
        Play.press(Play.POUND);
        Play.waitFor("the MIDlet gone", () -> !(MIDletBridge.getCurrentMIDlet() instanceof VGGMidlet), 3000);
        // the second start keeps the phone's record stores, as a phone does
        Play.start();
        ((Common) MIDletBridge.getMicroEmulator()).setRecordStoreManager(phone);
        // Continue has to read level index 3 back from the kept record store.
        Play.choose(0);
        Play.waitFor("level 4", () -> Play.level() == 3 && Play.screen().inGame, 10000);
        Play.waitPlay();
    }
}
