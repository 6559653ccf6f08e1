package com.ixtatec.media;

import com.nokia.mid.ui.FullCanvas;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas that hosts the game loop.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    volatile boolean running;
    public static final int[][] TABLE;
    private Object monitor;
    private static int[][] defaultValues;
    private static boolean globalFlag;
    private static int[][] commandTable;
    private static int[] sharedValues;
    private static String[] defaultLabels;
    private static String[] textLines;
    private static String currentText;
    private static String inputText = "";
    private static String[] messages;
    private static boolean overrideActive;
    private static int pendingValue;
    private static int selectedValue;
    public static int stateCode;
    public static Sprite tileMap;
    protected boolean shown;
    private boolean ready;
    private Vector items;
    private Sprite headerFont;
    private int[][] values;
    private String[] primaryLabels;
    private String[][] labels;
    private String[][] lineBuffers;
    private boolean needsLayout;
    private Sprite textFont;
    private String[] optionTexts;
    private boolean enabled;
    private boolean layoutDirty;
    private boolean loaded;
    private Image overlayImage;
    private Image[] itemIcons;
    private boolean dialogInitialized;
    private char[][] charRows;
    private String[] secondaryLabels;
    private boolean scrolling;
    private Sprite iconSprite;
    private byte[][] gridData;
    private String caption;
    private int tickCount;
    private Sprite tileGroups;
    private String[] menuItems;
    private int commandIndex;
    private String[] bodyLines;
    private int frameTicks;
    private Image background;
    private int scrollX;
    private int selectionBottom;
    private int visibleRows;
    private int boxHeight;
    private int selectedItem;
    private int itemCount;
    private int selectionTop;
    private boolean animating;
    private int animFrame;
    private int layoutWidth;
    private boolean pressed;
    private int speed;
    private int delay;
    private int keyState;
    private int lastKey;
    private int score;
    private int level;
    private int animTimer;
    private int lineHeight;
    private int boxX;
    private int listTop;
    private int rightEdge;
    private int entryCount;
    private int boxWidth;
    private int areaBottom;
    private int timeoutState;
    private int dialogType;
    private int hoverIndex;
    private int areaTop;
    private int scrollY;
    private int selectedTextWidth;
    private int boxY;
    private int dragDistance;
    private int leftMargin;
    private int gameMode;
    private int gridCursor;
    private int firstVisible;
    private int pageIndex;
    public int[] layerStates;
    public Sprite[] layers;
    public boolean locked;
    public byte[] settings;
    public String leftSoftLabel;
    public boolean musicPending;
    public boolean autoAdvance;
    public Image backIcon;
    public String rightSoftLabel;
    public Image leftSoftIcon;
    public Image rightSoftIcon;
    public boolean continueAvailable;
    public int totalScore;
    Object syncLock;
    long stateDeadline;
    Hashtable imageCache;
    int[] itemIds;
    Hashtable soundCache;
    boolean[] unlockFlags;
    int menuFlags;
    int selectedIndex;
    int maxInputLength;
    int currentScreen;
    int previousScreen;
    int repeatCount;
    byte[] pendingData;
    int[] charCodes;
    Hashtable textCache;
    Hashtable dataCache;
    String[] entryTexts;
    Image arrowImage;
    byte[] rawData;
    Image okIcon;
    byte[] currentStats;
    Image exitIcon;
    byte[] savedStats;
    boolean cacheCleared;
    int cacheSize;
    boolean paused;
    String[] uiTexts;
    boolean levelComplete;
    String[] helpTexts;
    Image deleteIcon;
    boolean bonusActive;
    int readPosition;
    boolean timeUp;
    boolean saving;
    boolean dialogVisible;
    boolean repaintNeeded;
    boolean menuOpen;
    boolean menuClosing;
    boolean inputActive;
    boolean gameOver;
    boolean inputLocked;
    int offsetX;
    int timeout;
    int returnState;
    int alpha;
    int readLength;
    int offsetY;

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30,
            boolean flag31, boolean flag32) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        alpha = 255;
        uiTexts = null;
        helpTexts = null;
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        rightSoftIcon = null;
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false);
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7) {
        this(false, false, false, false, false, false, false);
        currentScreen = 0;
        previousScreen = -1;
    }

    public final void setScrollOffset(int boxX, int boxY, int boxWidth, int boxHeight) {
        this.boxX = boxX;
        this.boxY = boxY;
        this.boxWidth = boxWidth;
        this.boxHeight = boxHeight;
    }

    private void setOrigin(int areaTop, int areaBottom) {
        leftMargin = 5;
        this.areaTop = areaTop;
        rightEdge = 123;
        this.areaBottom = areaBottom;
    }

    protected final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final void setLayers(Sprite headerFont, Sprite textFont) {
        this.headerFont = headerFont;
        this.textFont = textFont;
    }

    public final void requestRedraw() {
        repaintNeeded = true;
        layoutDirty = true;
    }

    private final void resetCounters() {
        tickCount = 0;
        frameTicks = 0;
    }

    public final void initCollections() {
        gameOver = false;
        paused = false;
        levelComplete = false;
        bonusActive = false;
        timeUp = false;
        imageCache = new Hashtable<>();
        soundCache = new Hashtable<>();
        textCache = new Hashtable<>();
        saving = false;
        dataCache = new Hashtable<>();
        rawData = null;
    }

    public final void initBuffers() {
        currentStats = new byte[23];
        savedStats = new byte[23];
        syncLock = new Object();
    }

    public final void start() {
        timeout = 1600;
        refreshTimer();
        scheduleEvent(2, 0);
    }

    public final void reset2() {
        timeout = -1;
        timeoutState = -1;
        refreshTimer();
    }

    public final void resetState() {
        pageIndex = 0;
        scrolling = false;
        animating = false;
        overlayImage = null;
        shown = false;
        needsLayout = true;
        animTimer = 0;
        animFrame = 0;
        scrollX = 0;
        scrollY = 0;
        dragDistance = 0;
        selectedItem = -1;
        hoverIndex = -1;
    }

    public final void clearCache2() {
        pendingData = null;
        readPosition = 0;
        readLength = 0;
        cacheSize = 0;
        cacheCleared = true;
    }

    public GameCanvas() {
        this(false, false, false);
        speed = 1;
        enabled = true;
        layoutDirty = false;
    }

    public GameCanvas(boolean flag, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9) {
        this(false, false, false, false, false, false, false, false, false, false, false);
        charCodes = readIntArray(0,
                "");
        primaryLabels = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
        secondaryLabels = new String[]{"", "", "", "", "", "", "", "", "", "", ""};
        inputActive = false;
    }

    public static Image loadImage(String s) {
        try {
            return ResourceLoader.a(s);
        } catch (Exception e) {
            return null;
        }
    }

    /** Writes a length-prefixed byte array; null is written as length 0. */
    public static void writeBytes(DataOutput output, byte[] bs) {
        try {
            if (bs == null) {
                output.writeInt(0);
                return;
            }
            output.writeInt(bs.length);
            output.write(bs);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public static int getActiveValue() {
        if (overrideActive && pendingValue != selectedValue) {
            if (pendingValue > 0) {
                return pendingValue;
            }
            return 0;
        }
        return selectedValue;
    }

    public static int getMapHeight() {
        if (tileMap != null) {
            return tileMap.height;
        }
        return 64;
    }

    public static int getMapWidth() {
        if (tileMap != null) {
            return tileMap.columns;
        }
        return 128;
    }

    public static boolean hasNoSelection() {
        if (selectedValue >= 0) {
            return false;
        }
        return true;
    }

    private static boolean stringsEqual(String s, String s1) {
        if (s != s1 && (s == null || !s.equals(s1))) {
            return false;
        }
        return true;
    }

    /** Opens a resource stream, retrying once if the first attempt fails. */
    public static final DataInputStream openStream(String s) {
        int attempts = 2;
        InputStream stream;
        do {
            stream = ResourceLoader.a(s.getClass(), s);
        } while (stream == null && --attempts != 0);
        return new DataInputStream(stream);
    }

    /** Reads an int array encoded in a string: the char at offset is the length, followed by the values. */
    public static int[] readIntArray(int offset, String s) {
        int position = offset + 1;
        char charAt = s.charAt(offset);
        int[] is = new int[charAt];
        for (int i = 0; i < charAt; i++) {
            is[i] = s.charAt(position);
            position++;
        }
        return is;
    }

    static Hashtable readTable(DataInputStream stream) {
        try {
            int readInt = stream.readInt();
            Hashtable hashtable = new Hashtable<>(readInt);
            for (int i = 0; i != readInt; i++) {
                hashtable.put(stream.readUTF(), readBytes((DataInput) stream));
            }
            return hashtable;
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    private static int countNonZero(byte[] bs) {
        int count = 0;
        for (int i = 0; i < bs.length; i++) {
            if (bs[i] != 0) {
                count++;
            }
        }
        return count;
    }

    private String[] wrapItemText(int index) {
        int width = rightEdge - leftMargin;
        if (dialogType == 3) {
            width -= 4;
        }
        if (itemIcons[index] != null) {
            width -= itemIcons[index].getWidth();
        }
        return wrapText(textFont, entryTexts[index], lineBuffers[index], width);
    }

    public final void saveFlags(DataOutputStream stream) {
        try {
            for (int i = 0; i < unlockFlags.length; i++) {
                stream.writeBoolean(unlockFlags[i]);
            }
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final void resetLabels() {
        for (int row = 0; row < 2; row++) {
            for (int col = 0; col < 7; col++) {
                values[row][col] = defaultValues[row][col];
                labels[row][col] = defaultLabels[col % defaultLabels.length];
            }
        }
    }

    // The grid cursor moves over a 5x5 grid of 25 cells and wraps around at the edges.
    private void moveCursorUp() {
        if (gridCursor - 5 >= 0) {
            gridCursor -= 5;
            return;
        }
        gridCursor = 25 + (gridCursor - 5);
    }

    private void moveCursorDown() {
        if (gridCursor + 5 >= 25) {
            gridCursor %= 5;
            return;
        }
        gridCursor += 5;
    }

    private void moveCursorHorizontally(int step) {
        gridCursor = gridCursor / 5 * 5 + (gridCursor + step + 5) % 5;
    }

    public final void keyReleased(int keyCode) {
        handleKey(keyCode, 2);
    }

    /** Clears every tile in the visible layers that matches a tile group referenced by data[from..to). */
    private void clearMatchingTiles(byte[] data, int from, int to) {
        boolean[] matches = new boolean[256];
        int columns = tileGroups.columns;
        for (; from < to; from++) {
            byte group = data[from];
            for (int col = 0; col < columns; col++) {
                matches[tileGroups.getCell(col, group)] = true;
            }
        }
        matches[0] = false;
        int[] states = this.layerStates;
        for (int index = 0; index < states.length; index++) {
            if (states[index] == 0) {
                Sprite layer = layers[index];
                int layerColumns = layer.columns;
                int layerRows = layer.rows;
                for (int row = 0; row != layerRows; row++) {
                    for (int col = 0; col != layerColumns; col++) {
                        if (matches[layer.getCell(col, row)]) {
                            if (col >= 0 && row >= 0 && col < layer.columns && row < layer.rows) {
                                layer.cells[col + row * layer.columns] = 0;
                            }
                            int cellWidth = tileMap.cellWidth;
                            int cellHeight = tileMap.cellHeight;
                            invalidateArea(col * cellWidth, row * cellHeight, (col + 1) * cellWidth, (row + 1) * cellHeight);
                        }
                    }
                }
            }
        }
    }

    public final void saveGrid(DataOutputStream stream) {
        try {
            for (int cell = 0; cell < 25; cell++) {
                for (int plane = 0; plane < 3; plane++) {
                    byte value = gridData[plane][cell];
                    if (plane == 1) {
                        switch (gridData[1][cell]) {
                            case 2:
                            case 4:
                            case 7:
                                if (gameMode != 3) {
                                    value = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    if (plane == 2) {
                        value = 0;
                    }
                    stream.writeByte(value);
                }
            }
            for (int i = 0; i < 3; i++) {
                stream.writeByte(settings[i]);
            }
            stream.writeInt(totalScore);
            stream.writeInt(score);
            stream.writeInt(level);
            stream.writeInt(gridCursor);
            if (gameMode != 2 && gameMode != 1) {
                stream.writeInt(gameMode);
                return;
            }
            stream.writeInt(0);
        } catch (Throwable error) {
            throw rethrow(error);
        }
    }

    public final void openMenu(int id) {
        int top = 0;
        int bottom = 128 - getBottomBarHeight();
        setOrigin(0, bottom);
        switch (dialogType) {
            case 1:
            case 4:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
                if (bodyLines != null) {
                    top = 0 + bodyLines.length * headerFont.getLineHeight();
                }
                break;
            case 5:
                {
                    int lineCount = 0;
                    for (int i = 0; i < itemCount; i++) {
                        lineCount += wrapItemText(i).length;
                    }
                    int contentHeight = lineHeight * lineCount + (arrowImage.getHeight() << 1);
                    int contentTop = 0 + (bottom - contentHeight >> 1);
                    top = contentTop - (lineHeight >> 1);
                    int contentBottom = contentTop + contentHeight + (lineHeight >> 1);
                    if (contentBottom > bottom) {
                        contentBottom = bottom;
                        top = bottom - contentHeight;
                    }
                    bottom = contentBottom;
                    if (top < 8) {
                        top = 8;
                    }
                    break;
                }
            default:
                break;
        }
        setOrigin(top, bottom);
        menuClosing = false;
        prepareMenu();
        if ((menuFlags & 0x10) != 0) {
            for (int i = 0; i < itemCount; i++) {
                if (id == itemIds[i]) {
                    selectedIndex = id;
                    menuOpen = true;
                    layoutMenu();
                    return;
                }
            }
        }
        for (int i = 0; i < entryCount; i++) {
            if (id == itemIds[getItemIndex(i)]) {
                selectedIndex = i;
                break;
            }
        }
        menuOpen = true;
        layoutMenu();
    }

    /** Computes the visible rows, scroll position and soft key labels of the open menu. */
    final void layoutMenu() {
        if ((menuFlags & 0x10) == 0) {
            int areaHeight = areaBottom - areaTop;
            int height = arrowImage.getHeight();
            int listHeight = areaHeight - ((height << 2) - height);
            visibleRows = listHeight / lineHeight;
            if (visibleRows > entryCount) {
                visibleRows = entryCount;
            }
            int fullHeight = listHeight + ((height << 2) - height);
            if ((menuFlags & 2) != 0) {
                this.firstVisible = selectedIndex;
            } else {
                this.firstVisible = selectedIndex - (visibleRows >> 1);
            }
            if (this.firstVisible < 0) {
                this.firstVisible = 0;
            }
            if (this.firstVisible > entryCount - visibleRows) {
                this.firstVisible = entryCount - visibleRows;
            }
            this.listTop = areaTop + (fullHeight - visibleRows * lineHeight >> 1);
            int selected = getItemIndex(selectedIndex);
            selectionTop = -1;
            int y = this.listTop;
            for (int row = this.firstVisible; row < this.firstVisible + visibleRows; row++) {
                if (selected == getItemIndex(row) && selectionTop == -1) {
                    selectionTop = y;
                }
                y += lineHeight;
                if (selected == getItemIndex(row)) {
                    selectionBottom = y;
                }
            }
            if (menuFlags == 4 || menuFlags == 8) {
                if (entryTexts[1].length() >= maxInputLength) {
                    leftSoftLabel = uiTexts[14];
                    leftSoftIcon = okIcon;
                } else {
                    leftSoftLabel = null;
                    leftSoftIcon = null;
                }
                if (entryTexts[1].length() > 0) {
                    rightSoftLabel = uiTexts[13];
                    rightSoftIcon = deleteIcon;
                } else {
                    rightSoftLabel = uiTexts[11];
                    rightSoftIcon = exitIcon;
                }
            }
            selectedTextWidth = textFont.charsWidth(menuItems[selectedIndex].toCharArray(), menuItems[selectedIndex].length());
        }
        repaintNeeded = true;
    }

    private void changeState(int previousState, int newState) {
        if (newState == 3) {
            returnState = 3;
            if (musicPending) {
                setMusic(0, false);
                musicPending = false;
            }
        }
        switch (newState) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 17:
            case 18:
            case 23:
            case 26:
            case 53:
            case 57:
            case 68:
            case 70:
            case 71:
            case 72:
            case 73:
            case 74:
            case 75:
            case 76:
            case 77:
            case 91:
            case 92:
            case 94:
            case 95:
            case 96:
            case 97:
            case 100:
            case 109:
            case 111:
            case 112:
            case 113:
                inputLocked = true;
                initState(newState);
                break;
            case 12:
            case 69:
                returnState = 12;
                initState(newState);
                break;
            case 13:
            case 14:
            case 15:
                if (newState == 13 && (!continueAvailable || locked) || newState == 14 || newState == 15) {
                    leftSoftLabel = null;
                    leftSoftIcon = null;
                } else {
                    leftSoftLabel = uiTexts[21];
                    leftSoftIcon = null;
                }
                rightSoftLabel = uiTexts[15];
                rightSoftIcon = backIcon;
                dialogVisible = true;
                dialogInitialized = true;
                resetInput();
                break;
            case 55:
                inputLocked = false;
                stateDeadline = System.currentTimeMillis() + 1000;
                break;
            case 65:
                stateDeadline = System.currentTimeMillis() + 10000;
                break;
            default:
                break;
        }
        if (newState != previousState && autoAdvance) {
            switch (newState) {
                case 12:
                case 69:
                    reset2();
                    return;
                case 13:
                case 14:
                case 15:
                    setMusic(1, true);
                    return;
                case 92:
                    {
                        int matches;
                        if (commandTable[commandIndex][0] == 92) {
                            if (commandTable[commandIndex][1] == -1) {
                                matches = 1;
                            } else {
                                matches = 0;
                            }
                        } else {
                            matches = 0;
                        }
                        if (matches != 0) {
                            setMusic(0, true);
                        }
                        break;
                    }
                default:
                    break;
            }
        }
    }
}
