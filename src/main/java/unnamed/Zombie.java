package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One enemy on the 240x320 field. It walks from an edge toward a target point and animates. On
 * death it plays its effects, hands out its reward and frees its slot.
 */
public final class Zombie {

    // Position
    public int	posX, posY;
    public int	jumpHeight, jumpY, fallSpeed;

    // Target position
    public int	targetX, targetY;

    // Type, velocity and slot index
    public int	type, velX, velY, slot;

    // Sprite images
    public Image	walkImage, hurtImage, shadowImage;
    public int	frameWidth, frameHeight;

    // Movement / animation
    public int	moveStep, animTick, side, attack, reward;
    public int	deathFrames, hp;
    public boolean dying, attacking;
    /**
     * Percent chances per kind (0 to 7) for the tenth-HP roll. toughChances is the chance of the
     * fifty-times roll, which is checked only when the first roll misses.
     */
    public int[]	weakChances   = new int[] { 10, 10, 10, 10, 10, 10, 10, 10 };
    public int[]	toughChances  = new int[] { 10, 10, 20, 20, 50, 50, 70, 80 };

    public int	spinTick;

    public static int bannerY = 0;
    public int	bannerStep = 1;
    public int	frameTick;
    public static boolean bannerDone = false;

    public boolean	dragonHit;

    public int	flashTimer;

    // Hit-effect animation
    public int	effectIndex;
    public boolean	effectActive;
    public int	effectX, effectY;
    public Image[]	effectImages;

    public boolean	deathActive;
    public int	deathFrame, deathTick;

    public boolean	deathEffectActive;
    public int	deathImageIndex, deathX, deathY;

    /**
     * Constructor: sets up image dimensions, HP, speed,
     * and initial spawn position based on which side it comes from.
     */
    public Zombie(int side, int kind, Image walkImg, Image hurtImg, int idx) {
        type       = kind;
        // The walk strip holds four frames side by side, so a 160-pixel strip gives frames 40
        // wide.
        frameWidth = walkImg.getWidth() / 4;
        frameHeight = walkImg.getHeight();
        moveStep   = 1;
        shadowImage = ZombieCanvas.shadowImage;

        // Determine HP: chance of a tenth, of fifty times, or a randomized normal value
        // These are two separate rolls. With a base of 100, the first roll gives 10 and the second
        // gives 100 * 500 / 10 = 5000. Otherwise HP is 100 + 50 - r, so 150 for r = 0 and 51 for r
        // = 99.
        if (RandomUtil.randomInt(100) < weakChances[kind]) {
            hp = ZombieCanvas.zombieHp[kind] / 10;
        } else if (RandomUtil.randomInt(100) < toughChances[kind]) {
            hp = ZombieCanvas.zombieHp[kind] * 500 / 10;
        } else {
            hp = ZombieCanvas.zombieHp[kind] + (ZombieCanvas.zombieHp[kind] / 2 - ZombieCanvas.zombieHp[kind] * RandomUtil.randomInt(100) / 100);
        }
        ZombieCanvas.printLog("僵尸生命：" + hp);
        // attack also serves as the sun credit and the pickup value in dropReward.
        attack = reward = ZombieCanvas.zombieRewards[kind];

        walkImage = walkImg;
        hurtImage = hurtImg;
        slot      = idx;
        this.side = side;

        // Set spawn and target positions based on edge side
        switch (this.side) {
        // Side 0 enters past the left edge and heads past the right, and side 1 does the reverse.
        // Side 2 drops from the top past the bottom. Any other side leaves position and target at
        // 0.
        case 0:
            posX    = -frameWidth;
            posY    = RandomUtil.randomInt(220);
            targetX = 240 + frameWidth;
            targetY = RandomUtil.randomInt(320);
            break;
        case 1:
            posX    = 240;
            posY    = RandomUtil.randomInt(220);
            targetX = -frameWidth;
            targetY = RandomUtil.randomInt(320);
            break;
        case 2:
            posX    = RandomUtil.randomInt(240);
            posY    = -frameHeight;
            targetX = RandomUtil.randomInt(240);
            targetY = 320 + frameHeight;
            break;
        }

        // Kind 1 zombies are moved into the lower band
        if (kind == 1) {
            // Feet above 200 are shifted down to 200, so posY 50 with height 60 becomes 140. The
            // clamp below still runs afterwards.
            if (posY + frameHeight < 200) {
                posY += 200 - (posY + frameHeight);
            } else if (posY + frameHeight > 240) {
                posY += 240 - (posY + frameHeight);
            }
        }

        // Keep the feet within the walking band
        if (posY + frameHeight < 100) {
            // The feet end up between 100 and 240, so posY 10 with height 60 moves to 40.
            posY += 100 - (posY + frameHeight);
        } else if (posY + frameHeight > 240) {
            posY += 240 - (posY + frameHeight);
        }
    }

