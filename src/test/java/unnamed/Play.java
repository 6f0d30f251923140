package unnamed;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Starts game.VGGMidlet in MicroEmulator's headless mode in this process, gives keys to the Screen
 * the way the emulator does (device key codes) and waits, bounded, for what the game shows.
 */
final class Play {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6,
            SOFT_RIGHT = -7, FIVE = 53, STAR = 42, POUND = 35;

    /** The colour of the splash's centre, seen while it showed; -1 if it did not show. */
    static int splashColour = -1;

    /** Starts the MIDlet (again) and waits for its splash, then its menu. */
    static Screen start() {
        GameLoop.screen = null;
        new Thread(() -> Headless.main(new String[] { "--appclassloader", "system",
                "--resizableDevice", "240", "320", "game.VGGMidlet" })).start();
        waitFor("the splash", () -> screen() != null && screen().flow.page == GameFlow.SPLASH, 20000);
        splashColour = pixel(120, 160);
        waitFor("the menu", () -> screen().flow.page == GameFlow.MENU, 10000);
        return screen();
    }

    /** The colour at x, y of the frame the Screen draws now. */
    static int pixel(int x, int y) {
        Image frame = Image.createImage(240, 320);
        screen().paint(frame.getGraphics());
        int[] rgb = new int[1];
        frame.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static Screen screen() {
        return GameLoop.screen;
    }

    /** A key held for a moment, as a finger does. */
    static void press(int keyCode) {
        screen().keyPressed(keyCode);
        sleep(80);
        screen().keyReleased(keyCode);
    }

    /** Chooses menu item 0 continue, 1 new game, 2 sound, 3 credits with the arrows, then 5. */
    static void choose(int item) {
        for (int i = 0; i < 4 && screen().flow.selected != item; i++) {
            press(DOWN);
        }
        if (screen().flow.selected != item) {
            throw new AssertionError("the menu takes no keys");
        }
        press(FIVE);
    }

    /** New game from the menu, through the intro, until the player stands on the start cell. */
    static void newGame() {
        choose(1);
        waitFor("the intro", () -> screen().inGame && showHint(), 10000);
        newGameFromIntro();
    }

    /** 5 in the intro; it takes keys once it has cleared the key left from the menu. */
    static void newGameFromIntro() {
        pressUntil(FIVE, () -> state() != 0);
        waitPlay();
    }

    /** Presses the key again while a press finds nobody taking it yet; bounded. */
    static void pressUntil(int keyCode, BooleanSupplier taken) {
        for (int i = 0; i < 10 && !taken.getAsBoolean(); i++) {
            press(keyCode);
            long end = System.currentTimeMillis() + 300;
            while (!taken.getAsBoolean() && System.currentTimeMillis() < end) {
                sleep(20);
            }
        }
        waitFor("the key taken", taken, 100);
    }

    /** Back in play after Continue: the game has cleared the keys and runs. */
    static void waitRunning() {
        waitFor("the game running", () -> {
            try {
                Field f = GameLoop.class.getDeclaredField("running");
                f.setAccessible(true);
                return screen().inGame && f.getBoolean(screen().flow.game);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 5000);
    }

    /** Continue from level n, as the level saved last. */
    static void playLevel(int n) throws Exception {
        screen().flow.saveLevel(n);
        choose(0);
        waitFor("level " + n, () -> level() == n, 10000);
        waitPlay();
    }

    static void waitPlay() {
        waitFor("play", () -> state() == 2 && player().onGrid, 20000);
    }

    /** Walks to col/row in a straight line with the key held. */
    static void walkTo(int keyCode, int col, int row) {
        walk(keyCode, Math.abs(col - player().x) + Math.abs(row - player().y));
        waitFor("the player at " + col + "," + row,
                () -> player().onGrid && player().x == col && player().y == row, 2000);
    }

    /**
     * Holds a direction for that many steps, and lets it go during the last one (a held key starts
     * the next step in the frame one lands). A message, the exit or a catch ends it sooner.
     */
    static void walk(int keyCode, int steps) {
        int dx = keyCode == RIGHT ? 1 : keyCode == LEFT ? -1 : 0;
        int dy = keyCode == DOWN ? 1 : keyCode == UP ? -1 : 0;
        int col = player().x;
        int row = player().y;
        screen().keyPressed(keyCode);
        try {
            waitFor("a walk of " + steps + " from " + col + "," + row, () -> {
                Sprite p = player();
                int off = p.onGrid ? (p.x - col) * dx + (p.y - row) * dy
                        : ((p.x - GameLoop.colToPixel(col)) * dx + (p.y - GameLoop.rowToPixel(row)) * dy + 31) / 32;
                int s = state();
                return off >= steps || s == 4 || s == 6 || s == 8;
            }, 1500L * steps + 3000);
        } finally {
            screen().keyReleased(keyCode);
        }
    }

    /**
     * Plays a route: R L U D a step each (a run of one letter is walked with the key held), K
     * closes a message, W waits a moment. Falls need no key, a trap holds the walk for its 3 s;
     * each key waits for the board to rest.
     */
    static void route(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            char c = keys.charAt(i);
            if (c == 'K') {
                dismiss();
            } else if (c == 'W') {
                sleep(250);
            } else {
                int k = 1;
                while (i + k < keys.length() && keys.charAt(i + k) == c) {
                    k++;
                }
                i += k - 1;
                // the key codes UP, DOWN, LEFT, RIGHT are -1 to -4
                walk(-1 - "UDLR".indexOf(c), k);
            }
            settle();
        }
    }

    /** Waits until the player rests on the grid for 150 ms, or a message or the level's end. */
    static void settle() {
        long[] since = { -1 };
        waitFor("the board at rest", () -> {
            int s = state();
            if (s != 2 && s != 11) {
                return s != 8;
            }
            if (s == 2 && player().onGrid) {
                since[0] = since[0] < 0 ? System.currentTimeMillis() : since[0];
                return System.currentTimeMillis() - since[0] >= 150;
            }
            since[0] = -1;
            return false;
        }, 15000);
    }

    /** Waits for a message dialog, then gives the key that closes it. */
    static void dismiss() {
        waitFor("a message", () -> state() == 4, 5000);
        sleep(200);
        press(FIVE);
        waitFor("the message closed", () -> state() != 4, 5000);
    }

    /** The first sprite of the given type in one of GameLoop's tables. */
    static Sprite find(String table, int type) {
        Sprite[] all = (Sprite[]) get(table);
        for (int i = 0; i < all.length; i++) {
            if (all[i] != null && all[i].type == type) {
                return all[i];
            }
        }
        return null;
    }

    static int state() {
        return ((Integer) get("state")).intValue();
    }

    static int level() {
        return ((Integer) get("level")).intValue();
    }

    static boolean showHint() {
        return ((Boolean) get("showHint")).booleanValue();
    }

    static Sprite player() {
        return (Sprite) get("player");
    }

    /** GameLoop's private statics, read only where nothing else shows them. */
    static Object get(String name) {
        try {
            Field f = GameLoop.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(String what, BooleanSupplier done, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
