import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite set, a font and an image source in one: frames are flat boxes, each drawn in one
 * colour of the current palette, animations are lists of frames, and text is drawn with a MIDP
 * Font in colour 0 of the current palette. Byte layout read by load, all little-endian:
 *   u8 font size (MIDP SIZE_*), u8 font style (MIDP STYLE_*), u8 line spacing,
 *   u8 palette count, u8 colours per palette, then one u32 ARGB per colour, palette by palette,
 *   u16 frame count, then per frame s16 dx, s16 dy, u16 width, u16 height (the box relative to
 *   the draw point) and u8 colour index,
 *   u8 animation count, then per animation u8 length and that many u16 frame indexes.
 * A colour whose alpha is 0 draws nothing; a partial alpha is blended.
 */
final class Animation
{
    // Shared ARGB scratch rows for blended fills, 20 rows of 240 pixels.
    static int[] pixelBuffer = new int[4800];
    // Tint channels: 0 is the strength (0..255), 1 to 3 are red, green and blue.
    private static int[] channels;

    int paletteCount;
    private int colours;
    private int[] palettes;
    private short[] boxes;
    private short[][] anims;
    private Font font;
    private int spacing;
    private int variant;
    private int[] bounds = {0, -1, 0, -1};
    private Image[][] images;

    // Graphics.drawRGB through an image, so that the clip and the alpha hold on every device.
    static void drawRgb(Graphics g, int[] rgb, int offset, int scan, int x, int y, int width, int height, boolean alpha) {
        int[] pixels = rgb;
        if (offset != 0 || scan != width) {
            pixels = new int[width * height];
            for (int row = 0; row < height; row++) {
                System.arraycopy(rgb, offset + row * scan, pixels, row * width, width);
            }
        }
        g.drawImage(Image.createRGBImage(pixels, width, height, alpha), x, y, Graphics.TOP | Graphics.LEFT);
    }

    static void initTint(int size) {
        channels = new int[size + 1];
    }

    static void setTintChannel(int index, int value) {
        channels[index] = value;
    }

    static void resetTintChannel(int index) {
        channels[index] = 0;
    }

    static void clearTint() {
        channels = null;
    }

    void load(byte[] data, int offset) {
        int pos = offset;
        font = Font.getFont(Font.FACE_SYSTEM, data[pos + 1], data[pos]);
        spacing = data[pos + 2];
        paletteCount = data[pos + 3] & 0xff;
        colours = data[pos + 4] & 0xff;
        pos += 5;
        palettes = new int[paletteCount * colours];
        for (int i = 0; i < palettes.length; i++, pos += 4) {
            palettes[i] = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | data[pos + 3] << 24;
        }
        int frameCount = (data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8;
        pos += 2;
        boxes = new short[frameCount * 5];
        for (int i = 0; i < frameCount * 5; pos += 9) {
            for (int k = 0; k < 8; k += 2) {
                boxes[i++] = (short) ((data[pos + k] & 0xff) | data[pos + k + 1] << 8);
            }
            boxes[i++] = (short) (data[pos + 8] & 0xff);
        }
        anims = new short[data[pos++] & 0xff][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = new short[data[pos++] & 0xff];
            for (int i = 0; i < anims[a].length; i++, pos += 2) {
                anims[a][i] = (short) ((data[pos] & 0xff) | (data[pos + 1] & 0xff) << 8);
            }
        }
    }

    // Draws frame `frame` of animation `anim`; flags bit 1 mirrors left-right, bit 2 top-bottom.
    // The frame's own offset places it: the anchor and effect the callers pass are always 0.
    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags, int anchor, int effect) {
        if (anim >= 0 && anim < anims.length && frame >= 0 && frame < anims[anim].length) {
            drawFrame(g, anims[anim][frame], x, y, flags, anchor, effect);
        }
    }

