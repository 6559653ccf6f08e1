package unnamed;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable
{
    // Static fields
    public static final String[] messages;
    public static final String[] captions;
    public static final int[][] dataTable;
    public static final int[] textIds;
    public static final byte[][][] offsets;
    public static final int[][] extraTable;
    private static MainCanvas instance;
    private static short[] layoutB;
    private static int currentScript;
    private static int displayMode;
    private static int[][] data;
    public static boolean fullScreen;
    public static int frameCount;

    // Instance fields
    volatile boolean running;
    volatile int pendingAction;
    public char[] charBuffer;
    private boolean showCount;
    private int bestScore;
    public int screenWidth;
    public int screenHeight;
    private int selectionIndex;
    private Sprite font;
    protected int state;
    private boolean highlighted;
    private int baseHeight;
    private int baseWidth;
    private int cursor;
    private char[][] textLines;
    private int hoverIndex;
    private int currentIndex;
    private int screenMode;
    private boolean altMode;
    private Image backBuffer;

    // Arrays
    public Player[] players;
    private Sprite[] sprites;
    int[] drawOffsets;

    // Misc
    int count;
    int total;
    int offset;
    int timer;
    Sprite currentSprite;

    // Drawing methods

    protected final void paintStatusBar(Graphics g, boolean highlight, boolean showScore)
    {
        boolean cellDisabled;
        g.setColor(14871277);
        g.fillRect(0, screenHeight - 15, screenWidth, 15);

        g.setColor(10526880);
        g.fillRect(0, screenHeight - 15, screenWidth, 1);

        if (!isFullScreen())
        {
            if (altMode)
            {
                cellDisabled = selectionIndex == -1;
            }
            else
            {
                cellDisabled = isCellUnknown(baseWidth, baseHeight);
            }

            if (!cellDisabled)
            {
                int sepWidth = font.measure(new char[]{}, 0, 1) + 1;
                font.drawChars(g, new char[]{}, 0, 1, screenWidth / 2, screenHeight, 33);

                int elapsedMin = getElapsedTime() / 60000;
                int elapsedSec = getSeconds(getElapsedTime());

                font.drawString(g, new StringBuffer().append("").append(elapsedMin).toString(), screenWidth / 2 - (sepWidth / 2 + 1), screenHeight, 40);
                font.drawString(g, twoDigits(elapsedSec), screenWidth / 2 + (sepWidth / 2 + 1), screenHeight, 36);
            }
        }

        if (showScore && showCount)
        {
            int baseY = screenHeight;
            int chW = font.measure(getChars(18), 0, 1) / 2;
            int startX;

            if (isFullScreen())
            {
                char[] cross = getChars(103);
                startX = font.measure(cross, 0, cross.length);
                startX = startX + (chW << 1);
            }
            else
            {
                startX = (screenWidth + chW) / 2 + (chW << 1);
            }

            int curX = startX;
            int textY = baseY - 7;
            boolean fits = layoutB[3] >= curX + bestScore * chW;

            if (!fits)
            {
                String digits = new StringBuffer().append(bestScore).append("").toString();
                char[] numChars = digits.toCharArray();
                font.drawChars(g, numChars, 0, numChars.length, curX, textY - font.getHeight() / 2, 20);
                font.measure(numChars, 0, numChars.length);
            }
        }

        if (bestScore > 0 && showScore)
        {
            String scoreText = new StringBuffer().append("").append(bestScore).toString();

            int cx = screenWidth - 40 + 3;
            int cy = screenHeight - font.getHeight() - 3;

            if (bestScore > 1)
            {
                font.drawChars(g, scoreText.toCharArray(), 0, scoreText.length(), cx, cy, 20);
                cx = cx - 8;
            }

            cy = cy + 4;

            // Draw a small diagonal arrow glyph
            g.setColor(0);
            g.drawLine(cx, cy, cx + 2, cy);
            g.drawLine(cx, cy, cx, cy + 2);
            g.drawLine(cx + 1, cy + 1, cx + 5, cy + 5);
            g.drawLine(cx + 5, cy + 5, cx + 7, cy + 5);
            g.drawLine(cx + 5, cy + 5, cx + 5, cy + 7);
        }

        int fontMetricsDiff = (font.getHeight() - font.getBaseline()) / 2;
        int statusH = 15;
        int statusX = (screenWidth - statusH) / 3 + 5;
        int statusY = screenHeight - (statusH - (font.getHeight() - fontMetricsDiff)) / 2 + 1;

        String label = new StringBuffer().append(getCurrentValue()).append("/").append(getMaxValue()).toString();
        font.drawString(g, label, statusX, statusY, 33);
    }

    private void paintTitleBar(Graphics g, boolean highlight, int barH, int barW)
    {
        g.setClip(0, 0, screenWidth, barH);

        g.setColor(14871277);
        g.fillRect(0, 0, screenWidth, barH);

        g.setColor(10526880);
        g.fillRect(0, 0, screenWidth, 2);
        g.fillRect(0, barH - 2, screenWidth, 2);
        g.fillRect(0, 0, 2, barH);

        if (highlight)
        {
            g.fillRect(barH - 1, 0, 2, barH);
        }

        g.fillRect(screenWidth - 2, 0, 2, barH);

        if (highlight)
        {
            String label = new StringBuffer().append("").append(getSpeedCount() - getCurrentValue()).toString();
            font.drawString(g, label, 10, barH / 2 + font.getHeight() / 2, 33);
        }
    }

    private int drawChoice(Graphics g, Graphics g2, Sprite icon, int y, int col, int row, int padding, boolean justMeasure, boolean drawIcon)
    {
        int itemH = 0;
        int labelIdx = offsets[col][row][0];
        int labelCharIdx = textIds[labelIdx];
        int iconHeight = 0;

        if (icon != null)
        {
            iconHeight = icon.getTop();
        }

        int iconWidth = 0;

        if (icon != null)
        {
            iconWidth = icon.getWidth();
        }

        char[] labelChars = getChars(labelCharIdx);
        int boxW = iconWidth + padding * 2 + 4 + padding;

        // Without an icon the text wraps to the screen width
        if (iconWidth == 0)
        {
            iconWidth = screenWidth;
        }

        char[][] lines = wrapText(this.font, labelChars, iconWidth + padding + padding);
        int boxH = padding * 2 + iconHeight + 4 + (font.getHeight() - 2);
        itemH = boxH;

        if (!justMeasure)
        {
            int boxX = (screenWidth - boxW) / 2;

            if (highlighted || (screenMode == 2 && state == 3))
            {
                g.setColor(16777215);
                g.fillRect(boxX, y, boxW, boxH);

                g.setColor(9211791);
                g.fillRect(boxX, y, 2, boxH - 2);
                g.fillRect(boxX + boxW - 2, y, 2, boxH - 2);
                g.fillRect(boxX, y, boxW, 2);
                g.fillRect(boxX, y + boxH - 2, boxW, 2);

                if (icon != null)
                {
                    int iconX = (screenWidth - icon.getWidth()) / 2;
                    icon.drawAt(g, iconX, y + padding + 2);
                }

                int textY = y + iconHeight + (boxH - iconHeight) / 2 - lines.length * (font.getHeight() - 4) / 2;
                drawWrappedLines(g, lines, 0, lines.length, font, screenWidth / 2, textY, -4, 17);
            }

            int arrowY = y + padding + 2;

            font.drawChars(g2, getChars(9), 0, 1, (screenWidth - boxW) / 2 - padding, arrowY + boxH / 2, 24);

            char[] arrowRight = {'\u2192'};
            font.drawChars(g2, arrowRight, 0, 1, (screenWidth + boxW) / 2 + padding, arrowY + boxH / 2, 20);
        }

        return itemH;
    }


    public static void drawWidget(short[] layout, int scriptIdx, Graphics g, int totalWidth, int totalHeight)
    {
        int startX = 0;
        int elementType = layout[scriptIdx + 1];
        Sprite.paintFrame(layout, scriptIdx, g, totalWidth, totalHeight);

        int alignFlags = layout[scriptIdx + 26] & 13;

        if (alignFlags != 4)
        {
            startX = totalWidth;

            if (alignFlags == 1)
            {
                startX /= 2;
            }
        }

        int leftX = startX;
        int startY = 0;

        alignFlags = layout[scriptIdx + 26] & 50;

        if (alignFlags != 16)
        {
            startY = totalHeight;

            if (alignFlags == 2)
            {
                startY /= 2;
            }
        }

        g.setColor(Sprite.getColor(layout, scriptIdx, 2));
        Sprite font = getFontFor(layout, scriptIdx);
        int lineSpacing = layout[scriptIdx + 27];
        char[][] lines = getTextLines(layout, scriptIdx);

        int firstLineIdx = 0;
        int lastLineIdx = lines.length;

        if (Sprite.hasRange(layout, scriptIdx))
        {
            firstLineIdx = layout[scriptIdx + 16];
            lastLineIdx = layout[scriptIdx + 17];
        }

        Sprite arrowFont;

        if (Sprite.getChild(layout, scriptIdx) == null)
        {
            arrowFont = null;
        }
        else
        {
            arrowFont = Sprite.getChild(layout, scriptIdx).getFont();
        }

        int textMaxWidth = maxWidth(lines, font);
        int arrowH;

        if (arrowFont == null)
        {
            arrowH = 15;
        }
        else
        {
            arrowH = arrowFont.getFrameHeight(-1);
        }

        if (Sprite.hasRange(layout, scriptIdx))
        {
            g.translate(0, arrowH);
        }

        // Display mode 3 draws the text inside a framed popup
        if (displayMode == 3)
        {
            g.translate(0, -10);

            int popupW = maxWidth(lines, font) + font.measure(new char[]{}, 0, 1);
            int popupH = lines.length * font.getHeight();

            alignFlags = layout[scriptIdx + 26] & 50;

            if (alignFlags != 32)
            {
                if (alignFlags == 2)
                {
                    startY -= popupH / 2;
                }
            }
            else
            {
                startY -= popupH;
            }

            if (arrowFont != null)
            {
                g.setColor(16777215);
                g.fillRect(startX - popupW / 2, startY, popupW, popupH);

                int endY = startY + popupH - arrowFont.getFrameHeight(-1) / 2;
                int py = startY;

                while (py < endY)
                {
                    int afy = py;
                    arrowFont.drawFrame(g, -1, startX - popupW / 2 - arrowFont.getFrameWidth(-1), afy, 0);
                    arrowFont.drawFrame(g, -1, startX + popupW / 2 + arrowFont.getFrameWidth(-1), afy, 0);
                    py = py + arrowFont.getFrameHeight(-1);
                }

                for (int px = startX - popupW / 2; px < startX + popupW / 2; px = px + arrowFont.getFrameWidth(-1))
                {
                    arrowFont.drawFrame(g, -1, px, startY - arrowFont.getFrameHeight(-1), 0);
                    arrowFont.drawFrame(g, -1, px, startY + popupH + arrowFont.getFrameHeight(-1), 0);
                }

                arrowFont.drawFrame(g, -1, startX - arrowFont.getFrameWidth(-1) - popupW / 2, startY - arrowFont.getFrameHeight(-1), 0);
                arrowFont.drawFrame(g, -1, startX + arrowFont.getFrameHeight(-1) + popupW / 2, startY - arrowFont.getFrameHeight(-1), 0);
                arrowFont.drawFrame(g, -1, startX - arrowFont.getFrameWidth(-1) - popupW / 2, startY + popupH + arrowFont.getFrameHeight(-1), 0);
                arrowFont.drawFrame(g, -1, startX + arrowFont.getFrameHeight(-1) + popupW / 2, startY + popupH + arrowFont.getFrameHeight(-1), 0);

                if (alignFlags != 32)
                {
                    if (alignFlags == 2)
                    {
                        startY += popupH / 2;
                    }
                }
                else
                {
                    startY += popupH;
                }
            }
            else
            {
                g.setColor(16777215);
                g.fillRect(startX - popupW / 2, startY - popupH, popupW, popupH);
            }

            drawTextLines(g, lines, 0, lines.length, font, startX, startY - 1, 0, layout[scriptIdx + 26]);
            g.translate(0, -10);
            return;
        }

        // Map the element type to an indicator index
        int labelX = 0;

        switch (elementType)
        {
            case 47:
                labelX = 0;
                break;
            case 48:
                labelX = 1;
                break;
            case 49:
                labelX = 2;
                break;
            case 50:
                labelX = 3;
                break;
            case 51:
                labelX = 4;
                break;
            case 52:
                labelX = 5;
                break;
            case 53:
                labelX = 6;
                break;
            case 54:
                labelX = 7;
                break;
            case 55:
                labelX = 8;
                break;
            case 56:
                labelX = 9;
                break;
            case 57:
                labelX = 10;
                break;
            case 58:
                labelX = 11;
                break;
            case 59:
                labelX = 12;
                break;
            case 60:
                labelX = 13;
                break;
            default:
                labelX = -1;
                break;
        }

        int labelWidth = 0;

        if (labelX != -1)
        {
            if (arrowFont == null)
            {
                if (!isFlagSet(labelX))
                {
                    labelWidth = getFontFor(layout, scriptIdx).measure("".toCharArray(), 0, 3);
                    getFontFor(layout, scriptIdx).drawString(g, "", (totalWidth + textMaxWidth >> 1) + 2, 0, 20);
                }
                else
                {
                    labelWidth = getFontFor(layout, scriptIdx).measure("".toCharArray(), 0, 3);
                    getFontFor(layout, scriptIdx).drawString(g, "", (totalWidth + textMaxWidth >> 1) + 2, 0, 20);
                }
            }
            else if (isFlagSet(labelX))
            {
                labelWidth = arrowFont.getFrameWidth(-1) + 2;
                arrowFont.drawFrame(g, -1, (totalWidth + textMaxWidth >> 1) + 2, 0, 0);
            }
            else
            {
                labelWidth = arrowFont.getFrameWidth(-1) + 2;
                arrowFont.drawFrame(g, -1, (totalWidth + textMaxWidth >> 1) + 2, 0, 0);
            }
        }

        // Selection markers on both sides of the text
        if (Sprite.isSelectable(layout, scriptIdx))
        {
            if (scriptIdx == currentScript)
            {
                if (arrowFont == null)
                {
                    int curY = (lines.length - 1) * (font.getHeight() + lineSpacing) / 2 + (font.getHeight() >> 1);
                    g.setColor(10027008);
                    int arrowX = (totalWidth - textMaxWidth >> 1) - 1;
                    g.fillArc(arrowX - 5, curY - 2, 5, 5, 0, 360);
                    g.fillArc(totalWidth - arrowX + labelWidth + 1, curY - 2, 5, 5, 0, 360);
                }
                else
                {
                    int curY = (lines.length - 1) * (font.getHeight() + lineSpacing) / 2;
                    int arrowX = (totalWidth - textMaxWidth >> 1) - 1;
                    arrowFont.drawFrame(g, -1, arrowX, curY, 0);
                    arrowFont.drawFrame(g, -1, totalWidth - arrowX + labelWidth, curY, 0);
                }
            }
        }
        else if (isSpecialKey(elementType))
        {
            if (arrowFont != null)
            {
                int curY = lines.length * (font.getHeight() + lineSpacing) / 2;
                int arrowX = (totalWidth - textMaxWidth >> 1) - 1;
                arrowFont.drawFrame(g, -1, arrowX, curY, 0);
                arrowFont.drawFrame(g, -1, totalWidth - arrowX + labelWidth, curY, 0);
            }
        }

        drawTextLines(g, lines, firstLineIdx, firstLineIdx + lastLineIdx, font, leftX, startY, lineSpacing, layout[scriptIdx + 26]);

        if (Sprite.hasRange(layout, scriptIdx))
        {
            g.translate(0, -arrowH);
        }
    }

    static void drawElement(short[] layout, int scriptIdx, Graphics g)
    {
        if (Sprite.isVisible(layout, scriptIdx))
        {
            int tx = layout[scriptIdx + 3];
            int ty = layout[scriptIdx + 4];
            g.translate(tx, ty);

            int totalWidth = layout[scriptIdx + 5];
            int totalHeight = layout[scriptIdx + 6];
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipW = g.getClipWidth();
            int savedClipH = g.getClipHeight();
            boolean isAnim = Sprite.isFlipped(layout, scriptIdx);

            if (Sprite.hasRange(layout, scriptIdx))
            {
                g.translate(totalWidth / 2, 0);

                int rangeStart = layout[scriptIdx + 16];
                int rangeLen = layout[scriptIdx + 17];
                int rangeTotal = layout[scriptIdx + 18];
                MainCanvas screen = instance;

                boolean canScrollLeft = (rangeStart > 0 || isAnim);
                boolean canScrollRight = (rangeStart + rangeLen < rangeTotal || isAnim);
                Player[] players = screen.players;

                // Scroll arrows bob back and forth once per second
                int phase = (int) (System.currentTimeMillis() % 1000);
                int arrowOffset;

                if (phase < 500)
                {
                    arrowOffset = interpolate(0, 4, 0, phase, 500);
                }
                else
                {
                    arrowOffset = interpolate(4, 0, 500, phase, 1000);
                }

                g.translate(0, 15);

                if (canScrollLeft)
                {
                    int ay = 0 - arrowOffset;
                    screen.font.drawChars(g, getChars(19), 0, 1, 0, ay, 65);
                }

                if (canScrollRight)
                {
                    int ay = totalHeight + arrowOffset;
                    screen.font.drawChars(g, getChars(18), 0, 1, 0, ay, 17);
                }

                g.translate(0, -15);

                g.translate(-totalWidth / 2, 0);
            }

            switch (layout[scriptIdx])
            {
                case 2:
                {
                    Sprite.paintFrame(layout, scriptIdx, g, totalWidth, totalHeight);
                    int iterIdx;
                    int itemCount;
                    int ly2;

                    if (Sprite.hasRange(layout, scriptIdx))
                    {
                        ly2 = totalHeight - layout[scriptIdx + 28];
                        iterIdx = layout[scriptIdx + 16] + layout[26];
                        itemCount = layout[scriptIdx + 17];
                        int boxMid = ly2 / 2;
                        int scriptRef = getLayoutValue(layout, scriptIdx, iterIdx);
                        int childY = layout[scriptRef + 4];
                        ly2 = boxMid - childY + 15;
                    }
                    else
                    {
                        iterIdx = 0;
                        itemCount = layout[scriptIdx + 25];
                        ly2 = 0;
                    }

                    int idx;
                    g.translate(0, ly2);

                    for (idx = iterIdx; idx < iterIdx + itemCount; idx++)
                    {
                        int subScriptRef = getLayoutValue(layout, scriptIdx, idx);
                        drawElement(layout, subScriptRef, g);
                    }

                    g.translate(0, -ly2);
                    break;
                }

                case 3:
                    drawWidget(layout, scriptIdx, g, totalWidth, totalHeight);
                    break;

                case 4:
                {
                    if (layout[scriptIdx + 1] != 1)
                    {
                        Sprite.paintFrame(layout, scriptIdx, g, totalWidth, totalHeight);
                        Image img = getImage(layout, scriptIdx);
                        int scriptAlign = layout[scriptIdx + 25];
                        int iw = img.getWidth();
                        int ih = img.getHeight();
                        int drawX = 0;
                        int drawY = 0;
                        int alignVal = scriptAlign & 13;
                        int alignH;
                        int alignV;

                        if (alignVal != 4)
                        {
                            alignH = totalWidth - iw;
                            drawX += alignH;

                            if (alignVal == 1)
                            {
                                drawX /= 2;
                            }
                        }

                        alignVal = scriptAlign & 50;

                        if (alignVal != 16)
                        {
                            alignV = totalHeight - ih;
                            drawY += alignV;

                            if (alignVal == 2)
                            {
                                drawY /= 2;
                            }
                        }

                        boolean hrepeat = (scriptAlign & 256) != 0;
                        boolean vrepeat = (scriptAlign & 512) != 0;

                        if (hrepeat)
                        {
                            while (drawX > 0)
                            {
                                drawX = drawX - iw;
                            }
                        }

                        int startDrawX = drawX;

                        if (vrepeat)
                        {
                            while (drawY > 0)
                            {
                                drawY = drawY - ih;
                            }
                        }

                        do
                        {
                            do
                            {
                                g.drawImage(img, drawX, drawY, 20);
                                drawX += iw;
                            }
                            while (hrepeat && drawX < totalWidth);

                            drawX = startDrawX;
                            drawY += ih;
                        }
                        while (vrepeat && drawY < totalHeight);
                    }
                    else
                    {
                        Sprite.getChild(layout, scriptIdx);
                        int childW = layout[scriptIdx + 5];
                        int childH = layout[scriptIdx + 6];
                        int fillW = layout[scriptIdx + 5];
                        int fillH = layout[scriptIdx + 6];
                        g.setClip(0, 0, fillW, fillH);
                        g.setColor(14609644);
                        g.fillRect(0, 0, fillW, fillH);
                        int savedCX = g.getClipX();
                        int savedCY = g.getClipY();
                        int savedCW = g.getClipWidth();
                        int savedCH = g.getClipHeight();
                        g.setClip(0, 0, childW, childH);
                        g.setClip(savedCX, savedCY, savedCW, savedCH);
                    }
                    break;
                }

                case 25:
                    drawWidget(layout, scriptIdx, g, totalWidth, totalHeight);
                    break;
            }

            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            g.translate(-tx, -ty);
        }
    }
}
