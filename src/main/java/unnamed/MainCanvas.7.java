/*
 * Runs a MIDP game canvas that reads and writes byte blobs in record stores and resources, builds
 * menu layouts packed into short arrays, keeps per-key input bits, and tracks per-row cell arrays
 * for the current level. Key events arrive through setKeyState under the shared lock;
 * clearInputState then copies them into a snapshot once per frame, and isCellFlagged reads either
 * copy. Screens are entered with enterScreen, which installs a layout in codeTable and menuMode,
 * and left with leaveScreen, which runs the exit action for that screen. Level arrays must be
 * built by initLevelArrays before resetCellArrays or advanceSelection use them.
 */
package unnamed;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable
{
    /**
     * Read in pairs by handleKeyPress: entry 2*key is a resource name and entry 2*key+1 is passed
     * along with its bytes to loadResource.
     */
    public static final String[] labels;
    public static final String[] altLabels;
    public static final int[][] levelData;
    public static final int[] offsets;
    public static final byte[][][] tileData;
    public static final int[][] cellIndex;
    public static final int[] bonusValues;
    public static final int[] colours;
    public static final int[] animEnds;
    public static final int[] animSpeeds;

    public Player[] players;
    public boolean finished2;
    public byte[][] cellFlags;
    /**
     * Allocated per row with the same lengths as tileData, so cellStates[row][col] lines up with
     * tileData[row][col].
     */
    public byte[][] cellStates;
    public int[] cellCosts;
    public int[][] cellItems;
    public int[][] cellValues;
    public char[] textChars;
    /**
     * Holds the layout of the screen now shown; a null value means no screen is active, and
     * leaveScreen then does nothing.
     */
    private static short[] codeTable;
    private static Random random;
    private static MainCanvas instance;
    public int screenHeight;
    public int screenWidth;
    private static char[][] textLines;
    private static Vector eventQueue;
    private static char[][] labelTexts;
    private static char[][] worldNames;
    private static MainCanvas activeCanvas2;
    private static int[][] spriteTable;
    protected int state;
    private static Sprite sprite;
    private static char[] buffer2;
    private static char[] charBuffer;
    private static short[] cursorTable;
    private static short[] secondLayout;
    private static Image splashImage;
    private static int layoutFlags;
    private static int anchorX;
    private static int anchorWidth;
    private static int currentScript;
    protected int[] keyBuffer;
    /**
     * Id of the screen now shown, or 0 after leaveScreen; it picks the exit action that
     * leaveScreen runs.
     */
    private static int menuMode;
    public static boolean[][] visited;
    public static boolean paused;
    private Image backBuffer2;
    private char[] captionChars;
    int count;
    Sprite currentSprite;
    Sprite[] children;
    private int[] bounds;
    int hoverIndex;
    public static boolean fireHeld;
    private char[] buffer;
    /**
     * Fade value in 20.12 fixed point: 255 << 12 is full strength, and it counts down to 0 while
     * the hover animation runs.
     */
    int fadeLevel;
    int offset;
    private int fontStyle;
    private boolean dirtyFlag2;
    Image backBuffer;
    boolean needsRedraw;
    private int hintOffset;
    private boolean altMode;
    private boolean active;
    /**
     * Time of the last accepted handleKeyPress; the value -1 lets the first call through without
     * the 300 ms wait.
     */
    private long lastEventTime;
    public static boolean loading;
    public static boolean dirtyFlag;
    /**
     * Guards keyStates against setKeyState and clearInputState running on different threads at the
     * same time.
     */
    private Object lock;
    private int spriteCount;
    /**
     * One byte per logical key, 23 in all: bit 1 means pressed, bit 2 means released or handled,
     * and bit 4 means already seen by a frame.
     */
    private byte[] keyStates;
    private char[][] hintLines;
    /**
     * Copy of keyStates taken at the start of each frame, so reads made during that frame all see
     * the same input.
     */
    private byte[] keySnapshot;
    private int currentIndex;
    private int stepCounter;
    private int extraCounter;
    private int cursor;
    private int baseHeight;
    private int baseWidth;
    private int bestScore;
    /**
     * Dirty area stored as left, top, right and bottom edges rather than as a size; a negative
     * right or bottom edge marks it as empty.
     */
    int[] clipRect;
    private Sprite font;
    private int lastMenuMode;
    private int scrollOffset;
    private byte stage;
    private boolean animated;
    public static int frameCount;
    private int baseScore;
    static short[][] layoutTemplates;
    int selectedIndex;
    int[] itemIds;
    int tickCount;
    int holdCount;
    int animPhase;

    /**
     * Returns record 1 of the named store, or null when the store does not exist or the read
     * fails; the store is closed in every case once it has been opened.
     */
    public static byte[] readRecordStore(String name)
    {
        RecordStore store;
        try {
        	store = RecordStore.openRecordStore(name, false);
        } catch (Exception e) {
        	return null;
        }
        try {
            try {
                return store.getRecord(1);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex2) {
        	return null;
        }
    }

    /**
     * Deletes the store first so each write starts from an empty store; a failed delete, such as
     * for a missing store, is ignored.
     */
    private static boolean writeRecordStore(byte[] data, String name)
    {
        RecordStore store;
        try
        {
            try
            {
                RecordStore.deleteRecordStore(name);
            }
            catch (Exception ex1) {}
            store = RecordStore.openRecordStore(name, true);
        }
        catch (Exception ex1)
        {
            return false;
        }
        try {
            try {
                // A fresh store has no records, so addRecord makes the record with id 1, which is
                // the one readRecordStore reads back.
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
            } finally {
                store.closeRecordStore();
            }
            return true;
        } catch (Exception ex2) {
            return false;
        }
    }

    /**
     * Returns null when the resource cannot be opened or when reading it throws.
     */
    public static byte[] readResourceBytes(String name)
    {
        byte[] data = null;
        InputStream stream;
        try {
            stream = openResource(name);
        } catch (Exception ex) {
            return data;
        }
        try {
            try {
                data = readStreamFully(stream);
            } finally {
                stream.close();
            }
        } catch (Exception ex2) {
            // data read before a failed close is still returned
        }
        return data;
    }

    /**
     * Places the two label layouts beside the anchor. Bit 1 of layoutFlags puts them on the far
     * side, at d - anchorX - anchorWidth; bit 2 puts them at anchorX. Bit 4 limits this to the
     * second layout and bit 8 to the first; with neither, both are placed. For example, with d =
     * 240, anchorX = 10 and anchorWidth = 40, the far-side position is 190.
     */
    private static void updateLayoutOffsets()
    {
        if (instance != null)
        {
            int oX = 0;
            int oY = 0;
            int pX = 0;
            int pY = 0;
            int mWidth = 0;
            int nWidth = 0;
            int d = instance.screenHeight;
            int d2 = instance.screenWidth;
            // A null text leaves its width at 0, which places that label flush at d2.
            if (buffer2 != null)
            {
                mWidth = (short) sprite.charsWidth(buffer2, 0, buffer2.length);
            }
            if (charBuffer != null)
            {
                nWidth = (short) sprite.charsWidth(charBuffer, 0, charBuffer.length);
            }
            if ((layoutFlags & 1) != 0)
            {
                if ((layoutFlags & (1 << 2)) != 0)
                {
                    pX = d - anchorX - anchorWidth;
                    pY = 0;
                }
                else if ((layoutFlags & (1 << 3)) != 0)
                {
                    oY = d2 - 0 - mWidth;
                    oX = d - anchorX - anchorWidth;
                }
                else
                {
                    pY = d2 - 0 - nWidth;
                    oY = 0;
                    oX = d - anchorX - anchorWidth;
                    pX = d - anchorX - anchorWidth;
                }
            }
            // Runs after the block for bit 1, so when both bits are set these positions win.
            if ((layoutFlags & (1 << 1)) != 0)
            {
                if ((layoutFlags & (1 << 2)) != 0)
                {
                    oY = 0;
                    oX = anchorX;
                }
                else if ((layoutFlags & (1 << 3)) != 0)
                {
                    pX = anchorX;
                    pY = d2 - 0 - nWidth;
                }
                else
                {
                    oY = 0;
                    oX = anchorX;
                    pY = d2 - 0 - nWidth;
                    pX = anchorX;
                }
            }
            // Both nodes are placed 2 units before the computed position and use anchorWidth as
            // their other extent.
            Sprite.placeNode(cursorTable, 0, oY, oX - 2, mWidth, anchorWidth);
            setLayoutValue(cursorTable, 0, 36);
            Sprite.placeNode(secondLayout, 0, pY, pX - 2, nWidth, anchorWidth);
            setLayoutValue(secondLayout, 0, 36);
        }
    }

    /**
     * Installs the layout as the active screen, runs its script from node 0, lays it out against
     * the screen size and then gives focus to one node.
     */
    private static void enterScreen(int screen, short[] layout)
    {
        Player[] players = activeCanvas2.players;
        if (screen == 3)
        {
            // Entering screen 3 restarts timer 0 before its script runs.
            resetTimer(0);
        }
        codeTable = layout;
        menuMode = screen;
        runScript(layout, 0);
        currentScript = -1;
        layoutItem(layout, 0, instance.screenWidth, instance.screenHeight, instance.screenHeight);
        int focus;
        switch (screen)
        {
            case 1:
                // Screen 1 focuses one of two fixed nodes, chosen by AI flag 1; every other screen
                // focuses the node found by Sprite.findNode.
                focus = activeCanvas2.hasAiFlag(1) ? 178 : 207;
                break;
            default:
                if (screen == 5)
                {
                    // Screen 5 drops the splash image when it opens, so the image can be
                    // collected.
                    splashImage = null;
                }
                focus = Sprite.findNode(layout, 0, -1, 1, 3);
                break;
        }
        setFocusItem(focus);
    }

    /**
     * Clears focus while the layout is still installed, then clears the screen state before
     * running the exit action. That way, a level loaded by the exit action runs with no screen
     * active.
     */
    public static void leaveScreen()
    {
        if (codeTable != null)
        {
            setFocusItem(-1);
            int screen = menuMode;
            menuMode = 0;
            codeTable = null;
            boolean newScreen = activeCanvas2.lastMenuMode != screen;
            switch (screen)
            {
                case 1:
                    // Screen 1 only acts when lastMenuMode differs from it; it loads level 3 when
                    // saveSettings(-1) succeeds and level 39 when it fails.
                    if (newScreen)
                    {
                        if (!activeCanvas2.saveSettings(-1))
                        {
                            loadLevel(39);
                        }
                        else
                        {
                            loadLevel(3);
                        }
                    }
                    break;
            }
        }
    }

    public static void resetCanvasState()
    {
        // Leaves the current screen before the statics are rebuilt, so the exit action still sees
        // the old state.
        leaveScreen();
        layoutTemplates = null;
        initStatics();
    }

    /**
     * Builds the world-select menu as one flat short array: node 0 holds nodes 31 and 60, node 60
     * holds nodes 91 and 120, and node 120 holds one entry per world. For example, with 3 worlds
     * the array has 32 + 120 + 87 = 239 shorts, and the world entries start at 152, 181 and 210,
     * so the last one ends exactly at the end of the array.
     */
    protected static short[] buildMenuLayout(boolean noSaves)
    {
        int worldCount = getWorldCount();
        int headerSpace = worldCount + 29;
        int itemTableSize = 30 * 4;
        int totalSize = headerSpace + itemTableSize + (30 - 1) * worldCount;
        short[] a = new short[totalSize];
        a[8] = -1;
        setLayoutPair(a, 0, 2, 239, 3, 1, 2);
        Sprite.initLayout(a, 31, 4, 1, 1);
        a[31 + 24] = -1;
        a[31 + 25] = 3;
        setLayoutPair(a, 60, 2, 240, 35, 3, 2);
        placeItem(a, 0, 0, 31);
        placeItem(a, 0, 1, 60);
        initLayout(a, 91, 3, 241, 33);
        setLayoutChars(a, 91, getWorldChars(65670));
        setLayoutPair(a, 120, 2, 242, 67, 2, worldCount);
        Sprite.setLayoutText(a, 120, getWorldChars(10), -2);
        // Adds secondary text to the list node only when noSaves is true.
        if (noSaves)
        {
            Sprite.setSecondaryText(a, 120, getWorldChars(8), 22);
        }
        int v = headerSpace + itemTableSize;
        placeItem(a, 60, 0, 91);
        placeItem(a, 60, 1, 120);
        for (int t = 0; t < worldCount; t++)
        {
            int offset = v + t * 29;
            initLayout(a, offset, 3, 243 + t, 11);
            setLayoutChars(a, offset, worldNames[t]);
            int itemPos = offset;
            placeItem(a, 120, t, itemPos);
            // Each world entry starts with the node value -1.
            Sprite.setNodeValue(a, itemPos, -1);
        }
        return a;
    }

    /**
     * Advances child sprites and the hover fade by the elapsed time. needsRedraw is set whenever a
     * child's update returns false.
     */
    public final void updateTimers(int elapsed)
    {
        if (children != null)
        {
            for (int k = 0; k < children.length; k++)
            {
                if (children[k] != null && !children[k].update(elapsed))
                {
                    needsRedraw = true;
                }
            }
        }
        // dirtyFlag2 holds the animating state from the last call, so markDirty runs once, on the
        // call where the animation has just stopped.
        if (dirtyFlag2 && !isAnimating())
        {
            markDirty();
        }
        dirtyFlag2 = isAnimating();
        if (isAnimating())
        {
            if (fadeLevel > 0)
            {
                // Each call takes off at least 1 << 12, plus a share scaled by elapsed and by
                // divFixed of the remaining gap, so the fade always ends.
                fadeLevel -= (1 << 12) + elapsed * divFixed((255 << 12) - fadeLevel, fadeLevel) / 2;
            }
            // When the fade ends, the hovered cell's flag bits are cleared, onMarked runs for
            // cells outside group zero, and the hover is dropped.
            if (fadeLevel <= 0)
            {
                fadeLevel = 0;
                setFlagBits(hoverIndex, 0);
                if (!isCellInGroupZero(itemIds[hoverIndex]))
                {
                    onMarked();
                }
                hoverIndex = -1;
                needsRedraw = true;
            }
        }
    }

    /**
     * A repeated index does nothing. A new index first finishes any running fade on the old cell,
     * in the same way updateTimers does, and then restarts the fade at full strength.
     */
    final void setFocusIndex(int index)
    {
        if (index != hoverIndex)
        {
            needsRedraw = true;
            if (isAnimating())
            {
                setFlagBits(hoverIndex, 0);
                if (!isCellInGroupZero(itemIds[hoverIndex]))
                {
                    onMarked();
                }
            }
            fadeLevel = 255 << 12;
            hoverIndex = index;
        }
    }

    /**
     * Rebuilds the item row at baseHeight from slot indices into itemIds. A null list, or a tile
     * whose first byte is 10, leaves the row null.
     */
    public final void applyItemSlots(int[] a)
    {
        if (a == null || tileData[baseWidth][baseHeight][0] == 10)
        {
            cellItems[baseHeight] = null;
            return;
        }
        cellItems[baseHeight] = new int[a.length];
        // Finishes any running hover before the row changes, so onMarked still runs for the old
        // cell.
        if (isAnimating())
        {
            setFlagBits(hoverIndex, 0);
            if (!isCellInGroupZero(itemIds[hoverIndex]))
            {
                onMarked();
            }
        }
        for (int k = 0; k < a.length; k++)
        {
            // Skipped slots, either -1 or an item whose top byte is 1, stay 0 in the new row.
            if (a[k] != -1 && itemIds[a[k]] >> 24 != 1)
            {
                cellItems[baseHeight][k] = itemIds[a[k]];
            }
        }
    }

    private void applyItemSlotsOnce(int[] a)
    {
        // Does nothing in altMode. Unlike applyItemSlots, it neither finishes the hover nor clears
        // the row when the input is null.
        if (a != null && !altMode && tileData[baseWidth][baseHeight][0] != 10)
        {
            if (cellItems == null || cellItems.length != a.length)
            {
                cellItems[baseHeight] = new int[a.length];
            }
            for (int i = 0; i < a.length; i++)
            {
                if (a[i] != -1 && itemIds[a[i]] >> 24 != 1)
                {
                    cellItems[baseHeight][i] = itemIds[a[i]];
                }
            }
        }
    }

    /**
     * Maps a raw key code to one of 23 logical slots. Digits '0' to '9' map to slots 0 to 9, '*'
     * to slot 10 and '#' to slot 11, and the negative codes fill slots 14 to 22; any other code is
     * ignored.
     */
    private void setKeyState(int key, int state)
    {
        int index = -1;
        if (key >= 48 && key <= 57)
        {
            index = key - 48;
        }
        else switch (key)
        {
            case -8:
                index = 19;
                break;
            case -7:
                index = 22;
                break;
            case -6:
                index = 21;
                break;
            case -5:
                index = 14;
                break;
            case -4:
                index = 18;
                break;
            case -3:
                index = 17;
                break;
            case -2:
                index = 16;
                break;
            case -1:
                index = 15;
                break;
            case -11:
                index = 20;
                break;
            case 35:
                index = 11;
                break;
            case 42:
                index = 10;
                break;
        }
        synchronized (lock)
        {
            if (index != -1)
            {
                // A press (state 1) overwrites the slot with 1. Any other state is ORed in only
                // when the key is already down, so a release without a press is dropped.
                if (state != 1)
                {
                    if (keyStates[index] != 0)
                    {
                        keyStates[index] |= state;
                    }
                }
                else
                {
                    keyStates[index] = (byte) state;
                }
            }
        }
    }

    /**
     * Called once per frame. A key pressed and released within the frame holds 3: it is counted in
     * the snapshot and then cleared. A key still held goes from 1 to 5, so it no longer counts as
     * a new press on later frames.
     */
    public final void clearInputState()
    {
        int k;
        synchronized (lock)
        {
            System.arraycopy(keyStates, 0, keySnapshot, 0, 23);
            for (k = 0; k < 23; k++)
            {
                if (keyStates[k] == 7 || keyStates[k] == 3)
                {
                    keyStates[k] = 0;
                }
                else if (keyStates[k] != 0)
                {
                    keyStates[k] |= 4;
                }
            }
        }
    }

    /**
     * Sets bit 2 on every key that is down, so the next clearInputState clears each one once bit 4
     * is also set.
     */
    public final void markKeysHandled()
    {
        for (int k = 0; k < 23; k++)
        {
            if (keyStates[k] != 0)
            {
                keyStates[k] |= 2;
            }
        }
    }

    /**
     * Must run after initLevelArrays, because it reuses the outer cellFlags and cellStates arrays
     * and only rebuilds their rows.
     */
    public final void resetCellArrays()
    {
        stage = 0;
        bestScore = 2;
        cellItems = new int[tileData.length][];
        for (int i = 0; i < tileData.length; i++)
        {
            cellItems[i] = new int[tileData[i].length];
            cellFlags[i] = new byte[tileData[i].length];
            cellStates[i] = new byte[tileData[i].length];
        }
    }

    /**
     * Builds every per-row array from tileData, with one row per tileData entry; each row's cost
     * starts at the duration of its cell 0.
     */
    private void initLevelArrays()
    {
        bestScore = 2;
        setLevel(0);
        baseHeight = 0;
        resetStreak();
        stepCounter = 0;
        cellCosts = new int[tileData.length];
        for (int k = 0; k < cellCosts.length; k++)
        {
            cellCosts[k] = getCellDuration(k, 0);
        }
        cellItems = new int[tileData.length][];
        cellFlags = new byte[tileData.length][];
        cellStates = new byte[tileData.length][];
        cellValues = new int[tileData.length][];
        for (int i = 0; i < tileData.length; i++)
        {
            cellFlags[i] = new byte[tileData[i].length];
            cellStates[i] = new byte[tileData[i].length];
            cellValues[i] = new int[tileData[i].length];
        }
        extraCounter = 0;
        baseScore = 0;
    }

    /**
     * At the end of a level, adds the row cost in thousandths plus 20 per bestScore point; for
     * example, a cost of 45000 with bestScore 2 adds 45 and then 40. Otherwise, once the current
     * cell is solved, it moves to the first unsolved cell (or to 0 when all are solved) and then
     * forward to the next empty one.
     */
    public final void advanceSelection()
    {
        if (isLevelDone())
        {
            addPending(cellCosts[baseWidth] / 1000);
            addPending(20 * bestScore);
        }
        else if (isCellSolved(baseWidth, baseHeight))
        {
            int idx = 0;
            while (idx < tileData[baseWidth].length && isCellSolved(baseWidth, idx))
            {
                idx++;
            }
            if (idx >= tileData[baseWidth].length)
            {
                idx = 0;
            }
            while (!isCellEmpty(baseWidth, idx))
            {
                idx++;
            }
            baseHeight = idx;
            // In mode 1, the new cell's duration is added for every cell except cell 0; in mode 0,
            // it is added only when the current cell is not set.
            if (getCellMode() == 1 && baseHeight != 0 || getCellMode() == 0 && !isCurrentCellSet()) {
                cellCosts[baseWidth] += getCellDuration(baseWidth, baseHeight);
            }
            // When the current cell starts a new valid run and that run has no solved cell yet,
            // the row cost is reset to this cell's duration.
            if (baseHeight > 0 && isCurrentCellSet() && !isCellValid(baseWidth, baseHeight - 1)) {
                boolean singleRun = true;
                for (int k = baseHeight; k < tileData[baseWidth].length && isCellValid(baseWidth, k);
                        k++) {
                    if (isCellSolved(baseWidth, k)) {
                        singleRun = false;
                        break;
                    }
                }
                if (singleRun) {
                    cellCosts[baseWidth] = getCellDuration(baseWidth, baseHeight);
                }
            }
        }
    }

    /**
     * Bit 0x08000000 of the argument selects the live keyStates rather than the frame snapshot,
     * and the rest of the argument is the key slot. A key counts when bit 1 is set and bit 4 is
     * clear, which is true only on the frame it went down.
     */
    public final boolean isCellFlagged(int cell)
    {
        int live = (cell & 0x08000000) == 0 ? 0 : 1;
        int index = cell & 0xf7ffffff;
        byte[] flags = live != 0 ? keyStates : keySnapshot;
        if (live != 0)
        {
            // A live query first checks the snapshot for the same slot, so a press already seen by
            // this frame is also reported.
            if (isCellFlagged(index))
            {
                return true;
            }
        }
        boolean result = (flags[index] & 1) != 0 && (flags[index] & 4) == 0;
        if (live != 0 && result)
        {
            // A live hit marks the key as handled, so clearInputState clears it on the next frame.
            keyStates[index] |= 2;
        }
        return result;
    }

    /**
     * Ignores calls that come within 300 ms of the last accepted one. Then it either starts every
     * one of the 11 tracks that is not playing or resumes the players, and finally plays the sound
     * for this key.
     */
    public final void handleKeyPress(int key)
    {
        if (lastEventTime == -1 || System.currentTimeMillis() - lastEventTime > 300)
        {
            lastEventTime = System.currentTimeMillis();
            if (!isTrackPlaying(key) && key != 4 && key != 6 && key != 5 && key != 6)
            {
                for (int td = 0; td < 11; td++)
                {
                    if (!isTrackPlaying(td))
                    {
                        playTrack(td, true);
                    }
                }
            }
            else
            {
                resumePlayers();
            }
            // The sound plays only if its image is already present or can be loaded from the
            // resource named by this key's label pair.
            if (hasImage(key) || labels[key << 1] != "" && loadResource(readResourceBytes(labels[key << 1]), labels[(key << 1) + 1], key))
            {
                if (isTrackPlaying(key) && key != 0)
                {
                    controlPlayer(8, key, -1L);
                }
                playSound(key, 0);
            }
        }
    }

    /**
     * Replaces each itemIds entry with the item-table entry that has the same low 12 bits and the
     * same bits 12 to 15. It records the reverse index in keyBuffer, where the last match wins.
     */
    public final void refreshItemIds()
    {
        keyBuffer = new int[getItemTable().length];
        for (int i = 0; i < itemIds.length; ++i) {
            if (isInGroup(itemIds[i])) {
                setFlagBits(i, 0);
            }
            for (int j = 0; j < getItemTable().length; ++j) {
                if (((itemIds[i] & 0xFFF) == (getItemTable()[j] & 0xFFF))
                        && (((itemIds[i] & 0xF000) >> 12) == ((getItemTable()[j] & 0xF000) >> 12))) {
                    itemIds[i] = getItemTable()[j];
                    keyBuffer[j] = i;
                }
            }
        }
    }

    /**
     * Grows the dirty area to cover r, given as x, y, width and height. For example, an empty area
     * joined with {10,20,30,40} becomes {10,20,40,60}, and then joining {5,50,10,10} gives
     * {5,20,40,60}.
     */
    public final void unionClipRect(int[] r)
    {
        if (clipRect[2] < 0 || clipRect[3] < 0)
        {
            clipRect[0] = r[0];
            clipRect[1] = r[1];
            clipRect[2] = r[0] + r[2];
            clipRect[3] = r[1] + r[3];
        }
        else
        {
            clipRect[0] = clipRect[0] <= r[0] ? clipRect[0] : r[0];
            clipRect[1] = clipRect[1] <= r[1] ? clipRect[1] : r[1];
            clipRect[2] = clipRect[2] >= r[0] + r[2] ? clipRect[2] : r[0] + r[2];
            clipRect[3] = clipRect[3] >= r[1] + r[3] ? clipRect[3] : r[1] + r[3];
        }
    }

    /**
     * Lays out the children of row node t, whose count is at a[t+25], and returns the row extent.
     * For example, children 40 and 50 wide with xo = 120 and h = 200 give an extent of 120, with
     * children placed at 15 and 55.
     */
    private int layoutRow(short[] a, int t, int width, int xo, int h, boolean broken)
    {
        int cw;
        Sprite.setBroken(a, t, broken);
        int n = a[t + 25];
        int w = 0;
        for (int i = 0; i < n; i++)
        {
            int item = getLayoutValue(a, t, i);
            w += layoutItem(a, item, width, 0, h);
        }
        if (w > h)
        {
            cw = 0;
            // too wide: lay out once more in broken mode with 30 less room
            if (!broken)
            {
                // Only one retry is made: the broken pass never recurses again, and the children
                // then start at 0.
                h = layoutRow(a, t, width, xo - 30, h - 30, true);
            }
        }
        else
        {
            h = Math.max(xo, w);
            cw = (h - w) / 2;
        }
        for (int i = 0; i < n; i++)
        {
            int item = getLayoutValue(a, t, i);
            Sprite.setPosition(a, item, 0, cw);
            // Each child is advanced by the width stored at offset 6 of its node.
            cw += a[item + 6];
        }
        return h;
    }

    private void drawHint(Graphics g, int x, int y, int w, int h)
    {
        // While active, the hint blinks: it is drawn only during the first 666 ms of each second.
        if (hintLines != null && (!active || elapsedTime(1) % 1000 / 2 < 333))
        {
            // fontStyle bit 1 centres the hint across w and bit 2 centres it down h.
            if ((fontStyle & 1) != 0)
            {
                x += w / 2;
            }
            if (hintOffset > 21)
            {
                y = 0;
            }
            if ((fontStyle & 2) != 0)
            {
                y += h / 2;
            }
            if (!animated)
            {
                // When not animated, only the first two hint lines are drawn.
                char[][] text = new char[Math.min(hintLines.length, 2)][];
                for (int i = 0; i < Math.min(hintLines.length, 2); i++)
                {
                    text[i] = hintLines[i];
                }
                drawCharLines(g, text, font, x, y, -2, fontStyle);
            }
            else
            {
                drawCharLines(g, hintLines, font, x, y, -2, fontStyle);
            }
            int gap = font.getHeight() / 2;
            // A negative y also draws every hint line again, hintOffset plus half a font height
            // lower.
            if (y < 0)
            {
                drawCharLines(g, hintLines, font, x, y + hintOffset + gap, 0, fontStyle);
            }
        }
    }

    /**
     * Low 12 bits of the item pick an entry and bits 12 to 15 pick a frame record of 8 shorts
     * starting at offset 3. Each entry is 4 shorts: a reference, then x and y.
     */
    public final int[] getSpriteBounds(int item)
    {
        int aid = item & 0xfff;
        int fid = (item & 0xf000) >> 12;
        Sprite s = currentSprite;
        if (fid < 0 || aid < 0)
        {
            return null;
        }
        short[] trs = s.getFrameData();
        int t = trs[fid * 8 + 3 + 6] + aid * 4;
        short ti = trs[t];
        // A reference above -2 has no frame, so no bounds are given.
        if (ti > -2)
        {
            return null;
        }
        int[] result = new int[4];
        result[0] = trs[t + 1];
        result[1] = trs[t + 2];
        // A reference at or below -16384 names an animation, which is resolved to its first frame;
        // any other value names frame -2 - ref, so -5 names frame 3, whose size is read at 29 and
        // 30.
        if (ti <= -16384)
        {
            int aid2 = -16384 - ti;
            int fid2 = s.resolveFrame(aid2, 0, 0);
            int t2 = fid2 * 8 + 3;
            result[2] = trs[t2 + 2];
            result[3] = trs[t2 + 3];
            return result;
        }
        int t2 = (-2 - ti) * 8 + 3;
        result[2] = trs[t2 + 2];
        result[3] = trs[t2 + 3];
        return result;
    }

    /**
     * For example, a 2500-byte stream fills two chunks and leaves 452 bytes in the third, giving
     * an array of 2048 + 452 bytes.
     */
    public static byte[] readStreamFully(InputStream is)
    {
        try
        {
            // read in 1 KB chunks until the stream ends
            Vector bas = new Vector();
            byte[] b = new byte[1024];
            int l = 0;
            int r = 0;
            do
            {
                l += r;
                if (l == 1024)
                {
                    bas.addElement(b);
                    b = new byte[1024];
                    l = 0;
                }
                r = is.read(b, l, 1024 - l);
            }
            while (r > 0);
            int n = bas.size();
            byte[] data = new byte[(n << 10) + l];
            for (int i = 0; i < n; ++i)
            {
                System.arraycopy((byte[]) bas.elementAt(i), 0, data, i << 10, 1024);
            }
            if (l > 0)
            {
                System.arraycopy(b, 0, data, n << 10, l);
            }
            return data;
        }
        catch (Throwable undeclared)
        {
            // Any failure, checked or not, is passed to rethrow and its result is thrown;
            // readResourceBytes turns it into null.
            throw rethrow(undeclared);
        }
    }

    /**
     * Negative indices are ignored. bounds gets the centre of the item's frame, its entry offset
     * plus the frame's offset plus half its size, and half-extents scaled by factor. For example,
     * an offset of (100,50), a frame of (-8,-12,16,24) and a factor of 2 give {100,50,16,24}.
     */
    public final void selectCell(int index, int factor)
    {
        if (index >= 0)
        {
            selectedIndex = index;
            // The item must have a frame entry, since a null result from getSpriteBounds is not
            // checked.
            int[] tr = getSpriteBounds(itemIds[index]);
            int[] ir = new int[4];
            currentSprite.getFrameBounds(getSpriteIndex(itemIds[index]), ir);
            bounds = new int[4];
            bounds[0] = tr[0] + ir[0] + ir[2] / 2;
            bounds[1] = tr[1] + ir[1] + ir[3] / 2;
            bounds[2] = factor * ir[2] / 2;
            bounds[3] = factor * ir[3] / 2;
            // Restarts the selection animation from its first phase.
            spriteCount = 0;
            animPhase = 1;
        }
    }
}
