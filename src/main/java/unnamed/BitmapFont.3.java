/*
 * Multi-tap text entry, soft-key handling and label layout, font and language loading, and frame
 * animation for a 128-pixel menu screen. The static update drives input: it polls keyState in a
 * fixed order and hands each press to dispatchKey or handleSoftKey until one consumes it. It then
 * processes the menu item and advances the animation of the item's linked frame. The text-entry
 * fields entryState, tapKey, tapIndex and entryTimer are shared by every call to applyKeyChoice,
 * whose key tables initKeyMap must build first. A font array from loadFont, once held in an
 * instance's slots[0], is what drawTextLine reads to draw or measure text, while an animated
 * instance keeps its int state in slots[0] instead.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds static multi-tap text entry, soft-key label and font loading state, while each instance is
 * an animated frame whose state sits in animState.
 */
public class BitmapFont {

    /**
     * Polled each frame in update for key and action presses; its soft-key label fields decide
     * whether handleSoftKey plays the press animation, and layoutLabels does nothing while it is
     * null.
     */
    private static GameCanvas keyState;
    /**
     * Receives the label and item of a soft key whose action code is -1.
     */
    private static GameCanvas actionHandler;
    /**
     * Flat short array of menu items addressed by offset, e.g. s[n + 8] is the next item's offset
     * and s[n + 16] to s[n + 18] hold a scrollable item's first line, page size and line count.
     */
    private static short[] menuLayout;
    /**
     * Offset of the focused item in menuLayout; -1 stops update from reading any keys, but the
     * item is still processed and animated.
     */
    private static int focusNode;
    /**
     * Compared in handleTextKey against a fixed set of ids that suppress the press animation on
     * fire.
     */
    private static int menuId;

    /**
     * Bounds and anchor for each soft-key label, rewritten by layoutLabels.
     */
    private static short[] leftLabelLayout;
    private static short[] rightLabelLayout;
    public static boolean animationDone;

    private static int entryState;     // text entry state: -1 reset, 0 idle, 1 cycling a key's letters, 3 waiting after an edit
    private static int tapKey;    // last pressed key index
    private static int tapIndex;     // cycle position
    /**
     * applyKeyChoice sets 1000 while a key's letters can still cycle and 500 after a single-letter
     * key or a backspace.
     */
    private static int entryTimer;    // countdown set after each edit

    private static boolean upperCase;    // toggled by key 10
    private static int labelHeight;    // height of the soft-key labels
    private static int labelFlags;    // soft-key label placement flags

    private static char[] shownLeftLabel;    // left-side label text
    private static char[] shownRightLabel;    // right-side label text
    private static int labelMargin;    // distance between the labels and the screen edge
    private static BitmapFont labelFont;    // font used to measure the labels

    private static int frameCount;
    static int templateBase;
    private static Vector objectTable;
    private static GameCanvas activeScreen;
    private static char[] languageCodes;    // two-character code of each language, packed
    /**
     * Each element is an Object[] font whose element 3 is an int[] of ids, searched in order by
     * the id constructor.
     */
    public static Vector overloadedFonts;
    private static char[][] languageNames;    // display name of each language

    /**
     * A frame that does not animate shows the fixed frame frameOrSequence with no sequence
     * (animState[4] = -1). An animated one loops sequence frameOrSequence from element 0.
     */
    public BitmapFont(BitmapFont parentSprite, int frameOrSequence, boolean animate) {
        this();
        // slots[0] holds animState; slots[1] stays null when there is no parent frame.
        slots = new Object[2];
        animState = new int[13];
        slots[0] = animState;

        if (parentSprite != null) {
            slots[1] = parentSprite;
        }

        // animState[10] gates updateAnimation, so a frame built with animate false never advances.
        animState[10] = animate ? 1 : 0;
        animState[11] = 1;

        if (!animate) {
            animState[4] = -1;
            animState[1] = frameOrSequence;
        } else {
            // Play mode 1 loops the sequence, starting at element 0 with offset 0.
            startSequence(frameOrSequence, 1, 0, true);
        }

        animState[12] = 1;
    }

