/*
 * Keeps the level grid, progress, achievements, messages and screen layout for a GameCanvas game.
 * tileData holds fixed per-cell attributes, while cellValues, solvedCounts and markCounts hold
 * progress for the same level and cell indices. Most queries act on the current cell, chosen by
 * baseWidth as the level and baseHeight as the cell. Many mutators do nothing in altMode, or write
 * to altResult or altSolvedCount instead. Screens are kept on a stack in counters, pushed by
 * pushState and popped by popState, and positions use 12-bit fixed point, so shifting by 12
 * converts to and from pixels.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Implements PlayerListener so that a sound reaching its end is routed through playerUpdate, which
 * may replay it.
 */
public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable {

    /**
     * Volatile because the flag is read and written from more than one thread of this Runnable
     * canvas.
     */
    volatile boolean running;
    public static final String[]   labels;
    public static final String[]   altLabels;
    public static final String[][] levelNames;
    public static final int[][]    levelData;
    public static final int[]      offsets;
    /**
     * Bytes for each level and cell: index 0 is the kind (10 makes getCellKind draw one at
     * random), 1 the flag, 4 the value, 5 validity (1 means valid) and 6 a duration in minutes.
     */
    public static final byte[][][] tileData;
    public static final int[][]    cellIndex;
    public static final int[]      fireKeys;
    public static final int[]      bonusValues;
    public static final int[]      frameOffsetsY;
    public static final int[]      animEnds;
    public static final int[]      animSpeeds;
    public char[][] lines;
    private static MainCanvas instance;
    private static char[][] charGridB;
    private static Vector eventQueue;
    private static int[] initSteps;
    private static char[][] charGridC;
    private static char[][] charGridD;
    private static MainCanvas activeCanvas;
    private static char[][][] charCube;
    /** First text index of each block in charCube. */
    private static int[] clipBuffer;
    private static int[][] spriteTable;
    private static char[] buffer2;
    private static boolean flagM;
    /** Whether setLastChar stores the character in upper case. */
    private static boolean flagN;
    private static short[] cursorTable;
    private static short[] layoutB;
    private static int pendingAction2;
    private static int initStep;
    private static int layoutFlags;
    /**
     * Achievement counters: -1 disables an entry, 0 means not yet earned, and any value above 0
     * means earned.
     */
    private static int[] scores;
    private static int pendingAction;
    private static int menuMode;
    /**
     * Saved by saveSettings; -1 until a selection is made.
     */
    private static int selectedIndex = -1;
    public static long[] startTimes;
    public static long[] elapsedTimes;
    public static boolean fullScreen;
    public static boolean[][] flagGrid;
    public static boolean paused;
    public static boolean loading;
    public static boolean dialogShown;
    public static boolean cheatMode;
    public static boolean extraFlag;
    public static int frameCount;
    protected int state;
    protected int[] keyBuffer;
    private boolean ready;
    private int imageIndex;
    /** State stack, indexed by currentIndex. */
    private int[] counters;
    private char[] titleChars;
    private int fontStyle;
    private int messageHeight;
    private boolean altMode;
    private boolean active;
    private int playMode;
    private GameSprite[] sprites;
    private int spriteIndex;
    private int[] coordBuffer;
    private boolean toggled;
    private char[][] charGridH;
    /**
     * Top of the counters stack; it is incremented by pushState and decremented by popState.
     */
    private int currentIndex;
    private int altResult;
    private int screenMode;
    private int pendingPoints;
    private boolean viewMoving;
    private int remaining;
    private int baseHeight;
    private int baseWidth;
    private int bestScore;
    private int[] cellFlags;
    /**
     * Positive values count a run of successes and negative values a run of failures.
     */
    private int streak;
    private long lastTick;
    private GameSprite font;
    private boolean redrawMessage;
    private boolean redrawAll;
    private char[] inputChars;
    private int savedMenuMode;
    private int doneState;
    private int settingsBits;
    private byte altSolvedCount;
    private long messageTime;
    private int totalPoints;
    public char[] leftLabel;
    public char[] rightLabel;
    public Player[] players;
    public int[] playerIds;
    public boolean[] playerFlags;
    public byte[][] playerData;
    public boolean optionFlag;
    public boolean storageAvailable;
    public byte[][] markCounts;
    public byte[][] solvedCounts;
    /**
     * Remaining time for each level in milliseconds; tickTimer lowers it and setState(1) can reset
     * it in altMode.
     */
    public int[] cellCosts;
    public int[][] cellItems;
    /**
     * Progress for each cell: 0 empty, 1 solved, -1 failed, 2 marked.
     */
    public int[][] cellValues;
    public char[][] charGridAB;
    public char[][] charGridAC;
    public boolean[] fileValid;
    public char[] headerChars;
    public boolean catalogEnabled;
    public boolean finished;
    public int screenWidth;
    public char[] extraChars;
    int baseValue;
    GameSprite currentSprite;
    GameSprite[] spriteList;
    int[] values;
    int groupIndex;
    int hoverIndex;
    int counter;
    int originX;
    int originY;
    int centerX;
    int centerY;
    Graphics graphics;
    boolean clipActive;
    int[] clipRect;
    int focusIndex;
    int boxCount;
    int animFrame;
    int cameraX;
    int cameraY;
    int viewWidth;
    int viewHeight;
    GameSprite cameraSprite;
    int animPhase;
    boolean boxOpen;
    boolean boxSelected;

    /**
     * Stores the camera offset x,y in fixed point and takes the view size from the bounds of frame
     * 1, then starts the view movement with animPhase reset to 0.
     */
    public final void setViewOrigin(int x, int y) {
        if(cameraSprite != null)
            cameraSprite.setAnimation(0,1,0,true);
        
        cameraSprite.getFrameSet().getBounds(cameraSprite.frameIds[1], coordBuffer);
        cameraX = x;
        cameraY = y;
        // The size from getBounds is moved into 12-bit fixed point, so a width of 30 pixels
        // becomes 30*4096 = 122880.
        viewWidth = coordBuffer[2]<<12;
        viewHeight = coordBuffer[3]<<12;
        this.animPhase = 0; 
        viewMoving = true;
    }
    
    public void playerUpdate(Player player, String event, Object object) {
        // The event is compared by reference, so it matches only when the player passes the
        // interned constant string.
        if(event == "endOfMedia") {
            int i = indexOfPlayer(player, true);
            int j = indexOfPlayer(player, false);
            stopPlayer(i, true);
            if(i >= 0) {
                // The value read with control code 7 is reduced by one when positive and, if still
                // nonzero, written back with code 8 and the sound replayed. For example 3 becomes
                // 2 and replays, 1 becomes 0 and stops, and a negative value is kept and replays
                // every time.
                int k = (int) controlPlayer(7, i, 0L);
                if(k > 0)
                    k--;
                if(k != 0) {
                    controlPlayer(8, i, (long) k);
                    playSound(i, playerIds[j]);
                }
            }
        }
    }
    
    /**
     * In altMode every cell reports cellFlags[3], whatever the indices.
     */
    public final int getCellFlag(int i, int j) {
        if(!altMode)
            return tileData[i][j][1];
        else
            return cellFlags[3];
    }
    
    /**
     * Kind 10 is resolved at run time: pendingAction2 wins unless it is -1. Otherwise
     * randomInt(10) is drawn until the result equals the kind of some cell in levels 0..i whose
     * flag is 0 and whose cellValues entry is nonzero.
     */
    public final int getCellKind(int i, int j) {
        if(tileData[i][j][0] == 10) {
            if(pendingAction2 != -1)
                return pendingAction2;
            // pick random kinds until one matches an open cell in the levels up to i
            boolean flag;
            int location;
            do {
                location = randomInt(10);
                flag = false;
                for(int k = 0; k <= i; k++) {
                    for(int l = 0; l < tileData[k].length; l++) {
                        if(tileData[k][l][0] != location || getCellFlag(k, l) != 0 || isCellEmpty(k, l))
                            continue;
                        flag = true;
                        // The break leaves only the inner loop, but flag stays true, so the
                        // do-while ends once the outer loop finishes.
                        break;
                    }

                }

            } while(!flag);
            return location;
        } else {
            return tileData[i][j][0];
        }
    }
    
    /**
     * Durations are stored in minutes and returned in milliseconds. A flag-1 cell, or a flag-0
     * cell that is invalid, gets only its own time. Any other cell gets the sum over all valid
     * flag-0 cells of the level, so cells of 2, 3 and 5 minutes give 600000.
     */
    public final int getCellDuration(int i, int j) {
        if(getCellFlag(i, j) == 1 || getCellFlag(i, j) == 0 && !isCellValid(i, j))
            return tileData[i][j][6] * 60000;
        int k = 0;
        for(int l = 0; l < tileData[i].length; l++)
            if(getCellFlag(i, l) == 0 && isCellValid(i, l))
                k += tileData[i][l][6] * 60000;

        return k;
    }
    
    /**
     * True only when every cell of level i is solved, failed or marked; a level with no cells
     * counts as complete.
     */
    private boolean isRowComplete(int i) {
        for(int j = 0; j < tileData[i].length; j++)
            if(!isCellSolved(i, j))
                return false;

        return true;
    }
    
    public final boolean isInGroup(int i) {
        // Starts at index 3, so the first three entries of the group row never match here;
        // isCellInGroupZero compares against entry 0.
        for(int j = 3; j < levelData[groupIndex].length; j++)
            if(getCharWidth(i) == levelData[groupIndex][j])
                return true;

        return false;
    }
    
    /**
     * Adds solvedCounts over the solved flag-0 cells of the current level only.
     */
    public final int sumPlacedCount() {
        int i = 0;
        for(int j = 0; j < tileData[baseWidth].length; j++)
            if(getCellFlag(baseWidth, j) == 0 && isCellSolved(baseWidth, j))
                i += solvedCounts[baseWidth][j];

        return i;
    }
    
    private byte getTotalCount() {
        // The sum is kept in a byte, so a total above 127 wraps: 130 reads as -126.
        byte byte0 = 0;
        for(int i = 0; i < tileData.length; i++)
            for(int j = 0; j < tileData[i].length; j++)
                byte0 += solvedCounts[i][j];

        return byte0;
    }
    
    /**
     * Skips marked and invalid cells. It returns the first cell that is not yet solved, otherwise
     * the last solved one, and 0 when none qualify or in altMode.
     */
    public final int findFirstFreeIndex() {
        if(!altMode) {
            int i = 0;
            for(int j = 0; j < tileData[baseWidth].length; j++) {
                if(isCellMarked(baseWidth, j))
                    continue;
                if(!isCellValid(baseWidth, j))
                    continue;
                if(isCellSolved(baseWidth, j))
                    i = j;
                else
                    return j;
            }

            return i;
        }
        else {
            return 0;
        }
    }
    
    /**
     * Counts flag-2 cells across all levels. Kinds 8 and 11 need one such cell and kind 12 needs
     * two; any other kind returns false. The else-if chain binds to the inner if, so for kind 12
     * the first cell only sets flag.
     */
    public static final boolean hasCellOfKind(int kind) {
        boolean flag = false;
        for(int i = 0; i < tileData.length; i++)
            for(int j = 0; j < tileData[i].length; j++)
                if(tileData[i][j][1] == 2)
                    if(kind == 8 || kind == 11)
                        return true;
                    else if(!flag)
                        flag = true;
                    else if(kind == 12)
                        return true;

        return false;
    }
    
    /**
     * Needs at least two entries on the stack, or counters[-1] throws. Calls leaveState with the
     * old and new tops and returns the new top. When asked, returning to state 7 also resets timer
     * 0 and selects screen 2.
     */
    public final int popState(boolean flag) {
        int i = counters[currentIndex];
        int j = counters[--currentIndex];
        leaveState(i, j);
        if(flag)
            switch(j) {
            case 7:
                checkReturnToMenu();
                resetTimer(0);
                setScreen(2);
                break;
            }
        return j;
    }
    
    /**
     * The pushed entry is always 6. Leaving state 7 resumes players and stamps elapsedTimes[0] on
     * first use, before switchState is told of the change.
     */
    public final void pushState(int screen) {
        int i = counters[currentIndex];
        counters[++currentIndex] = 6;
        switch(i) {
        case 7:
            resumePlayers();
            if(elapsedTimes != null && elapsedTimes[0] == 0L)
                elapsedTimes[0] = MainCanvas.currentTime();
            break;
        }
        switchState(6, i);
    }
    
    public final boolean isDone() {
        return doneState == 1;
    }
    
    public final boolean isFinished() {
        return isDone();
    }
    
    /**
     * state is assigned last, so the calls made here still see the previous state. State 3 chooses
     * key 4 or 5 from whether the current result is 1. State 1 in altMode refills the level's time
     * from the current cell's minutes.
     */
    public final void setState(int i) {
        switch(i) {
        case 3:
            releaseSounds();
            if(isSelectedCellOne())
                handleKeyPress(4);
            else
                handleKeyPress(5);
            leftLabel = getChars(10);
            rightLabel = getChars(8);
            updateLabels();
            break;
        case 1:
            if(altMode)
                cellCosts[baseWidth] = tileData[baseWidth][baseHeight][6] * 60000;
            checkReturnToMenu();
            resetDisplay();
            break;
        }
        state = i;
    }
    
    /**
     * True for any entry not disabled, including one still at 0.
     */
    public static boolean isFlagUnset(int i) {
        return scores[i] != -1;
    }
    
    public final boolean hasImage(int i) {
        return playerData[i] != null;
    }
    
    public final boolean hasSettingFlag(int i1) {
        // Tests only bit 0 of settingsBits.
        return (settingsBits & 1) > 0;
    }
    
    public static boolean isCellValid(int i, int k) {
        return tileData[i][k][5] == 1;
    }
    
    public final boolean isCellSolved(int i, int j) {
        // Failed (-1) and marked (2) cells count as solved, as well as those holding 1.
        return cellValues[i][j] == 1 || cellValues[i][j] == -1 || cellValues[i][j] == 2;
    }
    
    public final boolean isCellMarked(int i, int j) {
        return cellValues[i][j] == 2;
    }
    
    private boolean isCellFailed(int i, int j) {
        return cellValues[i][j] == -1;
    }
    
    private boolean isCellEmpty(int i, int j) {
        return cellValues[i][j] == 0;
    }
    
    public final int getCurrentCellFlag() {
        return getCellFlag(baseWidth, baseHeight);
    }
    
    public final byte getCurrentByte() {
        return getMapByte(baseWidth, baseHeight);
    }
    
    public final int getCurrentCellValue() {
        return tileData[baseWidth][baseHeight][4];
    }
    
    /**
     * Writes the result to the current cell, or to altResult in altMode, which isSelectedCellOne
     * then reads.
     */
    public final void setCellCount(int i1) {
        if(!altMode)
            cellValues[baseWidth][baseHeight] = i1;
        else
            altResult = i1;
    }
    
    /**
     * Label 103 is refreshed only for flag-0 cells, matching the label that updateTitle shows once
     * bestScore is above 0.
     */
    public final void addScore(int i2) {
        if(!altMode) {
            bestScore += i2;
            if(getCurrentCellFlag() == 0) {
                leftLabel = getChars(103);
                updateLabels();
            }
        }
    }
    
    protected final boolean isTimeUp() {
        return getCurrentByte() >= getLevelByte();
    }
    
    public final void addPending(int i1) {
        if(!altMode)
            pendingPoints += i1;
    }
    
    public final void clearTimer(int i) {
        // Disables achievement entry 13 by setting it to -1, so isFlagUnset(13) turns false; the
        // argument is not used.
        if(!altMode)
            scores[13] = -1;
    }
    
    /**
     * A message is shown only on the first award (0 to 1), using texts i+39 and i+60; for i=3
     * these are 42 and 63. Disabled entries are never changed.
     */
    public final void incrementCounter(int i1) {
        if(!altMode && scores[i1] != -1) {
            if(scores[i1] == 0)
                addMessage(getChars(i1 + 39), getChars(i1 + 60), false);
            scores[i1]++;
        }
    }
    
    /**
     * Runs only when isLevelDone holds outside altMode. It awards entry 2, and when allLoaded also
     * entries 10, 13 and 9, each only if not yet earned and, for 13 and 9, not disabled. Returns
     * true if anything was newly awarded; finishLevel then skips setState(3).
     */
    public final boolean updateAchievements() {
        if(!altMode) {
            boolean flag = false;
            if(isLevelDone()) {
                if(!isFlagSet(2)) {
                    incrementCounter(2);
                    flag = true;
                }
                if(allLoaded()) {
                    if(!isFlagSet(10)) {
                        flag = true;
                        incrementCounter(10);
                    }
                    if(isFlagUnset(13) && !isFlagSet(13)) {
                        incrementCounter(13);
                        flag = true;
                    }
                    if(isFlagUnset(9) && !isFlagSet(9)) {
                        incrementCounter(9);
                        return true;
                    }
                }
                return flag;
            }
        }
        return false;
    }
    
    public static final boolean isFlagSet(int index) {
        return scores[index] > 0;
    }

    public final void handleAction() {
        // Acts on the state at the top of the stack: 7 may push state 6 while playing in mode 2, 1
        // sets flagM, and any other state checks the bonus. Players are resumed in every case.
        int i = getCounter();
        switch(i) {
        default:
            checkBonus();
            break;

        case 7:
            if(playMode == 2 && state == 1)
                pushState(6);
            break;

        case 1:
            flagM = true;
            break;
        }
        resumePlayers();
    }
    
    private final void showResultMessage() {
        // Selection 12 is used when the level has a first cellIndex entry; otherwise 8 or 11,
        // depending on whether cell 0 is valid.
        boolean flag = cellIndex[baseWidth][0] != -1;
        if(flag) {
            updateSelection(12);
        } else {
            if(!isCellValid(baseWidth, 0))
                updateSelection(8);
            else
                updateSelection(11);
        }
    }
    
    public final void updateTitle() {
        leftLabel = bestScore <= 0 ? null : getChars(103);
        rightLabel = getChars(11);
    }
    
    private void setHelpText() {
        if(boxSelected) {
            leftLabel = getChars(5);
            rightLabel = getChars(6);
            return;
        } else {
            leftLabel = null;
            rightLabel = getChars(11);
            return;
        }
    }
    
    private void finishLevel() {
        // Success stores 1, adds a score point and queues 100 pending points per timer flag, so a
        // flag of 2 queues 200; otherwise the cell is stored as failed (-1).
        if(isTimeUp()) {
            setCellCount(1);
            addScore(1);
            addPending(100 * getTimerFlag());
        } else {
            setCellCount(-1);
        }
        leftLabel = getChars(13);
        rightLabel = getChars(11);
        updateLabels();
        if(!updateAchievements())
            setState(3);
    }
    
    private boolean isCurrentCellSet() {
        return isCellValid(baseWidth, baseHeight);
    }
    
    public final void onSolved() {
        if(!altMode)
        {
            // The total is read after the increment. Every multiple of 3 adds a score point, and
            // totals of 3, 10 and 20 reach counters 3, 4 and 5; a total of 9 adds a point and
            // bumps counter 3 again.
            solvedCounts[baseWidth][baseHeight]++;
            if(getTotalCount() % 3 == 0)
                addScore(1);
            if(getTotalCount() >= 3)
                incrementCounter(3);
            if(getTotalCount() >= 10)
                incrementCounter(4);
            if(getTotalCount() >= 20)
                incrementCounter(5);
            applyItemSlotsOnce(keyBuffer);
        } else {
            altSolvedCount++;
        }
    }
    
    public final void onMarked() {
        markCounts[baseWidth][baseHeight]++;
        incrementCounter(0);
        applyItemSlotsOnce(keyBuffer);
        markDirty();
    }
    
    public final void clearRow() {
        // Indexed by the cell (baseHeight) only, so the same cell number in any level shares one
        // item row.
        cellItems[baseHeight] = null;
    }
    
    public final int[] getCellItems() {
        return cellItems[baseHeight];
    }
    
    public final void clearMarks() {
        markCounts[baseWidth][baseHeight] = 0;
    }
    
    public final int getCellLength(int i) {
        int indices[] = getMatchingIndices(i);
        // A null result counts as zero length.
        if(indices == null) {
            return 0;
        } else {
            return indices.length;
        }
    }
    
    protected final void resetLayout() {
        // The wrapped message grid is kept while a message with nonzero priority is held, so a
        // reset does not erase it.
        if(imageIndex == 0)
            charGridH = null;
        resetSprites();
        extraChars = null;
        boxOpen = false;
        boxCount = 0;
        animFrame = 0;
        charGridAB = new char[5][];
        charGridAC = new char[5][];
        fileValid = new boolean[5];
        altResult = 0;
    }
    
    private void resetSprites() {
        spriteIndex = -1;
        focusIndex = -1;
        animPhase = 0;
    }
    
    protected final void initBuffers() {
        inputChars = new char[0];
        initLevelArrays();
    }
    
    public final int getPixelX() {
        // Sprite coordinates are pixels; the shift returns them in fixed point.
        return currentSprite.getCoordX(0)<<12;
    }
    
    public final int getPixelY() {
        return currentSprite.getCoordY(0)<<12;
    }
    
    /**
     * Returns the shared coordBuffer, so the next call or setViewOrigin overwrites the result. It
     * adds the view origin and the camera offset, turned back into pixels, to the frame bounds.
     */
    public final int[] getCameraCoords() {
        cameraSprite.getFrameSet().getBounds(cameraSprite.frameIds[1], coordBuffer);
        coordBuffer[0] += getViewX() + (cameraX >> 12);
        coordBuffer[1] += getViewY() + (cameraY >> 12);
        return coordBuffer;
    }
    
    /**
     * A positive run drops straight to 0, and after that each call goes one lower: 3, 0, -1, -2.
     */
    public final void decrementStreak() {
        if(streak > 0) {
            streak = 0;
            return;
        } else {
            streak--;  
            return;
        }
    }
    
    /**
     * A run of 0 or below restarts at 1.
     */
    public final void incrementStreak() {
        if(streak > 0) {
            streak++;
            return;
        } else {
            streak = 1;
            return;
        }
    }
    
    public final void resetStreak() {
        streak = 0;
    }
    
    /**
     * The level timer is not charged while a dialog is shown. After each 5000 ms tracked here, a
     * negative streak moves one step back toward 0. Timer 0 is reset last, so the next call
     * measures only the time since this one.
     */
    public final void tickTimer() {
        if(!dialogShown)
            cellCosts[baseWidth] -= elapsedTime(0);
        lastTick += elapsedTime(0);
        if(lastTick > 5000L) {
            if(streak < 0)
                streak++;
            lastTick = 0L;
        }
        resetTimer(0);
    }
    
    /**
     * Writes a boolean followed by selectedIndex, 5 bytes in all, to the record named "b". Returns
     * false when storage is unavailable or any step throws; the stream is closed in every case.
     */
    public final boolean saveSettings(int i) {
        if(storageAvailable) {
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            try {
                boolean settingFlag = hasSettingFlag(1);
                dataoutputstream.writeBoolean(settingFlag);
                dataoutputstream.writeInt(MainCanvas.selectedIndex);
                dataoutputstream.flush();
                boolean flag1 = writeRecordStore(bytearrayoutputstream.toByteArray(), "b");
                return flag1;
            } catch(Exception ex) {
                return false;
            } finally {
                try {
                    dataoutputstream.close();
                } catch(Exception ignored) { }
            }
        }
        return false;
    }
    
    public final void showMessage(char ac[], int j, boolean flag, boolean flag1, int k)
    {
        // a lower-priority message only replaces the current one after 5 seconds
        if(k < imageIndex && elapsedTime(1) - messageTime <= 5000L)
            return;
        resetInputState();
        fontStyle = j;
        imageIndex = k;
        active = flag;
        setText(ac, flag1);
        if(flag)
            resetTimer(1);
        // Read after the optional resetTimer(1), so the age is measured on the same clock the
        // priority check uses.
        messageTime = elapsedTime(1);
        redrawMessage = true;
    }

    public final void showMessage(String s, int j, boolean flag, boolean flag1, int k)
    {
        // Forwards with a full-width flag of false and priority 0, whatever values are passed.
        showMessage(s.toCharArray(), j, flag, false, 0);
    }
    
    private void setText(char[] ac, boolean flag)
    {
        resetInputState();
        // Full-width text wraps at screenWidth, otherwise 23 pixels are kept clear; on a 240-pixel
        // screen that leaves 217.
        int j = flag ? screenWidth : (screenWidth - 22) - 1;
        titleChars = ac;
        charGridH = splitText(font, ac, j);
        // Height is (font height - 2) per line for at least two lines, plus 2; a 14-pixel font
        // with 3 lines gives 12*3+2 = 38, and a single line gives 26.
        messageHeight = (font.getHeight() - 2) * Math.max(2, charGridH.length) - -2;
    }
    
    public final void resetInputState() {
        messageHeight = 1;
        imageIndex = 0;
        resetTimer(2);
    }
    
    public final void markDirty() {
        redrawAll = true;
        redrawMessage = true;
    }
    
    /**
     * Only width and height are used, with the origin at 0,0; they are fixed-point values, since
     * updateClipRect shifts them by 12.
     */
    public final void setCenter(int x, int y, int width, int height) {
        originX = 0;
        originY = 0;
        centerX = width;
        centerY = height;
        clipActive = true;
    }
    
    /**
     * Stores left, top, right and bottom in pixels: originX 40960 with centerX 204800 gives 10 and
     * 60.
     */
    public final void updateClipRect() {
        clipRect[0] = originX >> 12;
        clipRect[1] = originY >> 12;
        clipRect[2] = clipRect[0] + (centerX >> 12);
        clipRect[3] = clipRect[1] + (centerY >> 12);
    }
    
    public final void resetClip() {
        // -1 in every slot means no clip rectangle; the redraw flags are cleared at the same time.
        clipRect[0] = -1;
        clipRect[1] = -1;
        clipRect[2] = -1;
        clipRect[3] = -1;
        clipActive = false;
        redrawAll = false;
        redrawMessage = false;
    }
    
    public final void commitPoints() {
        totalPoints += pendingPoints;
        pendingPoints = 0;
    }
    
    /**
     * Keeps a two-way mapping in s: slot i+29+j holds k, and slots k+8 and k+9 hold i and j. For
     * i=2, j=1, k=5 it writes s[32]=5, s[13]=2 and s[14]=1.
     */
    public static void storeSlot(short s[], int i, int j, int k) {
        s[i + 29 + j] = (short) k;
        s[k + 8] = (short) i;
        s[k + 9] = (short) j;
    }
    
    public static boolean hasPage(int i)
    {
        // Bits 16 to 23 all set means no page: 0x00FF0000 gives false and 0x00010000 gives true.
        return (i >> 16 & 0xff) != 255;
    }
    
    protected static void setTextArray(short s[], int i, char ac[][])
    {
        // storeObject receives the handle already in the slot and its result replaces it; text
        // arrays use offset 24, chars offset 25 and sprites offset 28.
        s[i + 24] = storeObject(ac, s[i + 24]);
    }
    
    public static void setSprite(short s[], int i, GameSprite sprite)
    {
        s[i + 28] = storeObject(sprite, s[i + 28]);
    }
    
    public static void setChars(short s[], int i, char ac[])
    {
        s[i + 25] = storeObject((Object) ac, s[i + 25]);
    }
    
    private static void setLastChar(char ac[], char c) {
        // Overwrites only the final element; an empty array throws, since the index is -1.
        int i = ac.length - 1;
        if(flagN)
            c = Character.toUpperCase(c);
        ac[i] = c;
    }
    
    public final void subtractCost(long i1) {
        cellCosts[baseWidth] -= i1;
    }
    
    public final int drawHeaderBar(Graphics graphics, int y, String title,
            boolean showTitle, boolean showBackBtn) {
        // Always returns 20 so callers can move down past the bar, even when showBackBtn stops it
        // from being drawn. The arcs are circles of diameter 20 centered on both screen edges, and
        // anchor 17 (HCENTER|TOP) centers the title in the bar.
        int headerH = 20;
        if (!showBackBtn) {
            graphics.setColor(12244991);
            graphics.fillRect(0, y, screenWidth, headerH);
            graphics.setColor(14871277);
            graphics.fillArc(-10, y, 20, 20, 0, 360);
            graphics.fillArc(screenWidth - 10, y, 20, 20, 0, 360);

            getFont().drawString(graphics, title, screenWidth / 2,
                    y + ((headerH - getFont().getHeight()) / 2), 17);
        }
        return headerH;
    }
    
    public static char[] getWorldChars(int i)
    {
        if(i >= 0) {
            // The high 16 bits pick a block and the low 16 bits a text index, made relative with
            // the block's first index. For 0x00020005 with clipBuffer[2]=3 it returns
            // charCube[2][2]; out of range or negative input gives null.
            int j = i >>> 16;
            i = (i & 0xffff) - clipBuffer[j];
            char ac[][] = charCube[j];
            return i >= 0 && i < ac.length ? ac[i] : null;
        }
        return null;
    }
    
    public static boolean isCharCubeSet(int i)
    {
        return charCube != null && charCube[i] != null;
    }
    
    public static int getWorldCount()
    {
        // Reports one world when charGridD is absent.
        return charGridD != null ? charGridD.length : 1;
    }
    
    public static void clearWorld(int i) {
        if(isCharCubeSet(i))
            charCube[i] = null;
    }
    
    public final boolean hasSecondCell() {
        return cellIndex[baseWidth][1] != -1;
    }
    
    public final boolean hasMultipleWorlds() {
        // True whenever more than one world exists.
        return getWorldCount() > 1 && 0 != 2;
    }
    
    public final boolean isSelectedCellOne() {
        if(altMode)
            return altResult == 1;
        else
            return cellValues[baseWidth][baseHeight] == 1;
    }
    
    public final boolean isAnimating() {
        return animPhase != 0;
    }
    
    private final boolean isDepleted() {
        return remaining <= 0;
    }
    
    public final boolean hasHover() {
        return hoverIndex >= 0;
    }
    
    public final boolean hasFocus() {
        return focusIndex >= 0;
    }
    
    public final boolean isBoxIdle() {
        return boxCount <= 0;
    }
    
    protected final boolean hasNoRate() {
        return getRate() <= 0;
    }
    
    public static boolean isPendingAction(int i) {
        return pendingAction == i;
    }
    
    private static final boolean isLowKind(int i) {
        // Kinds 0 to 3 count as low.
        return i == 0 || i == 2 || i == 3 || i == 1;
    }
    
    public final boolean isMode2() {
        return screenMode == 2;
    }
    
    public final void checkBonus() {
        // Only menu mode 3 is saved in savedMenuMode and leads to loading level 2.
        int j = menuMode;
        if(j == 3) {
            savedMenuMode = j;
            loadLevel(2);
        }
    }
    
    public final void showNotify() {
        // Called when the canvas becomes visible; play resumes only if not paused.
        if(!paused)
            onResume();
    }
    
    public final boolean isUpgraded() {
        // False once finished or when the catalog is disabled; otherwise always true.
        if(finished || !catalogEnabled)
            return false;
        else
            return "bce_isUpgraded".length() > 0;
    }
  
    public final void checkReturnToMenu() {
        // Sends key 2 only while state 7 is on top and playMode is 2; setState and popState call
        // this on their way back.
        if(getCounter() == 7 && playMode == 2 ) 
            handleKeyPress(2);  
    }

    public final boolean isCellInGroupZero(int i) {
        return getCharWidth(i) == levelData[groupIndex][0];
    }
    
    public static int getScaleFactor() {
        // Loading progress in 12-bit fixed point: step 3 of 12 gives 3*4096/12 = 1024, a quarter.
        // Without initSteps it returns -4096, which is -1.0 in this format.
        if(initSteps != null)
            return (MainCanvas.initStep << 12) / initSteps.length;
        else
            return 0xfffff000;
    }
}
