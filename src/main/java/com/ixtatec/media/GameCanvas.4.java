/*
 * Runs a game on a full-screen Nokia canvas that has its own worker thread, and holds the screen
 * flow, text boxes, option menus, soft keys, sounds and a countdown timer. Drawing assumes a fixed
 * 128 by 128 screen; the tile map and items are shifted by viewX/viewY and placed below mapTop.
 * Input is read from the keyStates array through isKeyDown, and the direction queries combine
 * arrow codes with keypad digits. pause, resume and wakeThread talk to the worker thread through
 * the volatile threadState, and shutdown unwinds the level, timer, flow and screen in that order.
 * Save helpers write ints to a stream, and readBytes reads back length-prefixed blocks.
 */
package com.ixtatec.media;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInput;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Cleared only by shutdown; resume starts a worker thread only while this is true.
     */
    volatile boolean running;
    /**
     * Set to 1 by pause, moved from 1 to 3 or set back to 0 by wakeThread, and reset to 0 when
     * resume starts a thread; pause never overwrites state 2.
     */
    volatile int threadState;
    public static final int[][] SHARED_TABLE;
    public static final int[] SHARED_VALUES;
    public static final int[] EXTRA_VALUES;
    public static final int[] LIMIT_VALUES;
    private Object lock;
    private static int[][] layoutTable;
    private static int[][] commandTable;
    private static int[] staticValues;
    private static int[] staticOffsets;
    private static String[] staticTexts;
    private static String staticText;
    private static String[] staticLabels;
    private static int staticCounter;
    private static int currentScreen;
    /**
     * The timer fields are static, so every canvas instance shares one timer; timerValue is the
     * shown time in milliseconds.
     */
    private static boolean timerEnabled;
    private static boolean timerCatchingUp;
    private static int timerTarget;
    private static int timerValue;
    public static SpriteSet tileMap;
    protected boolean pendingRedraw;
    protected boolean selectionChanged;
    protected int roundScore;
    protected int pendingValue;
    private boolean initialized;
    private char[][] textLines;
    private int layerIndex;
    private SpriteSet titleFont;
    private int[][] itemGrid;
    private StringBuffer textBuffer;
    private Thread thread;
    private short[] sequence;
    private String[][] optionTips;
    private boolean redrawAll;
    private SpriteSet secondaryFont;
    private boolean dialogVisible;
    private Image cursorImage;
    private boolean[] optionFlags;
    private String profileKey;
    private char[][] wrappedLines;
    private String[] labels;
    private Image[] optionIcons;
    private boolean paused;
    private SpriteSet smallFont;
    private byte[][] deck;
    private SpriteSet menuFont;
    private String statusText;
    private String inputText;
    private int cursorPos;
    private byte[] unlockedIndices;
    private int softKeyOverride;
    private SpriteSet currentMap;
    private String[] levelNames;
    private int currentLevel;
    private String[] titleLines;
    private int scrollOffset;
    private int progress;
    private Image background;
    private int repeatCount;
    private int step;
    private Image logoImage;
    private Image splashImage;
    private int frameDelay;
    private int optionCount;
    private boolean loaded;
    private boolean hasChoices;
    private int keyRepeat;
    private int flowState;
    private int animFrame;
    private int animTick;
    private int unlockLimit;
    private int visibleLineCount;
    private int textY;
    private int totalLines;
    private int firstLine;
    private int musicTrack;
    private int defaultTileValue;
    private int selectedTile;
    private int comboCount;
    private int bestCombo;
    private int streakCount;
    private int buttonMode;
    private int unlockStart;
    private int deckIndex;
    public Sound[] sounds;
    public SpriteSet[] fonts;
    public int viewY;
    public int mapTop;
    public int boxHeight;
    public int boxWidth;
    public SpriteSet softKeyFont;
    public byte[] loopCounts;
    /**
     * Seeds shuffleDeck, so the same seed always gives the same deck order.
     */
    public long randomSeed;
    public String leftSoftKey;
    public SpriteSet hudFont;
    public boolean soundEnabled;
    public String rightSoftKey;
    public Image leftSoftKeyImage;
    public Image rightSoftKeyImage;
    public boolean ready;
    /**
     * -1 until playSound first succeeds; stopSound stops this sound but leaves the index in place.
     */
    public int currentSound;
    public int arrowInset;
    public int arrowLift;
    public int cursorX;
    public int cursorY;
    public int viewX;
    byte[] itemColumns;
    Hashtable progressTable;
    boolean[] itemVisible;
    byte[][] slotData;
    byte[] itemRows;
    int[] tileValues;
    boolean[] optionChecked;
    /**
     * -1 means no pause has been recorded; pause stores the time only on the first call.
     */
    long pauseTime;
    int totalBonus;
    int totalScore;
    int mapFlags;
    int currentSlot;
    int targetScore;
    int roundBonus;
    byte[] itemTypes;
    int[] slotValues;
    Image scrollDownImage;
    SpriteSet textFont;
    String[] inputFields;
    String[] choiceLabels;
    Image scrollUpImage;
    SpriteSet headerFont;
    byte[] keyStates;
    SpriteSet itemSprites;
    Image topImage;
    String[] langNames;
    Image frameImage;
    boolean bonusEarned;
    String[] sharedTexts;
    String[] messages;
    int queueSize;
    Image centerImage;
    boolean capsLock;
    int minBoxWidth;
    boolean tileLocked;
    int highlightedOption;
    int optionBase;
    int elapsedTime;
    int pendingTrack;
    int stepCount;
    int langIndex;
    int targetIndex;

    public final boolean hasTarget() {
        // -1 is the marker for no target.
        if (targetIndex != -1) {
            return true;
        }
        return false;
    }

    // More text lines follow below the visible window
    private boolean hasMoreBelow() {
        if (firstLine + visibleLineCount < totalLines) {
            return true;
        }
        return false;
    }

    public final boolean isLastLevel() {
        // A level counts as last only when its row is the final row of commandTable and that row's
        // first entry is 92.
        if (currentLevel != -1 && commandTable[currentLevel][0] == 92 && currentLevel == commandTable.length - 1) {
            return true;
        }
        return false;
    }

    public final int getLevelBonus() {
        // currentLevel must not be -1 here, because -1 passes the bound check and then indexes the
        // table. Each row holds getLevelLength() entries plus four more, and the bonus is the
        // second to last: a row of 10 gives length 6 and reads index 8.
        if (currentLevel < commandTable.length) {
            int index = getLevelLength() + 2;
            return commandTable[currentLevel][index];
        }
        return 0;
    }

    public final int getLevelLength() {
        if (currentLevel < commandTable.length) {
            // The four entries that are not level data are excluded, so a row of 10 entries gives
            // 6.
            return commandTable[currentLevel].length - 4;
        }
        return 0;
    }

    public final int getTopImageHeight() {
        if (topImage != null) {
            return topImage.getHeight();
        }
        return 0;
    }

    public final int getScrollUpHeight() {
        if (scrollUpImage != null) {
            return scrollUpImage.getHeight();
        }
        return 0;
    }

    private int getCursorHeight() {
        if (cursorImage != null) {
            return cursorImage.getHeight();
        }
        // With no cursor image the cursor falls back to a quarter of a tile's height and a full
        // tile's width.
        return tileMap.tileHeight >> 2;
    }

    private int getCursorWidth() {
        if (cursorImage != null) {
            return cursorImage.getWidth();
        }
        return tileMap.tileWidth;
    }

    public final boolean hasItems() {
        if (itemTypes == null) {
            return false;
        }
        return true;
    }

    // More text lines lie above the visible window
    private boolean hasMoreAbove() {
        if (firstLine <= 0) {
            return false;
        }
        return true;
    }

    public final boolean hasNoSequence() {
        if (sequence != null) {
            return false;
        }
        return true;
    }

    // Right key or keypad 3, 6, 9
    public final boolean isRightPressed() {
        if (!isKeyDown(18) && !isKeyDown(3) && !isKeyDown(6) && !isKeyDown(9)) {
            return false;
        }
        return true;
    }

    // Down key or keypad 7, 8, 9
    public final boolean isDownPressed() {
        if (!isKeyDown(16) && !isKeyDown(7) && !isKeyDown(8) && !isKeyDown(9)) {
            return false;
        }
        return true;
    }

    // Left key or keypad 1, 4, 7
    public final boolean isLeftPressed() {
        if (!isKeyDown(17) && !isKeyDown(1) && !isKeyDown(4) && !isKeyDown(7)) {
            return false;
        }
        return true;
    }

    // Up key or keypad 1, 2, 3
    public final boolean isUpPressed() {
        if (!isKeyDown(15) && !isKeyDown(1) && !isKeyDown(2) && !isKeyDown(3)) {
            return false;
        }
        return true;
    }

    public final boolean hasMultiplePages() {
        // langNames must be set before this is called; an array of one entry counts as a single
        // page.
        if (langNames.length <= 1) {
            return false;
        }
        return true;
    }

    public final boolean hasSound(int index) {
        if (sounds[index] != null) {
            return true;
        }
        return false;
    }

    public final void stopSound() {
        // Leaves currentSound unchanged, so resumeMusic and later playSound calls still know which
        // sound was last started.
        if (sounds != null && this.currentSound != -1) {
            int playing = this.currentSound;
            if (sounds[playing] != null) {
                sounds[playing].stop();
            }
        }
    }

    public final void playSound(int index, int mode) {
        // Does nothing while sound is off or the slot is empty, and then currentSound keeps its
        // old index. Otherwise it stops the previous sound before it starts the new one, so only
        // one plays at a time.
        if (soundEnabled && sounds[index] != null) {
            if (this.currentSound != -1) {
                Sound sound = sounds[this.currentSound];
                sound.getState();
                sound.stop();
            }
            // The loop count comes from loopCounts, which playMusic sets to 0 for that track on a
            // restart.
            sounds[index].play(loopCounts[index]);
            this.currentSound = index;
        }
    }

    public final void playMusic(int track, boolean restart) {
        // Clears any queued track first, so a delayed switch cannot replace the music that is
        // chosen here.
        pendingTrack = -1;
        stopSound();
        this.musicTrack = track;
        if (restart) {
            try {
                // Any exception from this store is swallowed, so a bad track index still goes on
                // to playSound.
                loopCounts[track] = 0;
            } catch (Exception e) {}
        }
        playSound(track, 0);
    }

    private synchronized void wakeThread() {
        // If a pause was asked for (1) and not yet acted on, the request becomes 3 and nothing is
        // notified. A state that is already 3 is left alone. Any other state becomes 0, and
        // notifyAll wakes the worker; the method is synchronized because notifyAll needs the
        // monitor.
        if (threadState != 1) {
            if (threadState != 3) {
                threadState = 0;
                notifyAll();
                return;
            }
        } else {
            threadState = 3;
        }
    }

    public final synchronized void pause() {
        if (pauseTime == -1) {
            pauseTime = System.currentTimeMillis();
        }
        stopSound();
        if (running && threadState != 2) {
            threadState = 1;
        }
    }

    public final synchronized void resume() {
        // The first resume while running creates the worker thread, and later calls only wake it.
        if (thread == null && running) {
            threadState = 0;
            thread = new Thread(this);
            thread.start();
            return;
        }
        wakeThread();
    }

    public final void shutdown() {
        // running is cleared before the wake, so the worker sees the stop flag once it is
        // notified.
        running = false;
        wakeThread();
        switchLevel(-1);
        // On screen 13 the timer is first jumped to its target, so the final timer state is
        // settled before the flow is stepped back and the screen is cleared.
        if (currentScreen == 13) {
            finishTimerCatchUp();
        }
        stepBack();
        setScreen(-1);
    }

    private String getInputText() {
        if (inputText == null) {
            inputText = "";
        }
        return inputText;
    }

    public final String getPageText() {
        // 255 means no language has been chosen, and the first entry is used.
        if (langIndex == 255) {
            return langNames[0];
        }
        return langNames[langIndex];
    }

    public final String getLeftLabel() {
        // Override 1 takes precedence over buttonMode; a null result means no label for that key.
        switch (softKeyOverride) {
            case 1:
                return messages[42];
            default:
                switch (buttonMode) {
                    case 1:
                        return messages[44];
                    case 2:
                        return messages[47];
                    case 3:
                        return messages[48];
                    case 4:
                        return messages[49];
                    default:
                        return null;
                }
        }
    }

    public final String getRightLabel() {
        switch (softKeyOverride) {
            case 1:
                return messages[41];
            default:
                switch (buttonMode) {
                    case 1:
                        return messages[43];
                    case 2:
                    case 4:
                        return messages[45];
                    case 3:
                        return messages[46];
                    default:
                        return null;
                }
        }
    }

    public final void addFlaggedOption(String title, String[] tips, boolean flagged, int id, Image icon, Image selectedIcon) {
        // The selected icon is stored at optionCount before addIconOption runs. The flag then goes
        // to optionCount - 1, the slot that the new option now holds.
        optionIcons[optionCount] = selectedIcon;
        addIconOption(title, tips, id, icon);
        optionFlags[optionCount - 1] = flagged;
        boolean choices;
        // hasChoices becomes true once a second option exists; for the first option it keeps its
        // previous value.
        if (optionCount <= 1) {
            choices = this.hasChoices;
        } else {
            choices = true;
        }
        this.hasChoices = choices;
    }

    // Blacks out the parts of the screen that the map does not cover
    public final void drawMapBorders(Graphics graphics, int top, int offset) {
        graphics.setColor(0);
        // Example: viewX -10 leaves a 10-pixel strip on the left. With a 128-pixel screen and a
        // 100-pixel map, the right gap is 128 - (10 + 100) = 18 pixels.
        if (viewX < 0) {
            graphics.fillRect(0, top - viewY, -viewX, tileMap.pixelHeight);
        }
        int rightGap = getScreenWidth() - (-viewX + tileMap.pixelWidth);
        if (rightGap > 0) {
            graphics.fillRect(0 + getScreenWidth() - rightGap, top - viewY, rightGap, tileMap.pixelHeight);
        }
        if (viewY < 0) {
            graphics.fillRect(0, top, tileMap.viewWidth, -viewY);
        }
        // The same rule applies vertically, measured from top, so any screen area above or below
        // the map is filled black.
        int bottomGap = getScreenHeight() - (-viewY + tileMap.pixelHeight);
        if (bottomGap > 0) {
            graphics.fillRect(0, top + getScreenHeight() - bottomGap, tileMap.viewWidth, bottomGap);
        }
    }

    private final void drawItems(Graphics graphics, int x, int y) {
        int length = itemTypes.length;
        for (int index = 0; index < length; index++) {
            // Type 0 marks an empty slot; other types select sprite frame type - 1.
            if (itemTypes[index] != 0 && itemVisible[index]) {
                byte column = itemColumns[index];
                byte row = itemRows[index];
                int itemX = column * tileMap.tileWidth - viewX;
                int itemY = row * tileMap.tileHeight + y - viewY;
                itemSprites.drawFrame(graphics, itemX, itemY, itemTypes[index] - 1, 0);
            }
        }
    }

    private void drawTitle(Graphics graphics) {
        graphics.setColor(15714414);
        graphics.fillRect(0, 0, 128, titleFont.getLineHeight());
        int lineY = 0;
        if (titleLines != null) {
            for (int index = 0; index < titleLines.length; index++) {
                // Subtraction binds tighter than the shift, so this computes (128 - width) / 2: a
                // 60-pixel line starts at x 34. Anchor 20 is TOP|LEFT.
                int lineX = 128 - titleFont.getStringWidth(titleLines[index], titleLines[index].length()) >> 1;
                titleFont.drawString(graphics, titleLines[index], lineX, lineY, 20);
                lineY += titleFont.getLineHeight();
            }
        }
    }

    public final void drawSoftKeys(Graphics graphics, int barHeight) {
        SpriteSet font = this.softKeyFont;
        int lineHeight = font.getLineHeight();
        // Places text of one line height centred vertically in a bar at the bottom of the
        // 128-pixel screen: a bar of 14 and a line of 10 give y 116.
        int textY = 128 - (barHeight - lineHeight >> 1) - lineHeight;
        if (leftSoftKey != null) {
            Image leftImage = this.leftSoftKeyImage;
            if (leftImage != null) {
                int height = leftImage.getHeight();
                graphics.drawImage(leftImage, 3, 128 - (barHeight - height >> 1) - height, 20);
            } else {
                font.drawString(graphics, leftSoftKey, 2, textY, 20);
            }
        }
        if (rightSoftKey != null) {
            Image rightImage = this.rightSoftKeyImage;
            if (rightImage != null) {
                int height = rightImage.getHeight();
                // Anchor 24 is TOP|RIGHT, so the right label or image ends at its x.
                graphics.drawImage(rightImage, 125, 128 - (barHeight - height >> 1) - height, 24);
                return;
            }
            font.drawString(graphics, rightSoftKey, 126, textY, 24);
        }
    }

    public final void drawTextBox(Graphics graphics) {
        drawBoxBackground(graphics, 64, 64, 0);
        // Text lines are centred (align 1) on x 64, starting at textY.
        drawTextLines(graphics, textFont, textLines, firstLine, firstLine + visibleLineCount, 64, textY, 1);
        if (hasMoreAbove() && scrollUpImage != null) {
            // The up and down arrows sit at the box's bottom corners, inset by arrowInset and
            // raised by twice arrowLift; anchor 33 is BOTTOM|HCENTER.
            graphics.drawImage(scrollUpImage, 64 - (boxWidth >> 1) + arrowInset, 64 + (boxHeight >> 1) - (arrowLift << 1), 33);
        }
        if (hasMoreBelow() && scrollDownImage != null) {
            graphics.drawImage(scrollDownImage, 64 + (boxWidth >> 1) - arrowInset, 64 + (boxHeight >> 1) - (arrowLift << 1), 33);
        }
        if (centerImage != null) {
            // Anchor 3 centres the image on the middle of the box's bottom edge.
            graphics.drawImage(centerImage, 64, 64 + (boxHeight >> 1), 3);
        }
    }

    final void finishRound() {
        // A combo or streak of 3 or more earns the bonus.
        if (Math.max(comboCount, streakCount) >= 3) {
            bonusEarned = true;
        }
        totalBonus += roundBonus;
        totalScore += roundScore;
        // The progress array is looked up by profile key and by the current map's pixel width.
        // Every index from unlockStart up to getUnlockCount is then marked reached with 1.
        byte[] reached = getProgress(progressTable, profileKey, currentMap.pixelWidth);
        byte[] indices = this.unlockedIndices;
        int index = this.unlockStart;
        int count = getUnlockCount();
        for (; index < count; index++) {
            reached[indices[index]] = 1;
        }
    }

    public static void drawTextLines(Graphics graphics, SpriteSet font, char[][] lines, int start, int end, int x, int y, int align) {
        int anchor = 0;
        // Align 0 keeps anchor 0, which MIDP treats as TOP|LEFT; 1 maps to TOP|HCENTER (17) and 2
        // to TOP|RIGHT (24).
        if (align != 0) {
            switch (align) {
                case 1:
                    anchor = 17;
                    break;
                case 2:
                    anchor = 24;
                    break;
                default:
                    break;
            }
        }
        // end is clamped to the line count, so callers may pass firstLine + visibleLineCount past
        // the last line.
        if (end >= lines.length) {
            end = lines.length;
        }
        for (; start < end; start++) {
            char[] line = lines[start];
            font.drawChars(graphics, line, 0, line.length, x, y, anchor);
            y += font.getLineHeight();
        }
    }

    public final void drawBoxBackground(Graphics graphics, int centerX, int centerY, int width) {
        // The width is raised to at least minBoxWidth, and the box is always 48 pixels tall,
        // centred on centerY.
        if (minBoxWidth > width) {
            width = minBoxWidth;
        }
        graphics.setColor(16777188);
        int top = centerY - 24;
        int left = centerX - (width >> 1);
        graphics.fillRect(left, top, width, 48);
        // The second fill is inset by 2 pixels on each side (width - 4, height 44), which leaves a
        // 2-pixel border in the first colour.
        int innerLeft = left + 2;
        graphics.setColor(16777172);
        graphics.fillRect(innerLeft, top + 2, width - 4, 44);
    }

    private void drawMenuBackground(Graphics graphics, boolean highlighted) {
        graphics.setColor(16777188);
        graphics.fillRect(0, 0, getWidth(), getHeight());
        fillBackground(graphics);
        graphics.setColor(16777188);
        int width = getWidth();
        // Example: a width of 128 gives a margin of 5, so the inner panel is 118 wide and starts
        // at x 5, y 2.
        int margin = width / 25;
        graphics.fillRect(margin, margin >> 1, width - (margin << 1), getHeight() - (margin << 1));
        graphics.setColor(14209204);
        int barHeight = getSoftKeyBarHeight();
        int barTop = 128 - barHeight;
        graphics.fillRect(0, barTop, 128, barHeight);
        // A one-pixel line is drawn along the top edge of the soft-key bar.
        int lineY = barTop;
        graphics.setColor(15198447);
        graphics.drawLine(0, lineY, 128, lineY);
    }

    private static void fillStrip(Graphics graphics, int y, int height) {
        graphics.setColor(16777188);
        graphics.fillRect(0, y, 128, height);
    }

    private static void fillBackground(Graphics graphics) {
        graphics.setColor(6004911);
        graphics.fillRect(0, 0, 128, 128);
    }

    protected final void drawPlayArea(Graphics graphics) {
        graphics.setColor(8081007);
        // Fills only the band between the header and the footer.
        graphics.fillRect(0, getHeaderHeight(), 128, 128 - getHeaderHeight() - getFooterHeight());
        // The clip is reset to the full 128-pixel square before and after drawPlayField, so no
        // clip set inside it carries over.
        graphics.setClip(0, 0, 128, 128);
        graphics.setClip(0, 0, 128, 128);
        drawPlayField(graphics);
        graphics.setClip(0, 0, 128, 128);
    }

    public final void drawMap(Graphics graphics) {
        tileMap.drawLayer(graphics, 0, mapTop, viewX, viewY);
    }

    public final void invalidateScreenRegion(int x1, int y1, int x2, int y2) {
        // Screen y is turned into map-layer y by removing mapTop.
        tileMap.invalidate(x1, y1 - mapTop, x2, y2 - mapTop);
    }

    public final void invalidateMapRegion(int x1, int y1, int x2, int y2) {
        // Map coordinates are turned into view coordinates by removing the scroll offsets.
        tileMap.invalidate(x1 - viewX, y1 - viewY, x2 - viewX, y2 - viewY);
    }

    public final void drawCursor(Graphics graphics, boolean selected, int frame) {
        // The cursor is kept in map coordinates and is moved to screen space here.
        drawCursorAt(graphics, cursorX - viewX, cursorY + mapTop - viewY, selected, frame);
    }

    public final void saveCursor(DataOutputStream stream) {
        try {
            // Writes x and then y; a reader must take them back in the same order. Any exception
            // is passed to rethrow$, and its result is thrown.
            stream.writeInt(cursorX);
            stream.writeInt(cursorY);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public final void saveView(DataOutputStream stream) {
        try {
            stream.writeInt(viewX);
            stream.writeInt(viewY);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    public static void saveTimer(DataOutputStream stream) {
        try {
            // While catching up, the target is saved, clamped to at least 0, so the stored value
            // is the one the catch-up would end on.
            if (!timerCatchingUp) {
                stream.writeInt(timerValue);
                return;
            }
            int target;
            if (timerTarget > 0) {
                target = timerTarget;
            } else {
                target = 0;
            }
            stream.writeInt(target);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Jumps the displayed timer straight to its target
    public static void finishTimerCatchUp() {
        if (timerCatchingUp) {
            int target;
            // The same clamp as saveTimer: a negative target ends the timer at 0.
            if (timerTarget <= 0) {
                target = 0;
            } else {
                target = timerTarget;
            }
            timerValue = target;
            timerCatchingUp = false;
        }
    }

    // Moves the displayed timer toward its target in 1500 ms steps, or counts it down by 100 ms
    public static void updateTimer(int elapsed) {
        if (timerEnabled) {
            if (timerCatchingUp) {
                // Example: value 3000 and target 5000 go to 4500 and repaint. The next step
                // reaches 6000, which is not below the target, so the code falls through to the
                // final repaint and ends the catch-up.
                if (timerValue <= timerTarget) {
                    if (timerValue < timerTarget && (timerValue += 1500) < timerTarget) {
                        repaintTimer();
                        return;
                    }
                } else if ((timerValue -= 1500) > timerTarget) {
                    repaintTimer();
                    return;
                }
                repaintTimer();
                timerCatchingUp = false;
                return;
            }
            // The seconds are read before the 100 ms step, so a repaint happens only when the
            // whole second changes: 3000 to 2900 repaints, and 2900 to 2800 does not.
            int seconds = timerValue / 1000;
            timerValue -= 100;
            if (seconds != timerValue / 1000) {
                repaintTimer();
                return;
            }
        }
    }

    private void clearDeckMark() {
        // Only a mark of 1 is cleared; other values are left as they are.
        if (deck[1][deckIndex] == 1) {
            deck[1][deckIndex] = 0;
        }
    }

    public final void loadSharedTexts() {
        // Loaded once; later calls keep the array already held.
        if (sharedTexts == null) {
            sharedTexts = loadTexts("/shared_");
        }
    }

    public final void loadMenuTexts() {
        if (messages == null) {
            messages = loadTexts("/menu_");
        }
    }

    public final void resumeMusic() {
        if (musicTrack != -1) {
            playMusic(musicTrack, false);
        }
    }

    final void deleteChar() {
        // inputFields[1] is the text being edited; the call does nothing when it is empty.
        if (inputFields[1].length() > 0) {
            inputFields[1] = inputFields[1].substring(0, inputFields[1].length() - 1);
        }
    }

    final int getInputLength() {
        return inputFields[1].length();
    }

    public final int getFooterHeight() {
        return headerFont.getLineHeight() + 2;
    }

    public final int getBottomMargin() {
        return headerFont.getLineHeight() + 2;
    }

    // Key counts as held unless its state is 7; otherwise bit 4 or bit 1 marks it down
    public final boolean isKeyDown(int key) {
        if (keyStates[key] != 7 && ((keyStates[key] & 4) != 0 || (keyStates[key] & 1) != 0)) {
            return true;
        }
        return false;
    }

    final int getTileValue() {
        // -1 means no tile is selected and gives defaultTileValue, and -2 gives 0. Otherwise the
        // index goes through mapTileIndex unless map flag 0x10 is set.
        if (selectedTile != -1) {
            if (selectedTile != -2) {
                if ((mapFlags & 0x10) == 0) {
                    return tileValues[mapTileIndex(selectedTile)];
                }
                return tileValues[selectedTile];
            }
            return 0;
        }
        return defaultTileValue;
    }

    public final int getHeaderHeight() {
        return headerFont.getLineHeight() + 2;
    }

    public final int getSoftKeyBarHeight() {
        return softKeyFont.getLineHeight() + 2;
    }

    public final int getRemainingScore() {
        return targetScore - getCollectedScore();
    }

    public final int getUnlockCount() {
        return Math.min(unlockedIndices.length, unlockLimit);
    }

    public final int getContentTop() {
        return 24 - getMarginSize();
    }

    public final int getTileKind() {
        // Takes bits 16 to 23: the value 0x00AB1234 gives 0xAB.
        return getTileValue() >> 16 & 0xff;
    }

    public final int getMarginSize() {
        int lineHeight = headerFont.getLineHeight();
        // One and a half line heights: a line of 10 gives 15, so getContentTop returns 9.
        return lineHeight + (lineHeight >> 1);
    }

    public final boolean isOptionChecked(int option) {
        // Option ids are offset by optionBase, so option optionBase maps to slot 0.
        return optionChecked[option - optionBase];
    }

    public final void highlightOption(int option) {
        highlightedOption = option - optionBase;
        selectionChanged = true;
    }

    final void lockTile(int tile) {
        // The first tile locked wins; later calls are ignored while tileLocked stays set.
        if (!tileLocked) {
            this.selectedTile = tile;
            tileLocked = true;
        }
    }

    public final void setSlotValue(int value) {
        // -1 means no slot is active, and the value is then dropped.
        if (currentSlot != -1) {
            slotValues[currentSlot] = value;
        }
    }

    public final void setSlotData(byte[] data) {
        if (currentSlot != -1) {
            slotData[currentSlot] = null;
            slotData[currentSlot] = data;
        }
    }

    // Reads a length-prefixed byte block; a length of 0 yields null
    public static byte[] readBytes(DataInput input) {
        try {
            // The block is a length int followed by that many bytes, and a length of 0 gives null.
            // A negative length throws when the array is created.
            int length = input.readInt();
            if (length != 0) {
                byte[] data = new byte[length];
                input.readFully(data);
                return data;
            }
            return null;
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Formats milliseconds as m:ss, with a leading tens-of-minutes digit from 10 minutes on
    public static String formatTime(int millis) {
        StringBuffer buffer = new StringBuffer();
        // Example: 754000 ms gives 1, then 12 % 10 = 2, then 75 % 6 = 3, then 754 % 10 = 4, which
        // reads "12:34". At 100 minutes and above, only the last two minute digits show.
        if (millis >= 600000) {
            buffer.append(millis / 600000 % 10);
        }
        buffer.append(millis / 60000 % 10);
        buffer.append(':');
        buffer.append(millis / 10000 % 6);
        buffer.append(millis / 1000 % 10);
        return buffer.toString();
    }

    final void appendChar(char character) {
        // Without caps lock, adding 32 turns ASCII 'A' to 'Z' into 'a' to 'z'.
        if (!capsLock && character >= 'A' && character <= 'Z') {
            character += 32;
        }
        StringBuffer buffer = new StringBuffer();
        String[] fields = this.inputFields;
        fields[1] = buffer.append(fields[1]).append(character).toString();
    }

    final int computeSpeed() {
        int overtime;
        // The first 1500 ms count as no overtime. After that the result grows with the square of
        // the overtime: 2000 ms on a 128-pixel screen adds 128 * 500 * 500 / 250000 = 128 to
        // mapTop plus half the screen.
        if (1500 >= elapsedTime) {
            overtime = 0;
        } else {
            overtime = elapsedTime - 1500;
        }
        return getScreenHeight() * overtime * overtime / 250000 + (mapTop + (getScreenHeight() >> 1));
    }

    public final int stepBack() {
        // State 13 moves currentLevel back by currentSlot + 1 and goes to 17, while states 14 and
        // 15 move back one level and go to 95. The result 17 is not 14 or 15, so only one branch
        // applies per call.
        if (flowState == 13) {
            currentLevel -= currentSlot + 1;
            flowState = 17;
        }
        if (flowState == 14 || flowState == 15) {
            currentLevel--;
            flowState = 95;
        }
        return flowState;
    }

    public final int stepForward() {
        if (flowState == 18) {
            flowState = 17;
        }
        // In state 91 the flow goes to 95 when a later row exists in commandTable, and to 92 after
        // the last one.
        if (flowState == 91) {
            int hasNext;
            if (currentLevel < commandTable.length - 1) {
                hasNext = 1;
            } else {
                hasNext = 0;
            }
            if (hasNext != 0) {
                flowState = 95;
            } else {
                flowState = 92;
            }
        }
        if (flowState == 96 || flowState == 97) {
            flowState = 92;
        }
        return flowState;
    }

    // Shuffles the three parallel deck rows together, seeded by randomSeed
    private void shuffleDeck() {
        Random random = new Random(randomSeed);
        // Each of the first 24 positions swaps with a random position from itself to 24, across 25
        // entries. The same swap is applied to all three rows, so the columns stay aligned.
        for (byte index = 0; index < 24; index++) {
            int swap = Math.abs(random.nextInt()) % (25 - index) + index;
            byte first = deck[0][index];
            deck[0][index] = deck[0][swap];
            deck[0][swap] = first;
            byte second = deck[1][index];
            deck[1][index] = deck[1][swap];
            deck[1][swap] = second;
            byte third = deck[2][index];
            deck[2][index] = deck[2][swap];
            deck[2][swap] = third;
        }
    }

    private void showChoices(int id, String title) {
        int index = 0;
        String[] choices = this.choiceLabels;
        // Ids pack a value into the upper 16 bits and the caller's id into the lower bits. The
        // dialog uses 255, and choice 2 with id 7 gives 0x20007.
        showChoiceDialog(messages[24], sharedTexts[14], title, 255 << 16 | id, 1, 1, true);
        for (; index < choices.length; index++) {
            addOption(choices[index], (String[]) null, index << 16 | id);
        }
        refreshOptions(-1);
    }

    public final String[] wrapLines(SpriteSet font, String text, String[] breaks, int width) {
        // Break strings are turned into char arrays for wrapText, and the wrapped rows become
        // strings again, one for each line.
        char[][] breakChars = null;
        if (breaks != null) {
            breakChars = new char[breaks.length][];
            for (int index = 0; index < breaks.length; index++) {
                breakChars[index] = breaks[index].toCharArray();
            }
        }
        char[][] wrapped = wrapText(font, text.toCharArray(), width, breakChars);
        String[] lines = new String[wrapped.length];
        for (int index = 0; index < wrapped.length; index++) {
            lines[index] = new String(wrapped[index]);
        }
        return lines;
    }
}