    /**
     * A negative sequence leaves the current animation untouched. Clearing animState[5] drops any
     * queued animation.
     */
    public void startSequence(int sequence, int playMode, int offset, boolean reset) {
        if (sequence >= 0) {
            setFinished(false);
            // The offset wraps into the sequence, e.g. length 8 and offset 10 start at
            // element 2.
            offset %= getParent().getSequenceLength(sequence);

            animState[5] = -1;
            animState[4] = sequence;
            animState[6] = offset;
            // Column 1 of a sequence element is its display time and column 0 its frame value; the
            // time is loaded first so updateAnimation can count it down.
            animState[8] = getParent().getFrameValue(animState[4], offset, 1);
            animState[2] = playMode;

            // Modes 0 to 2 step forward through the sequence, modes 3 and 4 step backward, and any
            // other mode holds the current element.
            switch (playMode) {
                case 0:
                case 1:
                case 2:
                    animState[9] = 1;
                    break;

                case 3:
                case 4:
                    animState[9] = -1;
                    break;

                default:
                    animState[9] = 0;
                    break;
            }

            animState[1] = getParent().getFrameValue(animState[4], offset, 0);
        }
    }

    /**
     * Counts delta off the current frame's time and steps through as many frames as the time
     * covers, carrying leftover time into the next frame. E.g. 30 left and delta 50 gives -20; the
     * next frame of length 40 leaves 20, so stepping stops there. It returns whether the last step
     * wrapped or ended the sequence, and false for a frame that does not animate.
     */
    public boolean updateAnimation(int delta) {
        boolean wrapped = false;

        if (animState[10] != 0) {
            int length = getParent().getSequenceLength(animState[4]);

            int idx = animState[6];
            // An element with display time 0 holds the sequence there, since the loop no longer
            // advances past it.
            while (getParent().getFrameValue(animState[4], idx, 1) != 0) {
                animState[8] -= delta;

                if (animState[8] > 0) {
                    break;
                }

                idx += animState[9];
                // Only the last step's wrap is reported; an earlier wrap in the same call is
                // dropped.
                wrapped = false;

                // Mode 0 stops on the last element and marks the frame finished, 1 loops to
                // element 0, 2 ping-pongs, 3 stops on element 0 and marks finished, and 4 loops
                // back to the last element. E.g. mode 2 with length 4 steps 0, 1, 2, 3, 2, 1, 0,
                // 1, reversing at 3 and at 0.
                switch (animState[2]) {
                    case 0:
                        if (idx >= length) {
                            idx = length - 1;
                            wrapped = true;
                            setFinished(true);
                        }
                        break;

                    case 1:
                        if (idx >= length) {
                            idx = 0;
                            wrapped = true;
                        }
                        break;

                    case 2:
                        if (idx > 0) {
                            if (idx >= length - 1) {
                                idx = length - 1;
                                animState[9] = -1;
                                wrapped = true;
                            }
                        } else {
                            animState[9] = 1;
                            idx = 0;
                            wrapped = true;
                        }
                        break;

                    case 3:
                        if (idx < 0) {
                            idx = 0;
                            wrapped = true;
                            setFinished(true);
                        }
                        break;

                    case 4:
                        if (idx < 0) {
                            idx = length - 1;
                            wrapped = true;
                        }
                        break;

                    default:
                        wrapped = true;
                        break;
                }

                // Adding the new frame's time to the negative remainder keeps overshoot from the
                // previous frame, so long deltas do not drift.
                animState[8] = getParent().getFrameValue(animState[4], idx, 1) + animState[8];

                // a queued animation starts once the current one wraps
                if (wrapped && animState[5] != -1) {
                    // startSequence has already set the index and frame value, so returning here
                    // skips storing the old idx.
                    startSequence(animState[5], animState[3], animState[7], true);
                    return wrapped;
                }
            }

            // Only the final index and its frame value are stored, after all steps for this delta.
            animState[6] = idx;
            animState[1] = getParent().getFrameValue(animState[4], idx, 0);
            return wrapped;
        }
        return false;
    }

    // [1] frame value, [2] play mode, [4] animation, [6] frame index, [8] frame time left, [9] frame step,
    // [3]/[5]/[7] mode, animation and start frame to play next, [10] animated flag
    public int[] animState;
    public Object[] slots;
    public static final String[] labels;
    public static final int[][] offsets;
    public static final byte[][][] dataBlocks;
    public static final int[][] frameDelays;
    public static final int[] indexTable;

