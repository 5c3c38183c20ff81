import javax.microedition.lcdui.Graphics;

public class BitmapFont {
    public static boolean busy;
    public boolean priceStyle;
    public BitmapFont(String chars) { }
    public void load(byte[] data, int offset, int palettes, boolean lazy) { }
    public void drawString(Graphics g, String s, int x, int y) { }
    public void drawText(Graphics g, String s, int x, int y) { }
    public int stringWidth(String s) { return 0; }
    public int measureText(String s) { return 0; }
    public int size(String s) { return 0; }
    public String[] wrapText(String s, int width) { return new String[] { s }; }
    public void drawText(Graphics g, String s, int x, int y, int w, int h, int lineHeight, int anchor) { }
    public void drawAligned(Graphics g, String s, int x, int y, int w, int h, int lineHeight, int anchor) { }
    public void drawStringInBox(Graphics g, String s, int x, int y, int w, int h, int lineHeight, int anchor) { }
    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int a, int b) { }
    public void drawSprite(Graphics g, int frame, int x, int y, int flags, int a, int b) { }
    public void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags, int a, int b) { }
    public void drawPart(Graphics g, int group, int part, int x, int y, int flip, int a, int b) { }
    public void drawTile(Graphics g, int group, int part, int x, int y, int flip, int a, int b) { }
    public int partWidth(int part) { return 0; }
    public int partHeight(int part) { return 0; }
    public void draw(Graphics g, int x, int y) { }
}
