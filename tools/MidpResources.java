import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Writes the MIDP 2.0 program's resources into src/main/resources, in the formats its readers
 * take (big-endian, as DataOutputStream writes them). Run from the repository root:
 * java tools/MidpResources.java
 */
public class MidpResources {

    static final String DIR = "src/main/resources";

    /** Display name and code of each language, in the order of the language list. */
    static final String[][] LANGUAGES = {
        {"English", "en"},
        {"Deutsch", "de"},
    };

    /** Sizes of the three text banks; a string id is bank << 16 | its index in the whole file. */
    static final int[] BANKS = {128, 59, 366};

    /**
     * String id, English label, German label, and for a numbered run the count: its ids follow
     * one another and '#' counts from 1. Ids not listed are written as empty strings.
     */
    static final String[][] TEXTS = {
        {"0", "Loading", "Laden"},
        {"1", "Press fire", "Feuer dr\u00fccken"},
        {"2", "Sound", "Ton"},
        {"3", "Sound on?", "Ton an?"},
        {"4", "Welcome", "Willkommen"},
        {"5", "Yes", "Ja"},
        {"6", "No", "Nein"},
        {"8", "Back", "Zur\u00fcck"},
        {"9", "<", "<"},
        {"10", "OK", "OK"},
        {"11", "Menu", "Men\u00fc"},
        {"13", "Continue", "Weiter"},
        {"18", "v", "v"},
        {"19", "^", "^"},
        {"20", "Done", "Fertig"},
        {"21", "Sound: on", "Ton: an"},
        {"22", "Sound: off", "Ton: aus"},
        {"23", "Paused", "Pause"},
        {"24", "Resume", "Weiter spielen"},
        {"25", "Options", "Optionen"},
        {"26", "Help", "Hilfe"},
        {"27", "Quit", "Beenden"},
        {"28", "Quit to the menu?", "Zur\u00fcck zum Men\u00fc?"},
        {"29", "Scene list", "Szenenliste"},
        {"30", "Find the objects on the list before the time runs out.",
            "Finde die Dinge auf der Liste, bevor die Zeit abl\u00e4uft."},
        {"31", "Arrows: move. Fire: pick. Left key: hint. Right key: pause.",
            "Pfeile: bewegen. Feuer: w\u00e4hlen. Linke Taste: Tipp. Rechte Taste: Pause."},
        {"33", "Quick play", "Schnellspiel"},
        {"34", "Pick a scene", "W\u00e4hle eine Szene"},
        {"35", "Note", "Hinweis"},
        {"36", "Next", "Weiter"},
        {"37", "Find the objects", "Finde die Dinge"},
        {"38", "Spot the differences", "Finde die Unterschiede"},
        {"39", "Award #", "Preis #", "21"},
        {"60", "Award # won", "Preis # gewonnen", "21"},
        {"85", "Chapter #", "Kapitel #", "3"},
        {"102", "Story complete", "Geschichte fertig"},
        {"103", "Hint", "Tipp"},
        {"105", "Scene results", "Szene"},
        {"108", "Scene failed", "Szene verloren"},
        {"109", "Found:", "Gefunden:"},
        {"110", "Chapter results", "Kapitel"},
        {"111", "Bonus:", "Bonus:"},
        {"112", "Score:", "Punkte:"},
        {"113", "Rating:", "Wertung:"},
        {"114", "Hints left:", "Tipps \u00fcbrig:"},
        {"115", "Time:", "Zeit:"},
        {"116", "Objects:", "Dinge:"},
        {"117", "Found", "Gefunden"},
        {"118", "Tip #", "Hinweis #", "5"},
        {"65664", "Main menu", "Hauptmen\u00fc"},
        {"65665", "New game", "Neues Spiel"},
        {"65666", "About", "\u00dcber"},
        {"65667", "More games", "Mehr Spiele"},
        {"65668", "Exit", "Ende"},
        {"65669", "Enter your name", "Dein Name"},
        {"65670", "Language", "Sprache"},
        {"65671", "$0 $1 $2", "$0 $1 $2"},
        {"65672", "Start a new game? Saved progress is lost.", "Neues Spiel? Der Spielstand geht verloren."},
        {"65673", "The settings could not be saved.", "Die Einstellungen wurden nicht gespeichert."},
        {"65674", "Open the games catalog? The game closes.", "Spielekatalog \u00f6ffnen? Das Spiel endet."},
        {"65675", "Quit the game?", "Spiel beenden?"},
        {"65676", "Choose a mode", "W\u00e4hle eine Art"},
        {"65677", "Timed", "Mit Zeit"},
        {"65678", "Untimed", "Ohne Zeit"},
        {"65679", "High scores", "Bestenliste"},
        {"65707", "$0. $1 $2", "$0. $1 $2"},
        {"131259", "Left:", "\u00dcbrig:"},
        {"131260", "Completed", "Geschafft"},
        {"131261", "Time:", "Zeit:"},
        {"131262", "Items:", "Dinge:"},
        {"131264", "Scene complete", "Szene geschafft"},
        {"131266", "Chapter complete", "Kapitel geschafft"},
        {"131267", "Difference scene", "Unterschied-Szene"},
        {"131268", "Chapter # begins", "Kapitel # beginnt", "3"},
        {"131271", "Chapter # done", "Kapitel # fertig", "3"},
        {"131274", "Special scene", "Besondere Szene"},
        {"131275", "Special scene ahead", "Besondere Szene voraus"},
        {"131276", "Place #", "Ort #", "10"},
        {"131624", "End the level?", "Level beenden?"},
    };