    /**
     * Render this zombie and, when idle, its overlay animation.
     */
    public final void render(Graphics g) {
        // Drawing happens before the decrement, so a flashTimer of 2 shows the hurt sprite for two
        // renders.
        updateAndDraw(g);
        if (flashTimer != 0) {
            flashTimer--;
        }
        if (ZombieCanvas.zombiesIdle) {
            // The sleep sheet is six frames wide, and spinTick picks the column.
            ZombieCanvas.drawImageAt(
                    g, ZombieCanvas.sleepImage, posX, posY,
                    ZombieCanvas.sleepImage.getWidth() / 6, -1,
                    spinTick % 6 * ZombieCanvas.sleepImage.getWidth() / 6, 0);
            spinTick++;
        }
    }

    /**
     * Per-frame update and drawing for this zombie.
     */
    private void updateAndDraw(Graphics g) {
        // State 166 runs the tutorial. These blocks affect only types 6 and 7, and only in the
        // matching phase.
        if (ZombieCanvas.state == 166) {

            // Tutorial: motorcycle zombie
            if (type == 6 && ZombieCanvas.tutorialPhase == 2) {
                if (ZombieCanvas.decorImageB == null) {
                    ZombieCanvas.decorImageB = ZombieCanvas.loadImage("/js_motuo");
                }
                // HP is reset every frame, so damage never builds up and the scripted zombie
                // survives.
                hp = 50000;

                // bannerDone and bannerY are static, so every zombie shares this banner state
                // and it must be reset before the next use. The banner slides down by bannerStep
                // each frame and is freed once past 80.
                if (!bannerDone
                        && (posX > 20 && posX < 100
                        || posX > 140 && posX < 240)) {
                    ZombieCanvas.printLog("恐怖的摩托来了。");
                    frameTick++;
                    // Shift binds looser than minus, so x is (240 - width) / 2 and the banner is
                    // centred. The lower half is shown on ticks 6 to 9 of every ten.
                    ZombieCanvas.drawImageAt(g, ZombieCanvas.decorImageB,
                            240 - ZombieCanvas.decorImageB.getWidth() >> 1,
                            bannerY, ZombieCanvas.decorImageB.getWidth(),
                            ZombieCanvas.decorImageB.getHeight() / 2, 0,
                            (ZombieCanvas.decorImageB.getHeight() / 2)
                            * (frameTick % 10 > 5 ? 1 : 0));
                    if (bannerY > 80) {
                        bannerDone = true;
                        ZombieCanvas.decorImageB = null;
                    } else {
                        bannerY += bannerStep;
                    }
                }

                // Reaching the middle band resets the shared banner state, pauses play and moves
                // the tutorial to phase 3.
                if (posX > 100 && posX < 140) {
                    bannerDone     = false;
                    bannerY        = 0;
                    ZombieCanvas.printLog("骑车僵尸 到达中间");
                    ZombieCanvas.gameplayActive = false;
                    ZombieCanvas.tutorialImages[ZombieCanvas.tutorialImageIndex] = null;
                    ZombieCanvas.tutorialImageIndex = 2;
                    ZombieCanvas.tutorialPhase        = 3;
                    ZombieCanvas.shootingEnabled      = false;
                }
            }

            // Tutorial: dragon boss appears
            if (type == 7 && ZombieCanvas.tutorialPhase == 5) {
                hp = 50000;
                if (!bannerDone
                        && posX > 0 && posX < 240
                        && posY > 0 && posY < 320) {
                    if (ZombieCanvas.decorImageA == null) {
                        ZombieCanvas.decorImageA = ZombieCanvas.loadImage("/js_long");
                    }
                    frameTick++;
                    // Drawing stops at offset 79, but the offset keeps growing while the dragon
                    // stays on screen.
                    if (bannerY < 79) {
                        ZombieCanvas.printLog("恐怖的龙来了。");
                        ZombieCanvas.drawImageAt(g, ZombieCanvas.decorImageA,
                                240 - ZombieCanvas.decorImageA.getWidth() >> 1,
                                bannerY,
                                ZombieCanvas.decorImageA.getWidth(),
                                ZombieCanvas.decorImageA.getHeight() / 2, 0,
                                (ZombieCanvas.decorImageA.getHeight() / 2)
                                * (frameTick % 10 > 5 ? 1 : 0));
                    }
                    bannerY += bannerStep;
                }
                // dragonHit makes this step run once. dropReward checks the same flag.
                if (posX > 160 && !dragonHit) {
                    dragonHit = true;
                    System.out.println("大龙出屏幕");
                    ZombieCanvas.tutorialImages[ZombieCanvas.tutorialImageIndex] = null;
                    ZombieCanvas.tutorialImageIndex = 4;
                    ZombieCanvas.gameplayActive         = false;
                    ZombieCanvas.shootingEnabled    = false;
                }
            }
        }

        // animTick counts only in states 5 and 166, which freezes the walk cycle and the death
        // delay elsewhere.
        if (ZombieCanvas.state == 5 || ZombieCanvas.state == 166) {
            animTick++;
        }

        // Draw the walking/hurt sprite if not in death-effect state
        if (!deathEffectActive) {
            if (side == 0) {
                ZombieCanvas.drawImageAt(g, shadowImage,
                        posX - frameWidth / 2 + (side == 0 ? -10 : 10),
                        posY + frameHeight - 25, -1, -1, 0, 0);
                if (flashTimer == 0) {
                    // Each of the four frames is held for four ticks, so animTick 9 shows frame 2.
                    ZombieCanvas.drawImageRegion(g, walkImage,
                            posX - frameWidth / 2, posY,
                            frameWidth, frameHeight,
                            animTick / 4 % 4 * frameWidth, 0,
                            Sprite.TRANS_MIRROR);
                } else {
                    ZombieCanvas.drawImageRegion(g, hurtImage,
                            posX - frameWidth / 2, posY,
                            frameWidth, frameHeight,
                            animTick / 4 % 4 * frameWidth, 0,
                            Sprite.TRANS_MIRROR);
                }
            } else {
                ZombieCanvas.drawImageAt(g, shadowImage,
                        posX - frameWidth / 2 + frameWidth / 2 - 20,
                        posY + frameHeight - 25, -1, -1, 0, 0);
                if (flashTimer == 0) {
                    ZombieCanvas.drawImageRegion(g, walkImage,
                            posX - frameWidth / 2, posY,
                            frameWidth, frameHeight,
                            animTick / 4 % 4 * frameWidth, 0,
                            Sprite.TRANS_NONE);
                } else {
                    ZombieCanvas.drawImageRegion(g, hurtImage,
                            posX - frameWidth / 2, posY,
                            frameWidth, frameHeight,
                            animTick / 4 % 4 * frameWidth, 0,
                            Sprite.TRANS_NONE);
                }
            }
        }

        // Draw hit effect if one is active
        drawEffect(g);

        // Update death animation counters
        updateDeathAnim();
        drawDeathEffect(g);

        // When dying and the delay has passed, start the death effect
        if (dying && animTick == deathFrames) {
            // kill() zeroes animTick, so this starts eight counted frames later. The equality test
            // makes it fire once.
            deathEffectActive = true;
            setDeathPos(posX, posY);
            System.out.println("僵尸死亡特效");
            for (int i = 0; i < 30; i++) {
                ZombieCanvas.addParticle(
                        ZombieCanvas.starImages,
                        posX + RandomUtil.randomInt(5) - 10,
                        posY + RandomUtil.randomInt(5) - 10 + frameHeight / 2,
                        RandomUtil.randomInt(20) - 10,
                        RandomUtil.randomInt(20) - 10,
                        RandomUtil.randomInt(3),
                        RandomUtil.randomInt(1));
            }
        }
    }

