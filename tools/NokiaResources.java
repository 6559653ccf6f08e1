/*
 * Generates the Nokia program's text tables, placeholder pictures and ring tones under
 * src/main/resources. main first checks the four text lists' lengths, then writes each list with
 * strings, each picture with png and each tone with ott, all through paths relative to the working
 * directory. ott builds a bit stream with put, which shares the static acc, bits and bytes with
 * it. ott resets that state before each tone, so put is only meant to be called from inside ott.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the Nokia program's (com.ixtatec.media) resources into src/main/resources, in the
 * formats its readers take. Run from the repository root: java tools/NokiaResources.java
 * - /shared_XX.utf8, /menu_XX.utf8: short count, then that many writeUTF strings (loadStrings);
 * - pictures: blank placeholders, one flat colour each;
 * - sounds: small Smart Messaging ring tones (OTT), the bytes handed to Sound(data, 1).
 * /langs.utf8, /iplay.png and /splash.png are shipped by the other generator.
 */
public class NokiaResources {

    /**
     * Relative to the working directory. Resource names begin with "/", so OUT + name gives a path
     * such as src/main/resources/menus.ott.
     */
    static final String OUT = "src/main/resources";

    // shared_: soft keys, yes/no, pause menu, options (index = the code's index; "" = not used)
    static final String[] SHARED_EN = {
        "Loading...", "Resume", "Levels", "Quit", "Quit to the main menu?", "Paused", "", "",
        "Yes", "No", "OK", "Back", "Exit", "Delete", "Select", "Menu", "Menu", "Help", "",
        "Sound: on", "Sound: off", "List", "Hints", "Reset", "Press 5 to start", "", "...",
        // 27-42: tips shown once in play (layoutText: award id 28-42)
        "", "Quick misses cost time.", "Find the listed items: arrows move, 5 taps.", "Misses in a row cost time.",
        "Left soft key turns the list. Hints are in the pause menu.", "Find the marked places: 5 taps.", "A place found!", "Look closely before you tap.",
        "Turn two cards to find a pair. The * card is a joker.", "A pair found!",
        "All pairs found: pick a card to keep.", "This card is yours.", "This card is yours.", "This card is yours.", "", ""};
    /**
     * Must keep SHARED_EN's length and order, because the reader looks a text up by index and the
     * same index must hold the same text in German.
     */
    static final String[] SHARED_DE = {
        "Lade...", "Weiter", "Level", "Beenden", "Zum Hauptmen\u00fc?", "Pause", "", "",
        "Ja", "Nein", "OK", "Zur\u00fcck", "Ende", "L\u00f6schen", "W\u00e4hlen", "Men\u00fc", "Men\u00fc", "Hilfe", "",
        "Ton: an", "Ton: aus", "Liste", "Tipps", "Zur\u00fccksetzen", "5 dr\u00fccken", "", "...",
        "", "Schnelle Fehlgriffe kosten Zeit.", "Finde die Dinge der Liste: Pfeile bewegen, 5 tippt.", "Fehlgriffe in Folge kosten Zeit.",
        "Linke Taste bl\u00e4ttert die Liste. Tipps gibt es im Pausenmen\u00fc.", "Finde die markierten Stellen: 5 tippt.", "Eine Stelle gefunden!", "Schau genau hin, bevor du tippst.",
        "Decke zwei Karten auf und finde ein Paar. Die Karte * ist ein Joker.", "Ein Paar gefunden!",
        "Alle Paare gefunden: w\u00e4hle eine Karte.", "Diese Karte geh\u00f6rt dir.", "Diese Karte geh\u00f6rt dir.", "Diese Karte geh\u00f6rt dir.", "", ""};