    /**
     * Indexed [level][x + y * 14], filled by initShadeTable.
     */
    private static int[][] alphaTable;
    /**
     * One digit per key 0 to 9, used instead of the letter table when the item's flag at index +
     * 29 is 1, so those keys never cycle.
     */
    private static char[][] multiTapDigits;
    private static int[] bankStarts;
    private static char[][] multiTapLetters;
    private static int[][] keyMap;

    /**
     * Applies one key press to the text of the item at index, where sprites[index + 31] is the
     * maximum length. It returns false when the key was consumed and true when it was not: a key
     * outside the chosen table, or backspace on empty text. Key 10 always returns false.
     * initKeyMap must run first, or charTable is null.
     */
    public static boolean applyKeyChoice(short[] sprites, int index, int key) {

        boolean passed = true;
        boolean needsUpdate = false;
        char[] text = layoutText(sprites, index);
        char[][] charTable = sprites[index + 29] == 1
                ? multiTapDigits : multiTapLetters;

        switch (key) {
            default:
                if (key >= 0 && key < charTable.length) {

                    // A repeat of the same key while cycling moves to its next letter, e.g. key 2
                    // with "abc2" gives a, b, c, 2, then a again through the modulo.
                    if (tapKey == key && entryState == 1) {
                        // Cycling mode: advance to next char in key group

                        tapIndex = (tapIndex + 1) % charTable[key].length;
                        setLastChar(text, charTable[key][tapIndex]);
                        entryTimer = 1000;
                        passed = false;
                        needsUpdate = true;
                    } else if (text.length < sprites[index + 31]) {
                        // Start new character

                        tapKey = key;
                        tapIndex = 0;
                        text = resizeChars(text, 1);
                        setLastChar(text, charTable[key][tapIndex]);
                        passed = false;
                        needsUpdate = true;

                        if (charTable[key].length > 1) {
                            // Multi-char key: enter cycling mode

                            entryState = 1;
                            entryTimer = 1000;
                        } else if (text.length < sprites[index + 31]) {
                            // Single char, enter timeout mode

                            entryState = 3;
                            entryTimer = 500;
                        } else {
                            entryState = 0;
                        }
                    } else {
                        // The key is still consumed when the text is full, but nothing is added
                        // and cycling ends.
                        passed = false;
                        entryState = 0;
                    }
                }
                break;

            case 12:    // Backspace
                if (text.length > 0) {
                    needsUpdate = true;
                    passed = false;
                    text = resizeChars(text, -1);
                    // State 3 rather than 1 makes the next press of the same key start a new
                    // character instead of cycling the deleted one.
                    entryState = 3;
                    entryTimer = 500;
                }
                break;

            case 10:    // Toggle
                passed = false;
                upperCase = !upperCase;

                // While cycling, the last character is rewritten with the current letter and the
                // item is marked for update.
                if (entryState == 1) {
                    setLastChar(text, charTable[tapKey][tapIndex]);
                    needsUpdate = true;
                }
                break;
        }

        // setChars runs on every call, even when the text did not change.
        setChars(sprites, index, text);
        if (needsUpdate) {
            updateSprite(sprites, index);
        }

        return passed;
    }

    /**
     * Reads the whole resource in 1 KB chunks, keeping full chunks in a Vector and the partial
     * last one in buffer. E.g. 2500 bytes leave two stored chunks and pos 452, giving a 2048 + 452
     * byte result. Reading stops at the first read that returns 0 or less.
     */
    public static byte[] readResourceBytes(String url) {
        byte[] r = null;
        byte[] b;
        try {
            InputStream in = openResource(url);

            try {
                int pos = 0;
                int bytesRead = 0;
                Vector buffers = new Vector();
                byte[] buffer = new byte[1 << 10];
                do {
                    // pos reaches exactly 1024 only when the buffer is full, so it is stored and a
                    // fresh one started.
                    if ((pos += bytesRead) == (1 << 10)) {
                        pos = 0;
                        buffers.addElement(buffer);
                        buffer = new byte[1 << 10];
                    }
                    bytesRead = in.read(buffer, pos, (1 << 10) - pos);
                } while (bytesRead > 0);
                int size = buffers.size();
                b = new byte[(size << 10) + pos];

                for (int j = 0; j < size; j++) {
                    System.arraycopy((byte[]) buffers.elementAt(j), 0, b, j << 10, 1 << 10);
                }
                if (pos > 0) {
                    System.arraycopy(buffer, 0, b, size << 10, pos);
                }
                r = b;
            } finally {
                in.close();
            }
        } catch (Exception e) {
            // an unreadable resource yields null
        }
        return r;
    }

