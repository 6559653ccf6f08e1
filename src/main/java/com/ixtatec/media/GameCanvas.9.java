/*
 * Runs a phone game on one thread at ten frames a second. Each frame it first applies any pending
 * typed debug or cheat code. It then copies and ages the key states under frameLock, and under
 * lock either advances a numeric state machine or runs a timed slice of the loading steps. Last it
 * repaints, honours pause requests and sleeps out the rest of the 100 ms. Every state handler
 * yields a next state, where 0 means stay; a non-zero value is resolved through pass-through
 * states before the exit and entry actions run. Three play states share the canvas: a hidden-item
 * search (13), a spot search (14) and a 25-card matching round (15). On start, settings and
 * progress are read back from record stores.
 */
package com.ixtatec.media;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas is also the Runnable whose run method drives the game. Painting happens on the system
 * thread and logic on this one, so shared fields are guarded: lock covers a whole logic step,
 * frameLock covers the key arrays, and the object's own monitor covers pause handling.
 */
public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * The run loop repeats while this is true. Once another thread clears it, the loop ends after
     * the current frame and the MIDlet in DDW2.instance is told it is destroyed. It is volatile so
     * the loop sees the change without any lock.
     */
    volatile boolean running;
    /**
     * Read once per frame inside synchronized(this). A value of 1 pauses audio, saves, sets 2 and
     * blocks the loop in wait() until the object is notified. A value of 3 pauses audio and saves
     * without blocking, then returns to 0. Any other value is ignored.
     */
    volatile int pauseRequest;
    public static final int[][] iconData;
    public static final int[] headerRows;
    public static final int[] frameColors;
    public static final int[] footerColumns;
    public static final int soundCount;
    public static final int clipWidth;
    public static final int clipHeight;
    public static final int panelY;
    public static final int hitDivX;
    public static final int hitDivY;
    public static final int panelX;
    /**
     * Held for the whole logic part of every frame, including state changes and loading steps.
     * Other code that takes this monitor never sees a transition half done.
     */
    private Object lock;
    private static int[][] stageData;
    private static boolean debugOverlay;
    private static int[][] levelTable;
    private static String[] resourceNames;
    private static int[] stageValues;
    private static int[] stageCounts;
    private static String[] textLines;
    private static String scoreDigits;
    private static String[] extraNames;
    private static int moveSteps;
    private static String[] menuTexts;
    private static String versionText;
    private static String locale = "";
    private static String[] helpTexts;
    /**
     * The state number handled by the big switch in run. run itself never stores 0 here, because a
     * handler result of 0 means stay and only non-zero results are committed.
     */
    private static int gameState;
    private static boolean soundOn;
    private static boolean hintShown;
    private static int savedCounter;
    private static int introDelay;
    public static int currentLevel;
    public static Sprite tileMap;
    protected boolean hintRequested;
    protected boolean needsRedraw;
    protected int itemsFound;
    protected int missedTaps;
    protected int helpPage;
    private boolean cursorMoving;
    private Vector commands;
    private Image backgroundImage;
    private char[][] glyphRows;
    private int glyphCount;
    /**
     * Two score tables, with the table chosen by scoreTable minus one. Insertion in state 59
     * writes the new score at index 6 and bubbles it up, so each table needs at least seven
     * entries and stays in descending order.
     */
    private int[][] highScores;
    private String[] altLabels;
    private char[] buffer;
    private String[][] highScoreNames;
    /**
     * Codes of the loading steps, run in order by the loading branch of run. loadStep is the index
     * of the next code to run. When loadStep reaches the array length the array is set to null.
     */
    private short[] loadSteps;
    private boolean panelScrollReset;
    private Sprite activeButton;
    private String[] itemNames;
    private int loadStep;
    private boolean muted;
    private boolean pendingReset;
    private boolean loadEnabled;
    private Image cursorImage;
    private String levelFile;
    private char[][] debugStats;
    private String[] defaultLabels;
    private Image[] frames;
    private int stepX;
    private boolean hintActive;
    private boolean cardCheat;
    private Sprite panelFont;
    private int[] widths;
    private int stepY;
    /**
     * Three rows of 25 bytes for the card round. Row 0 holds each card's face value, row 1 its
     * state and row 2 an animation phase counter that moves up or down while a card turns or
     * fades.
     */
    private byte[][] cardGrid;
    private Sprite scoreFont;
    /**
     * A third card turned up by the joker rule, or -1. When the pair it belongs to matches, it is
     * marked matched along with that pair.
     */
    private int extraPick;
    /**
     * System time at which the second card finished turning up. Judging waits until more than 1000
     * ms have passed since this moment.
     */
    private long flipStartTime;
    private int moveTick;
    private String playerName;
    private int cursorX;
    /**
     * Item ids in the hidden-item round. The first itemCount entries are the items still wanted,
     * and every found item is moved to just behind them, so the array is always a partition of
     * wanted then found.
     */
    private byte[] itemOrder;
    private String panelText;
    private Sprite itemTiles;
    private String itemNamesFile;
    /**
     * Index of the second chosen card, or -1. Fire is ignored while it is set, so at most two
     * cards (plus a joker partner) can be up at once.
     */
    private int secondPick;
    private int levelRow;
    /**
     * Index of the first chosen card, or -1 while no card is chosen.
     */
    private int firstPick;
    private int cursorY;
    private Image hintArrowLeft;
    /**
     * Number of recent misses at new positions that came within 2200 ms of each other. From the
     * third such miss on, each one cuts 30000 from the deadline.
     */
    private int tapStreak;
    private int scrollOffset;
    private Image starsImage;
    private Image hintArrowRight;
    private int lastTapX;
    private int listWidth;
    private int listHeight;
    private boolean hintArrived;
    /**
     * Milliseconds of play in state 13, advanced by 100 per frame. It is set back to 0 when a miss
     * starts a new tapping streak, so it measures time since that streak began.
     */
    private int elapsed;
    private int rotateSteps;
    private boolean ready;
    private int hintsUsed;
    private int previousState;
    private int savedState;
    private int savedValue;
    private int tickCount;
    private int bonusCount;
    private int savedOption;
    private int menuIndex;
    private int slotIndex;
    private int pairScore;
    private int missCount;
    private int awardId;
    private int lastTapTime;
    private int hintBaseY;
    private int itemTotal;
    private int panelOffset;
    private int hintX;
    private int hintTargetX;
    private int footerWidth;
    private int frameTimer;
    private int hintTargetY;
    private int starFrame;
    private int hintFrameWidth;
    private int paintCount;
    /**
     * Remaining flight time of the hint arrow, starting at 1500 and falling by 100 per frame but
     * never below 1. The arrow's distance to its target shrinks in proportion to this value.
     */
    private int hintTime;
    private int hintStartX;
    private int pendingCommand;
    private int panelHeight;
    private int lastTapY;
    private int hitStreak;
    private int scrollSpeed;
    private int hintY;
    private int digitsWidth;
    private int bestStreak;
    private int matchState;
    private int savedScore;
    private int hintOffsetX;
    private int cursorCell;
    private int tickPhase;
    /**
     * Count of items still wanted, which is the size of the wanted prefix of itemOrder. When it
     * reaches 0 the hidden-item round ends.
     */
    private int itemCount;
    private int previousCell;
    public int savedTime;
    public int[] layerHidden;
    /**
     * One slot per sound, sized soundCount. soundStates runs in parallel with it, and currentSound
     * is -1 while no slot is playing.
     */
    public Sound[] sounds;
    public Sprite[] layers;
    public Sprite[] itemIcons;
    public int viewY;
    public int viewTop;
    public boolean menuOpen;
    public int gameMode;
    public int score;
    public int lastMisses;
    public int hudWidth;
    public int hudHeight;
    public Sprite smallFont;
    public byte[] soundStates;
    public long frameTime;
    /**
     * Three bytes that receive a card face value when a card is chosen in matchState 3. They are
     * created on demand when progress is restored and are written to the progress record.
     */
    public byte[] slots;
    public boolean progressRead;
    public String selectLabel;
    public Sprite textFont;
    public boolean settingFlag;
    public boolean musicOn;
    public boolean cheatMode;
    public boolean settingsRead;
    public String backLabel;
    public Image selectIcon;
    public boolean fireSelects;
    public Image backIcon;
    public boolean hintAvailable;
    public int pairsFound;
    public boolean newGame;
    public int dragX;
    public int currentSound;
    public int pressX;
    public int hudTopMargin;
    public int hudSideMargin;
    public int pointerX;
    public int pressY;
    public int pointerY;
    public int viewX;
    public int dragY;
    byte[][] spotMasks;
    byte[] spotCols;
    /**
     * Guards keyStates against the thread that records key events while the run loop copies and
     * ages the states.
     */
    Object frameLock;
    /**
     * System time up to which a splash state (55 or 65) stays on screen.
     */
    long splashUntil;
    Hashtable progressTable;
    boolean[] spotFlags;
    Image[] levelImages;
    byte[][] levelData;
    Image splashImage;
    byte[] spotRows;
    String spotsFile;
    int[] entryEnabled;
    Hashtable awardTable;
    boolean[] awards;
    long pauseTime;
    int storedCount;
    int storedMode;
    int menuFlags;
    int menuSelection;
    int lastKeyGroup;
    int charIndex;
    int levelCount;
    int levelSlot;
    int levelTime;
    int startTime;
    int hintsLeft;
    int hintsTaken;
    int scoreTable;
    int hudTextWidth;
    /**
     * One byte per spot, where 1 means found. It is read from the progress record, and loading
     * step 22 creates it only when it is still null so that restored progress survives.
     */
    byte[] spotFound;
    byte[][] levelMasks;
    /**
     * Key codes whose presses type characters in text entry. keyChars gives, at the same index,
     * the characters that a key cycles through.
     */
    int[] charKeys;
    /**
     * Time at which a delayed confirmation fires, or -1. When it passes, confirmPending is set and
     * the next frame calls selectEntry(-2).
     */
    long confirmTime;
    Hashtable itemTable;
    char[][] foundText;
    byte[][] levelExtras;
    int[] levelParams;
    Image arrowDownImage;
    /**
     * Frame time after which the current multi-tap character is committed. Each typed key pushes
     * it 1000 ms later.
     */
    long charTimeout;
    Sprite hudFont;
    Hashtable optionTable;
    Image awardCheckImage;
    String[] inputValues;
    String[] languageNames;
    Image arrowUpImage;
    byte[] extraData;
    Image positiveKeyImage;
    /**
     * Per-key state for 23 keys, shared with the key event code. Each frame the loop copies the
     * states into keySnapshot and then ages them in place.
     */
    byte[] keyStates;
    Sprite largeFont;
    Image negativeKeyImage;
    /**
     * This frame's copy of keyStates. It is taken before aging, so key checks during the frame see
     * the states exactly as they stood at the frame's start.
     */
    byte[] keySnapshot;
    int[] levelBests;
    String[] keyChars;
    Image levelPicture;
    Sprite foundIcons;
    Sprite checkSprite;
    String introText;
    Image checkImage;
    String[] languageCodes;
    boolean introScrollReset;
    int collectScore;
    Image pageLeftImage;
    boolean introShown;
    Image pageRightImage;

    /**
     * Runs until running is cleared. After prepare, each frame handles one pending typed code,
     * copies key states, runs the state handler or a loading slice under lock, repaints
     * synchronously, handles pause requests and then sleeps until 100 ms have passed since the
     * last frame start. Every exception from the logic step leads to shutdown, and leaving the
     * loop destroys the MIDlet.
     */
    public final void run() {
        prepare();
        // The start of the current frame. The pacing loop at the end measures the 100 ms period
        // from here and moves it forward each frame.
        frameTime = System.currentTimeMillis();
        // Frame counter and window start for the once-a-second frame rate readout that is held in
        // debugStats[0].
        long lastFpsTime = System.currentTimeMillis();
        int framesThisSecond = 0;
        while (this.running) {
            // 0 and 1 toggle the debug counters, higher indexes are cheat codes
            if (pendingCommand != -1) {
                // pendingCommand indexes the commands vector, and -1 means nothing is pending. It
                // is reset to -1 after the switch, so each typed code acts exactly once.
                if (pendingCommand != 0) {
                    if (pendingCommand != 1) {
                        // The code string is tested against every known code in turn rather than
                        // through a single chosen branch. Each test also checks the current state,
                        // so a code typed in the wrong state does nothing.
                        String code = (String) commands.elementAt(pendingCommand);
                        // In state 13 this empties the wanted list, and the next frame ends the
                        // round because itemCount is 0. In state 14 it marks every spot found and
                        // sets foundSpots to spotMasks.length, the same test that ends the spot
                        // round. In state 15 it sets matchState 4 and clears the current slot.
                        if (code.equals("#3738") && isLoaded()) {
                            switch (gameState) {
                                case 13:
                                    this.itemCount = 0;
                                    setItemCount(this.itemCount);
                                    break;
                                case 14:
                                    {
                                        int spot = 0;
                                        this.foundSpots = spotMasks.length;
                                        for (; spot < spotFound.length; spot++) {
                                            spotFound[spot] = 1;
                                        }
                                        break;
                                    }
                                case 15:
                                    matchState = 4;
                                    tickPhase = 10;
                                    if (slots != null) {
                                        slots[slotIndex] = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        // Both timer codes act only in the two search states. They restart the
                        // clock and set the timer, to 5000 here and to 300000 for "#7172".
                        if (code.equals("#3739")) {
                            switch (gameState) {
                                case 13:
                                case 14:
                                    resetClock();
                                    setTimer(5000);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (code.equals("#7172")) {
                            switch (gameState) {
                                case 13:
                                case 14:
                                    resetClock();
                                    setTimer(300000);
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (code.equals("#6364")) {
                            // Toggles soundOn only. This code does not call applySound, unlike the
                            // progress restore.
                            soundOn = !soundOn;
                        }
                        if (code.equals("#3000")) {
                            // saveGame(-1) is the same call used for every settings save in this
                            // loop.
                            saveGame(-1);
                        }
                        if (code.equals("#4444")) {
                            // Tries to delete every record store of the suite. Each delete has its
                            // own try, so one failure does not stop the rest. The game then shuts
                            // down.
                            String[] storeNames = RecordStore.listRecordStores();
                            if (storeNames != null) {
                                for (int n = 0; n < storeNames.length; n++) {
                                    try {
                                        RecordStore.deleteRecordStore(storeNames[n]);
                                    } catch (Exception e) {}
                                }
                            }
                            muted = false;
                            shutdown();
                        }
                        if (code.equals("#7898") && (gameState == 13 || gameState == 14)) {
                            cheatMode = !cheatMode;
                        }
                        if (code.equals("#9719") && gameState == 13) {
                            // Sets itemTotal to the full itemOrder length and refills the list. It
                            // then recomputes whether a hint can be given and asks for the soft
                            // label to be refreshed.
                            itemTotal = this.itemOrder.length;
                            fillItems();
                            hintAvailable = canHint();
                            needsRedraw = true;
                        }
                        if (code.equals("#4687") && gameState == 13) {
                            // Restores the starting hint allowance and clears the count of hints
                            // taken this level.
                            hintsLeft = initialHints();
                            hintsTaken = 0;
                        }
                        if (code.equals("#4686") && gameState == 13) {
                            shuffleItems();
                            canHint();
                        }
                        if (code.equals("#1111")) {
                            settingFlag = !settingFlag;
                        }
                        if (code.equals("#2222")) {
                            debugOverlay = !debugOverlay;
                        }
                        if (code.equals("#7879") && gameState == 15) {
                            this.cardCheat = !this.cardCheat;
                        }
                        if (code.equals("#7778") && gameState == 15) {
                            pairsFound = 23;
                        }
                    } else {
                        // Option 1 toggles the memory readout. Both slots get the same value:
                        // "N/A" switches it on and null switches it off. While it is on, the
                        // pacing code replaces the text with live numbers every frame.
                        char[][] stats = this.debugStats;
                        char[] label;
                        if (stats[2] == null) {
                            label = "N/A".toCharArray();
                        } else {
                            label = null;
                        }
                        stats[1] = label;
                        stats[2] = label;
                    }
                } else {
                    // Option 0 toggles the frame rate readout the same way. "N/A" stays until the
                    // first full second has been counted.
                    char[][] stats = this.debugStats;
                    char[] label;
                    if (stats[0] != null) {
                        label = null;
                    } else {
                        label = "N/A".toCharArray();
                    }
                    stats[0] = label;
                }
                pendingCommand = -1;
            }
            synchronized (frameLock) {
                // The copy happens before aging, so this frame's key checks see the untouched
                // states.
                System.arraycopy(keyStates, 0, keySnapshot, 0, 23);
                for (int key = 0; key < 23; key++) {
                    // After copying, entries equal to 3 or 7 are cleared and every other non-zero
                    // entry gains bit 4. For example a 1 becomes 5, and a 3 becomes 0 in the next
                    // frame.
                    if (keyStates[key] != 7 && keyStates[key] != 3) {
                        if (keyStates[key] != 0) {
                            keyStates[key] |= 4;
                        }
                    } else {
                        keyStates[key] = 0;
                    }
                }
            }
            synchronized (this.lock) {
                try {
                    // Until isLoaded reports true, the frame runs loading steps instead of the
                    // state handler.
                    if (isLoaded()) {
                        // Counts down by one frame's 100 ms. A timer of 250 becomes 150, then 50,
                        // then -50, and closeMessage runs on that third frame.
                        if (messageTimer > 0) {
                            messageTimer -= 100;
                            if (messageTimer <= 0) {
                                closeMessage();
                            }
                        }
                        // Result of the state handler. 0 keeps the current state, and any other
                        // value is resolved and committed below.
                        int next;
                        decide: {
                            // A reset request is consumed once. In the three play states it skips
                            // the handler and goes to state 12. Elsewhere it only closes the
                            // message and the handler still runs this frame.
                            if (pendingReset) {
                                pendingReset = false;
                                switch (gameState) {
                                    case 13:
                                    case 14:
                                    case 15:
                                        next = 12;
                                        break decide;
                                    default:
                                        closeMessage();
                                        break;
                                }
                            }
                            stateSwitch: switch (gameState) {
                                case 1:
                                    {
                                        // Per-level arrays hold two entries. levelCount from the
                                        // progress record must not exceed 2, or the restore fails
                                        // and the progress defaults are put back.
                                        levelParams = new int[2];
                                        levelBests = new int[2];
                                        levelData = new byte[2][];
                                        levelMasks = new byte[2][];
                                        levelImages = new Image[2];
                                        newGame = true;
                                        levelExtras = new byte[2][];
                                        // The progress record stores exactly awards.length
                                        // booleans, so changing this size changes the record
                                        // layout.
                                        awards = new boolean[15];
                                        // menuTop is fixed at 28 here, before any record is read.
                                        menuTop = 28;
                                        // Defaults first: progress is reset and levels are cleared
                                        // before the records are read, so a missing or damaged
                                        // record leaves a fresh game.
                                        resetProgress();
                                        gameMode = 0;
                                        clearLevels();
                                        // The language resource is a flat list of name and code
                                        // pairs. With six strings, names come from indexes 0, 2
                                        // and 4 and codes from 1, 3 and 5. With an odd count the
                                        // last string is dropped.
                                        String[] langs = readStrings("/langs", "");
                                        if (langs != null) {
                                            int count = langs.length / 2;
                                            languageNames = new String[count];
                                            languageCodes = new String[count];
                                            for (int n = 0; n < count; n++) {
                                                languageNames[n] = langs[n << 1];
                                                languageCodes[n] = langs[(n << 1) + 1];
                                            }
                                        } else {
                                            // Without a language list there is one language whose
                                            // name and code are both an empty string.
                                            languageNames = languageCodes = new String[]{""};
                                        }
                                        if (!isMultiLanguage()) {
                                            // Single-language builds take the locale from the
                                            // UNITYLANGUAGE application property, trimmed, and use
                                            // an empty string when it is missing.
                                            if ((locale = ((MIDlet) DDW2.instance).getAppProperty("UNITYLANGUAGE")) != null) {
                                                locale = locale.trim();
                                            } else {
                                                locale = "";
                                            }
                                        }
                                        // Music starts off, so a missing settings record leaves it
                                        // off.
                                        setMusic(false);
                                        // Settings record "b": an int version that must be 20,
                                        // music flag, settingFlag, player name, language code,
                                        // then for each table every entry's score and name. A
                                        // record with any other version is ignored and the
                                        // defaults stay.
                                        byte[] settings = readRecord("b");
                                        if (settings != null) {
                                            ByteArrayInputStream stream = new ByteArrayInputStream(settings);
                                            DataInputStream in = new DataInputStream(stream);
                                            try {
                                                try {
                                                    if (in.readInt() == 20) {
                                                        setMusic(in.readBoolean());
                                                        settingFlag = in.readBoolean();
                                                        playerName = in.readUTF();
                                                        String language = in.readUTF();
                                                        // The language is matched by its stored code. An
                                                        // unknown code leaves the selection unchanged.
                                                        for (int n = 0; n < languageCodes.length; n++) {
                                                            if (languageCodes[n].equals(language)) {
                                                                selectLanguage(n);
                                                                break;
                                                            }
                                                        }
                                                        for (int table = 0; table < 2; table++) {
                                                            for (int n = 0; n < highScores.length; n++) {
                                                                highScores[table][n] = in.readInt();
                                                                highScoreNames[table][n] = in.readUTF();
                                                            }
                                                        }
                                                    }
                                                } catch (IOException e) {
                                                    // On a read failure the high scores and music are
                                                    // reset to defaults. The exception is then rethrown
                                                    // only so that the outer catch swallows it after the
                                                    // reset, and finally still closes the stream.
                                                    resetHighScores();
                                                    setMusic(false);
                                                    throw e;
                                                } catch (RuntimeException e) {
                                                    resetHighScores();
                                                    setMusic(false);
                                                    throw e;
                                                }
                                            } catch (Exception e) {
                                                // a damaged record leaves the defaults in place
                                            } finally {
                                                try {
                                                    in.close();
                                                } catch (Exception e) {}
                                            }
                                        }
                                        // Marks that the settings read has been attempted, whether
                                        // or not a record was found.
                                        settingsRead = true;
                                        // Progress record "a": the version must be 134, followed
                                        // by fields in exactly this order. The code that writes
                                        // the record must keep the same order, or every later
                                        // field is read from the wrong offset.
                                        byte[] progress = readRecord("a");
                                        if (progress != null) {
                                            ByteArrayInputStream stream = new ByteArrayInputStream(progress);
                                            DataInputStream in = new DataInputStream(stream);
                                            try {
                                                try {
                                                    if (in.readInt() == 134) {
                                                        levelRow = in.readInt();
                                                        savedState = in.readInt();
                                                        savedValue = in.readInt();
                                                        savedScore = in.readInt();
                                                        savedOption = in.readInt();
                                                        gameMode = in.readInt();
                                                        viewX = in.readInt();
                                                        viewY = in.readInt();
                                                        this.pointerX = in.readInt();
                                                        this.pointerY = in.readInt();
                                                        // Press and drag positions are not stored and always
                                                        // restart at zero.
                                                        dragX = 0;
                                                        dragY = 0;
                                                        pressX = 0;
                                                        pressY = 0;
                                                        for (int n = 0; n < awards.length; n++) {
                                                            awards[n] = in.readBoolean();
                                                        }
                                                        savedCounter = in.readInt();
                                                        // Restoring progress always turns sound on and
                                                        // applies it.
                                                        soundOn = true;
                                                        applySound();
                                                        newGame = in.readBoolean();
                                                        levelCount = in.readInt();
                                                        scoreTable = in.readInt();
                                                        // Each per-level array is read levelCount times. A
                                                        // count above the array length throws, and the catch
                                                        // below resets progress.
                                                        for (int n = 0; n < levelCount; n++) {
                                                            levelData[n] = readBytes(in);
                                                        }
                                                        for (int n = 0; n < levelCount; n++) {
                                                            levelMasks[n] = readBytes(in);
                                                        }
                                                        for (int n = 0; n < levelCount; n++) {
                                                            levelParams[n] = in.readInt();
                                                        }
                                                        for (int n = 0; n < levelCount; n++) {
                                                            levelBests[n] = in.readInt();
                                                        }
                                                        hintsLeft = in.readInt();
                                                        itemsFound = in.readInt();
                                                        missedTaps = in.readInt();
                                                        startTime = in.readInt();
                                                        for (int n = 0; n < levelCount; n++) {
                                                            levelExtras[n] = readBytes(in);
                                                        }
                                                        score = in.readInt();
                                                        savedTime = in.readInt();
                                                        // The spot flags restored here are kept by loading
                                                        // step 22, which only creates the array when it is
                                                        // null.
                                                        spotFound = readBytes(in);
                                                        this.foundSpots = in.readInt();
                                                        collectStreak = in.readInt();
                                                        collectScore = in.readInt();
                                                        // The spot score is shown through the time formatter
                                                        // at one thousand times its value. pairScore uses
                                                        // the same scaling.
                                                        setTimeText(formatTime(collectScore * 1000));
                                                        introScrollReset = in.readBoolean();
                                                        bonusCount = in.readInt();
                                                        hintsShown = in.readBoolean();
                                                        introShown = in.readBoolean();
                                                        helpShown = in.readBoolean();
                                                        storedCount = in.readInt();
                                                        tutorialShown = in.readBoolean();
                                                        storedMode = in.readInt();
                                                        noticeShown = in.readBoolean();
                                                        progressTable = readTable(in);
                                                        awardTable = readTable(in);
                                                        itemTable = readTable(in);
                                                        reminderShown = in.readBoolean();
                                                        optionTable = readTable(in);
                                                        extraData = readBytes(in);
                                                        // gameMode is read a second time here, and this
                                                        // value replaces the one read earlier in the record.
                                                        gameMode = in.readInt();
                                                        // The card arrays are created only when absent, so
                                                        // an existing grid is overwritten in place.
                                                        if (cardGrid == null) {
                                                            cardGrid = new byte[3][25];
                                                        }
                                                        if (slots == null) {
                                                            slots = new byte[3];
                                                        }
                                                        // Card-major order: for each of the 25 cards the
                                                        // three rows are read in turn, face, state, phase,
                                                        // giving 75 bytes.
                                                        for (int card = 0; card < 25; card++) {
                                                            for (int row = 0; row < 3; row++) {
                                                                cardGrid[row][card] = in.readByte();
                                                            }
                                                        }
                                                        for (int n = 0; n < 3; n++) {
                                                            slots[n] = in.readByte();
                                                        }
                                                        pairsFound = in.readInt();
                                                        pairScore = in.readInt();
                                                        missCount = in.readInt();
                                                        // The cursor and its previous cell start out equal,
                                                        // so no movement is pending after a restore.
                                                        previousCell = cursorCell = in.readInt();
                                                        matchState = in.readInt();
                                                    }
                                                } catch (IOException e) {
                                                    // A partial read would leave mixed old and new
                                                    // values, so progress, mode and levels are all reset
                                                    // before the exception is swallowed.
                                                    resetProgress();
                                                    gameMode = 0;
                                                    clearLevels();
                                                    throw e;
                                                } catch (RuntimeException e) {
                                                    resetProgress();
                                                    gameMode = 0;
                                                    clearLevels();
                                                    throw e;
                                                }
                                            } catch (Exception e) {
                                                // a damaged record leaves the defaults in place
                                            } finally {
                                                try {
                                                    in.close();
                                                } catch (Exception e) {}
                                            }
                                        }
                                        // Marks that the progress read has been attempted, whether
                                        // or not a record was found.
                                        progressRead = true;
                                        // Saves once, then probes with loadEnabled false.
                                        // firstLaunch is true when that probe reports failure. The
                                        // load is then repeated with loading enabled.
                                        saveGame(-1);
                                        loadEnabled = false;
                                        firstLaunch = !loadGame(-1);
                                        loadEnabled = true;
                                        loadGame(-1);
                                        // A language choice of 255 means none has been made. Only
                                        // multi-language builds turn that into a request to ask
                                        // the player.
                                        boolean noLanguage = languageChoice == 255;
                                        if (isMultiLanguage()) {
                                            this.askLanguage = noLanguage;
                                        }
                                        loadStrings();
                                        // Both fonts are loaded after loadStrings. The large font
                                        // is the default for text.
                                        smallFont = loadFont(1);
                                        largeFont = loadFont(0);
                                        setFonts(largeFont, smallFont);
                                        textFont = largeFont;
                                        int count = soundCount;
                                        // Sound slots are sized from soundCount, and -1 marks that
                                        // nothing is playing.
                                        sounds = new Sound[count];
                                        soundStates = new byte[count];
                                        currentSound = -1;
                                        addCheat("#6364");
                                        addCheat("#3738");
                                        addCheat("#3739");
                                        addCheat("#7172");
                                        addCheat("#3000");
                                        addCheat("#4444");
                                        addCheat("#7898");
                                        addCheat("#9719");
                                        addCheat("#4686");
                                        addCheat("#4687");
                                        addCheat("#1111");
                                        // 60 resolves to 55, the splash state, once this handler
                                        // returns.
                                        next = 60;
                                        addCheat("#2222");
                                        addCheat("#7879");
                                        addCheat("#7778");
                                        // showScreen(1) is called here, before the state change to
                                        // the splash.
                                        showScreen(1);
                                        break;
                                    }
                                // One shared handler serves every menu-like state. menuFlags
                                // selects its behaviour: bit 4 or 8 means text entry, bit 0x10 a
                                // horizontal list with per-entry enabling, and bits 1 to 4 allow
                                // selection without that check.
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 12:
                                case 17:
                                case 18:
                                case 23:
                                case 26:
                                case 53:
                                case 57:
                                case 68:
                                case 69:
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
                                case 113:
                                    {
                                        boolean firePressed = false;
                                        if (fireSelects) {
                                            // && binds tighter than ||, so key 14 always counts as
                                            // fire. Key 5 counts only when bit 4 is clear, which
                                            // keeps it free to type in that entry mode.
                                            firePressed = isKeyPressed(14) || isKeyPressed(5) && (menuFlags & 4) == 0;
                                        }
                                        // Selection needs the select key or fire, a selectable
                                        // entry and a visible select label. In a horizontal list
                                        // the entry must also be marked enabled in entryEnabled.
                                        if ((isKeyPressed(21) || firePressed)
                                                && ((menuFlags & 7) != 0 || (menuFlags & 0x10) != 0 && entryEnabled[menuSelection] != 0)
                                                && selectLabel != null) {
                                            selectEntry(menuSelection);
                                        }
                                        // Back key 22 leaves the menu only outside text entry and
                                        // only when a back label is shown. In text entry the same
                                        // key deletes characters instead.
                                        if ((menuFlags & 0xc) == 0 && isKeyPressed(22) && backLabel != null) {
                                            selectEntry(-1);
                                        }
                                        // Up and down keys move the selection only in vertical
                                        // lists, while left and right keys move it only in
                                        // horizontal lists, by one step each way.
                                        if ((isKeyPressed(16) || isKeyPressed(8)) && (menuFlags & 0x10) == 0) {
                                            moveSelection(1);
                                        }
                                        if ((isKeyPressed(15) || isKeyPressed(2)) && (menuFlags & 0x10) == 0) {
                                            moveSelection(-1);
                                        }
                                        if ((isKeyPressed(18) || isKeyPressed(6)) && (menuFlags & 0x10) != 0) {
                                            moveSelection(1);
                                        }
                                        if ((isKeyPressed(17) || isKeyPressed(4)) && (menuFlags & 0x10) != 0) {
                                            moveSelection(-1);
                                        }
                                        // text entry: keys cycle through their characters
                                        if ((menuFlags & 0xc) != 0) {
                                            // Set when any editing key acts this frame, which
                                            // restarts the one-second commit timer.
                                            boolean typed = false;
                                            if (isKeyPressed(10)) {
                                                // Key 10 flips upper case for later characters and
                                                // does not change ones already typed.
                                                upperCase = !upperCase;
                                            }
                                            if (isKeyPressed(22)) {
                                                // With text present one character is removed and
                                                // inputFull is cleared so typing can resume. With no
                                                // text the back action leaves the entry.
                                                if (inputLength() > 0) {
                                                    inputFull = false;
                                                    deleteChar();
                                                } else {
                                                    selectEntry(-1);
                                                }
                                                lastKeyGroup = -1;
                                                typed = true;
                                            }
                                            // Multi-tap: with keyChars "abc", the first press
                                            // inserts 'a'. Pressing the same key again within the
                                            // timeout sets charIndex to 1 and replaces it with
                                            // 'b', then 'c', and a fourth press wraps to 'a'
                                            // through the modulo.
                                            for (int group = 0; group < charKeys.length; group++) {
                                                if (isKeyPressed(charKeys[group])) {
                                                    if (keyChars[group].length() > 0) {
                                                        if (group == lastKeyGroup) {
                                                            if (!inputFull) {
                                                                charIndex = (charIndex + 1) % keyChars[group].length();
                                                                deleteChar();
                                                                insertChar(keyChars[group].charAt(charIndex));
                                                            }
                                                        } else {
                                                            charIndex = 0;
                                                            // New characters are inserted only below eight
                                                            // characters. Cycling replaces the last character
                                                            // and so never grows the text.
                                                            if (inputLength() < 8) {
                                                                insertChar(keyChars[group].charAt(0));
                                                            }
                                                        }
                                                        // Keys with one character, or none, clear
                                                        // lastKeyGroup, so the next press of the same key
                                                        // appends another character.
                                                        if (keyChars[group].length() > 1) {
                                                            lastKeyGroup = group;
                                                        } else {
                                                            lastKeyGroup = -1;
                                                        }
                                                    }
                                                    typed = true;
                                                }
                                            }
                                            if (typed) {
                                                refreshInput();
                                                updateCaret();
                                                // One second after the last keystroke the current
                                                // character is committed.
                                                charTimeout = frameTime + 1000;
                                            }
                                            // On timeout the next press starts a new character. At
                                            // eight characters inputFull is set, which also stops
                                            // cycling the last one.
                                            if (frameTime > charTimeout) {
                                                lastKeyGroup = -1;
                                                charIndex = 0;
                                                if (inputLength() >= 8) {
                                                    inputFull = true;
                                                }
                                                inputCommitted = true;
                                            }
                                        }
                                        // Checked before the timer, so selectEntry(-2) runs on the
                                        // frame after confirmTime passes, not on the same frame.
                                        if (confirmPending) {
                                            selectEntry(-2);
                                            confirmPending = false;
                                        }
                                        if (confirmTime > -1 && confirmTime < frameTime) {
                                            confirmPending = true;
                                            confirmTime = -1;
                                        }
                                        if (this.resultPending) {
                                            // Only the low 16 bits of the result become the next
                                            // state.
                                            next = pollResult() & 0xffff;
                                            break;
                                        }
                                        next = 0;
                                        break;
                                    }
                                // Hidden-item round. Back key 22 leads to state 12 through the
                                // fallback below the block. With the menu open, keys go to
                                // handleMenuKey instead of the play logic.
                                case 13:
                                    // The clock and elapsed both advance by one frame's 100 ms
                                    // before the back key is checked.
                                    advanceClock(100);
                                    elapsed += 100;
                                    if (!isKeyPressed(22)) {
                                        if (!menuOpen) {
                                            if (!isBusy()) {
                                                // Any scrollable direction forces a full repaint
                                                // every frame.
                                                if (canMoveUp() || canMoveLeft() || canMoveDown() || canMoveRight()) {
                                                    repaintAll = true;
                                                }
                                                updateTimer(100);
                                                // the hint arrow flies towards the item, then turns into stars
                                                if (hintActive) {
                                                    // oldTime is one more than the remaining time before
                                                    // this frame's decrement, so newTime is always
                                                    // smaller. The distance therefore shrinks every
                                                    // frame and integer truncation finally makes it
                                                    // zero, which is what lets the arrival test succeed.
                                                    int oldTime = this.hintTime + 1;
                                                    this.hintTime = Math.max(1, this.hintTime - 100);
                                                    int newTime = this.hintTime;
                                                    int oldX = this.hintX;
                                                    int oldY = this.hintY;
                                                    if (!hintArrived) {
                                                        // On arrival the arrow gives way to the stars image
                                                        // when there is one, centred on the item, and both
                                                        // the old and the new rectangles are repainted.
                                                        if (this.hintX == hintTargetX && this.hintY == hintTargetY) {
                                                            this.hintY += hintImageHeight() >> 1;
                                                            cursorImage = null;
                                                            hintFrameWidth = tileMap.cellWidth;
                                                            frameTimer = 3;
                                                            if (starsImage != null) {
                                                                cursorImage = starsImage;
                                                                this.hintX += hintOffsetX - (hintFrameWidth >> 1);
                                                                this.hintY -= starsImage.getHeight() >> 1;
                                                            }
                                                            repaintArea(this.hintX, this.hintY, this.hintX + hintImageWidth(), this.hintY + hintImageHeight());
                                                            repaintArea(oldX, oldY, oldX + hintImageWidth(), oldY + hintImageHeight());
                                                            hintArrived = true;
                                                        } else {
                                                            Math.abs(((int) System.currentTimeMillis() & 0x7ff) - 1024);
                                                            // With the arrow 300 pixels from its target and
                                                            // hintTime 1500, it moves to 300 * 1400 / 1501 =
                                                            // 279. When hintTime is 100 the new time is 1, so
                                                            // the remaining distance falls to under 1% of what
                                                            // it was.
                                                            this.hintX = hintTargetX + (this.hintX - hintTargetX) * newTime / oldTime;
                                                            this.hintY = hintTargetY + (this.hintY - hintTargetY) * newTime / oldTime;
                                                            if (oldX != this.hintX || oldY != this.hintY) {
                                                                repaintArea(oldX, oldY, oldX + hintImageWidth(), oldY + hintImageHeight());
                                                            }
                                                        }
                                                    } else if (frameTimer <= 0) {
                                                        // frameTimer counts 3, 2, 1, 0 over frames, so the
                                                        // star frame advances every fourth frame, about
                                                        // every 400 ms.
                                                        frameTimer = 3;
                                                        starFrame++;
                                                        // Wraps to the first star frame once the frame's
                                                        // left edge would pass the image width.
                                                        if (starFrame * tileMap.cellWidth > starsImage.getWidth()) {
                                                            starFrame = 0;
                                                        }
                                                        repaintArea(oldX, oldY, oldX + hintImageWidth(), oldY + hintImageHeight());
                                                    } else {
                                                        frameTimer--;
                                                    }
                                                }
                                                updateEffects(100);
                                                // The round ends when no item is wanted, time has
                                                // run out or isGameOver reports true. 85 then
                                                // resolves to the main menu state.
                                                if (this.itemCount == 0 || remainingTime() == 0 || isGameOver()) {
                                                    next = 85;
                                                    break;
                                                }
                                                applyKey(currentKey());
                                                // Set by state 84 only while hints remain. One hint
                                                // is spent here and the arrow is launched.
                                                if (hintRequested) {
                                                    hintsLeft--;
                                                    hintsTaken++;
                                                    hintsUsed++;
                                                    repaintArea(this.hintX, this.hintY, this.hintX + hintImageWidth(), this.hintY + hintImageHeight());
                                                    // Seeded with the frame time. The unsigned shift
                                                    // makes the value non-negative, so the modulo picks
                                                    // an index among the wanted items only.
                                                    Random random = new Random(frameTime);
                                                    byte item = this.itemOrder[(random.nextInt() >>> 1) % this.itemCount];
                                                    int tile = itemTiles.tileAt(0, item);
                                                    int[] hidden = this.layerHidden;
                                                    // The first visible layer cell whose tile equals the
                                                    // item's first tile becomes the target. If no cell
                                                    // matches, the target from the last hint is kept.
                                                    search: for (int layer = 0; layer < hidden.length; layer++) {
                                                        if (hidden[layer] == 0) {
                                                            Sprite map = layers[layer];
                                                            int cols = map.cols;
                                                            int rows = map.rows;
                                                            for (int row = 0; row != rows; row++) {
                                                                for (int col = 0; col != cols; col++) {
                                                                    if (map.tileAt(col, row) == tile) {
                                                                        int[] bounds = tileMap.cellBounds(col, row, layer);
                                                                        // + binds tighter than >>, so this is the midpoint
                                                                        // of the cell's left and right edges. The next line
                                                                        // does the same with the top and bottom edges.
                                                                        hintTargetX = bounds[0] + bounds[2] >> 1;
                                                                        hintTargetY = bounds[1] + bounds[3] >> 1;
                                                                        break search;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    starFrame = 0;
                                                    if (starsImage != null) {
                                                        starsImage.getWidth();
                                                    }
                                                    hintArrived = false;
                                                    int startOffset;
                                                    int dropY;
                                                    if (hintTargetX >= tileMap.rows >> 1) {
                                                        // The left arrow starts at x 4 plus one arrow width,
                                                        // and its target is moved one width left so the
                                                        // image ends beside the item. The right arrow starts
                                                        // one width left of x 116.
                                                        cursorImage = hintArrowLeft;
                                                        hintStartX = 4;
                                                        startOffset = hintImageWidth();
                                                        dropY = hintImageHeight() + 10;
                                                        hintTargetX -= hintImageWidth();
                                                        hintOffsetX = hintImageWidth();
                                                    } else {
                                                        cursorImage = hintArrowRight;
                                                        hintStartX = 116;
                                                        startOffset = -hintImageWidth();
                                                        dropY = hintImageHeight() + 10;
                                                        hintOffsetX = 0;
                                                    }
                                                    hintFrameWidth = hintImageWidth();
                                                    hintTargetY -= hintImageHeight() >> 1;
                                                    // The start height is counted from the top of the
                                                    // view, and the arrow begins one image height plus
                                                    // 10 pixels below it.
                                                    hintBaseY = viewTop + 5;
                                                    this.hintX = hintStartX + viewX + startOffset;
                                                    this.hintY = hintBaseY + viewY - viewTop + dropY;
                                                    // Flight time in milliseconds, about 15 frames.
                                                    this.hintTime = 1500;
                                                    hintRequested = false;
                                                    hintActive = true;
                                                    repaintAll = true;
                                                }
                                                // The select key rotates the wanted items when a
                                                // hint is available.
                                                if (hintAvailable && isKeyPressed(21)) {
                                                    // rotate the list of wanted items
                                                    for (int step = 0; step <= rotateSteps; step++) {
                                                        // Each pass bubbles the first wanted item to the end
                                                        // of the wanted part: with four wanted items
                                                        // [a,b,c,d] one pass gives [b,c,d,a]. The loop runs
                                                        // rotateSteps + 1 passes.
                                                        int n = 0;
                                                        while (true) {
                                                            int current = n;
                                                            if (current >= this.itemCount - 1) {
                                                                break;
                                                            }
                                                            byte item = this.itemOrder[current];
                                                            n = current + 1;
                                                            this.itemOrder[current] = this.itemOrder[n];
                                                            this.itemOrder[n] = item;
                                                        }
                                                    }
                                                    // The soft label is refreshed only when hint
                                                    // availability actually changes.
                                                    boolean hintPossible = canHint();
                                                    if (hintAvailable != hintPossible) {
                                                        needsRedraw = true;
                                                        hintAvailable = hintPossible;
                                                    }
                                                } else if (isKeyPressed(14) || isKeyPressed(5)) {
                                                    // A tap cancels any running hint animation first.
                                                    hintActive = false;
                                                    repaintArea(this.hintX, this.hintY, this.hintX + hintImageWidth(), this.hintY + hintImageHeight());
                                                    cursorImage = null;
                                                    hintArrived = false;
                                                    Sprite map = tileMap;
                                                    int tapX = this.pointerX;
                                                    int tapY = this.pointerY;
                                                    int cellW = tileMap.cellWidth;
                                                    int layer = 0;
                                                    // The hit area is a box ending at the pointer. Its
                                                    // width and height are the cell width divided by
                                                    // hitDivX and by hitDivY.
                                                    int[] area = Sprite.boundsOf(tapX - cellW / hitDivX, tapY - cellW / hitDivY, tapX, tapY);
                                                    // These are the cells the box covers, with the right
                                                    // and bottom edges exclusive. With 16-pixel cells
                                                    // and x from 20 to 36, columns 1 and 2 are checked.
                                                    int firstCol = area[0] / map.cellWidth;
                                                    int lastCol = (area[2] - 1) / map.cellWidth;
                                                    int firstRow = area[1] / map.cellHeight;
                                                    int lastRow = (area[3] - 1) / map.cellHeight;
                                                    int[] hidden = this.layerHidden;
                                                    boolean hit;
                                                    scan: while (true) {
                                                        if (layer >= hidden.length) {
                                                            hit = false;
                                                            break;
                                                        }
                                                        // Hidden layers are skipped, so only visible cells
                                                        // can be tapped.
                                                        if (hidden[layer] == 0) {
                                                            Sprite layerMap = layers[layer];
                                                            for (int row = firstRow; row <= lastRow; row++) {
                                                                for (int col = firstCol; col <= lastCol; col++) {
                                                                    int tile = layerMap.tileAt(col, row);
                                                                    byte[] items = this.itemOrder;
                                                                    int count = this.itemCount;
                                                                    int found;
                                                                    lookup: {
                                                                        // Tile 0 never matches. Otherwise found becomes the
                                                                        // position, among the wanted items, of the first
                                                                        // item that has this tile in any of its frame
                                                                        // columns, or -1.
                                                                        if (tile != 0) {
                                                                            found = 0;
                                                                            int tileCols = itemTiles.cols;
                                                                            for (; found < count; found++) {
                                                                                byte item = items[found];
                                                                                for (int frame = 0; frame < tileCols; frame++) {
                                                                                    if (itemTiles.tileAt(frame, item) == tile) {
                                                                                        break lookup;
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                        found = -1;
                                                                    }
                                                                    if (found != -1) {
                                                                        int[] cell = tileMap.cellBounds(col, row, layer);
                                                                        // The strict comparisons mean that boxes which only
                                                                        // touch at an edge do not overlap.
                                                                        boolean overlaps = area[0] < cell[2] && area[2] > cell[0]
                                                                                && area[1] < cell[3] && area[3] > cell[1];
                                                                        if (overlaps) {
                                                                            if (found != -1) {
                                                                                // A hit shrinks the wanted count and fills the
                                                                                // found-item popup with the item's icon and its
                                                                                // name, wrapped to 128 pixels.
                                                                                this.itemCount--;
                                                                                setItemCount(this.itemCount);
                                                                                itemsFound++;
                                                                                Sprite icons = itemIcons[0];
                                                                                int icon = itemTiles.tileAt(0, this.itemOrder[found]) - 1;
                                                                                String name = itemNames[this.itemOrder[found]];
                                                                                foundTimer = 0;
                                                                                foundIcons = icons;
                                                                                foundIconIndex = icon;
                                                                                foundText = wrapText(largeFont, name.toCharArray(), 128, null);
                                                                                // move the found item behind the ones still wanted
                                                                                if (found != this.itemCount) {
                                                                                    // With [a,b,c,d] and b found, the count drops to 3.
                                                                                    // c and d shift left and b goes to index 3, giving
                                                                                    // [a,c,d,b]. When the last wanted item is found it
                                                                                    // is already in place.
                                                                                    byte item = this.itemOrder[found];
                                                                                    System.arraycopy(this.itemOrder, found + 1, this.itemOrder,
                                                                                            found, this.itemCount - found);
                                                                                    this.itemOrder[this.itemCount] = item;
                                                                                }
                                                                                // Marks the item ids between the new and the old
                                                                                // count, which is the one just found.
                                                                                markItems(this.itemOrder, this.itemCount, this.itemCount + 1);
                                                                                updateItemIcons(this.itemOrder);
                                                                            }
                                                                            boolean hintPossible = canHint();
                                                                            if (hintAvailable != hintPossible) {
                                                                                needsRedraw = true;
                                                                                hintAvailable = hintPossible;
                                                                            }
                                                                            hit = true;
                                                                            break scan;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        layer++;
                                                    }
                                                    if (!hit) {
                                                        // A miss at the same position as the last miss is
                                                        // ignored, so holding the pointer still does not
                                                        // pile up misses.
                                                        int missX = this.pointerX;
                                                        int missY = this.pointerY;
                                                        if (lastTapX != missX || lastTapY != missY) {
                                                            missedTaps++;
                                                            lastTapX = missX;
                                                            lastTapY = missY;
                                                            // More than 2200 ms since the last counted miss
                                                            // starts a new streak. Before that, a first find
                                                            // with one miss unlocks award 30, and otherwise at
                                                            // least two misses unlock award 34.
                                                            if (elapsed - lastTapTime > 2200) {
                                                                if (isAwardLocked(30) && itemsFound >= 1 && missedTaps >= 1) {
                                                                    unlockAward(30);
                                                                    storeAwards();
                                                                } else if (isAwardLocked(34) && itemsFound >= 1 && missedTaps >= 2) {
                                                                    unlockAward(34);
                                                                    storeAwards();
                                                                }
                                                                tapStreak = 1;
                                                                elapsed = 0;
                                                                lastTapTime = 0;
                                                            } else {
                                                                // rapid random tapping costs time
                                                                tapStreak++;
                                                                // Misses at elapsed 0, 800 and 1500 each come within
                                                                // 2200 ms of the one before. The third brings the
                                                                // streak to 3 and cuts 30000 from the deadline, and
                                                                // every further quick miss cuts it again.
                                                                lastTapTime = elapsed;
                                                                if (tapStreak >= 3) {
                                                                    setDeadline(getDeadline() - 30000);
                                                                    if (isAwardLocked(28)) {
                                                                        unlockAward(28);
                                                                        storeAwards();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // A miss ends the hit streak, keeping the best so
                                                        // far. It also clears the found-item popup before
                                                        // the miss marker is shown.
                                                        bestStreak = Math.max(hitStreak, bestStreak);
                                                        hitStreak = 0;
                                                        foundFade = 0;
                                                        foundBlink = 0;
                                                        foundIcons = null;
                                                        foundIconIndex = 0;
                                                        foundText = null;
                                                        showMiss(this, this.pointerX, this.pointerY);
                                                    } else {
                                                        // A hit clears the remembered miss position and the
                                                        // tapping streak, so the next miss always counts.
                                                        lastTapX = -1;
                                                        lastTapY = -1;
                                                        tapStreak = 0;
                                                        hitStreak++;
                                                        onHit();
                                                    }
                                                } else if (isKeyPressed(21)) {}
                                            }
                                        } else {
                                            // With the menu open, every key from 0 to 20 that is
                                            // reported pressed goes to the menu handler.
                                            int key = 0;
                                            applyKey(currentKey());
                                            for (; key < 21; key++) {
                                                if (isKeyPressed(key)) {
                                                    handleMenuKey(key);
                                                }
                                            }
                                            if (!isKeyPressed(21)) {}
                                        }
                                        // The select label shows the hint text only while a hint
                                        // is available and the menu is closed.
                                        if (needsRedraw) {
                                            if (hintAvailable && !menuOpen) {
                                                selectIcon = null;
                                                selectLabel = texts[21];
                                            } else {
                                                selectIcon = null;
                                                selectLabel = null;
                                            }
                                            repaintAll = true;
                                            needsRedraw = false;
                                        }
                                        next = 0;
                                        break;
                                    }
                                    // Reached only when the back key is reported pressed, and it
                                    // leads to state 12.
                                    next = 12;
                                    break;
                                // Spot round. It ends through 86 when isGameOver reports true or
                                // every spot is found, and back key 22 leads to state 12.
                                case 14:
                                    if (!isKeyPressed(22)) {
                                        if (!menuOpen) {
                                            updateTimer(100);
                                            updateEffects(100);
                                            if (isGameOver()) {
                                                next = 86;
                                                break;
                                            }
                                            applyKey(currentKey());
                                            if (this.foundSpots == spotMasks.length) {
                                                next = 86;
                                                break;
                                            }
                                            if (isKeyPressed(14) || isKeyPressed(5)) {
                                                // Unfound spots are tested in order and the first
                                                // one under the pointer is taken, so one tap finds
                                                // at most one spot.
                                                int spot = 0;
                                                int total = spotFound.length;
                                                boolean hit;
                                                while (true) {
                                                    if (spot >= total) {
                                                        hit = false;
                                                        break;
                                                    }
                                                    if (spotFound[spot] == 0) {
                                                        byte col = spotCols[spot];
                                                        byte row = spotRows[spot];
                                                        int cellW = tileMap.cellWidth;
                                                        int spotX = col * cellW;
                                                        int cellH = tileMap.cellHeight;
                                                        int spotY = row * cellH;
                                                        // A spot covers one cell with the right and bottom
                                                        // edges exclusive. Spot column 3 with 16-pixel cells
                                                        // covers x from 48 to 63.
                                                        if (this.pointerX >= spotX && this.pointerY >= spotY && this.pointerX < spotX + cellW
                                                                && this.pointerY < spotY + cellH) {
                                                            spotFound[spot] = 1;
                                                            this.foundSpots++;
                                                            // Award 33 is unlocked on the first spot found.
                                                            if (this.foundSpots == 1 && isAwardLocked(33)) {
                                                                unlockAward(33);
                                                                storeAwards();
                                                            }
                                                            hit = true;
                                                            // The status shows found and total, such as "3/10".
                                                            setStatus("" + this.foundSpots + "/" + total);
                                                            repaintArea(spotX, spotY, spotX + cellW, spotY + cellH);
                                                            break;
                                                        }
                                                    }
                                                    spot++;
                                                }
                                                if (!hit) {
                                                    if (collectStreak != 0) {
                                                        collectStreak = 0;
                                                    }
                                                } else {
                                                    // Consecutive hits add 1, 2, 3 and so on, so three
                                                    // hits in a row give 6 points. A miss sets the
                                                    // streak back to 0.
                                                    collectScore += ++collectStreak;
                                                    setTimeText(formatTime(collectScore * 1000));
                                                    onHit();
                                                }
                                            } else if (isKeyPressed(21)) {}
                                        } else {
                                            applyKey(currentKey());
                                            for (int key = 0; key < 21; key++) {
                                                if (isKeyPressed(key)) {
                                                    handleMenuKey(key);
                                                }
                                            }
                                            if (!isKeyPressed(21)) {}
                                        }
                                        next = 0;
                                        break;
                                    }
                                    next = 12;
                                    break;
                                // Card round. matchState 0 waits for picks, 1 waits to judge two
                                // cards, 2 waits for the turn-down or the fade, 3 waits for a card
                                // choice and 4 ends the round.
                                case 15:
                                    if (!isKeyPressed(22)) {
                                        // Cycles from 0 to 99. Fading cards advance only on even
                                        // values, so every other frame.
                                        tickPhase = (tickPhase + 1) % 100;
                                        if (matchState != 4) {
                                            if (matchState != 1) {
                                                if (!menuOpen) {
                                                    // Every cursor move clears the old highlight and
                                                    // remembers the old cell before the movement
                                                    // animation starts.
                                                    if (isKeyPressed(18) || isKeyPressed(6)) {
                                                        clearHighlight();
                                                        previousCell = cursorCell;
                                                        moveCursorColumn(1);
                                                        startCursorMove();
                                                    } else if (isKeyPressed(17) || isKeyPressed(4)) {
                                                        clearHighlight();
                                                        previousCell = cursorCell;
                                                        moveCursorColumn(-1);
                                                        startCursorMove();
                                                    } else if (isKeyPressed(15) || isKeyPressed(2)) {
                                                        clearHighlight();
                                                        previousCell = cursorCell;
                                                        moveCursorUp();
                                                        startCursorMove();
                                                    } else if (isKeyPressed(16) || isKeyPressed(8)) {
                                                        clearHighlight();
                                                        previousCell = cursorCell;
                                                        moveCursorDown();
                                                        startCursorMove();
                                                    } else if (isKeyPressed(1)) {
                                                        clearHighlight();
                                                        previousCell = cursorCell;
                                                        moveCursorColumn(-1);
                                                        moveCursorUp();
                                                        startCursorMove();
                                                    } else if (isKeyPressed(3)) {
                                                        clearHighlight();
                                                        previousCell = cursorCell;
                                                        moveCursorColumn(1);
                                                        moveCursorUp();
                                                        startCursorMove();
                                                    } else if (isKeyPressed(7)) {
                                                        clearHighlight();
                                                        previousCell = cursorCell;
                                                        moveCursorColumn(-1);
                                                        moveCursorDown();
                                                        startCursorMove();
                                                    } else if (isKeyPressed(9)) {
                                                        clearHighlight();
                                                        previousCell = cursorCell;
                                                        moveCursorColumn(1);
                                                        moveCursorDown();
                                                        startCursorMove();
                                                    } else if (isKeyPressed(14) || isKeyPressed(5)) {
                                                        switch (matchState) {
                                                            case 0:
                                                                // A card can be turned only while the cursor is
                                                                // still, when its state is 1 and no second card is
                                                                // chosen.
                                                                if (!this.cursorMoving && cardGrid[1][cursorCell] == 1 && secondPick == -1) {
                                                                    cardGrid[1][cursorCell] = 4;
                                                                    cardGrid[2][cursorCell] = 0;
                                                                    // With a first card already chosen this one becomes
                                                                    // the second. Unless either of them has face value
                                                                    // 12 the pick is complete.
                                                                    if (this.firstPick != -1) {
                                                                        secondPick = cursorCell;
                                                                        if (cardGrid[0][secondPick] != 12 && cardGrid[0][this.firstPick] != 12) {
                                                                            break;
                                                                        }
                                                                        // card 12 is a joker: its partner is turned over with it
                                                                        for (int card = 0; card < 25; card++) {
                                                                            // The first other card whose face equals either
                                                                            // chosen face is turned up too. If the second card
                                                                            // is the joker, the joker moves to extraPick and the
                                                                            // found card takes its place as second; otherwise
                                                                            // the same happens to the first card.
                                                                            if (card != this.firstPick && card != secondPick
                                                                                    && (cardGrid[0][secondPick] == cardGrid[0][card]
                                                                                    || cardGrid[0][this.firstPick] == cardGrid[0][card])) {
                                                                                if (cardGrid[0][secondPick] == 12) {
                                                                                    extraPick = secondPick;
                                                                                    secondPick = card;
                                                                                } else {
                                                                                    extraPick = this.firstPick;
                                                                                    this.firstPick = card;
                                                                                }
                                                                                cardGrid[1][card] = 4;
                                                                                cardGrid[2][card] = 0;
                                                                                break;
                                                                            }
                                                                        }
                                                                        break;
                                                                    }
                                                                    // The first card of a pair only records its index.
                                                                    this.firstPick = cursorCell;
                                                                }
                                                                break;
                                                            case 3:
                                                                // Cell 12 is never chosen. On any other cell the
                                                                // face value is copied into slots[slotIndex] and
                                                                // matchState becomes 4.
                                                                if (cursorCell != 12) {
                                                                    slots[slotIndex] = cardGrid[0][cursorCell];
                                                                    repaintAll = true;
                                                                    matchState = 4;
                                                                    byte card = cardGrid[0][cursorCell];
                                                                    int textIndex = -1 + slotIndex;
                                                                    String text = texts[textIndex];
                                                                    int length = ((Object[]) null).length;
                                                                    next = 0;
                                                                    foundTimer = 0;
                                                                    foundIconIndex = card;
                                                                    break stateSwitch;
                                                                }
                                                                next = 0;
                                                                break stateSwitch;
                                                            default:
                                                                break;
                                                        }
                                                    } else if (isKeyPressed(21)) {}
                                                } else {
                                                    // With the menu open, keys go to the menu handler
                                                    // while the card animations below keep running.
                                                    for (int key = 0; key < 21; key++) {
                                                        if (isKeyPressed(key)) {
                                                            handleMenuKey(key);
                                                        }
                                                    }
                                                    if (!isKeyPressed(21)) {}
                                                }
                                            }
                                            // card states: 4 turning up, 7 turning down, 8 matched and fading
                                            for (int card = 0; card < 25; card++) {
                                                // Turning up takes four frames. Once the second card
                                                // is face up (state 2), judging starts and the time
                                                // is stamped.
                                                if (cardGrid[1][card] == 4) {
                                                    cardGrid[2][card]++;
                                                    if (cardGrid[2][card] >= 4) {
                                                        cardGrid[2][card] = 0;
                                                        cardGrid[1][card] = 2;
                                                        if (secondPick != -1) {
                                                            matchState = 1;
                                                            flipStartTime = System.currentTimeMillis();
                                                        }
                                                    }
                                                }
                                                // Turning down counts the phase to -4. The card then
                                                // returns to state 0, or to 1 when the cursor is on
                                                // it, and picking resumes.
                                                if (cardGrid[1][card] == 7) {
                                                    cardGrid[2][card]--;
                                                    if (cardGrid[2][card] <= -4) {
                                                        cardGrid[2][card] = 0;
                                                        cardGrid[1][card] = 0;
                                                        if (card == cursorCell) {
                                                            cardGrid[1][card] = 1;
                                                        }
                                                        matchState = 0;
                                                    }
                                                }
                                                // A fade takes six steps on even ticks, about 12
                                                // frames. Each card that finishes becomes state 3
                                                // and adds one to pairsFound, so a matched pair adds
                                                // two.
                                                if (cardGrid[1][card] == 8 && tickPhase % 2 == 0) {
                                                    cardGrid[2][card]++;
                                                    if (cardGrid[2][card] >= 6) {
                                                        cardGrid[2][card] = 0;
                                                        cardGrid[1][card] = 3;
                                                        pairsFound++;
                                                        matchState = 0;
                                                        if (pairsFound == 25) {
                                                            matchState = 3;
                                                            setResultMode(2);
                                                            unlockAward(awardId);
                                                        }
                                                        storeAwards();
                                                    }
                                                }
                                            }
                                            // The cursor glides by stepX and stepY for moveSteps
                                            // frames.
                                            if (this.cursorMoving) {
                                                moveTick++;
                                                cursorX += stepX;
                                                cursorY += stepY;
                                                // The highlight moves at the halfway frame. With
                                                // four steps it moves at tick 2 and the move ends at
                                                // tick 4; with one step both happen at tick 1.
                                                if (moveTick == moveSteps >> 1 || moveSteps == 1) {
                                                    clearHighlight();
                                                    if (cardGrid[1][cursorCell] == 0) {
                                                        cardGrid[1][cursorCell] = 1;
                                                    }
                                                }
                                                if (moveTick >= moveSteps) {
                                                    this.cursorMoving = false;
                                                    finishCursorMove();
                                                }
                                            }
                                            switch (matchState) {
                                                case 0:
                                                    // While idle, 24 finished cards also end the round,
                                                    // as 25 do during a fade.
                                                    if (pairsFound == 24) {
                                                        matchState = 3;
                                                        setResultMode(2);
                                                        unlockAward(awardId);
                                                        storeAwards();
                                                    }
                                                    break;
                                                case 1:
                                                    // both cards stay visible for a second before they are judged
                                                    if (System.currentTimeMillis() - flipStartTime > 1000) {
                                                        // A match marks both cards, and any joker card, as
                                                        // fading and adds 10 points. A mismatch marks both
                                                        // as turning down, counts a miss and takes one
                                                        // point, but the score never falls below 0.
                                                        if (cardGrid[0][this.firstPick] == cardGrid[0][secondPick]) {
                                                            byte[] states = cardGrid[1];
                                                            int first = this.firstPick;
                                                            cardGrid[1][secondPick] = 8;
                                                            states[first] = 8;
                                                            pairScore += 10;
                                                            if (extraPick != -1) {
                                                                cardGrid[1][extraPick] = 8;
                                                                cardGrid[2][extraPick] = 0;
                                                                extraPick = -1;
                                                            }
                                                            if (isAwardLocked(-1)) {
                                                                unlockAward(-1);
                                                            }
                                                            matchState = 2;
                                                        } else {
                                                            missCount++;
                                                            matchState = 2;
                                                            byte[] states = cardGrid[1];
                                                            int first = this.firstPick;
                                                            cardGrid[1][secondPick] = 7;
                                                            states[first] = 7;
                                                            pairScore--;
                                                            if (pairScore < 0) {
                                                                pairScore = 0;
                                                            }
                                                        }
                                                        setTimeText(formatTime(pairScore * 1000));
                                                        // Both phases are reset so the next animation starts
                                                        // from 0, and both picks are freed.
                                                        byte[] phases = cardGrid[2];
                                                        int first = this.firstPick;
                                                        cardGrid[2][secondPick] = 0;
                                                        phases[first] = 0;
                                                        secondPick = -1;
                                                        this.firstPick = -1;
                                                    }
                                                    break;
                                                default:
                                                    break;
                                            }
                                            next = 0;
                                            break;
                                        }
                                        // In matchState 4 the clock keeps running until isBusy
                                        // reports false. The score is then pairScore times 1000,
                                        // the misses are kept and the state 87 is next.
                                        advanceClock(100);
                                        repaintAll = true;
                                        if (!isBusy()) {
                                            score = pairScore * 1000;
                                            next = 87;
                                            lastMisses = missCount;
                                            saveProgress();
                                            break;
                                        }
                                        next = 0;
                                        break;
                                    }
                                    next = 12;
                                    break;
                                // Stops sound and shuts down. The handler returns 0, so no state
                                // change follows.
                                case 20:
                                    stopSound();
                                    next = 0;
                                    shutdown();
                                    break;
                                case 24:
                                    next = 3;
                                    break;
                                case 47:
                                    next = 27;
                                    break;
                                case 55:
                                    // The first splash stays until splashUntil and then continues
                                    // to 108.
                                    if (System.currentTimeMillis() >= splashUntil) {
                                        next = 108;
                                        break;
                                    }
                                    next = 0;
                                    break;
                                case 56:
                                    next = 64;
                                    break;
                                case 59:
                                    {
                                        // insert the new score as the last entry, then bubble it up
                                        int table = scoreTable - 1;
                                        // The new score replaces the seventh entry when it is
                                        // higher. Bubble passes then move it up: with
                                        // [90,80,70,60,50,40,30] and 75, it passes 40, 50 and 60
                                        // and stops at index 3.
                                        String name = currentPlayerName();
                                        int newScore = this.finalScore;
                                        if (newScore > highScores[table][6]) {
                                            highScoreNames[table][6] = name;
                                            highScores[table][6] = newScore;
                                            boolean sorted;
                                            do {
                                                sorted = true;
                                                int n = 0;
                                                while (true) {
                                                    int current = n;
                                                    if (current >= 6) {
                                                        break;
                                                    }
                                                    n = current + 1;
                                                    if (highScores[table][current] < highScores[table][n]) {
                                                        int value = highScores[table][current];
                                                        highScores[table][current] = highScores[table][n];
                                                        highScores[table][n] = value;
                                                        String entry = highScoreNames[table][current];
                                                        highScoreNames[table][current] = highScoreNames[table][n];
                                                        sorted = false;
                                                        highScoreNames[table][n] = entry;
                                                    }
                                                }
                                            } while (!sorted);
                                        }
                                        next = 91;
                                        break;
                                    }
                                case 65:
                                    // The second splash ends at splashUntil or earlier on key 5 or
                                    // 14, and then leads to state 3.
                                    if (System.currentTimeMillis() < splashUntil && !isKeyPressed(5) && !isKeyPressed(14)) {
                                        isKeyPressed(21);
                                        next = 0;
                                        break;
                                    }
                                    next = 3;
                                    break;
                                case 111:
                                case 112:
                                    {
                                        // State 112 turns music on and 111 turns it off. Both then
                                        // continue to 28, which resolves to 65.
                                        boolean enable = gameState == 112;
                                        next = 28;
                                        setMusic(enable);
                                        break;
                                    }
                                default:
                                    // Unknown states lead to 20, which shuts the game down.
                                    next = 20;
                                    break;
                            }
                        }
                        if (next != 0) {
                            // follow pass-through states until one maps to itself
                            int target;
                            // Resolution repeats until a state maps to itself. For example 28
                            // becomes 61, then 64, then 65, and 65 maps to itself, so 65 is
                            // entered.
                            while (true) {
                                switch (next) {
                                    case 28:
                                        target = 61;
                                        break;
                                    case 60:
                                        target = 55;
                                        break;
                                    case 61:
                                        target = 64;
                                        break;
                                    case 62:
                                        // 62 leads to the language menu 57 only in a
                                        // multi-language build that still needs a choice;
                                        // otherwise it goes on through 63 to 2.
                                        if (isMultiLanguage()) {
                                            boolean ask;
                                            if (isMultiLanguage()) {
                                                ask = this.askLanguage;
                                            } else {
                                                ask = false;
                                            }
                                            if (ask) {
                                                target = 57;
                                                break;
                                            }
                                        }
                                        target = 63;
                                        break;
                                    case 63:
                                        target = 2;
                                        break;
                                    case 64:
                                        target = 65;
                                        break;
                                    case 78:
                                        // Resume: a stored level row sends play back to the saved
                                        // state, and otherwise the main menu state is chosen.
                                        gameMode = 0;
                                        clearLevels();
                                        if (levelRow != -1) {
                                            target = savedState;
                                            break;
                                        }
                                        target = mainMenuState();
                                        break;
                                    case 79:
                                        resetProgress();
                                        target = 68;
                                        break;
                                    case 89:
                                    case 90:
                                        // 89 and 90 choose level slot 0 or 1, then fall through to
                                        // the main menu state like the other end states.
                                        levelSlot = next - 89;
                                    case 80:
                                    case 81:
                                    case 82:
                                    case 83:
                                    case 85:
                                    case 86:
                                    case 87:
                                    case 93:
                                    case 98:
                                    case 99:
                                        target = mainMenuState();
                                        break;
                                    case 84:
                                        // A hint is requested only while hints remain, and play
                                        // resumes in the current play state.
                                        hintRequested = hintsLeft > 0;
                                        target = playState();
                                        break;
                                    case 88:
                                        target = 4;
                                        break;
                                    case 101:
                                    case 102:
                                    case 103:
                                    case 104:
                                    case 105:
                                    case 106:
                                    case 107:
                                        // 101 to 107 open help pages 1 to 7. For example 103 sets
                                        // page 3 and shows state 9.
                                        helpPage = next - 101 + 1;
                                        target = 9;
                                        break;
                                    case 108:
                                        // Only the first launch visits 109 before the language and
                                        // menu path.
                                        if (firstLaunch) {
                                            target = 109;
                                            break;
                                        }
                                        target = 62;
                                        break;
                                    case 114:
                                        // Wipes high scores, progress and levels, then continues
                                        // to 3.
                                        resetHighScores();
                                        resetProgress();
                                        clearLevels();
                                        target = 3;
                                        break;
                                    default:
                                        target = next;
                                        break;
                                }
                                if (next == target) {
                                    break;
                                }
                                next = target;
                            }
                            int leaving = gameState;
                            // Any real change hides both soft-key labels and icons, so the new
                            // state must set its own.
                            if (leaving != target) {
                                selectLabel = null;
                                selectIcon = null;
                                backLabel = null;
                                backIcon = null;
                            }
                            switch (leaving) {
                                // Leaving state 2 sets music from the chosen option, where only
                                // option 1 turns it on, and saves.
                                case 2:
                                    if (target != leaving) {
                                        if (selectedOption() != 1) {
                                            setMusic(false);
                                        } else {
                                            setMusic(true);
                                        }
                                        saveGame(-1);
                                    }
                                    break;
                                case 4:
                                    // Option 1 toggles music and starts or stops the menu sound to
                                    // match, then saves.
                                    if (selectedOption() == 1) {
                                        if (musicOn) {
                                            setMusic(false);
                                            stopSound();
                                        } else {
                                            setMusic(true);
                                            playSound(0, false);
                                        }
                                        saveGame(-1);
                                    }
                                    break;
                                case 5:
                                case 57:
                                    {
                                        int option = selectedOption();
                                        // Option 255 means no language was chosen, and then
                                        // nothing is saved.
                                        if (option != 255) {
                                            selectLanguage(option);
                                            saveGame(-1);
                                        }
                                        break;
                                    }
                                case 12:
                                    // Option 1 toggles music and plays sound 2 when it turns on.
                                    // Otherwise leaving for 17 restarts the clock and starts a
                                    // level, and leaving for 95 starts a level without the clock
                                    // reset.
                                    if (selectedOption() == 1) {
                                        setMusic(!musicOn);
                                        if (musicOn) {
                                            playSound(2, false);
                                        }
                                        saveGame(-1);
                                        break;
                                    }
                                    if (target == 17) {
                                        resetClock();
                                        startLevel();
                                        break;
                                    }
                                    if (target == 95) {
                                        startLevel();
                                    }
                                    break;
                                case 13:
                                    // Only a transition from 13 back to 13 restarts the level.
                                    if (leaving == target) {
                                        restartLevel();
                                    }
                                    break;
                                case 68:
                                    {
                                        // Option 1 keeps the typed name. The settings are saved
                                        // either way.
                                        if (selectedOption() == 1) {
                                            playerName = inputValues[1];
                                        }
                                        saveGame(-1);
                                        break;
                                    }
                                case 69:
                                    if (target == 3) {
                                        resetClock();
                                        startLevel();
                                    }
                                    break;
                                case 92:
                                    // The score is submitted at most once, when leaving state 92.
                                    if (!hasSubmitted()) {
                                        prepareSubmit();
                                        submitScore();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // Entry actions pick the screen for the new state. Most menu states
                            // share screen 2.
                            switch (target) {
                                case 2:
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 23:
                                case 26:
                                case 27:
                                case 29:
                                case 30:
                                case 32:
                                case 33:
                                case 35:
                                case 36:
                                case 37:
                                case 39:
                                case 40:
                                case 42:
                                case 43:
                                case 45:
                                case 46:
                                case 51:
                                case 52:
                                case 53:
                                case 57:
                                case 58:
                                case 70:
                                case 71:
                                case 72:
                                case 73:
                                case 74:
                                case 75:
                                case 76:
                                case 77:
                                case 100:
                                case 109:
                                case 111:
                                case 112:
                                case 113:
                                    showScreen(2);
                                    break;
                                case 13:
                                case 14:
                                case 15:
                                    // Entering a play state stops the sound. Play states, 12 and
                                    // 69 then show the screen of the current play state: 6, 7 or
                                    // 8.
                                    stopSound();
                                case 12:
                                case 69:
                                    switch (playState()) {
                                        case 13:
                                            showScreen(6);
                                            break;
                                        case 14:
                                            showScreen(7);
                                            break;
                                        case 15:
                                            showScreen(8);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 17:
                                    // Screen 14 is shown for a new game and screen 13 otherwise.
                                    if (!newGame) {
                                        showScreen(13);
                                        break;
                                    }
                                    showScreen(14);
                                    break;
                                case 18:
                                case 91:
                                case 96:
                                case 97:
                                    showScreen(2);
                                    break;
                                case 55:
                                    showScreen(9);
                                    break;
                                case 65:
                                    showScreen(11);
                                    break;
                                case 92:
                                    showScreen(15);
                                    break;
                                case 94:
                                    showScreen(16);
                                    break;
                                case 95:
                                    showScreen(17);
                                    break;
                                default:
                                    break;
                            }
                            // The old state is remembered only here, after both the exit and the
                            // entry actions have run.
                            previousState = gameState;
                            gameState = target;
                            if (isLoaded()) {
                                onStateChanged(previousState, gameState);
                            }
                        }
                    } else {
                        // run loading steps for at most 100 ms per frame
                        long stepStart = System.currentTimeMillis();
                        // Once every step has run, loadSteps is set to null on the next frame.
                        if (loadStep != loadSteps.length) {
                            // A do-while, so at least one step runs per frame even when a single
                            // step takes longer than 100 ms.
                            do {
                                if (loadStep >= loadSteps.length) {
                                    break;
                                }
                                switch (loadSteps[loadStep]) {
                                    case 1:
                                        loadStrings();
                                        break;
                                    case 2:
                                        loadMenus();
                                        break;
                                    case 10:
                                        prepareScene(13);
                                        break;
                                    case 11:
                                        prepareScene(15);
                                        break;
                                    case 12:
                                        prepareScene(14);
                                        break;
                                    case 13:
                                        // The HUD height set here is used later by step 35, which
                                        // must come after this step.
                                        hudBaseHeight = 80;
                                        foundTimer = 2000;
                                        actionButtonImage = loadImage("/actionbt.png");
                                        foundFade = -1;
                                        foundBlink = 0;
                                        break;
                                    case 14:
                                        {
                                            // Saves and reloads progress as one step.
                                            saveGame(-1);
                                            loadGame(-1);
                                            break;
                                        }
                                    case 15:
                                        {
                                            // The stream is closed in finally even when the tile
                                            // data fails to parse.
                                            DataInputStream stream = openResource(levelFile);
                                            try {
                                                itemTiles = new Sprite(stream);
                                            } finally {
                                                stream.close();
                                            }
                                            itemNames = loadStringList(itemNamesFile);
                                            // Restored items keep their order and are only marked.
                                            // A fresh level fills and shuffles the list and takes
                                            // the starting count.
                                            if (this.itemCount != 0) {
                                                markItems(this.itemOrder, this.itemCount, initialItemCount());
                                                if (levelSlot != -1) {
                                                    levelMasks[levelSlot] = null;
                                                    levelMasks[levelSlot] = null;
                                                }
                                            } else {
                                                fillItems();
                                                shuffleItems();
                                                this.itemCount = initialItemCount();
                                                setItemCount(this.itemCount);
                                            }
                                            updateItemIcons(this.itemOrder);
                                            hintAvailable = canHint();
                                            // Award 31 is unlocked when award 29 is already
                                            // unlocked and a hint is possible at the start.
                                            if (!isAwardLocked(29) && hintAvailable && isAwardLocked(31)) {
                                                unlockAward(31);
                                            }
                                            storeAwards();
                                            break;
                                        }
                                    case 16:
                                        {
                                            // The panel sits above the soft-key bar, and its top
                                            // is its height above that bottom edge.
                                            int panelBottom = 128 - softBarHeight();
                                            setPanelText(panelText, false);
                                            setPanelArea(panelHeight, panelBottom - panelHeight);
                                            setClip(panelX, panelY, 0, 0);
                                            if (this.panelScrollReset) {
                                                resetPanelScroll();
                                                this.panelScrollReset = false;
                                            }
                                            break;
                                        }
                                    case 17:
                                        hintArrowRight = loadImage("/hintarrowright.png");
                                        hintArrowLeft = loadImage("/hintarrowleft.png");
                                        starsImage = loadImage("/stars.png");
                                        break;
                                    case 18:
                                        this.panelFont = smallFont;
                                        // Two text lines plus two pixels per frame colour, two per
                                        // header gap and 2 spare. With a 10-pixel font, two
                                        // colours and three header rows, that is 20 + 4 + 4 + 2 =
                                        // 30.
                                        panelHeight = (this.panelFont.getFontHeight() << 1) + (frameColors.length << 1)
                                                + (headerRows.length - 1 << 1) + 2;
                                        scoreFont = smallFont;
                                        // Room for three of the second score digit's width.
                                        digitsWidth = 3 * scoreFont.charsWidth(scoreDigits.toCharArray(), 1);
                                        footerWidth = 128 - (frameColors.length << 1) - digitsWidth - (footerColumns.length - 1 << 1)
                                                - footerColumns.length - (footerColumns.length - 1) - 4;
                                        break;
                                    case 20:
                                        checkSprite = new Sprite(loadImage("/check.png"));
                                        break;
                                    case 21:
                                        {
                                            setPanelText(introText, false);
                                            int barHeight = softBarHeight();
                                            // - binds tighter than >>, so this halves the free
                                            // height. With a footer of 20 and a bar of 16 the top
                                            // is 46 and the area is 128 - 16 - 46 = 66 pixels
                                            // high.
                                            int top = 128 - footerHeight() - barHeight >> 1;
                                            setPanelArea(128 - barHeight - top, top);
                                            setClip(0, 0, clipWidth, clipHeight);
                                            if (introScrollReset) {
                                                resetPanelScroll();
                                                introScrollReset = false;
                                            }
                                            // introDelay is set to 20 each time this step runs.
                                            introDelay = 20;
                                            break;
                                        }
                                    case 22:
                                        {
                                            DataInputStream stream = openResource(spotsFile);
                                            try {
                                                // Spot file: an unused int, the mask size and the
                                                // spot count, then per spot a column byte, a row
                                                // byte and a mask of the mask size. readFully fails
                                                // on a short file.
                                                stream.readInt();
                                                int maskSize = stream.readInt();
                                                int spotCount = stream.readInt();
                                                spotCols = new byte[spotCount];
                                                spotRows = new byte[spotCount];
                                                spotMasks = new byte[spotCount][];
                                                if (spotFound == null) {
                                                    spotFound = new byte[spotCount];
                                                }
                                                int spot = 0;
                                                spotFlags = new boolean[spotCount];
                                                for (; spot < spotCount; spot++) {
                                                    spotCols[spot] = stream.readByte();
                                                    spotRows[spot] = stream.readByte();
                                                    spotMasks[spot] = new byte[maskSize];
                                                    stream.readFully(spotMasks[spot]);
                                                }
                                                setStatus("" + this.foundSpots + "/" + spotCount);
                                                setTimeText(formatTime(collectScore * 1000));
                                            } finally {
                                                stream.close();
                                            }
                                            storeAwards();
                                            break;
                                        }
                                    case 27:
                                        // Each sound slot is loaded only once, so repeated loading
                                        // runs keep sounds already present.
                                        if (!isSoundLoaded(0)) {
                                            loadSound("/menus.ott", "audio/midi", 0);
                                        }
                                        if (!isSoundLoaded(1)) {
                                            loadSound("/ingame", "audio/midi", 1);
                                        }
                                        if (!isSoundLoaded(2)) {
                                            loadSound("/collect.ott", "audio/midi", 2);
                                        }
                                        break;
                                    case 28:
                                        splashImage = loadImage("/iplay.png");
                                        // Both splash steps set the same background colour.
                                        splashColor = 16777215;
                                        break;
                                    case 30:
                                        splashImage = loadImage("/splash.png");
                                        splashColor = 16777215;
                                        break;
                                    case 31:
                                        // Award screen images, loaded with every run of this step.
                                        awardCheckImage = loadImage("/awardcheck.png");
                                        arrowUpImage = loadImage("/arrowup.png");
                                        arrowDownImage = loadImage("/arrowdown.png");
                                        break;
                                    case 32:
                                        // Level setup happens only for a new game, which is then
                                        // marked as started so that a reload keeps the running
                                        // timers.
                                        if (newGame) {
                                            int count = levelsInSet();
                                            int duration;
                                            // Level table layout: the header row at levelRow holds
                                            // the duration at column levelsInSet()+1 and the score
                                            // table at levelsInSet()+3. The following rows, one
                                            // per level, hold the resource index at column 1 and a
                                            // parameter at column 4.
                                            if (levelRow < levelTable.length) {
                                                int column = levelsInSet() + 1;
                                                duration = levelTable[levelRow][column];
                                            } else {
                                                duration = 0;
                                            }
                                            int paramCount = levelsInSet();
                                            int[] params = new int[paramCount];
                                            if (levelRow < levelTable.length) {
                                                for (int n = 0; n < paramCount; n++) {
                                                    params[n] = levelTable[levelRow + n + 1][4];
                                                }
                                            }
                                            int extraCount = levelsInSet();
                                            int[] extras = new int[extraCount];
                                            if (levelRow < levelTable.length) {
                                                for (int n = 0; n < extraCount; n++) {
                                                    extras[n] = levelTable[levelRow + n + 1][6];
                                                }
                                            }
                                            int hints = initialHints();
                                            int positionCount = levelsInSet();
                                            int[][] positions = new int[positionCount][2];
                                            if (levelRow < levelTable.length) {
                                                for (int n = 0; n < positionCount; n++) {
                                                    positions[n][0] = levelTable[levelRow + n + 1][2];
                                                    positions[n][1] = levelTable[levelRow + n + 1][3];
                                                }
                                            }
                                            int table;
                                            if (levelRow < levelTable.length) {
                                                table = levelTable[levelRow][levelsInSet() + 3];
                                            } else {
                                                table = 0;
                                            }
                                            levelCount = count;
                                            levelSlot = -1;
                                            levelTime = duration;
                                            // The deadline is the level time plus the current
                                            // score. startTime records the remaining time just
                                            // set.
                                            setTimer(levelTime);
                                            setDeadline(levelTime + score);
                                            levelParams = params;
                                            startTime = remainingTime();
                                            hintsLeft = hints;
                                            hintsTaken = 0;
                                            newGame = false;
                                            scoreTable = table;
                                        }
                                        break;
                                    case 33:
                                        // Each soft-key image is loaded only while its field is
                                        // still null.
                                        if (positiveKeyImage == null) {
                                            positiveKeyImage = loadImage("/menupossk.png");
                                        }
                                        if (backArrowImage == null) {
                                            backArrowImage = loadImage("/backarrow.png");
                                        }
                                        if (negativeKeyImage == null) {
                                            negativeKeyImage = loadImage("/menunegsk.png");
                                        }
                                        break;
                                    case 34:
                                        {
                                            int count = levelsInSet();
                                            String[] paths = new String[count];
                                            if (levelRow < levelTable.length) {
                                                for (int n = 0; n < count; n++) {
                                                    // Picture paths come from resourceNames through
                                                    // column 1 of each level row. A row beyond the table
                                                    // leaves the path null and that image is not loaded.
                                                    paths[n] = resourceNames[levelTable[levelRow + 1 + n][1]];
                                                }
                                            }
                                            for (int n = 0; n < levelCount; n++) {
                                                if (paths[n] != null) {
                                                    levelImages[n] = loadImage(paths[n]);
                                                }
                                            }
                                            loadImage((String) null);
                                            this.checkImage = loadImage("/check.png");
                                            pageLeftImage = loadImage("/arrowleft.png");
                                            pageRightImage = loadImage("/arrowright.png");
                                            break;
                                        }
                                    case 35:
                                        // HUD margins follow from its size. A height of 80 gives a
                                        // top margin of 10, and a width of 48 gives a side margin
                                        // of 48 >> 5 = 1.
                                        hudWidth = 48;
                                        hudHeight = hudBaseHeight;
                                        hudFont = smallFont;
                                        hudTopMargin = hudHeight >> 3;
                                        hudSideMargin = hudWidth >> 5;
                                        hudInnerHeight = hudHeight - hudTopMargin;
                                        hudTextWidth = hudWidth - hudSideMargin - hudIconWidth();
                                        menuOpen = false;
                                        break;
                                    case 36:
                                        {
                                            String path;
                                            // A picture is loaded only when column 0 of the first
                                            // level row holds 14. Otherwise loadImage gets null.
                                            if (levelTable[levelRow + 1][0] == 14) {
                                                path = resourceNames[levelTable[levelRow + 1][1]];
                                            } else {
                                                path = null;
                                            }
                                            levelPicture = loadImage(path);
                                            loadImage((String) null);
                                            break;
                                        }
                                    default:
                                        break;
                                }
                                // Progress is reported after every step as the count done against
                                // the total.
                                loadStep++;
                                showLoadProgress(loadStep, loadSteps.length);
                            } while (System.currentTimeMillis() - stepStart < 100);
                        } else {
                            loadSteps = null;
                        }
                        if (isLoaded()) {
                            onStateChanged(previousState, gameState);
                        }
                    }
                } catch (Exception e) {
                    // Any exception from the logic step or a loading step shuts the game down.
                    shutdown();
                }
            }
            repaint();
            // serviceRepaints waits until the requested paint has finished, so painting never
            // overlaps the next logic step.
            serviceRepaints();
            paintCount++;
            boolean firstWait;
            synchronized (this) {
                framesThisSecond++;
                // Pause handling happens under this object's monitor, which is also what wait()
                // needs.
                if (pauseRequest == 1) {
                    pauseAudio();
                    pauseRequest = 2;
                    saveOnPause();
                    try {
                        // Blocks the game thread until another thread calls notify on this object.
                        // pauseTime is then set to -1.
                        this.wait();
                    } catch (Exception e) {}
                    System.currentTimeMillis();
                    pauseTime = -1;
                } else if (pauseRequest == 3) {
                    pauseAudio();
                    saveOnPause();
                    System.currentTimeMillis();
                    pauseTime = -1;
                    pauseRequest = 0;
                }
                firstWait = true;
            }
            // keep a frame rate of ten per second
            while (true) {
                // Sleeps until 100 ms have passed since frameTime. If the frame started at 1000
                // and it is now 1030, it sleeps 70 ms and the next check at 1100 gives 0, which
                // starts the next frame.
                long now = System.currentTimeMillis();
                int delay = (int) (100 - (now - frameTime));
                // The first check of each frame waits at least 1 ms even when the frame ran late,
                // which gives other threads a moment to run.
                if (firstWait) {
                    firstWait = false;
                    delay = Math.max(1, delay);
                }
                if (delay <= 0) {
                    frameTime = now;
                    char[][] stats = this.debugStats;
                    // Once more than a second has passed, the frame count goes into the frame rate
                    // readout if it is shown, and counting restarts.
                    if (now - lastFpsTime > 1000) {
                        if (stats[0] != null) {
                            stats[0] = Integer.toString(framesThisSecond).toCharArray();
                        }
                        lastFpsTime = now;
                        framesThisSecond = 0;
                    }
                    if (stats[2] != null) {
                        // Total and free memory are refreshed every frame while the memory readout
                        // is shown.
                        stats[2] = Integer.toString((int) Runtime.getRuntime().totalMemory()).toCharArray();
                        stats[1] = Integer.toString((int) Runtime.getRuntime().freeMemory()).toCharArray();
                    }
                    break;
                }
                try {
                    Thread.sleep(delay);
                } catch (Exception e) {}
            }
        }
        // After the loop, the MIDlet held in DDW2.instance is told it is destroyed, if one is set.
        if (DDW2.instance != null) {
            ((MIDlet) DDW2.instance).notifyDestroyed();
        }
    }
}
