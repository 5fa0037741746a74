/*
 * Runs a boss enemy as a per-frame state machine: update moves it, tests its strikes against the
 * hero and draws it, plus a health bar. It waits in state 10 until the game enters cutscene mode,
 * then idles in state 0. From idle it picks the next move from its timers, hitCount, lastAction,
 * the gap to the hero and whether health has fallen to pinchHealth: a forward strike (9), a
 * spinning rush (7), or a jump (11) that turns into an angled leap (8). A fall (12) starts when
 * the landing test fails while idling or when a leap meets a wall. Each state runs its one-time
 * setup guarded by prevState, and state 5 runs an end sequence before state 13 hides the boss and
 * resets the hero.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Crawler extends BaseSprite {
    /**
     * drawRegion transforms, not frame indices, that animate cycles during the rush: in MIDP
     * Sprite terms 0 is none, 5 is a 90° rotation and 3 a 180° rotation.
     */
    private byte[] frameSeq = new byte[]{0, 5, 3};
    public static Image spriteImg;
    /**
     * Captured when a rush starts; true means the rush moves left (x falls). It is needed because
     * animate overwrites direction with rotation transforms for the whole rush.
     */
    private boolean turning;
    /**
     * Facing when a leap started; after the leap, idle's entry step faces the opposite way.
     */
    public int savedDir;
    public byte moveSpeed;
    public byte yStep;
    public byte prevState;
    public byte lastAction;
    public byte drawTick;
    public byte hideTimer;
    /**
     * Strikes finished since the last forced rush; once it exceeds 3, the next 20-frame check
     * forces a rush and clears it.
     */
    public byte hitCount;
    public int pinchHealth;
    public byte spriteRow;
    public int timer;
    public int hitWidth;
    public int hitHeight;
    public int barY;
    public int barRowY;
    public int iconX;
    public int healthBarX;

    public Crawler(HaloCanvas game, int x, int y) throws Exception {
        super(game, 342, 34, 38, 1, x, y);
        byte[] f = new byte[]{2, 3, 4, 3};
        this.hitWidth = 34;
        this.hitHeight = 35;
        this.spriteRow = 9;
        // Frame row 9 points at y 342 of spriteImg, the strike image drawn in state 9.
        this.frames[9] = 342;
        this.rangeX = 50;
        this.rangeY = 30;
        this.collisionWidth = this.frameWidth;
        this.collisionHeight = this.frameHeight;
        this.health = 69;
        this.healthDefault = this.health;
        // pinchHealth holds half the starting health (69 / 2 = 34), the threshold for the leap
        // attack.
        this.pinchHealth = this.health / 2;
        this.type = 100;
        this.direction = 2;
        this.state = 10;
        this.canRespawn = false;
        this.x = x;
        // The stored y is the top edge, so the given y ends up as the sprite's bottom.
        this.y = y - this.frameHeight;
        this.height = this.frameHeight >> 1;
        this.iconX = 10;
        // The bar sits 24 px above the screen bottom, the icon is at (iconX, barY) and the bar
        // starts 14 px to its right.
        this.barY = HaloCanvas.screenHeight - 24;
        this.healthBarX = this.iconX + 14;
        this.barRowY = this.barY + 5;
    }

    private void updateAndDraw(Graphics gfx, int off_x, int off_y) {
        // Bar width is the current health in pixels, clamped at 0, so a full bar is 69 px: a 1 px
        // light row above a 2 px dark row.
        if (this.game.cutscene) {
            gfx.setColor(190, 255, 190);
            gfx.fillRect(this.healthBarX, this.barRowY + 1, this.health > 0 ? this.health : 0, 1);
            gfx.setColor(1, 170, 1);
            gfx.fillRect(this.healthBarX, this.barRowY + 2, this.health > 0 ? this.health : 0, 2);
            gfx.drawRegion(this.game.uiImage, 84, 0, 84, 14, 0, this.iconX, this.barY, 0);
        }

        switch (this.state) {
            case 0:
                // Entry into idle: after a leap (lastAction 8) the facing is set opposite to
                // savedDir.
                if (this.prevState != 0) {
                    this.prevState = 0;
                    this.frame = 0;
                    this.frameNumber2 = 0;
                    this.frameNumber3 = 0;
                    if (this.lastAction == 8) {
                        this.direction = this.savedDir == 0 ? 2 : 0;
                    }
                }

                this.tickFrame();
                ++this.frameNumber2;
                // snapCeilingEntity serves as the landing test; a false result sends the crawler
                // into the fall state 12.
                if (!TileCollisionUtil.snapCeilingEntity(this.x, this.y, this)) {
                    this.lastAction = 0;
                    this.state = 12;
                }

                // At frame 20, more than three strikes force a rush; otherwise a strike starts if
                // withinRange accepts the gap to the hero. If neither applies, counting goes on to
                // 50.
                if (this.frameNumber2 == 20) {
                    if (this.hitCount > 3) {
                        this.hitCount = 0;
                        this.frameNumber2 = 0;
                        this.lastAction = 0;
                        this.state = 7;
                        break;
                    }

                    if (this.withinRange(this.x - this.game.hero.x, this.getBottom() - this.game.hero.getBottom())) {
                        this.frameNumber2 = 0;
                        this.lastAction = 0;
                        this.state = 9;
                    }
                } else if (this.frameNumber2 == 50) {
                    this.frameNumber2 = 0;
                    if (this.lastAction != 7) {
                        this.lastAction = 0;
                        if (this.health <= this.pinchHealth && Math.abs(this.game.hero.getRight() - this.getRight()) > 50) {
                            this.state = 11;
                        } else {
                            this.state = 7;
                        }
                    } else if (this.lastAction == 7) {
                        this.lastAction = 0;
                        if (this.health > this.pinchHealth) {
                            this.state = 9;
                        } else {
                            this.state = 11;
                        }
                    }
                }
                break;
            case 5:
                if (this.prevState != 6) {
                    this.prevState = 6;
                    this.frame = 8;
                    this.frameNumber2 = 0;
                    this.timer = 0;
                    ++this.game.bonusesFound;
                    this.game.bonusOwned[0] = true;
                    // exitReached is cleared at the start, so state 13 follows only once it is set
                    // again.
                    this.game.exitReached = false;
                }

                ++this.frameNumber2;
                // frameNumber2 is held at 70, so from the 71st frame on renderEffects runs every
                // frame.
                if (this.frameNumber2 > 70) {
                    this.frameNumber2 = 70;
                    this.game.renderEffects();
                }

                ++this.timer;
                // Exactly once, 180 frames after entry, a fade starts and the pixel buffer is
                // filled with red.
                if (this.timer == 180) {
                    this.game.startFade(15, 0);
                    this.game.fillPixelBuffer(255, 0, 0);
                }

                if (this.game.exitReached) {
                    this.state = 13;
                }
                break;
            case 7:
                if (this.prevState != 1) {
                    this.prevState = 1;
                    this.frame = 5;
                    this.frameNumber2 = 0;
                    this.frameNumber3 = 0;
                    // Captured once, because animate rewrites direction on every frame of the
                    // rush.
                    this.turning = this.direction != 0;
                }

                ++this.frameNumber2;
                if (this.frameNumber2 > 0) {
                    // With s = 1 the transform advances every frame through 0, 5, 3, spinning the
                    // sprite.
                    this.animate(1, this.frameSeq);
                    if (this.turning) {
                        this.x -= 8;
                        // The rush ends at the wall limit (x is clamped to it) or after 20 frames,
                        // at most 160 px. Direction 0 makes the next rush go right.
                        if (this.x < TileCollisionUtil.wallLimitX || this.frameNumber2 == 20) {
                            if (this.x < TileCollisionUtil.wallLimitX) {
                                this.x = TileCollisionUtil.wallLimitX;
                            }

                            this.direction = 0;
                            this.lastAction = 7;
                            this.state = 0;
                        }
                    } else {
                        this.x += 8;
                        // Moving right, the rush ends when snapRightEntity returns true or after
                        // 20 frames. Direction 2 makes the next rush go left.
                        if (TileCollisionUtil.snapRightEntity(this.x, this.y, this) || this.frameNumber2 == 20) {
                            this.direction = 2;
                            this.lastAction = 7;
                            this.state = 0;
                        }
                    }
                }
                break;
            case 8:
                if (this.prevState != 4) {
                    this.prevState = 4;
                    this.frame = 6;
                    this.frameNumber2 = 0;
                    this.frameNumber3 = 0;
                    // Leap setup: 8 px per frame toward the facing (direction 0 gives +8), plus 4
                    // px per frame of y.
                    this.moveSpeed = this.direction == 0 ? (byte) 8 : (byte) -8;
                    this.savedDir = this.direction;
                    this.yStep = 4;
                }

                // Post-increment against 3: frames 6 and 7 alternate every 4 calls.
                if (this.frameNumber3++ == 3) {
                    this.frameNumber3 = 0;
                    if (this.frame == 6) {
                        this.frame = 7;
                    } else {
                        this.frame = 6;
                    }
                }

                this.x += this.moveSpeed;
                this.y += this.yStep;
                // A wall on either side reverses the leap and switches to the fall state with
                // lastAction 8. The left limit also clamps x.
                if (this.direction == 0 && TileCollisionUtil.snapRightEntity(this.x, this.y, this)) {
                    this.direction = 2;
                    this.lastAction = 8;
                    this.state = 12;
                } else if (this.direction == 2 && this.x < TileCollisionUtil.wallLimitX) {
                    this.direction = 0;
                    this.lastAction = 8;
                    this.state = 12;
                    this.x = TileCollisionUtil.wallLimitX;
                }

                // Landing ends the leap. The facing flips and idle resumes with lastAction 8,
                // whose entry step then sets the facing from savedDir.
                if (TileCollisionUtil.snapCeilingEntity(this.x, this.y, this)) {
                    if (this.direction == 0) {
                        this.direction = 2;
                    } else {
                        this.direction = 0;
                    }

                    this.lastAction = 8;
                    this.state = 0;
                }
                break;
            case 9:
                if (this.prevState != 2) {
                    this.prevState = 2;
                    this.frame = 2;
                    this.frameNumber2 = 0;
                    this.frameNumber3 = 0;
                }

                ++this.frameNumber2;
                // Strike: 5 px lunges toward the facing on frames 1 to 3 (15 px in all), frame 3
                // from frame 5, and idle again on frame 15 with hitCount raised.
                if (this.frameNumber2 < 4) {
                    this.x += this.direction == 2 ? -5 : 5;
                } else if (this.frameNumber2 == 5) {
                    this.frame = 3;
                } else if (this.frameNumber2 == 15) {
                    ++this.hitCount;
                    this.frameNumber2 = 0;
                    this.lastAction = 9;
                    this.state = 0;
                }

                // On frames 5 to 9 a 34x35 box, 19 px to the side the facing selects (+19 for
                // direction 0) and 8 px above y, is tested against the hero. It is drawn from row
                // 9 with the body's transform.
                if (this.frameNumber2 >= 5 && this.frameNumber2 < 10) {
                    this.game.hero.checkHitTarget(this, this.x + (this.direction == 0 ? 19 : -19), this.y - 8, this.hitWidth, this.hitHeight);
                    gfx.drawRegion(spriteImg, 0, frames[this.spriteRow], this.hitWidth, this.hitHeight, this.direction, this.x + (this.direction == 0 ? 19 : -19) + off_x, this.y - 8 + off_y, 0);
                }
                break;
            case 10:
                // Waiting state: the frame toggles until cutscene mode starts the fight.
                this.tickFrame();
                if (this.game.cutscene) {
                    this.state = 0;
                }
                break;
            case 11:
                if (this.prevState != 3) {
                    this.prevState = 3;
                    this.frame = 4;
                    this.frameNumber2 = 0;
                    this.frameNumber3 = 0;
                    this.yStep = 13;
                }

                // Jump: y falls by 13, 12, … 1 (91 px in all) as yStep counts down. It then hangs
                // with yStep 0 for 30 frames before the leap (state 8).
                this.y -= this.yStep;
                if (this.yStep > 0) {
                    --this.yStep;
                } else if (this.yStep <= 0) {
                    ++this.frameNumber2;
                }

                if (this.frameNumber2 == 30) {
                    this.frameNumber2 = 0;
                    this.lastAction = 11;
                    this.state = 8;
                }
                break;
            case 12:
                if (this.prevState != 5) {
                    this.prevState = 5;
                    this.frame = 4;
                    this.frameNumber2 = 0;
                    this.frameNumber3 = 0;
                    this.yStep = 0;
                }

                // Fall: yStep grows by 1 before each move, so the drops are 1, 2, 3 px … until the
                // landing test passes.
                ++this.yStep;
                this.y += this.yStep;
                if (TileCollisionUtil.snapCeilingEntity(this.x, this.y, this)) {
                    this.lastAction = 12;
                    this.state = 0;
                }
                break;
            case 13:
                // Runs once: hides the crawler and resets the effect flags and the hero.
                if (this.prevState != 7) {
                    this.prevState = 7;
                    this.visible = false;
                    this.game.resetEffectFlags();
                    this.game.resetHero();
                }
        }

        this.setOffset(this.x + off_x, this.y + off_y);
        this.updateBounds(off_x, off_y);
        // While dying is true, paint runs only on every second frame for 30 frames, making the
        // sprite blink; then dying is cleared.
        if (this.isOnScreen(off_x, off_y) && this.state != 13) {
            if (this.dying) {
                ++this.drawTick;
                if (this.drawTick == 2) {
                    this.paint(gfx);
                    this.drawTick = 0;
                }

                ++this.hideTimer;
                if (this.hideTimer == 30) {
                    this.hideTimer = 0;
                    this.drawTick = 0;
                    this.dying = false;
                }
            } else {
                this.paint(gfx);
            }

        }
    }

    /**
     * Post-increment against 10: the low bit of frame flips on every 11th call.
     */
    private void tickFrame() {
        if (this.frameNumber3++ == 10) {
            this.frameNumber3 = 0;
            this.frame = this.frame ^ 1;
        }

    }

    public final void update(Graphics gfx, int off_x, int off_y) {
        this.updateAndDraw(gfx, off_x, off_y);
    }

    // cycles the sprite transform rather than the frame
    private void animate(int s, byte[] f) {
        // The first call after flagged is cleared sets direction to f[0]. After that, every s
        // calls move to the next entry, wrapping at the end of f.
        if (!this.flagged) {
            this.flagged = true;
            this.frameNumber3 = 0;
            this.frameNumber4 = 0;
            this.direction = f[0];
        }

        ++this.frameNumber3;
        if (this.frameNumber3 == s) {
            this.frameNumber3 = 0;
            ++this.frameNumber4;
            if (this.frameNumber4 == f.length) {
                this.frameNumber4 = 0;
            }

            this.direction = f[this.frameNumber4];
        }

    }

    public final void paint(Graphics gfx) {
        if (this.visible) {
            // Draws the current frame row with direction as the drawRegion transform (0 none, 2
            // mirror in MIDP Sprite terms), at the position set by setOffset.
            gfx.drawRegion(spriteImg, 0, frames[this.frame], this.frameWidth, this.frameHeight, this.direction, this.offsetX, this.offsetY, 0);
        }

    }
}
