/*
 * Boots the whole game headless in the emulator, answers the logo's sound prompt with the left
 * soft key, then takes GameWorld's font and sprite set 20 by reflection and calls their methods
 * directly. The tests check line breaking and wrapped drawing against the platform font's widths,
 * where a centred string lands, and frame bounds under the mirror flags. The game's classes come
 * from the MIDlet's own class loader, so every access goes through reflection rather than through
 * the types.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The text and frame rules of Animation that the menus rest on, on the font and sprite set 20 the game loads. */
public class AnimationRulesTest {
    /**
     * Shared by all tests; boot() starts the game once for the whole class.
     */
    static EmulatorHarness h;
    static Object font, widgets;
    static final Font SYSTEM = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM); // ui.bin entry 0

    @BeforeClass
    public static void boot() throws Exception {
        h = EmulatorHarness.start("KoDHX", EmulatorHarness.newRms());
        h.await("GameWorld", "state", 111);
        // -21 is the left soft key; it is held for 200 ms so the game sees the press.
        h.press(-21);
        Thread.sleep(200);
        h.release(-21);
        assertEquals(4, h.await("GameWorld", "phase", 4));
        Class<?> gw = h.load("GameWorld");
        font = EmulatorHarness.field(gw, "font");
        widgets = ((Object[]) EmulatorHarness.field(gw, "sprites"))[20];
    }

    @AfterClass
    public static void stop() throws Exception { h.destroy(); }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Matches on name and argument count only and invokes on the given instance; boxed ints
        // are unboxed for int parameters.
        for (Method m : target.getClass().getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) { m.setAccessible(true); return m.invoke(target, args); }
        throw new NoSuchMethodException(name);
    }
    static int lines(String s, int off, int len, int width, int[] widths) throws Exception {
        // Fills widths with each line's width and returns the number of lines.
        return (Integer) call(font, "countLines", s.toCharArray(), off, len, width, widths);
    }
    static int w(String s) { return SYSTEM.stringWidth(s); }

    @Test
    public void linesBreakAtTheLastSpaceThatFitsAtNewlinesAndInsideOverlongWords() throws Exception {
        int[] widths = new int[100];
        assertEquals(2, lines("one two three", 0, 13, w("one two"), widths));
        assertArrayEquals(new int[] {w("one two"), w("three")}, new int[] {widths[0], widths[1]});
        // One pixel narrower than "one two" forces a break after "one", giving 3 lines.
        assertEquals(3, lines("one two three", 0, 13, w("one two") - 1, widths));
        // Offset 4, length 3 measures only "two".
        assertEquals(1, lines("one two three", 4, 3, 200, widths));
        assertEquals(w("two"), widths[0]);
        // The two newlines give "ab", an empty line of width 0, and "cd".
        assertEquals(3, lines("ab\n\ncd", 0, 6, 200, widths));
        assertEquals(0, widths[1]);
        int n = lines("abcdefghij", 0, 10, w("abc"), widths);
        int chars = 0;
        for (int k = 0; k < n; k++) {
            assertTrue(widths[k] <= w("abc"));
            chars += widths[k];
        }
        // The pieces of the broken word must add up to the whole word's width, so no character is
        // lost or counted twice.
        assertEquals(w("abcdefghij"), chars);
        Graphics g = Image.createImage(240, 320).getGraphics();
        // Split at each newline, the text gives six lines: an empty one, "Help one.", three empty
        // ones and "Help two.".
        assertEquals(6, call(font, "drawWrappedString", g, "\nHelp one.\n\n\n\nHelp two.", 120, 160, 3, 220));
        // countLines accepts null for the widths array, and its count matches what
        // drawWrappedString returns.
        assertEquals(lines("one two three", 0, 13, w("one two"), null),
                call(font, "drawWrappedString", g, "one two three", 0, 0, 20, w("one two")));
    }

    @Test
    public void aCentredStringHasItsInkAroundThePoint() throws Exception {
        Image image = Image.createImage(240, 320);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        call(font, "setVariant", 0);
        call(font, "drawString", g, "WWWW", 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int top = 320, bottom = -1, left = 240, right = -1;
        // Finds the bounding box of every pixel that is not black.
        for (int k = 0; k < rgb.length; k++) {
            if ((rgb[k] & 0xffffff) != 0) {
                top = Math.min(top, k / 240); bottom = Math.max(bottom, k / 240);
                left = Math.min(left, k % 240); right = Math.max(right, k % 240);
            }
        }
        // Ink must fall within half a font height above and below y 160, and its horizontal middle
        // within 2 px of x 120.
        assertTrue(top >= 160 - SYSTEM.getHeight() / 2 && bottom < 160 + SYSTEM.getHeight() / 2);
        assertTrue(Math.abs((left + right) / 2 - 120) <= 2);
    }

    @Test
    public void frameBoundsAreRelativeToTheDrawPointAndMirroredByTheFlags() throws Exception {
        int[] out = new int[4];
        call(widgets, "getFrameBounds", out, 1, 0, -1, 0); // health bar fill
        assertArrayEquals(new int[] {2, 2, 102, 6}, out);
        // Flag 1 mirrors x: {2, 2, 102, 6} becomes {-102, 2, -2, 6}, each edge negated and the two
        // swapped.
        call(widgets, "getFrameBounds", out, 1, 0, -1, 1);
        assertArrayEquals(new int[] {-102, 2, -2, 6}, out);
        // Flag 2 mirrors y the same way.
        call(widgets, "getFrameBounds", out, 1, 0, -1, 2);
        assertArrayEquals(new int[] {2, -6, 102, -2}, out);
        call(widgets, "getFrameBounds", out, 5, -1, 0); // frame 5: the right soft key, by its bottom-right corner
        assertArrayEquals(new int[] {-30, -14, 0, 0}, out);
        assertEquals(2, call(widgets, "getFrameCount", 18));
        call(widgets, "getFrameBounds", out, 18, 1, -1, 0); // the blinking power fill's empty frame
        // The empty frame has zero width.
        assertEquals(0, out[2] - out[0]);
    }
}