    /**
     * Mark zombie as dying and set the death delay in frames.
     */
    public final void kill() {
        // Restarts animTick for the death delay. The sprite keeps drawing until the death effect
        // begins.
        dying      = true;
        animTick   = 0;
        deathFrames = 8;
    }

    /**
     * Award score and drop reward icons when zombie dies.
     */
    private void dropReward() {
        int[] sunImageByType;

        // Check level-specific scoring rule
        if (ZombieCanvas.levelData[ZombieCanvas.levelIndex * 3] != 0) {
            if (ZombieCanvas.levelData[ZombieCanvas.levelIndex * 3] - 1 == type) {
                ++ZombieCanvas.score;
            }
        } else {
            ZombieCanvas.score += reward;
        }

        // Special handling for dragon boss (type 7)
        if (type == 7) {
            // Outside the unlocked game, the dragon's first death ends its tutorial step. Any
            // dragon death shakes the screen for 20 counts.
            if (!ZombieCanvas.gameUnlocked && !dragonHit) {
                System.out.println("大龙死亡");
                dragonHit = true;
                ZombieCanvas.tutorialImages[ZombieCanvas.tutorialImageIndex] = null;
                ZombieCanvas.tutorialImageIndex = 4;
                ZombieCanvas.gameplayActive         = false;
                ZombieCanvas.shootingEnabled    = false;
            }
            ZombieCanvas.shaking      = true;
            ZombieCanvas.shakeCounter = 20;
        }

        ZombieCanvas.playerStats[2] += attack * ZombieCanvas.sunlightMultiplier;

        // Indexed by type 0 to 7, with types 6 and 7 passing 2 as the last argument. The first
        // free pickup slot is used. When every slot is taken, no pickup appears but the other
        // rewards still apply.
        sunImageByType = new int[] { 0, 0, 0, 1, 1, 1, 1, 1 };

        // Spawn a collectible FlyingTarget
        for (int i = 0; i < ZombieCanvas.pickups.length; ++i) {
            System.out.println("a= " + i + "," + type);
            if (ZombieCanvas.pickups[i] == null) {
                ZombieCanvas.pickups[i] = new FlyingTarget(
                        attack,
                        posX + frameWidth / 2,
                        posY,
                        ZombieCanvas.sunImages[sunImageByType[type]],
                        ZombieCanvas.scoreImages[type],
                        i,
                        type != 7 && type != 6 ? sunImageByType[type] : 2);
                break;
            }
        }

        ZombieCanvas.addExperience(attack);

        if (attack == 100) {
            ZombieCanvas.initParticles(30, 0);
        }

        // This must stay last, because the slot is freed only after every field above has been
        // read.
        ZombieCanvas.removeZombie(slot);
    }

