/*
 * Keeps the whole user interface as a flat short[] of nodes. Each node sits at an offset and packs
 * its type as three-bit groups in slot 0, its parent offset at +8, and, for containers, a child
 * count at +25 and child offsets from +29. loadScreens builds these arrays from a data stream, and
 * loadStringTable fills the string banks that captions and softkey labels come from. layoutItem
 * sizes nodes recursively, processItem walks visible nodes to drive timers, fonts and softkeys,
 * and moveFocus passes a key from the focused node up through its parents. setFocusItem moves
 * focus and scrolls lists. The text-entry state in menuState, scrollX, lastChoice and choiceIndex
 * is shared by all of these.
 */
package unnamed;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MainCanvas extends GameCanvas implements PlayerListener, Runnable
{
	volatile boolean running;
	public static final String[] labels;
	public static final String[] altLabels;
	public static final int[][] levelData;
	public static final int[] offsets;
	/**
	 * Node array read by setFocusItem and moveFocus; currentScript is an offset into it.
	 */
	private static short[] codeTable;
	private static char[][] charGridB;
	private static char[][] charGridC;
	private static char[] charBuffer;
	/**
	 * Instance that the static methods read players, fonts and selection helpers from.
	 */
	private static MainCanvas activeCanvas2;
	/**
	 * One string array per bank, indexed by the bank number given to loadStringTable.
	 */
	private static char[][][] charCube;
	/**
	 * Running totals of bank sizes: bank i holds strings clipBuffer[i] up to but not including
	 * clipBuffer[i+1].
	 */
	private static int[] clipBuffer;
	private static int[][] spriteTable;
	private static Gui currentSprite2;
	private static boolean toggleFlag;
	private static short[] cursorTable;
	/**
	 * Key whose characters are being cycled; setFocusItem sets it to -1 so the first press in a
	 * new field never counts as a repeat.
	 */
	private static int lastChoice;
	private static int scrollX;
	private static int choiceIndex;
	/**
	 * Text-entry state: -1 no field focused, 0 field full or idle, 1 cycling a key's characters, 3
	 * and 4 alternating phases of a countdown.
	 */
	private static int menuState;
	private static int layoutFlags;
	private static int anchorWidth;
	/**
	 * Offset of the focused node, or -1 for none.
	 */
	private static int currentScript;
	/**
	 * Index of a two-character code pair in charBuffer, used to pick a localized string file.
	 */
	private static int selectedIndex = -1;
	public static int frameCount;
	static short[][] layoutTemplates;
	static int headerFlags;
	private Image backBuffer2;
	private char[] captionChars;
	private int imageIndex;
	private int currentIndex;
	private int cursor;
	private Gui font;
	private char[] auxChars;
	public Player[] players;
	int animFrame2;

	/**
	 * Switches on the whole type word, so type 25 is measured as a text-entry node and not as
	 * plain text. Returns the extent it computed and stores it with Gui.setSize.
	 */
	public static int layoutItem(short[] code, int id, int x, int y, int width) {
		switch(code[id]) {
			case 2:
			{
				int rowHeight = y;
				// With flag 32, each of layoutFlags bits 1 and 2 takes anchorWidth off width, and
				// bit 2 also shifts the node. For example, anchorWidth 10, width 100 and flags 3
				// give width 80 at offset 10.
				if (layoutFlags != 0 && (code[id + 2] & 32) != 0) {
					int offset = 0;
					int anchor = anchorWidth;
					if ((layoutFlags & 1) != 0) {
						width -= anchor;
					}

					if ((layoutFlags & 2) != 0) {
						width -= anchor;
						offset = anchor + 0;
					}

					Gui.setPosition(code, id, 0, offset);
					if (width < y) {
						rowHeight = width;
					}
				}

				MainCanvas canvas = activeCanvas2;
				Player[] canvasPlayers = canvas.players;

				try {
					// Mode 1 gives every child the same arguments. Modes 3 and 4 split the space
					// between the first two children.
					short mode = code[id + 24];
					switch(mode) {
						case 1:
						{
							short childCount = code[id + 25];
							for (int child = 0; child < childCount; ++child) {
								layoutItem(code, getLayoutValue(code, id, child), x, width, width);
							}
							break;
						}
						case 3:
						case 4:
						{
							// The fixed child is child 0 for mode 3 and child 1 for mode 4. For
							// example, with width 100 in mode 3, child 0 returns 20, so split is
							// 29 and child 1 gets 71 and is placed at 29.
							int fixedIndex = mode - 3;
							int fixedChild = getLayoutValue(code, id, fixedIndex);
							int split = 9 + layoutItem(code, fixedChild, x, 0, width);
							int otherChild = getLayoutValue(code, id, fixedIndex ^ 1);
							layoutItem(code, otherChild, x, width - split, width - split);
							int movedChild = fixedIndex == 0 ? otherChild : fixedChild;
							int movedOffset = fixedIndex == 0 ? split : width - split;
							Gui.setPosition(code, movedChild, 0, movedOffset);
							break;
						}
						default:
							width = canvas.layoutRow(code, id, x, rowHeight, width, false);
							break;
					}

					Gui.setSize(code, id, x, width);
				} catch (RuntimeException e) {
					// Prints the failing node's +1 value and rethrows, so nested failures print
					// the whole chain of nodes.
					System.out.println(new StringBuffer().append("Failed laying out ").append(code[id + 1]).toString());
					throw e;
				}

				// +26 and +27 keep the first and last visible child index for moveFocus. Neither
				// is written when no child is visible.
				short childCount = code[id + 25];

				// first and last visible child
				for (int child = 0; child < childCount; ++child) {
					if (Gui.isVisible(code, getLayoutValue(code, id, child))) {
						code[id + 26] = (short)child;
						break;
					}
				}

				for (int child = childCount - 1; child >= 0; --child) {
					if (Gui.isVisible(code, getLayoutValue(code, id, child))) {
						code[id + 27] = (short)child;
						break;
					}
				}

				return width;
			}
			case 3:
				return layoutText(code, id, y, width, x, false, getCaption(code, id));
			case 4:
				if (code[id + 1] == 1) {
					width = code[id + 5];
				} else {
					width = loadImage(code, id).getHeight();
				}

				// An image never reports less than y.
				if (width < y) {
					width = y;
				}

				Gui.setSize(code, id, x, width);
				return width;
			case 25:
				return measureText(code, id, x, y, width);
		}
		return 0;
	}


	/**
	 * Runs on visible nodes only. A hidden container also hides its whole subtree, because the
	 * child recursion is inside the visibility check.
	 */
	private static void processItem(short[] code, int id) {
		if (Gui.isVisible(code, id)) {
			boolean highlighted = (code[id + 2] & 4) != 0;
			if (highlighted) {
				// Takes 90 off scrollX per call while a focused entry field is active. When the
				// count drops below zero, states 3 and 4 swap (3^7 is 4, 4^7 is 3) and restart at
				// 500. A timed-out cycle (state 1) moves to 3 if there is room, or to 0 if the
				// field is full.
				if (Gui.hasType(code, id, 25) && currentScript == id && menuState > 0 && (scrollX -= 90) < 0) {
					if (menuState == 3 || menuState == 4) {
						menuState ^= 7;
						scrollX = 500;
					} else if (getCaption(code, id).length < code[id + 31]) {
						menuState = 3;
						scrollX = 500;
					} else {
						menuState = 0;
					}

					runSetup(code, id);
				}

				MainCanvas canvas = activeCanvas2;
				Player[] canvasPlayers = canvas.players;
				short type = code[id + 1];

				switch(type) {
					case 8:
						break;
					case 15:
					{
						long elapsed = elapsedTime(0);

						// For the first 10000 of elapsed time, node 87 is shown during the first
						// half of each 1000 period. After that the code moves on by selection or
						// focus.
						if (elapsed < 10000L) {
							boolean blinkOn = elapsed % 1000L < 500L;
							Gui.setVisible(code, 87, blinkOn);
						} else if (canvas.isUpgraded()) {
							canvas.updateSelection(8);
						} else {
							moveFocus(16);
						}
						break;
					}
					case 47:
					case 149:
					case 173:
					case 197:
					case 238:
						if (type == 47 && Gui.hasType(code, id, 3)) {
							Gui selectedFont = Gui.isFocusable(code, id) && id == currentScript ? canvas.getTextFont() : canvas.font;

							setFont(code, id, selectedFont);
						}
						break;
					case 209:
					{
						// Both softkeys get labels from strings 10 and 9 while the caption has
						// text, and are cleared with mode 0 when it is empty.
						boolean hasText = getCaption(code, id).length != 0;
						char[] leftLabel = hasText ? getWorldChars(10) : null;
						int leftMode = hasText ? -1 : 0;
						Gui.setLeftSoftkey(code, id, leftLabel, leftMode);
						char[] rightLabel = hasText ? getWorldChars(9) : null;
						int rightMode = hasText ? -1 : 0;
						Gui.setRightSoftkey(code, id, rightLabel, rightMode);
						resetSoftkeys();
						break;
					}
					case 213:
						Gui.setVisible(code, 180, false);
						break;
					default:
						// A text node uses the text font only while it is focusable and focused.
						if (Gui.hasType(code, id, 3)) {
							Gui selectedFont = Gui.isFocusable(code, id) && id == currentScript ? canvas.getTextFont() : canvas.font;

							setFont(code, id, selectedFont);
						}
						break;
				}
			}

			if (Gui.hasType(code, id, 2)) {
				int child = id + 29;

				for (int end = id + 29 + code[id + 25]; child < end; ++child) {
					processItem(code, code[child]);
				}
			}
		}
	}


	/**
	 * @returns {@code boolean consumeKey;}
	 */
	public static boolean applyKeyChoice(short[] code, int id, int keyCode) {
		// Returns true when the editor leaves the key unused, and moveFocus then passes it on.
		// Keys outside 0 to 12 change nothing but still return true.
		boolean consumeKey = true;
		char[] currentText = getCaption(code, id);
		boolean updateCaption = false;
		// A node whose +29 equals 1 uses charGridB; every other node uses charGridC.
		char[][] fontMap = code[id + 29] != 1 ? charGridC : charGridB;

		switch (keyCode) {
			case 10:
				consumeKey = false;
				toggleFlag = !toggleFlag;

				if(menuState == 1) {
					updateCaption = true;
					appendText(currentText, fontMap[lastChoice][choiceIndex]);
				}
				break;
			// Backspace removes the last character and starts the state 3 countdown. It does
			// nothing on empty text, and the key is then passed on.
			case 12:
				if (currentText.length > 0) {
					currentText = resizeChars(currentText, -1);
					menuState = 3;
					scrollX = 500;
					updateCaption = true;
					consumeKey = false;
				}
				break;
			default:
				char nextChar;
				if (keyCode >= 0 && keyCode <= 11) {
					// Pressing the same key again while cycling steps through its characters
					// modulo their count. For example, with three characters choiceIndex goes 0,
					// 1, 2, 0. The countdown restarts at 1000.
					if (lastChoice == keyCode && menuState == 1) {
						updateCaption = true;
						choiceIndex = (choiceIndex + 1) % fontMap[keyCode].length;
						nextChar = fontMap[keyCode][choiceIndex];
						appendText(currentText, nextChar);
						scrollX = 1000;
						consumeKey = false;
					} else {
						// The limit at +31 caps the length. A key with only one character ends
						// cycling at once.
						if (currentText.length < code[id + 31]) {
							lastChoice = keyCode;
							choiceIndex = 0;
							// grow by one character
							currentText = resizeChars(currentText, 1);
							nextChar = fontMap[keyCode][choiceIndex];
							appendText(currentText, nextChar);
							consumeKey = false;
							updateCaption = true;
							if (fontMap[keyCode].length <= 1) {
								if (currentText.length < code[id + 31]) {
									menuState = 3;
									scrollX = 500;
								} else {
									menuState = 0;
								}
							} else {
								menuState = 1;
								scrollX = 1000;
							}
						} else {
							menuState = 0;
							consumeKey = false;
						}
					}

				}
		}

		// The caption is always written back, but runSetup runs only when the text or its cycling
		// character changed.
		setCaption(code, id, currentText);
		if (updateCaption) {
			runSetup(code, id);
		}

		return consumeKey;
	}


	public static void setFocusItem(int item) {
		short[] nodes = codeTable;
		int previous = currentScript;
		// When leaving an entry field, menuState becomes -1. A field left in state 3 gets runSetup
		// again.
		if (previous != -1 && Gui.hasType(nodes, previous, 25)) {
			int oldState = menuState;
			menuState = -1;
			if (oldState == 3) {
				runSetup(nodes, previous);
			}
		}

		if (menuState == -1 && item != -1 && Gui.hasType(nodes, item, 25)) {
			lastChoice = -1;
			if (getCaption(nodes, item).length < nodes[item + 31]) {
				menuState = 3;
				scrollX = 500;
				runSetup(nodes, item);
			} else {
				menuState = 0;
			}
		}

		Player[] canvasPlayers = activeCanvas2.players;
		short[] table = codeTable;
		if(item != -1) {
			Gui.setScrollStart(table, item, 0);
		}

		currentScript = item;
		// Bit 4 at +2 is what makes processItem handle the node.
		codeTable[currentScript + 2] |= 4;
		int container = currentScript;
		if (container != -1) {
			short[] layout = codeTable;
			int node = 0;
			// A leaf starts the walk at its parent, with the leaf as the child to keep in view.
			if (!Gui.hasType(layout, container, 2)) {
				node = container;
				container = layout[container + 8];
			}

			// walk up through the parents, keeping the focused entry of each scrollable list in view
			while (true) {
				int child = node;
				node = container;
				if (node == -1) {
					break;
				}

				if (Gui.isScrollable(layout, node)) {
					// +9 is the child's index within its parent.
					short selected = layout[child + 9];
					short count = layout[node + 25];
					short viewHeight = layout[node + 6];
					int maxDistance = Math.max(count - selected, selected);
					short top = layout[child + 4];
					int bottom = top + layout[child + 6];
					int last = selected;
					int first = selected;

					// step alternately below and above the selected entry: 1, -1, 2, -2, ...
					for (int step = 1; step <= maxDistance; step = -step + (step >>> 31)) {
						int index = selected + step;
						short newTop;
						if (index >= 0 && index < count) {
							int entry = getLayoutValue(layout, node, index);
							newTop = layout[entry + 4];
							if (step > 0) {
								short entryHeight = layout[entry + 6];
								if (newTop + entryHeight - top <= viewHeight) {
									last = index;
									bottom = newTop + entryHeight;
									newTop = top;
								} else {
									newTop = top;
								}
							} else if (bottom - newTop <= viewHeight) {
								first = index;
							} else {
								newTop = top;
							}
						} else {
							newTop = top;
						}

						top = newTop;
					}

					// +28 stores the pixel span of the window, measured from the top of its first
					// entry to the bottom of its last.
					layout[node + 28] = (short)(bottom - top);
					Gui.setScrollStart(layout, node, first);
					Gui.setScrollCount(layout, node, last - first + 1);
					Gui.setScrollTotal(layout, node, count);
				}

				container = layout[node + 8];
			}
		}

		resetSoftkeys();
	}


	/**
	 * Returns false once some handler uses the key, and true if no node from the focused one up to
	 * the root used it.
	 */
	public static boolean moveFocus(int key) {
		int previous = -1;
		short[] nodes = codeTable;
		int node = currentScript;

		while(true) {
			int current = node;
			int types = nodes[current];
			boolean handled;

			do {
				switch(types) {
					// Keys 15 and 13 give direction +1 and -1. A focusable scrollable list scrolls
					// its window by one visible entry when the move stays inside the visible
					// range, and it never looks for a neighbouring node.
					case 2:
						handled = Gui.handleKey(nodes, current, key);
						if (handled && (key == 15 || key == 13)) {
							int direction = key - 14;
							if (Gui.isFocusable(nodes, current)) {
								if (Gui.isScrollable(nodes, current)) {
									short start = nodes[current + 16];
									short shownCount = nodes[current + 17];
									short firstVisible = nodes[current + 26];
									int range = nodes[current + 27] - firstVisible + 1;
									if (start + direction >= 0 && start + direction + shownCount <= range) {
										short viewHeight = nodes[current + 6];
										int usedHeight = 0;
										int first = start + firstVisible;
										int shown;
										// Scrolling down adds the next visible entry, then drops
										// entries from the top until the span from top to bottom
										// fits viewHeight.
										if (direction == 1) {
											int last = first + shownCount - 1;
											int entry;
											do {
												last++;
												entry = getLayoutValue(nodes, current, last);
											} while (!Gui.isVisible(nodes, entry));

											int bottom = nodes[entry + 4] + nodes[entry + 6];
											int index = last;

											while(true) {
												short entryTop = nodes[getLayoutValue(nodes, current, index) + 4];
												if (bottom - entryTop > viewHeight) {
													break;
												}

												usedHeight = bottom - entryTop;
												index--;
											}

											first = index + 1;
											shown = last - first + 1;
										} else {
											int entry;
											do {
												first--;
												entry = getLayoutValue(nodes, current, first);
											} while (!Gui.isVisible(nodes, entry));

											short top = nodes[entry + 4];
											int index = first;

											while(true) {
												int indexEntry = getLayoutValue(nodes, current, index);
												int bottom = nodes[indexEntry + 4] + nodes[indexEntry + 6];
												if (bottom - top > viewHeight) {
													break;
												}

												usedHeight = bottom - top;
												index++;
											}

											shown = index - first;
										}

										nodes[current + 28] = (short)usedHeight;
										// +16 and +17 are stored relative to the first visible
										// child.
										Gui.setScrollStart(nodes, current, first - firstVisible);
										Gui.setScrollCount(nodes, current, shown);
										handled = false;
									}
								}
								break;
							}

							// Searches from the index of the child the key came up from, and
							// starts again from -1 when the container wraps around.
							int target = Gui.findNeighbour(nodes, current, nodes[previous + 9], direction, 9);

							if (target == -1 && Gui.wrapsAround(nodes, current)) {
								target = Gui.findNeighbour(nodes, current, -1, direction, 9);
							}

							if (target != -1) {
								setFocusItem(target);
								handled = false;
							}
						}
						break;
					case 3:
						handled = checkFlag(nodes, current, key);
						break;
					case 4:
						handled = Gui.handleKey(nodes, current, key);
						break;
					case 25:
						handled = applyKeyChoice(nodes, current, key);
						if (handled) {
							handled = checkFlag(nodes, current, key);
						}
						break;
					default:
						handled = false;
						break;
				}

				// Tries each three-bit type group from low to high, so type 25 runs its handler
				// for 25 and then the one for 3. It stops at the first handler that uses the key.
				types >>>= 3;
			} while(types != 0 && handled);

			// A key that is still unused passes to the parent, with the current node remembered as
			// the source child.
			node = nodes[current + 8];
			if (!handled || node == -1) {
				return handled;
			}

			previous = current;
		}
	}


	/**
	 * The stream holds a flags byte and a template count. Each template then has an ignored short,
	 * its length in shorts, and node records until that length is filled. Any exception ends
	 * loading silently, so later templates stay null.
	 */
	public static void loadScreens(String fileName) {
		try {
			DataInputStream stream = readDataStream(fileName);
			try {
				headerFlags = stream.read();
				int templateCount = stream.read();
				layoutTemplates = new short[templateCount][];

				for (int templateIndex = 0; templateIndex < templateCount; ++templateIndex) {
					stream.readShort();
					short[] template = new short[stream.readShort()];
					int offset = 0;
					layoutTemplates[templateIndex] = template;
					// The root node has no parent.
					template[8] = -1;

					do {
						short types = stream.readShort();
						char[] leftLabel = null;
						Gui.initNode(template, offset, types, stream.readShort(), (short)stream.read());
						template[offset + 23] = (short)stream.readByte();
						byte leftMode = stream.readByte();
						// Modes 0 and -3 carry no string id.
						if (leftMode != 0 && leftMode != -3) {
							leftLabel = getWorldChars(stream.readInt());
						}
						Gui.setLeftSoftkey(template, offset, leftLabel, leftMode);
						byte rightMode = stream.readByte();
						char[] rightLabel = null;
						if (rightMode != 0 && rightMode != -3) {
							rightLabel = getWorldChars(stream.readInt());
						}
						int shift = 0;
						Gui.setRightSoftkey(template, offset, rightLabel, rightMode);
						int size = 24;

						// read the type code from its highest three-bit group down
						for (; types >>> shift != 0; shift += 3) {
						}
						shift -= 3;

						do {
							// The value is everything from shift upward, not a masked group, so a
							// case matches an unmasked prefix of the type word. The last matching
							// case decides the node's size: 24 by default, 29 plus children for
							// containers, 29 for text, 26 for images, 32 for entry fields, or an
							// explicit short.
							switch(types >>> shift) {
								case 1:
									size = stream.readShort();
									break;
								case 2:
								{
									template[offset + 24] = (short)stream.read();
									int childCount = stream.read();
									template[offset + 25] = (short)childCount;

									for (int child = 0; child < childCount; ++child) {
										setLayoutEntry(template, offset, child, stream.readShort());
									}

									size = childCount + 29;
									break;
								}
								case 3:
									template[offset + 28] = -1;
									template[offset + 24] = -1;
									template[offset + 25] = -1;
									setCaption(template, offset, getWorldChars(stream.readInt()));
									setLayoutValue(template, offset, stream.readShort());
									size = 29;
									break;
								case 4:
									// Two bytes are read low byte first.
									template[offset + 25] = (short)(stream.read() | stream.read() << 8);
									template[offset + 24] = -1;
									size = 26;
									break;
								case 25:
									size = 32;
									template[offset + 29] = (short)stream.read();
									break;
								default:
									break;
							}

							shift -= 3;
						} while (shift >= 0);

						offset += size;
					} while(offset < template.length);
				}
			} finally {
				stream.close();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * @param fontBank index of the string bank to load
	 * @param fileName resource name; when a language is set, its two-letter code is inserted before the extension
	 */
	public static void loadStringTable(int fontBank, String fileName) {
		int stringOffset = 0;
		if (charBuffer != null) {
			if (selectedIndex != -1) {
				stringOffset = selectedIndex;
			}

			StringBuffer buffer = new StringBuffer(fileName);
			char[] suffix;
			if (charBuffer != null) {
				suffix = new char[]{charBuffer[stringOffset << 1], charBuffer[(stringOffset << 1) + 1]};
			} else {
				suffix = null;
			}

			fileName = buffer.insert(fileName.lastIndexOf(46), suffix).toString();
		}

		char[][] stringBank = null;
		DataInputStream stream = null;

		try {
			stream = readDataStream(fileName);
			// The file starts with a bank count and the size of each bank. These are summed into
			// clipBuffer, so sizes 3 and 5 give 0, 3, 8. Bank 1 then reads strings 0 to 7 and
			// keeps 3 to 7, because the stream can only be read in order.
			int count = stream.readUnsignedByte();
			clipBuffer = new int[count + 1];
			stringOffset = 0;
			int index = 0;

			while(index < count) {
				stringOffset += stream.readShort();
				++index;
				clipBuffer[index] = stringOffset;
			}

			stringOffset = clipBuffer[fontBank];
			int end = clipBuffer[fontBank + 1];
			count = 0;
			stringBank = new char[end - stringOffset][];

			for (index = 0; index < end; ++index) {
				String text;
				if ((text = stream.readUTF()) == null) {
					break;
				}

				if (index >= stringOffset) {
					stringBank[count++] = text.toCharArray();
				}
			}
		} catch (Exception e) {
			// the strings read before the failure are kept
		} finally {
			try {
				// A failed open leaves stream null; the resulting exception is caught here.
				stream.close();
			} catch (Exception ignore) {
			}

		}

		// charCube is sized from the first file loaded. If that load failed before clipBuffer was
		// set, the array is sized zero.
		if (charCube == null) {
			charCube = new char[clipBuffer == null ? 0 : clipBuffer.length - 1][][];
		}

		charCube[fontBank] = stringBank;
	}
}
