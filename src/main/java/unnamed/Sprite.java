/*
 * A game object with a grid position, an image type and frame, movement flags and painting.
 * Instances come from a static ring pool of 50 sprites. type + frame is the combined image index
 * used with Resources both for the image and for the cached draw offsets, which are refreshed on
 * every type or frame change. Movement takes two steps: setShift stores a step and applyShift adds
 * it to x and y. The type predicates classify a sprite only by its type code.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {

    /**
     * The blink timing in paint measures from this value, and advance moves it forward.
     */
    public long startTime;
    public int pageIndex;
    public int x;
    public int y;
    private int offsetX;
    private int offsetY;
    private int deltaX;
    private int deltaY;
    public int type;
    /**
     * Relative to type, so type + frame is the combined image index.
     */
    private int frame = 0;
    public boolean falling = false;
    public int direction;
    public boolean onGrid;
    public boolean moving;
    public boolean engaged = false;
    /**
     * Ring buffer: poolHead is the next sprite handed out, and poolTail is the slot a released
     * sprite fills.
     */
    private static Sprite[] pool;
    public static int poolHead;
    public static int poolTail;
    /**
     * True until the first obtain call builds the pool.
     */
    private static boolean poolInitialized = true;

    public final void advance(long delta) {
        startTime += delta;
    }

    public final void resetTimer() {
        startTime = System.currentTimeMillis();
    }

    // Takes a sprite from the ring pool, or returns null when the pool is exhausted.
    public static Sprite obtain() {
        // With head 0 and tail 49, 49 calls succeed before head reaches tail. After that, each
        // release allows one more.
        if (poolInitialized) {
            pool = new Sprite[50];
            poolHead = 0;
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
     * Writes into the tail slot and advances it, wrapping at 50.
     */
    public final void release() {
        pool[poolTail] = this;
        poolTail = (poolTail + 1) % 50;
    }

    /**
     * Resets the movement flags for a fresh placement. direction -1 is the same value stop() sets.
     * onGrid set to true selects grid drawing in paint.
     */
    public final void place(int x, int y, int type, int frame) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.frame = frame;
        onGrid = true;
        moving = true;
        direction = -1;
        engaged = false;
        falling = false;
        updateOffsets();
    }

    public final void setType(int type) {
        this.type = type;
        frame = 0;
        updateOffsets();
    }

    /**
     * Takes an absolute combined index and stores it relative to type. For example, type 8 with
     * index 10 gives frame 2.
     */
    public final void setFrame(int index) {
        frame = index - type;
        updateOffsets();
    }

    /**
     * Caches the offsets so paint does not look them up on every frame.
     */
    private void updateOffsets() {
        offsetX = Resources.tileOffsetX(type + frame);
        offsetY = Resources.tileOffsetY(type + frame);
    }

    public final void nextFrame() {
        frame++;
        updateOffsets();
    }

    public final void prevFrame() {
        frame--;
        updateOffsets();
    }

    public final boolean isChaser() {
        return type == 15;
    }

    /**
     * Tile code 16 counts as both solid here and a ladder in isLadder.
     */
    public static boolean isSolidTile(int type) {
        return type == 1 || type == 2 || type == 16;
    }

    public static boolean isLadder(int type) {
        return type == 7 || type == 16;
    }

    public final boolean isPlayer() {
        return type == 26;
    }

    public final boolean isBlocking() {
        return isPlayer() || isChaser();
    }

    public final boolean isBoulder() {
        return type == 6;
    }

    public final boolean isCrate() {
        return type == 68;
    }

    public final boolean isSwitch() {
        return (type >= 8 && type <= 10) || (type >= 23 && type <= 25);
    }

    public final boolean isEffect() {
        return type == 70;
    }

    public final boolean isDoor() {
        return type >= 11 && type <= 13;
    }

    public final boolean isFixed() {
        return type == 65;
    }

    /**
     * For the door types 11–13 this gives 0–2.
     */
    public final int getLinkId() {
        return type - 11;
    }

    public final void stop() {
        direction = -1;
    }

    public final void paint(Graphics g) {
        if (!onGrid) {
            paintCentered(g);
            return;
        }

        Image img;
        // Combined image 26 blinks. When the time since startTime, taken mod 1000, is over 500 ms,
        // image 96 is drawn instead. For example, 1700 ms elapsed gives 700, so the alternate
        // image shows.
        if (type + frame == 26 && (System.currentTimeMillis() - startTime) % 1000L > 500L) {
            img = Resources.getImage(96, 0);
        } else {
            img = Resources.getImage(type, frame);
        }

        // The anchor is BOTTOM | LEFT, so the offsets move the image relative to its lower-left
        // corner.
        g.drawImage(img, GameLoop.colToScreenX(x) + offsetX, GameLoop.rowToScreenY(y) + offsetY, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Drawn 16 pixels higher than paint would place it.
     */
    public final void paintBehind(Graphics g) {
        g.drawImage(Resources.getImage(type, frame), GameLoop.colToScreenX(x) + offsetX,
                GameLoop.rowToScreenY(y) + offsetY - 16, Graphics.BOTTOM | Graphics.LEFT);
    }

    /**
     * Drawn one pixel right and 16 pixels up from the grid position.
     */
    public final void paintOver(Graphics g) {
        Image img = Resources.getImage(type, frame);

        if (direction == 2) {
            g.drawImage(img, GameLoop.colToScreenX(x) + offsetX + 1, GameLoop.rowToScreenY(y) + offsetY - 16, Graphics.BOTTOM | Graphics.LEFT);
        } else {
            g.drawImage(img, GameLoop.colToScreenX(x) + offsetX + 1, GameLoop.rowToScreenY(y) + offsetY - 16, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Uses toScreenX and toScreenY, not the column and row conversions, because x and y are not
     * grid cells here.
     */
    public final void paintCentered(Graphics g) {
        g.drawImage(Resources.getImage(type, frame), GameLoop.toScreenX(x) + offsetX,
                GameLoop.toScreenY(y) + offsetY, Graphics.BOTTOM | Graphics.LEFT);
    }

    private void shift(int dx, int dy) {
        x += dx;
        y += dy;
    }

    public final void applyShift() {
        shift(deltaX, deltaY);
    }

    /**
     * Only stores the step. x and y change when applyShift() is called.
     */
    public final void setShift(int dx, int dy) {
        deltaX = dx;
        deltaY = dy;
    }
}