    // menu_: pages, help topics, story pages of the level script (16, 26, 30-32, 36), result
    // labels, awards (56-87), awards help (90-91)
    static final String[] MENU_EN = {
        "Goal", "Play the levels of each part before the time runs out.",
        "Find items", "Find the listed items in the picture. A miss costs time.",
        "Spot round", "Find the places that differ.",
        "Card round", "Turn two cards at a time to find the pairs.",
        "Keys", "", "Arrows or 1-9 move, 5 or fire taps, left soft key: turns the list of wanted items, right soft key: menu (with the hints).",
        "", "About", "$0\nVersion $1\n$2", "Continue", "New game", "Part 1 begins.", "Options", "Sound on?",
        "Go to the main menu?", "Menu", "Your name", "Your progress will be lost. Go on?",
        "High scores", "Language", "Main menu", "Next round",
        "Progress cannot be saved: not enough memory.", "Exit the game?", "Story",
        "Part 1 is done.", "Part 2 is done. The end.", "Spot round 1", "Part", "Level 2", "Level 1",
        "Spot round 2", "Count", "Time", "Score", "Find",
        "Try again", "Time is up", "Level done", "Well done", "Level done", "Level done",
        "All items found", "Spot round over", "All pairs found",
        "Hints left", "Left", "Found", "Missed", "Time bonus", "Total time",
        "Award 1", "Earned in play.", "Award 2", "Earned in play.", "Award 3", "Earned in play.",
        "Award 4", "Earned in play.", "", "", "Award 5", "Earned in play.", "Award 7", "Earned in play.",
        "", "", "", "", "", "", "", "", "", "", "Award 8", "Earned in play.", "", "",
        "Award 6", "Earned in play.", "Award 9", "Earned in play.", "", "",
        "Awards are earned in play. A check mark shows the ones you have.", "Awards", "New award!",
        "", "Score"};
    /**
     * Index-aligned with MENU_EN in the same way; a missing or extra entry shifts every later
     * text.
     */
    static final String[] MENU_DE = {
        "Ziel", "Spiele die Level jedes Teils, bevor die Zeit abl\u00e4uft.",
        "Suchen", "Finde die Dinge der Liste im Bild. Ein Fehlgriff kostet Zeit.",
        "Unterschiede", "Finde die Stellen, die sich unterscheiden.",
        "Karten", "Decke je zwei Karten auf und finde die Paare.",
        "Tasten", "", "Pfeile oder 1-9 bewegen, 5 oder Feuer tippt, linke Taste: bl\u00e4ttert die Liste der gesuchten Dinge weiter, rechte Taste: Men\u00fc (mit den Tipps).",
        "", "Info", "$0\nVersion $1\n$2", "Fortsetzen", "Neues Spiel", "Teil 1 beginnt.", "Optionen", "Ton an?",
        "Zum Hauptmen\u00fc?", "Men\u00fc", "Dein Name", "Der Spielstand geht verloren. Weiter?",
        "Bestenliste", "Sprache", "Hauptmen\u00fc", "N\u00e4chste Runde",
        "Spielstand kann nicht gespeichert werden: zu wenig Speicher.", "Spiel beenden?", "Geschichte",
        "Teil 1 ist geschafft.", "Teil 2 ist geschafft. Ende.", "Unterschiede 1", "Teil", "Level 2", "Level 1",
        "Unterschiede 2", "Anzahl", "Zeit", "Punkte", "Finde",
        "Nochmal", "Zeit ist um", "Level geschafft", "Gut gemacht", "Level geschafft", "Level geschafft",
        "Alles gefunden", "Unterschiede: Runde vorbei", "Alle Paare gefunden",
        "Tipps \u00fcbrig", "\u00dcbrig", "Gefunden", "Verfehlt", "Zeitbonus", "Gesamtzeit",
        "Preis 1", "Im Spiel verdient.", "Preis 2", "Im Spiel verdient.", "Preis 3", "Im Spiel verdient.",
        "Preis 4", "Im Spiel verdient.", "", "", "Preis 5", "Im Spiel verdient.", "Preis 7", "Im Spiel verdient.",
        "", "", "", "", "", "", "", "", "", "", "Preis 8", "Im Spiel verdient.", "", "",
        "Preis 6", "Im Spiel verdient.", "Preis 9", "Im Spiel verdient.", "", "",
        "Preise gibt es im Spiel. Ein Haken zeigt die, die du hast.", "Preise", "Neuer Preis!",
        "", "Punkte"};

    public static void main(String[] args) throws IOException {
        // Stops before any file is written if a list has lost or gained an entry, since a shifted
        // list would still load but show the wrong texts.
        if (MENU_EN.length != 95 || MENU_DE.length != 95 || SHARED_EN.length != 43 || SHARED_DE.length != 43) {
            throw new IllegalStateException("text lists are 43 and 95 long");
        }
        strings("/shared_en.utf8", SHARED_EN);
        strings("/shared_de.utf8", SHARED_DE);
        strings("/menu_en.utf8", MENU_EN);
        strings("/menu_de.utf8", MENU_DE);
        // soft keys fit the soft key bar (font height + 2); arrows and marks sit beside list rows
        png("/menupossk.png", 10, 10, 0x00a000);
        png("/menunegsk.png", 10, 10, 0xc00000);
        png("/backarrow.png", 10, 10, 0xc00000);
        // Vertical arrows are 7 wide and 4 high; horizontal ones swap those sizes.
        png("/arrowup.png", 7, 4, 0x404040);
        png("/arrowdown.png", 7, 4, 0x404040);
        png("/arrowleft.png", 4, 7, 0x404040);
        png("/arrowright.png", 4, 7, 0x404040);
        png("/check.png", 8, 8, 0x00a000);
        png("/awardcheck.png", 8, 8, 0x00a000);
        // note = 1 (C) .. 12 (B), 0 = pause; duration 0 (whole) .. 5 (1/32)
        ott("/menus.ott", new int[] {1, 3, 5, 3, 8, 3, 0, 3, 8, 2});
        // Pairs of note and duration as the comment above describes: E, D, C, D as eighths, then E
        // as a quarter.
        ott("/ingame.ott", new int[] {5, 3, 3, 3, 1, 3, 3, 3, 5, 2});
        // Two sixteenths, G then C. Two notes give 104 bits before padding, so no pad bits are
        // needed and the file is 14 bytes.
        ott("/collect.ott", new int[] {8, 4, 1, 4});
    }