    /**
     * Reads base.font and base.png. Returns {header {glyph height, line height, spacing, space
     * width}, glyphs, glyph positions, null, image, per-row padding}, or null when the data cannot
     * be read.
     */
    public static Object[] loadFont(String base) {
        Object[] r = null;
        String dataUrl = base + ".font";
        String imageUrl = base + ".png";
        // Memory is collected before the image is loaded; a null image makes getHeight throw, so
        // the method returns null.
        System.gc();
        Image image = loadImage(imageUrl);
        DataInputStream d = null;
        int[] header;
        String glyphs;
        short[] glyphPos;
        short[] rowPadding;
        try {
            d = openResource(dataUrl);

            try {
                // The first byte is skipped; the file order is glyph height, line height, space
                // width, then spacing, which differs from the header array order.
                d.readUnsignedByte();
                int glyphHeight = d.readUnsignedByte();
                int lineHeight = d.readUnsignedByte();
                int spaceWidth = d.readUnsignedByte();
                // Spacing is signed, so glyphs may overlap.
                int spacing = d.readByte();
                glyphs = d.readUTF();
                // glyphPos[i] and glyphPos[i + 1] bound glyph i on one running x axis that lays
                // the image rows end to end, so the row is position / image width and the column
                // is position % image width.
                glyphPos = new short[glyphs.length() + 1];
                rowPadding = new short[image.getHeight() / glyphHeight];
                int rowEnd = image.getWidth();

                for (int i = 1; i < glyphPos.length; i++) {
                    glyphPos[i] = (short) (d.readUnsignedByte() + glyphPos[i - 1]);

                    // a glyph that would cross the image edge moves to the next row
                    if (glyphPos[i] > rowEnd) {
                        short padding = (short) (rowEnd - glyphPos[i - 1]);
                        // Example: width 100, glyph start 95 and glyph width 10 reach 105. The 5
                        // unused pixels go to rowPadding[0], and the glyph moves to 100 to 110.
                        // The entry shared with the previous glyph's end also becomes 100.
                        rowPadding[(rowEnd - 1) / image.getWidth()] = padding;
                        rowEnd += image.getWidth();
                        glyphPos[i - 1] += padding;
                        glyphPos[i] += padding;
                    }
                }

                header = new int[]{glyphHeight, lineHeight, spacing, spaceWidth};
            } finally {
                d.close();
            }
        } catch (Exception e) {
            // Any read failure returns null, with no font partly built.
            return r;
        }

        r = new Object[]{
            header, glyphs, glyphPos, null, image, rowPadding
        };
        return r;
    }

