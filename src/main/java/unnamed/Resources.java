/*
 * Loads and serves the game's assets through one lazily created instance: a packed image set, two
 * menu images, per-level maps and strings, the UI text table and MIDI players. The constructor
 * reads music and texts, and loadImageSet must run before any level is loaded, because level
 * loading writes backdrop images into the shared images array. getLevelMap and getLevelTexts share
 * one cached level, tracked by loadedLevel. Reading a new level also swaps image slots 93 and 1
 * when the level's backdrop group changes. Image loaders publish loadTotal and loadProgress and
 * can ask GameLoop to repaint while they work.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Resources {

    /**
     * Horizontal draw offsets indexed by the combined image index type + frame. tileOffsetX
     * returns 0 for an index outside the table.
     */
    private static int[] offsetXTable = { 0, 0, 0, 0, -2, -2, 0, 0, 5, 5, 5, -2, -2, -2, 0, 0, 0, 0, 0, 0, 0, -2, -2, 5,
            5, 5, 0, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, -3, 5, 5, 5, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 13, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Vertical draw offsets with the same indexing. tileOffsetY has no guard, so an index past the
     * end throws.
     */
    private static int[] offsetYTable = { 0, -6, -6, -2, 5, 5, 2, 0, 2, 2, 2, 5, 5, 5, 0, 0, 0, 0, 0, 0, 0, 5, 7, 2, 2,
            2, 0, 0, -1,
            0, 0, 0, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            -27, -2, 2, 1, 1, 0, 0, 0, 0, 0, 6, 2, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0 };
    public static byte[] typeCodes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0,
            0, 0, 0, 0, 0, 0, 15, 0, 0, 0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 0, 0, 0, 0, 0, 0, 0 };
    /**
     * Combined image table, read by getImage at index type + frame - 1. It stays null until
     * loadImageSet, and slots 93 and 1 hold the current level's backdrops.
     */
    public static Image[] images = null;
    private static Resources instance = null;
    private static Image[] menuImages = null;
    private static String[] menuImageNames = { "mlogo.png", "s_zastavka.png" };
    private static String[] texts = null;
    /**
     * Used in place of the whole table when /text cannot be read in full, so getText indexes must
     * then fit this shorter array.
     */
    private static String[] defaultTexts = { "Продолжить", "Новая игра", "Звук: Да", "Авторы", "Звук: Нет", "* Выбор",
            "# Выход", "Разработка:", " ", "Examplesoft", " ", "www.examplesoft.example", " ", "(C) 2006", "", "Меню",
            "Жми 5, чтобы начать!", " ", "Кодинг:", "Петров Иван", " ", "Геймдизайн:", "Сидоров Олег", " ",
            "Графика:", "Смирнов Павел", "Музыка:", "Кузнецов Игорь", " 'Не хочу учиться - хочу жениться! Скажите, а где самые красивые девушки!', спросил Вася в кассе авиабилетов. 'В гареме каирского шейха! Мне один билет до Каира, пожалуйста!', сказал Вася, протягивая деньги в кассу. Самые лучшие девушки ждут своего храброго героя. Может героем будешь ты!",
            " ", "# Пауза", "* Заново",
            "ПОЗДРАВЛЯЕМ! ЕЩЕ НИКОМУ НЕ УДАВАЛОСЬ ПОПОРТИТЬ СТОЛЬКО ДЕВОК И УБЕЖАТЬ ИЗ ГАРЕМА БЕЗНАКАЗАННЫМ" };
    public int mapWidth;
    public int mapHeight;
    public int startCell;
    public int exitCell;
    private String[] levelStrings;
    private byte[] levelMap;
    /**
     * -1 means no level is loaded yet, so the first request for any level number triggers a load.
     */
    private int loadedLevel = -1;
    /**
     * Backdrop group per level number: levels 0–7 are group 0, 8–17 group 1 and 18–25 group 2. A
     * level number above 25 throws in loadLevelImages.
     */
    private byte[] imageSetIds = { 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2 };
    private static Player bgMusic = null;
    /**
     * Realized in the constructor. The indexes match the musicIndex argument of playSound.
     */
    private static Player[] midiPlayers = new Player[4];

    /**
     * Maps the type codes that Sprite tests (6 boulder, 15 chaser, 26 player, 68 crate) to a rank.
     * Type 6 gives 1, the other three give 3, and any other value gives 0.
     */
    public static int spriteRank(int kind) {
        switch (kind) {
        case 6:
            return 1;
        case 15:
            return 3;
        case 26:
            return 3;
        case 68:
            return 3;
        default:
            return 0;
        }
    }

    /**
     * Tile value 1 gives 3, and every other value gives 1.
     */
    public static int tileRank(int tile) {
        if (tile == 1) {
            return 3;
        }
        return 1;
    }

    /**
     * The first call runs the constructor, so it does resource I/O: four MIDI players and the text
     * table.
     */
    public static Resources getInstance() {
        if (instance == null) {
            instance = new Resources();
        }
        return instance;
    }

    /**
     * The combined index is 1-based while the array is 0-based, so type 26 with frame 0 reads
     * images[25]. A null slot is logged and returned. A null table or an out-of-range index is
     * caught and yields null.
     */
    public static Image getImage(int type, int frame) {
        try {
            if (images[type + frame - 1] == null) {
                System.out.println("Image N" + (type + frame) + " not loaded");
            }
            return images[type + frame - 1];
        } catch (Exception e) {
            System.out.println("Image N" + (type + frame) + " not loaded");
            return null;
        }
    }

    /**
     * The catch turns an out-of-range type into offset 0 instead of an exception.
     */
    public static int tileOffsetX(int type) {
        try {
            return offsetXTable[type];
        } catch (Exception e) {
            System.out.println("type = " + type);
            return 0;
        }
    }

    public static int tileOffsetY(int type) {
        return offsetYTable[type];
    }

    /**
     * Both level getters reload only when a different level number is requested. After that, the
     * width, height, start and exit fields describe the new level.
     */
    public final byte[] getLevelMap(int levelNumber) {
        if (levelNumber != loadedLevel) {
            loadLevel(levelNumber);
        }
        return levelMap;
    }

    public final String[] getLevelTexts(int levelNumber) {
        if (levelNumber != loadedLevel) {
            loadLevel(levelNumber);
        }
        return levelStrings;
    }

    /**
     * Level n is read from resource "/l" + (n + 1). The layout is int width, int height,
     * width*height map bytes, int string count, that many UTF strings, int start cell, int exit
     * cell. A failed read leaves whatever was parsed so far, and loadedLevel is still set, so the
     * same number is not read again.
     */
    private void loadLevel(int levelNumber) {
        try {
            // Level numbers are 0-based but resource names are 1-based, so level 0 reads "/l1".
            DataInputStream din = new DataInputStream(getClass().getResourceAsStream("/l" + (levelNumber + 1)));
            int width = din.readInt();
            int height = din.readInt();
            mapWidth = width;
            mapHeight = height;
            // For example, a 20 by 15 map reads 300 map bytes.
            int size = width * height;
            levelMap = new byte[size];
            readBytes(din, levelMap, size);
            int textCount = din.readInt();
            levelStrings = new String[textCount];
            readStrings(din, levelStrings, textCount);
            startCell = din.readInt();
            exitCell = din.readInt();
            din.close();
        } catch (Exception e) {
        }
        // Backdrops are swapped before loadedLevel is updated, because loadLevelImages compares
        // the new level's group with the group of the level loaded before it.
        loadLevelImages(levelNumber);
        loadedLevel = levelNumber;
    }

    /**
     * Stops silently at the first failed read. The remaining entries keep the zeros of the new
     * array.
     */
    private static void readBytes(DataInputStream din, byte[] buffer, int count) {
        int offset = 0;
        try {
            while (count > 0) {
                buffer[offset] = din.readByte();
                offset++;
                count--;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same as readBytes, but entries left unread stay null.
     */
    private static void readStrings(DataInputStream din, String[] buffer, int count) {
        int offset = 0;
        try {
            while (count > 0) {
                buffer[offset] = din.readUTF();
                offset++;
                count--;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Reads exactly 61 UTF strings. Any failure, such as a missing resource or a short file,
     * replaces the whole table with defaultTexts and discards strings already read.
     */
    private void loadTexts() {
        texts = new String[61];
        DataInputStream din = null;
        try {
            din = new DataInputStream(getClass().getResourceAsStream("/text"));
            for (int i = 0; i < 61; i++) {
                texts[i] = din.readUTF();
            }
            din.close();
        } catch (Exception e) {
            texts = defaultTexts;
            try {
                din.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Copies count entries starting at startIndex, so (5, 2) returns texts[5] and texts[6]. A
     * range past the table throws.
     */
    public static String[] getTexts(int startIndex, int count) {
        String[] result = new String[count];
        for (int i = startIndex; i < startIndex + count; i++) {
            result[i - startIndex] = texts[i];
        }
        return result;
    }

    public static String getText(int index) {
        return texts[index];
    }

    /**
     * Every image path in this class is built from this prefix.
     */
    public static String getImagePath() {
        return "/img240x320/";
    }

    /**
     * Shared by loadImages and loadNamedImages, and each of them resets both values when it
     * starts.
     */
    private static int loadTotal;
    private static int loadProgress = 0;

    public static final int getLoadTotal() {
        return loadTotal;
    }

    public static final int getLoadProgress() {
        return loadProgress;
    }

    /**
     * Even after a failed read, the partly filled buffer is still passed to Image.createImage.
     */
    private static Image readImage(DataInputStream din, int size) {
        byte[] data = new byte[size];
        try {
            din.readFully(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return Image.createImage(data, 0, size);
    }

    /**
     * Pack layout: int count, then count int sizes, then the image bytes back to back in the same
     * order. Progress advances and a repaint is requested after each entry. On failure the result
     * is null if the error came before allocation, otherwise a partly filled array.
     */
    private Image[] loadImages(String resourcePath) {
        DataInputStream din = new DataInputStream(getClass().getResourceAsStream(resourcePath));
        Image[] result = null;
        try {
            int count = din.readInt();
            loadTotal = count;
            loadProgress = 0;
            int i;
            int[] sizes = new int[count];
            for (i = 0; i < count; i++) {
                sizes[i] = din.readInt();
            }
            result = new Image[count];
            for (i = 0; i < count; i++) {
                // A size of 1 marks an empty slot: its single byte is skipped and null is stored.
                // For example, sizes {1, 500} give a null slot 0 and decode slot 1 from the next
                // 500 bytes.
                if (sizes[i] == 1) {
                    din.skip(sizes[i]);
                    result[i] = null;
                } else {
                    result[i] = readImage(din, sizes[i]);
                }
                loadProgress++;
                GameLoop.repaintCanvas();
            }
            din.close();
        } catch (Exception e) {
            try {
                din.close();
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    /**
     * A name that fails to load leaves null, but progress still advances, so loadProgress always
     * reaches loadTotal.
     */
    private static Image[] loadNamedImages(String[] names, boolean repaint) {
        // Menu images pass repaint as false, so no repaint is requested while they load.
        Image[] result = new Image[names.length];
        loadTotal = names.length;
        loadProgress = 0;
        for (int i = 0; i < names.length; i++) {
            try {
                result[i] = Image.createImage(getImagePath() + names[i]);
            } catch (Exception ignored) {
            }
            loadProgress++;
            if (repaint) {
                GameLoop.repaintCanvas();
            }
        }
        return result;
    }

    /**
     * Nulls every slot, then drops the array, so the next loadImageSet reads the whole pack again.
     */
    public final void freeResources() {
        if (images != null) {
            clearImages(images);
        }
        images = null;
    }

    /**
     * The main pack is read only once, and level 0 backdrops are then applied on top of it. Later
     * calls keep the backdrops of the level loaded last, which loadLevelImages relies on.
     */
    public final void loadImageSet() {
        if (images == null) {
            images = loadImages(getImagePath() + "res");
            loadLevelImages(0);
        }
    }

    /**
     * Returns early only when loadedLevel is above 0 and the groups match. Going from level 3 to
     * level 5 (both group 0) keeps the backdrops, going from 7 to 8 loads the group 1 files, and
     * going from 0 to 1 reloads even though both are group 0.
     */
    private void loadLevelImages(int levelIndex) {
        byte imageSetId = imageSetIds[levelIndex];
        if (loadedLevel > 0 && imageSetId == imageSetIds[loadedLevel]) {
            return;
        }
        // The old backdrops are released and collection is requested before the new files are
        // decoded, so both sets do not have to be held at once.
        images[93] = null;
        images[1] = null;
        System.gc();
        // A failed load is swallowed and leaves the slot null.
        try {
            switch (imageSetId) {
            case 0:
                images[93] = Image.createImage(getImagePath() + "er_egypt.png");
                images[1] = Image.createImage(getImagePath() + "er_egypt_stone.png");
                break;
            case 1:
                images[93] = Image.createImage(getImagePath() + "er_bagdad.png");
                images[1] = Image.createImage(getImagePath() + "er_trava.png");
                break;
            case 2:
                images[93] = Image.createImage(getImagePath() + "er_london.png");
                images[1] = Image.createImage(getImagePath() + "er_stone.png");
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Private, so instances come only from getInstance.
     */
    private Resources() {
        loadMusic();
        loadTexts();
    }

    /**
     * Loaded only once until unloadMenuImages clears them.
     */
    public final void loadMenuImages() {
        if (menuImages == null) {
            menuImages = loadNamedImages(menuImageNames, false);
        }
    }

    public final void unloadMenuImages() {
        if (menuImages != null) {
            clearImages(menuImages);
        }
        menuImages = null;
    }

    /**
     * Throws if the menu images are not loaded, because menuImages is then null.
     */
    public static Image getMenuImage(int index) {
        return menuImages[index];
    }

    /**
     * Nulls the slots of the array it is given. For images this is the shared static table.
     */
    private static void clearImages(Image[] images) {
        for (int i = 0; i < images.length; i++) {
            images[i] = null;
        }
    }

    /**
     * The first failure ends the loop, so players after it stay null.
     */
    private void loadMusic() {
        try {
            String[] mids = { "/musicMID/good.mid", "/musicMID/bad.mid", "/musicMID/winlevel.mid",
                    "/musicMID/jertva.mid" };
            for (int i = 0; i < mids.length; i++) {
                InputStream is = getClass().getResourceAsStream(mids[i]);
                midiPlayers[i] = Manager.createPlayer(is, "audio/midi");
                midiPlayers[i].realize();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each player is stopped in its own try, so a null or failing player does not keep the others
     * from stopping. A bad index or a null chosen player is caught and printed.
     */
    public static void playSound(int musicIndex) {
        try {
            for (int i = 0; i < 4; i++) {
                try {
                    midiPlayers[i].stop();
                } catch (Exception ignored) {
                }
            }
            midiPlayers[musicIndex].start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops, deallocates and closes the player and drops the reference, so playBackground must
     * build a new one next time.
     */
    public static void stopSound() {
        try {
            if (bgMusic != null) {
                bgMusic.stop();
                bgMusic.deallocate();
                bgMusic.close();
                bgMusic = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Builds a fresh player from the resource on every call and loops it 1000 times.
     */
    public final void playBackground() {
        try {
            InputStream is = getClass().getResourceAsStream("/musicMID/music.mid");
            bgMusic = Manager.createPlayer(is, "audio/midi");
            bgMusic.realize();
            bgMusic.setLoopCount(1000);
            bgMusic.start();
        } catch (Exception e) {
        }
    }
}
