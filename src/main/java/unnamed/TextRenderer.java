package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in a MIDP system font. The callers pass font id 101, the only one the code names; every id
 * maps to the one font below.
 */
public final class TextRenderer {

    // SMALL fits the intro's 12-pixel line spacing.
    private static final Font FONT = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // Light yellow reads on the dark intro fill 0x191910 and on the dialog panel.
    private static final int COLOR = 0xFFFFCC;

    /**
     * Breaks at spaces into lines no wider than width. A word wider than a line stands alone on
     * its line; runs of spaces collapse, and a blank text gives one empty line.
     */
    public static String[] wrap(String text, int width, int font) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf(' ', start);
            if (end < 0) {
                end = text.length();
            }
            if (end > start) {
                String word = text.substring(start, end);
                if (line.length() == 0) {
                    line = word;
                } else if (FONT.stringWidth(line + ' ' + word) > width) {
                    lines.addElement(line);
                    line = word;
                } else {
                    line = line + ' ' + word;
                }
            }
            start = end + 1;
        }
        if (line.length() > 0 || lines.isEmpty()) {
            lines.addElement(line);
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public static int measure(String text, int font) {
        return FONT.stringWidth(text);
    }

    public static int lineHeight(int font) {
        return FONT.getHeight();
    }

    public static void drawLine(Graphics g, String line, int x, int y, int anchor) {
        drawText(g, line, x, y, anchor, 101);
    }

    /**
     * drawString refuses VCENTER, so it becomes TOP half a line higher.
     */
    public static void drawText(Graphics g, String text, int x, int y, int anchor, int font) {
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= FONT.getHeight() / 2;
        }
        g.setFont(FONT);
        g.setColor(COLOR);
        g.drawString(text, x, y, anchor);
    }

    /**
     * One line under another, lineHeight apart, the first at y.
     */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int anchor, int font) {
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], x, y + i * FONT.getHeight(), anchor, font);
        }
    }
}
