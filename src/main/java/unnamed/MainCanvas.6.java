/*
 * Runs the game's main loop and menu logic on a canvas thread. run() handles a command chosen from
 * the commands list, ticks and repaints the game, and answers pause and resume requests through
 * pauseLock. It paces each frame to 90 ms until running is cleared, then saves and destroys the
 * MIDlet. Menu screens come from a short-array script (codeTable) whose entries hold an opcode at
 * offset + 1 and link and action slots further on. handleOpcode reacts to a chosen entry,
 * renderOpcode sets an entry's text, font and enabled state, and executeScript walks linked
 * entries for one input mode. A five-slot ring of pending messages is laid out by layoutMessageBox
 * and then drawn by paintMessageBox.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable {
    /**
     * Loop condition for run(). It is volatile so that a clear from another thread ends the loop
     * after the current frame.
     */
    volatile boolean running;
    // 1 = pause requested, 2 = paused, 3 = resume requested
    volatile int pauseState;
    public static final String[] labels;
    public static final String[] altLabels;
    public static final int[][] levelData;
    public static final int[] offsets;
    public static final byte[][][] tileData;
    public static final int[][] cellIndex;
    public static final int[] colours;
    public static final int[] animEnds;
    public static final int[] fireKeys;
    public char[][] messages;
    private static short[] codeTable;
    private static MainCanvas mainCanvas;
    private static char[][] textTable;
    private static MainCanvas instance;
    private static int[][] layoutTable;
    private static GameFont defaultFont;
    private static char[] textBuffer;
    private static int pendingAction;
    private static Image titleImage;
    private static int currentScript;
    private static int menuMode;
    /**
     * Index of the chosen option entry, derived as the opcode minus 243. It stays -1 until an
     * option is picked.
     */
    private static int selectedOption = -1;
    public static boolean debug6679;
    public static boolean[][] levelFlags;
    public static boolean debug289;
    public static boolean debug4747;
    public static boolean debug7172;
    public static boolean debug4545;
    public static boolean debug3939;
    public static boolean cheatMode;
    public static boolean catalogOpened;
    public static int frameCount;
    protected int state;
    private boolean dirty;
    private char[] captionChars;
    /**
     * Slots 0, 1 and 2 hold the frame rate, free memory and total memory as debug text. A non-null
     * slot also means that readout is switched on.
     */
    private char[][] debugInfo;
    private char[] buildText;
    private int hintHeight;
    private boolean resourcesLoaded;
    private boolean altMode;
    private int boxHeight;
    private int captionHeight;
    private int screen;
    private boolean boxVisible;
    private long lastFrameTime;
    private int cursor;
    private int sessionType;
    /**
     * Command code strings, looked up by selectedCommand in run(). Indexes 0 and 2 are handled
     * before this list is read.
     */
    private Vector commands;
    private int scrollOffset;
    private int selection;
    private int boxState;
    private int level;
    private int world;
    private int[] cellFlags;
    private long lastInputTime;
    private GameFont font;
    private int clipY;
    private char[] versionText;
    private boolean boxLaidOut;
    private int captionY;
    private char[] inputText;
    private char[] appName;
    private boolean extraOptionEnabled;
    /**
     * Scroll amount applied to the next list entry that renderOpcode prepares. It is then reset to
     * 0, so it takes effect only once.
     */
    private int listScroll;
    /**
     * Index of a command waiting for run() to handle it, or -1 when none is pending.
     */
    private int selectedCommand;
    private int tickCount;
    private int idleTicks;
    private int titleHeight;
    private int boxY;
    private int boxWidth;
    private int boxLeft;
    public char[] promptText;
    public Player[] players;
    public int[] highScores;
    public char[][] highScoreNames;
    public int newScoreIndex;
    public long pauseStartTime;
    public byte[][] levelRatings;
    public int[] worldScores;
    public int[][] cellValues;
    public char[][] messageTexts;
    public char[][] messageCaptions;
    public boolean[] messageHideHint;
    public char[] playerName;
    public boolean finished;
    public int screenHeight;
    public int screenWidth;
    public char[] titleText;
    int paintX;
    int paintY;
    Graphics bufferGraphics;
    /**
     * Monitor for pause handling. While paused, the loop waits on this object until another thread
     * notifies it.
     */
    byte[] pauseLock;
    /**
     * Count of queued messages in the five-slot ring. messageHead is the slot of the newest
     * message, and layoutMessageBox takes the oldest.
     */
    int pendingMessages;
    int messageHead;
    int lastKey;
    int keyRepeat;
    int keyState;
    boolean boxOpen;
    boolean hideHint;

    /**
     * Thread body. It initializes once, then on each pass handles at most one pending command,
     * advances the game by one 90 ms step, paints synchronously, services pause requests and
     * sleeps off the rest of the frame.
     */
    public final void run() {
        initialize();
        lastFrameTime = System.currentTimeMillis();
        // secondStart and frames count frames per wall-clock second for the frame-rate readout.
        long secondStart = System.currentTimeMillis();
        int frames = 0;
        while (running) {
            if (selectedCommand != -1) {
                if (selectedCommand == 0) {
                    // toggles the frame rate display
                    debugInfo[0] = (debugInfo[0] != null) ? null : "N/A".toCharArray();
                } else if (selectedCommand == 2) {
                    // toggles the memory display
                    char[] value = (debugInfo[2] == null) ? "N/A".toCharArray() : null;
                    // Both memory slots share one on/off state keyed on slot 2. Turning it on
                    // fills both with a placeholder until the next frame writes real numbers.
                    debugInfo[1] = value;
                    debugInfo[2] = value;
                } else {
                    // Any other index is looked up as a code string. A code that matches none of
                    // the tests below is ignored, but selectedCommand is still cleared.
                    String code = (String) commands.elementAt(selectedCommand);
                    if (code.equals("#3000")) {
                        playerName = null;
                        saveState(-1);
                    } else if (code.equals("#6736")) {
                        // Takes effect only in altMode. On screen 1 it also rebuilds the visible
                        // entry list from entry 0, so the list reflects the new cheat state.
                        if (altMode) {
                            cheatMode = (cheatMode ^ true);
                            if (screen == 1) {
                                System.out.println(cheatMode ? "regenerate qp list with cheat ..." : "regenerate qp list  ...");
                                level = 0;
                                altMode = true;
                                resetCellArrays();
                                collectVisibleEntries(resolveEntry(0));
                                setScreen(1);
                                updateSelection(11);
                            }
                        }
                    } else if (code.equals("#289")) {
                        if (menuMode == 5) {
                            finished = true;
                        }
                    } else if (code.equals("#1000")) {
                        debug289 = (debug289 ^ true);
                    } else if (code.equals("#4747")) {
                        debug4747 = (debug4747 ^ true);
                        frameCount = 0;
                    } else if (code.equals("#4444")) {
                        initGame();
                        saveState(-1);
                    } else if (code.equals("#7172")) {
                        debug7172 = (debug7172 ^ true);
                    } else if (code.equals("#3738")) {
                        byte value = computeRating();
                        levelRatings[world][level] = value;
                    } else if (code.equals("#3739")) {
                        worldScores[world] = 0;
                        setState(3);
                    } else if (code.startsWith("#4686")) {
                        // the digit after the code gives the number of worlds to unlock
                        int worlds = code.charAt("#4686".length()) - 48;
                        // Example: for the code "#46863" the digit is '3', and 51 minus 48 gives
                        // 3. Worlds 0 to 2 then get every cell value set to 1, one for each
                        // tileData entry of that world.
                        setWorld(worlds);
                        level = findFirstFreeIndex();
                        for (int w = 0; w < worlds; w++) {
                            for (int n = 0; n < tileData[w].length; n++) {
                                cellValues[w][n] = 1;
                            }
                        }
                    } else if (code.equals("#6679")) {
                        debug6679 = (debug6679 ^ true);
                        frameCount = 0;
                    } else if (code.equals("#3939")) {
                        debug3939 = (debug3939 ^ true);
                        frameCount = 0;
                    } else if (code.equals("#4646")) {
                        // Acts only in mode 7, state 1, screen 2. Layout 0 gets items (2, 2) and
                        // layout 1 gets items (3, 4); other layouts are left unchanged.
                        if (getMode() == 7 && state == 1 && screen == 2) {
                            if (getLayout() == 0) {
                                layoutItems(2, 2);
                            } else if (getLayout() == 1) {
                                layoutItems(3, 4);
                            }
                        }
                    } else if (code.equals("#4545")) {
                        debug4545 = (debug4545 ^ true);
                    }
                }
                // Cleared only after handling, so each selection runs exactly once.
                selectedCommand = -1;
            }
            frames++;
            tick();
            // The step size matches the 90 ms frame period enforced below.
            step(90);
            repaint();
            // serviceRepaints blocks until the paint finishes, so the frame is drawn before pause
            // handling and the timing wait begin.
            serviceRepaints();
            tickCount++;
            synchronized (pauseLock) {
                if (pauseState == 1) {
                    // pause requested: release resources and wait until resumed
                    onPause();
                    // Set to 2 before waiting, so a thread reading pauseState can tell that
                    // resources are released and the loop is about to block.
                    pauseState = 2;
                    releaseResources();
                    try {
                        pauseLock.wait();
                    } catch (Exception e) {}
                    // After waking, timers are moved forward by the time elapsed since
                    // pauseStartTime, so paused time does not count. For example, a pause from
                    // 10000 to 14000 ms shifts them by 4000. Setting pauseStartTime to -1
                    // afterwards marks that no pause is in progress.
                    shiftTimers(pauseStartTime, System.currentTimeMillis() - pauseStartTime);
                    pauseStartTime = -1;
                    onResume();
                } else if (pauseState == 3) {
                    onPause();
                    releaseResources();
                    shiftTimers(pauseStartTime, System.currentTimeMillis() - pauseStartTime);
                    pauseStartTime = -1;
                    onResume();
                    pauseState = 0;
                }
            }
            // keep each frame at 90 ms
            while (true) {
                long now = System.currentTimeMillis();
                // Example: if the frame started at 1000 and it is now 1030, 60 ms remain to sleep.
                // The next check finds 0 or less and starts the next frame.
                int remaining = (int) (90 - (now - lastFrameTime));
                if (remaining <= 0) {
                    // The new frame starts at the moment the wait ends, so an overrun frame is
                    // never caught up later.
                    lastFrameTime = now;
                    char[][] info = debugInfo;
                    // Once more than a second has passed, the frame count is published if the
                    // readout is on, and then counting restarts.
                    if (now - secondStart > 1000) {
                        if (info[0] != null) {
                            info[0] = Integer.toString(frames).toCharArray();
                        }
                        frames = 0;
                        secondStart = now;
                    }
                    // Memory figures are refreshed every frame while slot 2 is on. Each is cast to
                    // int before formatting.
                    if (info[2] != null) {
                        info[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        info[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(remaining);
                } catch (Exception e) {}
            }
        }
        // On exit, game progress is saved only outside altMode. Before that save, an in-progress
        // level is finished when in mode 7, screen 2, state 3. Settings are saved in every case
        // before the MIDlet is destroyed.
        if (!altMode) {
            if (getMode() == 7 && screen == 2 && state == 3) {
                finishLevel();
            }
            saveState(-1);
        }
        saveSettings(-1);
        if (GameMidlet.instance != null) {
            ((MIDlet) GameMidlet.instance).notifyDestroyed();
        }
    }

    /**
     * Reacts to an activated script entry. The opcode at code[offset + 1] selects a screen change,
     * a session start or a setting change.
     */
    public final void handleOpcode(final short[] code, final int offset) {
        final short opcode = code[offset + 1];
        // Opcodes 17 and -32 are checked before the switch and return at once.
        if (opcode == 17) {
            updateSelection(8);
            return;
        }
        if (opcode == -32) {
            loadWorld(22);
            return;
        }
        switch (opcode) {
            case 7: {
                setPaused(currentScript == 178);
                leaveScreen();
                return;
            }
            case 22:
            case 23: {
                level = 0;
                altMode = true;
                collectVisibleEntries((opcode == 22) ? 0 : 1);
                updateSelection(11);
                return;
            }
            case 28: {
                // Session type 0 loads world 6. Otherwise the next selection follows progress: 12
                // when the level is done, 11 when the current cell is set, else 8.
                if (sessionType != 0) {
                    if (isLevelDone()) {
                        updateSelection(12);
                    }
                    else if (isCurrentCellSet()) {
                        updateSelection(11);
                    }
                    else  updateSelection(8);
                }
                else  loadWorld(6);
                return;
            }
            case 30: {
                // The stored input text decides the path. Non-empty text loads world 37; empty
                // text rebuilds the buffers first and then loads world 38.
                if (inputText.length != 0) {
                    loadWorld(37);
                } else {
                    initBuffers();
                    loadWorld(38);
                }
                return;
            }
            case 33: {
                catalogOpened = true;
                loadWorld(24);
                return;
            }
            case 41:
            case 42: {
                // Opcode 42 starts session type 2 and opcode 41 type 1, both from world 0.
                sessionType = (opcode == 42) ? 2 : 1;
                setWorld(0);
                beginSession();
                return;
            }
            case 135: {
                startScript(46, buildOptions(true));
                return;
            }
            case 136:
            case 219: {
                // The paused flag is set when option 1 is off, and the track played depends on the
                // opcode. Settings are saved before the entry is re-rendered, so the label
                // renderOpcode picks matches the stored option. The whole script is then laid out
                // again at screen size.
                setPaused(!isOptionSet(1));
                saveSettings(-1);
                if (opcode == 219) {
                    if (isOptionSet(1)) {
                        playTrack(10);
                    }
                } else if (isOptionSet(1)) {
                    playTrack(0);
                }
                renderOpcode(code, offset);
                layoutScript(code, 0, screenWidth, screenHeight, screenHeight);
                return;
            }
            case 212: {
                loadWorld(3);
                return;
            }
            case 217: {
                popState(true);
                return;
            }
            case 218: {
                popState(false);
                setScreen(1);
                updateSelection(11);
                return;
            }
            default: {
                // option entries are numbered from 243
                if (menuMode == 45) {
                    // Example: opcode 245 selects option 2. Menu 45 then moves to selection 10 and
                    // menu 46 to selection 9; any other menu ignores the entry.
                    selectedOption = opcode - 243;
                    saveSettings(-1);
                    updateSelection(10);
                } else if (menuMode == 46) {
                    selectedOption = opcode - 243;
                    saveSettings(-1);
                    updateSelection(9);
                }
                return;
            }
        }
    }

    /**
     * Prepares one entry for drawing. It clears the object slot, picks font and colours when flag
     * 3 is set, then sets text or enabled state by opcode. handleOpcode calls it again after a
     * setting changes, so the label follows the setting.
     */
    public final void renderOpcode(final short[] code, final int offset) {
        final short opcode = code[offset + 1];
        // The object slot at offset + 7 is passed through storeObject with null, and the returned
        // handle is written back.
        code[offset + 7] = storeObject(null, code[offset + 7]);
        if (GameFont.hasFlag(code, offset, 3)) {
            // Special keys use the large font and add 9 to the field at offset + 4; all other
            // entries use the canvas font.
            if (isSpecialKey(opcode)) {
                setFont(code, offset, getLargeFont());
                code[offset + 4] += 9;
            } else {
                setFont(code, offset, font);
            }
            GameFont.setAttribute(code, offset, -531796, 4);
            GameFont.setAttribute(code, offset, 0, 2);
        }
        switch(opcode) {
            case -36:
            case 209: {
                setText(code, offset, this.inputText);
                code[offset + 31] = 8;

                break;
            }
            case -28: {
                GameFont.setEnabled(code, offset, false);

                break;
            }
            case 0: {
                code[offset + 24] = storeImage(titleImage, code[offset + 24]);
                break;
            }
            case 2: {
                final short scoreIndex = code[offset + 9];
                // A high-score row shows rank, name and score; entry 0 shows rank 1. While menu 26
                // is showing, the row for the newly entered score is recoloured.
                final char[][] texts = { Integer.toString(scoreIndex + 1).toCharArray(), highScoreNames[scoreIndex], Integer.toString(highScores[scoreIndex]).toCharArray() };
                final char[] result = formatText(getText(65707), texts);
                if (menuMode == 26 && newScoreIndex == scoreIndex) {
                    GameFont.setAttribute(code, offset, -531796, 0);
                }
                setText(code, offset, result);

                break;
            }
            case 8: {
                setText(code, offset, getText(65664));

                break;
            }
            case 14: {
                // The pending list scroll is applied to this entry once and then reset.
                GameFont.setScroll(code, offset, listScroll);
                this.listScroll = 0;
                setText(code, offset, formatText(getText(1), messages));
                break;
            }
            case 17: {
                setText(code, offset, formatText(getText(1), messages));
                // When isUpgraded() holds, this entry's scroll is set to -1.
                if (isUpgraded()) {
                    GameFont.setScroll(code, offset, -1);
                }
                break;
            }
            case 28: {
                GameFont.setEnabled(code, offset, this.inputText.length != 0);

                break;
            }
            case 33: {
                if (!extraOptionEnabled) {
                    GameFont.setEnabled(code, offset, false);
                }
                break;
            }
            case 55: {
                GameFont.setEnabled(code, offset, isUnlocked(8));
                break;
            }
            case 58: {
                GameFont.setEnabled(code, offset, isUnlocked(11));
                break;
            }
            case 59: {
                GameFont.setEnabled(code, offset, isUnlocked(12));
                break;
            }
            case 135: {
                GameFont.setEnabled(code, offset, hasMultipleWorlds());

                break;
            }
            case 136:
            case 219:
            {
                // The label follows option 1: text 21 when it is set, text 22 when it is not.
                setText(code, offset, getText(isOptionSet(1) ? 21 : 22));
                break;
            }
            case 137: {
                if (isUpgraded()) {
                    GameFont.setEnabled(code, offset, false);
                }

                break;
            }
            case 163: {
                GameFont.setEnabled(code, offset, false);
                break;
            }
            case 173:
            case 238: {
                setText(code, offset, formatText(getText(32), messages));

                break;
            }
            case 197: {
                final char[][] texts2 = { appName, this.versionText, this.buildText };
                setText(code, offset, formatText(getText(65671), texts2));

                break;
            }
            case 218:
            {
                // Outside altMode the entry is disabled when the current world and level's cell
                // flag is 1 or 2, or is 0 and the level is not available. In altMode it stays
                // enabled.
                boolean enabled = true;
                if (!altMode && (getCellFlag(world, level) == 1
                    || getCellFlag(world, level) == 2
                    || getCellFlag(world, level) == 0 && !isLevelAvailable(world, level))) {
                    enabled = false;
                }
                GameFont.setEnabled(code, 180, enabled);
                break;
            }
            case 224: {
                // Text 38 is used only for flag 1; every other flag shows text 37.
                if (getCellFlag(world, level) != 1) {
                    setText(code, offset, getText(37));
                }
                else   setText(code, offset, getText(38));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Walks linked script entries from currentScript for one input mode, reading each entry's
     * action from slot 20 + mode. It returns true only when the chain ends through a -3 action or
     * a link of -1. Any action that does something else stops the walk and returns false.
     */
    private static boolean executeScript(final int mode) {
        final short[] code = codeTable;
        int pc = currentScript;
        boolean ok = true;

        do {
            // Example: mode 1 reads the action at pc + 21. An action of 0 follows the link at pc +
            // 8, -3 ends the walk, and any value not handled below is passed to loadWorld.
            final short op = code[pc + (mode + 20)];
            switch (op) {
                case -5:
                    // If adjustOption applies to the active entry, the menu closes. If it does
                    // not, control falls through to the link-following case.
                    if (adjustOption(code, currentScript, 1)) {
                        ok = false;
                        closeMenu();
                        break;
                    }
                    // otherwise follow the link to the next entry
                case 0:
                    pc = code[pc + 8];
                    break;
                case -3:
                    pc = -1;
                    break;
                case -2: {
                    ok = false;
                    moveFocus(16);
                    break;
                }
                case -1: {
                    // Action -1 runs the command bound to the entry's opcode. The label is read
                    // from slot 19 in mode 0 and from slot 21 otherwise; case 209 uses it to
                    // choose its path.
                    final MainCanvas canvas = instance;
                    ok = false;
                    final char[] value;
                    if (mode == 0) {
                        value = (char[]) getResource(code[pc + 19]);
                    } else {
                        value = (char[]) getResource(code[pc + 21]);
                    }
                    final Player[] players = canvas.players;
                    switch (code[pc + 1]) {
                        case 216:
                            canvas.popState(true);
                            break;
                        case 222:
                            if (mode == 0) {
                                canvas.popState(false);
                                canvas.setScreen(7);
                                canvas.updateSelection(2);
                                pendingAction = -1;
                            }
                            break;
                        case 143:
                            // In mode 0 the catalog link from the application property is opened
                            // and the game quits; if the request throws, the game keeps running.
                            // In mode 2 the flag is cleared and world 5 is loaded.
                            if (mode == 0) {
                                catalogOpened = true;
                                final String url = ((MIDlet) GameMidlet.instance).getAppProperty("UNITYGAMECATALOGURL");
                                try {
                                    ((MIDlet) GameMidlet.instance).platformRequest(url);
                                    canvas.quit(false);
                                } catch (Exception ex) {
                                }
                            } else if (mode == 2) {
                                catalogOpened = false;
                                loadWorld(5);
                            }
                            break;
                        case 11:
                            moveFocus(16);
                            break;
                        case 15:
                        case 212:
                            canvas.quit(false);
                            break;
                        case 7:
                            canvas.setPaused(false);
                            leaveScreen();
                            break;
                        case 201:
                            canvas.quit(false);
                            break;
                        case 209:
                            // If the label is the very array returned by getText(10), the typed
                            // text is stored and world 6 is loaded. Otherwise editing starts on
                            // this entry.
                            if (value == getText(10)) {
                                canvas.inputText = readInputText(code, pc);
                                loadWorld(6);
                            } else {
                                startEditing(code, pc, 12);
                            }
                            break;
                        case 204:
                            // Both reset paths save at once. Opcode 204 then goes to world 38 and
                            // opcode 141 to world 5.
                            canvas.initBuffers();
                            canvas.saveState(-1);
                            loadWorld(38);
                            break;
                        case 141:
                            canvas.initGame();
                            canvas.saveState(-1);
                            loadWorld(5);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                default:
                    ok = false;
                    loadWorld(op);
                    break;
            }
        } while (pc != -1 && ok);
        return ok;
    }

    /**
     * Takes the oldest queued message and computes the box geometry. It does nothing while a box
     * is active or isBusy() holds, so messages wait their turn.
     */
    public final void layoutMessageBox() {
        if (isMessageBoxActive() || isBusy()) return;
        
        // messages are kept in a ring of five entries
        int slot = (5 + messageHead - (pendingMessages - 1)) % 5;
        char[] caption = messageCaptions[slot];
        int row = slot;
        char[] textRow = messageTexts[row];
        boolean noHint = messageHideHint[row];
        
        titleText = formatText(textRow, messages);
        // A missing caption becomes a single space, so the caption string is never empty.
        if (caption == null) caption = " ".toCharArray();
        captionChars = caption;
        boxOpen = true;
        dirty = false;
        boxVisible = true;
        hideHint = noHint;
        boxState = 3;
        // The box leaves 5 pixels on each side. Text wraps 4 pixels narrower to clear the 2-pixel
        // side borders.
        boxWidth = screenWidth - 5 - 5;
        // With no Graphics these calls only measure. Their heights set the box size, and
        // paintMessageBox later draws with the same widths.
        titleHeight = drawText(null, font, titleText, boxWidth - 4, 0, 0, -2, 17);
        hintHeight = drawText(null, font, formatText(getText(1), messages), boxWidth - 4, 0, 0, -2, 3);
        captionHeight = drawCaption(null, boxY, new String(captionChars), true, true);
        // Example: title 20, hint 15, font height 14 and caption 30 give 20 + 15 + 24 + 15 = 74.
        // On a 320-pixel screen the box top is then (320 - 74) / 2 = 123.
        boxHeight = titleHeight + hintHeight + 2 * (font.getHeight() - 2) + captionHeight / 2;
        boxLeft = 5;
        boxY = (screenHeight - boxHeight) / 2;
        // The reference line is the box bottom less half the caption height in layout 1, or less 1
        // otherwise. The caption is placed captionHeight - 20 above this line.
        clipY = boxY + boxHeight - (getLayout() == 1 ? captionHeight / 2 : 1);
        captionY = clipY - captionHeight + 20;
        boxLaidOut = true;
        // The message is consumed; the count never drops below 0.
        pendingMessages = Math.max(0, pendingMessages - 1);
    }

    /**
     * Draws the box laid out by layoutMessageBox from its stored position and sizes. Nothing is
     * drawn while no box is active.
     */
    public final void paintMessageBox(final Graphics graphics) {
        if (!isMessageBoxActive()) return;
        
        // The previous clip is saved so it can be restored before the caption is drawn.
        saveClip(graphics);
        graphics.setClip(boxLeft, clipY, boxWidth, (captionY - clipY) + captionHeight - 20);
        
        int boxLeft = this.boxLeft;
        int boxTop = this.clipY;
        int boxWidth = this.boxWidth;
        int boxHeight = this.boxHeight;
        graphics.setColor(13680816);
        graphics.fillRect(boxLeft, boxTop, boxWidth, boxHeight);
        
        int boxX1 = boxLeft;
        int boxX2 = boxTop;
        int boxWidth1 = boxWidth;
        int boxHeight1 = boxHeight;
        // border on the top, left and right edges
        graphics.setColor(10526880);
        graphics.fillRect(boxX1, boxX2, boxWidth1, 2);
        graphics.fillRect(boxX1, boxX2, 2, boxHeight1);
        graphics.fillRect((boxX1 + boxWidth1) - 2, boxX2, 2, boxHeight1);
        
        if (titleText != null) {
            // The title is drawn centred, half a line below the top, and its height is measured
            // again on each paint.
            titleHeight = drawText(graphics, font, titleText, boxWidth - 4, (boxLeft + (boxWidth / 2)), (boxTop + (font.getHeight() / 2)), -2, 17);
        } else {
            titleHeight = 0;
        }
        
        // blinking hint line
        if (!hideHint && canShowHint()) {
            // The hint is visible during the first half of each second. At 1234 ms the remainder
            // 234 shows it; at 1734 ms it is hidden.
            if ((System.currentTimeMillis() % 1000) < 500) {
                drawText(graphics, font, formatText(getText(1), messages), boxWidth - 4, (boxLeft + (boxWidth / 2)), (((boxTop + boxHeight) - hintHeight) - (font.getHeight() / 2)), -2, 3);
            }
        }
        
        restoreClip(graphics);
        // The caption is drawn after the clip is restored, so the box clip does not cut it.
        drawCaption(graphics, captionY, new String(captionChars), true, false);
    }
}