    /**
     * Draws text[offset] to text[offset + len - 1], or only measures it when gr is null, and
     * returns the width in pixels. slots[0] must hold a font array as loadFont builds it. Anchor
     * bit 0x80 underlines, 0x100 adds an inverted underline shadow, 0x200 strikes through, and the
     * other bits are Graphics anchors.
     */
    private int drawTextLine(Graphics gr, char[] text, int offset, int len, int x, int y, int anchor) {
        boolean underline = (anchor & 0x80) != 0;
        boolean glow = (anchor & 0x100) != 0;
        boolean strikethrough = (anchor & 0x200) != 0;
        int clipX = 0;
        int clipY = 0;
        int clipWidth = 0;
        int clipHeight = 0;
        int align = anchor & (~(0x80 | 0x100 | 0x200));
        int glyphHeight = 0;
        int imageWidth = 0;
        int spacing = 0;
        int spaceWidth = 0;
        Object[] font = ((Object[]) slots[0]);
        int[] header = (int[]) font[0];
        spacing = header[2];
        spaceWidth = header[3];
        String glyphs = (String) font[1];
        short[] glyphPos = (short[]) font[2];
        short[] rowPadding = (short[]) font[5];
        Image image = (Image) font[4];
        imageWidth = image.getWidth();

        if (gr != null) {
            clipX = gr.getClipX();
            clipY = gr.getClipY();
            clipWidth = gr.getClipWidth();
            clipHeight = gr.getClipHeight();
            glyphHeight = header[0];

            // BOTTOM raises the text by the glyph height and BASELINE by getLineHeight.
            if ((align & Graphics.BOTTOM) != 0) {
                y -= glyphHeight;
            } else if ((align & Graphics.BASELINE) != 0) {
                y -= getLineHeight();
            }

            align &= Graphics.HCENTER | Graphics.LEFT | Graphics.RIGHT;
            // A measuring pass with a null Graphics runs only when the width is needed, for
            // centred or right text or for an underline; otherwise the width is -1 and is not
            // used.
            int width = align == Graphics.LEFT && !underline
                    ? -1 : drawTextLine(null, text, offset, len, x, y, Graphics.TOP | Graphics.LEFT);

            if (align == Graphics.HCENTER) {
                x -= width / 2;
            } else if (align == Graphics.RIGHT) {
                x -= width;
            }

            if (underline) {
                int color = gr.getColor();
                int underlineY = y + getLineHeight() + 1;
                if (glow) {
                    // The shadow is drawn one pixel down and right in the inverted color, then the
                    // color is restored.
                    gr.setColor(color ^ 0xffffff);
                    gr.fillRect(x + 1, underlineY + 1, width, 1);
                    gr.setColor(color);
                }

                gr.fillRect(x, underlineY, width, 1);
            }
        }

        int textWidth = 0;

        for (int i = offset, boundary = offset + len; i < boundary; i++) {
            int glyphWidth;
            int glyph = glyphs.indexOf(text[i], 0);

            // Characters with no glyph advance by the space width and draw nothing.
            if (glyph < 0) {
                glyphWidth = spaceWidth;
            } else {
                // An end on a multiple of the image width is a row edge that loadFont moved;
                // subtracting that row's padding restores the glyph's own end, e.g. end 100 with
                // rowPadding[0] = 5 gives 95.
                glyphWidth = glyphPos[glyph + 1];

                if (glyphWidth % imageWidth == 0) {
                    glyphWidth -= rowPadding[(glyphWidth - 1) / imageWidth];
                }

                // Masking with 0xffff keeps the width right when positions above 32767 were stored
                // as negative shorts.
                glyphWidth = (glyphWidth - glyphPos[glyph]) & 0xffff;
                if (gr != null) {
                    // The clip is restored for each glyph and then narrowed to the glyph's cell,
                    // so only that glyph of the font image shows.
                    gr.setClip(clipX, clipY, clipWidth, clipHeight);
                    int startX = x + textWidth;
                    gr.clipRect(startX, y, glyphWidth, glyphHeight);
                    // The image is shifted so the glyph's column and row in the atlas land at
                    // startX, y.
                    gr.drawImage(image, startX - glyphPos[glyph] % imageWidth,
                            y - (glyphPos[glyph] / imageWidth) * glyphHeight, Graphics.TOP | Graphics.LEFT);
                }
            }

            textWidth += glyphWidth + spacing;
        }

        if (len > 0) {
            // Spacing sits only between glyphs, e.g. widths 5, 6 and 5 with spacing 1 give 18.
            textWidth -= spacing;
        }

        if (gr != null) {
            // The caller's clip is restored after the last glyph.
            gr.setClip(clipX, clipY, clipWidth, clipHeight);

            if (strikethrough) {
                gr.fillRect(x, y + getLineHeight() / 2, textWidth, 1);
            }
        }

        return textWidth;
    }

    // 64 levels of a 14x14 white disc whose alpha fades toward the edge
    public static void initShadeTable() {
        alphaTable = new int[64][196];

        for (int i = 0; i < 64; i++) {
            // E.g. level 32 gives alpha 127 for the disc centre.
            int alpha = (0xff * i / 64);
            // The per-ring fall-off is alpha / 7 in 12-bit fixed point, so ring 6 keeps about one
            // seventh of the centre alpha.
            int alphaStep = ((alpha << 12) / 7);

            for (int row = 0; row < 7; row++) {
                int rowAlpha = alpha - ((alphaStep * row) >> 12);

                for (int angle = 0; angle < 25735; angle += 201) {

                    // The point at this ring and angle is placed around the centre (7, 7); pixels
                    // never reached keep 0, which is fully transparent.
                    int x = 7 + ((row * cos(angle)) >> 12);
                    int y = 7 + ((row * sin(angle)) >> 12);

                    // Alpha goes in the top byte over white RGB.
                    alphaTable[i][x + y * 14] = ((rowAlpha & 0xff) << 24) | 0xffffff;
                }
            }
        }
    }