    static DataOutputStream open(String name) throws IOException {
        // FileOutputStream does not create src/main/resources, so the directory must already exist
        // or this throws FileNotFoundException. Callers close the stream.
        return new DataOutputStream(new FileOutputStream(new File(OUT + name)));
    }

    static void strings(String name, String[] texts) throws IOException {
        DataOutputStream out = open(name);
        // The count is written as a 16-bit short, then each text via writeUTF: a two-byte length
        // and modified UTF-8. An empty text is two zero bytes, and each umlaut takes two bytes.
        out.writeShort(texts.length);
        for (int i = 0; i < texts.length; i++) {
            out.writeUTF(texts[i]);
        }
        out.close();
    }

    static void png(String name, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        // Fills every pixel with rgb; TYPE_INT_RGB has no alpha channel, so the picture is opaque.
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ImageIO.write(image, "png", new File(OUT + name));
    }

    // Smart Messaging ring tone: 2 commands (ringing tone programming, basic song with no
    // title and one pattern: tempo, volume, scale, style, then the notes), command end.
    static int acc, bits;
    /**
     * acc holds the bits of the byte not yet full, bits counts every bit put so far, and bytes
     * receives each full byte. ott replaces or resets all three before a tone.
     */
    static ByteArrayOutputStream bytes;

    static void ott(String name, int[] notes) throws IOException {
        bytes = new ByteArrayOutputStream();
        acc = bits = 0;
        // Command count of 2, then the 7-bit ringing tone programming part and a zero bit, which
        // together fill the second byte.
        put(2, 8);
        put(0x25, 7); put(0, 1);
        // Sound part, song type 1 and a 4-bit title length of 0, which is the basic song with no
        // title.
        put(0x1d, 7); put(1, 3); put(0, 4);
        put(1, 8);
        // Pattern header with ids and loop 0. The instruction count is the four settings below
        // plus one per note; for example, menus.ott's 10 ints give 4 + 5 = 9. notes must have an
        // even length, and only up to 251 notes fit in 8 bits.
        put(0, 3); put(0, 2); put(0, 4); put(4 + notes.length / 2, 8);
        // Tempo, volume, scale and style, each a 3-bit id followed by its value in 5, 4, 2 and 2
        // bits.
        put(5, 3); put(14, 5);
        put(6, 3); put(10, 4);
        put(3, 3); put(1, 2);
        put(4, 3); put(0, 2);
        for (int i = 0; i < notes.length; i += 2) {
            // One note: id 2, the note 0-12 in 4 bits, the duration 0-5 in 3 bits and a zero 2-bit
            // specifier, 12 bits in all.
            put(2, 3); put(notes[i], 4); put(notes[i + 1], 3); put(0, 2);
        }
        // Pads with zero bits to the next byte boundary; the outer % 8 makes the pad 0 when the
        // stream is already aligned. For menus.ott, 80 header bits plus 5 × 12 note bits make 140,
        // so 4 pad bits give 18 bytes.
        put(0, (8 - bits % 8) % 8);
        // Command end, a zero byte written after the padding so it stays byte aligned; menus.ott
        // ends at 19 bytes.
        put(0, 8);
        DataOutputStream out = open(name);
        out.write(bytes.toByteArray());
        out.close();
    }

    static void put(int value, int n) {
        // Writes the n low bits of value, most significant first. Higher bits are dropped, so a
        // value too large for n bits loses its top.
        for (int i = n - 1; i >= 0; i--) {
            acc = acc << 1 | value >> i & 1;
            // Every eighth bit flushes acc as one byte, and bytes.write keeps only its low 8 bits.
            // Bits not yet flushed wait in acc until padding completes the byte.
            if (++bits % 8 == 0) {
                bytes.write(acc);
                acc = 0;
            }
        }
    }
}
