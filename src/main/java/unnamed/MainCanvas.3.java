/*
 * Draws every screen of the game from paint. getCounter() picks the top-level view. Under counter
 * 7, subScreen, getPhase() and state narrow it further. When paused is set, all of that is skipped
 * and a black screen with a list of translated instructions is drawn instead. Figures on screen
 * come from the per-zone records in tileData, combined with the per-zone arrays collected,
 * cellCosts and entryValues. The cell predicates also feed into them. Subscreen 1 draws into the
 * lazily made off-screen image backBuffer2 instead of the screen. After the main switch, up to
 * three overlay lines from nameTable are drawn over whatever view was produced.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Besides drawing, the class is a PlayerListener and a Runnable. Many fields are static, so every
 * instance reads and writes the same values.
 */
public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable {

    /**
     * These static finals have no initializer, so the language requires each to be assigned
     * exactly once in a static initializer before the class is used.
     */
    public static final String[] labels;

    public static final String[] altLabels;

    public static final String[][] levelNames;

    public static final int[][] levelData;

    public static final int[] offsets;

    /**
     * Indexed [zone][slot][field]. paint uses field 0 as an index into sprites and field 2 as a
     * required count that collected is subtracted from. Field 3 is summed into a total, and field
     * 6 is multiplied by 60000 before being compared with cellCosts.
     */
    public static final byte[][][] tileData;

    /**
     * Message ids per zone. Entry 0 titles subscreen 0, entry 1 titles the bonus view, and entries
     * 3 and 4 are chosen between in phase 1, state 2.
     */
    public static final int[][] cellIndex;

    public static final int[] bonusValues;

    // ---------- 运行时数据 ----------
    private static MainCanvas instance;
    /**
     * Passed to drawSceneTiles and TextFont.decodeLayout with offset 0 on counters 4 and 6.
     */
    private static short[] codeTable;
    private static char[][] charRows;
    private static boolean staticFlag;
    private static short[] layoutData;

    public static boolean[][] visited;
    /**
     * Per-zone amount fed to formatTime. It is subtracted from the summed field-6 totals on the
     * results screen.
     */
    public int[] cellCosts;
    /**
     * Per [zone][slot] count. paint shows it as a remainder: tileData required count minus this
     * value.
     */
    public byte[][] collected;
    /**
     * Shown on the summary screen for [baseWidth][baseHeight] when altMode is off.
     */
    public byte[][] entryValues;
    /**
     * Passed with the world text at index 1 into formatText to build the blinking message on the
     * progress screens.
     */
    public char[][] messages;

    /**
     * When true, paint draws only the pause screen and ignores counter, subscreen and overlay.
     */
    public static boolean paused;
    public static boolean fullScreen;
    public static boolean dirtyFlag;
    public static int frameCount;

    protected int     state;
    /**
     * Created at screen size on first use by subscreen 1. Later paints copy it to the screen
     * before drawing the next content into it, so the visible image always lags one paint behind.
     */
    private Image     backBuffer2;
    /**
     * Three optional overlay lines. A null row draws nothing but still takes up one line of
     * height.
     */
    private char[][]  nameTable;
    /**
     * Swapped to 3 only for the duration of the animated drawHint call, then restored.
     */
    private int       fontStyle;
    private int       hintHeight;
    private char[]    detailChars;
    /**
     * Selects alternate slot and zone lookups through altSlot and altZone. It also switches
     * several messages and values on the detail and summary screens.
     */
    private boolean   altMode;
    private int       subScreen;
    private TextFont[] sprites;
    /**
     * One-shot request for the full detail text on subscreen 1. It is cleared at the end of that
     * pass.
     */
    private boolean   highlighted;
    private int       currentIndex;
    private int       storedIndex;
    private int       bonusScore;
    private int       clipY;
    private TextFont  logoSprite;
    private int       cursor;
    /**
     * Slot index within the current zone. It is compared with the first unsolved slot and used to
     * read entryValues.
     */
    private int       baseHeight;
    /**
     * Acts as the current zone index into tileData, cellIndex and cellCosts throughout paint.
     */
    private int       baseWidth;
    private int       bestScore;
    private TextFont  font;
    private boolean   hintVisible;
    private Image     iconImage;
    private boolean   bandVisible;
    /**
     * Slot shown on subscreen 1 when altMode is off.
     */
    private int       selectedEntry;
    private int       counterValue;
    private byte      altCount;
    private boolean   animated;
    private int       baseScore;
    public  int       screenHeight;
    public  int       screenWidth;
    int[] drawOffsets;
    int hoverIndex;
    int auxCount;
    int auxValue;
    /**
     * Holds a value with 12 fraction bits. Shifting right by 12 gives the pixel row of the band on
     * the phase 1 scene.
     */
    int centerY;
    Graphics graphics;
    int animFrame;

    // ═════════════════════════════════════════════════════════════
    //  渲染 — 根据 state/counter 绘制当前画面
    // ═════════════════════════════════════════════════════════════
    public final synchronized void paint(Graphics g) {
        if (!paused) {
            switch (getCounter()) {
                case 4:
                case 6:
                    // Tiles are drawn first. decodeLayout runs only while dirtyFlag is false.
                    // Labels go on top last so nothing covers them.
                    drawSceneTiles(codeTable, 0, g);
                    if (!dirtyFlag) TextFont.decodeLayout(codeTable, 0);
                    drawLabels(g);
                    break;

                case 7:
                    switch (subScreen) {
                        case 1:
                            // The first pass only creates the buffer and shows nothing from it.
                            // Every later pass shows what the previous pass drew.
                            if (backBuffer2 == null) {
                                backBuffer2 = Image.createImage(screenWidth, screenHeight);
                            } else {
                                g.drawImage(backBuffer2, 0, 0, 20);
                            }
                            {
                                Graphics bg = backBuffer2.getGraphics();
                                // Without altMode, selectedEntry is the slot and baseWidth is the
                                // zone. With it, both come from the alt lookups applied to
                                // selectedEntry.
                                int flippedSlot = !altMode ? selectedEntry : altSlot(selectedEntry);
                                int zone        = !altMode ? baseWidth : altZone(selectedEntry);
                                // The width of one 'a' serves as the spacing unit charW for the
                                // layout below.
                                int charW = font.measureChars(new char[]{'a'}, 0, 1);
                                String text;

                                if (highlighted) drawBackground(bg);

                                // Height of the bottom text block: three rows at font height minus
                                // 2, plus charW. For example, font height 14 and charW 6 give
                                // 12*3+6 = 42.
                                int lineH = (font.getHeight() - 2) * 3 + charW;
                                if (highlighted) {
                                    // The first line starts lineH plus half an ascent above the
                                    // bottom edge, so all three rows fit under it.
                                    int ly = screenHeight - font.getAscent() / 2 - lineH;
                                    if (!altMode) {
                                        if (!isCellSolved(zone, flippedSlot)) {
                                            // Shows how many are still needed. For example, a
                                            // required count of 5 with 3 collected prints 2.
                                            text = new String(getChars(131259)) + " "
                                                 + (tileData[zone][flippedSlot][2] - collected[zone][flippedSlot]);
                                            font.drawString(bg, text, screenWidth / 2, ly, 3);
                                            ly += font.getHeight() - 2;
                                            // The time line is skipped in full-screen mode, but ly
                                            // still advances. The third line therefore keeps the
                                            // same position either way.
                                            if (!isFullScreenMode()) {
                                                text = new String(getChars(131261)) + formatTime(cellCosts[zone]);
                                                font.drawString(bg, text, screenWidth / 2, ly, 3);
                                            }
                                            ly += font.getHeight() - 2;
                                            int stats = 0;
                                            StringBuffer sb = new StringBuffer()
                                                .append(new String(getChars(131262))).append(" ");
                                            // stats sums field 3 over every slot that is valid and
                                            // not marked. The slot loop below uses the same
                                            // filter.
                                            for (int k = 0; k < tileData[zone].length; k++) {
                                                if (!isCellMarked(zone, k) && isCellValid(zone, k)) {
                                                    stats += tileData[zone][k][3];
                                                }
                                            }
                                            int inventory = 0;
                                            for (int k = 0; k < tileData[zone].length; k++) {
                                                if (isCellValid(zone, k) && !isCellMarked(zone, k)) {
                                                    // For each counted slot, a solved and known cell
                                                    // contributes its tile type, and any other
                                                    // contributes its map byte. The printed value is
                                                    // stats minus this sum. For example, 10 and 7 give
                                                    // 3.
                                                    inventory += (isCellSolved(zone, k) && !isCellUnknown(zone, k))
                                                               ? getTileType(zone, k) : getMapByte(zone, k);
                                                }
                                            }
                                            text = sb.append(stats - inventory).toString();
                                            font.drawString(bg, text, screenWidth / 2, ly, 3);
                                        } else {
                                            font.drawString(bg, new String(getChars(131260)),
                                                screenWidth / 2, ly, 3);
                                        }
                                    } else {
                                        // In altMode the wrapped text is message 34 or 35,
                                        // depending on whether getStatus(0) is zero.
                                        int msgId = (getStatus(0) == 0) ? 34 : 35;
                                        new String(getChars(msgId));
                                        drawWrapped(bg, font, getChars(msgId),
                                                screenWidth, screenWidth / 2, ly, 0, 17);
                                    }
                                }

                                int midY = lineH + font.getAscent() / 2;
                                // rowY is the top of the bottom text block. The entry and title
                                // must fit above it.
                                int rowY = screenHeight - midY;
                                drawMessageLine(bg, -1, null, false, true);
                                // This first call passes y -1 and true, and its return value is
                                // used as the entry height ih. The same entry is then laid out for
                                // real at drawY.
                                int ih = layoutEntry(bg, g,
                                        sprites[tileData[zone][flippedSlot][0]], -1,
                                        zone, flippedSlot, charW, true, false);
                                int drawY;
                                int titleY;
                                // If the entry does not fit under a 20-pixel title band, the title
                                // goes to 0 and the entry sits directly on the text block.
                                // Otherwise both are centred. For example, rowY 200, charW 6 and
                                // ih 100 give titleY (200-20-6-100)/2 = 37 and drawY 37+26 = 63.
                                if (rowY - 20 - ih <= 0) {
                                    drawY = rowY - ih;
                                    titleY = 0;
                                } else {
                                    titleY = (rowY - 20 - charW - ih) / 2;
                                    drawY = titleY + 20 + charW;
                                }
                                layoutEntry(bg, g,
                                        sprites[tileData[zone][flippedSlot][0]], drawY,
                                        zone, flippedSlot, charW, false, false);

                                if (highlighted) {
                                    if (!altMode)
                                        text = new String(getChars(zone + 85));
                                    else
                                        text = new String(getChars(33));
                                    drawMessageLine(bg, titleY, text, false, false);
                                }
                                // After this, later paints skip the background and text. Because
                                // they draw into the same buffer, the earlier text stays
                                // underneath the redrawn entry.
                                highlighted = false;
                            }
                            break;

                        case 0:
                            // Menu titled with zone message 85+baseWidth, with the zone's
                            // cellIndex entry 0 as its body.
                            drawMenu(g, 85 + baseWidth, cellIndex[baseWidth][0]);
                            break;

                        case 2:
                            // getPhase() selects the scene layout, and state then selects the view
                            // within it.
                            switch (getPhase()) {
                                case 0:
                                    switch (state) {
                                        case 1:
                                            paintScene(g, 0, 21, 2);
                                            paintStatusBar(g, true, true);
                                            // When animated, the hint gets a full-width title band
                                            // hintHeight+4 high. Otherwise it is confined to a
                                            // strip starting at x 23, y 2, 17 pixels high.
                                            if (hintVisible) {
                                                if (animated) {
                                                    int w = screenWidth;
                                                    int h = hintHeight + 4;
                                                    paintTitleBar(g, false, h, 21);
                                                    g.setClip(0, 0, w, h);
                                                    int saved = fontStyle;
                                                    fontStyle = 3;
                                                    drawHint(g, 0, 0, w, hintHeight);
                                                    fontStyle = saved;
                                                } else {
                                                    paintTitleBar(g, true, 21, 21);
                                                    int w = screenWidth - 23 - 2;
                                                    g.setClip(23, 2, w, 17);
                                                    drawHint(g, 23, 2, w, 17);
                                                }
                                            }
                                            // Clipping persists on the Graphics, so it must be
                                            // reset to the full screen before the message box or
                                            // that box would be clipped to the hint area.
                                            g.setClip(0, 0, screenWidth, screenHeight);
                                            paintMessageBox(g);
                                            clearBounds();
                                            break;

                                        case 3:
                                            drawSummary(g, isSelectedCellOne(), 0);
                                            break;
                                    }
                                    break;

                                case 1:
                                    switch (state) {
                                        case 1:
                                            paintScene(g, 0, 0, 3);
                                            // For example, centerY 409600 >> 12 = 100, so y is
                                            // 110. The band then fills rows 100 to 109, with
                                            // one-pixel lines at both edges.
                                            int y = centerY >> 12;
                                            y += 10;
                                            if (bandVisible) {
                                                g.setColor(14871277);
                                                g.fillRect(0, y - 10, screenWidth, 10);
                                                g.setColor(10526880);
                                                g.fillRect(0, y - 10, screenWidth, 1);
                                                g.fillRect(0, y - 1, screenWidth, 1);
                                            }
                                            paintScene(g, 0, y, 4);
                                            paintStatusBar(g, true, false);
                                            paintMessageBox(g);
                                            clearBounds();
                                            break;

                                        case 2: {
                                            // Finds the first slot in the zone that is not marked
                                            // and has flag 1 or 2. If none exists, nothing is
                                            // drawn for this state.
                                            int firstUnsolved = -1;
                                            for (int i = 0; i < tileData[baseWidth].length; i++) {
                                                if (!isCellMarked(baseWidth, i)
                                                  && (getCellFlag(baseWidth, i) == 1
                                                      || getCellFlag(baseWidth, i) == 2)) {
                                                    firstUnsolved = i;
                                                    break;
                                                }
                                            }
                                            if (firstUnsolved != -1) {
                                                // Entry 3 of cellIndex is used when that slot is the
                                                // current baseHeight, and entry 4 otherwise. In
                                                // altMode, a flag of 1 on the slot numbered
                                                // actualIdx replaces the id with 131267.
                                                int actualIdx = firstUnsolved == baseHeight ? 3 : 4;
                                                int msgId = (altMode && getCellFlag(baseWidth, actualIdx) == 1)
                                                        ? 131267 : cellIndex[baseWidth][actualIdx];
                                                drawMenu(g, 35, msgId);
                                            }
                                            break;
                                        }
                                        case 3:
                                            drawSummary(g, isSelectedCellOne(), 1);
                                            break;
                                    }
                                    break;
                            }
                            break;

                        case 4: {
                            // Results screen. Rows are aligned to multiples of the font height so
                            // text lines sit on a common grid.
                            g.setClip(0, 0, screenWidth, screenHeight);
                            int fontH = font.getHeight();
                            int val1  = screenWidth;
                            int val2  = 0;
                            int val3  = fontH - font.getHeight();
                            int val4  = val2 + val1 / 2;
                            drawBackground(g);
                            drawMessageLine(g, -1, null, false, true);
                            drawMessageLine(g, 10, new String(getChars(110)), false, false);
                            int y0  = fontH + 30 + fontH;
                            // y1 is snapped down to a row boundary. It is moved up one row at a
                            // time only while it lies below minY, six rows above the bottom info
                            // line.
                            int y1  = y0 - (y0 % fontH);
                            int botBound = screenHeight - (fontH * 2);
                            // For example, screenHeight 320 and row height 15 give botBound 290,
                            // remainder 5, and a bottom info line at 285.
                            int y2  = botBound - (botBound % fontH - (fontH - font.getHeight()) / 2);
                            int minY = y2 - fontH * 6;
                            while (y1 > minY) y1 -= fontH;
                            char[][] wrapped = wrapLines(font, getChars(131266), val1);
                            drawTextLines(g, wrapped, 0, wrapped.length, font, val4, y1, val3, 17);
                            int infoY = y2;
                            String text;
                            char[] chars;
                            // In full-screen mode the two score lines are omitted, and the lines
                            // below move down into their place.
                            if (!isFullScreenMode()) {
                                text = new StringBuffer()
                                        .append(new String(getChars(112)))
                                        .append(" ")
                                        .append(baseScore + bonusScore).toString();
                                chars = text.toCharArray();
                                font.drawChars(g, chars, 0, chars.length, val4, infoY, 17);
                                text = new StringBuffer()
                                        .append(new String(getChars(111)))
                                        .append(" ")
                                        .append(bonusScore).toString();
                                chars = text.toCharArray();
                                font.drawChars(g, chars, 0, chars.length, val4, infoY - fontH, 17);
                                infoY -= fontH * 2;
                            }
                            int rate;
                            if (getPhase() == 1 && isSelectedCellOne()) {
                                // For example, 7 placed gives 7/3 = 2. In phase 1 with the
                                // selected cell being one, it gives 3.
                                rate = 1 + sumPlacedCount() / 3;
                            } else {
                                rate = sumPlacedCount() / 3;
                            }
                            text = new StringBuffer()
                                    .append(new String(getChars(113)))
                                    .append(" ")
                                    .append(rate).toString();
                            chars = text.toCharArray();
                            font.drawChars(g, chars, 0, chars.length, val4, infoY, 17);
                            text = new StringBuffer()
                                    .append(new String(getChars(114)))
                                    .append(" ")
                                    .append(bestScore).toString();
                            chars = text.toCharArray();
                            font.drawChars(g, chars, 0, chars.length, val4, infoY - fontH, 17);
                            infoY -= fontH * 2;
                            if (!isFullScreenMode()) {
                                StringBuffer sb = new StringBuffer()
                                        .append(new String(getChars(115)))
                                        .append(" ");
                                int zone = baseWidth;
                                int totalTime = 0;
                                // Sums field 6 times 60000 over slots with flag 0 or 1. The
                                // printed value is this total minus the zone's cellCosts.
                                for (int j = 0; j < tileData[zone].length; j++) {
                                    if (getCellFlag(zone, j) == 0
                                            || getCellFlag(zone, j) == 1) {
                                        totalTime += tileData[zone][j][6] * 60000;
                                    }
                                }
                                text = sb.append(formatTime(totalTime - cellCosts[baseWidth])).toString();
                                chars = text.toCharArray();
                                font.drawChars(g, chars, 0, chars.length, val4, infoY, 17);
                                infoY -= fontH;
                            }
                            StringBuffer sb = new StringBuffer()
                                    .append(new String(getChars(116)))
                                    .append(" ");
                            int zoneC = baseWidth;
                            int inventoryTotal = 0;
                            // Only flag-0, unmarked slots count here. Each adds its tile type if
                            // solved and known, otherwise its map byte.
                            for (int j = 0; j < tileData[zoneC].length; j++) {
                                if (getCellFlag(zoneC, j) == 0
                                        && !isCellMarked(zoneC, j)) {
                                    inventoryTotal += (isCellSolved(zoneC, j)
                                            && !isCellUnknown(zoneC, j))
                                            ? getTileType(zoneC, j)
                                            : getMapByte(zoneC, j);
                                }
                            }
                            text = sb.append(inventoryTotal).toString();
                            chars = text.toCharArray();
                            font.drawChars(g, chars, 0, chars.length, val4, infoY, 17);
                            break;
                        }

                        case 5:
                            // The bonus menu appears only when isBonusReady() holds; otherwise the
                            // subscreen draws nothing before the labels.
                            if (isBonusReady()) {
                                int msgId = cellIndex[baseWidth][1];
                                drawMenu(g, 85 + baseWidth, msgId);
                            }
                            break;

                        case 6:
                            drawMenu(g, 85 + baseWidth, 102);
                            break;
                    }
                    // Labels are drawn after every counter-7 subscreen, on top of whatever it
                    // produced.
                    drawLabels(g);
                    break;

                // ---------- 进度画面 ----------
                case 1:
                case 2:
                case 3:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                    // Counter 1 gets a white screen with the optional icon centred. The other
                    // progress counters reset the clip and fill with one flat colour.
                    if (getCounter() == 1) {
                        g.setColor(16777215);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                        if (iconImage != null) {
                            g.drawImage(iconImage, screenWidth / 2, screenHeight / 2, 3);
                        }
                    } else {
                        g.setClip(0, 0, screenWidth, screenHeight);
                        g.setColor(14609644);
                        g.fillRect(0, 0, screenWidth, screenHeight);
                    }

                    // 12 位定点数：4096 即 1.0
                    int scale = getScaleFactor();
                    // A scale of -4096 marks the waiting case. Counter 8 draws its progress even
                    // then.
                    if (scale != -4096 || getCounter() == 8) {
                        // s100 is ten times the screen height, so ly is 85% of it. For example,
                        // height 320 gives s100 3200 and ly 272.
                        int s100 = screenHeight * 1000 / 100;
                        int ly = 85 * s100 / 1000;

                        // The heading from world text 0 sits one font height above ly. It is drawn
                        // only off counter 1, only when text 0 exists, and on counter 8 only when
                        // not waiting.
                        if (getCounter() != 1 && hasText(0)
                                && ((getCounter() != 8
                                     || (getCounter() == 8 && scale != -4096)))) {
                            char[] chars = getWorldChars(0);
                            g.setColor(0);
                            font.drawChars(g, chars, 0, chars.length,
                                    screenWidth / 2 - font.measureChars(chars, 0, chars.length) / 2,
                                    ly - font.getHeight(), 20);
                        }

                        if (getCounter() != 1) {
                            int maxW = ((Canvas) this).getWidth();
                            int dotY = ly + 2;

                            if (scale == -4096) {
                                // Visible during the first 500 ms of each second, so the message
                                // blinks.
                                if (System.currentTimeMillis() % 1000 < 500) {
                                    char[][] msgLines = wrapLines(font,
                                            formatText(getWorldChars(1), messages),
                                            maxW);
                                    // Places the last wrapped line just above ly. For example, 2
                                    // lines at height 14 give 2*12+2 = 26, so msgY is ly-26.
                                    int msgY = ly - (msgLines.length
                                            * (font.getHeight() - 2)
                                            - -2);
                                    drawTextLines(g, msgLines, 0, msgLines.length, font,
                                            0 + (maxW / 2), msgY, -2, 17);
                                }
                                // After the waiting message, scale is forced to 1.0 so every dot
                                // below draws in the lit colour.
                                scale = 4096;
                            }

                            // Eight 6-pixel dots spaced 9 apart span 7*9+6 = 69 pixels, so this
                            // centres the row.
                            int dotX = (screenWidth - 69) / 2;
                            int dot = 0;
                            while (dot < 8) {
                                // 32768 is 8.0 in the 12-bit format, so the shifted product gives
                                // the lit position. For example, scale 2048 gives 4, lighting dots
                                // 0 through 4.
                                if (mulFixed(32768, scale) >> 12 >= dot) {
                                    g.setColor(9437184);
                                } else {
                                    g.setColor(9474192);
                                }
                                dot++;
                                g.fillArc(dotX, dotY, 6, 6, 0, 360);
                                dotX += 9;
                            }

                            // Optional detail text, centred in the area above the heading.
                            if (detailChars != null) {
                                drawWrapped(g, font, detailChars, maxW,
                                        screenWidth / 2,
                                        (ly - font.getHeight() * 2) / 2,
                                        -2, 3);
                            }
                        } else {
                            // Counter 1 uses a bar instead of dots. It starts at 15% of the width,
                            // spans 70% and is 4% of the height tall. For example, width 240 gives
                            // barX 36 and barW 168, and height 320 gives barH 12.
                            int sw100 = screenWidth * 1000 / 100;
                            int barX = 15 * sw100 / 1000;
                            g.setColor(0);
                            int barH = (s100 << 2) / 1000;
                            int barW = 70 * sw100 / 1000;
                            int barY = ly + 1;
                            g.drawRect(barX, barY, barW, barH);
                            g.setColor(11206665);
                            // The fill width is the inner width scaled by scale. For example, an
                            // inner width of 165 at scale 2048 fills 82 pixels.
                            g.fillRect(barX + 2, barY + 2,
                                    mulFixed((barW - 3) << 12, scale) >> 12,
                                    barH - 3);
                        }
                    }
                    break;
            }

            if (nameTable[0] != null || (nameTable[2] != null && logoSprite != null)) {
                g.setClip(0, 0, screenWidth, screenHeight);
                int yAcc = 0;
                int lineH = logoSprite.getHeight() + 1;
                for (int ln = 0; ln < 3; ln++) {
                    char[] line = nameTable[ln];
                    if (line != null) {
                        int w = logoSprite.measureChars(line, 0, line.length);
                        g.setColor(16711935);
                        // Each line gets a backing rectangle as wide as its measured text before
                        // the black text is drawn, so it stays readable over any view.
                        g.fillRect(0, yAcc, w, lineH);
                        g.setColor(0);
                        logoSprite.drawChars(g, line, 0, line.length, 0, yAcc, 20);
                    }
                    yAcc += lineH;
                }
            }
        } else {
            // ---------- 暂停画面 ----------
            Font retroFont = Font.getFont(0, 0, 8);
            Font saved     = g.getFont();

            g.setFont(retroFont);
            String[] instructions = {
                "Press 5 to Continue",
                "Appuie sur 5 pour continuer",
                "Premi 5 per continuare",
                "Dr\u00fccke 5 zum Fortfahren",
                "Pulsa 5 para continuar"
            };

            g.setColor(0);
            g.fillRect(0, 0, ((Canvas) this).getWidth(), ((Displayable) this).getHeight());
            g.setColor(16777215);

            int y = ((Displayable) this).getHeight() / (g.getFont().getHeight() * instructions.length)
                    + (g.getFont().getHeight() << 1);
            for (int i = 0; i < instructions.length; i++) {
                g.drawString(instructions[i],
                        (((Canvas) this).getWidth() >> 1)
                        - (g.getFont().stringWidth(instructions[1]) >> 1),
                        y, 20);
                // The line step uses the default font's height plus 5, not the height of the font
                // set above.
                y += 5 + Font.getDefaultFont().getHeight();
            }
            // The Graphics keeps whatever font was last set, so the caller's font is put back.
            g.setFont(saved);
        }
    }

    /**
     * Draws the summary view. The title 105 is shown unless the icon is enabled with action 2.
     * With the icon enabled, actions 0 and 1 show wrapped text plus bottom lines, and any other
     * action shows nothing more. Without the icon, only wrapped text 108 is shown.
     */
    protected final void drawSummary(Graphics g, boolean iconEnabled, int actionType) {
        drawBackground(g);
        drawMessageLine(g, -1, null, false, true);
        if (!iconEnabled || actionType != 2) {
            drawMessageLine(g, 10, new String(getChars(105)), false, false);
        }
        int y2 = font.getHeight();
        int y3 = screenWidth;
        if (iconEnabled) {
            switch (actionType) {
                case 0:
                case 1:
                    drawWrapped(g, font, getChars(131264), y3,
                            0 + y3 / 2, screenHeight / 2 + font.getHeight() / 2,
                            y2 - font.getHeight(), 3);
                    // Aligns the bottom line two rows above the last full row. For example, height
                    // 320 and row 15 give 320-5-30 = 285.
                    int baseY = screenHeight - (screenHeight % y2) - y2 * 2
                            + (y2 - font.getHeight()) / 2;
                    String text;
                    if (actionType == 0) {
                        text = new StringBuffer()
                            .append(new String(getChars(109)))
                            .append(" ")
                            .append(!altMode
                                ? entryValues[baseWidth][baseHeight]
                                : altCount)
                            .toString();
                        char[] chars = text.toCharArray();
                        font.drawChars(g, chars, 0, chars.length, 0 + y3 / 2, baseY, 17);
                    }
                    // The time line sits one row above baseY and is left out in full-screen mode.
                    // Action 1 shows only this line.
                    if (!isFullScreenMode()) {
                        text = new StringBuffer()
                            .append(new String(getChars(131261)))
                            .append(" ")
                            .append(formatTime(getRate()))
                            .toString();
                        char[] tchars = text.toCharArray();
                        font.drawChars(g, tchars, 0, tchars.length,
                                0 + y3 / 2, baseY - y2, 17);
                    }
                    break;

                default:
                    break;
            }
        } else {
            drawWrapped(g, font, getChars(108), y3, 0 + y3 / 2,
                    screenHeight / 2, y2 - font.getHeight(), 17);
        }
    }
}
