/*
 * Game screen on a Nokia full-screen canvas that moves a cursor over a map described by the static
 * boldFont sprite, scrolls the view after it, and builds the text shown in its boxes. applyMotion
 * turns held directions into accelerating fixed-point motion, and setPosition clamps the cursor
 * and scrolls the view origin so the cursor stays away from the view edges. distributeCells picks
 * distinct entries weighted toward the least used ones, and layoutItems wraps their names into at
 * most two rows. setLevel must run before any method that reads boldFont, and resetGame restores
 * the per-game state.
 */
package com.ixtatec.media;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs on a worker thread through Runnable as well as on the UI thread, so the flags read by both
 * are volatile. Static fields such as boldFont and the offsets are shared by every instance.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Written by one thread and read by another, so it is volatile to make each write visible
     * without locking.
     */
    volatile boolean running;
    volatile int frameTick;
    public static final int[][] directions;
    public static final int[] pagesPerRow;
    public static final int cellDivisorX;
    public static final int cellDivisorY;
    private Object lock;
    private static boolean audioEnabled;
    private static int[][] messageTable;
    private static int[] keyFlags;
    private static int[] auxTable;
    private static int animSpeed;
    private static String[] hintTexts;
    private static String cachedLabel;
    private static boolean offsetChanged;
    private static boolean offsetXChanged;
    private static int offsetX;
    private static int offsetY;
    /**
     * Map and font sprite shared by all instances. Its rows and pixelHeight bound the cursor, and
     * its frameHeight sets the motion divisor and the repaint size.
     */
    public static Sprite boldFont;
    protected boolean suspended;
    protected int scrollY;
    protected int scrollX;
    protected int rowCount;
    private boolean initialized;
    private Vector commands;
    private int[][] slotValues;
    private String[] pageTexts;
    private char[] buffer;
    private String[][] slotTexts;
    private short[] noteTable;
    private Sprite altSprite;
    private String[] itemNames;
    private char[][] charRows;
    private boolean ready;
    private Image logoImage;
    private int uiOffset;
    private boolean musicPlaying;
    private char[][] lineChars;
    private int elapsedTicks;
    private boolean enabled;
    private Sprite cursorMap;
    private int[] lineCounts;
    private int animTicks;
    private byte[][] saveSlots;
    private int ordersDone;
    private String statusText;
    private int hoverIndex2;
    private byte[] cellStates;
    private int stageIndex;
    private String titleText;
    private byte[] sceneData;
    private String[] labelLines;
    private int levelIndex;
    private String[] optionTexts;
    private int pageIndex;
    private Image backgroundImage;
    private int selection;
    private int clipHeight;
    private int topicCount;
    private int bonusPoints2;
    private boolean confirmed;
    private int animCounter;
    private int firstMessageIndex;
    private int bonusCount;
    private int tickCounter;
    private int selectedSlot;
    private int frameIndex;
    private int menuIndex;
    private int saveSlotIndex;
    private int waitTicks;
    private int baseX;
    private int wrapWidth;
    private int boxRight;
    private int labelCount;
    private int clipX;
    private int boxBottom;
    private int maxMessageLength;
    private int selectedCommand;
    private int boxTop;
    private int cursorStep;
    private int lifeCount;
    private int missCount;
    private int boxLeft;
    private int dialogStep;
    /**
     * Number of cells currently filled in cellStates. distributeCells clears exactly this many
     * entries before it refills.
     */
    private int cellIndex;
    public int bonusTotal;
    public int[] drawOffsets;
    public Sound[] sounds;
    public Sprite[] fonts;
    public Sprite[] layerSprites;
    public int baseY2;
    public int baseY;
    public boolean listBuilt;
    public int points;
    public int status;
    public byte[] selectedItems;
    public boolean visible;
    /**
     * Horizontal sub-pixel accumulator. Whole pixels are moved out of it into mouseX and the
     * remainder stays for the next tick.
     */
    public int bufferIndex;
    /**
     * Horizontal velocity, from -7000 to 7000. It grows by 1000 per tick while a direction is held
     * and drops to 0 on release or reversal.
     */
    public int hintUsed;
    public int mouseX;
    /**
     * Vertical velocity, kept the same way as hintUsed.
     */
    public int depthLevel;
    public int dialogCount;
    public int dropCount;
    /**
     * Vertical sub-pixel accumulator for dialogCount, kept the same way as bufferIndex.
     */
    public int bufferIndex2;
    byte[][] levelData;
    boolean[] optionFlags;
    long lastDrawTime;
    int comboCount;
    int streakCount;
    int lastIndex;
    int levelNumber;
    int roundIndex;
    Hashtable chunkTable;
    byte[][] cacheData;
    int[] counts;
    Image panelImage;
    String[] uiTexts;
    String[] messages;
    Image queueImage;
    int highlightIndex;
    boolean autoAdvance;
    int columnStep;
    int rowStep;

    /**
     * Flattens the wrapped lines of every topic into labelLines and records how many lines each
     * topic took in lineCounts. lineCounts must hold at least topicCount entries.
     */
    final void buildLabelList()
    {
        labelCount = 0;
        labelLines = new String[5];
        for (int i = 0; i < topicCount; i++) {
            String[] tempArray = wrapText(i);
            lineCounts[i] = tempArray.length;
            for (int k = 0; k < lineCounts[i]; k++) {
                // grow the label list in steps of five
                if (labelCount >= labelLines.length) {
                    // The array grows by five slots whenever it is full and the filled entries are
                    // copied across. Example: the sixth line grows the array from 5 to 10 slots.
                    String[] grown = new String[labelLines.length + 5];
                    for (int number = 0; number < labelCount; number++)
                        grown[number] = labelLines[number];
                    labelLines = grown;
                }
                labelLines[labelCount] = tempArray[k];
                labelCount++;
            }
        }
    }

    public final void applyMotion(int step) {
        int oldX = this.mouseX;
        int oldY = this.dialogCount;
        // accelerate horizontally while a direction is held, up to +/-7000
        if (!isCurrentRotationRight()) {
            if (isCurrentRotationLeft()) {
                if (hintUsed > 0) {
                    hintUsed = 0;
                }
                // While a direction is held, the velocity is added to the accumulator both before
                // and after the 1000 step.
                bufferIndex += hintUsed * 100;
                hintUsed -= 1000;
                if (hintUsed <= -7000) {
                    hintUsed = -7000;
                }
            } else {
                // With neither direction held the velocity drops straight to 0, so the addition
                // after the branch adds nothing.
                hintUsed = 0;
            }
        } else {
            if (hintUsed < 0) {
                hintUsed = 0;
            }
            bufferIndex += hintUsed * 100;
            hintUsed += 1000;
            if (hintUsed >= 7000) {
                hintUsed = 7000;
            }
        }
        bufferIndex += hintUsed * 100;
        // same for the vertical axis
        if (!isCurrentRotationUp()) {
            if (isCurrentRotationDown()) {
                if (depthLevel > 0) {
                    depthLevel = 0;
                }
                bufferIndex2 += depthLevel * 100;
                depthLevel -= 1000;
                if (depthLevel <= -7000) {
                    depthLevel = -7000;
                }
            } else {
                depthLevel = 0;
            }
        } else {
            if (depthLevel < 0) {
                depthLevel = 0;
            }
            bufferIndex2 += depthLevel * 100;
            depthLevel += 1000;
            if (depthLevel >= 7000) {
                depthLevel = 7000;
            }
        }
        bufferIndex2 += depthLevel * 100;
        // boldFont.frameHeight must lie between 1 and 2000000, or the divisor or the division
        // below by it is zero.
        int divisor = 2000000 / boldFont.frameHeight;
        this.mouseX += bufferIndex / divisor;
        // Java's % keeps the sign, so motion to the left or up keeps a negative remainder.
        // Sub-pixel motion therefore carries over in both directions.
        bufferIndex %= divisor;
        this.dialogCount += bufferIndex2 / divisor;
        bufferIndex2 %= divisor;
        if (oldX != this.mouseX || oldY != this.dialogCount) {
            // Repaints only the area around the old cursor position, and only when it moved by at
            // least one whole pixel.
            centerOn(this, oldX, oldY);
        }

        this.setPosition(this.mouseX, this.dialogCount);
    }

    /**
     * Clamps the cursor to x in [baseX, rows - clipX - 1] and y in [missCount, pixelHeight -
     * clipHeight - 1]. It then moves the view origin and passes it to setViewSize. The locals
     * dropCount and baseY shadow the fields, and the vertical origin is read from baseY2, not from
     * the field baseY.
     */
    private void setPosition(int x,int y){
        this.mouseX = x;
        this.dialogCount = y;
        if (this.mouseX < baseX) {
            this.mouseX = baseX;
        }
        if (this.dialogCount < missCount) {
            this.dialogCount = missCount;
        }
        if (this.mouseX >= boldFont.rows - clipX) {
            this.mouseX = boldFont.rows - clipX - 1;
        }
        if (this.dialogCount >= boldFont.pixelHeight - clipHeight) {
            this.dialogCount = boldFont.pixelHeight - clipHeight - 1;
        }
        int dropCount = this.dropCount;
        int baseY = this.baseY2;
        final int i = getTileHeight() / 8;
        final int j = getTileSize() / 8;
        // When the cursor comes within an eighth of the view of an edge, the view jumps by the
        // view size minus half of it. Example: with getTileHeight() 128 the margin is 16 and the
        // jump is 128 - 64 = 64 pixels.
        if (this.mouseX - this.dropCount < i) {
            dropCount -= getTileHeight() - (i << 2);
        }
        if (this.mouseX - this.dropCount > getTileHeight() - i) {
            dropCount += getTileHeight() - (i << 2);
        }
        // The vertical axis does the same, using getTileSize() as the view height.
        if (this.dialogCount - this.baseY2 < j) {
            baseY -= getTileSize() - (j << 2);
        }
        if (this.dialogCount - this.baseY2 > getTileSize() - j) {
            baseY += getTileSize() - (j << 2);
        }
        // A map wider than the view keeps the origin in [0, rows - getTileHeight()]. A narrower
        // map is centred with a negative origin instead.
        if (boldFont.rows >= getTileHeight()) {
            if (dropCount < 0) {
                dropCount = 0;
            }
            if (dropCount >= boldFont.rows - getTileHeight()) {
                dropCount = boldFont.rows - getTileHeight();
            }
        }
        else {
            // The minus binds tighter than >>, so this is half the spare width, negated. Example:
            // view 128 and map 100 give -14.
            dropCount = -(getTileHeight() - boldFont.rows >> 1);
        }
        if (boldFont.pixelHeight >= getTileSize()) {
            if (baseY < 0) {
                baseY = 0;
            }
            if (baseY >= boldFont.pixelHeight - getTileSize()) {
                baseY = boldFont.pixelHeight - getTileSize();
            }
        }
        else {
            baseY = -(getTileSize() - boldFont.pixelHeight >> 1);
        }
        setViewSize(dropCount, baseY);
    }

    /**
     * Fills cellIndex distinct cells with entry numbers offset by lifeCount, favouring the entries
     * used least so far. sceneData holds each entry's use count and is cached per lastIndex. Each
     * count is raised when its entry is picked.
     */
    public final void distributeCells(){
        Random rand = new Random(System.currentTimeMillis());
        //Set cell values to -1 to mean empty
        for(int p = 0; p< cellIndex; p++){
            cellStates[p] = -1;
        }
        cellIndex=getCellCount();
        sceneData=cacheData[lastIndex];
        boolean allTheSame = true;
        // With no cached counts every entry starts at 0, sized to cellStates.
        if(sceneData==null){
            sceneData=new byte[cellStates.length];
            for(int p = 0; p< sceneData.length; p++){
                sceneData[p] = 0;
            }
        }
        int max = sceneData[0];
        int[] array2=new int[sceneData.length];

        for(int runner = 0; runner< sceneData.length; runner++){
            if (max != sceneData[runner]) {
                allTheSame = false;
            }
            if (max < sceneData[runner]) {
                max = sceneData[runner];
            }
        }

        // When every count is equal, max is raised by one so that every entry gets weight 1
        // instead of 0.
        if (allTheSame) {
            max++;
        }
        // weight of each entry: how far it lags behind the most used one
        int sum=0,arraylen=0;
        for(int runner = 0; runner< sceneData.length; runner++){
            array2[runner]=max-sceneData[runner];
            sum+=array2[runner];
            if (array2[runner] != 0) {
                arraylen++;
            }
        }
        int incastay = 0;
        // If all lagging entries fit in the cells, each is placed outright and its count is
        // raised. Every weight then gains 1 so that the leading entries can still be drawn for any
        // cells left over. Example: weights {0,2,1} with 3 cells place entries 1 and 2, then the
        // weights become {1,3,2} with sum 6.
        if(arraylen<=cellIndex){
            for(int runner=0;runner<sceneData.length;runner++){
                if(array2[runner] != 0){
                    cellStates[incastay]=(byte)(lifeCount+runner);
                    sceneData[runner]++;
                    incastay++;
                }
            }
            for(int runner = 0; runner< sceneData.length; runner++){
                array2[runner]++;
                sum+=array2[runner];
            }
        }

        // fill the remaining cells with weighted random entries not yet chosen
        while(incastay< cellIndex){
            boolean loop2=true;
            int runner=0;
            while(loop2){
                int randNum1;
                int randNum2;
                int prevTot;
                // Draws a number in [1, sum-1]. The >>>1 clears the sign bit so the result is
                // never negative. sum must exceed 1.
                randNum1= (rand.nextInt()>>>1) % (sum-1)+1;
                loop2 = false;
                runner=0;
                prevTot = array2[0];
                // Walks the running total of weights until it reaches the drawn number, so entries
                // with weight 0 are never chosen. The walk stops at the last entry at most.
                while(prevTot<randNum1){
                    if (runner==sceneData.length-1){
                        break;
                    }
                    runner++;
                    prevTot+=array2[runner];
                }
                // A draw matching a cell already filled is rejected and drawn again. cellIndex
                // must not exceed the number of entries with nonzero weight, or no distinct pick
                // remains.
                for(randNum2 = 0; randNum2< cellIndex; randNum2++){
                    if(cellStates[randNum2]==runner+lifeCount){
                        loop2=true;
                    }
                }
            }
            cellStates[incastay]=(byte)(lifeCount+runner);
            sceneData[runner]++;
            incastay++;
        }
        byte[] sceneDataCopy=sceneData;
        // When the counts came from the cache they were raised in place. Storing them back matters
        // when a fresh array was made above, and is skipped when lastIndex is -1.
        if(lastIndex!=-1){
            cacheData[lastIndex]=null;
            cacheData[lastIndex]=sceneDataCopy;
        }
    }

    /**
     * Runs resetStatics first, so the value returned is whatever cachedLabel holds after that
     * call.
     */
    public static String getCachedText()
    {
        resetStatics();
        return cachedLabel;
    }

    /**
     * Same as the four-argument form with null as the last argument.
     */
    public final void addEntry(String text, String[] options, int answer) {
        addEntry(text, options, answer, null);
    }

    /**
     * Drops the old sprite and asks for a collection before the new one is built, so both need not
     * be held in memory at once. Must run before anything that reads boldFont.
     */
    public final void setLevel(int i1,int i2)
    {
        boldFont = null;
        System.gc();
        this.baseY = i1;
        boldFont = new Sprite(this.layerSprites, this.fonts, this.drawOffsets, i2);
    }

    /**
     * Keeps maxMessageLength at the length of the longest message added so far.
     */
    public final void addMessage(String moo){
        commands.addElement(moo);
        maxMessageLength = Math.max(moo.length(), maxMessageLength);
    }

    /**
     * Joins the names of the chosen cells with ", " and wraps the text after each name is added. A
     * separator text follows every name but the last. The last layout that fits in two rows is
     * kept in charRows, with the index of its final name in bonusPoints2. Returns true if any step
     * ran past two rows.
     */
    public boolean layoutItems(){
        String separator = uiTexts[26];
        StringBuffer description_item_string = new StringBuffer();
        char desc_char_array_temp_element[][];
        bonusPoints2 =0;
        boolean tooLong = false;
        for (int i=0;i< cellIndex;i++) {
            if (i!=0)
                description_item_string.append(", ");
            // cellStates holds entry numbers already offset by lifeCount, so itemNames is indexed
            // by those offset values.
            description_item_string.append(itemNames[cellStates[i]]);
            String str = i != cellIndex - 1 ? separator : "";
            desc_char_array_temp_element = wrapChars(cursorMap, (description_item_string.toString() + str).toCharArray(), wrapWidth, null);
            // keep the last layout that still fits in two lines
            if (desc_char_array_temp_element.length>2) {
                tooLong = true;
            } else {
                charRows = desc_char_array_temp_element;
                bonusPoints2 = i;
            }
            buffer = Integer.toString(getPageCount()).toCharArray();
        }
        // With no cells, an empty layout is still made so that charRows and buffer are never left
        // from an earlier call.
        if (cellIndex==0) {
            charRows = wrapChars(cursorMap, "".toCharArray(), wrapWidth, null);
            buffer = Integer.toString(getPageCount()).toCharArray();
        }
        musicPlaying=true;
        return tooLong;
    }

    /**
     * Leaves the graphics colour set to color for later drawing.
     */
    public static void fillRect(Graphics graphics, int x, int y, int width, int height, int color) {
        graphics.setColor(color);
        graphics.fillRect(x, y, width, height);
    }

    /**
     * Asks for a repaint of a box around (x, y), with half sizes frameHeight / cellDivisorX and
     * frameHeight / cellDivisorY plus one pixel of margin. Example: frameHeight 24 and a divisor
     * of 4 give a half width of 6, so x = 50 repaints columns 43 to 58.
     */
    public static void centerOn(GameCanvas canvas, int x, int y) {
        int frameHeight = boldFont.frameHeight;
        int halfWidth = frameHeight / cellDivisorX;
        int halfHeight = frameHeight / cellDivisorY;
        canvas.repaintRegion(x - halfWidth - 1, y - halfHeight - 1, x + halfWidth + 2, y + halfHeight + 2);
    }

    /**
     * The clip starts at column 0 and row y and is a full screen in size, so it runs past the
     * bottom edge whenever y is above 0.
     */
    public static void applyClip(Graphics graphics, int y) {
        graphics.setClip(0, y, boldFont.screenWidth, boldFont.screenHeight);
    }

    /**
     * Column 0 of each messageTable row is kept apart (resetGame reads messageTable[0][0]), so
     * entry index is at index + 1. levelIndex must be 0 or more, and resetGame sets it to -1.
     */
    public final String getMessageAt(int index){
        int intd2 = messageTable[this.levelIndex][index + 1];
        return this.messages[intd2];
    }

    public final String[] getInfoLines(int index){
        // Builds three labelled lines: counts[index], getViewWidth() formatted as time, and the
        // page count.
        return new String[] { String.valueOf(messages[37]) + " " + Integer.toString(this.counts[index]), String.valueOf(messages[38]) + " " + formatTime(getViewWidth()), String.valueOf(messages[39]) + " " + Integer.toString(this.getPageCount()) };
    }

    public final void paintClipped(Graphics graphics){
        applyClip(graphics, this.baseY);
    }

    public final String[] loadLines(String digits){
        return loadStrings(digits, this.getPageText());
    }

    /**
     * Puts the cursor at the centre of the map and the view origin so the map centre sits in the
     * middle of the view. Example: rows 200 and view 128 give x 100 and a view origin of 36. The
     * accumulators are cleared so no old sub-pixel motion carries over.
     */
    public final void resetViewport()
    {
        int offset,offset2;
        offset = boldFont.rows >> 1;
        offset2 = boldFont.pixelHeight >> 1;
        setViewSize(offset - (getTileHeight() >> 1), offset2 - (getTileSize() >> 1));
        this.bufferIndex = this.bufferIndex2 = 0;
        this.setPosition(offset, offset2);
    }

    /**
     * Records how far resetCounters moves hoverIndex2 and pageIndex, divided by animSpeed into
     * steps per tick. It then puts the old values back so the change can be played out step by
     * step. Example: 10 to 40 with animSpeed 6 gives 5 per tick, and truncation drops any
     * remainder. animSpeed must not be 0.
     */
    private void updateDeltas()
    {
        int    dcpx, dcpy;

        dcpx = hoverIndex2;
        dcpy = pageIndex;
        //Reset Counters
        resetCounters();
        this.elapsedTicks = (hoverIndex2 - dcpx) / animSpeed;
        this.animTicks = (pageIndex - dcpy) / animSpeed;
        hoverIndex2 = dcpx;
        pageIndex = dcpy;
        this.ordersDone = 0;
        this.initialized = true;
    }

    /**
     * Raises both change flags before resetStatics runs.
     */
    public static void setOffsetX(int x) {
        offsetX = x;
        offsetChanged = true;
        offsetXChanged = true;
        resetStatics();
    }

    /**
     * Called by the platform when the canvas leaves the screen.
     */
    public final void hideNotify()
    {
        startRun();
    }

    /**
     * Called by the platform when the canvas is shown again.
     */
    public final void showNotify()
    {
        markIdle();
    }

    GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5, boolean flag6,
            boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12, boolean flag13,
            boolean flag14, boolean flag15, boolean flag16, boolean flag17) {}

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26) {
        this(false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Allocates the two 7-entry slot tables before initTables runs.
     */
    public GameCanvas(boolean flag0) {
        this(false, false, false, false);
        slotValues = new int[2][7];
        slotTexts = new String[2][7];
        initTables();
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30,
            boolean flag31, boolean flag32, boolean flag33) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27, boolean flag28, boolean flag29, boolean flag30,
            boolean flag31) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
        // Column step 1, row step 2 and automatic advance.
        columnStep = 1;
        rowStep = 2;
        autoAdvance = true;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false);
        // selectedCommand -1 means no command is chosen. commands, lock and lineChars are built
        // before initResources and the two default messages, and running is set last.
        selectedCommand = -1;
        maxMessageLength = 0;
        commands = new Vector<>();
        lock = new Object();
        lineChars = new char[3][];
        initResources();
        addMessage("#7377");
        addMessage("#2006");
        running = true;
    }

    protected GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false);
        lastDrawTime = -1;
        frameTick = 0;
        new Object();
    }

    public GameCanvas(boolean flag0, boolean flag1) {
        this(false);
        rowCount = 0;
        uiOffset = 0;
    }

    /**
     * boxRight and boxBottom are exclusive, so the fill is boxRight - boxLeft wide.
     */
    private void fillBox(Graphics g,int color){
        fillRect(g, boxLeft, boxTop, boxRight - boxLeft, boxBottom - boxTop, color);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21, boolean flag22, boolean flag23, boolean flag24,
            boolean flag25, boolean flag26, boolean flag27) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false, false, false, false, false, false);
    }

    /**
     * Builds a new array on every call, so callers may change it without affecting each other.
     */
    public static int[] getFrameIds() {
        return new int[]{56, 58, 60, 62, 66, 84, 68, 80, 86};
    }

    /**
     * Types 0 and 1 both give a new Sprite(72). Any other type gives null.
     */
    public static Sprite createFont(int type) {
        switch (type) {
            case 0:
                return new Sprite(72);
            case 1:
                return new Sprite(72);
            default:
                return null;
        }
    }

    /**
     * Unlike setOffsetX, the flag is raised after resetStatics, so offsetChanged is true on return
     * whatever resetStatics does. offsetXChanged is left unchanged.
     */
    public static void setOffsetY(int y) {
        offsetY = y;
        resetStatics();
        offsetChanged = true;
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10) {
        this(false, false, false, false, false, false);
    }

    public final void paintLayer(Graphics graphics) {
        drawLayer(graphics, baseY, 0);
    }

    /**
     * levelIndex -1 leaves no level chosen, so getMessageAt must not run until it is set.
     */
    public final void resetGame() {
        levelIndex = -1;
        stageIndex = 0;
        dialogStep = 0;
        firstMessageIndex = messageTable[0][0];
        cachedLabel = null;
        resetBoard();
        resetSelection();
        points = 0;
        resetTimers();
        resetUi();
        scrollY = 0;
        resetMenus();
        selectedItems = null;
        // Save slots (3 of 25 bytes) are made only the first time and are kept across resets.
        if (saveSlots == null) {
            saveSlots = new byte[3][25];
            saveSlotIndex = 0;
        }
        // selectedItems was set to null just above, so three fresh -1 entries, meaning empty, are
        // made on every reset.
        if (selectedItems == null) {
            selectedItems = new byte[3];
            for (int i = 0; i < 3; i++) {
                selectedItems[i] = -1;
            }
        }
        int i = 0;
        resetQueue();
        // optionFlags must already be allocated. Every option is turned on again.
        for (; i < optionFlags.length; i++) {
            optionFlags[i] = true;
        }
        highlightIndex = -1;
        selectedSlot = -1;
        comboCount = 0;
        streakCount = 0;
        chunkTable = new Hashtable<>();
        bonusCount = 0;
        bonusTotal = 0;
    }

    /**
     * Touch input is ignored: the three pointer callbacks do nothing.
     */
    public void pointerReleased(int x, int y) {}

    public void pointerPressed(int x, int y) {}

    public void pointerDragged(int x, int y) {}

    /**
     * Held keys produce no repeated actions on this screen.
     */
    public final void keyRepeated(int keyCode) {}

    protected GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11,
            boolean flag12, boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17,
            boolean flag18, boolean flag19, boolean flag20, boolean flag21, boolean flag22) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20, boolean flag21) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19, boolean flag20) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11, boolean flag12,
            boolean flag13, boolean flag14, boolean flag15, boolean flag16, boolean flag17, boolean flag18,
            boolean flag19) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6, boolean flag7, boolean flag8, boolean flag9, boolean flag10, boolean flag11) {
        this(false, false, false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this(false, false, false, false, false, false, false, false);
    }

    public GameCanvas(boolean flag0, boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5,
            boolean flag6) {
        this(false, false, false, false, false, false, false, false, false, false, false, false, false);
    }
}
