import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet, and with a charset also a bitmap font, read from one pack entry. Every number in
 * an entry is a 16-bit little-endian word (dx and dy signed), except colours and pixels (bytes):
 * <pre>
 *   n, then n colours R G B           the palette; pixel values index it
 *   m, then m modules: w, h, c        c &lt; n fills the module with colour c; c = 0xFFFF is
 *                                     followed by w*h pixel bytes, row by row
 *   f, then f frames: k, then k pieces: module, dx, dy, flags   (flags 1 mirror, 2 flip)
 *   a, then a animations: s, then s frame numbers, one per step
 *   g, then the space advance, then g glyphs: module, advance   (glyph i draws charset char i)
 * </pre>
 * A part is a piece of a frame drawn on its own: drawPart(group, part) draws piece part of frame
 * group at (x, y), reflected about that point by the flip bits. res/make_resources.py writes it.
 */
public class BitmapFont {
    public static boolean busy;
    public boolean priceStyle;

    private final String chars;
    private byte[] data;
    private int pos;
    private byte[] palette;
    private int[] moduleW, moduleH;
    private byte[][] pixels;
    // images[module][orientation], built by GameCanvas.createPngImage when first needed
    private Image[][] images;
    private int[][] frames;
    private int[][] anims;
    private int space;
    private int[] glyphModule, glyphAdvance;

    public BitmapFont(String chars) {
        this.chars = chars;
    }

    private int word() {
        pos += 2;
        return (data[pos - 2] & 0xFF) | (data[pos - 1] & 0xFF) << 8;
    }

