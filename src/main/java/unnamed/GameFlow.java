package unnamed;

import game.VGGMidlet;

import javax.microedition.rms.RecordStore;

/**
 * The menu and the passage between it and the game. Loading work runs on a thread of its own, so
 * that the loading bar can repaint while the event thread stays free.
 */
public final class GameFlow implements Runnable {

    static final int SPLASH = 0;
    static final int LOADING = 1;
    static final int MENU = 2;
    static final int CREDITS = 3;
    private static final String STORE = "vggsave";
    /**
     * What Screen draws when no game is shown; -1 nothing yet.
     */
    int page = -1;
    /**
     * Menu item: 0 continue, 1 new game, 2 sound, 3 credits.
     */
    int selected = 0;
    private boolean soundOn = true;
    /**
     * The game started last; null when none can be continued.
     */
    public GameLoop game = null;
    private VGGMidlet midlet;
    private Screen screen;
    /**
     * What run() does: -1 the splash, else the menu item chosen.
     */
    private int job = -1;

    public GameFlow(VGGMidlet midlet, Screen screen) {
        this.midlet = midlet;
        this.screen = screen;
        screen.flow = this;
        // The loading bar and the credits' panel draw on GameLoop's screen before a game exists.
        GameLoop.screen = screen;
    }

    public final void showSplash() {
        job = -1;
        new Thread(this).start();
    }

    public final void run() {
        switch (job) {
        case -1:
            Resources.getInstance().loadMenuImages();
            page = SPLASH;
            GameLoop.repaintCanvas();
            try {
                Thread.sleep(2000L);
            } catch (Exception e) {
            }
            showMenu();
            break;
        case 0:
            if (game != null) {
                startPlay();
            } else {
                newGame(savedLevel());
            }
            break;
        case 1:
            newGame(0);
            break;
        case 3:
            // The credits' panel is drawn from the image pack.
            page = LOADING;
            Resources.getInstance().loadImageSet();
            page = CREDITS;
            Screen.setActive(this);
            GameLoop.repaintCanvas();
            break;
        default:
            break;
        }
    }

    /**
     * Any key leaves the credits. In the menu up and down choose, 5, fire, * or the left soft key
     * select, # or the right soft key end the MIDlet.
     */
    final void keyPressed(int key) {
        if (page == CREDITS) {
            page = MENU;
        } else if (key == 1) {
            selected = (selected + 3) % 4;
        } else if (key == 3) {
            selected = (selected + 1) % 4;
        } else if (key == 13 || key == 15) {
            Resources.stopSound();
            midlet.notifyDestroyed();
            return;
        } else if (key == 4 || key == 12 || key == 14) {
            if (selected == 2) {
                soundOn = !soundOn;
                if (game != null) {
                    game.soundOn = soundOn;
                }
            } else {
                Screen.setActive(null);
                job = selected;
                new Thread(this).start();
                return;
            }
        }
        screen.repaint();
    }

    /**
     * Texts 0, 1, 2 or 4 by the sound flag, and 3.
     */
    final int itemText(int item) {
        if (item == 2) {
            return soundOn ? 2 : 4;
        }
        return item;
    }

    final String[] credits() {
        String[] head = Resources.getTexts(7, 7);
        String[] tail = Resources.getTexts(17, 11);
        String[] all = new String[head.length + tail.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(tail, 0, all, head.length, tail.length);
        return all;
    }

    private void newGame(int level) {
        game = new GameLoop(midlet, this, screen);
        game.soundOn = soundOn;
        GameLoop.setLevel(level);
        page = LOADING;
        GameLoop.repaintCanvas();
        Resources.getInstance().loadImageSet();
        startPlay();
    }

    private void startPlay() {
        Resources.getInstance().unloadMenuImages();
        screen.inGame = true;
        if (soundOn) {
            Resources.getInstance().playBackground();
        }
        game.resumeGame();
    }

    /**
     * The menu opens on Continue.
     */
    private void enterMenu() {
        Resources.getInstance().loadMenuImages();
        selected = 0;
        page = MENU;
        Screen.setActive(this);
        screen.repaint();
    }

    /**
     * GameLoop.pause() ends here: the menu shows, and Continue resumes the same game.
     */
    public final void onPause() {
        screen.inGame = false;
        enterMenu();
    }

    /**
     * Back to the menu when a game is over or given up; it cannot be continued.
     */
    public final void showMenu() {
        game = null;
        Resources.stopSound();
        screen.inGame = false;
        enterMenu();
    }

    /**
     * One record holds the level to continue from.
     */
    public final void saveLevel(int level) {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            byte[] data = { (byte) level };
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, 1);
            } else {
                rs.setRecord(1, data, 0, 1);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static int savedLevel() {
        int level = 0;
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                level = rs.getRecord(1)[0];
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
        return level;
    }
}
