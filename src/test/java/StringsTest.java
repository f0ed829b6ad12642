/*
 * Loads each of the five languages' 116 texts through loadStrings, which replaces
 * MenuCanvas.strings on every call. It also reads raw archive entries through openEntry and
 * readFully.
 */
import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

public class StringsTest {
    @Test
    public void everyLanguageLoadsAll116Texts() {
        MenuCanvas game = Phone.start();
        String[] english = null;
        for (int lang = 0; lang < 5; lang++) {
            game.loadStrings(lang);
            assertEquals(116, MenuCanvas.strings.length);
            for (int i = 0; i < 116; i++) {
                assertNotNull("language " + lang + " text " + i, MenuCanvas.strings[i]);
            }
            if (lang == 0) {
                english = MenuCanvas.strings;
            }
        }
        assertEquals("Select", english[37]);
        assertEquals("", english[25]);
        // After the loop, strings holds language 4, the last one loaded.
        assertEquals("Waehlen", MenuCanvas.strings[37]);
    }

    @Test
    public void openEntryReachesTheLastEntryOfAnArchive() throws Exception {
        Phone.start();
        InputStream in = MenuCanvas.openEntry("l.wad", 4);
        byte[] start = new byte[12];
        MenuCanvas.readFully(in, start, 12);
        // Entry 4 of l.wad starts with a text line ending in CR LF.
        assertEquals("Bonuslevel\r\n", new String(start, "US-ASCII"));
        // an image archive's last entry starts with the 25 bytes of its IHDR chunk
        in = MenuCanvas.openEntry("e.w", 21);
        // The entry begins with a big-endian int of 25, followed by eight bytes whose last four
        // spell the chunk type IHDR.
        assertEquals(25, (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read());
        byte[] chunk = new byte[8];
        MenuCanvas.readFully(in, chunk, 8);
        assertEquals("IHDR", new String(chunk, 4, 4, "US-ASCII"));
    }
}
