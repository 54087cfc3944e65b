/*
 * Helpers for replacing substrings and for drawing text with a shadow.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** 公用文字工具类 */
public final class TextUtil {

    /**
     * Replaces every non-overlapping match from left to right, so "{T}/{T}" with "8" gives "8/8".
     * str must not be empty, or the loop never advances.
     */
    public static String replace(String content, String str, String replace) {
        int seg = 0;
        int idx = content.indexOf(str);
        StringBuffer buff = new StringBuffer();
        while (idx != -1) {
            buff.append(content.substring(seg, idx)).append(replace);
            seg = idx + str.length();
            idx = content.indexOf(str, seg);
        }
        buff.append(content.substring(seg));
        return buff.toString();
    }

    /**
     * Draws a black copy 1 pixel right and down first, then the coloured text on top. The Graphics
     * is left set to color.
     */
    public static void drawOutlinedString(Graphics g, String s, int x, int y, int anchor, int color) {
        g.setColor(0x000000);
        g.drawString(s, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
