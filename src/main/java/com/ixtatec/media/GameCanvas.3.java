/*
 * Runs a game on a full-screen canvas by stepping through a script table whose rows each start
 * with a step kind (13, 14 or 15) followed by that step's parameters. nextStep closes the current
 * step, updates scores and overlay data, then loads the next row into shared fields such as
 * levelFile, dataFile and finalStage. saveProgress and saveOptions serialise those fields into
 * byte records "a" and "b", and loadSound fills sound slots from resources. wrapChars substitutes
 * $-placeholders and breaks text into width-limited lines. keyPressed collects typed key codes,
 * while updateAnim drives the timed intro and a flashing refresh.
 */
package com.ixtatec.media;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Volatile so that a change made on one thread is seen by another, such as the thread running
     * this Runnable.
     */
    volatile boolean running;
    public static final int[][] directions;
    public static final int[] colOffsets;
    public static final int[] bridalColors;
    public static final int[] cakeColors;
    private Object lock;
    private static int[][] stageTable;
    /**
     * Script rows: column 0 is the step kind and later columns are that kind's parameters, as read
     * in nextStep.
     */
    private static int[][] commandTable;
    private static int[] colCounts;
    private static String[] labels;
    private static String[] itemMapFiles;
    private static int dialogState;
    private static String[] levelPrefixes;
    private static String[] hintTexts;
    protected boolean paused;
    protected boolean needsRedraw;
    protected int scrollX;
    protected int scrollY;
    private boolean initialized;
    private Vector commands;
    private Image backgroundImage;
    private int glyphCount;
    private int[][] cellMap;
    /**
     * Holds the key sequence typed since the last '#'; null when no sequence is being collected.
     */
    private StringBuffer inputBuffer;
    private String[][] dialogLines;
    private boolean muted;
    private boolean checkedSave;
    private String levelFile;
    private String[] defaultLabels;
    private boolean dirty;
    private int hoverIndex2;
    private byte[] cellStates;
    private int retryFlag;
    private String languageCode;
    private String mapFile;
    private String[] hintLines;
    /**
     * Index of the current row in commandTable; -1 means no row has been started, as hasLevel
     * reports.
     */
    private int levelIndex;
    private String[] hintLines2;
    private Image logoImage;
    private int hintCounter;
    private boolean hasOverflow;
    private int goldCount;
    /**
     * Kind of the current step, or a follow-up state (18, 91, 96, 97) set when a step ends.
     */
    private int colCount;
    /**
     * Running score; nextStep keeps it non-negative and a multiple of 1000 when a stage completes.
     */
    private int maxValue;
    private int animFrame;
    private int accelX;
    private int animSpeed;
    private int comboCount;
    private int frameIndex;
    private int loopCount;
    private int finalStage;
    private int tickCounter;
    private int cellLimit;
    private int stepLimit;
    private int pressedIndex;
    private int minX;
    private int scrollStep;
    private int hintStep;
    private int lifeCount;
    private int penaltyAmount;
    private int stepResult;
    /**
     * Stepping value restored from counts[lastIndex] when a kind-13 row loads with stored overlay
     * bytes.
     */
    private int stepValue;
    /**
     * Used in nextStep as a retry counter: it grows on each failed kind-13 attempt and is charged
     * 60000 per retry at stage completion.
     */
    public int screenWidth;
    public Sound[] soundClips;
    public int keyCode;
    public int pageCount;
    public byte[] assetBytes;
    public boolean isNew;
    public boolean isEnabled;
    public boolean backEnabled;
    public boolean isChecked;
    public String bottomText;
    public boolean firstRun;
    String currentName;
    Hashtable cache;
    byte[][] overlayBytes;
    String dataFile;
    Hashtable overlayTable;
    int cartCount;
    int bonusPoints;
    int cardTotal;
    int lastIndex;
    int countMoves;
    int left;
    int selectCount;
    byte[] cellDone;
    byte[][] cellData;
    Hashtable chunkTable;
    char[][] chunkText;
    byte[][] cacheData;
    int[] counts;
    Hashtable flagTable;
    String currentText;
    String effectName;
    byte[] fontBytes;
    GameFont glowSprite;
    int[] cardValues;
    String levelTitle;
    boolean hintPlayed;
    int menuCursor;
    boolean musicPlayed;
    boolean musicOn;
    boolean panelOpen;
    int baseLevel;
    boolean queueReady;
    boolean rewardGranted;
    boolean pendingExit;
    int xStep;
    boolean hasSave;
    int attemptCount2;
    int bagSize;
    int backupIndex;
    int baseScore;
    int coinPurse;
    int curvePoint;
    int cozyScore;

    /**
     * Finishes the step named by colCount, moves levelIndex, loads the next row's parameters and
     * returns the new kind; follow-up states are returned straight away, and 3 is returned once
     * the table is exhausted.
     */
    public final int nextStep() {
        switch (colCount) {
            case 13:
                // Failed attempt with stepValue set: count a retry and rewind levelIndex by
                // lastIndex + 1 rows, so the next call reads the row at the rewound index.
                if (stepValue != 0 && pendingCount() != 0) {
                    finishStep();
                    screenWidth++;
                    retryFlag = 1;
                    levelIndex = levelIndex - lastIndex - 1;
                    colCount = 18;
                    return 18;
                }
                finishStep();
                // Same rewind as above, but no retry is counted and stepResult records outcome 1.
                if (stepValue == 0 && pendingCount() != 0) {
                    levelIndex = levelIndex - lastIndex - 1;
                    stepResult = 1;
                    colCount = 18;
                    return 18;
                }
                // Nothing pending: the stage is complete, and levelIndex skips forward by
                // cardTotal - lastIndex rows.
                if (pendingCount() == 0) {
                    completeStage();
                    levelIndex += cardTotal - lastIndex;
                    stepResult = 2;
                    musicOn = true;
                    // Score gains the time bonus and rewards, loses a penalty per retry,
                    // then is rounded down to whole thousands and never negative.
                    maxValue += timeBonus() + left * 20000 - screenWidth * 60000;
                    int rounded;
                    // Example: maxValue 40000, timeBonus 7500, left 1, one retry gives 40000 +
                    // 7500 + 20000 - 60000 = 7500, which rounds to 7000; a negative sum becomes 0.
                    if (maxValue >= 0) {
                        rounded = maxValue / 1000 * 1000;
                    } else {
                        rounded = 0;
                    }
                    maxValue = rounded;
                    baseScore = maxValue;
                    // Retries are reset only after they have been charged, so they cannot be
                    // counted twice.
                    screenWidth = 0;
                    // Stored state 91 matches no case in either switch, so the next call reads the
                    // row at levelIndex without moving it.
                    colCount = 91;
                    return 59;
                }
                break;
            // Kind-14 step end: its cellDone flags are merged into overlayTable under the dataFile
            // key.
            case 14:
                {
                    levelIndex++;
                    stepResult = 3;
                    byte[] done = this.cellDone;
                    if (done != null) {
                        // Mark every set cell of this step in the overlay table.
                        Hashtable table = new Hashtable();
                        table.put(dataFile, done);
                        Hashtable overlays = this.overlayTable;
                        Enumeration keys = table.keys();
                        while (keys.hasMoreElements()) {
                            Object key = keys.nextElement();
                            byte[] source = (byte[]) table.get(key);
                            byte[] target = bytesFor(overlays, key, source.length);
                            for (int n = 0; n < source.length; n++) {
                                if (source[n] != 0) {
                                    target[n] = 1;
                                }
                            }
                        }
                    }
                    penaltyAmount = baseLevel;
                    animSpeed += this.cellDone.length;
                    // Example: menuCursor 3 and a timeBonus of -200 give pageCount 3000, because a
                    // negative bonus is treated as 0.
                    int base = menuCursor * 1000;
                    int bonus;
                    if (timeBonus() >= 0) {
                        bonus = timeBonus();
                    } else {
                        bonus = 0;
                    }
                    pageCount = base + bonus;
                    redraw();
                    colCount = 96;
                    return 96;
                }
            // Kind-15 step end: advance one row, record outcome 4 and park in state 97.
            case 15:
                comboCount = comboCount;
                frameIndex = frameIndex;
                levelIndex++;
                stepResult = 4;
                colCount = 97;
                return 97;
            default:
                break;
        }
        // Follow-up states move levelIndex before the next row is read; 17 skips lastIndex + 1
        // rows, unless no row was ever started.
        switch (colCount) {
            case 14:
            case 15:
            case 92:
            case 94:
            case 95:
                levelIndex++;
                break;
            case 17:
                // From -1 a single increment starts at row 0.
                if (levelIndex == -1) {
                    levelIndex++;
                    break;
                }
                levelIndex += lastIndex + 1;
                break;
            default:
                break;
        }
        // Outcome fields are cleared before a new row loads, so they only describe a step that has
        // just ended.
        retryFlag = 0;
        stepResult = 0;
        // levelIndex equal to the table length means the script is exhausted; any other value must
        // be a valid row index.
        if (levelIndex != commandTable.length) {
            colCount = commandTable[levelIndex][0];
            switch (colCount) {
                case 13:
                    {
                        // Kind-13 row layout: [kind, label index, hint value, limit, cell count];
                        // the label index selects from labels, itemMapFiles and hintTexts in
                        // parallel.
                        int[] step = commandTable[levelIndex];
                        int labelIndex = step[1];
                        languageCode = labels[labelIndex];
                        int fileIndex = labelIndex;
                        String file = itemMapFiles[fileIndex];
                        String hint = hintTexts[fileIndex];
                        int hintValue = step[2];
                        int limit = step[3];
                        int cells = step[4];
                        levelFile = file;
                        mapFile = hint;
                        cellLimit = cells;
                        hintStep = hintValue;
                        stepLimit = limit;
                        if (isInGroup(29, levelIndex) && getFlag(29)) {
                            setFrame(29);
                        }
                        // missing is 0 only when lastIndex names a slot holding overlay bytes; in
                        // that case cellStates and stepValue are restored from that slot,
                        // otherwise clearCache runs.
                        int missing;
                        if (lastIndex != -1 && overlayBytes[lastIndex] != null) {
                            missing = 0;
                        } else {
                            missing = 1;
                        }
                        if (missing == 0) {
                            byte[] bytes;
                            if (lastIndex != -1) {
                                bytes = overlayBytes[lastIndex];
                            } else {
                                bytes = null;
                            }
                            cellStates = bytes;
                            int value;
                            if (lastIndex != -1) {
                                value = counts[lastIndex];
                            } else {
                                value = 0;
                            }
                            stepValue = value;
                            break;
                        }
                        clearCache();
                        break;
                    }
                // Kind-14 row layout: [kind, label index, track]; the label index selects from
                // labels and levelPrefixes in parallel.
                case 14:
                    {
                        int labelIndex = commandTable[levelIndex][1];
                        String title = labels[labelIndex];
                        String prefix = levelPrefixes[labelIndex];
                        levelTitle = title;
                        dataFile = prefix;
                        if (isInGroup(32, levelIndex) && getFlag(32)) {
                            setFrame(32);
                        }
                        // When hasCellMap is false, the volume is committed before the row's track
                        // plays, and the screen is then redrawn.
                        if (!hasCellMap()) {
                            commitVolume();
                            playTrack(commandTable[levelIndex][2]);
                            redraw();
                        }
                        break;
                    }
                // Kind-15 row layout: [kind, animation frame, stage]; the stage frame is set
                // immediately when lifeCount is 3.
                case 15:
                    {
                        int[] step = commandTable[levelIndex];
                        animFrame = step[1];
                        int stage = step[2];
                        loopCount = animFrame;
                        finalStage = stage;
                        if (lifeCount == 3) {
                            setFrame(finalStage);
                        }
                        if (isInGroup(-1, levelIndex) && getFlag(-1)) {
                            setFrame(-1);
                        }
                        break;
                    }
                default:
                    break;
            }
            // Kinds other than 13, 14 and 15 load nothing beyond colCount and are returned as they
            // are.
            return colCount;
        }
        // Script finished: settle the end-of-game flags.
        hasSave = true;
        // End-of-game flags: panelOpen when cartCount is 0, queueReady when bonusPoints is 0, and
        // rewardGranted when chunkTable's total size equals flagTable's byte total.
        if (cartCount == 0) {
            panelOpen = true;
        }
        if (bonusPoints == 0) {
            queueReady = true;
        }
        if (totalByteSize(chunkTable) == totalBytes(flagTable)) {
            rewardGranted = true;
        }
        finishGame();
        return 3;
    }

    /**
     * Serialises progress into record "a" only when isNew and muted are both set; it returns
     * saveRecord's result, and false when skipped or when any write throws.
     */
    public final boolean saveProgress(int hintIndex) {
        if (this.isNew) {
            boolean saved;
            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(baStream);
            try {
                if (this.muted) {
                    if (this.checkedSave) {
                        dataStream.writeInt(134);
                        // advanceKey and advanceState move levelIndex and colCount to the values
                        // that get written, so both fields are saved first and restored afterwards
                        // to leave live state untouched.
                        int savedColCount = this.colCount;
                        int savedLevelIndex = this.levelIndex;
                        this.advanceKey();
                        dataStream.writeInt(this.levelIndex);
                        this.advanceState();
                        dataStream.writeInt(this.colCount);
                        this.levelIndex = savedLevelIndex;
                        this.colCount = savedColCount;
                        dataStream.writeInt(this.maxValue);
                        dataStream.writeInt(this.penaltyAmount);
                        dataStream.writeInt(this.animSpeed);
                        dataStream.writeInt(this.keyCode);
                        this.saveScroll(dataStream);
                        this.saveView(dataStream);
                        this.saveFlags(dataStream);
                        saveVolume(dataStream);
                        dataStream.writeBoolean(this.firstRun);
                        dataStream.writeInt(this.cardTotal);
                        dataStream.writeInt(this.selectCount);

                        // Per-card data goes out in separate blocks of cardTotal entries
                        // (overlays, cell data, counts, card values), so each array needs at least
                        // cardTotal slots and a reader must use the same order.
                        for (int n = 0; n < this.cardTotal; ++n) {
                            writeBytes(dataStream, this.overlayBytes[n]);
                        }

                        for (int n = 0; n < this.cardTotal; ++n) {
                            writeBytes(dataStream, this.cellData[n]);
                        }

                        for (int n = 0; n < this.cardTotal; ++n) {
                            dataStream.writeInt(this.counts[n]);
                        }

                        for (int n = 0; n < this.cardTotal; ++n) {
                            dataStream.writeInt(this.cardValues[n]);
                        }

                        dataStream.writeInt(this.left);
                        dataStream.writeInt(this.scrollX);
                        dataStream.writeInt(this.scrollY);
                        dataStream.writeInt(this.countMoves);

                        for (int n = 0; n < this.cardTotal; ++n) {
                            writeBytes(dataStream, this.cacheData[n]);
                        }

                        dataStream.writeInt(this.pageCount);
                        dataStream.writeInt(this.screenWidth);
                        writeBytes(dataStream, this.cellDone);
                        dataStream.writeInt(this.baseLevel);
                        dataStream.writeInt(this.curvePoint);
                        dataStream.writeInt(this.menuCursor);
                        dataStream.writeBoolean(this.hintPlayed);
                        dataStream.writeInt(this.accelX);
                        dataStream.writeBoolean(this.hasSave);
                        dataStream.writeBoolean(this.musicPlayed);
                        dataStream.writeBoolean(this.musicOn);
                        dataStream.writeInt(this.cartCount);
                        dataStream.writeBoolean(this.panelOpen);
                        dataStream.writeInt(this.bonusPoints);
                        dataStream.writeBoolean(this.queueReady);
                        // Hashtables are written in a fixed order (cache, overlays, chunks,
                        // flags), and rewardGranted is placed between chunks and flags.
                        writeTable(dataStream, this.cache);
                        writeTable(dataStream, this.overlayTable);
                        writeTable(dataStream, this.chunkTable);
                        dataStream.writeBoolean(this.rewardGranted);
                        writeTable(dataStream, this.flagTable);
                        writeBytes(dataStream, this.fontBytes);
                        dataStream.writeInt(this.keyCode);
                        this.saveState(dataStream);
                    } else {
                        // No game in progress: write a fresh default record.
                        dataStream.writeInt(134);
                        dataStream.writeInt(this.levelIndex);
                        dataStream.writeInt(this.colCount);
                        dataStream.writeInt(this.maxValue);
                        dataStream.writeInt(this.penaltyAmount);
                        dataStream.writeInt(this.animSpeed);
                        dataStream.writeInt(this.keyCode);
                        this.saveScroll(dataStream);
                        this.saveView(dataStream);
                        this.saveFlags(dataStream);
                        saveVolume(dataStream);
                        // Two zero-filled placeholder slots: 35-byte cell arrays and 5-byte flag
                        // arrays.
                        byte[][] emptyCells = new byte[2][];
                        byte[][] emptyFlags = new byte[2][];

                        for (int n = 0; n < 2; ++n) {
                            emptyCells[n] = new byte[35];
                            emptyFlags[n] = new byte[5];
                        }

                        dataStream.writeBoolean(this.firstRun);
                        // cardTotal and selectCount are written as 0, even though two placeholder
                        // slots follow.
                        dataStream.writeInt(0);
                        dataStream.writeInt(0);

                        for (int n = 0; n < 2; ++n) {
                            writeBytes(dataStream, emptyCells[n]);
                        }

                        for (int n = 0; n < 2; ++n) {
                            writeBytes(dataStream, emptyFlags[n]);
                        }

                        for (int n = 0; n < 2; ++n) {
                            dataStream.writeInt(0);
                        }

                        for (int n = 0; n < 2; ++n) {
                            dataStream.writeInt(1);
                        }

                        int n = 0;
                        dataStream.writeInt(1);
                        dataStream.writeInt(1);
                        dataStream.writeInt(1);
                        dataStream.writeInt(1);
                        for (; n < 2; ++n) {
                            writeBytes(dataStream, emptyCells[n]);
                        }
                        dataStream.writeInt(1);
                        dataStream.writeInt(1);
                        writeBytes(dataStream, new byte[19]);
                        dataStream.writeInt(1);
                        dataStream.writeInt(1);
                        dataStream.writeInt(1);
                        dataStream.writeBoolean(true);
                        dataStream.writeInt(1);
                        writeBytes(dataStream, new byte[528]);
                        dataStream.writeInt(1);
                        this.saveState(dataStream);
                    }
                }

                // muted is checked again, so an unwritten buffer is never stored.
                if (this.muted) {
                    dataStream.flush();
                    saved = this.saveRecord(baStream.toByteArray(), "a");
                } else {
                    saved = false;
                }
            } catch (Exception e) {
                try {
                    dataStream.close();
                } catch (Exception closeError) {
                }
                return false;
            }

            try {
                dataStream.close();
            } catch (Exception e) {
            }
            return saved;
        }
        return false;
    }

    /**
     * Stores record "b": marker 20, the two toggles, name text, page text (empty when coinPurse is
     * 255), then a value and a dialog line per cell for two rows.
     */
    public final boolean saveOptions(int hintIndex) {
        if (this.isChecked) {
            boolean saved;
            ByteArrayOutputStream baStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(baStream);

            try {
                if (this.muted) {
                    dataStream.writeInt(20);
                    dataStream.writeBoolean(this.backEnabled);
                    dataStream.writeBoolean(this.isEnabled);
                    dataStream.writeUTF(this.getNameText());
                    if (this.coinPurse != 255) {
                        dataStream.writeUTF(this.getPageText());
                    } else {
                        dataStream.writeUTF("");
                    }

                    for (int row = 0; row < 2; ++row) {
                        // The column bound is cellMap.length, the number of rows, so each of the
                        // first two rows of cellMap and dialogLines needs at least that many
                        // entries; writeUTF throws on a null line, which makes the method return
                        // false.
                        for (int col = 0; col < this.cellMap.length; ++col) {
                            dataStream.writeInt(this.cellMap[row][col]);
                            dataStream.writeUTF(this.dialogLines[row][col]);
                        }
                    }
                }

                if (this.muted) {
                    dataStream.flush();
                    saved = this.saveRecord(baStream.toByteArray(), "b");
                } else {
                    saved = false;
                }
            } catch (Exception e) {
                try {
                    dataStream.close();
                } catch (Exception closeError) {
                }
                return false;
            }

            try {
                dataStream.close();
            } catch (Exception e) {
            }
            return saved;
        }
        return false;
    }

    /**
     * Reads the whole resource into memory and, on success, puts a Sound built from it (type
     * argument 1) into slot index and marks assetBytes[index].
     */
    public final boolean loadSound(String fileName, String name, int index) {
        byte[] data = null;
        InputStream inputStream = null;

        try {
            inputStream = openResource(fileName);
            // Read the whole resource in 1 KB chunks.
            byte[] tempBuffer = new byte[1024];
            Vector tempBuffers = new Vector();
            int bufferSize = 1024;
            int bufferCount = 0;
            int offset = 0;

            // offset counts bytes in the current 1 KB buffer; a full buffer is queued and a fresh
            // one started, and the loop ends when read returns 0 or -1.
            do {
                offset += bufferCount;
                if (offset == bufferSize) {
                    tempBuffers.addElement(tempBuffer);
                    tempBuffer = new byte[bufferSize];
                    offset = 0;
                }

                bufferCount = inputStream.read(tempBuffer, offset, bufferSize - offset);
            } while (bufferCount > 0);

            int totalBuffers = tempBuffers.size();
            // Example: a 2500-byte resource leaves 2 full buffers and offset 452, giving a 2048 +
            // 452 = 2500-byte result.
            byte[] result = new byte[(totalBuffers << 10) + offset];

            for (int i = 0; i < totalBuffers; i++) {
                System.arraycopy((byte[]) tempBuffers.elementAt(i), 0, result, i << 10, 1024);
            }

            if (offset > 0) {
                System.arraycopy(tempBuffer, 0, result, totalBuffers << 10, offset);
            }
            data = result;
        } catch (Exception e) {
            data = null;
        }
        // The stream is closed whether reading succeeded or not.
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Exception e) {
            }
        }

        if (data != null) {
            soundClips[index] = new Sound(data, 1);
            assetBytes[index] = (byte) 1;
        }

        // True whenever the slot holds a sound, including one from an earlier load when this read
        // failed.
        return soundClips[index] != null;
    }

    /**
     * Returns one char array per line; empty text yields a single empty line, and params may be
     * null to skip substitution.
     */
    public static char[][] wrapChars(GameFont font, char[] text, int maxWidth, char[][] params) {
        // Replace $0..$9 placeholders with the matching parameter.
        if (params != null && params.length > 0 && text.length > 0) {
            // escaped means the previous char was an unconsumed '$'; "$$" collapses to one '$',
            // and "$d" becomes params[d], so every digit used must be below params.length.
            boolean escaped = false;
            int copyStart = 0;
            int len = text.length;
            StringBuffer buffer = new StringBuffer();
            for (int k = 0; k < len; k++) {
                char c = text[k];

                if (c == '$') {
                    if (escaped) {
                        int count = k - copyStart;
                        if (count != 0) {
                            buffer.append(text, copyStart, count);
                        }
                        copyStart = k + 1;
                    }
                    if (escaped)
                        escaped = false;
                    else
                        escaped = true;
                } else {
                    if (escaped && c >= '0' && c <= '9') {
                        int count = (k - 1) - copyStart;
                        if (count != 0) {
                            buffer.append(text, copyStart, count);
                        }
                        // Example: "Hi $0!" with params[0] = "Ann" copies "Hi ", appends "Ann",
                        // and resumes after the digit, giving "Hi Ann!".
                        buffer.append(params[c - 48]);
                        copyStart = k + 1;
                    }
                    escaped = false;
                }
            }

            // copyStart stays 0 when nothing was substituted or collapsed, and the original array
            // is then kept.
            if (copyStart != 0) {
                int rest = len - copyStart;
                if (rest != 0)
                    buffer.append(text, copyStart, rest);
                text = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), text, 0);
            }
        }
        // Break into lines no wider than maxWidth, using spaces, soft hyphens
        // (\u00ad) and the break marks \u0082 and \u200b as break points.
        int length = text.length;
        Vector vector = new Vector();
        if (length != 0) {
            StringBuffer buffer = new StringBuffer();
            int breakPos = 0;
            int lineStart = 0;
            int breakLength = 0;

            for (int pos = 0; pos < length; pos++) {
                char ch = text[pos];
                boolean endLine = false;
                // Newlines and break marks steer wrapping but never appear in the output.
                if (ch != '\n' && ch != '\202' && ch != 0x200b && ch != 173) {
                    buffer.append(ch);
                }

                // A candidate line is measured at each space, at the last char and at each
                // newline, and a trailing space is left out of the width.
                if (ch == ' ' || pos == length - 1 || ch == '\n') {
                    int bufferLength = buffer.length();
                    int measured = bufferLength;
                    if (ch == ' ') {
                        measured = bufferLength - 1;
                    }

                    char[] chars = new char[measured];
                    if (measured != 0) {
                        buffer.getChars(0, measured, chars, 0);
                    }

                    // Too wide: with no earlier space recorded (breakPos 0), search backwards for
                    // a hyphen or break mark; otherwise fall back to the last space.
                    if (font.charsWidth(chars, measured) > maxWidth) {
                        boolean split = false;
                        if (breakPos == 0) {
                            int tail = 0;

                            // Walks back from pos; tail counts the chars that would move to the
                            // next line.
                            for (int back = 0; back < (pos - lineStart - breakPos); back++) {
                                if (text[pos - back] != 130 && text[pos - back] != 0x200b && text[pos - back] != 173) {
                                    tail++;
                                    continue;
                                }
                                // A soft hyphen is used only if the head plus a visible '-' fits
                                // in maxWidth; pos then moves back to it, so the next line starts
                                // just after the hyphen.
                                if (text[pos - back] == 173) {
                                    char[] hyphen = new char[] { '-' };
                                    int room = maxWidth
                                            - font.charsWidth(hyphen, hyphen.length);
                                    int used = font.charsWidth(chars, buffer.length() - tail);
                                    if (room >= used) {
                                        split = true;
                                        pos -= back;
                                        buffer.delete(
                                                buffer.length() - tail,
                                                buffer.length());
                                        buffer.append('-');
                                        break;
                                    }
                                    continue;
                                }
                                if (font.charsWidth(chars, buffer.length() - tail) <= maxWidth) {
                                    buffer.delete(buffer.length() - tail, buffer.length());
                                    split = true;
                                    pos -= back;
                                    break;
                                }
                            }
                            boolean splitFound = split;
                            // When no break point fits, the word itself is cut at a measured
                            // width.
                            if (!splitFound) {
                                for (int cut = breakPos; cut < (buffer.length() - breakLength) - 1; cut++)
                                    if (font.charsWidth(chars, cut) > maxWidth) {
                                        buffer.delete((cut - 1), (pos - lineStart) + 1);
                                        pos = lineStart + (cut - 1) - 1;
                                    }

                            }
                        } else {
                            // Rewind to the last fitting space and drop everything after it; the
                            // loop's pos++ resumes right after that space.
                            pos = breakPos;
                            buffer.delete(breakLength, buffer.length());
                        }
                        endLine = true;
                    } else if (pos == length - 1 || ch == '\n')
                        endLine = true;
                    else {
                        // The line still fits at this space, so it is remembered as the latest
                        // break; breakLength excludes the space itself.
                        breakPos = pos;
                        breakLength = buffer.length() - 1;
                    }
                }

                if (endLine) {
                    int lineLength = buffer.length();
                    char[] line = new char[lineLength];
                    if (lineLength != 0) {
                        buffer.getChars(0, lineLength, line, 0);
                    }
                    // Each emitted line resets break tracking, and lineStart moves past pos.
                    breakPos = 0;
                    lineStart = pos + 1;
                    buffer = new StringBuffer();
                    vector.addElement(line);
                    breakLength = 0;
                }
            }

        } else {
            vector.addElement(text);
        }

        int lineCount = vector.size();
        char[][] lines = new char[lineCount][];

        for (int n = 0; n < lineCount; n++)
            lines[n] = (char[]) vector.elementAt(n);

        return lines;
    }

    /**
     * '#' always starts a new sequence; the MIDP key codes for digits, '*' and '#' equal their
     * characters, so sequences read like "#12".
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == Canvas.KEY_POUND) {
            inputBuffer = new StringBuffer();
        }
        // Typed key sequences are matched against the known command codes.
        if (inputBuffer != null)
            if (inputBuffer.length() < pressedIndex && keyCode >= Canvas.KEY_NUM0
                    && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR
                    || keyCode == Canvas.KEY_POUND) {
                inputBuffer.append((char) keyCode);
                int index = commands.indexOf(inputBuffer.toString());
                // On an exact match with an entry in commands, minX takes its index and the buffer
                // is dropped, so the next code must begin with '#' again.
                if (index != -1) {
                    inputBuffer = null;
                    minX = index;
                }
            } else {
                inputBuffer = null;
            }
        System.currentTimeMillis();
        // Every key, whether part of a sequence or not, is also passed on as a state update with
        // value 1.
        updateKeyState(keyCode, 1);
    }

    /**
     * During the intro, dirty rectangles are marked and attemptCount2 advances by 100 per call, so
     * from 0 the intro ends after 20 calls; after that, a flashing state refreshes the view on
     * alternate calls.
     */
    public final void updateAnim(int delta) {
        if (this.isIntro()) {
            // From 1500 up to 1999 an extra box is marked, e.g. xStep 40 gives radius 20 + 1 + 16
            // = 37, so a 74 by 50 box around (cx, cy).
            if (1500 <= this.attemptCount2 && this.attemptCount2 < 2000) {
                int radius = (this.xStep >> 1) + 1 + 16;
                int cx = 0 + (getTileHeight() >> 1);
                int cy = this.computeSpeed();
                this.toMapRect(cx - radius, cy - 25, cx + radius, cy + 25);
            }

            int step = this.xStep;
            int barW = 0;
            // The bar is as wide as the first chunkText line in glowSprite's font or as xStep,
            // whichever is larger.
            if (this.chunkText != null)
                barW = this.glowSprite.charsWidth(this.chunkText[0], this.chunkText[0].length);
            if (step > barW)
                barW = step;

            int margin = this.getMarginSize();
            int cx = 0 + (getTileHeight() >> 1);
            int halfW = (barW >> 1) + 16;
            int bot = this.computeSpeed() + 25;

            // Two 16-pixel strips at the bar's left and right ends, each margin pixels tall above
            // bot.
            this.toMapRect(cx - halfW, bot - margin, cx - halfW + 16, bot);
            this.toMapRect(cx + (barW >> 1), bot - margin, cx + halfW, bot);
            this.attemptCount2 += 100;
            return;
        }
        if (this.isFlashing()) {
            // Refresh only on even bagSize; cozyScore counts refreshes and wraps from 2 to -1, so
            // after the first cycle it runs -1, 0, 1, 2 and back.
            if ((bagSize & 1) == 0) {
                refreshViewport();
                ++cozyScore;
            }
            ++bagSize;
            if (cozyScore == 2)
                cozyScore = -1;
        }
    }

    /**
     * Only a real change, as judged by equalStrings, replaces the value and raises pendingExit.
     */
    public final void setEffectName(String effectName) {
        if (!equalStrings(this.effectName, effectName)) {
            this.effectName = effectName;
            this.pendingExit = true;
        }
    }

    /**
     * Same change test as setEffectName; repeating the current value leaves pendingExit untouched.
     */
    public final void setCurrentText(String currentText) {
        if (!equalStrings(this.currentText, currentText)) {
            this.currentText = currentText;
            this.pendingExit = true;
        }
    }

    /**
     * Same change test; pendingExit is set and never cleared here.
     */
    public final void setCurrentName(String currentName) {
        if (!equalStrings(this.currentName, currentName)) {
            this.currentName = currentName;
            this.pendingExit = true;
        }
    }

    /**
     * Turning it off also stops any playing sound; turning it on starts nothing.
     */
    public final void setBackEnabled(boolean backEnabled) {
        this.backEnabled = backEnabled;
        if (!backEnabled) {
            stopSound();
        }
    }

    /**
     * The intro lasts until attemptCount2 reaches 2000, and updateAnim advances it by 100 per
     * call.
     */
    public final boolean isIntro() {
        if (this.attemptCount2 >= 2000) {
            return false;
        }
        return true;
    }

    /**
     * -1 is the start-of-script value that nextStep advances from.
     */
    public final boolean hasLevel() {
        if (this.levelIndex == -1) {
            return false;
        }
        return true;
    }
}
