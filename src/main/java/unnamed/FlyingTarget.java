/*
 * Moves a sprite from its start toward the fixed point (95,10). step waits out the delay, then
 * raises the speed by one per call and moves along a line toward the target until both axes are
 * inside the speed window, where it calls ZombieCanvas.removePickup with its slot and returns
 * true. drawSprite trails star particles and bobs the sprite; drawShadow draws two images at the
 * start point and lifts that point one pixel per call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FlyingTarget {

    public int startX;
    public int startY;
    public int posX;
    public int posY;
    public int frameCount;
    public int delay;
    public int stepX;
    public int stepY;
    public int targetX;
    public int targetY;
    public int speed;
    public int slot;
    public Image sprite;
    public Image shadow;

    /**
     * The longer axis moves by v and the shorter by a proportional share, both capped at v; the
     * result goes to stepX and the returned 0 carries nothing. Example: from (175,250) at v 3, dx
     * 80 and dy 240 give 80 steps, so stepX is -1 and stepY is -3.
     */
    private int computeStepX(int v) {
        if (v == 0) {
            return 0;
        }
        int curX = this.posX;
        int curY = this.posY;

        int dx = Math.abs(curX - this.targetX);
        int dy = Math.abs(curY - this.targetY);

        int stepsCount = dx >= dy ? dx : dy;
        int stepSize = 0;
        if ((stepsCount /= v) != 0) {
            stepSize = dx / stepsCount;
        }

        if (stepSize >= v) {
            this.stepX = curX >= this.targetX ? -v : v;
        } else {
            this.stepX = curX >= this.targetX ? -stepSize : stepSize;
        }
        return 0;
    }

    private int computeStepY(int v) {
        if (v == 0) {
            return 0;
        }
        int curX = this.posX;
        int curY = this.posY;

        int dx = Math.abs(curX - this.targetX);
        int dy = Math.abs(curY - this.targetY);

        int stepsCount = dx >= dy ? dx : dy;
        int stepSize = 0;
        if ((stepsCount /= v) != 0) {
            stepSize = dy / stepsCount;
        }

        if (stepSize >= v) {
            this.stepY = curY >= this.targetY ? -v : v;
        } else {
            this.stepY = curY >= this.targetY ? -stepSize : stepSize;
        }
        return 0;
    }

    /**
     * reward and sunKind are unused. It flies toward (95,10) after a 20-step wait, starting at
     * speed 2.
     */
    public FlyingTarget(int reward, int x, int y, Image sprite, Image shadow, int slot, int sunKind) {
        this.sprite = sprite;
        this.shadow = shadow;
        this.startX = this.posX = x;
        this.startY = this.posY = y;
        this.slot = slot;
        this.targetX = 95;
        this.targetY = 10;
        this.speed = 2;
        this.delay = 20;
    }

    public final void drawSprite(Graphics g) {
        this.frameCount++;
        // The particle starts 10 to 14 pixels right of and below the sprite, with each velocity in
        // -10..9 and frame 0..2.
        ZombieCanvas.addParticle(
                ZombieCanvas.starImages,
                this.posX + RandomUtil.randomInt(5) - 10 + 20,
                this.posY + RandomUtil.randomInt(5) - 10 + 20,
                RandomUtil.randomInt(20) - 10,
                RandomUtil.randomInt(20) - 10,
                3,
                RandomUtil.randomInt(3)
        );

        // The bob follows delay: delay 20 gives 3 - 4 = -1, and once delay reaches 0 it stays at
        // 3.
        ZombieCanvas.drawImageAt(g, this.sprite, this.posX, this.posY + (3 - (this.delay / 2) % 6), -1, -1, 0, 0);
    }

    public final void drawShadow(Graphics g) {
        ZombieCanvas.drawImageAt(g, this.shadow, this.startX - 20, this.startY, -1, -1, 0, 0);
        ZombieCanvas.drawImageAt(g, ZombieCanvas.scoreBgImage, this.startX + 20, this.startY, -1, -1, 0, 0);
        this.startY--;
    }

    public final boolean step() {
        if (this.delay != 0) {
            this.delay--;
            return false;
        }
        this.speed++;

        // The window reaches twice the speed past the target but only one speed before it.
        if (this.posX < this.targetX - this.speed
                || this.posX > this.targetX + this.speed * 2
                || this.posY < this.targetY - this.speed
                || this.posY > this.targetY + this.speed * 2) {
            this.computeStepX(this.speed);
            this.posX += this.stepX;

            // computeStepY runs after posX has moved, so the Y step is measured from the new X
            // position.
            this.computeStepY(this.speed);
            this.posY += this.stepY;
            return false;
        }

        ZombieCanvas.removePickup(this.slot);

        return true;
    }
}
