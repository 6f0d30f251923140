package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one canvas of the MIDlet, full screen. While inGame it shows GameLoop's board; otherwise the
 * splash, the loading bar, the menu or the credits, as GameFlow's page says.
 */
public final class Screen extends Canvas {

    /**
     * GameLoop's key number: 0 right, 1 up, 2 left, 3 down, 4 fire, 12 and 14 restart, 13 and 15
     * pause; -1 none.
     */
    public int key = -1;
    public boolean inGame = false;
    /**
     * The menu that gets the keys; null while the game (or the splash and loading) has them.
     */
    private static GameFlow active = null;
    GameFlow flow = null;

    public Screen() {
        setFullScreenMode(true);
    }

    public static void setActive(GameFlow menu) {
        active = menu;
    }

    public static void reset() {
        active = null;
    }

    public final void clearKey() {
        key = -1;
    }

    public final void fillBackground(Graphics g, int colour) {
        g.setColor(colour);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    /**
     * Digits 2, 4, 6 and 8 steer like the arrows; soft keys are -6 (left) and -7 (right) on the
     * emulator, and other codes fall back to their game action.
     */
    private int toKey(int keyCode) {
        switch (keyCode) {
        case KEY_NUM6:
            return 0;
        case KEY_NUM2:
            return 1;
        case KEY_NUM4:
            return 2;
        case KEY_NUM8:
            return 3;
        case KEY_NUM5:
            return 4;
        case KEY_STAR:
            return 12;
        case KEY_POUND:
            return 13;
        case -6:
            return 14;
        case -7:
            return 15;
        default:
            break;
        }
        try {
            switch (getGameAction(keyCode)) {
            case RIGHT:
                return 0;
            case UP:
                return 1;
            case LEFT:
                return 2;
            case DOWN:
                return 3;
            case FIRE:
                return 4;
            default:
                return -1;
            }
        } catch (Exception e) {
            return -1;
        }
    }

    protected void keyPressed(int keyCode) {
        int k = toKey(keyCode);
        if (k == -1) {
            return;
        }
        if (active != null) {
            active.keyPressed(k);
        } else {
            key = k;
        }
    }

    /**
     * Only a direction is held; the other keys stay set until GameLoop clears them.
     */
    protected void keyReleased(int keyCode) {
        int k = toKey(keyCode);
        if (k >= 0 && k <= 3 && k == key) {
            key = -1;
        }
    }

    protected void paint(Graphics g) {
        if (inGame) {
            GameLoop.paint(g);
            return;
        }
        fillBackground(g, 0x1a1a30);
        switch (flow.page) {
        case GameFlow.SPLASH:
            g.drawImage(Resources.getMenuImage(1), 0, 0, Graphics.TOP | Graphics.LEFT);
            break;
        case GameFlow.LOADING:
            GameLoop.drawProgress(g, Resources.getLoadProgress(), Resources.getLoadTotal());
            break;
        case GameFlow.MENU:
            paintMenu(g);
            break;
        case GameFlow.CREDITS:
            GameLoop.drawMessageBox(g, flow.credits());
            break;
        default:
            break;
        }
    }

    /**
     * Logo on top, the four items below with the chosen one on a bar, soft-key texts at the
     * bottom corners.
     */
    private void paintMenu(Graphics g) {
        int w = getWidth();
        g.drawImage(Resources.getMenuImage(0), w / 2, 20, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < 4; i++) {
            int y = 130 + i * 26;
            if (i == flow.selected) {
                g.setColor(0x8a4b10);
                g.fillRect(w / 2 - 80, y - 11, 160, 22);
            }
            TextRenderer.drawText(g, Resources.getText(flow.itemText(i)), w / 2, y, Graphics.VCENTER | Graphics.HCENTER, 101);
        }
        TextRenderer.drawText(g, Resources.getText(5), 3, getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT, 101);
        TextRenderer.drawText(g, Resources.getText(6), w - 3, getHeight() - 3, Graphics.BOTTOM | Graphics.RIGHT, 101);
    }
}