    /**
     * Called when this zombie is hit by a bullet.
     */
    public final void onHit() {
        flashTimer = 2;
        // Outside the tutorial, types 6 and 7 turn around on a roll of 20 or less.
        if (ZombieCanvas.state != 166
                && (type == 6 || type == 7)
                && (RandomUtil.randomInt(100)) <= 20) {
            System.out.println("f_targetx= " + targetX);
            // Sends the target to the opposite edge. 280 with width 40 gives 40, which is within
            // frameWidth, so the target becomes -40. -40 gives 280.
            targetX = Math.abs(240 - targetX);
            if (targetX <= frameWidth) {
                targetX = -frameWidth;
            } else {
                targetX = 240 + frameWidth;
            }
            // From now on attacking doubles the step in advance().
            attacking = true;
            if (side == 1) {
                side = 0;
            } else if (side == 0) {
                side = 1;
            }
        }
    }

    /**
     * Advance this zombie toward its target and remove it when it
     * reaches the target. Returns true if it has been removed.
     */
    public final boolean advance() {
        if (ZombieCanvas.state != 5 && ZombieCanvas.state != 166) {
            return false;
        }

        // Height grows by an accelerating fallSpeed until it reaches two thirds of the frame
        // height.
        if (dying) {
            if (jumpHeight < frameHeight / 3 * 2) {
                jumpHeight += fallSpeed;
            }
            ++fallSpeed;
            jumpY -= velX;
        }

        // Remove when close to target with margin
        if (posX >= targetX - moveStep
                && posX <= targetX + moveStep * 2
                && posY >= targetY - moveStep
                && posY <= targetY + moveStep * 2) {
            // The arrival window is lopsided. With step 1, x must lie between target - 1 and
            // target + 2, and the same holds for y.
            ZombieCanvas.removeZombie(slot);
            return true;
        }

        // Compute velocity toward target and apply
        computeVelX(moveStep);
        posX += velX;
        // velY is computed after posX has moved, so it uses the updated position.
        computeVelY(moveStep);
        posY += velY;

        if (attacking) {
            posX += velX;
            posY += velY;
        }

        // Clamp Y to ground level
        if (posY + frameHeight > 225) {
            // The feet never go below 225. targetY follows so that the arrival check can still
            // match.
            int clampY = 225 - frameHeight;
            targetY = clampY;
            posY    = clampY;
        }
        return false;
    }

