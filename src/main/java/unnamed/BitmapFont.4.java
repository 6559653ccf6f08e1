/*
 * Wraps, formats and draws bitmap text, and lays out, paints, releases and ticks a tree of UI
 * nodes packed into one short array, where each node starts at an index and keeps its fields at
 * fixed offsets from it: type at +0, id at +1, flags at +2, position at +3/+4, size at +5/+6,
 * scroll fields at +16..+18, and child count at +25 with child indices from +29. layoutItem
 * dispatches on the node type; for text it calls layoutText, which wraps with splitText and stores
 * the lines and scroll window. drawElement translates the Graphics to each node and dispatches to
 * drawWidget, which reads those lines back and renders them through drawTextLines. Static fields
 * carry state shared across these calls: the focused node, the box-mode menu id, the label
 * reservation flags and the text-entry timer.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Bitmap font and sprite tree renderer: text wrapping, layout and drawing
// of UI nodes that are stored in short arrays.
public class BitmapFont {
    public static final int[] indexTable;
    public static final String[] labels;
    public static final int[][] offsets;
    public static final byte[][][] dataBlocks;
    public static final int[][] frameDelays;
    private static Hashtable spriteCache;
    private static int[] bankStarts;
    private static char[][] multiTapDigits;
    /**
     * Receives container layout, node release and per-node ticks from layoutItem, renderNodes and
     * processItem.
     */
    private static Engine actionHandler;
    private static boolean upperCase;
    /**
     * Mode of the focused type-25 node; 3 and 4 alternate on each timer expiry, and 0 stops the
     * countdown in processItem.
     */
    private static int entryState;
    private static int frameCount;
    /**
     * Countdown in processItem, reduced by 90 per tick and reset to 500 when the mode switches.
     */
    private static int entryTimer;
    /**
     * Draws the up and down scroll arrows for scrollable nodes in drawElement.
     */
    private static Engine loadingScreen;
    private static BitmapFont labelFont;
    /**
     * Index of the focused node; drawWidget draws focus arrows only on it and processItem runs the
     * entry timer only for it.
     */
    private static int focusNode;
    /**
     * Height that layoutItem takes off a flagged container's maxHeight, once for each of bits 1
     * and 2 of labelFlags.
     */
    private static int labelHeight;
    /**
     * Value 3 switches drawWidget into the framed white box mode.
     */
    private static int menuId;
    private static int labelFlags;

    // Wraps text into lines that fit within maxWidth, breaking at word
    // boundaries. Characters 0x82/0x200b/0xad are invisible break points
    // (breakable hyphens and zero-width spaces) that allow mid-word breaking
    // when needed. Lines are broken at newlines, spaces, and word boundaries.
    public static char[][] splitText(BitmapFont font, char[] text, int maxWidth) {
        int len = text.length;
        Vector lines = new Vector();
        // Empty input gives a single line that is the input array itself.
        if (len == 0) {
            lines.addElement(text);
        } else {
            int lastBreak = 0;
            int breakPos = 0;
            int lastBreakLen = 0;
            // buf holds every visible char of the current line since lastBreak, not just the
            // latest word, so measuring it tests the whole line.
            StringBuffer buf = new StringBuffer();

            for (int i = 0; i < len; i++) {
                char ch = text[i];
                boolean flush = false;
                // Newlines and the three break markers never enter buf, so they never reach the
                // output.
                if (ch != '\n' && ch != '\u0082' && ch != '\u200b' && ch != '\u00ad') {
                    buf.append(ch);
                }
                // A line is only checked at a space, the last char or a newline; chars in between
                // just accumulate.
                if (ch == ' ' || i == len - 1 || ch == '\n') {
                    int wordLen = buf.length();
                    // The trailing space is left out of the measured width, so a line may fill
                    // maxWidth exactly before its space.
                    if (ch == ' ') {
                        wordLen--;
                    }
                    char[] word = new char[wordLen];
                    if (wordLen != 0) {
                        buf.getChars(0, wordLen, word, 0);
                    }
                    if (font.measureText(word, 0, wordLen) > maxWidth) {
                        boolean resumed = false;
                        // breakPos 0 means no fitting space has been recorded on this line, so the
                        // line must be cut inside a word.
                        if (breakPos == 0) {
                            int trimmed = 0;
                            // Walks back from the current char; trimmed counts the chars after the
                            // nearest marker, which are dropped if the text before that marker
                            // fits.
                            for (int j = i; j >= lastBreak; j--) {
                                if (text[j] == '\u0082' || text[j] == '\u200b' || text[j] == '\u00ad') {
                                    boolean isHyphen = text[j] == '\u00ad';
                                    int limit = maxWidth;
                                    // A soft hyphen (0xad) needs room for a '-' that is appended
                                    // to the line, so the limit shrinks by its width.
                                    if (isHyphen) {
                                        char[] hyphen = {'-'};
                                        limit = maxWidth - font.measureText(hyphen, 0, hyphen.length);
                                    }
                                    if (font.measureText(word, 0, buf.length() - trimmed) <= limit) {
                                        buf.setLength(buf.length() - trimmed);
                                        if (isHyphen) {
                                            buf.append('-');
                                        }
                                        resumed = true;
                                        // Setting i to the marker makes the loop resume with the
                                        // char right after it on the next line.
                                        i = j;
                                        break;
                                    }
                                } else {
                                    trimmed++;
                                }
                            }
                            if (!resumed) {
                                // no invisible break point fits: cut the word where it overflows
                                for (int j = 2; j <= buf.length(); j++) {
                                    if (font.measureText(word, 0, j) > maxWidth) {
                                        // The first overflowing prefix length j keeps j - 1 chars,
                                        // and shrinking buf also ends this loop. Because j starts
                                        // at 2, a line keeps at least one char even if that char
                                        // alone is wider than maxWidth. i lands on the last kept
                                        // char so scanning resumes after it.
                                        buf.setLength(j - 1);
                                        i = lastBreak + (j - 1) - 1;
                                    }
                                }
                            }
                        } else {
                            // Rolls back to the last fitting space. Example with width 1 per char,
                            // maxWidth 5 and "ab cd ef": at the end buf is "ab cd ef" (8),
                            // breakPos is 5 and lastBreakLen is 5, so the line becomes "ab cd" and
                            // scanning restarts at 'e', giving the final line "ef".
                            buf.setLength(lastBreakLen);
                            i = breakPos;
                        }
                        flush = true;
                    } else if (i == len - 1 || ch == '\n') {
                        flush = true;
                    } else {
                        // Remembers this space and the line length before it, as the fallback cut
                        // if a later word overflows.
                        breakPos = i;
                        lastBreakLen = buf.length() - 1;
                    }
                }
                if (flush) {
                    int lineLen = buf.length();
                    char[] line = new char[lineLen];
                    if (lineLen != 0) {
                        buf.getChars(0, lineLen, line, 0);
                    }
                    // The next line starts right after the char that ended this one, whether a
                    // space, newline, marker or cut point.
                    lastBreak = i + 1;
                    lastBreakLen = 0;
                    breakPos = 0;
                    buf = new StringBuffer();
                    lines.addElement(line);
                }
            }
        }
        int count = lines.size();
        char[][] result = new char[count][];
        for (int i = 0; i < count; i++) {
            result[i] = (char[]) lines.elementAt(i);
        }
        return result;
    }

    // Replaces $0..$9 in text with the matching argument; "$$" stands for a
    // literal '$'.
    public static char[] formatText(char[] text, char[][] args) {
        // Without args the input array is returned as is, even if it contains '$'.
        if (args != null && args.length > 0) {
            int len = text.length;
            StringBuffer buf = new StringBuffer();
            boolean inReplacement = false;
            // skipStart marks the first char not yet copied into buf; text is copied in chunks
            // only when a placeholder or "$$" is consumed.
            int skipStart = 0;
            for (int i = 0; i < len; i++) {
                char ch = text[i];
                if (ch == '$') {
                    // A second '$' copies everything up to and including the first one and skips
                    // itself, so "$$" yields one '$'.
                    if (inReplacement) {
                        int chunkLen = i - skipStart;
                        if (chunkLen != 0) {
                            buf.append(text, skipStart, chunkLen);
                        }
                        skipStart = i + 1;
                    }
                    inReplacement = !inReplacement;
                } else if (inReplacement && ch >= '0' && ch <= '9') {
                    // The chunk stops before the '$', so the placeholder itself is dropped.
                    // Example: "a$1b" with args[1] = "X" copies "a", appends "X", sets skipStart
                    // to 3 and then adds the tail "b", giving "aXb".
                    int chunkLen = i - 1 - skipStart;
                    if (chunkLen != 0) {
                        buf.append(text, skipStart, chunkLen);
                    }
                    // A digit of args.length or more throws ArrayIndexOutOfBoundsException.
                    buf.append(args[ch - '0']);
                    skipStart = i + 1;
                    inReplacement = false;
                } else {
                    inReplacement = false;
                }
            }
            // skipStart stays 0 only if nothing was replaced, and then the input array is returned
            // unchanged.
            if (skipStart != 0) {
                int tail = len - skipStart;
                if (tail != 0) {
                    buf.append(text, skipStart, tail);
                }
                text = new char[buf.length()];
                buf.getChars(0, buf.length(), text, 0);
            }
        }
        return text;
    }

    // Draws text lines with alignment. Adjusts Y position based on vertical
    // alignment mode, then draws each line clipped to the graphics bounds.
    // Returns the total height of the lines.
    public static int drawTextLines(Graphics graphics, char[][] lines, int startLine, int endLine, BitmapFont font, int x, int y, int lineSpacing, int align) {
        // With a null Graphics the clip range is taken as zero height at 0.
        int clipY = graphics != null ? graphics.getClipY() : 0;
        int clipHeight = graphics == null ? 0 : graphics.getClipHeight();
        int lineHeight = font.getGlyphHeight();
        // Only endLine is clamped; startLine is used as given.
        if (endLine > lines.length) {
            endLine = lines.length;
        }
        int effectiveSpacing = lineHeight + lineSpacing;
        // vAlign keeps the vertical anchors; hAlign clears exactly those bits and keeps the
        // horizontal ones.
        int vAlign = align & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
        // Spacing comes between lines, not after the last. Example: 3 lines, glyph height 10 and
        // spacing 2 give 3 * 12 - 2 = 34, so VCENTER moves y up by 17.
        int totalHeight = (endLine - startLine) * effectiveSpacing - lineSpacing;
        int hAlign = align & ~(Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
        if (vAlign != Graphics.BOTTOM) {
            if (vAlign == Graphics.VCENTER) {
                y -= totalHeight / 2;
            }
        } else {
            y -= totalHeight;
        }
        for (int line = startLine; line < endLine; line++) {
            // Lines entirely above or below the clip are skipped, but y still advances so later
            // lines keep their positions.
            if (y > clipY - lineHeight && y < clipY + clipHeight) {
                font.drawChars(graphics, lines[line], 0, lines[line].length, x, y, hAlign | Graphics.TOP);
            }
            y += effectiveSpacing;
        }
        return totalHeight;
    }

    // Lays out a text/menu item: wraps text to fit width and adjusts bounds.
    // Uses a recursive fit pass if content exceeds available height.
    protected static int layoutText(short[] spriteData, int index, int minHeight, int maxHeight, int width, boolean scrollable, char[] text) {
        // The scroll mode and start are reset even when the node is disabled and 0 is returned.
        setScrollable(spriteData, index, scrollable);
        setScrollStart(spriteData, index, 0);
        if (!isEnabled(spriteData, index)) {
            return 0;
        } else {
            BitmapFont font = getLinkedSprite(spriteData, index).getParent();
            boolean focusable = isFocusable(spriteData, index);
            // Room taken by frames 17 and 18, plus 38 and 39 for a focusable item, comes off the
            // wrap width.
            int scrollW = font != null ? font.getFrameWidth(17) + font.getFrameWidth(18) : 0;
            if (focusable && font != null) {
                scrollW += font.getFrameWidth(39) + font.getFrameWidth(38);
            }
            // The wrap width is reduced by the frame widths computed above, so the lines leave
            // room for those frames beside the text.
            char[][] lines = splitText(layoutFont(spriteData, index), text, width - scrollW);
            setTextArray(spriteData, index, lines);
            short spacing = spriteData[index + 27];
            int lineH = layoutFont(spriteData, index).getGlyphHeight();
            // Same height rule as drawTextLines: n lines with spacing between them only.
            int contentHeight = (spacing + lineH) * lines.length - spacing;
            boolean overflow = contentHeight > maxHeight;
            if (overflow) {
                if (scrollable) {
                    // Example: maxHeight 50, spacing 2 and line height 10 give 52 / 12 = 4 visible
                    // lines; the height is capped at maxHeight.
                    setScrollShown(spriteData, index, (maxHeight + spacing) / (lineH + spacing));
                    setScrollTotal(spriteData, index, lines.length);
                    contentHeight = maxHeight;
                } else {
                    int arrowH = font.getFrameHeight(41) + font.getFrameHeight(40);
                    minHeight -= arrowH;
                    // The retry passes scrollable = true, which never recurses, so there is at
                    // most one extra pass. Its height leaves room for frames 40 and 41.
                    contentHeight = layoutText(spriteData, index, minHeight, maxHeight - arrowH, width, true, text);
                }
            }
            // minHeight is a floor applied after any capping, so the node can be taller than
            // maxHeight when minHeight exceeds it.
            if (contentHeight < minHeight) {
                contentHeight = minHeight;
            }
            setSize(spriteData, index, width, contentHeight);
            return contentHeight;
        }
    }

    // Draws a text item. In box mode (menuId == 3) the text is drawn in a
    // framed white box; otherwise option items (ids 47..60) get a check or
    // cross mark, and arrows mark the focused or a selectable item.
    public static void drawWidget(short[] spriteData, int index, Graphics graphics, int width, int height) {
        short id = spriteData[index + 1];
        // hAlign keeps the horizontal anchors. LEFT anchors at 0, HCENTER at width / 2, and
        // anything else at width.
        int hAlign = spriteData[index + 26] & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
        // LEFT gives 0, HCENTER gives width / 2 and any other value gives width; baseY below
        // follows the same rule with TOP, VCENTER and height.
        int baseX = hAlign != Graphics.LEFT ? width + 0 : 0;
        if (hAlign == Graphics.HCENTER) {
            baseX /= 2;
        }
        int vAlign = spriteData[index + 26] & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
        int baseY = vAlign != Graphics.TOP ? height + 0 : 0;
        if (vAlign == Graphics.VCENTER) {
            baseY /= 2;
        }
        // +12 supplies the high 16 bits of the color and +13 the low 16; the mask stops a negative
        // short from filling the high bits.
        graphics.setColor(spriteData[index + 2 + 10] << 16 | spriteData[index + 2 + 11] & '\uffff');
        BitmapFont font = layoutFont(spriteData, index);
        short lineSpacing = spriteData[index + 27];
        char[][] lines = layoutLines(spriteData, index);
        short startLine;
        int endLine;
        if (isScrollable(spriteData, index)) {
            startLine = spriteData[index + 16];
            // In scrollable mode +17 holds a line count, not an end index, so drawTextLines
            // receives startLine + endLine.
            endLine = spriteData[index + 17];
        } else {
            startLine = 0;
            endLine = lines.length;
        }
        BitmapFont arrowFont = getLinkedSprite(spriteData, index) != null ? getLinkedSprite(spriteData, index).getParent() : null;
        int textW = maxWidth(lines, font);
        // Without a linked sprite a fixed 15-pixel arrow height is assumed.
        int arrowH = arrowFont != null ? arrowFont.getFrameHeight(40) : 15;
        if (isScrollable(spriteData, index)) {
            // In scroll mode the text moves down by the arrow height; each branch below undoes
            // this shift before returning.
            graphics.translate(0, arrowH);
        }
        if (menuId == 3) {
            // The box is drawn raised by twice the height of frame 53; the shift is reversed after
            // the text is drawn.
            graphics.translate(0, -2 * arrowFont.getFrameHeight(53));
            // The box is one 'a' wider than the widest line and exactly as tall as the lines
            // without spacing.
            int charW = font.measureText(new char[]{'a'}, 0, 1);
            int boxW = maxWidth(lines, font) + charW;
            int boxH = lines.length * font.getGlyphHeight();
            // hAlign is reused here to hold the vertical anchor bits.
            hAlign = spriteData[index + 26] & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
            if (hAlign != Graphics.BOTTOM) {
                if (hAlign == Graphics.VCENTER) {
                    baseY -= boxH / 2;
                }
            } else {
                baseY -= boxH;
            }
            graphics.setColor(16777215);
            graphics.fillRect(baseX - boxW / 2, baseY, boxW, boxH);
            int y = baseY;
            // Frames 55 and 52 are tiled down the left and right sides of the box, stepping by the
            // height of frame 55.
            while (y < baseY + boxH - arrowFont.getFrameHeight(56) / 2) {
                arrowFont.paintFrameAt(graphics, 55, baseX - boxW / 2 - arrowFont.getFrameWidth(55), y, 0);
                arrowFont.paintFrameAt(graphics, 52, baseX + boxW / 2 + arrowFont.getFrameWidth(52), y, 0);
                y += arrowFont.getFrameHeight(55);
            }
            int x = baseX - boxW / 2;
            // Frames 54 and 53 are tiled along the top and bottom edges, stepping by the width of
            // frame 54.
            while (x < baseX + boxW / 2) {
                arrowFont.paintFrameAt(graphics, 54, x, baseY - arrowFont.getFrameHeight(54), 0);
                arrowFont.paintFrameAt(graphics, 53, x, baseY + boxH + arrowFont.getFrameHeight(54), 0);
                x += arrowFont.getFrameWidth(54);
            }
            // Frames 59, 58, 56 and 57 are painted at the four corners of the frame.
            arrowFont.paintFrameAt(graphics, 59, baseX - arrowFont.getFrameWidth(55) - boxW / 2, baseY - arrowFont.getFrameHeight(54), 0);
            arrowFont.paintFrameAt(graphics, 58, baseX + arrowFont.getFrameHeight(52) + boxW / 2, baseY - arrowFont.getFrameHeight(54), 0);
            arrowFont.paintFrameAt(graphics, 56, baseX - arrowFont.getFrameWidth(55) - boxW / 2, baseY + boxH + arrowFont.getFrameHeight(53), 0);
            arrowFont.paintFrameAt(graphics, 57, baseX + arrowFont.getFrameHeight(52) + boxW / 2, baseY + boxH + arrowFont.getFrameHeight(53), 0);
            // Moves baseY back from the box top so that drawTextLines applies the vertical
            // alignment itself.
            if (hAlign != Graphics.BOTTOM) {
                if (hAlign == Graphics.VCENTER) {
                    baseY += boxH / 2;
                }
            } else {
                baseY += boxH;
            }
            // The box text uses no line spacing and sits one pixel higher.
            drawTextLines(graphics, lines, 0, lines.length, font, baseX, baseY - 1, 0, spriteData[index + 26]);
            graphics.translate(0, 2 * arrowFont.getFrameHeight(53));
            if (isScrollable(spriteData, index)) {
                graphics.translate(0, -arrowH);
            }
        } else {
            int checkIndex = -1;
            // Maps id 47..60 to check index 0..13 (id - 47); any other id gets no mark.
            switch (id) {
                case 47:
                    checkIndex = 0;
                    break;
                case 48:
                    checkIndex = 1;
                    break;
                case 49:
                    checkIndex = 2;
                    break;
                case 50:
                    checkIndex = 3;
                    break;
                case 51:
                    checkIndex = 4;
                    break;
                case 52:
                    checkIndex = 5;
                    break;
                case 53:
                    checkIndex = 6;
                    break;
                case 54:
                    checkIndex = 7;
                    break;
                case 55:
                    checkIndex = 8;
                    break;
                case 56:
                    checkIndex = 9;
                    break;
                case 57:
                    checkIndex = 10;
                    break;
                case 58:
                    checkIndex = 11;
                    break;
                case 59:
                    checkIndex = 12;
                    break;
                case 60:
                    checkIndex = 13;
                    break;
            }
            int markWidth = 0;
            // The mark goes 2 pixels past the right edge of the centered text. Example: width 100
            // and textW 40 put it at (140 >> 1) + 2 = 72.
            if (checkIndex != -1) {
                if (arrowFont == null) {
                    if (Engine.isChecked(checkIndex)) {
                        char[] mark = "(V)".toCharArray();
                        markWidth = layoutFont(spriteData, index).measureText(mark, 0, mark.length);
                        // The mark sits 2 pixels right of the centered text.
                        layoutFont(spriteData, index).drawString(graphics, "(V)", (width + textW >> 1) + 2, 0, Graphics.TOP | Graphics.LEFT);
                    } else {
                        char[] mark = "(X)".toCharArray();
                        markWidth = layoutFont(spriteData, index).measureText(mark, 0, mark.length);
                        layoutFont(spriteData, index).drawString(graphics, "(X)", (width + textW >> 1) + 2, 0, Graphics.TOP | Graphics.LEFT);
                    }
                } else if (Engine.isChecked(checkIndex)) {
                    markWidth = arrowFont.getFrameWidth(42) + 2;
                    arrowFont.paintFrameAt(graphics, 42, (width + textW >> 1) + 2, 0, 0);
                } else {
                    markWidth = arrowFont.getFrameWidth(43) + 2;
                    arrowFont.paintFrameAt(graphics, 43, (width + textW >> 1) + 2, 0, 0);
                }
            }
            boolean focusable = isFocusable(spriteData, index);
            if (focusable) {
                if (index == focusNode && arrowFont != null) {
                    // The arrows sit 1 pixel outside the centered text and mirror around the
                    // width. markWidth pushes the right arrow past the check mark.
                    int arrX = (width - textW >> 1) - 1;
                    // Example: width 100 and textW 40 give arrX 29 and the right arrow at 71 +
                    // markWidth; arrY is half the distance from the top of the first line to the
                    // top of the last.
                    int arrY = (lines.length - 1) * (font.getGlyphHeight() + lineSpacing) / 2;
                    arrowFont.paintFrameAt(graphics, 38, arrX, arrY, 0);
                    arrowFont.paintFrameAt(graphics, 39, width - arrX + markWidth, arrY, 0);
                }
            } else if (Engine.hasSideArrows(id) && arrowFont != null) {
                // Unlike the focus arrows, this height uses the full line count, so side arrows
                // sit half a line step lower.
                int arrY = lines.length * (font.getGlyphHeight() + lineSpacing) / 2;
                int arrX = (width - textW >> 1) - 1;
                arrowFont.paintFrameAt(graphics, 30, arrX, arrY, 0);
                arrowFont.paintFrameAt(graphics, 31, width - arrX + markWidth, arrY, 0);
            }
            // endLine here is a count in scroll mode and the full length otherwise; drawTextLines
            // clamps the sum to the number of lines.
            drawTextLines(graphics, lines, startLine, startLine + endLine, font, baseX, baseY, lineSpacing, spriteData[index + 26]);
            if (isScrollable(spriteData, index)) {
                graphics.translate(0, -arrowH);
            }
        }
    }

    // Paints a sprite tree node (and children for group type 2).
    // Dispatches by type: container(2) recurses, text(3) draws item, image(4) draws frame.
    // Handles scrollbar rendering and clipping.
    static void drawElement(short[] spriteData, int index, Graphics graphics) {
        // A disabled node draws nothing and leaves the Graphics translation and clip untouched.
        if (isEnabled(spriteData, index)) {
            short x = spriteData[index + 3];
            short y = spriteData[index + 4];
            graphics.translate(x, y);
            short width = spriteData[index + 5];
            short height = spriteData[index + 6];
            // The caller's clip is saved so that clips set by the cases below are undone before
            // returning.
            int saveX = graphics.getClipX();
            int saveY = graphics.getClipY();
            int saveW = graphics.getClipWidth();
            int saveH = graphics.getClipHeight();
            // A wrap-around node shows both scroll arrows whatever its scroll position.
            boolean wraps = wrapsAround(spriteData, index);
            if (isScrollable(spriteData, index)) {
                graphics.translate(width / 2, 0);
                int scrollStart = spriteData[index + 16];
                int scrollEnd = spriteData[index + 17] + scrollStart;
                int totalItems = spriteData[index + 18];
                // The up arrow shows when lines or children precede the window, and the down arrow
                // when any follow it.
                loadingScreen.drawScrollArrows(spriteData, index, graphics,
                    scrollStart > 0 || wraps,
                    scrollEnd < totalItems || wraps);
                graphics.translate(-width / 2, 0);
            }
            switch (spriteData[index]) {
                case 2:
                    // The meaning of +26 and later offsets depends on the node type; for
                    // containers +26 is the first enabled child, while for text nodes it is the
                    // alignment.
                    int startChild = 0;
                    short childCount = spriteData[index + 25];
                    int childOffsetY = 0;
                    if (isScrollable(spriteData, index)) {
                        BitmapFont childFont = getLinkedSprite(spriteData, index).getParent();
                        // +26 holds the first enabled child recorded by layoutItem, so the
                        // visible window is counted from it.
                        startChild = spriteData[index + 16] + spriteData[index + 26];
                        childCount = spriteData[index + 17];
                        int totalChildH = height - spriteData[index + 28];
                        // Shifts the children so the first visible one lands at half the height
                        // left after subtracting +28, plus the height of arrow frame 40.
                        childOffsetY = totalChildH / 2 - spriteData[childAt(spriteData, index, startChild) + 4]
                            + childFont.getFrameHeight(40);
                    }
                    graphics.translate(0, childOffsetY);
                    for (int i = startChild; i < startChild + childCount; i++) {
                        drawElement(spriteData, childAt(spriteData, index, i), graphics);
                    }
                    graphics.translate(0, -childOffsetY);
                    break;

                case 3:
                    drawWidget(spriteData, index, graphics, width, height);
                    break;

                case 4:
                    // A type-4 node with id 1 is the border panel: a filled background, side
                    // strips from frames 17 and 18, and frames 7, 8 and 9 clipped between the
                    // strips.
                    if (spriteData[index + 1] == 1) {
                        BitmapFont borderFont = getLinkedSprite(spriteData, index).getParent();
                        short borderW = spriteData[index + 5];
                        short borderH = spriteData[index + 6];
                        BitmapFont bgFont = getLinkedSprite(spriteData, index).getParent();
                        short bgW = spriteData[index + 5];
                        short bgH = spriteData[index + 6];
                        // This clip replaces the caller's clip; the clip saved at entry is
                        // restored at the end.
                        graphics.setClip(0, 0, bgW, bgH);
                        graphics.setColor(14609644);
                        graphics.fillRect(0, 0, bgW, bgH);
                        // The side strips are tiled down to include a row starting at the bottom
                        // edge itself.
                        for (int rowY = 0; rowY <= bgH; rowY += bgFont.getFrameHeight(17)) {
                            bgFont.paintFrameAt(graphics, 17, 0, rowY, 0);
                            bgFont.paintFrameAt(graphics, 18, bgW, rowY, 0);
                        }
                        int curClipX = graphics.getClipX();
                        int curClipY = graphics.getClipY();
                        int curClipW = graphics.getClipWidth();
                        int curClipH = graphics.getClipHeight();
                        // The inner clip excludes the width of frame 17 on both sides, so frames
                        // 7, 8 and 9 never overdraw the strips.
                        graphics.setClip(0 + borderFont.getFrameWidth(17), 0,
                            borderW - 2 * (0 + borderFont.getFrameWidth(17)), borderH);
                        borderFont.paintFrameAt(graphics, 8, 0 + borderFont.getFrameWidth(17), borderH, 0);
                        borderFont.paintFrameAt(graphics, 7, borderW - borderFont.getFrameWidth(17), 0, 0);
                        borderFont.paintFrameAt(graphics, 9, borderW - borderFont.getFrameWidth(17), borderH, 0);
                        graphics.setClip(curClipX, curClipY, curClipW, curClipH);
                    } else {
                        Image img = layoutImage(spriteData, index);
                        short align = spriteData[index + 25];
                        int drawX = 0;
                        int drawY = 0;
                        int hAlign = align & (Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT);
                        if (hAlign != Graphics.LEFT) {
                            // LEFT keeps 0, HCENTER halves the free space, and any other value
                            // aligns right.
                            drawX = 0 + (width - img.getWidth());
                            if (hAlign == Graphics.HCENTER) {
                                drawX /= 2;
                            }
                        }
                        int vAlign = align & (Graphics.TOP | Graphics.VCENTER | Graphics.BOTTOM);
                        if (vAlign != Graphics.TOP) {
                            drawY = 0 + (height - img.getHeight());
                            if (vAlign == Graphics.VCENTER) {
                                drawY /= 2;
                            }
                        }
                        // Bits 256 and 512 request horizontal and vertical tiling. The start is
                        // pulled back by whole image sizes until it is at or left of 0. Example:
                        // width 100, image 30 and HCENTER start at 35, move back to -25, then draw
                        // at -25, 5, 35, 65 and 95.
                        boolean tileHorizontally = (align & 256) != 0;
                        boolean tileVertically = (align & 512) != 0;
                        if (tileHorizontally) {
                            while (drawX > 0) {
                                drawX -= img.getWidth();
                            }
                        }
                        if (tileVertically) {
                            while (drawY > 0) {
                                drawY -= img.getHeight();
                            }
                        }
                        int startX = drawX;
                        // Draws one row of tiles across, then moves down a row and restarts at
                        // startX; without tiling this draws the image once.
                        while (true) {
                            graphics.drawImage(img, drawX, drawY, Graphics.TOP | Graphics.LEFT);
                            if (tileHorizontally) {
                                drawX += img.getWidth();
                                if (drawX < width) {
                                    continue;
                                }
                            }
                            if (!tileVertically) {
                                break;
                            }
                            drawY += img.getHeight();
                            if (drawY >= height) {
                                break;
                            }
                            drawX = startX;
                        }
                    }
                    break;

                case 25:
                    drawWidget(spriteData, index, graphics, width, height);
                    break;
            }
            // The clip is restored before the translation is undone so the saved absolute clip is
            // reapplied exactly.
            graphics.setClip(saveX, saveY, saveW, saveH);
            graphics.translate(-x, -y);
        }
    }

    // Lays out a sprite node for the given width and height limits and
    // returns its height. Containers (2) are laid out by the action handler
    // and then record their first and last enabled child.
    public static int layoutItem(short[] spriteData, int index, int width, int minHeight, int maxHeight) {
        switch (spriteData[index]) {
            case 2:
                // containerH is the height passed to the handler, starting at minHeight and
                // dropping to maxHeight when the label reservation makes maxHeight smaller.
                int containerH = minHeight;
                // For containers with flag 32, bits 1 and 2 of labelFlags each take labelHeight off
                // maxHeight. Bit 2 also passes labelHeight to setPosition.
                if (labelFlags != 0) {
                    if ((spriteData[index + 2] & 32) != 0) {
                        int top = 0;
                        if ((labelFlags & 1) != 0) {
                            maxHeight -= labelHeight;
                        }
                        if ((labelFlags & 2) != 0) {
                            top = 0 + labelHeight;
                            maxHeight -= labelHeight;
                        }
                        setPosition(spriteData, index, 0, top);
                        if (maxHeight < minHeight) {
                            containerH = maxHeight;
                        }
                    }
                }
                // The handler lays out the children; the first and last enabled child are recorded
                // only after it returns.
                int h = actionHandler.layoutContainer(spriteData, index, width, containerH, maxHeight);
                // Records the first (+26) and last (+27) enabled child. With no enabled child the
                // old values stay.
                short childCount = spriteData[index + 25];
                for (int i = 0; i < childCount; i++) {
                    if (isEnabled(spriteData, childAt(spriteData, index, i))) {
                        spriteData[index + 26] = (short) i;
                        break;
                    }
                }
                for (int i = childCount - 1; i >= 0; i--) {
                    if (isEnabled(spriteData, childAt(spriteData, index, i))) {
                        spriteData[index + 27] = (short) i;
                        break;
                    }
                }
                return h;

            case 3:
                // Text nodes are never laid out scrollable on the first pass; layoutText may still
                // switch to scrolling if the text overflows.
                return layoutText(spriteData, index, minHeight, maxHeight, width, false, layoutText(spriteData, index));

            case 4:
                // Type 4 with +1 == 1 is the border panel, whose height is the stored +6, as in
                // drawElement.
                int imgH = spriteData[index + 1] == 1
                    ? spriteData[index + 6]
                    : layoutImage(spriteData, index).getHeight();
                if (imgH < minHeight) {
                    imgH = minHeight;
                }
                setSize(spriteData, index, width, imgH);
                return imgH;

            case 25:
                return layoutEntryText(spriteData, index, width, minHeight, maxHeight);

            // Unknown types report 0 height and leave their stored size unchanged.
            default:
                return 0;
        }
    }

    // Finds the next focusable sprite node. Walks the children of an enabled
    // focusable container in direction dir; a node matches when it has all
    // flags of the low 16 bits of conditions and none of the high 16 bits.
    public static int findObject(short[] spriteData, int index, int startFrom, int dir, int conditions) {
        int next = -1;
        if (isOfType(spriteData, index, 2)) {
            short childCount = spriteData[index + 25];
            // An empty, disabled or non-focusable container returns -1 without testing itself.
            if (childCount == 0 || !isEnabled(spriteData, index)) {
                return -1;
            }
            boolean focusable = (spriteData[index + 2] & 2) != 0;
            if (!focusable) {
                return -1;
            }
            // startFrom -1 starts at the first child going forward or the last going back;
            // otherwise the search continues next to startFrom. Any dir other than 1 is treated as
            // backward for the end bound.
            int startChild = startFrom == -1 ? (dir == 1 ? 0 : childCount - 1) : startFrom + dir;
            int endCondition = dir == 1 ? childCount : -1;
            // Stops at the first child subtree that yields a match, so deeper descendants win over
            // their container.
            for (; startChild != endCondition && next == -1; startChild += dir) {
                next = findObject(spriteData, childAt(spriteData, index, startChild), -1, dir, conditions);
            }
        }
        if (next == -1) {
            short flags = spriteData[index + 2];
            // Example: conditions (4 << 16) | 2 accepts a node with flag 2 set and flag 4 clear.
            // Leaves are judged by this flag test alone, with no enabled check.
            int condHigh = conditions >>> 16;
            int condLow = conditions & '\uffff';
            if (condLow == (condLow & flags)) {
                if ((flags & condHigh) == 0) {
                    next = index;
                }
            }
        }
        return next;
    }

    // Recursively releases a sprite node and all its children
    // through the action handler.
    private static void renderNodes(short[] spriteData, int index) {
        // The node is released before its children, and disabled nodes are released too.
        actionHandler.releaseNode(spriteData, index);
        if (isOfType(spriteData, index, 2)) {
            // Children are read straight from the index list at +29, one per child counted at +25.
            int end = index + 29 + spriteData[index + 25];
            for (int i = index + 29; i < end; i++) {
                renderNodes(spriteData, spriteData[i]);
            }
        }
    }

    // Recursively ticks a sprite node tree. Counts down the timer of the
    // focused label and switches its mode when it runs out, then lets the
    // action handler tick each animatable node.
    private static void processItem(short[] spriteData, int index) {
        // A disabled node skips its whole subtree, while a non-animatable one still ticks its
        // children.
        if (isEnabled(spriteData, index)) {
            boolean animatable = (spriteData[index + 2] & 4) != 0;
            if (animatable) {
                // The entry timer only runs for the focused type-25 node while entryState is above
                // 0.
                if (isOfType(spriteData, index, 25) && focusNode == index && entryState > 0) {
                    // Each tick takes 90 from entryTimer. Starting from 500, the switch comes on
                    // the sixth tick (500 - 6 * 90 = -40).
                    entryTimer -= 90;
                    if (entryTimer < 0) {
                        if (entryState == 3 || entryState == 4) {
                            // XOR with 7 swaps 3 and 4, so the mode alternates between them every
                            // timer period.
                            entryState ^= 7;
                            entryTimer = 500;
                        } else if (layoutText(spriteData, index).length < spriteData[index + 31]) {
                            entryState = 3;
                            entryTimer = 500;
                        } else {
                            entryState = 0;
                        }
                        // The node is refreshed after each mode change so it shows the new state.
                        updateSprite(spriteData, index);
                    }
                }
                // The handler ticks each enabled animatable node after its timer step and before
                // its children are ticked.
                actionHandler.tickNode(spriteData, index);
            }
            if (isOfType(spriteData, index, 2)) {
                int end = index + 29 + spriteData[index + 25];
                for (int i = index + 29; i < end; i++) {
                    processItem(spriteData, spriteData[i]);
                }
            }
        }
    }

}
