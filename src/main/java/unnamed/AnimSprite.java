/*
 * Animated sprites that add themselves to ZombieCanvas.particleList when built and take frames
 * from one image split into six equal-width cells side by side. Each update moves the sprite by
 * its velocity, may remove it from the list, then advances the frame, which draw turns into a
 * cell. Kind 99 loops its six cells and is removed only after shakeCounter is 0 and it has left
 * the 0..240 horizontal range; other kinds step forward from the given frame and are dropped after
 * frame 6.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimSprite {

    public int posX;
    public int posY;

    public int kind;
    public int frame;
    public int frameWidth;
    public int frameHeight;
    public int velX;
    public int velY;

    public Image image;

    public final void draw(Graphics g) {
        // Kind 99 wraps so its frame can grow without limit: with a 120-pixel image frameWidth is
        // 20, and frame 8 gives cell 2 at srcX 40.
        int srcX = frameWidth * (this.kind == 99 ? this.frame % 6 : this.frame);
        ZombieCanvas.drawImageAt(g, this.image, this.posX, this.posY, this.frameWidth, this.frameHeight, srcX, 0);
    }

    private void move() {
        this.posX += this.velX;
        this.posY += this.velY;
    }

    private void remove() {
        ZombieCanvas.particleList.removeElement(this);
    }

    public AnimSprite(Image image, int x, int y, int velocityX, int velocityY, int kind, int frame) {
        // Kind 99 ignores the frame argument and always starts at cell 0.
        if (kind == 99) {
            this.posX = x;
            this.posY = y;
            this.velX = velocityX;
            this.velY = velocityY;
            this.image = image;
            this.kind = kind;
            this.frame = 0;
            this.frameWidth = this.image.getWidth() / 6;
            this.frameHeight = this.image.getHeight();
            ZombieCanvas.particleList.addElement(this);
        } else {
            this.posX = x;
            this.posY = y;
            this.velX = velocityX;
            this.velY = velocityY;
            this.image = image;
            this.kind = kind;
            this.frame = frame;
            this.frameWidth = this.image.getWidth() / 6;
            this.frameHeight = this.image.getHeight();
            ZombieCanvas.particleList.addElement(this);
        }
    }

    public final void update() {
        move();
        if (this.kind != 99) {
            // The frame is tested before it is incremented, so removal happens on the update that
            // finds frame at 7.
            if (this.frame > 6) {
                remove();
            }
        } else if (ZombieCanvas.shakeCounter == 0) {
            System.out.println("jiangli_index = " + ZombieCanvas.shakeCounter);
            ZombieCanvas.shaking = false;
            if (this.posX > 240 || this.posX < 0) {
                remove();
            }
        }
        this.frame++;
    }
}