    /**
     * Compute horizontal step toward target with clamping.
     */
    private int computeVelX(int step) {
        // Splits the move so the longer axis advances by step and the other axis by its share.
        // From (0,0) to (100,50) with step 1 this gives 100 steps, vx 1 and vy 50/100 = 0. Less
        // than one step away gives 0. The method always returns 0, and the result lands in velX.
        if (step == 0) return 0;
        int curX = posX;
        int curY = posY;
        int dxAbs = Math.abs(curX - targetX);
        int dyAbs = Math.abs(curY - targetY);
        int dist  = dxAbs >= dyAbs ? dxAbs : dyAbs;
        int stepsNeeded = dist / step;
        int vx;
        if (stepsNeeded == 0) {
            vx = 0;
        } else {
            vx = dxAbs / stepsNeeded;
        }
        if (vx >= step) {
            velX = curX >= targetX ? -step : step;
        } else {
            velX = curX >= targetX ? -vx : vx;
        }
        return 0;
    }

    /**
     * Compute vertical step toward target with clamping.
     */
    private int computeVelY(int step) {
        if (step == 0) return 0;
        int curX = posX;
        int curY = posY;
        int dxAbs = Math.abs(curX - targetX);
        int dyAbs = Math.abs(curY - targetY);
        int dist  = dxAbs >= dyAbs ? dxAbs : dyAbs;
        int stepsNeeded = dist / step;
        int vy;
        if (stepsNeeded == 0) {
            vy = 0;
        } else {
            vy = dyAbs / stepsNeeded;
        }
        if (vy >= step) {
            velY = curY >= targetY ? -step : step;
        } else {
            velY = curY >= targetY ? -vy : vy;
        }
        return 0;
    }

    /**
     * Start a hit-effect animation at the given position.
     */
    public final void setEffect(int x, int y) {
        // A new effect starts only while effectIndex is 0, so a sequence past its first frame runs
        // to the end.
        if (effectIndex == 0) {
            effectX = x;
            effectY = y;
            effectIndex = 0;
            effectActive = true;
            effectImages = ZombieCanvas.attackImages;
        }
    }

    /**
     * Draw hit-effect animation frame sequence.
     */
    private void drawEffect(Graphics g) {
        if (effectActive) {
            int halfW = effectImages[effectIndex].getWidth()  / 2;
            int halfH = effectImages[effectIndex].getHeight() / 2;
            ZombieCanvas.drawImageAt(g, effectImages[effectIndex],
                    effectX - halfW, effectY - halfH,
                    halfW * 2, halfH * 2, 0, 0);
            ++effectIndex;
            if (effectIndex > effectImages.length - 1) {
                effectIndex = 0;
                effectActive = false;
            }
        }
    }

    /**
     * Update the death animation counters.
     */
    private void updateDeathAnim() {
        // Each death frame lasts six ticks, and the sequence ends after frame 5, so it takes 36
        // renders in all.
        if (deathActive) {
            ++deathTick;
            if (deathTick > 5) {
                deathTick = 0;
                ++deathFrame;
            }
            if (deathFrame > 5) {
                deathFrame   = 0;
                deathActive   = false;
            }
        }
    }

    /**
     * Set the death-effect position.
     */
    private void setDeathPos(int x, int y) {
        deathX = x;
        deathY = y;
    }

    /**
     * Draw sequential frames of the death-effect image; drops the
     * reward when the sequence ends.
     */
    private void drawDeathEffect(Graphics g) {
        if (deathEffectActive) {
            // The clip is set to the current image centred on deathX, and it is left in place
            // afterwards.
            g.setClip(
                    deathX - (ZombieCanvas.deadImages[deathImageIndex].getWidth() >> 1),
                    deathY,
                    ZombieCanvas.deadImages[deathImageIndex].getWidth(),
                    ZombieCanvas.deadImages[deathImageIndex].getHeight());
            g.drawImage(ZombieCanvas.deadImages[deathImageIndex],
                    deathX - (ZombieCanvas.deadImages[deathImageIndex].getWidth() >> 1),
                    deathY, 0);
            ++deathImageIndex;
            // The reward drops only after the last image has been shown. dropReward also removes
            // the zombie.
            if (deathImageIndex > ZombieCanvas.deadImages.length - 1) {
                deathImageIndex   = 0;
                deathEffectActive = false;
                dropReward();
            }
        }
    }
}