    /** Reads the entry at offset; the palette count and the flag the callers pass are always 1 and false. */
    public void load(byte[] data, int offset, int palettes, boolean lazy) {
        this.data = data;
        pos = offset;
        int n = word();
        // the palette as one PNG chunk: length, tag (pngTemplate 4..7), RGB triples, CRC
        palette = new byte[12 + 3 * n];
        palette[3] = (byte) (3 * n);
        System.arraycopy(GameCanvas.pngTemplate, 4, palette, 4, 4);
        System.arraycopy(data, pos, palette, 8, 3 * n);
        pos += 3 * n;
        int crc = GameCanvas.crc32(palette, 4, 4 + 3 * n, 0);
        for (int i = 0; i < 4; i++) {
            palette[8 + 3 * n + i] = (byte) (crc >> (24 - 8 * i));
        }
        int m = word();
        moduleW = new int[m];
        moduleH = new int[m];
        pixels = new byte[m][];
        images = new Image[m][4];
        for (int i = 0; i < m; i++) {
            moduleW[i] = word();
            moduleH[i] = word();
            int c = word();
            pixels[i] = new byte[moduleW[i] * moduleH[i]];
            if (c == 0xFFFF) {
                System.arraycopy(data, pos, pixels[i], 0, pixels[i].length);
                pos += pixels[i].length;
            } else {
                for (int p = 0; p < pixels[i].length; p++) {
                    pixels[i][p] = (byte) c;
                }
            }
            image(i, 0);
        }
        frames = new int[word()][];
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new int[4 * word()];
            for (int j = 0; j < frames[i].length; j++) {
                frames[i][j] = (short) word();
            }
        }
        anims = new int[word()][];
        for (int i = 0; i < anims.length; i++) {
            anims[i] = new int[word()];
            for (int j = 0; j < anims[i].length; j++) {
                anims[i][j] = word();
            }
        }
        int g = word();
        space = word();
        glyphModule = new int[g];
        glyphAdvance = new int[g];
        for (int i = 0; i < g; i++) {
            glyphModule[i] = word();
            glyphAdvance[i] = word();
        }
        this.data = null;
    }

    private Image image(int module, int orient) {
        if (images[module][orient] == null) {
            // pngPalettes and paletteLength are shared: point them at this sheet's palette first
            GameCanvas.pngPalettes = new byte[][] { palette };
            GameCanvas.paletteLength = palette.length;
            images[module][orient] = GameCanvas.createPngImage(0, false, pixels[module],
                    moduleW[module], moduleH[module], orient);
        }
        return images[module][orient];
    }

    // Draws a module with its top-left at (x, y), or reflected about (x, y) by the flip bits.
    private void drawModule(Graphics g, int module, int x, int y, int flip, int orient) {
        if ((flip & 1) != 0) {
            x -= moduleW[module];
        }
        if ((flip & 2) != 0) {
            y -= moduleH[module];
        }
        g.drawImage(image(module, orient & 3), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) {
        int[] f = frames[frame];
        for (int i = 0; i < f.length; i += 4) {
            int dx = (flags & 1) != 0 ? -f[i + 1] : f[i + 1];
            int dy = (flags & 2) != 0 ? -f[i + 2] : f[i + 2];
            drawModule(g, f[i], x + dx, y + dy, flags, f[i + 3] ^ flags);
        }
    }

    /** Draws the frame of step `step` of animation `anim`; steps past the end hold the last frame. */
    public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int a, int b) {
        int[] s = anims[anim];
        drawFrame(g, s[Math.min(step, s.length - 1)], x, y, flags, 0, 0);
    }

    public void drawPart(Graphics g, int group, int part, int x, int y, int flip, int a, int b) {
        int[] f = frames[group];
        drawModule(g, f[4 * part], x, y, flip, f[4 * part + 3] ^ flip);
    }

    /** Width of part `part` of frame 0. */
    public int partWidth(int part) {
        return moduleW[frames[0][4 * part]];
    }

    public int partHeight(int part) {
        return moduleH[frames[0][4 * part]];
    }

    public void drawString(Graphics g, String s, int x, int y) {
        for (int i = 0; i < s.length(); i++) {
            int c = chars.indexOf(s.charAt(i));
            if (c >= 0) {
                drawModule(g, glyphModule[c], x, y, 0, 0);
                x += glyphAdvance[c];
            } else if (s.charAt(i) == ' ') {
                x += space;
            }
        }
    }

    /** Pixel width of one line; characters outside the charset other than ' ' take no room. */
    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            int c = chars.indexOf(s.charAt(i));
            w += c >= 0 ? glyphAdvance[c] : s.charAt(i) == ' ' ? space : 0;
        }
        return w;
    }

    /**
     * Splits s into lines no wider than width: at spaces, at every '^', and inside a word that
     * is wider than width on its own.
     */
    public String[] wrapText(String s, int width) {
        java.util.Vector out = new java.util.Vector();
        String line = "";
        int i = 0;
        while (i <= s.length()) {
            int end = i;
            while (end < s.length() && s.charAt(end) != ' ' && s.charAt(end) != '^') {
                end++;
            }
            String word = s.substring(i, end);
            String joined = word.length() == 0 ? line : line.length() == 0 ? word : line + " " + word;
            if (stringWidth(joined) <= width) {
                line = joined;
            } else {
                if (line.length() > 0) {
                    out.addElement(line);
                }
                // a word wider than the line is cut where it no longer fits
                while (stringWidth(word) > width) {
                    int k = 1;
                    while (stringWidth(word.substring(0, k + 1)) <= width) {
                        k++;
                    }
                    out.addElement(word.substring(0, k));
                    word = word.substring(k);
                }
                line = word;
            }
            if (end >= s.length() || s.charAt(end) == '^') {
                out.addElement(line);
                line = "";
            }
            i = end + 1;
        }
        String[] lines = new String[out.size()];
        out.copyInto(lines);
        return lines;
    }

    /**
     * Draws s wrapped to w (when w > 0), lineHeight apart, in the box (x, y, w, h) by the MIDP
     * anchor: HCENTER centres each line in the box, RIGHT puts its right edge at x, VCENTER
     * centres the lines on y + h / 2, BOTTOM ends them at y + h.
     */
    public void drawText(Graphics g, String s, int x, int y, int w, int h, int lineHeight, int anchor) {
        String[] lines = w > 0 ? wrapText(s, w) : new String[] { s };
        int top = y;
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y + (h - lines.length * lineHeight) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            top = y + h - lines.length * lineHeight;
        }
        for (int i = 0; i < lines.length; i++) {
            int lx = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                lx = x + ((w - stringWidth(lines[i])) >> 1);
            } else if ((anchor & Graphics.RIGHT) != 0) {
                lx = x - stringWidth(lines[i]);
            }
            drawString(g, lines[i], lx, top + i * lineHeight);
        }
    }

    /**
     * The dialog: frame 0 of this sheet (its panel) at (x, y) with the page of GameCanvas.lines
     * that showDialog set (pageStart, pageLines lines) centred on it in GameCanvas.font, 8 px a
     * line. The game turns the pages and clears busy.
     */
    public void draw(Graphics g, int x, int y) {
        drawFrame(g, 0, x, y, 0, 0, 0);
        String[] lines = GameCanvas.lines;
        for (int i = GameCanvas.pageStart; i < GameCanvas.pageStart + GameCanvas.pageLines && i < lines.length; i++) {
            GameCanvas.font.drawString(g, lines[i], x + 64 - (GameCanvas.font.stringWidth(lines[i]) >> 1),
                    y + 6 + 8 * (i - GameCanvas.pageStart));
        }
    }
}
