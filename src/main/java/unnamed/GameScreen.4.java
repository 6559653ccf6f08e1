/*
 * A game canvas that handles keypad input, timers, sound players, sprite drawing, layout scripts
 * and level lookups, most of it through static state. Key events feed a digit code matcher and
 * setKeyState. Timers are kept as start/stop pairs that shiftTimers moves forward after an
 * interruption. Sounds live in parallel arrays indexed by player slot and are looked up by sound
 * id. Screens run from short[] scripts that are walked through fixed offsets, with currentScript,
 * activeCanvas and instance shared across the static helpers. captureClip must run before setClip,
 * and createBuffer before bufferGraphics is used.
 */
package unnamed;

import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable {
    /**
     * while true the game thread keeps running
     */
    volatile boolean running;

    public static final String[] assetNames;
    public static final String[] assetTypes;
    public static final int[][] levelData;
    public static final int[] levelOffsets;
    public static final byte[][][] tileData;
    public static final int[][] stageData;
    public static final int[] stageFlags;
    public static final int[] stageTimes;
    public static final int[] stageTargets;

    /**
     * Single-key labels in keypad order, ending with '*' and '#'.
     */
    public char[][] messages;

    private static short[] codeTable;
    private static Random random;
    private static GameScreen instance;
    private static int[][] cacheTable;
    private static char[][] textLines;
    /**
     * Looked up by index through getElement, where -1 gives null.
     */
    private static Vector eventQueue;
    private static char[][] textCache;
    private static int[][] layoutGrid;
    private static char[] charBuffer;
    private static GameScreen activeCanvas;
    private static int[][] spriteTable;
    private static SpriteSet sharedSprite;
    private static char[] labelText;
    private static char[] bannerText;
    private static short[] labelLayout;
    private static short[] bannerLayout;
    private static int pendingAction;
    private static int menuState;
    private static int layoutFlags;
    private static int[] scores;
    private static int anchorX;
    private static int currentScript;
    private static int menuMode;
    /**
     * Per-timer start times; the matching elapsedTimes entry is 0 while a timer runs and holds its
     * stop time once stopped.
     */
    public static long[] startTimes;
    public static long[] elapsedTimes;
    public static boolean fireHeld;
    public static boolean[][] visited;
    public static boolean paused;
    public static boolean loading;
    public static boolean ntsc;
    public static boolean cheatMode;
    public static boolean showWaddleAmount;
    public static int frameCount;
    /**
     * Indexed by screen number minus templateBase; loadLevel only runs copies of these.
     */
    static short[][] layoutTemplates;
    static int templateBase;

    protected int keyState;
    protected boolean redrawPending;
    private boolean dirty;
    private char[][] nameTable;
    private boolean allowEdit;
    private char[] buffer;
    private int[] counters;
    private int clipWidth;
    private boolean refreshNeeded;
    private int stepCount;
    private char[] detailChars;
    private SpriteSet[] sprites;
    private int spriteCount;
    private int[] boundsBuffer;
    private int[] cellWidths;
    private int currentIndex;
    private int frameTicks;
    private int totalOffset;
    private int highestLevel;
    private int scrollY;
    private int menuIndex;
    /**
     * Digits typed since the last '#'; null when no code entry is in progress.
     */
    private StringBuffer textBuilder;
    private int queueIndex;
    /**
     * Code strings matched against textBuilder; a match stores its index in selectedCommand.
     */
    private Vector commands;
    private boolean needsLayout;
    /**
     * clipX, clipY, clipWidth and clipHeight hold the clip saved by captureClip for setClip to
     * restore.
     */
    private int clipY;
    private int scrollX;
    private int clipX;
    private int currentArea;
    private int clipHeight;
    private int currentLevel;
    private int bestScore;
    private int[] stats;
    private boolean menuVisible;
    private boolean promptVisible;
    private long lastResumeTime;
    private int pauseCount;
    /**
     * Length of the longest entry in commands, which caps how many digits keyPressed appends.
     */
    private int maxCommandLength;
    /**
     * Index into commands of the last matched code, -1 until one matches.
     */
    private int selectedCommand;
    private int scrollOffset;
    private int animFrame;
    /**
     * Bit 0 is set and cleared by setPaused.
     */
    private int stateFlags;
    private int[] cellHeights;
    private boolean animated;
    private int baseScore;

    public char[] labelChars;
    public char[] bannerChars;

    /**
     * players, playerLoops, playerPaused and playerSounds are parallel arrays indexed by slot; a
     * null player frees the slot, and a sound of -1 marks a slot with no sound assigned.
     */
    public Player[] players;

    public int[] playerLoops;

    public boolean[] playerPaused;

    public char[][] highScoreNames;

    public int[] levelRates;

    public char[] inputChars;

    public int[] playerSounds;

    public int screenHeight;

    public int screenWidth;

    int gameMode;
    SpriteSet currentSprite;
    SpriteSet[] children;
    int[] drawOffsets;
    /**
     * Top 8 bits are written by setFlagBits; the low 24 bits are kept.
     */
    int[] objectFlags;
    int cursorIndex;
    int hoverIndex;
    int itemCount;
    int drawWidth,
            drawHeight;
    /**
     * bufferWidth and bufferHeight keep 12 fractional bits; createBuffer shifts them right by 12
     * to get pixels.
     */
    int bufferWidth;
    int bufferHeight;

    Image backBuffer;

    Graphics bufferGraphics;

    int[] clipRect;

    Thread gameThread;

    int cameraX,
            cameraDeltaX;

    boolean boxOpen;

    public static Object getElement(int index) {
        // An index of -1 gives null instead of throwing, so missing script references resolve to
        // no element.
        return index == -1 ? null : eventQueue.elementAt(index);
    }

    // the char at offset holds the length, the bytes follow it
    public static byte[] readBytes(int offset, String data) {
        int pos = offset + 1;
        char length = data.charAt(offset);
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) data.charAt(pos);
            pos++;
        }

        return bytes;
    }


    public static long currentTime() {
        // A value other than -1 in the midlet's screen field is used in place of the live clock.
        long t = GameMidlet.screen.startTime;
        return t != -1 ? t : System.currentTimeMillis();
    }

    public final static long elapsedTime(int index) {
        long t1 = elapsedTimes[index];
        // A stopped timer measures up to its stop time, while a running one measures up to
        // currentTime.
        return t1 != 0 ? t1 - startTimes[index] : currentTime() - startTimes[index];
    }

    /**
     * shifts all timers by the given delta
     */
    public final void shiftTimers(long l, long l1) {
        if (startTimes != null) {
            // Every start time moves by l1. A stopped timer whose stop time is at or before l
            // moves by l1 too; a later stop time is clamped to l + l1. With l = 1000 and l1 = 500,
            // a stop at 800 becomes 1300 and a stop at 1200 becomes 1500.
            for (int i = 0; i < startTimes.length; i++) {
                startTimes[i] += l1;
                if (elapsedTimes[i] != 0) {
                    if (l >= elapsedTimes[i]) {
                        elapsedTimes[i] = elapsedTimes[i] + l1;
                    } else {
                        elapsedTimes[i] = l + l1;
                    }
                }
            }
        }

        lastResumeTime = System.currentTimeMillis();

        // All sounds are stopped after the shift, with their paused flags cleared.
        stopAllPlayers();
    }


    public final void setPaused(boolean a) {

        int flag = stateFlags;

        int i = 1;
        if (a) {

            // Sets or clears only bit 0 of stateFlags and leaves the other bits as they were;
            // every sound is stopped in both cases.
            flag|=i;

        } else {

            flag&=~i;
        }

        stateFlags = flag;

        stopAllPlayers();
    }

    public final void keyReleased(int i) {
        // While paused, releases are not passed on, and only the '5' key resumes the game.
        if (!paused) {

            setKeyState(i, 2);
        } else if (i == 53 /* 53 = '5' */) {
            paused = false;
            showNotify();
        }
    }

    public final void keyPressed(int i) {
        // Presses are ignored entirely while paused.
        if (!paused) {

            // '#' starts a new code entry
            if (i == 35 /* 35 = '#' */) {
                textBuilder = new StringBuffer();
            }

            if (textBuilder != null) {
                // Because && binds tighter than ||, a digit is appended only while the buffer is
                // shorter than maxCommandLength, but '*' and '#' are appended whatever the length.
                // Any other key ends code entry.
                if (textBuilder.length() < maxCommandLength && (i >= 48 /* 48 = '0' */ && i <= 57) /*
                * 57 = '9'
                */
                        || i == 42 /* '*' */|| i == 35 /* '#' */) {
                    textBuilder.append((char) i);
                    // look for a complete code
                    int index = commands.indexOf(textBuilder.toString());
                    if (index != -1) {
                        textBuilder = null;

                        selectedCommand = index;
                    }
                } else // invalid character entered
                {
                    textBuilder = null;

                }
            }


            System.currentTimeMillis();

            // Passes 1 for a press, where keyReleased passes 2.
            setKeyState(i, 1);
        }

    }

    public final String getObjectName(int object) {
        // With no name index the fallback uses the low 12 bits, so object 0x2005 is named "Object
        // 5".
        int data = currentSprite.getNameIndex(getSpriteIndex(object));
        if (data == -1) {
            return "Object " + (object & 0xfff);
        } else {
            return new String(getWorldChars(data));
        }
    }

    /**
     * returns the 2 digit format of the number
     */
    public final static String twoDigits(int a) {
        // Pads only single digits, so 7 gives "07" and 12 gives "12".
        return a < 10 ? "0" + a : "" + a;
    }

    // runs a copy of the layout template for the given screen
    public static void loadLevel(int levelNo) {
        GameScreen canvas = activeCanvas;
        Player[] players = canvas.players;
        // Only screen 5 entered with menuMode 3 switches the music to track 0.
        if (menuMode == 3 && levelNo == 5) {
            canvas.changeMusic(0);
        }
        resetWorld();
        short[] template = layoutTemplates[levelNo - templateBase];
        // The template is copied so that the stored template is never handed to enterScreen.
        short[] code = new short[template.length];
        System.arraycopy(template, 0, code, 0, template.length);
        enterScreen(levelNo, code);
    }

    // use instead of getWorldChars(n)
    // this will handle negative indices
    public static char[] getChars(int index) {
        if (index < 0) {
            // A negative index gives a new empty array rather than a lookup.
            return new char[]{};
        } else {
            char[] values = getWorldChars(index);
            return values;
        }

    }

    /**
     * linear interpolation, returns x1 when the range is empty
     */
    public final static int interpolate(int x1, int x2, int y1, int x, int y2) {
        // Maps x from the range y1..y2 onto x1..x2 with truncating integer division; x1=0, x2=100,
        // y1=10, x=15, y2=20 gives 0 + 100*5/10 = 50.
        return y2 != y1 ? x1 + (x2 - x1) * (x - y1) / (y2 - y1) : x1;
    }

    /**
     * returns a random value from 0 up to and including range
     */
    public final static int randomInt(int range) {
        // The generator is created and seeded from the clock on first use.
        if (random == null) {
            random = new Random(System.currentTimeMillis());
        }
        // Masking to 24 bits makes the value non-negative before the modulo, so range 5 gives 0 to
        // 5. A range of -1 would divide by zero, so it returns 0 instead.
        return range + 1 != 0 ? (random.nextInt() & 0xffffff) % (range + 1) : 0;
    }

    public static boolean checkFlag(short[] list, int fields, int b) {
        boolean t = SpriteSet.testFlag(list, fields, b);

        // For flags 15 and 13 a set flag is further gated by adjustOption, whose option is (b -
        // 14) << 1 because shift binds looser than minus: 2 for flag 15 and -2 for flag 13.
        if (t && (b == 15 || b == 13)) {
            return !adjustOption(list, fields, b - 14 << 1);
        } else {
            return t;
        }
    }

    /**
     * Measures the text of a layout item without drawing it.
     *
     * @return the y pos below the last text item
     */
    public static int measureText(short[] list, int fields, int align, int x, int y) {
        char[] chars = readText(list, fields);
        // When this item is the current script and menuState is 3, a '*' is added to a one-longer
        // copy so the stored text is not changed.
        if (currentScript == fields) {
            if (menuState == 3) {
                chars = resizeChars(chars, 1);
                chars[chars.length - 1] = '*';
            }

        }
        return layoutText(list, fields, x, y, align, false, chars);
    }

    /**
     * Draw the sprite at its position
     */
    public final void drawObject(Graphics g, int object, int x, int y, int offset) {
        // Objects are packed ints: bits 12 to 15 and the low 12 bits select the frame, and bits 16
        // to 23 index children when hasChildren holds. 0x031005 draws frame (1, 5) with
        // children[3].
        if (hasChildren(object)) {
            currentSprite.drawFrame(g, (object & 0xf000) >> 12, object & 0x0fff,
                    children[object >> 16 & 0xff], x,
                    y, offset);

        } else {
            currentSprite.drawFrame(g, (object & 0xf000) >> 12, object & 0x0fff,
                    null,
                    x,
                    y,
                    offset);
        }
    }


    public final int getSpriteIndex(int object) {
        if (hasChildren(object)) {
            // Objects with children have their frame index resolved a second time through
            // resolveFrame.
            int pos = currentSprite.getFrameIndex((object & 0xf000) >> 12, object & 0x0fff);
            return currentSprite.resolveFrame(pos, 0, 0);
        } else {
            return currentSprite.getFrameIndex((object & 0xf000) >> 12, object & 0x0fff);
        }
    }

    /**
     * Pause or resume all sounds
     */
    private final void setPlayersPaused(boolean pause) {
        if (!pause) {
            // Resuming replays each slot marked paused with its saved loop count and clears its
            // mark; pausing stops every slot that has a sound assigned.
            for (int i = 0; players != null && i < players.length; i++)
                if (playerPaused[i]) {
                    playSound(playerSounds[i], playerLoops[i]);
                    playerPaused[i] = false;
                }
        } else {
            for (int i = 0; players != null && i < players.length; i++)
                if (playerSounds[i] != -1) {
                    stopSound(playerSounds[i], false);
                }
        }
    }

    public final void stopAllPlayers() {
        for (int i = 0; players != null && i < players.length; i++) {
            // Paused marks are cleared first, so setPlayersPaused(false) will not restart anything
            // stopped here.
            playerPaused[i] = false;
            if (playerSounds[i] != -1) {
                stopSound(playerSounds[i], true);
            }
        }
    }

    /**
     * @return true if every level is complete
     */
    public final boolean allLevelsComplete() {
        // Walks every level in tileData and stops at the first incomplete one; no levels gives
        // true.
        for (int i = 0; i < tileData.length; i++) {
            if (!isLevelComplete(i)) {
                return false;
            }
        }

        return true;
    }

    public final boolean anyActive(int[] list) {
        for (int i = 0; i < list.length; i++) {
            if (isCellFlagged(list[i])) {
                return true;
            }
        }

        return false;
    }

    public final boolean anyKeyPressed(int[] list) {
        for (int i = 0; i < list.length; i++) {
            if (isKeyPressed(list[i])) {
                return true;
            }
        }

        return false;
    }

    // f holds pairs of file name and resource info, b selects which pairs to load
    void loadStrings(String[] f, int b) {
        for (int i = 0; i < f.length; i += 2) {
            // Pair k sits at f[2k] and f[2k+1] and is loaded only when bit k of b is set and it
            // has no image yet; b = 5 selects pairs 0 and 2.
            if (f[i] != "" && !hasImage(i / 2)) {
                if ((b & 1 << (i / 2)) != 0) {
                    if (f[i] != "") {
                        loadResource(readResourceBytes(f[i]), f[i + 1], i / 2);
                    }

                }
            }
        }
    }

    public static final int maxWidth(char[][] items, SpriteSet sprite) {
        // Starts at 0, so an empty item list gives width 0.
        int n = 0;

        // measure the items and get the max
        for (int i = 0; i < items.length; i++) {
            int width = sprite.charsWidth(items[i], 0, items[i].length);

            if (n < width) {
                n = width;
            }
        }

        return n;
    }

    private Player getPlayer(int sound) {
        Player p = null;
        // Returns the first slot playing the given sound id, or null when none matches.
        for (int i = 0; i < players.length && p == null; i++) {
            if (playerSounds[i] == sound) {
                p = players[i];
            }
        }

        return p;
    }

    /**
     * Returns the index of the player in 'players' or the sound of the specified player
     */
    private int indexOfPlayer(Player player, boolean sound) {
        int index = -1;
        // Returns the sound id when sound is true and otherwise the slot index; -1 when the player
        // is in no slot.
        for (int i = 0; i < players.length && index == -1; i++) {
            if (players[i] != null && ((Object) players[i]).equals(player)) {
                index = sound ? playerSounds[i] : i;
            }
        }
        return index;
    }

    private void stopPlayer(int playerIndex, boolean pause) {
        Player p = getPlayer(playerIndex);
        if (p != null) {
            // getPlayer found the player, so this slot index is never -1 here.
            int index = indexOfPlayer(p, false);
            // not started: release it
            if (p.getState() != Player.STARTED) {
                // deallocate + close
                changePlayerState(p, 12);
                players[index] = null;
                controlPlayer(6, playerIndex, 0L);
                playerPaused[index] = false;
            }
            // started
            else {
                // remember the position to resume from
                if (!pause) {
                    controlPlayer(6, playerIndex, p.getMediaTime());
                }
                // stop + deallocate + close
                changePlayerState(p, 28);
                players[index] = null;
                if (!pause) {
                    playerPaused[index] = true;
                }
                // full stop
                else {
                    controlPlayer(6, playerIndex, 0L);
                    playerPaused[index] = false;
                }

            }
        }
    }

    private final Player getStartedPlayer(int track) {
        Player p = getPlayer(track);
        // Gives null unless the player exists and is in the STARTED state.
        return p == null || p.getState() != Player.STARTED ? null : p;
    }

    private static char[] findChars(int key) {
        int script = currentScript;
        short[] code = codeTable;
        // Follows the chain of scripts linked through offset 8, starting at currentScript, until
        // the link is -1.
        for (; script != -1; script = code[script + 8]) {
            short value = code[script + (key + 20)];
            // a -5 entry is ignored while the item is disabled or its totals reach the limit
            if (value == -5 && (!SpriteSet.isEnabled(code, script)
                    || code[script + 16] + code[script + 17] >= code[script + 18])) {
                // An entry of -5 counts as empty while the item is disabled or while the entries
                // at offsets 16 and 17 add up to at least the one at offset 18.
                value = 0;
            }
            if (value != 0) {
                // The text reference sits one slot before the flag, at offset key + 19. Null is
                // returned when no script in the chain has a non-zero entry.
                return (char[]) getElement(code[script + (key + 19)]);
            }
        }
        return null;
    }

    private static char[] resizeChars(char[] data, int offset) {
        // A positive offset grows the array and copies all of data, leaving zero chars at the end,
        // so "ab" with 1 gives 'a','b','\0'. A negative offset copies only as many chars as the
        // shorter result holds.
        char[] chars = new char[data.length + offset];
        System.arraycopy(data, 0, chars, 0, offset < 0 ? chars.length : data.length);
        return chars;
    }

    /**
     * Create the off-screen graphics buffer.
     *
     * @param doubleHeight if true the buffer is twice the height
     */
    public final void createBuffer(boolean doubleHeight) {
        int x = bufferWidth, y = bufferHeight, h = doubleHeight ? 2 : 1;

        // bufferWidth of 240 << 12 gives a 240 pixel wide image; doubleHeight doubles only the
        // height.
        backBuffer = Image.createImage(x >> 12, h * (y >> 12));

        bufferGraphics = backBuffer.getGraphics();
    }

    private static void runScript(short[] code, int script) {
        // The item itself is rendered before its children, so the tree is drawn depth first in
        // order.
        activeCanvas.renderOpcode(code, script);

        // then run any child scripts
        if (SpriteSet.hasOption(code, script, 2)) {
            // Child script offsets start at offset 29, and their count is stored at offset 25.
            for (int index = script + 29, size = index + code[script + 25]; index < size; index++) {
                runScript(code, code[index]);
            }
        }
    }

    public static void startScript(int x, short[] code2) {
        resetWorld();
        // Unlike loadLevel, the given array is passed on as is, not copied.
        enterScreen(x, code2);
    }

    public static int alignValue(int x, int dp) {
        // divFixed by 25734, dropping the 12 fractional bits and mulFixed back gives the largest
        // whole multiple of 25734 at or below x, so the result is the remainder of x by that
        // value.
        int value = divFixed(x, 25734);
        value = (value >> 12) << 12;
        value = mulFixed(value, 25734);
        return x - value;
    }

    public static final String formatTime(int ms) {
        int s = getSeconds(ms);
        // Minutes come from whole 60000 ms units and seconds are padded, with a leading space, so
        // 125000 gives " 2:05".
        return " " + ms / (1000 * 60) + ":" + twoDigits(s);
    }

    /**
     * Loads an image from file f
     */
    public static Image loadImage(String f) {
        try {
            // Any failure, including a missing resource, gives null; a collection is requested
            // before the image is decoded.
            byte data[] = readResourceBytes(f);
            System.gc();
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }

    public static void setAnchor(int value, int anchor) {
        anchorX = anchor;

        // The new anchor takes effect only through the layout recalculation that follows.
        updateLayoutOffsets();
    }

    public final void setFlagBits(int n, int pins) {
        // Replaces the top 8 bits with pins and keeps the low 24; pins 3 gives 0x03xxxxxx, and
        // bits of pins above 8 shift out.
        objectFlags[n] = objectFlags[n] & 0xffffff | pins << 24;
    }

    /**
     * restores the clip rectangle saved by captureClip
     */
    public final void setClip(Graphics g) {
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    protected final void paintBackground(Graphics g) {
        g.setColor(0xDEECEC);
        // The clip is reset to the full screen so the fill is not limited by an earlier clip.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, screenHeight);
    }

    private static void initItem(short[] code, int script) {
        int x = code[script + 6];
        // The item's stored value at offset 6 is used for both x and y, with the alignment taken
        // from offset 5.
        measureText(code, script, code[script + 5], x, x);
    }

    /**
     * handles the various menu types
     */
    public final void updateMenu() {
        // Until isReadyToAct holds, mode 0 updates the title and mode 1 sets up the softkeys; once
        // ready, only the help text is set.
        if (!isReadyToAct()) {
            if (getMode() == 0)
                updateTitle();
            else if (getMode() == 1)
                initSoftkeys();
        } else {
            setHelpText();
        }
    }

    public final void checkFlags() {

        // State 6 is pushed when cell 22 is flagged, or otherwise only when checkCell(2) passes.
        if (!isCellFlagged(22)) {
            isCellFlagged(20);
            isCellFlagged(19);
            if (!checkCell(2))
                return;
        }

        pushState(6);
    }

    public static void drawLabels(Graphics g) {
        if (labelText != null)
            drawLayout(g, labelLayout);

        // draw banner
        if (bannerText != null)
            drawLayout(g, bannerLayout);
    }

    /**
     * Call this to refresh the text for the labels in case anything updated
     */
    public static void updateLabels() {
        char[] label = instance.labelChars;
        // Text is re-set only when the array reference changes, so editing the same array in place
        // does not reach setLayoutText; the offsets are still recalculated on every call.
        if (label != labelText) {
            labelText = label;
            setLayoutText(labelLayout, 0, new char[][]{label});
        }
        char[] banner = instance.bannerChars;
        if (banner != bannerText) {
            bannerText = banner;
            setLayoutText(bannerLayout, 0, new char[][]{banner});
        }


        // do a full layout update
        updateLayoutOffsets();
    }

    protected final void initGame() {
        // Ten placeholder names are paired in order with the descending scores given to
        // setHighScores.
        highScoreNames = new char[][]{
                "AAA".toCharArray(),
                "BBB".toCharArray(), "CCC".toCharArray(),
                "DDD".toCharArray(),
                "EEE".toCharArray(), "FFF".toCharArray(), "GGG".toCharArray(),
                "HHH".toCharArray(),
                "III".toCharArray(), "JJJ".toCharArray()};
        final int[] adds = new int[]{12000,
                11000, 10000, 9000, 8000, 7000, 5000, 3000, 2000, 1000};
        setHighScores(adds);
        initBuffers();
        scores = new int[21];

        allowEdit = false;
        highestLevel = 0;
    }

    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6, boolean a7, boolean a8) {
        // Each overload delegates to another one first, so the fields set here are assigned after
        // that chain has finished.
        this(false, false, false, false, false, false, false, false);
        // labels for the keypad keys
        messages = new char[][]{"1".toCharArray(), "2".toCharArray(), "3".toCharArray(),
                "4".toCharArray(), "5".toCharArray(), "6".toCharArray(),
                "7".toCharArray(), "8".toCharArray(), "9".toCharArray(),
                "*".toCharArray(), "#".toCharArray()};
        menuIndex = 0;
        baseScore = 0;
        bestScore = 2;
        stats = new int[40];
    }


    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6, boolean a7, boolean a8,
                      boolean a9, boolean a10, boolean a11, boolean a12,
                      boolean a13, boolean a14, boolean a15, boolean a16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false);
        // No code is selected until keyPressed matches one of the entries added below.
        selectedCommand = -1;
        maxCommandLength = 0;
        commands = new Vector();

        nameTable = new char[3][];

        initSettings();

        // Each entry raises maxCommandLength, so after these three it is 5.
        addMenuItem("#7377");

        addMenuItem("#3767");

        addMenuItem("#2006");

        running = true;
    }

    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false);
        hoverIndex = -1;
        refreshNeeded = false;
    }

    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6, boolean a7, boolean a8,
                      boolean a9, boolean a10, boolean a11, boolean a12,
                      boolean a13, boolean a14, boolean a15, boolean a16,
                      boolean a17, boolean a18, boolean a19, boolean a20) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        redrawPending = false;

    }

    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3) {
        this(false, false, false, false, false);
        animated = false;

        menuVisible = false;
        promptVisible = false;
    }

    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6, boolean a7, boolean a8,
                      boolean a9, boolean a10, boolean a11, boolean a12,
                      boolean a13, boolean a14, boolean a15, boolean a16, boolean a17, boolean a18, boolean a19, boolean a20, boolean a21) {
        this(false, false, false, false);
        keyState = 0;
        spriteCount = -1;
        cellWidths = new int[6];
        cellHeights = new int[6];
    }


    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6, boolean a7, boolean a8,
                      boolean a9, boolean a10, boolean a11, boolean a12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        counters = new int[10];
        currentIndex = 0;

    }

    public GameScreen(boolean a0, boolean a1, boolean num5, boolean num6,
                      boolean num7, boolean a2, boolean a3, boolean a4) {
        // Delegates in turn to the 12, 7 and 14 argument overloads before setting the scroll
        // state.
        this(false, false, false, false, false, false, false, false, false, false, false, false);
        boundsBuffer = new int[4];
        scrollY = 0;

        scrollX = 0;
        needsLayout = true;

    }

    public GameScreen(boolean a0, boolean a1,
                      boolean a2, boolean a3, boolean a4, boolean a5,
                      boolean a6, boolean a7, boolean a8, boolean a9, boolean a10,
                      boolean a11) {
        this(false, false, false, false, false, false, false);
        clipRect = new int[4];
    }

    public GameScreen(boolean a1,
                      boolean a2, boolean a3, boolean a4, boolean a5, boolean a6,
                      boolean a7, boolean a8,
                      boolean a9, boolean a10, boolean a11) {
        this(false, false, false, false, false, false);
    }

    public GameScreen(boolean a0, boolean a1) {
        this(false, false, false);
    }

    public GameScreen(boolean a) {
        this(false, false);
    }

    public final void stopGame(boolean a) {
        running = false;

        cleanup();
        // make sure we aren't joining w/ ourself
        if (Thread.currentThread() != gameThread) {
            try {
                gameThread.join();
                return;
            } catch (Exception e) {
            }
        }
    }


    // bit 1 prefetch, 2 realize, 0x10 stop, 4 deallocate, 8 close
    private static void changePlayerState(Player player, int state) {
        try {
            // The steps always run in the order prefetch, realize, stop, deallocate, close,
            // whatever the order of bits in state. An exception skips the remaining steps and is
            // ignored.
            if ((state & 0x01) > 0) {
                player.prefetch();
            }
            if ((state & 0x02) > 0) {
                player.realize();
            }
            if ((state & 0x10) > 0) {
                player.stop();
            }
            if ((state & 0x04) > 0) {
                player.deallocate();
            }
            if ((state & 0x08) > 0) {
                player.close();
            }
        } catch (Exception err) {
        }
    }

    /**
     * @return the flags for the current sub world
     */
    public final int getTileFlags() {
        // tileData is indexed by level, then area, then field; field 3 holds flags, 2 the type and
        // 7 the timer flag.
        return tileData[currentLevel][currentArea][3];

    }

    public final byte getTileType() {
        return tileData[currentLevel][currentArea][2];
    }

    final int getTimerFlag() {
        return tileData[currentLevel][currentArea][7];
    }

    public final int getRate() {
        return levelRates[currentLevel];
    }

    public final int getCounter() {
        return counters[currentIndex];
    }

    public final int getDrawXCells() {
        // Drops the 12 fractional bits of the draw size to give whole cells.
        return drawWidth >> 12;

    }

    public final int getDrawYCells() {
        return drawHeight >> 12;
    }

    public final boolean isLevelDone() {
        return isLevelComplete(currentLevel);
    }

    public final static int getSeconds(int ms) {
        // Only the seconds within the current minute, so 125000 gives 5.
        return (ms % (1000 * 60)) / 1000;
    }

    public final int getStatA(int num3) {
        // stats holds four ints per entry; A, B and C read offsets 0, 1 and 2, so 40 ints hold 10
        // entries.
        return stats[num3 << 2];
    }

    public final int getStatC(int index) {
        return stats[(index << 2) + 2];
    }

    public final int getStatB(int num3) {
        return stats[1 + (num3 << 2)];
    }

    public final void addOffset(int inc) {
        totalOffset += inc;
    }

    public final void setLevel(int level) {
        currentLevel = level;
        // highestLevel only ever grows, however often a lower level is set.
        highestLevel = Math.max(highestLevel, currentLevel);
    }

    public final void addMenuItem(String code) {
        commands.addElement(code);
        maxCommandLength = Math.max(code.length(), maxCommandLength);
    }

    public final void captureClip(Graphics g) {
        // Saves the current clip so setClip can restore it after drawing with another clip.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
    }

    public GameScreen(boolean a0, boolean a1, boolean a2, boolean a3,
                      boolean a4, boolean a5, boolean a6, boolean a7, boolean a8,
                      boolean a9, boolean a10, boolean a11, boolean a12,
                      boolean a13, boolean a14, boolean a15, boolean a16,
                      boolean a17, boolean a18, boolean a19, boolean a20, boolean a21, boolean a22) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    public GameScreen(boolean b0, boolean b1, boolean b2, boolean b3,
                      boolean b4, boolean b5, boolean b6, boolean b7,
                      boolean b8, boolean b9, boolean b10, boolean b11,
                      boolean b12, boolean b13, boolean b14, boolean b15,
                      boolean b16, boolean b17, boolean b18, boolean b19,
                      boolean b20, boolean b21, boolean b22, boolean b23,
                      boolean b24, boolean b25, boolean b26, boolean b27,
                      boolean b28, boolean b29, boolean b30, boolean b31) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
        stateFlags = 0;
    }
}
