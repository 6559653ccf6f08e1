package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BoundedInputStream
        extends InputStream {
    private int position;
    private int limit;
    private InputStream source;

    public BoundedInputStream(InputStream source, int offset, int limit)
            throws IOException {
        this.limit = limit;
        this.source = source;
        int n = offset;
        while (n > 0) {
            long skipped = source.skip(n);
            // skip may pass nothing; a byte is then read, and the end of the stream is an error
            if (skipped <= 0) {
                if (source.read() < 0) {
                    throw new EOFException();
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }

    public static InputStream openResource(Class cl, String pathToResource) {
        cl.getClass();
        String fileName;
        String prefix;
        if (pathToResource.length() != 0) {
            if (pathToResource.charAt(0) != '/') {
                String className = cl.getName();
                pathToResource = "/".concat(className
                        .substring(0, className.lastIndexOf('.') + 1)
                        .replace('.', '/'))
                        .concat(pathToResource);
            }
            pathToResource = pathToResource
                    .replace('\\', '/');
            do {
                int i = pathToResource.indexOf("/./");
                if (i == -1) {
                    break;
                }
                pathToResource = pathToResource
                        .substring(0, i)
                        .concat(pathToResource
                                .substring(i + 2));
            } while (true);
            do {
                int j = pathToResource.indexOf("/../");
                if (j == -1) {
                    break;
                }
                if (j == 0) {
                    return null;
                }
                prefix = pathToResource
                        .substring(0, j);
                pathToResource = prefix
                        .substring(0, prefix.lastIndexOf('/'))
                        .concat(pathToResource
                                .substring(j + 3));
            } while (true);
        }
        // Look the normalized path up in the packed resource table
        int length = pathToResource.length();
        int i = 0;
        do {
            i = "\0/MainMenuGraph.twe\1\0\0/PauseMenuGraph.twe\1\0\0/fontMedium.font\1\0\0/fontMedium.png\1\0\0/iplay.png\1\0\0/langs.utf8\1\0\0/splash.png\1\0\0/text_de.utf8\1\0\0/text_en.utf8\1\0\0/theme.mid\1\0\0/chapter1.mid\1\0\0/combineitems.mid\1\0\0/cursor.uspac\1\0\0/cursoranim.png\1\0\0/location0.png\1\0\0/location1.png\1\0\0/location2.png\1\0\0/location3.png\1\0\0/location4.png\1\0\0/location5.png\1\0\0/location6.png\1\0\0/location7.png\1\0\0/scene1.uspac\1\0\0/scene1Obj1.png\1\0\0/scene1Obj2.png\1\0\0/scene1Obj3.png\1\0\0/scene1bkg.png\1\0\0/scene2.uspac\1\0\0/scene2bkg.png\1\0\0/scene2obj1.png\1\0\0/scene2obj2.png\1\0\0/scene3.uspac\1\0\0/scene3Obj1.png\1\0\0/scene3Obj2.png\1\0\0/scene3bkg.png\1\0\0/scene3obj5.png\1\0\0/scene3obj6.png\1\0\0/scene4.uspac\1\0\0/scene4bkg.png\1\0\0/scene4obj1.png\1\0\0/scene4obj2.png\1\0\0/scene5.uspac\1\0\0/scene5Ob1.png\1\0\0/scene5Obj2.png\1\0\0/scene5Obj3.png\1\0\0/scene5bkg.png\1\0\0/scene5obj4.png\1\0\0/scene6.uspac\1\0\0/scene6bkg.png\1\0\0/scene6obj1.png\1\0\0/scene6obj2.png\1\0\0/scene7.uspac\1\0\0/scene7Obj1.png\1\0\0/scene7Obj2.png\1\0\0/scene7Obj3.png\1\0\0/scene7Obj4.png\1\0\0/scene7bkg.png\1\0\0/scene8.uspac\1\0\0/scene8bkg.png\1\0\0/scene8obj1.png\1\0\0/scene8obj2.png\1\0\0/scene9.uspac\1\0\0/scene9Obj1.png\1\0\0/scene9Obj2.png\1\0\0/scene9Obj3.png\1\0"
                    .indexOf(pathToResource, i + 1);
            if (i == -1) {
                break;
            }
            if ("\0/MainMenuGraph.twe\1\0\0/PauseMenuGraph.twe\1\0\0/fontMedium.font\1\0\0/fontMedium.png\1\0\0/iplay.png\1\0\0/langs.utf8\1\0\0/splash.png\1\0\0/text_de.utf8\1\0\0/text_en.utf8\1\0\0/theme.mid\1\0\0/chapter1.mid\1\0\0/combineitems.mid\1\0\0/cursor.uspac\1\0\0/cursoranim.png\1\0\0/location0.png\1\0\0/location1.png\1\0\0/location2.png\1\0\0/location3.png\1\0\0/location4.png\1\0\0/location5.png\1\0\0/location6.png\1\0\0/location7.png\1\0\0/scene1.uspac\1\0\0/scene1Obj1.png\1\0\0/scene1Obj2.png\1\0\0/scene1Obj3.png\1\0\0/scene1bkg.png\1\0\0/scene2.uspac\1\0\0/scene2bkg.png\1\0\0/scene2obj1.png\1\0\0/scene2obj2.png\1\0\0/scene3.uspac\1\0\0/scene3Obj1.png\1\0\0/scene3Obj2.png\1\0\0/scene3bkg.png\1\0\0/scene3obj5.png\1\0\0/scene3obj6.png\1\0\0/scene4.uspac\1\0\0/scene4bkg.png\1\0\0/scene4obj1.png\1\0\0/scene4obj2.png\1\0\0/scene5.uspac\1\0\0/scene5Ob1.png\1\0\0/scene5Obj2.png\1\0\0/scene5Obj3.png\1\0\0/scene5bkg.png\1\0\0/scene5obj4.png\1\0\0/scene6.uspac\1\0\0/scene6bkg.png\1\0\0/scene6obj1.png\1\0\0/scene6obj2.png\1\0\0/scene7.uspac\1\0\0/scene7Obj1.png\1\0\0/scene7Obj2.png\1\0\0/scene7Obj3.png\1\0\0/scene7Obj4.png\1\0\0/scene7bkg.png\1\0\0/scene8.uspac\1\0\0/scene8bkg.png\1\0\0/scene8obj1.png\1\0\0/scene8obj2.png\1\0\0/scene9.uspac\1\0\0/scene9Obj1.png\1\0\0/scene9Obj2.png\1\0\0/scene9Obj3.png\1\0"
                    .charAt(i - 1) != '\u0000') {
                continue;
            }
            i += length;
            if ("\0/MainMenuGraph.twe\1\0\0/PauseMenuGraph.twe\1\0\0/fontMedium.font\1\0\0/fontMedium.png\1\0\0/iplay.png\1\0\0/langs.utf8\1\0\0/splash.png\1\0\0/text_de.utf8\1\0\0/text_en.utf8\1\0\0/theme.mid\1\0\0/chapter1.mid\1\0\0/combineitems.mid\1\0\0/cursor.uspac\1\0\0/cursoranim.png\1\0\0/location0.png\1\0\0/location1.png\1\0\0/location2.png\1\0\0/location3.png\1\0\0/location4.png\1\0\0/location5.png\1\0\0/location6.png\1\0\0/location7.png\1\0\0/scene1.uspac\1\0\0/scene1Obj1.png\1\0\0/scene1Obj2.png\1\0\0/scene1Obj3.png\1\0\0/scene1bkg.png\1\0\0/scene2.uspac\1\0\0/scene2bkg.png\1\0\0/scene2obj1.png\1\0\0/scene2obj2.png\1\0\0/scene3.uspac\1\0\0/scene3Obj1.png\1\0\0/scene3Obj2.png\1\0\0/scene3bkg.png\1\0\0/scene3obj5.png\1\0\0/scene3obj6.png\1\0\0/scene4.uspac\1\0\0/scene4bkg.png\1\0\0/scene4obj1.png\1\0\0/scene4obj2.png\1\0\0/scene5.uspac\1\0\0/scene5Ob1.png\1\0\0/scene5Obj2.png\1\0\0/scene5Obj3.png\1\0\0/scene5bkg.png\1\0\0/scene5obj4.png\1\0\0/scene6.uspac\1\0\0/scene6bkg.png\1\0\0/scene6obj1.png\1\0\0/scene6obj2.png\1\0\0/scene7.uspac\1\0\0/scene7Obj1.png\1\0\0/scene7Obj2.png\1\0\0/scene7Obj3.png\1\0\0/scene7Obj4.png\1\0\0/scene7bkg.png\1\0\0/scene8.uspac\1\0\0/scene8bkg.png\1\0\0/scene8obj1.png\1\0\0/scene8obj2.png\1\0\0/scene9.uspac\1\0\0/scene9Obj1.png\1\0\0/scene9Obj2.png\1\0\0/scene9Obj3.png\1\0"
                    .charAt(i + 1) != '\u0000') {
                continue;
            }
            char c = "\0/MainMenuGraph.twe\1\0\0/PauseMenuGraph.twe\1\0\0/fontMedium.font\1\0\0/fontMedium.png\1\0\0/iplay.png\1\0\0/langs.utf8\1\0\0/splash.png\1\0\0/text_de.utf8\1\0\0/text_en.utf8\1\0\0/theme.mid\1\0\0/chapter1.mid\1\0\0/combineitems.mid\1\0\0/cursor.uspac\1\0\0/cursoranim.png\1\0\0/location0.png\1\0\0/location1.png\1\0\0/location2.png\1\0\0/location3.png\1\0\0/location4.png\1\0\0/location5.png\1\0\0/location6.png\1\0\0/location7.png\1\0\0/scene1.uspac\1\0\0/scene1Obj1.png\1\0\0/scene1Obj2.png\1\0\0/scene1Obj3.png\1\0\0/scene1bkg.png\1\0\0/scene2.uspac\1\0\0/scene2bkg.png\1\0\0/scene2obj1.png\1\0\0/scene2obj2.png\1\0\0/scene3.uspac\1\0\0/scene3Obj1.png\1\0\0/scene3Obj2.png\1\0\0/scene3bkg.png\1\0\0/scene3obj5.png\1\0\0/scene3obj6.png\1\0\0/scene4.uspac\1\0\0/scene4bkg.png\1\0\0/scene4obj1.png\1\0\0/scene4obj2.png\1\0\0/scene5.uspac\1\0\0/scene5Ob1.png\1\0\0/scene5Obj2.png\1\0\0/scene5Obj3.png\1\0\0/scene5bkg.png\1\0\0/scene5obj4.png\1\0\0/scene6.uspac\1\0\0/scene6bkg.png\1\0\0/scene6obj1.png\1\0\0/scene6obj2.png\1\0\0/scene7.uspac\1\0\0/scene7Obj1.png\1\0\0/scene7Obj2.png\1\0\0/scene7Obj3.png\1\0\0/scene7Obj4.png\1\0\0/scene7bkg.png\1\0\0/scene8.uspac\1\0\0/scene8bkg.png\1\0\0/scene8obj1.png\1\0\0/scene8obj2.png\1\0\0/scene9.uspac\1\0\0/scene9Obj1.png\1\0\0/scene9Obj2.png\1\0\0/scene9Obj3.png\1\0"
                    .charAt(i);
            if (c == '\u0001') {
                return cl.getResourceAsStream(pathToResource);
            }
            int entryOffset = (c - 2) * 3;
            int nameStart = "\0/MainMenuGraph.twe\1\0\0/PauseMenuGraph.twe\1\0\0/fontMedium.font\1\0\0/fontMedium.png\1\0\0/iplay.png\1\0\0/langs.utf8\1\0\0/splash.png\1\0\0/text_de.utf8\1\0\0/text_en.utf8\1\0\0/theme.mid\1\0\0/chapter1.mid\1\0\0/combineitems.mid\1\0\0/cursor.uspac\1\0\0/cursoranim.png\1\0\0/location0.png\1\0\0/location1.png\1\0\0/location2.png\1\0\0/location3.png\1\0\0/location4.png\1\0\0/location5.png\1\0\0/location6.png\1\0\0/location7.png\1\0\0/scene1.uspac\1\0\0/scene1Obj1.png\1\0\0/scene1Obj2.png\1\0\0/scene1Obj3.png\1\0\0/scene1bkg.png\1\0\0/scene2.uspac\1\0\0/scene2bkg.png\1\0\0/scene2obj1.png\1\0\0/scene2obj2.png\1\0\0/scene3.uspac\1\0\0/scene3Obj1.png\1\0\0/scene3Obj2.png\1\0\0/scene3bkg.png\1\0\0/scene3obj5.png\1\0\0/scene3obj6.png\1\0\0/scene4.uspac\1\0\0/scene4bkg.png\1\0\0/scene4obj1.png\1\0\0/scene4obj2.png\1\0\0/scene5.uspac\1\0\0/scene5Ob1.png\1\0\0/scene5Obj2.png\1\0\0/scene5Obj3.png\1\0\0/scene5bkg.png\1\0\0/scene5obj4.png\1\0\0/scene6.uspac\1\0\0/scene6bkg.png\1\0\0/scene6obj1.png\1\0\0/scene6obj2.png\1\0\0/scene7.uspac\1\0\0/scene7Obj1.png\1\0\0/scene7Obj2.png\1\0\0/scene7Obj3.png\1\0\0/scene7Obj4.png\1\0\0/scene7bkg.png\1\0\0/scene8.uspac\1\0\0/scene8bkg.png\1\0\0/scene8obj1.png\1\0\0/scene8obj2.png\1\0\0/scene9.uspac\1\0\0/scene9Obj1.png\1\0\0/scene9Obj2.png\1\0\0/scene9Obj3.png\1\0"
                    .charAt(entryOffset + 2)
                    * "\0/MainMenuGraph.twe\1\0\0/PauseMenuGraph.twe\1\0\0/fontMedium.font\1\0\0/fontMedium.png\1\0\0/iplay.png\1\0\0/langs.utf8\1\0\0/splash.png\1\0\0/text_de.utf8\1\0\0/text_en.utf8\1\0\0/theme.mid\1\0\0/chapter1.mid\1\0\0/combineitems.mid\1\0\0/cursor.uspac\1\0\0/cursoranim.png\1\0\0/location0.png\1\0\0/location1.png\1\0\0/location2.png\1\0\0/location3.png\1\0\0/location4.png\1\0\0/location5.png\1\0\0/location6.png\1\0\0/location7.png\1\0\0/scene1.uspac\1\0\0/scene1Obj1.png\1\0\0/scene1Obj2.png\1\0\0/scene1Obj3.png\1\0\0/scene1bkg.png\1\0\0/scene2.uspac\1\0\0/scene2bkg.png\1\0\0/scene2obj1.png\1\0\0/scene2obj2.png\1\0\0/scene3.uspac\1\0\0/scene3Obj1.png\1\0\0/scene3Obj2.png\1\0\0/scene3bkg.png\1\0\0/scene3obj5.png\1\0\0/scene3obj6.png\1\0\0/scene4.uspac\1\0\0/scene4bkg.png\1\0\0/scene4obj1.png\1\0\0/scene4obj2.png\1\0\0/scene5.uspac\1\0\0/scene5Ob1.png\1\0\0/scene5Obj2.png\1\0\0/scene5Obj3.png\1\0\0/scene5bkg.png\1\0\0/scene5obj4.png\1\0\0/scene6.uspac\1\0\0/scene6bkg.png\1\0\0/scene6obj1.png\1\0\0/scene6obj2.png\1\0\0/scene7.uspac\1\0\0/scene7Obj1.png\1\0\0/scene7Obj2.png\1\0\0/scene7Obj3.png\1\0\0/scene7Obj4.png\1\0\0/scene7bkg.png\1\0\0/scene8.uspac\1\0\0/scene8bkg.png\1\0\0/scene8obj1.png\1\0\0/scene8obj2.png\1\0\0/scene9.uspac\1\0\0/scene9Obj1.png\1\0\0/scene9Obj2.png\1\0\0/scene9Obj3.png\1\0"
                    .charAt(0)
                    + 1;
            fileName = "\0/MainMenuGraph.twe\1\0\0/PauseMenuGraph.twe\1\0\0/fontMedium.font\1\0\0/fontMedium.png\1\0\0/iplay.png\1\0\0/langs.utf8\1\0\0/splash.png\1\0\0/text_de.utf8\1\0\0/text_en.utf8\1\0\0/theme.mid\1\0\0/chapter1.mid\1\0\0/combineitems.mid\1\0\0/cursor.uspac\1\0\0/cursoranim.png\1\0\0/location0.png\1\0\0/location1.png\1\0\0/location2.png\1\0\0/location3.png\1\0\0/location4.png\1\0\0/location5.png\1\0\0/location6.png\1\0\0/location7.png\1\0\0/scene1.uspac\1\0\0/scene1Obj1.png\1\0\0/scene1Obj2.png\1\0\0/scene1Obj3.png\1\0\0/scene1bkg.png\1\0\0/scene2.uspac\1\0\0/scene2bkg.png\1\0\0/scene2obj1.png\1\0\0/scene2obj2.png\1\0\0/scene3.uspac\1\0\0/scene3Obj1.png\1\0\0/scene3Obj2.png\1\0\0/scene3bkg.png\1\0\0/scene3obj5.png\1\0\0/scene3obj6.png\1\0\0/scene4.uspac\1\0\0/scene4bkg.png\1\0\0/scene4obj1.png\1\0\0/scene4obj2.png\1\0\0/scene5.uspac\1\0\0/scene5Ob1.png\1\0\0/scene5Obj2.png\1\0\0/scene5Obj3.png\1\0\0/scene5bkg.png\1\0\0/scene5obj4.png\1\0\0/scene6.uspac\1\0\0/scene6bkg.png\1\0\0/scene6obj1.png\1\0\0/scene6obj2.png\1\0\0/scene7.uspac\1\0\0/scene7Obj1.png\1\0\0/scene7Obj2.png\1\0\0/scene7Obj3.png\1\0\0/scene7Obj4.png\1\0\0/scene7bkg.png\1\0\0/scene8.uspac\1\0\0/scene8bkg.png\1\0\0/scene8obj1.png\1\0\0/scene8obj2.png\1\0\0/scene9.uspac\1\0\0/scene9Obj1.png\1\0\0/scene9Obj2.png\1\0\0/scene9Obj3.png\1\0"
                    .substring(nameStart, "\0/MainMenuGraph.twe\1\0\0/PauseMenuGraph.twe\1\0\0/fontMedium.font\1\0\0/fontMedium.png\1\0\0/iplay.png\1\0\0/langs.utf8\1\0\0/splash.png\1\0\0/text_de.utf8\1\0\0/text_en.utf8\1\0\0/theme.mid\1\0\0/chapter1.mid\1\0\0/combineitems.mid\1\0\0/cursor.uspac\1\0\0/cursoranim.png\1\0\0/location0.png\1\0\0/location1.png\1\0\0/location2.png\1\0\0/location3.png\1\0\0/location4.png\1\0\0/location5.png\1\0\0/location6.png\1\0\0/location7.png\1\0\0/scene1.uspac\1\0\0/scene1Obj1.png\1\0\0/scene1Obj2.png\1\0\0/scene1Obj3.png\1\0\0/scene1bkg.png\1\0\0/scene2.uspac\1\0\0/scene2bkg.png\1\0\0/scene2obj1.png\1\0\0/scene2obj2.png\1\0\0/scene3.uspac\1\0\0/scene3Obj1.png\1\0\0/scene3Obj2.png\1\0\0/scene3bkg.png\1\0\0/scene3obj5.png\1\0\0/scene3obj6.png\1\0\0/scene4.uspac\1\0\0/scene4bkg.png\1\0\0/scene4obj1.png\1\0\0/scene4obj2.png\1\0\0/scene5.uspac\1\0\0/scene5Ob1.png\1\0\0/scene5Obj2.png\1\0\0/scene5Obj3.png\1\0\0/scene5bkg.png\1\0\0/scene5obj4.png\1\0\0/scene6.uspac\1\0\0/scene6bkg.png\1\0\0/scene6obj1.png\1\0\0/scene6obj2.png\1\0\0/scene7.uspac\1\0\0/scene7Obj1.png\1\0\0/scene7Obj2.png\1\0\0/scene7Obj3.png\1\0\0/scene7Obj4.png\1\0\0/scene7bkg.png\1\0\0/scene8.uspac\1\0\0/scene8bkg.png\1\0\0/scene8obj1.png\1\0\0/scene8obj2.png\1\0\0/scene9.uspac\1\0\0/scene9Obj1.png\1\0\0/scene9Obj2.png\1\0\0/scene9Obj3.png\1\0"
                            .indexOf(0, nameStart));
            try {
                return new BoundedInputStream(cl.getResourceAsStream(fileName),
                        "\0/MainMenuGraph.twe\1\0\0/PauseMenuGraph.twe\1\0\0/fontMedium.font\1\0\0/fontMedium.png\1\0\0/iplay.png\1\0\0/langs.utf8\1\0\0/splash.png\1\0\0/text_de.utf8\1\0\0/text_en.utf8\1\0\0/theme.mid\1\0\0/chapter1.mid\1\0\0/combineitems.mid\1\0\0/cursor.uspac\1\0\0/cursoranim.png\1\0\0/location0.png\1\0\0/location1.png\1\0\0/location2.png\1\0\0/location3.png\1\0\0/location4.png\1\0\0/location5.png\1\0\0/location6.png\1\0\0/location7.png\1\0\0/scene1.uspac\1\0\0/scene1Obj1.png\1\0\0/scene1Obj2.png\1\0\0/scene1Obj3.png\1\0\0/scene1bkg.png\1\0\0/scene2.uspac\1\0\0/scene2bkg.png\1\0\0/scene2obj1.png\1\0\0/scene2obj2.png\1\0\0/scene3.uspac\1\0\0/scene3Obj1.png\1\0\0/scene3Obj2.png\1\0\0/scene3bkg.png\1\0\0/scene3obj5.png\1\0\0/scene3obj6.png\1\0\0/scene4.uspac\1\0\0/scene4bkg.png\1\0\0/scene4obj1.png\1\0\0/scene4obj2.png\1\0\0/scene5.uspac\1\0\0/scene5Ob1.png\1\0\0/scene5Obj2.png\1\0\0/scene5Obj3.png\1\0\0/scene5bkg.png\1\0\0/scene5obj4.png\1\0\0/scene6.uspac\1\0\0/scene6bkg.png\1\0\0/scene6obj1.png\1\0\0/scene6obj2.png\1\0\0/scene7.uspac\1\0\0/scene7Obj1.png\1\0\0/scene7Obj2.png\1\0\0/scene7Obj3.png\1\0\0/scene7Obj4.png\1\0\0/scene7bkg.png\1\0\0/scene8.uspac\1\0\0/scene8bkg.png\1\0\0/scene8obj1.png\1\0\0/scene8obj2.png\1\0\0/scene9.uspac\1\0\0/scene9Obj1.png\1\0\0/scene9Obj2.png\1\0\0/scene9Obj3.png\1\0"
                                .charAt(entryOffset),
                        "\0/MainMenuGraph.twe\1\0\0/PauseMenuGraph.twe\1\0\0/fontMedium.font\1\0\0/fontMedium.png\1\0\0/iplay.png\1\0\0/langs.utf8\1\0\0/splash.png\1\0\0/text_de.utf8\1\0\0/text_en.utf8\1\0\0/theme.mid\1\0\0/chapter1.mid\1\0\0/combineitems.mid\1\0\0/cursor.uspac\1\0\0/cursoranim.png\1\0\0/location0.png\1\0\0/location1.png\1\0\0/location2.png\1\0\0/location3.png\1\0\0/location4.png\1\0\0/location5.png\1\0\0/location6.png\1\0\0/location7.png\1\0\0/scene1.uspac\1\0\0/scene1Obj1.png\1\0\0/scene1Obj2.png\1\0\0/scene1Obj3.png\1\0\0/scene1bkg.png\1\0\0/scene2.uspac\1\0\0/scene2bkg.png\1\0\0/scene2obj1.png\1\0\0/scene2obj2.png\1\0\0/scene3.uspac\1\0\0/scene3Obj1.png\1\0\0/scene3Obj2.png\1\0\0/scene3bkg.png\1\0\0/scene3obj5.png\1\0\0/scene3obj6.png\1\0\0/scene4.uspac\1\0\0/scene4bkg.png\1\0\0/scene4obj1.png\1\0\0/scene4obj2.png\1\0\0/scene5.uspac\1\0\0/scene5Ob1.png\1\0\0/scene5Obj2.png\1\0\0/scene5Obj3.png\1\0\0/scene5bkg.png\1\0\0/scene5obj4.png\1\0\0/scene6.uspac\1\0\0/scene6bkg.png\1\0\0/scene6obj1.png\1\0\0/scene6obj2.png\1\0\0/scene7.uspac\1\0\0/scene7Obj1.png\1\0\0/scene7Obj2.png\1\0\0/scene7Obj3.png\1\0\0/scene7Obj4.png\1\0\0/scene7bkg.png\1\0\0/scene8.uspac\1\0\0/scene8bkg.png\1\0\0/scene8obj1.png\1\0\0/scene8obj2.png\1\0\0/scene9.uspac\1\0\0/scene9Obj1.png\1\0\0/scene9Obj2.png\1\0\0/scene9Obj3.png\1\0"
                                .charAt(entryOffset + 1));
            } catch (IOException e) {
                break;
            }
        } while (true);
        return null;
    }

    public void close()
            throws IOException {
        source.close();
    }

    public int read()
            throws IOException {
        if (position < limit) {
            position++;
            return source.read();
        } else {
            return -1;
        }
    }

    public int available() {
        return limit - position;
    }
}
