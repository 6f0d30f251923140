package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Board object drawn from the shared image table. Instances are recycled through a fixed pool of
 * 50 instead of being allocated per use.
 */
public final class Sprite {

    public long timestamp;
    public int pageIndex;
    public int posX;
    public int posY;
    private int offsetX;
    private int offsetY;
    private int deltaX;
    private int deltaY;
    public int type;
    private int frame = 0;
    public boolean blocked = false;
    public int state;
    public boolean visible;
    public boolean active;
    public boolean checked = false;
    private static Sprite[] pool;
    public static int poolHead;
    public static int poolTail;
    /**
     * True until the first obtain() call builds the pool.
     */
    private static boolean poolInitialized = true;

    /**
     * Shifts the reference time that paint() uses for its blink phase.
     */
    public final void advance(long delta) {
        timestamp += delta;
    }

    public final void markTime() {
        timestamp = System.currentTimeMillis();
    }

    // Takes a sprite from the ring pool, or returns null when the pool is exhausted.
    public static Sprite obtain() {
        if (poolInitialized) {
            pool = new Sprite[50];
            poolHead = 0;
            // The tail starts at 49, so at most 49 sprites can be out at once. The pool counts as
            // empty when the head catches up with the tail.
            poolTail = 49;
            for (int i = 0; i < 50; i++) {
                pool[i] = new Sprite();
            }
            poolInitialized = false;
        }

        if (poolHead == poolTail) {
            return null;
        }

        Sprite sprite = pool[poolHead];
        poolHead = (poolHead + 1) % 50;
        return sprite;
    }

    /**
     * Puts this sprite back at the tail slot and advances the tail mod 50. Nothing checks whether
     * the sprite is already queued, so each obtained sprite should be released exactly once.
     */
    public final void release() {
        pool[poolTail] = this;
        poolTail = (poolTail + 1) % 50;
    }

    /**
     * Resets all per-use flags, since a pooled sprite keeps whatever its previous user left in it.
     */
    public final void setup(int posX, int posY, int type, int frame) {
        this.posX = posX;
        this.posY = posY;
        this.type = type;
        this.frame = frame;
        visible = true;
        active = true;
        state = -1;
        checked = false;
        blocked = false;
        updateOffsets();

        if (type == -1) {
            return;
        }
    }

    public final void setType(int type) {
        this.type = type;
        frame = 0;
        updateOffsets();
    }

    /**
     * Chooses the frame so that type + frame equals the given image number. For example, type 11
     * with index 13 gives frame 2.
     */
    public final void setFrameFromIndex(int index) {
        frame = index - type;
        updateOffsets();
    }

    /**
     * Offsets are looked up at type + frame. An index outside offsetYTable throws, while the X
     * lookup falls back to 0.
     */
    private void updateOffsets() {
        offsetX = GameResources.getOffsetX(type + frame);
        offsetY = GameResources.getOffsetY(type + frame);
    }

    public final void nextFrame() {
        frame++;
        updateOffsets();
    }

    public final void prevFrame() {
        frame--;
        updateOffsets();
    }

    public final boolean isType15() {
        return type == 15;
    }

    public static boolean isMovableType(int type) {
        return type == 1 || type == 2 || type == 16;
    }

    public static boolean isAltType(int type) {
        return type == 7 || type == 16;
    }

    public final boolean isType26() {
        return type == 26;
    }

    public final boolean isSpecial() {
        return isType26() || isType15();
    }

    public final boolean isType6() {
        return type == 6;
    }

    public final boolean isType68() {
        return type == 68;
    }

    public final boolean isWallType() {
        return (type >= 8 && type <= 10) || (type >= 23 && type <= 25);
    }

    public final boolean isType70() {
        return type == 70;
    }

    public final boolean isGroupB() {
        return type >= 11 && type <= 13;
    }

    public final boolean isType65() {
        return type == 65;
    }

    /**
     * Maps types 11..13 to 0..2.
     */
    public final int getIndex() {
        return type - 11;
    }

    public final void resetState() {
        state = -1;
    }

    public final void paint(Graphics g) {
        if (!visible) {
            paintCentered(g);
            return;
        }

        Image img;
        // Combined image 26 blinks. When the time since timestamp, taken mod 1000, is over 500 ms,
        // image 96 is drawn instead. For example, 1700 ms elapsed gives 700, so the alternate
        // image shows.
        if (type + frame == 26 && (System.currentTimeMillis() - timestamp) % 1000L > 500L) {
            GameResources.getInstance();
            img = GameResources.getImage(96, 0);
        } else {
            GameResources.getInstance();
            img = GameResources.getImage(type, frame);
        }

        // Anchor 36 is BOTTOM | LEFT, so the offsets move the image relative to its lower-left
        // corner.
        g.drawImage(img, GameLoop.colToScreenX(posX) + offsetX, GameLoop.rowToScreenY(posY) + offsetY, 36);
    }

    /**
     * Same as paint(), but drawn 16 pixels higher and with no blink handling.
     */
    public final void paintLower(Graphics g) {
        GameResources.getInstance();
        g.drawImage(GameResources.getImage(type, frame), GameLoop.colToScreenX(posX) + offsetX,
                GameLoop.rowToScreenY(posY) + offsetY - 16, 36);
    }

    public final void paintSelected(Graphics g) {
        GameResources.getInstance();
        Image img = GameResources.getImage(type, frame);

        if (state == 2) {
            g.drawImage(img, GameLoop.colToScreenX(posX) + offsetX + 1, GameLoop.rowToScreenY(posY) + offsetY - 16, 36);
        } else {
            g.drawImage(img, GameLoop.colToScreenX(posX) + offsetX + 1, GameLoop.rowToScreenY(posY) + offsetY - 16, 36);
        }
    }

    public final void paintCentered(Graphics g) {
        GameResources.getInstance();
        g.drawImage(GameResources.getImage(type, frame), GameLoop.toScreenX(posX) + offsetX,
                GameLoop.toScreenY(posY) + offsetY, 36);
    }

    private void shift(int dx, int dy) {
        posX += dx;
        posY += dy;
    }

    public final void applyShift() {
        shift(deltaX, deltaY);
    }

    /**
     * Only stores the step. posX and posY change when applyShift() is called.
     */
    public final void setShift(int dx, int dy) {
        deltaX = dx;
        deltaY = dy;
    }
}
