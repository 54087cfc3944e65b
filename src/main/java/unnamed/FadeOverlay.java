/*
 * Draws full-screen 240x320 black fades for a state machine kept in the static phase and tick, so
 * only one fade runs at a time and callers invoke updateFade once per frame until it returns true.
 * fillTintedRect does the drawing: opaque colours use fillRect, partly transparent ones go through
 * an ARGB buffer drawn with drawRGB, and alpha 0 draws nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class FadeOverlay {

    public static int phase = 0;
    public static int tick = 0;
    public static boolean done;

    public static final void fillTintedRect(Graphics g, int x, int y, int w, int h, int color) {
        if (w <= 0 || h <= 0) return;
        if ((color & 0xFF000000) == 0xFF000000) {
            g.setColor(color);
            g.fillRect(x, y, w, h);
            return;
        }
        if ((color & 0xFF000000) != 0) {
            int[] pixels = new int[w * h];
            pixels[0] = color;
            // fill the buffer by doubling the already-filled prefix
            int half;
            // Each pass copies the filled prefix after itself: for 10 pixels the filled length
            // goes 1, 2, 4, 8, and the last pass is cut to 2.
            for (int i = 1; i < pixels.length; i += half) {
                half = i;
                if (i + half > pixels.length) {
                    half = pixels.length - i;
                }
                System.arraycopy(pixels, 0, pixels, i, half);
            }
            g.drawRGB(pixels, 0, w, x, y, w, h, true);
        }
    }

    public static final boolean updateFade(Graphics g, boolean repeat, int offset) {
        switch (phase + offset) {
            case 0:
                // Alpha is (15 - tick) * 17 on black, so tick 0 is opaque and tick 15 fully clear;
                // sixteen calls fade the screen in before phase moves on.
                fillTintedRect(g, 0, 0, 240, 320, (15 - tick << 28 | 15 - tick << 24));
                if (tick >= 15) {
                    tick = 0;
                    phase++;
                } else {
                    tick++;
                }
                break;
            case 1:
                // Waits six calls on RandomUtil's shared counter; without repeat the sequence ends
                // here, otherwise it fades back to black.
                if (RandomUtil.tickAndCheck(6)) {
                    if (!repeat) {
                        phase = 0;
                        return true;
                    }
                    phase++;
                }
                break;
            case 2:
                fillTintedRect(g, 0, 0, 240, 320, (tick << 28 | tick << 24));
                if (tick >= 15) {
                    tick = 0;
                    phase++;
                } else {
                    tick++;
                }
                break;
            case 3:
                fillTintedRect(g, 0, 0, 240, 320, (15 - tick << 28 | 15 - tick << 24));
                // tick was reset to 0 when phase 2 ended, so this draws opaque black once before
                // restarting.
                phase = 0;
                return true;
            case 4:
                // Nothing in this class clears done, and phase 5 matches no case, so with offset 4
                // this never returns true.
                if (!done) {
                    fillTintedRect(g, 0, 0, 240, 320, (15 - tick << 28 | 15 - tick << 24));
                    if (tick >= 15) {
                        tick = 0;
                        phase++;
                        done = true;
                    } else {
                        tick++;
                    }
                }
                break;
        }
        return false;
    }
}