    public static void initKeyMap() {
        // Index is the key number. Key 10 has no letters because applyKeyChoice treats it as the
        // toggle, and key 11 types '_'.
        multiTapLetters = new char[][]{
            "0".toCharArray(), "1".toCharArray(),
            "abc2".toCharArray(), "def3".toCharArray(),
            "ghi4".toCharArray(), "jkl5".toCharArray(),
            "mno6".toCharArray(), "pqrs7".toCharArray(),
            "tuv8".toCharArray(), "wxyz9".toCharArray(),
            null, "_".toCharArray()
        };

        // Single-entry rows make every digit key add one character with no cycling.
        multiTapDigits = new char[10][];

        for (int i = 0; i <= 9; i++) {
            multiTapDigits[i] = new char[]{(char) ('0' + i)};
        }
        entryState = -1;
    }

    /**
     * Reads a short total, then total / 2 records of a name and a code, keeping the first two code
     * characters at 2i. E.g. total 6 gives three languages with codes at 0, 2 and 4. A failure,
     * such as a code shorter than two characters, stops loading and leaves later names null.
     */
    public static void loadLanguages() {
        DataInputStream is = null;
        try {
            is = openResource("/langs.utf8");

            try {
                short totalLength = is.readShort();
                languageNames = new char[totalLength / 2][];
                languageCodes = new char[totalLength];
                for (int i = 0; i < languageNames.length; i++) {
                    languageNames[i] = (is.readUTF()).toCharArray();
                    System.arraycopy((is.readUTF()).toCharArray(), 0, languageCodes, i << 1, 2);
                }
            } finally {
                is.close();
            }
        } catch (Exception e) {
            return;
        }
    }

    // looks up the graphical font registered under id 72
    public BitmapFont(int id, boolean onScreen) {
        this(1);

        // The first font in Vector order whose id list contains 72 is used.
        for (int i = 0, size = overloadedFonts.size(); i < size;
                i++) {
            Object[] font = (Object[]) overloadedFonts.elementAt(i);
            int[] modes = (int[]) font[3];

            for (int j = 0; j < modes.length; j++) {
                if (modes[j] == 72) {
                    this.slots[0] = font;
                    return;
                }
            }
        }
        // No matching font is an error, so the instance never keeps its default slots.
        throw new IllegalArgumentException("No overloaded graphical font found with id = " + 72);
    }

