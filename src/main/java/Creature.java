/*
 * Runs a second boss as a per-frame state machine: update moves it, picks attacks, blinks it while
 * dying, and draws its body and then any active effect. Once the waiting state 10 ends, it bobs in
 * idle state 0 and leaves on a timer for one of five attack states. Each attack returns to idle
 * with animIndex naming that attack. States 18, 19 and 20 launch an effect by setting attackState
 * and effectActive, and drawEffect then runs that effect each frame until its own end condition.
 * currentAction guards each state's one-time setup, and effectState does the same for effects.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Creature extends BaseSprite {
    public static Image sprite;
    public byte spriteOffsetX;
    public byte spriteOffsetY;
    /**
     * Selects the effect drawEffect runs: 0 an arcing throw, 1 an aimed bouncing shot, 2 a brief
     * effect beside the body.
     */
    public byte attackState;
    /**
     * Effect setup guard: 1, 2 or 3 once that effect's setup has run, 0 after a reset.
     */
    public byte effectState;
    public int effectX;
    public int effectY;
    public int effectTick;
    public int effectSubTick;
    public byte effectFrame;
    public boolean effectActive;
    public byte actionTick;
    public byte moveTick;
    /**
     * Vertical step: in idle the bob speed (±3, ±1); in states 17 and 21 the per-frame value
     * subtracted from y.
     */
    public byte jumpTimer;
    /**
     * hitCount and hitTimer drive the blink while dying.
     */
    public int hitTimer;
    public int hitCount;
    /**
     * End point of the last leap (state 17); state 19 returns the boss here.
     */
    public int savedY;
    public int savedX;
    public byte jumpSpeed;
    /**
     * Effect sizes in pixels, indexed by effect (0, 2 and 3 are read), all 16.
     */
    public int[] effectXs;
    public int[] effectYs;
    public int stateCounter;
    public byte currentAction;
    /**
     * Frame counter of the end sequence in state 5.
     */
    public int lastState;
    /**
     * Holds the state just left: 0 after an idle decision, or the attack's number after an attack.
     * Idle reads it to choose the next attack.
     */
    public byte animIndex;
    public int effectCount;
    /**
     * targetPosX and deltaX are the horizontal and vertical gaps from hero to shot in 1/128 px.
     * velX and velY are the shot's velocity in the same units.
     */
    public int targetPosX;
    public int deltaX;
    public long distance;
    public int velX;
    public int velY;

    public Creature(HaloCanvas game, int x, int y) {
        super(game, 224, 32, 32, 5, x, y);
        // Rows 7 to 11, from y 224, hold the 16x16 effect frames.
        for (int i = 7; i < 12; ++i) {
            this.frames[i] = 224 + (i - 7) * 16;
        }
        this.effectXs = new int[]{16, 16, 16, 16};
        this.effectYs = new int[]{16, 16, 16, 16};
        this.setUpBoss();
        // stateCounter holds half the starting health, the threshold for the second attack order.
        this.stateCounter = this.health / 2;
    }

    private void updateAndDraw(Graphics gfx, int off_x, int off_y) {
        switch (this.state) {
            case 0:
                // Entry into idle: frame 0, and the bob starts with y falling 3 px per move.
                if (this.currentAction != 0) {
                    this.currentAction = 0;
                    this.frame = 0;
                    this.frameNumber2 = 0;
                    this.actionTick = 0;
                    this.lastState = 0;
                    this.moveTick = 0;
                    this.jumpTimer = 3;
                }

                // y moves only on every second frame, by jumpTimer.
                ++this.actionTick;
                if (this.actionTick == 2) {
                    this.actionTick = 0;
                    this.y -= this.jumpTimer;
                }

                // At moveTick 2 the step drops to ±1; at 10 it reaches 0, flips sign to ∓3 and the
                // count restarts after a snap call. Each half lasts 10 frames and moves y by 3 + 1
                // + 1 + 1 + 1 = 7 px before any snap adjustment.
                ++this.moveTick;
                if (this.jumpTimer > 0) {
                    if (this.moveTick == 2) {
                        this.jumpTimer = 1;
                    } else if (this.moveTick == 10) {
                        this.jumpTimer = 0;
                    }

                    if (this.jumpTimer == 0) {
                        this.jumpTimer = -3;
                        TileCollisionUtil.snapCeilingEntity(this.x, this.y, this);
                        this.moveTick = 0;
                    }
                } else if (this.jumpTimer < 0) {
                    if (this.moveTick == 2) {
                        this.jumpTimer = -1;
                    } else if (this.moveTick == 10) {
                        this.jumpTimer = 0;
                    }

                    if (this.jumpTimer == 0) {
                        this.jumpTimer = 3;
                        TileCollisionUtil.snapFloorWide(this.x, this.y, this);
                        this.moveTick = 0;
                    }
                }

                // After 50 idle frames (70 after the leap) the next attack follows the previous
                // one: 17 → 18 → 21 → 19. From 0, 19 or 20, health above stateCounter leads to 17.
                // At or below it, 19 leads to 20, and 0 or 20 lead to 17.
                if (this.animIndex == 0 || this.animIndex == 19 || this.animIndex == 20) {
                    ++this.frameNumber2;
                    if (this.frameNumber2 == 50) {
                        if (this.health <= this.stateCounter) {
                            if (this.animIndex == 19) {
                                this.animIndex = this.state;
                                this.state = 20;
                            } else {
                                this.animIndex = this.state;
                                this.state = 17;
                            }
                        } else {
                            this.animIndex = this.state;
                            this.state = 17;
                        }
                    }
                } else if (this.animIndex == 17) {
                    ++this.frameNumber2;
                    if (this.frameNumber2 == 70) {
                        this.animIndex = this.state;
                        this.state = 18;
                    }
                } else if (this.animIndex == 18) {
                    ++this.frameNumber2;
                    if (this.frameNumber2 == 50) {
                        this.animIndex = this.state;
                        this.state = 21;
                    }
                } else if (this.animIndex == 21) {
                    ++this.frameNumber2;
                    if (this.frameNumber2 == 50) {
                        this.animIndex = this.state;
                        this.state = 19;
                    }
                }
                break;
            case 5:
                // Defeat sequence: the setup counts one boss kill, sets defeat flag 1 and
                // cancels any effect.
                if (this.currentAction != 6) {
                    this.currentAction = 6;
                    this.frame = 6;
                    this.frameNumber2 = 0;
                    this.lastState = 0;
                    ++this.game.bonusesFound;
                    this.game.bonusOwned[1] = true;
                    this.effectActive = false;
                    // Cleared here, so state 13 follows only once it is set again.
                    this.game.exitReached = false;
                }

                // frameNumber2 is capped at 70, so from then on renderEffects is called every frame.
                ++this.frameNumber2;
                if (this.frameNumber2 > 70) {
                    this.frameNumber2 = 70;
                    this.game.renderEffects();
                }

                // At frame 180 a fade starts and the pixel buffer is filled with red, once.
                ++this.lastState;
                if (this.lastState == 180) {
                    this.game.startFade(15, 0);
                    this.game.fillPixelBuffer(255, 0, 0);
                }

                if (this.game.exitReached) {
                    this.state = 13;
                }
                break;
            case 10:
                // Waits, toggling the frame, until cutscene mode starts the fight.
                this.toggleFrame();
                if (this.game.cutscene) {
                    this.state = 0;
                }
                break;
            case 13:
                // Runs once: hides the boss and resets the effect flags and the hero.
                if (this.currentAction != 7) {
                    this.currentAction = 7;
                    this.visible = false;
                    this.game.resetEffectFlags();
                    this.game.resetHero();
                }
                break;
            case 17:
                if (this.currentAction != 2) {
                    this.currentAction = 2;
                    this.frame = 1;
                    this.frameNumber2 = 0;
                    this.frameNumber3 = 0;
                    this.moveTick = 0;
                    // Leap: 8 px per frame toward the facing. The step subtracted from y runs from
                    // -11 to 11, so y first grows by 11 and the motion then slows and reverses.
                    // Over 23 frames the net vertical change is 0 and the horizontal travel is 184
                    // px.
                    this.jumpSpeed = this.direction == 2 ? (byte) -8 : (byte) 8;
                    this.jumpTimer = -11;
                }

                this.x += this.jumpSpeed;
                this.y -= this.jumpTimer;
                if (this.jumpTimer < 11) {
                    ++this.jumpTimer;
                } else if (this.jumpTimer == 11) {
                    // On the last step the facing flips and the end point is stored for state 19.
                    this.animIndex = this.state;
                    this.state = 0;
                    this.direction = this.direction == 2 ? 0 : 2;
                    this.savedX = this.x;
                    this.savedY = this.y;
                }
                break;
            case 18:
                if (this.currentAction != 1) {
                    this.currentAction = 1;
                    this.frame = 2;
                    this.frameNumber2 = 0;
                    this.frameNumber3 = 0;
                    this.moveTick = 0;
                }

                // Frame 15 shows frame 3 and launches effect 0; idle resumes at frame 30.
                ++this.frameNumber2;
                if (this.frameNumber2 == 15) {
                    this.frame = 3;
                    this.attackState = 0;
                    this.effectActive = true;
                } else if (this.frameNumber2 == 30) {
                    this.animIndex = this.state;
                    this.state = 0;
                }
                break;
            case 19:
                if (this.currentAction != 4) {
                    this.currentAction = 4;
                    this.frameNumber2 = 0;
                    this.frameNumber3 = 0;
                    this.moveTick = 0;
                    this.visible = false;
                }

                ++this.frameNumber2;
                // Vanish: hidden for 20 frames, then moved to the hero's x (y unchanged). At 40 it
                // is shown with frame 4 and launches effect 2, at 60 it hides, and at 90 it
                // returns to the last leap's end point, facing flipped.
                switch (this.frameNumber2) {
                    case 20:
                        this.x = this.game.hero.x;
                        break;
                    case 40:
                        this.frame = 4;
                        this.visible = true;
                        this.attackState = 2;
                        this.effectActive = true;
                        break;
                    case 60:
                        this.visible = false;
                        break;
                    case 90:
                        this.x = this.savedX;
                        this.y = this.savedY;
                        this.frame = 0;
                        this.visible = true;
                        this.direction = this.direction == 2 ? 0 : 2;
                        this.animIndex = this.state;
                        this.state = 0;
                }
                break;
            case 20:
                if (this.currentAction != 5) {
                    this.currentAction = 5;
                    this.frame = 5;
                    this.frameNumber2 = 0;
                    this.frameNumber3 = 0;
                    this.moveTick = 0;
                }

                // Frame 20 launches effect 1; idle resumes at frame 30.
                ++this.frameNumber2;
                if (this.frameNumber2 == 20) {
                    this.attackState = 1;
                    this.effectActive = true;
                } else if (this.frameNumber2 == 30) {
                    this.animIndex = this.state;
                    this.state = 0;
                }
                break;
            case 21:
                if (this.currentAction != 3) {
                    this.currentAction = 3;
                    this.frame = 1;
                    this.frameNumber2 = 0;
                    this.frameNumber3 = 0;
                    this.moveTick = 0;
                    // Hop: 6 px per frame forward. The vertical step starts at -7 and stops
                    // changing at -3, so the hop continues until snapCeilingEntity reports the floor.
                    this.jumpSpeed = this.direction == 2 ? (byte) -6 : (byte) 6;
                    this.jumpTimer = -7;
                }

                this.x += this.jumpSpeed;
                this.y -= this.jumpTimer;
                if (this.jumpTimer < -3) {
                    ++this.jumpTimer;
                }

                if (TileCollisionUtil.snapCeilingEntity(this.x, this.y, this)) {
                    this.animIndex = this.state;
                    this.state = 0;
                    this.direction = this.direction == 2 ? 0 : 2;
                }
        }

        this.setOffset(this.x + off_x, this.y + off_y);
        this.updateBounds(off_x, off_y);
        // The blink (paint every second frame, dying cleared after 10 frames) applies only on
        // screen outside states 19 and 13. Otherwise paint is called directly and its visible
        // check decides.
        if (this.state != 19 && this.state != 13 && this.isOnScreen(off_x, off_y)) {
            if (this.dying) {
                ++this.hitCount;
                if (this.hitCount == 2) {
                    this.paint(gfx);
                    this.hitCount = 0;
                }

                ++this.hitTimer;
                if (this.hitTimer == 10) {
                    this.hitTimer = 0;
                    this.hitCount = 0;
                    this.dying = false;
                }
            } else {
                this.paint(gfx);
            }
        } else {
            this.paint(gfx);
        }

        // The effect is drawn after the body on every frame, whatever the state.
        this.drawEffect(gfx, off_x, off_y);
    }

    private void drawEffect(Graphics gfx, int off_x, int off_y) {
        if (this.effectActive) {
            // Each case runs its setup once per launch, guarded by effectState, then moves, tests
            // and draws its effect.
            switch (this.attackState) {
                case 0:
                    if (this.effectState != 1) {
                        this.effectState = 1;
                        this.effectTick = 0;
                        this.effectSubTick = 0;
                        this.effectFrame = 7;
                        // Effect 0 starts at the front edge (x for direction 2, the right edge
                        // otherwise) and moves 8 px per frame sideways.
                        this.spriteOffsetX = this.direction == 2 ? (byte) -8 : (byte) 8;
                        this.spriteOffsetY = 0;
                        this.effectX = this.direction == 2 ? this.x : this.x + this.frameWidth;
                        this.effectY = this.y;
                    }

                    this.effectX += this.spriteOffsetX;
                    this.effectY += this.spriteOffsetY;

                    // Frames 7 and 8 alternate every 2 frames.
                    ++this.effectSubTick;
                    if (this.effectSubTick == 2) {
                        this.effectSubTick = 0;
                        this.effectFrame = this.effectFrame == 7 ? (byte) 8 : (byte) 7;
                    }

                    // Moves happen before the tick. The effect takes 22 outward steps of 8 px (176
                    // px), drops 10 px on each of ticks 17 to 28 (120 px), then travels back at 8
                    // px per frame. Only after tick 28 is it tested against the view and the hero.
                    ++this.effectTick;
                    if (this.effectTick == 16) {
                        this.spriteOffsetY = 10;
                    } else if (this.effectTick == 22) {
                        this.spriteOffsetX = (byte) (-this.spriteOffsetX);
                    } else if (this.effectTick == 28) {
                        this.spriteOffsetY = 0;
                    } else if (this.effectTick > 28) {
                        TileCollisionUtil.setViewBounds(this.effectX, this.effectY, this.effectXs[0], this.effectYs[0], off_x, off_y);
                        if (!TileCollisionUtil.isInView(this.effectX, this.effectY, off_x, off_y)) {
                            this.effectState = 0;
                            this.effectActive = false;
                        }

                        // A hit on the hero ends the effect through resetEffect.
                        if (this.game.hero.checkHitTarget(this, this.effectX, this.effectY, this.effectXs[0], this.effectYs[0])) {
                            this.resetEffect();
                        }
                    }

                    // Drawn 16x16 with no transform.
                    gfx.drawRegion(sprite, 0, frames[this.effectFrame], effectXs[0], effectYs[0], 0, this.effectX + off_x, this.effectY + off_y, 0);
                    return;
                case 1:
                    if (this.effectState != 2) {
                        this.effectState = 2;
                        this.effectTick = 0;
                        this.effectSubTick = 0;
                        this.effectCount = 0;
                        // Effect 1 starts 7 px beside the body toward the facing and 14 px lower,
                        // alternating frames 10 and 11.
                        this.effectFrame = 10;
                        this.effectX = this.direction == 2 ? this.x - 7 : this.x + 7;
                        this.effectY = this.y + 14;
                        // aim at the player in 1/128 fixed point
                        this.targetPosX = this.effectX * 128 - this.game.hero.x * 128;
                        this.deltaX = this.effectY * 128 - this.game.hero.y * 128;
                        // The squares are summed in long; a zero gap counts as 1, so the effect
                        // then stays where it is.
                        this.distance = Math.max(1L, TileCollisionUtil.sqrt((long) this.targetPosX * this.targetPosX + (long) this.deltaX * this.deltaX));
                        // The gaps are scaled to a 128-length vector, then multiplied by 8, giving
                        // about 1024/128 = 8 px per frame toward the hero. Example: hero 30 px to
                        // the right on the same row gives targetPosX -3840; if sqrt returns 3840,
                        // velX is 1024.
                        this.velX = (int) -((this.targetPosX << 7) / this.distance) << 3;
                        this.velY = (int) -((this.deltaX << 7) / this.distance) << 3;
                    }

                    // The shot waits 20 frames at its start before moving, and the hero test below
                    // still runs on each of them.
                    ++this.effectCount;
                    if (this.effectCount > 20) {
                        // Velocity is added in 1/128 px and shifted back, so the position moves by
                        // floor(vel/128) whole pixels: 1024 gives 8, 100 gives 0, -100 gives -1.
                        this.effectX = this.effectX * 128 + this.velX >> 7;
                        this.effectY = this.effectY * 128 + this.velY >> 7;
                        // isBlockedAt or isBlockedRightAt flips velX, and snapRightEntity or
                        // snapLeftEntity flips velY, so the shot bounces.
                        if (TileCollisionUtil.isBlockedAt(this.effectX, this.effectY) || TileCollisionUtil.isBlockedRightAt(this.effectX, this.effectY)) {
                            this.velX = -this.velX;
                        }

                        if (TileCollisionUtil.snapRightEntity(this.effectX, this.effectY, this) || TileCollisionUtil.snapLeftEntity(this.effectX, this.effectY, this)) {
                            this.velY = -this.velY;
                        }

                        ++this.effectTick;
                        if (this.effectTick == 2) {
                            this.effectTick = 0;
                            this.effectFrame = this.effectFrame == 10 ? (byte) 11 : (byte) 10;
                        }

                        // Only moving frames count; after 150 the shot disappears, and a hit on
                        // the hero does not end it.
                        ++this.effectSubTick;
                        if (this.effectSubTick == 150) {
                            this.effectActive = false;
                        }
                    }

                    this.game.hero.checkHitTarget(this, this.effectX, this.effectY, this.effectXs[3], this.effectYs[3]);
                    gfx.drawRegion(sprite, 0, frames[this.effectFrame], effectXs[3], effectYs[3], 0, this.effectX + off_x, this.effectY + off_y, 0);
                    return;
                case 2:
                    if (this.effectState != 3) {
                        this.effectState = 3;
                        // Effect 2 sits 13 px left of x for direction 2, or 4 px right otherwise.
                        // It lasts 15 frames and tests the hero each frame; transform 6 or 7
                        // (rotate 270, or mirror and rotate 90) turns frame 9 to match the facing.
                        this.effectFrame = 9;
                        this.effectTick = 0;
                        this.effectX = this.direction == 2 ? this.x - 13 : this.x + 4;
                        this.effectY = this.direction == 2 ? this.y + 1 : this.y + 3;
                    }

                    TileCollisionUtil.setViewBounds(this.effectX, this.effectY, this.effectXs[2], this.effectYs[2], off_x, off_y);
                    ++this.effectTick;
                    if (this.effectTick == 15) {
                        this.effectState = 0;
                        this.effectActive = false;
                    }

                    this.game.hero.checkHitTarget(this, this.effectX, this.effectY, this.effectXs[2], this.effectYs[2]);
                    gfx.drawRegion(sprite, 0, frames[this.effectFrame], this.effectXs[2], this.effectYs[2], this.direction == 0 ? 6 : 7, this.effectX + off_x, this.effectY + off_y, 0);
            }

        }
    }

    /**
     * Clearing effectState lets the next launch of effect 0 rerun its setup.
     */
    private void resetEffect() {
        this.effectState = 0;
        this.effectActive = false;
    }

    /**
     * Post-increment against 10: the low bit of frame flips on every 11th call.
     */
    private void toggleFrame() {
        if (this.frameNumber3++ == 10) {
            this.frameNumber3 = 0;
            this.frame = this.frame ^ 1;
        }

    }

    public final void update(Graphics gfx, int off_x, int off_y) {
        this.updateAndDraw(gfx, off_x, off_y);
    }

    /**
     * Draws the body with direction as the transform, at the position set by setOffset; nothing is
     * drawn while visible is false.
     */
    public final void paint(Graphics gfx) {
        if (this.visible) {
            gfx.drawRegion(sprite, 0, this.frames[this.frame], this.frameWidth, this.frameHeight, this.direction, this.offsetX, this.offsetY, 0);
        }

    }
}
