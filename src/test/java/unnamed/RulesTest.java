/*
 * Checks the rules the game rests on, each test on its own, inside the emulator that Play.start
 * brings up: Animator's steps, slides and frame cycles, TextRenderer.wrap, the level pack and
 * image reading in Resources, and Sprite's pool. Animator is a single shared instance, so each
 * test that uses it calls reset first, and each test calls update itself, frame by frame.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the jobs rest on: Animator, TextRenderer.wrap, Resources' reading, Sprite's pool. */
public class RulesTest {

    @BeforeClass
    public static void startMidlet() {
        // Font and Image need the emulator's device
        Play.start();
    }

    private static Sprite sprite(int col, int row, int type) {
        Sprite s = new Sprite();
        s.place(col, row, type, 0);
        return s;
    }

    /**
     * Counts update calls until the sprite is back on the grid, capped at 100, so a sprite that
     * never lands fails an assertion instead of hanging the test.
     */
    private static int updatesUntilOnGrid(Sprite s) {
        int n = 0;
        while (!s.onGrid && n < 100) {
            Animator.getInstance().update();
            n++;
        }
        return n;
    }

    @Test
    public void stepLeavesTheGridAndLandsOnTheNeighbourAlsoOffTheMap() {
        Animator a = Animator.getInstance();
        a.reset();
        Sprite s = sprite(3, 4, 6);
        // Right after the call the sprite is off the grid, with its pixel position still that of
        // its old cell.
        a.step(s, 4, 3, 0);
        assertFalse(s.onGrid);
        assertEquals(GameLoop.colToPixel(3), s.x);
        assertEquals(GameLoop.rowToPixel(4), s.y);
        int n = updatesUntilOnGrid(s);
        assertTrue("a few frames, not one: " + n, n > 1 && n < 10);
        assertEquals(4, s.x);
        assertEquals(4, s.y);
        // up from row 0 lands above the map, where GameLoop sees it out of bounds
        a.step(s, 0, 4, 1);
        updatesUntilOnGrid(s);
        assertEquals(-1, s.y);
        assertEquals(4, s.x);
    }

    @Test
    public void slideGoesCellToCellWithTheSpeedsSize() {
        Animator a = Animator.getInstance();
        a.reset();
        Sprite s = sprite(0, 0, 65);
        // The slide starts at row 14's pixel and moves 10 pixels up on each update, until it rests
        // at column 2, row 4.
        a.slide(s, 14, 2, 4, 2, -10);
        assertEquals(GameLoop.rowToPixel(14), s.y);
        Animator.getInstance().update();
        assertEquals(GameLoop.rowToPixel(14) - 10, s.y);
        updatesUntilOnGrid(s);
        assertEquals(2, s.x);
        assertEquals(4, s.y);
    }

    @Test
    public void frameCycleWrapsToTheFirstFrameAndRemoveStopsIt() throws Exception {
        Animator a = Animator.getInstance();
        a.reset();
        Sprite s = sprite(0, 0, 26);
        // The sprite starts on frame 27; four updates give 28, 29, then 27 again, so the cycle
        // spans three frames.
        s.setFrame(27);
        a.animate(s, 1, 3);
        int[] seen = new int[4];
        for (int i = 0; i < 4; i++) {
            // The sleep lets the frame time pass before each update.
            Play.sleep(3);
            a.update();
            seen[i] = 26 + frame(s);
        }
        assertEquals("28 29 27 28", seen[0] + " " + seen[1] + " " + seen[2] + " " + seen[3]);
        a.remove(s);
        Play.sleep(3);
        a.update();
        // After remove, a further update leaves the frame where it was, at 28.
        assertEquals(28, 26 + frame(s));
    }

    private static int frame(Sprite s) throws Exception {
        Field f = Sprite.class.getDeclaredField("frame");
        f.setAccessible(true);
        return f.getInt(s);
    }

    @Test
    public void wrapKeepsLinesWithinTheWidthAndALongWordAlone() {
        String text = Resources.getText(28);
        // Text 28, wrapped to 200 pixels.
        String[] lines = TextRenderer.wrap(text, 200, 101);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], TextRenderer.measure(lines[i], 101) <= 200);
            joined.append(i > 0 ? " " : "").append(lines[i]);
        }
        // The wrapped lines, joined with single spaces, must give the trimmed text back.
        assertEquals(text.trim(), joined.toString());
        String[] alone = TextRenderer.wrap("а Сверхдлинноеслово б", 40, 101);
        assertEquals(3, alone.length);
        assertEquals("Сверхдлинноеслово", alone[1]);
    }

    @Test
    public void packHasEmptySlotsAndEveryLevelItsLifts() {
        Resources r = Resources.getInstance();
        // The image set is loaded before getImage; slot 14 is empty and slot 15 holds an image.
        r.loadImageSet();
        assertNull(Resources.getImage(14, 0));
        assertNotNull(Resources.getImage(15, 0));
        // Levels 0 to 17; each map must be larger than the 240 by 320 view at 32 pixels a cell.
        for (int n = 0; n < 18; n++) {
            byte[] map = r.getLevelMap(n);
            int cols = r.mapWidth;
            assertTrue("level " + n + " is larger than the view", cols * 32 > 240 && r.mapHeight * 32 > 320);
            // Adding mapWidth gives the cell one row below; below both the start and the exit it
            // must be tile 3.
            assertEquals(3, map[r.startCell + cols]);
            assertEquals(3, map[r.exitCell + cols]);
        }
        byte[] first = r.getLevelMap(2);
        String[] texts = r.getLevelTexts(2);
        int start = r.startCell;
        // A second read returns the same arrays and leaves startCell unchanged, so levels are
        // cached.
        assertSame(first, r.getLevelMap(2));
        assertSame(texts, r.getLevelTexts(2));
        assertEquals(start, r.startCell);
    }

    @Test
    public void anImageThatArrivesInPiecesIsReadWhole() throws Exception {
        InputStream in = RulesTest.class.getResourceAsStream("/img240x320/er_trava.png");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            png.write(b);
        }
        // a stream may give fewer bytes than asked, as a JAR's inflating stream does
        InputStream pieces = new ByteArrayInputStream(png.toByteArray()) {
            public synchronized int read(byte[] b, int off, int len) {
                // Each read gives at most 16 bytes, so readImage must loop until it has the whole
                // image.
                return super.read(b, off, Math.min(len, 16));
            }
        };
        // The private readImage takes a stream and a byte count, so it is called by reflection.
        Method readImage = Resources.class.getDeclaredMethod("readImage", DataInputStream.class, int.class);
        readImage.setAccessible(true);
        Image image = (Image) readImage.invoke(null, new DataInputStream(pieces), png.size());
        assertEquals(Image.createImage("/img240x320/er_trava.png").getWidth(), image.getWidth());
    }

    @Test
    public void poolGivesSpritesUntilEmptyAndTakesThemBack() {
        // Fifty slots, more than the pool can give, since at most 49 are expected.
        Sprite[] taken = new Sprite[50];
        int n = 0;
        Sprite s;
        while ((s = Sprite.obtain()) != null) {
            taken[n++] = s;
        }
        assertTrue(n > 0 && n <= 49);
        taken[0].release();
        // A released sprite is the next one obtained, and the pool is empty again after it.
        assertSame(taken[0], Sprite.obtain());
        assertNull(Sprite.obtain());
        // All sprites go back, so the pool is full again for the rest of the run.
        for (int i = 0; i < n; i++) {
            taken[i].release();
        }
    }
}
