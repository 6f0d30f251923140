package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Singleton that runs frame animations and pixel motions once per game frame. The two lists are
 * independent, so a walking sprite has an entry in each. Both hold 50 entries, the size of the
 * sprite pool, since a sprite is in each list at most once.
 */
public final class Animator {

    // 8 pixels per update: a 32-pixel cell takes 4 updates, 200 ms at 20 updates a second.
    private static final int STEP_SPEED = 8;
    // A door effect shows images 70-72 for 100 ms each, 3 times round: 9 frames, 900 ms.
    private static final int EFFECT_INTERVAL = 100;
    private static final int EFFECT_CYCLES = 3;
    private static Animator instance = null;
    private Sprite[] animSprites = new Sprite[50];
    private int[] intervals = new int[50];
    private int[] frameCounts = new int[50];
    // Steps taken from the first frame, since Sprite's frame field is private.
    private int[] positions = new int[50];
    // Frames left to show; only type-70 effects count it down.
    private int[] framesLeft = new int[50];
    private long[] lastTimes = new long[50];
    private int animCount = 0;
    private Sprite[] moveSprites = new Sprite[50];
    private int[] moveRows = new int[50];
    private int[] moveCols = new int[50];
    private int[] moveSpeeds = new int[50];
    private int moveCount = 0;

    public static Animator getInstance() {
        if (instance == null) {
            instance = new Animator();
        }
        return instance;
    }

    /**
     * Drops everything at the start of a level; effect sprites go back to the pool.
     */
    public final void reset() {
        stopAll();
        moveCount = 0;
    }

    /**
     * Ends frame animations where they stand and releases the effects. Motions go on, so the lift
     * slides started after this call run to their end.
     */
    public final void stopAll() {
        for (int i = 0; i < animCount; i++) {
            if (animSprites[i].isEffect()) {
                animSprites[i].release();
            }
        }
        animCount = 0;
    }

    /**
     * Cycles from the frame shown now through the next frames - 1 frames, one every intervalMs,
     * then back to the first. A second call for the same sprite replaces its entry.
     */
    public final void animate(Sprite sprite, int intervalMs, int frames) {
        int i = indexOf(animSprites, animCount, sprite);
        if (i == animCount) {
            animSprites[i] = sprite;
            animCount++;
        }
        intervals[i] = intervalMs;
        frameCounts[i] = frames;
        positions[i] = 0;
        framesLeft[i] = EFFECT_CYCLES * frames;
        lastTimes[i] = System.currentTimeMillis();
    }

    /**
     * Ends the sprite's frame animation on the frame it shows now.
     */
    public final void remove(Sprite sprite) {
        int i = indexOf(animSprites, animCount, sprite);
        if (i < animCount) {
            dropAnimation(i);
        }
    }

    /**
     * Moves the sprite from cell row/col to its neighbour in dir, also when that is outside the map.
     */
    public final void step(Sprite sprite, int row, int col, int dir) {
        slide(sprite, row, col, row + GameLoop.DIR_ROW[dir], col + GameLoop.DIR_COL[dir], STEP_SPEED);
    }

    /**
     * Takes the sprite off the grid at the pixels of the first cell and moves it |speed| pixels per
     * update on each axis until it lands on the second, where it is back on the grid. A new motion
     * for the same sprite replaces the old one.
     */
    public final void slide(Sprite sprite, int fromRow, int fromCol, int toRow, int toCol, int speed) {
        int i = indexOf(moveSprites, moveCount, sprite);
        if (i == moveCount) {
            moveSprites[i] = sprite;
            moveCount++;
        }
        sprite.onGrid = false;
        sprite.x = GameLoop.colToPixel(fromCol);
        sprite.y = GameLoop.rowToPixel(fromRow);
        moveRows[i] = toRow;
        moveCols[i] = toCol;
        moveSpeeds[i] = Math.abs(speed);
    }

    /**
     * A short effect on the cell of a door closed on something. With the pool empty there is none.
     */
    public final void spawnAt(int row, int col) {
        Sprite sprite = Sprite.obtain();
        if (sprite != null) {
            sprite.place(col, row, 70, 0);
            animate(sprite, EFFECT_INTERVAL, 3);
        }
    }

    /**
     * Lists are walked backwards, so removing entry i (the last one moves into its slot) skips
     * nothing.
     */
    public final void update() {
        long now = System.currentTimeMillis();
        for (int i = animCount - 1; i >= 0; i--) {
            if (now - lastTimes[i] < intervals[i]) {
                continue;
            }
            // Keeps the phase but does not catch up on frames missed during a pause.
            lastTimes[i] = now - (now - lastTimes[i]) % intervals[i];
            Sprite sprite = animSprites[i];
            if (sprite.isEffect() && --framesLeft[i] == 0) {
                sprite.release();
                dropAnimation(i);
            } else if (++positions[i] < frameCounts[i]) {
                sprite.nextFrame();
            } else {
                // Back frames - 1 steps to the first frame.
                while (--positions[i] > 0) {
                    sprite.prevFrame();
                }
            }
        }

        for (int i = moveCount - 1; i >= 0; i--) {
            Sprite sprite = moveSprites[i];
            int targetX = GameLoop.colToPixel(moveCols[i]);
            int targetY = GameLoop.rowToPixel(moveRows[i]);
            sprite.setShift(clamp(targetX - sprite.x, moveSpeeds[i]), clamp(targetY - sprite.y, moveSpeeds[i]));
            sprite.applyShift();
            if (sprite.x == targetX && sprite.y == targetY) {
                sprite.x = moveCols[i];
                sprite.y = moveRows[i];
                sprite.onGrid = true;
                moveCount--;
                moveSprites[i] = moveSprites[moveCount];
                moveRows[i] = moveRows[moveCount];
                moveCols[i] = moveCols[moveCount];
                moveSpeeds[i] = moveSpeeds[moveCount];
            }
        }
    }

    /**
     * Draws the running effects. The null check covers a repaint that meets an entry being added.
     */
    public final void paint(Graphics g) {
        for (int i = 0; i < animCount; i++) {
            Sprite sprite = animSprites[i];
            if (sprite != null && sprite.isEffect()) {
                sprite.paint(g);
            }
        }
    }

    private static int indexOf(Sprite[] list, int count, Sprite sprite) {
        int i = 0;
        while (i < count && list[i] != sprite) {
            i++;
        }
        return i;
    }

    private void dropAnimation(int i) {
        animCount--;
        animSprites[i] = animSprites[animCount];
        intervals[i] = intervals[animCount];
        frameCounts[i] = frameCounts[animCount];
        positions[i] = positions[animCount];
        framesLeft[i] = framesLeft[animCount];
        lastTimes[i] = lastTimes[animCount];
    }

    private static int clamp(int delta, int limit) {
        return delta > limit ? limit : (delta < -limit ? -limit : delta);
    }
}
