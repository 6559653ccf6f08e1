/*
 * Runs a game screen on a MIDP canvas: it wraps and formats text for menus and scrollable boxes,
 * moves a camera over a larger map while directions are held, switches between screen states, and
 * plays sounds over a fixed set of media channels. Text comes from getChars, goes through
 * formatText for argument substitution and splitText for width-based wrapping, and then either to
 * drawTextLines or to layoutText, which stores the lines and size in a shared short[] record at
 * offset i. setState changes the sub-state within a screen, while switchState and leaveState load,
 * lay out or release resources as whole screens are entered and left. Sound calls are serialized
 * on soundLock and pause hand-offs on pauseLock.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements PlayerListener, Runnable {

	volatile boolean running;

	/**
	 * Pause handshake value: onPause sets 1 while running unless it is already 2, and onResume
	 * turns 1 into 3 or otherwise resets it to 0 and wakes threads waiting on pauseLock.
	 */
	volatile int frameCounter;

	public static final String[] labels;

	public static final String[] altLabels;

	public static final int[][] levelData;

	public static final int[] offsets;

	public static final int[][] cellIndex;

	public static final int[] fireKeys;

	public static final int[] frameOffsetsY;

	public static final int[] animStarts;

	public static final int[] animEnds;

	public static final int[] animSpeeds;

	public char[][] messages;

	private static int[][] cellGrid;

	private static GameScreen activeCanvas;

	private static char[][][] charCube;

	private static int[][] spriteTable;

	private static TextFont currentSprite2;

	private static short[] layoutBuffer;

	/**
	 * -1 means nothing is selected; when screen 1 is left, this decides between startScript and
	 * loadLevel.
	 */
	private static int selectedIndex = -1;

	public static boolean paused;

	public static boolean loading;

	public static boolean soundOn;

	public static boolean dirtyFlag;

	public static int frameCount;

	static short[][] layoutTemplates;

	protected int gameMode;

	protected int[] keyBuffer;

	protected boolean dirty2;

	private boolean dirty;

	private Image backBuffer2;

	private boolean optionFlag;

	private int hintHeight;

	private char[] detailChars;

	private boolean altMode;

	private int boxHeight;

	private int screenState;

	private TextFont[] children;

	private boolean boxVisible;

	private boolean highlighted;

	private char[][] wrappedLines;

	private int stepIndex;

	private int levelIndex;

	private int scrollY;

	private int speedX;

	private int scrollX;

	private int cursor;

	private int boxState;

	private int baseHeight;

	private int baseWidth;

	private int[] slotValues;

	private TextFont font;

	private boolean cameraMoved;

	private int boxTop;

	private Image splashImage;

	private boolean boxClosed;

	private int boxBottom;

	private char[] formatArg;

	private int firstFreeIndex;

	private int selectionOffset;

	private int boxMargin;

	private boolean animated;

	public char[] primaryText;

	public char[] secondaryText;

	/**
	 * One Player per sound channel, indexed in parallel with playerIds (priority of the sound on
	 * that channel) and channelSounds (the sound index on that channel).
	 */
	public Player[] players;

	public int[] playerIds;

	/**
	 * Encoded audio per sound index, with saveNames[i] passed as its content type and
	 * loopCounts[i] as its loop count; releaseSounds clears the first 11 entries.
	 */
	public byte[][] playerData;

	public boolean finished2;

	/**
	 * onPause stamps the current time here only while the value is -1, so the first pause time is
	 * kept.
	 */
	public long startTime;

	public char[] statusChars;

	public String[] saveNames;

	public int[] channelSounds;

	public int[] loopCounts;

	public Object soundLock;

	public int screenWidth;

	TextFont mainElement;

	TextFont[] elements;

	int[] elementX;

	int[] elementY;

	int originX;

	int originY;

	int centerX;

	int centerY;

	Image offscreenImage;

	Graphics offscreenGraphics;

	boolean needsRedraw;

	byte[] pauseLock;

	int resultValue;

	int cameraX;

	int cameraY;

	int cameraDeltaX;

	int animFrame2;

	TextFont cameraSprite;

	int animPhase;

	boolean boxOpen;

	boolean boxSelected;

	public final void drawMenu(Graphics g, int i, int j) {
		// Width of one 'a' in the message font; the second text is narrowed by two of these.
		int charWidth = getMessageFont().stringWidth(new char[]{'a'}, 0, 1);
		int lineHeight = font.getHeight();
		paintBackground(g);

		char[][] lines = wrapText(getMessageFont(), getChars(i), screenWidth - 2);
		for (int j1 = 0; j1 < lines.length; j1++) {
			getMessageFont().stringWidth(lines[j1], 0, lines[j1].length);
		}

		// Starts one line height down, plus half the gap between the box font's height and the
		// message font's height, so the message font sits centred in its row; anchor 17 is
		// TOP|HCENTER.
		int y = lineHeight + (lineHeight - getMessageFont().getHeight()) / 2;
		drawLines(g, lines, 0, lines.length, getMessageFont(), screenWidth / 2, y, lineHeight - getMessageFont().getHeight(), 17);
		// Skips the message lines plus one blank row before the optional second text.
		y += lineHeight * (lines.length + 1);

		if (j != -1) {
			// formatArg replaces "$0" in text j.
			char[] text = formatText(getChars(j), new char[][]{formatArg});
			drawWrappedText(g, font, text, screenWidth - charWidth * 2, screenWidth / 2, y, lineHeight - font.getHeight(), 17);
		}
	}

	/**
	 * Greedy word wrap measured with textFont; the buffer always holds the whole current line, so
	 * each width test is for the full line. Example with one width unit per character, maxWidth 7,
	 * text "ab cd ef": the spaces record break points after "ab" and "ab cd"; at the last
	 * character "ab cd ef" is 8 wide, so pos rewinds to the second space, "ab cd" is emitted, and
	 * the rest gives "ef".
	 */
	public static char[][] splitText(TextFont textFont, char[] text, int maxWidth) {
		char[][] lines;

		int length = text.length;
		Vector vector = new Vector();

		// Empty text gives one empty line rather than an empty array.
		if (length == 0) {
			vector.addElement(text);
		} else {
			int breakLength = 0;
			int breakPos = 0;
			int pos = 0;
			int lineStart = 0;
			StringBuffer stringbuffer = new StringBuffer();
			for (; pos < length; pos++) {
				char c = text[pos];
				boolean lineDone = false;
				// line feeds, soft hyphens and break hints are not drawn
				if (c != '\n' && c != '\u0082' && c != '\u200B' && c != '\u00AD') {
					stringbuffer.append(c);
				}
				if (c == ' ' || pos == length - 1 || c == '\n') {
					// At a space the space itself is left out of the measured width.
					int wordEnd = stringbuffer.length();
					if (c == ' ') {
						wordEnd--;
					}
					char[] current = new char[wordEnd];
					if (wordEnd != 0) {
						stringbuffer.getChars(0, wordEnd, current, 0);
					}
					if (textFont.stringWidth(current, 0, wordEnd) > maxWidth) {
						// An earlier space fits: pos goes back to it and the buffer is cut to
						// breakLength, which excludes that space, so the outer pos++ starts the
						// next line right after it.
						if (breakPos != 0) {
							pos = breakPos;
							stringbuffer.setLength(breakLength);
						} else {
							// no space to break at: try a soft hyphen or break hint
							boolean broken = false;
							int tailCount = 0;
							// tailCount counts the visible characters after the hint; because hint
							// characters were never appended, length minus tailCount is the text
							// before the hint.
							for (int k = pos; k >= lineStart; k--) {
								if (text[k] == '\u0082' || text[k] == '\u200B' || text[k] == '\u00AD') {
									boolean hyphen = text[k] == '\u00AD';
									int limit = maxWidth;
									if (hyphen) {
										char[] dash = {'-'};
										// A soft hyphen adds a '-', so its width is reserved
										// first.
										limit -= textFont.stringWidth(dash, 0, dash.length);
									}
									if (textFont.stringWidth(current, 0, stringbuffer.length() - tailCount) <= limit) {
										stringbuffer.setLength(stringbuffer.length() - tailCount);
										if (hyphen) {
											stringbuffer.append('-');
										}
										broken = true;
										pos = k;
										break;
									}
								} else {
									tailCount++;
								}
							}

							if (!broken) {
								// cut the word at the last character that still fits
								for (int k = 2; k <= stringbuffer.length(); k++) {
									if (textFont.stringWidth(current, 0, k) > maxWidth) {
										// Shrinking the buffer also ends this loop; pos is set to
										// the last kept character so the outer increment resumes
										// at the first dropped one.
										stringbuffer.setLength(k - 1);
										pos = lineStart + (k - 1) - 1;
									}
								}

							}
						}
						lineDone = true;
					} else {
						// A fitting word ends the line only at a newline or the end of the text;
						// otherwise the space becomes the new break point, and breakLength drops
						// the space just appended.
						if (pos == length - 1 || c == '\n') {
							lineDone = true;
						} else {
							breakPos = pos;
							breakLength = stringbuffer.length() - 1;
						}
					}
				}
				if (lineDone) {
					int k = stringbuffer.length();
					char[] line = new char[k];
					if (k != 0) {
						stringbuffer.getChars(0, k, line, 0);
					}
					// A fresh buffer and cleared break point for the next line, which starts after
					// pos.
					stringbuffer = new StringBuffer();
					vector.addElement(line);
					breakLength = 0;
					breakPos = 0;
					lineStart = pos + 1;
				}
			}

		}
		lines = new char[vector.size()][];
		for (int k = 0; k < lines.length; k++) {
			lines[k] = (char[]) vector.elementAt(k);
		}
		return lines;
	}

	// "$n" is replaced by args[n], "$$" by a single '$'
	public static char[] formatText(char[] text, char[][] args) {
		// Only single digits are read, and the digit must be below args.length. Example: "Hi $0!"
		// with args {"Bo"} appends "Hi ", then "Bo", then "!" to give "Hi Bo!". When nothing is
		// replaced, start stays 0 and the original array is returned unchanged.
		if (args == null || args.length <= 0) {
			return text;
		}
		boolean escaped = false;
		int length = text.length;
		int start = 0;
		int count = 0;
		StringBuffer stringbuffer = new StringBuffer();
		for (int k = 0; k < length; k++) {
			char c = text[k];
			switch (c) {
				case '$':
					if (escaped) {
						// On the second '$' the text up to and including the first '$' is copied
						// and the second is skipped.
						count = k - start;
						if (count != 0) {
							stringbuffer.append(text, start, count);
						}
						start = k + 1;
					}
					if (!escaped) {
						escaped = true;
					} else {
						escaped = false;
					}
					break;
				default:
					if (escaped && c >= '0' && c <= '9') {
						// The "$" before the digit is excluded from the copied run.
						count = k - 1 - start;
						if (count != 0) {
							stringbuffer.append(text, start, count);
						}
						stringbuffer.append(args[c - 48]);
						start = k + 1;
					}
					escaped = false;
					break;
			}
		}

		if (start != 0) {
			count = length - start;
			if (count != 0) {
				stringbuffer.append(text, start, count);
			}
			text = new char[stringbuffer.length()];
			stringbuffer.getChars(0, stringbuffer.length(), text, 0);
		}
		return text;
	}

	public static final int drawTextLines(Graphics g, char[][] lines, int from, int to, TextFont textFont, int x, int y, int spacing, int anchor) {

		// With no Graphics both clip values are 0.
		int clipY = g != null ? g.getClipY() : 0;
		int clipHeight = g != null ? g.getClipHeight() : 0;

		int lineHeight = textFont.getHeight();
		if (to > lines.length) {
			to = lines.length;
		}

		// No spacing after the last line; for example 3 lines of height 10 with spacing 2 give 34.
		int totalHeight = (to - from) * (lineHeight + spacing) - spacing;
		int horizontalAnchor = j1Mask(anchor);
		// Only the vertical anchor bits are tested: BOTTOM (32) moves the block up by its full
		// height, VCENTER (2) by half, and TOP leaves y unchanged.
		switch (anchor & 0x32) {
			case 32:
				y -= totalHeight;
				break;

			case 2:
				y -= totalHeight / 2;
				break;
		}

		// the title is too long for the screen, use the short form
		if (lines.length > 0 && lines[0] != null && new String(lines[0]).equals("Consejo")) {
			lines[0] = "Cons.".toCharArray();
		}

		for (int line = from; line < to; line++) {
			// Only lines overlapping the clip band are drawn, but y advances for every line.
			if (y > clipY - lineHeight && y < clipY + clipHeight) {
				textFont.drawChars(g, lines[line], 0, lines[line].length, x, y, horizontalAnchor | 0x10);
			}

			y += lineHeight + spacing;
		}

		return totalHeight;
	}

	/**
	 * Lays text into the record at data[i] when it is visible, and returns the height it stores,
	 * or 0 when it is not visible.
	 */
	protected static int layoutText(short[] data, int i, int minHeight, int maxHeight, int width, boolean scrollable, char[] text) {
		TextFont.setScrollable(data, i, scrollable);
		TextFont.setScrollOffset(data, i, 0);
		if (TextFont.isVisible(data, i)) {
			char[][] lines = splitText(getFont(data, i), text, width);

			setTextLines(data, i, lines);
			// data[i + 27] is used as the line spacing.
			int spacing = data[i + 27];
			int lineHeight = getFont(data, i).getHeight();
			int height = lines.length * (spacing + lineHeight) - spacing;
			boolean overflow = height > maxHeight;

			if (overflow) {
				if (scrollable) {
					height = maxHeight;
					// Number of whole lines that fit, for example maxHeight 100, lineHeight 12,
					// spacing 2 gives 102 / 14 = 7.
					TextFont.setVisibleLines(data, i, (maxHeight + spacing) / (lineHeight + spacing));
					TextFont.setLineCount(data, i, lines.length);
				} else {
					// Text that does not fit and is not scrollable is laid out again as
					// scrollable, with both limits 30 smaller; the retry always passes true, so
					// there is at most one extra level of recursion.
					minHeight -= 30;
					height = layoutText(data, i, minHeight, maxHeight - 30, width, true, text);
				}
			}

			// Short text is padded up to minHeight.
			if (height < minHeight) {
				height = minHeight;
			}

			TextFont.setSize(data, i, width, height);

			return height;
		}

		return 0;
	}

	/**
	 * Returns whether the option at data[i] changed, and refreshes the screen when it did; a zero
	 * step or a disabled option does nothing.
	 */
	public static boolean adjustOption(short[] data, int i, int step) {
		if (step == 0 || !TextFont.isEnabled(data, i)) {
			return false;
		}

		boolean changed = false;

		switch (data[i]) {
			case 2:
				changed = TextFont.adjustValue(data, i, step);
				break;

			case 4:
				changed = TextFont.adjustValue(data, i, step);
				break;

			case 3:
				int top = data[i + 16];
				int visible = data[i + 17];
				int total = getCharGrid(data, i).length;
				// odd steps move by whole pages, even steps by step / 2 lines
				boolean byPage = (step & 1) != 0;
				// The arithmetic shift keeps the sign, so -2 becomes -1 line. Example: top 5,
				// visible 4, total 10, step 1 gives delta 4, and top becomes min(9, 6) = 6.
				int delta = byPage ? step * visible : step >> 1;
				if (delta > 0) {
					if (top + visible < total) {
						changed = true;
						top = Math.min(top + delta, total - visible);
					}
				} else if (top > 0) {
					changed = true;
					top = Math.max(top + delta, 0);
				}
				// The offset is written even when it did not change.
				TextFont.setScrollOffset(data, i, top);
				break;
		}
		if (changed) {
			refreshScreen();
		}

		return changed;
	}

	/**
	 * i scales every velocity step into a displacement.
	 */
	public final void updateScroll(int i, int j, int k) {
		// bits: 1 = left, 2 = right, 4 = up, 8 = down
		int directions = 0;

		// A nonzero animPhase replaces the key tables with a fixed direction mask.
		if (animPhase == 0) {
			if (anyPlaying(animEnds)) {
				directions |= 1;
			} else if (anyPlaying(animSpeeds)) {
				directions |= 2;
			}

			if (anyPlaying(animStarts)) {
				directions |= 4;
			} else if (anyPlaying(frameOffsetsY)) {
				directions |= 8;
			}
		} else {
			directions = animPhase;
		}

		// Speed is capped at 350 units, or 700 while paused.
		int maxScroll = !isPaused() ? 350 : 700;

		if ((directions & 1) == 0) {
			if ((directions & 2) != 0) {
				// Reversing direction drops the speed to 0 before it grows by 25 per update up to
				// the cap; when no horizontal direction is held, speed is reset.
				if (speedX < 0) {
					speedX = 0;
				}
				scrollX += speedX * i;
				if ((speedX += 25) >= maxScroll) {
					speedX = maxScroll;
				}
			} else {
				speedX = 0;
			}
		} else {
			if (speedX > 0) {
				speedX = 0;
			}
			scrollX += speedX * i;
			if ((speedX -= 25) <= -maxScroll) {
				speedX = -maxScroll;
			}
		}

		if ((directions & 4) == 0) {
			if ((directions & 8) != 0) {
				if (cursor < 0) {
					cursor = 0;
				}
				scrollY += cursor * i;
				if ((cursor += 25) >= maxScroll) {
					cursor = maxScroll;
				}
			} else {
				cursor = 0;
			}
		} else {
			if (cursor > 0) {
				cursor = 0;
			}
			scrollY += cursor * i;
			if ((cursor -= 25) <= -maxScroll) {
				cursor = -maxScroll;
			}
		}

		scrollX += speedX * i;
		scrollY += cursor * i;
		// The cursor position is checked whenever the camera moves or its sprite's current
		// animation has more than one frame.
		if (scrollX != 0 || scrollY != 0 || cameraSprite.getAnimation().getFrameCount(cameraSprite.params[4]) > 1) {
			isRowComplete(getCursorPosition());

			if (animated) {
				cameraMoved = true;
			}
		}

		cameraX += scrollX;
		cameraY += scrollY;
		cameraX = Math.max(cameraX, 0);
		cameraY = Math.max(cameraY, 0);
		// Keeps the camera inside the visible area: between 0 and centerX minus half of
		// cameraDeltaX, and the same vertically.
		cameraX = Math.min(cameraX, centerX - cameraDeltaX / 2);
		cameraY = Math.min(cameraY, centerY - animFrame2 / 2);
		int absoluteX = originX + cameraX;
		int absoluteY = originY + cameraY;
		int shiftY = 0;
		int shiftX = 0;

		// Near a view edge the origin moves by half the view toward it, limited by the map's pixel
		// size.
		if (cameraX + cameraDeltaX >= centerX && originX < getPixelX() - centerX) {
			shiftX = centerX / 2;
		} else if (cameraX <= cameraDeltaX && originX > 0) {
			shiftX = -(centerX / 2);
		}

		if (cameraY + animFrame2 >= centerY && originY < getPixelY() - centerY) {
			shiftY = centerY / 2;
		} else if (cameraY <= animFrame2 && originY > 0 && cameraY <= animFrame2 >> 1) {
			shiftY = -(centerY / 2);
		}

		originX += shiftX;
		originY += shiftY;
		originX = Math.max(originX, 0);
		originY = Math.max(originY, 0);
		originX = Math.min(originX, getPixelX() - centerX);
		originY = Math.min(originY, getPixelY() - centerY);
		if (shiftX != 0 || shiftY != 0) {
			updateBounds();
		}
		if (shiftX != 0 || shiftY != 0) {
			needsRedraw = true;
		}

		if (shiftX != 0 || shiftY != 0) {
			// Rebases the camera so originX + cameraX is unchanged. Example: origin 0, camera 90,
			// centerX 100, cameraDeltaX 10 gives a shift of 50, origin 50 and camera 40.
			cameraX = absoluteX - originX;
			cameraY = absoluteY - originY;
		}

		// The remaining scroll halves on every update, so it decays once no direction is held.
		scrollY /= 2;
		scrollX /= 2;
		if (anyActive(fireKeys)) {
			int animation = 0;

			animation++;
			if (cameraSprite != null) {
				cameraSprite.setAnimation(animation, 0, 0, true);
			}
		}
		// When updateAnimation reports true and params[4] is 1, the sprite goes back to animation
		// 0.
		if (cameraSprite.updateAnimation(i)) {
			if (cameraSprite.params[4] == 1) {
				cameraSprite.setAnimation(0, 1, 0, true);
			}
		}
	}

	public final void updateFrame(int i) {
		if (boxVisible) {
			hideMessageBox();
			updateLabels();
			boxVisible = false;
		}

		// Until the count reaches zero, the box slides up by a third of its height each frame, and
		// boxState returns to 0 once it passes the threshold.
		if (!isCountZero() && dirty) {
			boxTop -= boxHeight / 3;

			if (boxTop < boxBottom - boxMargin - hintHeight - font.getHeight()) {
				boxState = 0;
			}
		}

		// dirty is set before the check below, so closing depends only on the key state and
		// isCountZero.
		dirty = true;

		boolean pressed;
		if (boxSelected) {
			// In selection mode the cell flags and keys are tested; otherwise the fire keys or the
			// done flag are tested, and the keys are marked as held.
			pressed = isCellFlagged(22)
				|| isCellFlagged(21)
				|| isValidKey(0)
				|| isValidKey(2);
		} else {
			pressed = anyActive(fireKeys) || isDoneFlag();
			markKeysHeld();
		}

		if (pressed && isCountZero() && dirty) {
			boxOpen = false;
			resetTimer(0);
			layoutMessageBox();
			checkBonus();
			updateLabels();
			updateBounds();
			boxClosed = true;
		}
	}

	public final void setState(int newState) {
		int previous = screenState;
		screenState = newState;
		int current = screenState;
		// Entering state 2 moves the clip by (15 - font height) / 2, and leaving it moves the clip
		// by -2.
		if (current == 2) {
			setClip(0, (15 - font.getHeight()) / 2);
		} else if (previous == 2) {
			setClip(0, -2);
		}
		switch (current) {
			case 0:
				primaryText = getChars(10);
				secondaryText = null;
				updateLabels();
				break;

			case 1:
				// Going back from state 2 outside altMode first applies keyBuffer to the item
				// slots.
				if (previous == 2 && !altMode) {
					applyItemSlots(keyBuffer);
				}
				highlighted = true;
				firstFreeIndex = findFirstFreeIndex();
				primaryText = getChars(10);
				secondaryText = getChars(8);
				updateLabels();

				handleKeyPress(1);
				break;

			case 7:
				if (previous == 2 && !altMode) {
					applyItemSlots(keyBuffer);
				}
				break;

			case 2:
				if (gameMode == 3 || gameMode == 2) {
					primaryText = getChars(13);
					secondaryText = null;
				} else if (gameMode == 1) {
					checkBonus();
					showResults();
				}
				updateLabels();
				break;

			case 3:
				if (altMode) {
					updateSelection(11);
				} else {
					// The level-done result is read before advanceSelection, and a finished level
					// re-enters setState with 4 at once.
					boolean done = isLevelDone();
					advanceSelection();
					if (!done) {
						updateSelection(isCellValid(baseWidth, baseHeight) ? 11 : 8);
					} else {
						setState(4);
					}
				}
				break;

			case 6:
				handleKeyPress(6);
				// falls through

			case 4:
			case 5:
				primaryText = getChars(10);
				// Only state 4 shows the second soft label.
				secondaryText = current != 4 ? null : getChars(8);
				if (current == 6) {
					checkReturnToMenu();
				}
				updateLabels();
				break;
		}
	}

	public final void switchState(int i, int j) {
		// i selects the screen being entered; only case 7 reads j.
		switch (i) {
			case 2:
			case 3:
				primaryText = (secondaryText = null);
				setActiveCells(new int[]{8, 10, 3, 4, 20});
				break;

			case 4:
				altMode = false;
				break;

			case 9:
			case 10:
				clearWorld(0);
				setActiveCells(new int[]{0, 3, 4});
				break;

			case 12:
				setActiveCells(new int[]{6});
				break;

			case 6:
				loadLevel(40);
				break;

			case 11:
				setActiveCells(new int[]{6, 18, 21});
				break;

			case 7:
				// j selects the sub-state to open after loading, and any other j only prints an
				// error.
				if (j == 12) {
					if (!isLevelDone()) {
						setState(0);
					} else {
						setState(4);
					}
				} else if (j == 11) {
					setState(1);
				} else if (j == 8) {
					allocTimers(3);
					resetTimer(0);
					setState(2);
					showPage(0);
				} else {
					System.out.println("ERROR: come from wrong loading state!!!");
				}
				break;

			case 1:
				// Screen 1 records this canvas as activeCanvas.
				activeCanvas = this;
				setActiveCells(new int[]{14, 12, 13, 9, 1, 11, 10, 15, 0, 5, 2, 3, 4});
				break;

			case 8:
				setActiveCells(new int[]{8, 17, 6, 7, 19, 22, 23});
				// One of four texts is chosen by randomInt(4) and formatted with messages as its
				// arguments.
				detailChars = formatText(getChars(118 + randomInt(4)), messages);
				break;
		}
	}

	public final void leaveState(int i, int j) {
		switch (i) {
			case 3:
				loadLevel(5);
				break;

			case 4:
				resetCanvasState();
				clearWorld(1);
				releaseSounds();
				break;

			case 9:
				handleKeyPress(0);
				loadLevel(22);
				break;

			case 10:
				loadLevel(1);
				break;

			case 6:
				updateBounds2();
				break;

			case 1:
				splashImage = null;
				// With no selection, script 45 is started on a new menu layout; otherwise level 1
				// is loaded.
				if (selectedIndex == -1) {
					startScript(45, buildMenuLayout(false));
				} else {
					loadLevel(1);
				}
				if (consumeFlag()) {
					leaveScreen();
				}
				break;

			case 8:
				detailChars = null;
				showPage(0);
				break;

			case 2:
				handleKeyPress(0);
				resetSoftkeys();
				if (altMode && dirty2) {
					loadLevel(4);
					dirty2 = false;
				} else {
					loadLevel(5);
				}
				break;

			case 7:
				// A transition from 7 to 7 keeps everything; otherwise sprites, buffers, fonts and
				// sounds are dropped and screenState is set to -1 so no sub-state is active.
				if (j == 7) {
					break;
				}
				mainElement = null;
				elementX = null;
				elementY = null;
				elements = null;
				TextFont.releaseAll();
				offscreenImage = null;
				offscreenGraphics = null;
				cameraSprite = null;
				children = null;
				resetCanvasState();
				clearWorld(2);
				releaseSounds();
				backBuffer2 = null;
				highlighted = true;
				int k = screenState;
				screenState = -1;
				break;
		}
	}

	public final void playSound(int i, int priority) {
		// Does nothing until resource 1 is loaded; negative sound indexes are also ignored.
		if (!isLoaded(1)) {
			return;
		}

		synchronized (soundLock) {
			if (i >= 0) {
				// take a free channel, or one whose sound has a lower priority
				int k = -1;
				// Takes the first channel that is empty, not in the STARTED state (400), or
				// started with a lower priority than the request; the loop stops at the first
				// match. Example: started priorities [3, 1] with a request of 2 pick channel 1.
				for (int i1 = 0; i1 < players.length && k == -1; i1++) {
					if (players[i1] == null) {
						k = i1;
					} else {
						if (players[i1].getState() == 400) {
							if (playerIds[i1] < priority) {
								k = i1;
							}
						} else {
							k = i1;
						}
					}
				}

				Player player;
				if (k != -1 && playerData[i] != null) {
					if (players[k] != null) {
						stopPlayer(k, true);
					}
					playerIds[k] = priority;
					channelSounds[k] = i;
					Player[] channels = players;
					ByteArrayInputStream stream = new ByteArrayInputStream(playerData[i]);
					String type = saveNames[i];
					Player created;
					// If creation fails the channel is left null and nothing is started.
					try {
						created = Manager.createPlayer(stream, type);
						registerPlayer(created, 1);
					} catch (Exception exception) {
						created = null;
					}
					channels[k] = created;
					player = players[k];
				} else {
					player = null;
				}

				if (player != null) {
					try {
						player.addPlayerListener(this);
						registerPlayer(player, 2);
						player.setLoopCount(loopCounts[i]);
						// Start failures are ignored, and the channel keeps its new priority.
						player.start();
					} catch (Exception exception) {
					}
				}
			}
		}
	}

	public final void releaseSounds() {
		// Players are resumed, then after a 200 ms wait each of the 11 sound slots is passed to
		// playTrack and its data is dropped, taking the lock once per slot.
		resumePlayers();
		try {
			Thread.sleep(200);
		} catch (Exception ex) {
		}
		for (int i = 0; i < 11; i++) {
			synchronized (soundLock) {
				if (i >= 0) {
					playTrack(i, true);
					if (playerData[i] != null) {
						playerData[i] = null;
					}
				}
			}
		}
	}

	public final void onPause() {
		synchronized (pauseLock) {
			// The first pause time is kept until something resets startTime to -1.
			if (startTime == -1) {
				startTime = System.currentTimeMillis();
			}
			if (soundLock != null) {
				synchronized (soundLock) {
					updatePlayers(true);
				}
			}
			if (running && frameCounter != 2) {
				frameCounter = 1;
			}
		}
	}

	public final void onResume() {
		synchronized (pauseLock) {
			// A resume that arrives while a pause is pending (1) becomes 3, 3 is left as it is,
			// and any other value goes to 0 and wakes the waiters.
			if (frameCounter == 1) {
				frameCounter = 3;
			} else if (frameCounter != 3) {
				frameCounter = 0;
				pauseLock.notifyAll();
			}
		}
	}

	public final void onStop() {
		// soundLock may still be null before sound setup, so the players are only updated once it
		// exists.
		if (soundLock != null) {
			synchronized (soundLock) {
				updatePlayers(false);
			}
		}
	}

}