    /**
     * Places the two soft-key labels on a 128-pixel screen from labelFlags and labelMargin, with
     * widths measured by labelFont and 0 for a missing label. Under bit 1 or 2, bit 8 places only
     * one label at the right corner and bit 4 only one at the left, and the other keeps (0, 0).
     * When both bits are set, the top layout overrides the values it sets.
     */
    private static void layoutLabels() {

        if (keyState != null) {
            int rightY = 0;
            int leftY = 0;
            int rightX = 0;
            int leftX = 0;
            int height = labelHeight;
            short lw = shownLeftLabel != null ? (short) labelFont.measureText(shownLeftLabel, 0, shownLeftLabel.length) : 0;
            short rw = shownRightLabel != null ? (short) labelFont.measureText(shownRightLabel, 0, shownRightLabel.length) : 0;

            // bit 1 places the labels along the bottom edge, bit 2 along the top edge
            if ((labelFlags & 1) != 0) {
                if ((labelFlags & 4) == 0) {
                    if ((labelFlags & 8) == 0) {
                        // E.g. labelMargin 2 and height 12 give y = 114.
                        leftY = 128 - labelMargin - height;
                        leftX = 0;
                        rightX = 128 - 0 - rw;
                        rightY = 128 - labelMargin - height;
                    } else {
                        leftX = 128 - 0 - lw;
                        leftY = 128 - labelMargin - height;
                    }
                } else {
                    rightX = 0;
                    rightY = 128 - labelMargin - height;
                }
            }

            if ((labelFlags & 2) != 0) {
                if ((labelFlags & 4) == 0) {
                    if ((labelFlags & 8) == 0) {
                        leftX = 0;
                        leftY = labelMargin;
                        rightY = labelMargin;
                        rightX = 128 - 0 - rw;
                    } else {
                        rightX = 128 - 0 - rw;
                        rightY = labelMargin;
                    }
                } else {
                    leftX = 0;
                    leftY = labelMargin;
                }
            }

            // Both labels take labelHeight as their height and are anchored BOTTOM | LEFT.
            BitmapFont.setBounds(leftLabelLayout, 0, leftX, leftY, lw, height);
            BitmapFont.setLayoutMode(leftLabelLayout, 0, Graphics.BOTTOM | Graphics.LEFT);
            BitmapFont.setBounds(rightLabelLayout, 0, rightX, rightY, rw, height);
            BitmapFont.setLayoutMode(rightLabelLayout, 0, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Polls keys 0 to 11, then fire, left, right, up and down as actions 16, 12, 14, 13 and 15,
     * then keys 21, 20, 19 and 22 as soft keys. Once a handler returns false, no later key is
     * handled this frame.
     */
    public static void update(int delta) {

        if (menuLayout != null) {
            boolean passed = true;

            if (focusNode != -1) {

                for (int key = 0; passed && key <= 9; key++) {
                    if (keyState.isKeyPressed(key)) {
                        passed = dispatchKey(key);
                    }
                }

                if (passed && keyState.isKeyPressed(10)) {
                    passed = dispatchKey(10);
                }

                if (passed && keyState.isKeyPressed(11)) {
                    passed = dispatchKey(11);
                }

                if (passed && keyState.isActionPressed(GameCanvas.ACTION_FIRE)) {
                    passed = dispatchKey(16);
                }

                if (passed && keyState.isActionPressed(GameCanvas.ACTION_LEFT)) {
                    passed = dispatchKey(12);
                }

                if (passed && keyState.isActionPressed(GameCanvas.ACTION_RIGHT)) {
                    passed = dispatchKey(14);
                }

                if (passed && keyState.isActionPressed(GameCanvas.ACTION_UP)) {
                    passed = dispatchKey(13);
                }

                if (passed && keyState.isActionPressed(GameCanvas.ACTION_DOWN)) {
                    passed = dispatchKey(15);
                }

                if (passed && keyState.isKeyPressed(21)) {
                    passed = handleSoftKey(0);
                }

                if (passed && keyState.isKeyPressed(20)) {
                    passed = handleSoftKey(2);
                }

                // Key 19 first tries the right soft key and sends action 17 only if that did not
                // consume it; key 22's result is ignored.
                if (passed && keyState.isKeyPressed(19)) {
                    passed = handleSoftKey(2);
                    if (passed) {
                        passed = dispatchKey(17);
                    }
                }

                if (passed && keyState.isKeyPressed(22)) {
                    handleSoftKey(2);
                }
            }
        }

        if (menuLayout != null) {
            processItem(menuLayout, 0);
            // animationDone stays true once the linked frame's animation wraps, until a soft key
            // or command resets it.
            if (!animationDone) {
                animationDone = getLinkedSprite(menuLayout, 0).updateAnimation(delta);
            }
        }
        // Labels are refreshed every frame, even with no menu.
        BitmapFont.updateLabels();
    }

    // s[n + 8] links to the next item; s[n + 19 + index] and s[n + 20 + index] hold a soft key's label and action
    private static char[] findLabel(int index) {
        char[] r = null;
        int sprite = focusNode;
        short[] s = menuLayout;

        for (; sprite != -1; sprite = (s[sprite + 8])) {
            short tag = s[sprite + index + 20];
            // Scrolling counts as a label only while the item is scrollable and lines remain below
            // the page (first line + page size < total).
            if (tag == -5) {

                if (!BitmapFont.isScrollable(s, sprite)
                        || (s[sprite + 16] + s[sprite + 17] >= s[sprite + 18])) {
                    tag = 0;
                }
            }
            if (tag != 0) {
                r = (char[]) BitmapFont.getObject(s[sprite + index + 19]);
                break;
            }
        }
        return r;
    }

    /**
     * Index 0 is the left soft key and 2 the right. It walks the item chain from the focused item
     * and runs the first action code that applies, returning true only when the chain ends or code
     * -3 stops the walk without handling.
     */
    private static boolean handleSoftKey(final int index) {
        short[] s = menuLayout;
        int n = focusNode;
        // When the canvas shows a label on that side, the focused item's frame plays sequence 0
        // once in mode 0.
        if ((index == 0 && (char[]) keyState.leftSoftKeyLabel != null)
                || index == 2 && (char[]) keyState.rightSoftKeyLabel != null) {
            final BitmapFont animation = BitmapFont.getLinkedSprite(s, n);
            animation.setActive(true);
            animation.startSequence(0, 0, 0, true);
            animationDone = false;
        }
        boolean passed = true;
        do {
            final short code = (s[n + index + 20]);
            switch (code) {
                case -5:
                    // Offset 1 is odd, so it scrolls down one whole page.
                    if (BitmapFont.adjustOption(s, n, 1)) {
                        passed = false;
                        BitmapFont.loadFontsForItem();
                        break;
                    }
                    // nothing to scroll: move on to the next item
                case 0:
                    n = (s[n + 8]);
                    break;
                // -3 ends the walk with the key left unconsumed.
                case -3:
                    n = -1;
                    break;
                // -2 acts as the fire action.
                case -2:
                    passed = false;
                    dispatchKey(16);
                    break;
                case -1: {
                    passed = false;
                    // The label comes from s[n + 19] for the left key and s[n + 21] for the right
                    // key.
                    final char[] label = (index != 0) ? ((char[]) BitmapFont
                            .getObject(s[n + 21])) : ((char[]) BitmapFont
                            .getObject(s[n + 19]));
                    actionHandler.onSoftKey(s, n, index, label);
                    break;
                }
                default:
                    passed = false;
                    // Any other code is a menu id to open.
                    BitmapFont.openMenu(code);
                    break;
            }
        } while (n != -1 && passed);

        return passed;
    }

    /**
     * Plays the press animation for action 17, or for fire unless menuId is one of the listed ids,
     * then passes the action to handleEvent. If that leaves up or down unconsumed, (action - 14)
     * << 1 gives -2 or 2, a scroll of one line, and a successful scroll consumes the key.
     */
    public static boolean handleTextKey(short[] list, int i, int action) {
        int id = menuId;
        if (action == 17 || (action == 16 && id != 0x00017
                && id != 0x00024 && id != 0x00029
                && id != 0x0002b && id != 0x0001c
                && id != 0x0001d && id != 0x0001e
                && id != 0x0001f && id != 0x00021
                && id != 0x00020 && id != 0x00022
                && id != 0x00023 && id != 0x00008
                && id != 0x00009 && id != 0x0000a
                && id != 0x0000b && id != 0x0000c
                && id != 0x0000d && id != 0x0000e
                && id != 0x0000f && id != 0x00010
                && id != 0x00011 && id != 0x00012
                && id != 0x00013 && id != 0x00014
                && id != 0x00015)) {

            final BitmapFont animation = BitmapFont.getLinkedSprite(list, i);
            animation.setActive(true);
            animation.startSequence(0, 0, 0, true);
            animationDone = false;
        }
        boolean r = BitmapFont.handleEvent(list, i, action);
        if (r && (action == 15 || action == 13)) {
            if (BitmapFont.adjustOption(list, i, (action - 14) << 1)) {
                r = false;
            } else {
                r = true;
            }
        }
        return r;
    }

    // even offsets scroll by offset / 2 lines, odd ones by whole pages
    public static boolean adjustOption(short[] list, int item, int offset) {
        // Only type 3 items scroll. A zero offset or an item that is not scrollable returns false.
        if (offset != 0 && isScrollable(list, item)) {
            boolean result = false;
            switch (list[item]) {
                case 2:
                    break;

                case 3: {
                    int first = list[item + 16];
                    int shown = list[item + 17];
                    int lineCount = BitmapFont.layoutLines(list, item).length;
                    boolean changed = false;
                    // Even offsets are halved into lines; odd ones are multiplied by the page
                    // size, e.g. -1 with 5 shown scrolls up 5 lines.
                    if ((offset & 0x1) == 0) {
                        offset >>= 1;
                    } else {
                        offset *= shown;
                    }
                    // Scrolling up clamps at 0; scrolling down clamps so the last page stays full,
                    // e.g. 12 lines, 5 shown, first 6 and offset 5 give min(11, 7) = 7.
                    if (offset <= 0) {
                        if (first > 0) {
                            changed = true;
                            first = (Math.max(first + offset, 0));
                        }
                    } else if (first + shown < (lineCount)) {
                        changed = true;
                        first = (Math.min(first + offset, lineCount - shown));
                    }
                    // The start is written back even when nothing changed.
                    setScrollStart(list, item, first);
                    result = changed;
                    break;
                }

                case 4:
                    break;

                default:
                    break;
            }
            if (result) {
                loadFontsForItem();
            }
            return result;
        }
        return false;
    }

}