    /**
     * Screen templates of /MainMenuGraph.twe, from template 1 on. A node is {type, id, flags,
     * action, left soft key mode, its text id, right soft key mode, its text id, then: for a
     * container (2) its layout mode and the rows of its children; for a text (3) its text id and
     * anchor; for a text with an entry field (25) its text id, anchor and 1 for digits only; for
     * an image (4) its anchor}. Row 0 is the root. Flags: 1 shown, 2 focusable (a container:
     * searched for focus), 4 run each frame, 8 focus marks, 32 clear of the soft key row, 64 focus
     * wraps. An image with id 1 fills the background, id 0 shows the splash picture. A soft key
     * mode n > 0 opens template n, -1 runs the node's command, -2 acts as fire, -5 scrolls a page.
     * A null template is one no code opens.
     */
    static final int[][][] MAIN_MENU = {
        // 1: the sound question; yes and no must sit at offsets 178 and 207
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 0, 0, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 2, 3},
            {2, 242, 67, 0, -2, 10, 0, 0, 2, 5, 6, 7},
            {3, 241, 1, 0, 0, 0, 0, 0, 3, 3},
            {3, 7, 11, -1, 0, 0, 0, 0, 5, 3},
            {3, 7, 11, -1, 0, 0, 0, 0, 6, 3},
        },
        // 2: the title when the canvas was hidden (checkBonus); fire goes back to the title
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {3, 242, 3, 3, 0, 0, 0, 0, 1, 3},
        },
        // 3: the title, the splash picture tiled over the screen; the root (id 15) blinks the
        // node at offset 87
        {
            {2, 15, 7, 0, 0, 0, 0, 0, 1, 1, 2, 3},
            {4, 0, 1, 0, 0, 0, 0, 0, 3 | 256 | 512},
            {3, 241, 1, 0, 0, 0, 0, 0, 4, 17},
            {3, 242, 3, 5, 0, 0, 0, 0, 1, 33},
        },
        // 4: quick play, the two kinds of scene (opcodes 22, 23); back to the main menu
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 5, 8, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 33, 3},
            {2, 242, 67, 0, -2, 10, 0, 0, 2, 5, 6},
            {3, 22, 11, -1, 0, 0, 0, 0, 37, 3},
            {3, 23, 11, -1, 0, 0, 0, 0, 38, 3},
        },
        // 5: the main menu; its title is opcode 8 (text 65664)
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 10, 65668, 3, 3, 4},
            {3, 8, 33, 0, 0, 0, 0, 0, 65664, 3},
            {2, 242, 67, 0, -2, 10, 0, 0, 2, 5, 6, 7, 12, 8, 9, 10, 11},
            {3, 28, 11, -1, 0, 0, 0, 0, 13, 3},
            {3, 30, 11, -1, 0, 0, 0, 0, 65665, 3},
            {3, -32, 11, -1, 0, 0, 0, 0, 25, 3},
            {3, 242, 11, 7, 0, 0, 0, 0, 26, 3},
            {3, 242, 11, 9, 0, 0, 0, 0, 65666, 3},
            {3, 33, 11, -1, 0, 0, 0, 0, 65667, 3},
            {3, 242, 11, 10, 0, 0, 0, 0, 65668, 3},
            {3, 242, 11, 26, 0, 0, 0, 0, 65679, 3},
        },
        // 6: the kind of story, timed (opcode 41) or untimed (42)
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 5, 8, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 65676, 3},
            {2, 242, 67, 0, -2, 10, 0, 0, 2, 5, 6},
            {3, 41, 11, -1, 0, 0, 0, 0, 65677, 3},
            {3, 42, 11, -1, 0, 0, 0, 0, 65678, 3},
        },
        // 7, 8: the help pages; the left key scrolls a text that does not fit, else turns the page
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 8, 36, 5, 8, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 26, 3},
            {3, 242, 3, 0, -5, 36, 0, 0, 30, 3},
        },
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 7, 36, 5, 8, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 26, 3},
            {3, 242, 3, 0, -5, 36, 0, 0, 31, 3},
        },
        // 9: about, opcode 197 (name, version and vendor); fire or back returns
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 5, 8, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 65666, 3},
            {3, 197, 3, 5, 0, 0, 0, 0, 65671, 3},
        },
        // 10: exit, command 201 on the left key
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 0, 0, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 65668, 3},
            {3, 201, 3, 0, -1, 5, 5, 6, 65675, 3},
        },
        null, null, null, null, null, null, null, null, null, null, null,
        // 22: options, sound (opcode 136) and language (135)
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 5, 8, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 25, 3},
            {2, 242, 67, 0, -2, 10, 0, 0, 2, 5, 6},
            {3, 136, 11, -1, 0, 0, 0, 0, 21, 3},
            {3, 135, 11, -1, 0, 0, 0, 0, 65670, 3},
        },
        null,
        // 24: more games, command 143 on both keys
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 0, 0, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 65667, 3},
            {3, 143, 3, 0, -1, 5, -1, 6, 65674, 3},
        },
        null,
        // 26: the high-score table, ten rows of opcode 2 (rank, name and score of the row's
        // index); back to the main menu
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 5, 8, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 65679, 3},
            {2, 242, 3, 0, 0, 0, 0, 0, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14},
            {3, 2, 1, 0, 0, 0, 0, 0, 65707, 3},
            {3, 2, 1, 0, 0, 0, 0, 0, 65707, 3},
            {3, 2, 1, 0, 0, 0, 0, 0, 65707, 3},
            {3, 2, 1, 0, 0, 0, 0, 0, 65707, 3},
            {3, 2, 1, 0, 0, 0, 0, 0, 65707, 3},
            {3, 2, 1, 0, 0, 0, 0, 0, 65707, 3},
            {3, 2, 1, 0, 0, 0, 0, 0, 65707, 3},
            {3, 2, 1, 0, 0, 0, 0, 0, 65707, 3},
            {3, 2, 1, 0, 0, 0, 0, 0, 65707, 3},
            {3, 2, 1, 0, 0, 0, 0, 0, 65707, 3},
        },
        null, null, null, null, null, null, null, null, null, null,
        // 37: a new game over a saved one, command 204 on the left key
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 0, 0, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 65665, 3},
            {3, 204, 3, 0, -1, 5, 5, 6, 65672, 3},
        },
        // 38: the name entry (opcode 209), a text with an entry field of letters
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 5, 8, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 65669, 3},
            {25, 209, 3, 0, 0, 0, 0, 0, 65669, 3, 0},
        },
        // 39: the settings were not saved; on to the title
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 0, 0, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 35, 3},
            {3, 242, 3, 3, 3, 10, 0, 0, 65673, 3},
        },
    };

    /**
     * Screen templates of /PauseMenuGraph.twe, from template 40 on, in the form of MAIN_MENU. The
     * scene list (opcode 218) is the entry at offset 180.
     */
    static final int[][][] PAUSE_MENU = {
        // 40: the pause menu; the right key resumes (command 216)
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 0, 0, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 23, 3},
            {2, 216, 67, 0, -2, 10, -1, 24, 2, 5, 6, 7, 8, 9},
            {3, 217, 11, -1, 0, 0, 0, 0, 24, 3},
            {3, 218, 11, -1, 0, 0, 0, 0, 29, 3},
            {3, 242, 11, 41, 0, 0, 0, 0, 25, 3},
            {3, 242, 11, 42, 0, 0, 0, 0, 26, 3},
            {3, 242, 11, 43, 0, 0, 0, 0, 27, 3},
        },
        // 41: options in play, sound (opcode 219)
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 40, 8, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 25, 3},
            {2, 242, 67, 0, -2, 10, 0, 0, 2, 5},
            {3, 219, 11, -1, 0, 0, 0, 0, 21, 3},
        },
        // 42, 44: the help pages
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 44, 36, 40, 8, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 26, 3},
            {3, 242, 3, 0, -5, 36, 0, 0, 30, 3},
        },
        // 43: quit to the main menu, command 222 on the left key
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 0, 0, 0, 0, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 27, 3},
            {3, 222, 3, 0, -1, 5, 40, 6, 28, 3},
        },
        {
            {2, 239, 3, 0, 0, 0, 0, 0, 1, 1, 2},
            {4, 1, 1, 0, 0, 0, 0, 0, 3},
            {2, 240, 35, 0, 42, 36, 40, 8, 3, 3, 4},
            {3, 241, 33, 0, 0, 0, 0, 0, 26, 3},
            {3, 242, 3, 0, -5, 36, 0, 0, 31, 3},
        },
    };

    /**
     * Characters of the bitmap font, with the arrow the scene list draws on the right; a character
     * not listed advances by the space width.
     */
    static final String GLYPHS;

    static {
        StringBuffer sb = new StringBuffer();
        for (char c = 33; c < 127; c++) {
            sb.append(c);
        }
        GLYPHS = sb.append("\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df\u2192").toString();
    }

    public static void main(String[] args) throws IOException {
        picture("/iplay.png", 128, 128, 0x3060c0);
        picture("/splash.png", 128, 128, 0x40a040);
        silence("/theme.mid");
        languages("/langs.utf8");
        for (int i = 0; i < LANGUAGES.length; i++) {
            texts("/text_" + LANGUAGES[i][1] + ".utf8", i + 1);
        }
        font("/fontMedium", new Font(Font.SANS_SERIF, Font.PLAIN, 12));
        screens("/MainMenuGraph.twe", 1, MAIN_MENU);
        screens("/PauseMenuGraph.twe", 40, PAUSE_MENU);
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(DIR + name)));
    }

    /** The menu music: a MIDI file with one empty track. */
    static void silence(String name) throws IOException {
        DataOutputStream out = open(name);
        out.writeBytes("MThd");
        out.writeInt(6);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(96);
        out.writeBytes("MTrk");
        out.writeInt(4);
        out.writeInt(0x00ff2f00);
        out.close();
    }

    /** A blank placeholder: one flat colour. */
    static void picture(String name, int w, int h, int rgb) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ImageIO.write(image, "png", new File(DIR + name));
    }

    /** short 2 * count, then per language its UTF name and UTF code. */
    static void languages(String name) throws IOException {
        DataOutputStream out = open(name);
        out.writeShort(2 * LANGUAGES.length);
        for (int i = 0; i < LANGUAGES.length; i++) {
            out.writeUTF(LANGUAGES[i][0]);
            out.writeUTF(LANGUAGES[i][1]);
        }
        out.close();
    }

    /** byte bank count, short size of each bank, then every string of the file as UTF. */
    static void texts(String name, int column) throws IOException {
        int total = 0;
        for (int b = 0; b < BANKS.length; b++) {
            total += BANKS[b];
        }
        String[] strings = new String[total];
        for (int i = 0; i < total; i++) {
            strings[i] = "";
        }
        for (int i = 0; i < TEXTS.length; i++) {
            int id = Integer.parseInt(TEXTS[i][0]);
            int count = TEXTS[i].length > 3 ? Integer.parseInt(TEXTS[i][3]) : 1;
            int first = 0;
            for (int b = 0; b < id >>> 16; b++) {
                first += BANKS[b];
            }
            for (int n = 0; n < count; n++) {
                int index = (id & 0xffff) + n;
                if (index < first || index >= first + BANKS[id >>> 16]) {
                    throw new IllegalStateException("id " + (id + n) + " is outside its bank");
                }
                strings[index] = TEXTS[i][column].replace("#", String.valueOf(n + 1));
            }
        }
        DataOutputStream out = open(name);
        out.writeByte(BANKS.length);
        for (int b = 0; b < BANKS.length; b++) {
            out.writeShort(BANKS[b]);
        }
        for (int i = 0; i < total; i++) {
            out.writeUTF(strings[i]);
        }
        out.close();
    }

    /**
     * The toolkit's bitmap font: name.font holds byte 0, glyph height, baseline, space width,
     * signed spacing, the glyphs as UTF and one width byte per glyph; name.png holds the glyphs
     * left to right in one row, drawn in black from a system font.
     */
    static void font(String name, Font awtFont) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = probe.createGraphics();
        FontMetrics fm = pg.getFontMetrics(awtFont);
        pg.dispose();
        int width = 0;
        for (int i = 0; i < GLYPHS.length(); i++) {
            width += fm.charWidth(GLYPHS.charAt(i));
        }
        BufferedImage image = new BufferedImage(width, fm.getHeight(), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(awtFont);
        g.setColor(Color.BLACK);
        DataOutputStream out = open(name + ".font");
        out.writeByte(0);
        out.writeByte(fm.getHeight());
        out.writeByte(fm.getAscent());
        out.writeByte(fm.charWidth(' '));
        out.writeByte(0);
        out.writeUTF(GLYPHS);
        int x = 0;
        for (int i = 0; i < GLYPHS.length(); i++) {
            char c = GLYPHS.charAt(i);
            g.drawString(String.valueOf(c), x, fm.getAscent());
            out.writeByte(fm.charWidth(c));
            x += fm.charWidth(c);
        }
        out.close();
        g.dispose();
        ImageIO.write(image, "png", new File(DIR + name + ".png"));
    }

    static int size(int[] node) {
        return node[0] == 2 ? 29 + node.length - 9 : node[0] == 3 ? 29 : node[0] == 25 ? 32 : 26;
    }

    /** A template no code opens: a root with no children. */
    static final int[][] UNUSED = {
        {2, 239, 1, 0, 0, 0, 0, 0, 1},
    };

    /**
     * byte first template id, byte template count; per template a short (not read), its length in
     * shorts and its nodes: short type, short id, byte flags, byte action, per soft key a byte
     * mode and an int text id unless the mode is 0 or -3, then the part of the type.
     */
    static void screens(String name, int first, int[][][] templates) throws IOException {
        DataOutputStream out = open(name);
        out.writeByte(first);
        out.writeByte(templates.length);
        for (int t = 0; t < templates.length; t++) {
            int[][] nodes = templates[t] != null ? templates[t] : UNUSED;
            int[] offsets = new int[nodes.length + 1];
            for (int n = 0; n < nodes.length; n++) {
                offsets[n + 1] = offsets[n] + size(nodes[n]);
            }
            out.writeShort(0);
            out.writeShort(offsets[nodes.length]);
            for (int n = 0; n < nodes.length; n++) {
                int[] node = nodes[n];
                out.writeShort(node[0]);
                out.writeShort(node[1]);
                out.writeByte(node[2]);
                out.writeByte(node[3]);
                for (int k = 4; k < 8; k += 2) {
                    out.writeByte(node[k]);
                    if (node[k] != 0 && node[k] != -3) {
                        out.writeInt(node[k + 1]);
                    }
                }
                if (node[0] == 2) {
                    out.writeByte(node[8]);
                    out.writeByte(node.length - 9);
                    for (int c = 9; c < node.length; c++) {
                        out.writeShort(offsets[node[c]]);
                    }
                } else if (node[0] == 3 || node[0] == 25) {
                    out.writeInt(node[8]);
                    out.writeShort(node[9]);
                    if (node[0] == 25) {
                        out.writeByte(node[10]);
                    }
                } else {
                    out.writeByte(node[8]);
                    out.writeByte(node[8] >> 8);
                }
            }
        }
        out.close();
    }
}