    // Draws entry `frame` of the set's frame list, which the animations index.
    void drawFrame(Graphics g, int frame, int x, int y, int flags, int anchor, int effect) {
        if (frame < 0 || frame * 5 >= boxes.length || variant >= paletteCount) {
            return;
        }
        int[] rect = new int[4];
        box(rect, frame, flags);
        Image image = getImage(frame);
        if (image != null) {
            g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
                    (flags & 3) == 1 ? Sprite.TRANS_MIRROR : (flags & 3) == 2 ? Sprite.TRANS_MIRROR_ROT180
                    : (flags & 3) == 3 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE, x + rect[0], y + rect[1], Graphics.TOP | Graphics.LEFT);
        } else {
            fill(g, palettes[variant * colours + boxes[frame * 5 + 4]], x + rect[0], y + rect[1], rect[2] - rect[0], rect[3] - rect[1]);
        }
    }

    void drawFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        drawFrame(g, anim, frame, x, y, flags, 0, 0);
    }

    void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        drawFrame(g, frame, x, y, flags, 0, 0);
    }

    // One line at (x, y), placed by a Graphics anchor (VCENTER allowed), in the palette colour.
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(font);
        g.setColor(palettes[variant * colours]);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= font.stringWidth(text) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= font.stringWidth(text);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= font.getHeight() / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= font.getHeight();
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= font.getBaselinePosition();
        }
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    // Wraps at `width` and at '\n'; the anchor places every line across and the block up/down.
    int drawWrappedString(Graphics g, String text, int x, int y, int anchor, int width) {
        char[] chars = text.toCharArray();
        int lines = countLines(chars, 0, chars.length, width, null);
        int blockHeight = lines * getLineHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= blockHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= blockHeight;
        }
        anchor = anchor & (Graphics.HCENTER | Graphics.RIGHT) | Graphics.TOP;
        for (int start = 0; start < chars.length; y += getLineHeight()) {
            int end = lineEnd(chars, start, chars.length, width);
            drawString(g, new String(chars, start, end - start), x, y, anchor);
            start = end < chars.length && (chars[end] == '\n' || chars[end] == ' ') ? end + 1 : end;
        }
        return lines;
    }

    // Counts the wrapped lines of text[offset..offset+length) and stores each line's pixel width.
    int countLines(char[] text, int offset, int length, int width, int[] lineWidths) {
        int lines = 0;
        for (int start = offset, stop = offset + length; start < stop; lines++) {
            int end = lineEnd(text, start, stop, width);
            if (lineWidths != null && lines < lineWidths.length) {
                lineWidths[lines] = font.charsWidth(text, start, end - start);
            }
            start = end < stop && (text[end] == '\n' || text[end] == ' ') ? end + 1 : end;
        }
        return lines;
    }

    // End of the line starting at `start`: at a '\n', at the last space up to the first character
    // that does not fit, or else at that character (a line holds at least one).
    private int lineEnd(char[] text, int start, int stop, int width) {
        int lineWidth = 0;
        int lastSpace = -1;
        int i = start;
        for (; i < stop && text[i] != '\n'; i++) {
            if (text[i] == ' ') {
                lastSpace = i;
            }
            lineWidth += font.charWidth(text[i]);
            if (lineWidth > width && i > start) {
                return lastSpace > start ? lastSpace : i;
            }
        }
        return i;
    }

    int getLineHeight() {
        return font.getHeight() + spacing;
    }

    int getVisibleLines(int height) {
        return height / getLineHeight();
    }

    int getFrameCount(int anim) {
        return anims[anim].length;
    }

    // out = {left, top, right, bottom} of the frame relative to the draw point, after flipping;
    // p is always -1 in the callers.
    void getFrameBounds(int[] out, int frame, int p, int flags) {
        box(out, frame, flags);
    }

    void getFrameBounds(int[] out, int anim, int frame, int p, int flags) {
        box(out, anims[anim][frame], flags);
    }

    private void box(int[] out, int frame, int flags) {
        int dx = boxes[frame * 5];
        int dy = boxes[frame * 5 + 1];
        int w = boxes[frame * 5 + 2];
        int h = boxes[frame * 5 + 3];
        out[0] = (flags & 1) != 0 ? -dx - w : dx;
        out[1] = (flags & 2) != 0 ? -dy - h : dy;
        out[2] = out[0] + w;
        out[3] = out[1] + h;
    }

    // Selects the palette used by the next draws.
    void setVariant(int variant) {
        this.variant = variant;
    }

    void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    // Starts over from palette `palette`: selects it and drops the images built so far.
    void prepare(int palette) {
        variant = palette;
        images = null;
    }

    // The palettes first..last and frames first..last that build renders; -1 means the end.
    void setBounds(int firstPalette, int lastPalette, int firstFrame, int lastFrame) {
        bounds = new int[] {firstPalette, lastPalette, firstFrame, lastFrame};
    }

    // Makes palette `to` from palette `from` tinted by the cache channels, growing the palettes.
    void makeTintedPalette(int from, int to) {
        if (to >= paletteCount) {
            int[] grown = new int[(to + 1) * colours];
            System.arraycopy(palettes, 0, grown, 0, palettes.length);
            palettes = grown;
            paletteCount = to + 1;
        }
        int strength = channels == null ? 0 : channels[0];
        for (int k = 0; k < colours; k++) {
            int colour = palettes[from * colours + k];
            for (int shift = 16, i = 1; shift >= 0; shift -= 8, i++) {
                int mixed = (colour >> shift & 0xff) * (255 - strength) / 255 + (channels == null ? 0 : channels[i]) * strength / 255;
                colour = colour & ~(0xff << shift) | mixed << shift;
            }
            palettes[to * colours + k] = colour;
        }
    }

    // Renders the frames within the bounds into images, one set per palette within the bounds.
    void build() {
        int frames = boxes.length / 5;
        int lastPalette = bounds[1] < 0 ? paletteCount - 1 : Math.min(bounds[1], paletteCount - 1);
        int lastFrame = bounds[3] < 0 ? frames - 1 : Math.min(bounds[3], frames - 1);
        images = new Image[paletteCount][];
        for (int p = Math.max(bounds[0], 0); p <= lastPalette; p++) {
            images[p] = new Image[frames];
            for (int f = Math.max(bounds[2], 0); f <= lastFrame; f++) {
                int w = boxes[f * 5 + 2];
                int h = boxes[f * 5 + 3];
                if (w > 0 && h > 0) {
                    int[] rgb = new int[w * h];
                    for (int i = 0; i < rgb.length; i++) {
                        rgb[i] = palettes[p * colours + boxes[f * 5 + 4]];
                    }
                    images[p][f] = Image.createRGBImage(rgb, w, h, true);
                }
            }
        }
    }

    // The built image of `frame` in the current palette, or null when none was built.
    Image getImage(int frame) {
        return images == null || variant >= images.length || images[variant] == null ? null : images[variant][frame];
    }

    // Fills a box in an ARGB colour: opaque with fillRect, translucent through pixelBuffer.
    private static void fill(Graphics g, int argb, int x, int y, int w, int h) {
        int alpha = argb >>> 24;
        if (alpha == 255) {
            g.setColor(argb);
            g.fillRect(x, y, w, h);
        } else if (alpha > 0 && w > 0 && w <= pixelBuffer.length) {
            int rows = Math.min(h, pixelBuffer.length / w);
            for (int i = 0; i < rows * w; i++) {
                pixelBuffer[i] = argb;
            }
            for (int top = y; top < y + h; top += rows) {
                drawRgb(g, pixelBuffer, 0, w, x, top, w, Math.min(rows, y + h - top), true);
            }
        }
    }
}
