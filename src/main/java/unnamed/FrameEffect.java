package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A short animation at a fixed spot.
 */
public final class FrameEffect {

    // Top-left position
    public int x, y;

    // Sprite width/height
    public int width, height;

    public int slot, frame;

    public Image image;

    public final void render(Graphics g) {
        // Three columns, each held for three renders. After the ninth render, frame is 9 and the
        // effect removes itself.
        ZombieCanvas.drawImageAt(g, image, x, y, width, height, frame / 3 % 3 * width, 0);
        ++frame;
        if (frame > 8) {
            ZombieCanvas.removeEffect(slot);
        }
    }
}
