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

    /** String id, English label, German label. Ids not listed are written as empty strings. */
    static final String[][] TEXTS = {
        {"0", "Loading", "Laden"},
        {"1", "Press fire", "Feuer dr\u00fccken"},
        {"5", "Yes", "Ja"},
        {"6", "No", "Nein"},
        {"8", "Back", "Zur\u00fcck"},
        {"9", "Clear", "L\u00f6schen"},
        {"10", "OK", "OK"},
        {"18", "v", "v"},
        {"19", "^", "^"},
        {"65670", "Language", "Sprache"},
    };

    /** Characters of the bitmap font; a character not listed advances by the space width. */
    static final String GLYPHS;

    static {
        StringBuffer sb = new StringBuffer();
        for (char c = 33; c < 127; c++) {
            sb.append(c);
        }
        GLYPHS = sb.append("\u00c4\u00d6\u00dc\u00e4\u00f6\u00fc\u00df").toString();
    }

    public static void main(String[] args) throws IOException {
        picture("/iplay.png", 128, 128, 0x3060c0);
        picture("/splash.png", 128, 128, 0x40a040);
        languages("/langs.utf8");
        for (int i = 0; i < LANGUAGES.length; i++) {
            texts("/text_" + LANGUAGES[i][1] + ".utf8", i + 1);
        }
        font("/fontMedium", new Font(Font.SANS_SERIF, Font.PLAIN, 12));
    }

    static DataOutputStream open(String name) throws IOException {
        return new DataOutputStream(new FileOutputStream(new File(DIR + name)));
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
            int index = id & 0xffff;
            int first = 0;
            for (int b = 0; b < id >>> 16; b++) {
                first += BANKS[b];
            }
            if (index < first || index >= first + BANKS[id >>> 16]) {
                throw new IllegalStateException("id " + id + " is outside its bank");
            }
            strings[index] = TEXTS[i][column];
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
}
