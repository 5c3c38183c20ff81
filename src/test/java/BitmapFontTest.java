/*
 * Reads pack entries into BitmapFont objects and checks them two ways: drawing into a 128 x 128
 * image whose pixels are read back and compared at exact points, and wrapping strings into lines.
 * Each test fills the image black first, so a zero pixel means nothing was drawn there.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Pack entries read into BitmapFont, drawn into an Image. */
public class BitmapFontTest extends GameHarness {

    /**
     * Glyph i of the font entry draws character i of this string.
     */
    static final String A = "ABCDEFGHIJKLMNOPQRSTUVWXYZ'!,.?&:/\u00a30123456789\u00a9@_*#-[]()\u00c1\u00c9\u00dc\u00c4\u00d6\u00d3\u00d1\u00da\u00c8\"";

    /**
     * The game must be started and the pack's table loaded before getResourceBytes can return the
     * entry.
     */
    static BitmapFont load(String pack, int entry, String chars) throws Exception {
        StartTest.startAndLoad();
        GameCanvas.loadResourceTable(pack);
        BitmapFont f = new BitmapFont(chars);
        f.load(GameCanvas.getResourceBytes(entry), 0, 1, false);
        GameCanvas.clearCaches();
        return f;
    }

    /**
     * Alpha is masked off so pixels compare as plain RGB, indexed y * 128 + x.
     */
    static int[] pixels(Image img) {
        int[] rgb = new int[128 * 128];
        img.getRGB(rgb, 0, 128, 0, 0, 128, 128);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
    }

    @Test
    public void drawsGlyphsPartsAndFramesWherePlaced() throws Exception {
        BitmapFont font = load("/f", 0, A);
        BitmapFont sheet = load("/w", 2, null);
        Image img = Image.createImage(128, 128);
        Graphics g = img.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 128, 128);
        // glyphs are 3 px blocks 4 px apart, a space 3 px
        assertEquals(15, font.stringWidth("AB C"));
        font.drawString(g, "AB C", 10, 20);
        // right edge at x (anchor 24), centred on the box and on y (anchor 3)
        font.drawText(g, "AB", 60, 40, 35, 0, 6, 24);
        // Anchor 3 is HCENTER | VCENTER: x = (128 - 8) / 2 = 60, top = 95 + (0 - 6) / 2 = 92.
        font.drawText(g, "AB", 0, 95, 128, 0, 6, 3);
        // part (1,0), the 4 x 7 arrow, mirrored about (100,10)
        font.drawPart(g, 1, 0, 100, 10, 1, 0, 0);
        // frame 0 (20 x 10 at (-10,18)) flipped top-bottom about (100,110)
        sheet.drawFrame(g, 0, 100, 110, 2, 0, 0);
        int[] p = pixels(img);
        int white = 0xFFFFFF;
        assertEquals(white, p[20 * 128 + 10]);
        assertEquals(white, p[24 * 128 + 12]);
        assertEquals(0, p[20 * 128 + 13]);
        assertEquals(white, p[20 * 128 + 14]);
        assertEquals(0, p[20 * 128 + 20]);
        assertEquals(white, p[20 * 128 + 21]);
        assertEquals(0, p[40 * 128 + 51]);
        assertEquals(white, p[40 * 128 + 52]);
        assertEquals(white, p[40 * 128 + 58]);
        assertEquals(0, p[40 * 128 + 59]);
        assertEquals(0, p[91 * 128 + 60]);
        assertEquals(white, p[92 * 128 + 60]);
        assertEquals(0, p[92 * 128 + 59]);
        assertEquals(0xFFD040, p[10 * 128 + 96]);
        assertEquals(0xFFD040, p[16 * 128 + 99]);
        assertEquals(0, p[10 * 128 + 100]);
        assertEquals(0x404040, p[82 * 128 + 90]);
        assertEquals(0x404040, p[91 * 128 + 109]);
        assertEquals(0, p[81 * 128 + 90]);
        assertEquals(0, p[92 * 128 + 90]);
    }

    @Test
    public void wrapsAtSpacesAndCaretsAndCutsLongWords() throws Exception {
        BitmapFont font = load("/f", 0, A);
        // "AAA BBB" is 27 px; CCC would make 42, so it starts a line, and the empty word between
        // the two carets gives "".
        assertArrayEquals(new String[] {"AAA BBB", "CCC", "", "DD"}, font.wrapText("AAA BBB CCC^^DD", 30));
        // Seven A's are 28 px and eight would be 32, so the word is cut after seven.
        assertArrayEquals(new String[] {"AAAAAAA", "AAA"}, font.wrapText("AAAAAAAAAA", 30));
        for (String line : font.wrapText(GameCanvas.messages[62], 110)) {
            assertTrue(line, font.stringWidth(line) <= 110);
        }
    }
}
