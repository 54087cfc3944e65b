/*
 * Models one projectile. The constructor rolls its damage, takes its direction from the frame
 * index and sets how many zombies it may pierce. move advances it, checkHits tests it against the
 * zombie array, and render draws it or runs down its linger timer. Hits and removals go through
 * ZombieCanvas statics, including the shared hitBox array and removeProjectile(slot). A level-4
 * bullet switches to splash and then explosion mode through the exploding field, and animate
 * drives the flash counters once an explosion has assigned currentImage.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class Bullet {

    // Position
    public int	x, y;

    /**
     * Size of the collision box, taken from images[0] in setupImage. frameIndex (0 to 18) picks
     * the direction and sprite, and velX and velY are the per-move step before the speed
     * multiplier.
     */
    public int	width, height, frameIndex, velX, velY;

    /**
     * Index into powerTable, so 0 to 5; it also chooses the pierce count, speed, sprite and
     * whether the bullet explodes.
     */
    public int	level;

    public int	damage;

    // Which slot in the bullet array
    public int	slot;

    // Per-frame direction tables
    public int[]	offsetTableX = { -9, -8, -7, -6, -5, -4, -3, -2, -1,
        0,  1,  2,  3,  4, 5, 6, 7, 8, 9};
    /**
     * Indexed by the same frame as offsetTableX: frame 0 gives a step of (-9, 0), frame 9 gives
     * (0, -5) straight up and frame 18 gives (9, 0). No y step is positive, so bullets never move
     * down.
     */
    public int[]	offsetTableY = {  0, -1, -2, -3, -4, -5, -5, -5, -5,
        -5, -5, -5, -5, -5, -4, -3, -2, -1, 0};

    public Image[]	images;

    /**
     * Slots of zombies this bullet has already damaged, with 99 marking a free entry; three
     * entries mean a piercing bullet damages at most three different zombies, each once.
     */
    public int[]	hitIds = { 99, 99, 99 };

    /**
     * Set in the constructor to 4, 0 and 2: lastLevel is the exploding level, and firstLevel and
     * secondLevel get one and three hits.
     */
    public int	lastLevel, firstLevel, secondLevel;

    /**
     * Chooses the skill hit box in checkHits: 0 is a column around the bullet, 1 the whole 240 by
     * 320 screen.
     */
    public int	kind;

    public int[]	powerTable = { 10, 15, 20, 30, 50, 40 };

    /**
     * hitsLeft counts remaining pierces. stunFrames, when nonzero, is a countdown during which the
     * bullet is neither drawn nor collides, and at whose end it is removed.
     */
    public int	hitsLeft, stunFrames;

    /**
     * exploding is set once a level-4 bullet first touches a zombie; hitFlag marks a running
     * explosion flash and is cleared by animate.
     */
    public boolean exploding, hitFlag;
    /**
     * Explosion image, assigned only in the explosion branch of checkHits and read by animate, so
     * it is null until then.
     */
    public Image   currentImage;

    public int	animTick, animCycle;

    public Bullet(int x, int y, int level, int frameIdx, Image[] imgs,
           int slot, int serial, int kind) {
        setImages(imgs);
        System.out.println("炮弹等级：" + level);
        // Base power plus a random fraction of it: level 2 with a roll of 25 gives 20 + 20 * 25 /
        // 100 = 25.
        damage = powerTable[level]
                + powerTable[level]
                * RandomUtil.randomInt(50) / 100;
        lastLevel  = 4;
        firstLevel = 0;
        secondLevel = 2;
        this.level    = level;
        this.slot = slot;
        this.x        = x;
        this.y        = y;
        frameIndex    = frameIdx;
        ZombieCanvas.printLog("子弹威力：" + damage);
        // Must follow the frameIndex assignment, since it reads both tables at that frame;
        // setupImage likewise needs images set first.
        setOffset(frameIndex);
        setupImage(level);

        // Levels 0 and 4 pierce once and level 2 three times. Levels 1, 3 and 5 keep hitsLeft at
        // 0, so checkHits removes them on their first direct hit.
        if (level == firstLevel) {
            hitsLeft = 1;
        } else if (level ==  secondLevel) {
            hitsLeft = 3;
        } else if (level ==  lastLevel) {
            hitsLeft = 1;
        }
        this.kind = kind;
    }

    private void setImages(Image[] imgs) {
        images = imgs;
    }

    /**
     * Check collision against all active zombies.
     * Handles splash (level 4), explosion, and single-hit logic.
     */
    public final void checkHits(Zombie[] zombies) {
        boolean hit = false;

        // Collisions run only in play state 5 or 166; move and animate use the same gate.
        if (ZombieCanvas.state != 5 && ZombieCanvas.state != 166) {
            return;
        }

        // Local, so splash mode lasts only for the rest of this call, while the exploding field
        // carries over to later calls.
        boolean splashing = false;
        for (int i = 0; i < zombies.length; ++i) {
            if (zombies[i] != null && stunFrames == 0) {

                // The splash box spans 36 pixels either side of x and 95 above and below y. Like
                // every box here, it is tested only against the top half of the zombie's frame.
                if (splashing) {
                    // Area-splash hit
                    ZombieCanvas.hitBox[0] = x - 36;
                    ZombieCanvas.hitBox[1] = y - 95;
                    ZombieCanvas.hitBox[2] = x + 36;
                    ZombieCanvas.hitBox[3] = y + 95;
                    System.out.println("i = " + i + ","
                            + ZombieCanvas.hitBox[0] + ","
                            + ZombieCanvas.hitBox[1]);
                    if (ZombieCanvas.hitBox[2]
                            > zombies[i].posX
                            && ZombieCanvas.hitBox[0]
                            < zombies[i].posX + zombies[i].frameWidth
                            && ZombieCanvas.hitBox[3]
                            > zombies[i].posY
                            && ZombieCanvas.hitBox[1]
                            < zombies[i].posY + zombies[i].frameHeight / 2) {
                        zombies[i].hp -= damage;
                        zombies[i].onHit();
                        System.out.println("扣血" + (level + 1));
                        // The dying check keeps kill from restarting the death timer of a zombie
                        // that is already dying.
                        if (zombies[i].hp <= 0 && !zombies[i].dying) {
                            zombies[i].kill();
                        }
                    }
                } else if (exploding) {
                    // Explosion area hit
                    currentImage = ZombieCanvas.attackImages[level - 1];
                    ZombieCanvas.hitBox[0] =
                            x - (currentImage.getWidth() >> 1);
                    ZombieCanvas.hitBox[1] =
                            y - (currentImage.getHeight() >> 1);
                    ZombieCanvas.hitBox[2] =
                            x - (currentImage.getWidth() >> 1)
                            + currentImage.getWidth();
                    ZombieCanvas.hitBox[3] =
                            y - (currentImage.getHeight() >> 1)
                            + currentImage.getHeight();
                    if (ZombieCanvas.hitBox[2]
                            > zombies[i].posX
                            && ZombieCanvas.hitBox[0]
                            < zombies[i].posX + zombies[i].frameWidth
                            && ZombieCanvas.hitBox[3]
                            > zombies[i].posY
                            && ZombieCanvas.hitBox[1]
                            < zombies[i].posY + zombies[i].frameHeight / 2) {
                        onHit(x - (currentImage.getWidth() >> 1),
                                y - (currentImage.getHeight() >> 1));
                        // Stops the bullet and sets stunFrames to 30, so the rest of this scan
                        // skips every later zombie and render removes the bullet 30 renders later.
                        resetAfterHit();
                        zombies[i].hp -= damage;
                        zombies[i].onHit();
                        if (zombies[i].hp <= 0 && !zombies[i].dying) {
                            zombies[i].kill();
                        }
                    }
                } else if (ZombieCanvas.skillActive) {
                    // Instant-kill skill
                    if (kind == 0) {
                        // Kind 0 spans x - 59 to x + 59 and y - 180 to y + 301. A kind other than
                        // 0 or 1 keeps whatever the shared hitBox last held.
                        ZombieCanvas.hitBox[0] = x - 59;
                        ZombieCanvas.hitBox[1] = y - 180;
                        ZombieCanvas.hitBox[2] = x - 59 + 118;
                        ZombieCanvas.hitBox[3] = y - 59 + 360;
                    } else if (kind == 1) {
                        ZombieCanvas.hitBox[0] = 0;
                        ZombieCanvas.hitBox[1] = 0;
                        ZombieCanvas.hitBox[2] = 240;
                        ZombieCanvas.hitBox[3] = 320;
                    }
                    if (ZombieCanvas.hitBox[2]
                            > zombies[i].posX
                            && ZombieCanvas.hitBox[0]
                            < zombies[i].posX + zombies[i].frameWidth
                            && ZombieCanvas.hitBox[3]
                            > zombies[i].posY
                            && ZombieCanvas.hitBox[1]
                            < zombies[i].posY + zombies[i].frameHeight / 2) {
                        // Setting hp to 0 makes the kill check below true for any zombie not
                        // already dying.
                        zombies[i].hp = 0;
                        zombies[i].onHit();
                        if (zombies[i].hp <= 0 && !zombies[i].dying) {
                            zombies[i].kill();
                        }
                    }
                } else if (!(x + width <= zombies[i].posX
                        || x >= zombies[i].posX + zombies[i].frameWidth
                        || y + height <= zombies[i].posY
                        || y >= zombies[i].posY + zombies[i].frameHeight / 2
                        || zombies[i].dying)) {
                    // Starts the zombie's hit effect even when this bullet has already damaged
                    // that zombie.
                    zombies[i].setEffect(x, y);

                    // Scans hitIds for this zombie's slot or the first free entry. Entries holding
                    // other zombies are skipped, and a match breaks without damage. A free entry
                    // records the zombie and damages it once. If all three entries hold other
                    // zombies, nothing happens.
                    if (level != lastLevel) {
                        int j;
                        for (j = 0; j < 3; ++j) {
                            if (hitIds[j] != zombies[i].slot) {
                                if (hitIds[j] != 99
                                        || hitIds[j] == zombies[i].slot) {
                                    continue;
                                }
                                zombies[i].hp -= damage;
                                hitIds[j] = zombies[i].slot;
                                zombies[i].onHit();
                                if (zombies[i].hp <= 0 && !zombies[i].dying) {
                                    zombies[i].kill();
                                }
                                if (hitsLeft > 0) {
                                    --hitsLeft;
                                }
                                System.out.println("Cc = " + j + ","
                                        + hitIds[j] + ","
                                        + zombies[i].slot);
                            }
                            break;
                        }
                        // Levels 1, 3 and 5 start at 0, so this is true on their first contact;
                        // the continue skips the level-4 code below.
                        if (hitsLeft <= 0) {
                            hit = true;
                        }
                        continue;
                    }

                    // Last-level explosion: the loop's increment restarts the scan at slot 0.
                    splashing = true;
                    i        = -1;
                    // Makes later calls take the explosion branch; in this call the splash branch,
                    // tested first, handles every zombie.
                    exploding = true;
                }
            }
        }

        // hitsLeft is checked again because level-0 and level-2 bullets set hit only once their
        // count reaches 0. Level-4 bullets never set hit and leave through the stunFrames
        // countdown or move.
        if (hit && hitsLeft == 0) {
            ZombieCanvas.removeProjectile(slot);
        }
    }

    /**
     * Only levels 0 to 4 set the collision size; level 5 keeps width and height at 0.
     */
    private void setupImage(int level) {
        switch (level) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                width  = images[0].getWidth();
                height = images[0].getHeight();
                break;
        }
    }

    private void resetAfterHit() {
        velX        = 0;
        velY        = 0;
        stunFrames = 30;
    }

    /**
     * frame must be 0 to 18, the length of both tables.
     */
    public final void setOffset(int frame) {
        velX = offsetTableX[frame];
        velY = offsetTableY[frame];
    }

    /**
     * While stunFrames runs the bullet is not drawn, and it is removed when the count reaches 0.
     * It is also hidden while the skill is active.
     */
    public final void render(Graphics g) {
        if (stunFrames != 0) {
            --stunFrames;
            if (stunFrames == 0) {
                ZombieCanvas.removeProjectile(slot);
            }
        } else if (!ZombieCanvas.skillActive && stunFrames == 0) {
            drawFrame(g, frameIndex);
        }
    }

    /**
     * Draw the correct sprite frame based on current trajectory offset.
     */
    private void drawFrame(Graphics g, int frame) {
        // Levels 0, 1 and 3 always use the first image
        int imageIndex;
        // Levels 0, 1 and 3 use one image, and other levels pick by frame. Frames 0 to 9 use
        // images[9 - frame] mirrored, so frame 3 uses images[6]. Frames 10 to 18 use
        // images[frame - 10].
        if (level == 0 || level == 1 || level == 3) {
            imageIndex = 0;
        } else {
            imageIndex = frameIndex;
        }

        // Two star particles are added on every drawn frame, starting near x - 15 with random
        // offsets.
        ZombieCanvas.addParticle(
                ZombieCanvas.starImages,
                x + RandomUtil.randomInt(5) - 15,
                y,
                RandomUtil.randomInt(10) - 5,
                3 + RandomUtil.randomInt(3),
                3,
                RandomUtil.randomInt(3));
        ZombieCanvas.addParticle(
                ZombieCanvas.starImages,
                x + RandomUtil.randomInt(5) - 15,
                y,
                RandomUtil.randomInt(10) - 5,
                3 + RandomUtil.randomInt(3),
                3,
                RandomUtil.randomInt(3));

        switch (frame) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                if (level == 0 || level == 1 || level == 3) {
                    ZombieCanvas.drawImageAt(g, images[imageIndex],
                            x - images[imageIndex].getWidth(),
                            y - images[imageIndex].getHeight(),
                            -1, -1, 0, 0);
                } else {
                    ZombieCanvas.drawImageRegion(g, images[9 - imageIndex],
                            x - images[9 - imageIndex].getWidth(),
                            y - images[9 - imageIndex].getHeight(),
                            -1, -1, 0, 0,
                            Sprite.TRANS_MIRROR);
                }
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18: {
                if (level == 0 || level == 1 || level == 3) {
                    ZombieCanvas.drawImageAt(g, images[imageIndex],
                            x - images[imageIndex].getWidth(),
                            y - images[imageIndex].getHeight(),
                            -1, -1, 0, 0);
                } else {
                    ZombieCanvas.drawImageAt(g, images[imageIndex % 10],
                            x - images[imageIndex % 10].getWidth(),
                            y - images[imageIndex % 10].getHeight(),
                            -1, -1, 0, 0);
                }
            }
        }
    }

    /**
     * Advance bullet position; remove if off screen.
     */
    public final void move() {
        // Level 1 moves three times its table step per call and other levels twice, so frame 9 at
        // level 1 moves y by -15.
        int speedMul;

        if (ZombieCanvas.state != 5 && ZombieCanvas.state != 166) {
            return;
        }

        if (level == 1) {
            speedMul = 3;
        } else {
            speedMul = 2;
        }

        x += velX * speedMul;
        y += velY * speedMul;
        // Only the top, left and right edges remove the bullet, each 30 pixels outside the
        // 240-wide screen.
        if (y < -30) {
            ZombieCanvas.removeProjectile(slot);
        }
        if (x < -30) {
            ZombieCanvas.removeProjectile(slot);
        }
        if (x > 270) {
            ZombieCanvas.removeProjectile(slot);
        }
    }

    /**
     * Start explosion-hit flash.
     */
    private void onHit(int px, int py) {
        hitFlag = true;
    }

    /**
     * Advance the explosion flash counters.
     */
    public final void animate(Graphics g) {
        int frameW, frameH;

        if (ZombieCanvas.state != 5 && ZombieCanvas.state != 166) {
            return;
        }
        frameW = currentImage.getWidth();
        frameH = currentImage.getHeight();
        // Resets the clip to the full 240 by 320 screen.
        g.setClip(0, 0, 240, 320);

        // Six ticks make one cycle, and the flag clears when the cycle passes 5. After 36 calls
        // hitFlag is false and both counters are back at 0.
        ++animTick;
        if (animTick > 5) {
            animTick = 0;
            ++animCycle;
        }
        if (animCycle > 5) {
            animCycle = 0;
            hitFlag    = false;
        }
    }
}
