/*
 * Serves the game's resources from one index string: openResource returns an InputStream and
 * loadImage returns a decoded Image for a resource name. Both put the name into one form (a
 * leading slash, forward slashes, each "/./" removed and each "/../" folded into its parent). They
 * then look the name up in RESOURCES, where it must have a NUL before it and a NUL one character
 * after its end. A marker of 1 there means a plain JAR file, opened directly. Any other marker
 * picks three index characters giving an offset, a length and a library file name.
 * LimitedInputStream wraps that library stream, skips to the offset when it is built, and ends
 * reads after length bytes.
 */
package com.ixtatec.media;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class LimitedInputStream extends InputStream {

	// The resource index: "\0", the name and "\1" (a plain file in the JAR) for each resource, then a
	// closing "\0"
	private static final String RESOURCES = "\0/langs.utf8\1\0/shared_en.utf8\1\0/shared_de.utf8\1\0/menu_en.utf8\1\0/menu_de.utf8\1\0/iplay.png\1\0/splash.png\1\0/menupossk.png\1\0/menunegsk.png\1\0/backarrow.png\1\0/arrowup.png\1\0/arrowdown.png\1\0/arrowleft.png\1\0/arrowright.png\1\0/check.png\1\0/awardcheck.png\1\0/menus.ott\1\0/ingame.ott\1\0/collect.ott\1"
			// the scenes of the rounds (tools/NokiaScenes.java)
			+ "\0/bridal.scn\1\0/bridal.off\1\0/bridal_00.png\1\0/bridal_01.png\1\0/bridal_02.png\1"
			+ "\0/bridal_03.png\1\0/bridal_04.png\1\0/bridal_05.png\1\0/bridalitems.map\1\0/bridal.sdf\1"
			+ "\0/bridal_en.utf8\1\0/bridal_de.utf8\1\0/flowershop.scn\1\0/flowershop.off\1"
			+ "\0/flowershop_00.png\1\0/flowershop_01.png\1\0/flowershop_02.png\1\0/flowershop_03.png\1"
			+ "\0/flowershop_04.png\1\0/flowershop_05.png\1\0/flowershopitems.map\1\0/flowershop.sdf\1"
			+ "\0/flowershop_en.utf8\1\0/flowershop_de.utf8\1\0/hintarrowleft.png\1"
			+ "\0/hintarrowright.png\1\0/stars.png\1\0/actionbt.png\1\0/bonusclock.png\1\0";

	private InputStream source;
	/**
	 * Counts the bytes handed out so far; read and available compare it with limit, which holds
	 * the length given to the constructor.
	 */
	private int position;
	private int limit;

	public void close() throws IOException {
		source.close();
	}

	public int read() throws IOException {
		if (position < limit) {
			position++;
			return source.read();
		}
		return -1;
	}

	public int available() {
		// Reports what is left of the window, not what the source holds, so it reaches 0 once
		// length bytes have been read.
		return limit - position;
	}

	public LimitedInputStream(InputStream source, int offset, int length)
			throws IOException {
		limit = length;
		this.source = source;
		// Loops because skip may pass fewer bytes than asked: an offset of 100 with a skip of 60
		// leaves 40 for the next pass.
		while (offset > 0) {
			int skipped = (int) source.skip(offset);
			// skip may pass nothing; a byte is then read, and the end of the stream is an error
			if (skipped <= 0) {
				if (source.read() < 0)
					throw new EOFException();
				skipped = 1;
			}
			offset -= skipped;
		}
	}

	public static Image loadImage(String name) {
		try {
			if (name.length() != 0) {

				// A name without a leading slash is taken from the JAR root, so "splash.png"
				// becomes "/splash.png".
				if (name.charAt(0) != '/') {
					name = "/".concat(name);
				}

				name = name.replace('\\', '/');

				// Drops each "/./", so "/a/./b.png" becomes "/a/b.png".
				while (true) {
					int i = name.indexOf("/./");
					if (i == -1) {
						break;
					}
					name = name.substring(0, i).concat(name.substring(i + 2));
				}

				// Folds each "/../" into the directory before it, so "/a/b/../c.png" becomes
				// "/a/c.png"; one at the very start has no parent and fails.
				while (true) {
					int i = name.indexOf("/../");
					if (i == -1) {
						break;
					}
					if (i == 0) {
						throw new IOException();
					}

					String prefix = name.substring(0, i);
					int j = prefix.lastIndexOf('/');
					name = prefix.substring(0, j).concat(name.substring(i + 3));
				}
			}
			int position = 0;
			int nameLength = name.length();
			while (true) {
				// Searching from index 1 on keeps charAt(position - 1) in range. A hit counts only
				// with a NUL before it and a NUL two characters after its end, with the marker
				// between, so "/stars.png" cannot match inside a longer name.
				position = RESOURCES.indexOf(name, position + 1);
				if (position == -1) {
					throw new IOException();
				}

				if (RESOURCES.charAt(position - 1) == 0) {
					position += nameLength;

					if (RESOURCES.charAt(position + 1) == 0) {
						char entry = RESOURCES.charAt(position);

						if (entry == 1) {
							return Image.createImage(name);
						}

						// Other entries point into a packed file: offset, length and file name index
						int entryOffset = (entry - 2) * 3;
						int nameStart = 1 + RESOURCES.charAt(entryOffset + 2) * RESOURCES.charAt(0);
						String libraryName = RESOURCES.substring(nameStart, RESOURCES.indexOf(0, nameStart));
						DataInputStream din = new DataInputStream(
								name.getClass().getResourceAsStream(libraryName));

						// Skips to the entry's offset, then reads exactly its length into the
						// buffer.
						din.skipBytes(RESOURCES.charAt(entryOffset));
						char size = RESOURCES.charAt(entryOffset + 1);
						byte image[] = new byte[size];
						din.readFully(image);
						din.close();
						return Image.createImage(image, 0, size);
					}
				}
			}
		} catch (Throwable thrown) {
			// Every failure, checked or not, leaves as the thrown object itself, though the method
			// declares none.
			throw sneakyThrow(thrown);
		}
	}

	public static InputStream openResource(Class cl, String name) {
		// Calling getClass throws NullPointerException at once when cl is null.
		cl.getClass();

		if (name.length() != 0) {
			if (name.charAt(0) != '/') {
				// A relative name is resolved against the class's package: for
				// com.ixtatec.media.Foo, "a.png" becomes "/com/ixtatec/media/a.png".
				String className = cl.getName();
				name = "/".concat(className.substring(0, className
						.lastIndexOf('.') + 1).replace('.', '/')).concat(name);
			}

			name = name.replace('\\', '/');

			while (true) {
				int i = name.indexOf("/./");
				if (i == -1) {
					break;
				}
				name = name.substring(0, i).concat(name.substring(i + 2));
			}

			while (true) {
				int i = name.indexOf("/../");
				if (i == -1) {
					break;
				}
				if (i == 0) {
					// Unlike loadImage, a name that climbs above the root yields null here rather
					// than an exception.
					return null;
				}

				String prefix = name.substring(0, i);
				int j = prefix.lastIndexOf('/');
				name = prefix.substring(0, j).concat(name.substring(i + 3));
			}
		}

		int position = 0;
		int nameLength = name.length();

		while (true) {
			position = RESOURCES.indexOf(name, position + 1);
			if (position == -1) {
				break;
			}

			if (RESOURCES.charAt(position - 1) == 0) {
				position += nameLength;

				if (RESOURCES.charAt(position + 1) == 0) {
					char entry = RESOURCES.charAt(position);

					if (entry == 1) {
						return cl.getResourceAsStream(name);
					}

					// Other entries point into a packed file: offset, length and file name index
					int entryOffset = (entry - 2) * 3;
					int nameStart = 1 + RESOURCES.charAt(entryOffset + 2) * RESOURCES.charAt(0);
					String libraryName = RESOURCES.substring(nameStart, RESOURCES.indexOf('\000', nameStart));
					try {
						// The stream is bounded to the entry, so the caller sees the end after its
						// length, and closing it closes the library stream.
						return new LimitedInputStream(cl
								.getResourceAsStream(libraryName),
								RESOURCES.charAt(entryOffset), RESOURCES.charAt(entryOffset + 1));
					} catch (IOException e) {
						// A library too short to reach the offset ends the search with null.
						break;
					}
				}
			}
		}

		// Reached when no entry of the index matches the name.
		return null;
	}

	// Rethrows any throwable without declaring it
	static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// Erasure leaves the cast to T unchecked at run time, so the throwable passes through
		// unchanged; callers write throw sneakyThrow(...) only to satisfy the compiler.
		throw (T) thrown;
	}
}
