import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class Animation
{
    static int[] pixelBuffer;
    int paletteCount;

    static void drawRgb(Graphics g, int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {}
    static void initCache(int size) {}
    static void setCacheEntry(int index, int value) {}
    static void resetChannel(int index) {}
    static void clearCache() {}

    void load(byte[] data, int offset) {}
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int p6, int p7) {}
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int p5, int p6) {}
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags) {}
    void drawFrame(Graphics g, int frame, int x, int y, int flags) {}
    void drawString(Graphics g, String s, int x, int y, int anchor) {}
    int drawWrappedString(Graphics g, String s, int x, int y, int anchor, int width) { return 0; }
    int countLines(char[] text, int offset, int length, int width, int[] lineWidths) { return 0; }
    int getLineHeight() { return 16; }
    int getVisibleLines(int height) { return 1; }
    int getFrameCount(int anim) { return 1; }
    void getFrameBounds(int[] out, int frame, int p, int flags) {}
    void getFrameBounds(int[] out, int anim, int frame, int p, int flags) {}
    void setVariant(int variant) {}
    void setSpacing(int spacing) {}
    void prepare(int palette) {}
    void build() {}
    void setBounds(int a, int b, int c, int d) {}
    void setPalette(int a, int b) {}
    Image getImage(int frame) { return null; }
}
