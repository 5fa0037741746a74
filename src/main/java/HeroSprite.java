/*
 * Runs one boss enemy per tick. update hands off to updatePhase, a state machine that moves the
 * sprite and picks the next attack. At fixed tick counts it arms one of three projectile kinds,
 * then paints the body and lets drawAttack advance and draw the projectile. The state field
 * chooses the behaviour, stateId records which state's entry setup has already run, and prevPhase
 * holds the state just left so that the idle state can choose what follows. A projectile is kept
 * apart from the state that fired it: active, mode and subState carry it across state changes
 * until it leaves the view or, for the aimed shot, hits the player.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class HeroSprite extends BaseSprite {

    // sprite sheet
    public static Image sheet;

    // sprite properties
    public byte stateId;
    /**
     * Picks the drawAttack branch: 0 straight shot, 1 shot aimed at the player, 2 shot that rises
     * and then drops; it is read only while active is true.
     */
    public byte mode;
    /**
     * Once health is at or below this, the idle state that follows a second jump sequence chooses
     * the energy attack (state 20) instead of another jump.
     */
    public int threshold;
    /**
     * Stage counter for the mode 2 shot; it is held at 40 once the shot is flying, so the flight
     * branch runs on every later tick.
     */
    public int phaseTick;
    public long distance;   // distance to the player, scaled by 128
    public int targetDX;    // x offset to the player, scaled by 128
    public int targetDY;    // y offset to the player, scaled by 128
    /**
     * Per-tick movement of the aimed shot in pixels times 128, pointing from the shot toward the
     * player.
     */
    public int stepDX;
    public int stepDY;
    /**
     * Shot sizes in pixels; drawAttack reads only indexes 0, 2 and 4.
     */
    public int heights[];
    public int[] widths;
    /**
     * Set when a jump lands; while it is true the jump state counts a 20-tick pause instead of
     * moving.
     */
    public boolean landed;
    public boolean active;
    /**
     * Shows which shot mode has run its setup (1, 2 or 3 for modes 0, 1, 2; 0 for none). It is
     * cleared only when a shot ends, so arming the same mode while its shot still flies keeps the
     * old shot instead of restarting it.
     */
    public byte subState;
    public byte shotFrame;
    public byte jumpVelX;
    public byte jumpVelY;
    /**
     * Set after the two bounces that follow a fall, so the idle state knows that the second jump
     * sequence has finished.
     */
    public boolean turnedBack;
    /**
     * The state left most recently; idle branches on it. State 10 returns to idle without changing
     * it.
     */
    public byte prevPhase;
    /**
     * Tick counter for state 20 only; the other states time themselves with frameNumber2.
     */
    public byte attackTick;

    // fire / attack
    public int posX;
    public int posY;
    public byte shotVelX;
    /**
     * Vertical step of the mode 2 shot: -10 while rising, negated to +10 when it turns to fall.
     */
    public byte dropSpeed;

    // timers
    public int fireTimer;
    /**
     * Ticks since the current shot's setup; it holds back the off-view check and times mode 2's
     * turn.
     */
    public int shotTimer;
    public int animTick;
    public byte blinkCount;
    public byte blinkTick;
    /**
     * Landings in the current jump state, compared with 2 after a fall and with 3 otherwise.
     */
    public byte bounces;
    /**
     * True from the start of a jump until the pause after its landing ends, so the velocities are
     * not reset in mid-air.
     */
    public boolean launching;

    public HeroSprite(HaloCanvas game, int x, int y) {
        super(game, 256, 32, 32, 5, x, y);
        // Rows 8 to 11, from y 256, hold the 16x16 shots and row 12 the charge glow.
        for (int i = 8; i < 13; ++i) {
            this.frames[i] = 256 + (i - 8) * 16;
        }
        this.widths = new int[]{16, 16, 16, 16, 16};
        this.heights = new int[]{16, 16, 16, 16, 16};
        this.setUpBoss();
        // Computed after setUpBoss, so it halves the health set by then; for example 40 gives 20
        // and 41 also gives 20.
        this.threshold = this.health / 2;
    }

    public final void paint(Graphics graphics) {
        if (!((Sprite) this).visible) {
            return;
        }
        // The source rectangle starts at x 0 and takes its y from frames, so frames are stacked
        // down the sheet. Direction is used as the MIDP transform: 0 draws as is and 2
        // (TRANS_MIRROR) mirrors, so a left-facing boss is flipped.
        graphics.drawRegion(sheet, 0, ((BaseSprite) this).frames[((BaseSprite) this).frame],
                ((Sprite) this).frameWidth, ((Sprite) this).frameHeight, ((BaseSprite) this).direction,
                ((Sprite) this).offsetX, ((BaseSprite) this).offsetY, 0);
    }

    private void updatePhase(Graphics graphics, int offX, int offY) {
        // Each state opens with a block guarded by stateId, so its counters are reset only on the
        // first tick after entry.
        switch (this.state) {
            case 0: // IDLE
                if (stateId != 0) {
                    stateId = 0;
                    ((BaseSprite) this).frame = 0;
                    this.frameNumber2 = 0;
                    ((BaseSprite) this).halfWidth = 0;
                    attackTick = 0;
                }
                // Alternates frames 0 and 1 while idle.
                toggleFrame();
                this.frameNumber2++;
                // prevPhase starts at 0 by default, so the first idle waits 50 ticks and then
                // jumps. The same happens after the energy attack.
                if (prevPhase == 0 || prevPhase == 20) {
                    if (this.frameNumber2 == 50) {
                        prevPhase = this.state;
                        this.state = 17;
                    }
                } else if (prevPhase == 17) {
                    // The cycle traced: idle, jump with 3 bounces, idle, straight shot, idle,
                    // leap, aimed shot, fall, jump with 2 bounces, idle with turnedBack. From
                    // there the boss jumps again while above threshold, and otherwise fires the
                    // energy attack.
                    if (((BaseSprite) this).health > threshold) {
                        if (turnedBack) {
                            if (this.frameNumber2 == 30) {
                                turnedBack = false;
                                prevPhase = this.state;
                                this.state = 17;
                            }
                        } else if (this.frameNumber2 == 30) {
                            prevPhase = this.state;
                            this.state = 18;
                        }
                    } else if (turnedBack) {
                        if (this.frameNumber2 == 50) {
                            turnedBack = false;
                            prevPhase = this.state;
                            this.state = 20;
                        }
                    } else if (this.frameNumber2 == 30) {
                        prevPhase = this.state;
                        this.state = 18;
                    }
                } else if (prevPhase == 18 && this.frameNumber2 == 30) {
                    prevPhase = this.state;
                    this.state = 21;
                }
                break;

            case 17: // JUMPING_ATTACK (bounces on platform)
                if (stateId != 1) {
                    stateId = 1;
                    ((BaseSprite) this).frame = 1;
                    this.frameNumber2 = 0;
                    ((BaseSprite) this).halfWidth = 0;
                    attackTick = 0;
                    bounces = 0;
                }
                // A jump state always ends on the tick of a landing, so launching and landed are
                // still true when it is re-entered. Every entry after the first therefore starts
                // with the 20-tick pause before jumping.
                if (!launching) {
                    launching = true;
                    // Direction 2 faces left, so x decreases.
                    jumpVelX = ((BaseSprite) this).direction == 2 ? (byte) -3 : (byte) 3;
                    jumpVelY = 9;
                }
                if (!landed) {
                    ((Sprite) this).x += jumpVelX;
                    ((Sprite) this).y -= jumpVelY;
                    if (jumpVelY > 0) {
                        ((BaseSprite) this).frame = 2;
                    } else {
                        ((BaseSprite) this).frame = 3;
                    }
                    if (jumpVelY > -10) {
                        jumpVelY--;
                    }
                    // A true result from snapCeilingEntity ends the airborne part and counts a
                    // bounce.
                    if (TileCollisionUtil.snapCeilingEntity(((Sprite) this).x, ((Sprite) this).y, this)) {
                        ((BaseSprite) this).frame = 1;
                        bounces++;
                        landed = true;
                    }
                } else {
                    this.frameNumber2++;
                    if (this.frameNumber2 == 20) {
                        this.frameNumber2 = 0;
                        launching = false;
                        landed = false;
                    }
                }
                if (prevPhase == 22) {
                    if (bounces == 2) {
                        prevPhase = this.state;
                        this.state = 0;
                        ((BaseSprite) this).direction = ((BaseSprite) this).direction == 2 ? 0 : 2;
                        turnedBack = true;
                    }
                } else if (bounces == 3) {
                    prevPhase = this.state;
                    this.state = 0;
                    ((BaseSprite) this).direction = ((BaseSprite) this).direction == 2 ? 0 : 2;
                }
                break;

            case 20: // FIRE_UP_A (three-phase energy attack)
                if (stateId != 6) {
                    stateId = 6;
                    ((BaseSprite) this).frame = 6;
                    this.frameNumber2 = 0;
                    ((BaseSprite) this).halfWidth = 0;
                    attackTick = 0;
                }
                attackTick++;
                // The shot is armed at tick 10, and its charge glow lasts until tick 49. Flight
                // begins on tick 50, the same tick the boss returns to idle.
                if (attackTick == 10) {
                    mode = 2;
                    active = true;
                } else if (attackTick == 50) {
                    prevPhase = this.state;
                    this.state = 0;
                }
                break;

            case 18: // FIRE_STRAIGHT (straight shot)
                if (stateId != 2) {
                    stateId = 2;
                    ((BaseSprite) this).frame = 5;
                    this.frameNumber2 = 0;
                    ((BaseSprite) this).halfWidth = 0;
                    attackTick = 0;
                }
                this.frameNumber2++;
                // The shot is armed at tick 10, and the boss idles again at tick 30 while the shot
                // may still be flying.
                if (this.frameNumber2 == 10) {
                    active = true;
                    mode = 0;
                } else if (this.frameNumber2 == 30) {
                    prevPhase = this.state;
                    this.state = 0;
                }
                break;

            case 19: // JUMP_AIR (aimed shot from the air)
                if (stateId != 4) {
                    stateId = 4;
                    ((BaseSprite) this).frame = 4;
                    this.frameNumber2 = 0;
                    ((BaseSprite) this).halfWidth = 0;
                    attackTick = 0;
                }
                this.frameNumber2++;
                if (this.frameNumber2 == 60) {
                    active = true;
                    mode = 1;
                } else if (this.frameNumber2 == 100) {
                    prevPhase = this.state;
                    this.state = 22;
                }
                break;

            case 21: // AIR_LEAP (leap up and forward)
                if (stateId != 3) {
                    stateId = 3;
                    ((BaseSprite) this).frame = 2;
                    this.frameNumber2 = 0;
                    ((BaseSprite) this).halfWidth = 0;
                    attackTick = 0;
                    // Trace: starting at 10, jumpVelY reaches 0 after 10 ticks, and the 11th tick
                    // switches to state 19. The boss has then moved 66 pixels sideways and 55 up.
                    jumpVelX = ((BaseSprite) this).direction == 2 ? (byte) -6 : (byte) 6;
                    jumpVelY = 10;
                }
                ((Sprite) this).x += jumpVelX;
                ((Sprite) this).y -= jumpVelY;
                if (jumpVelY > 0) {
                    jumpVelY--;
                } else if (jumpVelY == 0) {
                    prevPhase = this.state;
                    this.state = 19;
                }
                break;

            case 22: // FALL_TO_PLATFORM (drop from above)
                if (stateId != 5) {
                    stateId = 5;
                    ((BaseSprite) this).frame = 3;
                    this.frameNumber2 = 0;
                    ((BaseSprite) this).halfWidth = 0;
                    attackTick = 0;
                    // Starts from rest, so the fall speeds up by 1 pixel per tick until it reaches
                    // 10.
                    jumpVelY = 0;
                }
                ((Sprite) this).y -= jumpVelY;
                if (jumpVelY > -10) {
                    jumpVelY--;
                }
                if (TileCollisionUtil.snapCeilingEntity(((Sprite) this).x, ((Sprite) this).y, this)) {
                    prevPhase = this.state;
                    this.state = 17;
                    ((BaseSprite) this).direction = TileCollisionUtil.randomInt(2) == 0 ? 0 : 2;
                }
                break;

            case 5: // DYING (boss defeated)
                if (stateId != 7) {
                    stateId = 7;
                    ((BaseSprite) this).frame = 7;
                    this.frameNumber2 = 0;
                    fireTimer = 0;
                    // Inside the entry guard, so the bonus is counted only once per defeat.
                    game.bonusesFound++;
                    game.bonusOwned[3] = true;
                    // Cleared here, so state 13 follows only once it is set again.
                    game.exitReached = false;
                }
                this.frameNumber2++;
                // frameNumber2 is held at 70, so renderEffects is called on every tick after that point.
                if (this.frameNumber2 > 70) {
                    this.frameNumber2 = 70;
                    game.renderEffects();
                }
                fireTimer++;
                // The fade and pixel fill run once, on the 180th tick of this state.
                if (fireTimer == 180) {
                    game.startFade(15, 0);
                    game.fillPixelBuffer(255, 0, 0);
                }
                if (game.exitReached) {
                    // prevPhase is not updated here, unlike the attack states.
                    this.state = 13;
                }
                break;

            case 10: // WAITING (idle animation until the game signals resume)
                toggleFrame();
                if (game.cutscene) {
                    this.state = 0;
                }
                break;

            case 13: // INVISIBLE (hidden)
                if (stateId != 8) {
                    stateId = 8;
                    ((Sprite) this).visible = false;
                    // The stateId guard makes these resets run once, even though state 13 repeats
                    // every tick.
                    game.resetEffectFlags();
                    game.resetHero();
                }
                break;
        }

        // --- Render ---
        setOffset(((Sprite) this).x + offX, ((Sprite) this).y + offY);
        // Bounds are updated every tick, including while hidden.
        updateBounds(offX, offY);
        if (isOnScreen(offX, offY)
                && this.state != 13) {
            // While dying is set, the body is painted on every second tick, and the flag clears
            // after 35 on-screen ticks (about 17 paints).
            if (super.dying) {
                blinkTick++;
                if (blinkTick == 2) {
                    paint(graphics);
                    blinkTick = 0;
                }
                blinkCount++;
                if (blinkCount == 35) {
                    blinkTick = blinkCount = 0;
                    super.dying = false;
                }
            } else {
                paint(graphics);
            }
        }
        // Called in every state, including 13, so a shot armed earlier keeps moving and drawing
        // after its state has ended.
        drawAttack(graphics, offX, offY);
    }

    private void drawAttack(Graphics graphics, int offX, int offY) {
        if (!active) {
            return;
        }
        switch (mode) {
            case 0: // straight projectile shot
                if (subState != 1) {
                    subState = 1;
                    shotTimer = 0;
                    animTick = 0;
                    shotFrame = 10;
                    // Speed is 8 pixels per tick. It starts at the body's left edge when facing
                    // left and at the right edge otherwise.
                    shotVelX = ((BaseSprite) this).direction == 2 ? (byte) -8 : (byte) 8;
                    posX = ((BaseSprite) this).direction == 2 ? ((Sprite) this).x : ((Sprite) this).x + ((Sprite) this).frameWidth;
                    posY = ((Sprite) this).y + 10;
                }
                posX += shotVelX;
                if (++animTick == 2) {
                    animTick = 0;
                    shotFrame = shotFrame == 10 ? (byte) 11 : (byte) 10;
                }
                TileCollisionUtil.setViewBounds(posX, posY, heights[2], widths[2], offX, offY);
                // The off-view check waits until after 5 ticks, so a new shot is not dropped at
                // once.
                if (++shotTimer > 5
                        && !TileCollisionUtil.isInView(posX, posY, offX, offY)) {
                    subState = 0;
                    active = false;
                }
                // The hit result is not used, so this shot keeps flying after contact.
                game.hero.checkHitTarget(this, posX, posY, heights[2], widths[2]);
                // Transform 5 (TRANS_ROT90) when facing right, 4 (TRANS_MIRROR_ROT270) when facing
                // left.
                graphics.drawRegion(sheet, 0, frames[shotFrame],
                        widths[2], heights[2], ((BaseSprite) this).direction == 0 ? 5 : 4,
                        posX + offX, posY + offY, 0);
                break;

            case 1: // projectile aimed at the player's position
                if (subState != 2) {
                    subState = 2;
                    shotTimer = 0;
                    animTick = 0;
                    shotFrame = 8;
                    posX = getRight() - 8;
                    posY = getBottom() - 2;
                    // Offsets and distance both carry a factor of 128, so the direction ratio is
                    // unaffected. Math.max keeps the divisor at least 1 when the shot starts on
                    // the player.
                    targetDX = (posX << 7) - (((Sprite) game.hero).x << 7);
                    targetDY = (posY << 7) - (((Sprite) game.hero).y << 7);
                    distance = Math.max(1L, TileCollisionUtil.sqrt((long) targetDX * targetDX + (long) targetDY * targetDY));
                    // The ratio times 128, times 8, gives a step of 8 pixels per tick after the
                    // >>7 below. Trace: with the player 100 pixels to the left at the same height,
                    // targetDX = 12800, the distance is 12800 and stepDX = -1024, so posX drops by
                    // 8.
                    stepDX = -((int) ((targetDX << 7) / distance)) << 3;
                    stepDY = -((int) ((targetDY << 7) / distance)) << 3;
                }
                if (++animTick % 2 == 0) {
                    shotFrame = shotFrame == 8 ? (byte) 9 : (byte) 8;
                }
                // posX is kept in whole pixels, and >>7 floors, so fractions are lost each tick:
                // stepDX of -724 moves 6 pixels left, while +724 moves 5 right.
                posX = (posX << 7) + stepDX >> 7;
                posY = (posY << 7) + stepDY >> 7;
                TileCollisionUtil.setViewBounds(posX, posY, widths[0], heights[0], offX, offY);
                if (++shotTimer > 5 && !TileCollisionUtil.isInView(posX, posY, offX, offY)) {
                    subState = 0;
                    active = false;
                }
                if (game.hero.checkHitTarget(this, posX, posY, widths[0], heights[0])) {
                    // Unlike the other modes, this shot ends on a hit.
                    endAttack();
                }
                graphics.drawRegion(sheet, 0, frames[shotFrame],
                        widths[0], heights[0], 0, posX + offX, posY + offY, 0);
                break;

            case 2: { // rising energy shot
                // rises, then drops back down at the player's x
                if (subState != 3) {
                    subState = 3;
                    shotTimer = 0;
                    animTick = 0;
                    phaseTick = 0;
                    shotFrame = 10;
                    posY = ((Sprite) this).y;
                    dropSpeed = -10;
                }
                phaseTick++;
                // First tick: the glow position is fixed beside the body, and nothing is drawn.
                if (phaseTick == 1) {
                    posX = ((BaseSprite) this).direction == 2 ? ((Sprite) this).x + 5 : ((Sprite) this).x + 22;
                    break; // no draw yet
                }
                if (phaseTick < 40) {
                    // blink during charge
                    if (phaseTick % 2 != 0) {
                        break;
                    }
                    graphics.drawRegion(sheet, 0, frames[12],
                            widths[4], heights[4], ((BaseSprite) this).direction, posX + offX, posY + offY, 0);
                    break;
                }
                // Tick 40 moves the spawn point and draws nothing.
                if (phaseTick == 40) {
                    posX = ((BaseSprite) this).direction == 2 ? ((Sprite) this).x - 4 : ((Sprite) this).x + 18;
                    posY = ((Sprite) this).y + 8;
                    break; // spawn point set
                }
                if (phaseTick > 40) {
                    phaseTick = 40;
                    posY += dropSpeed;
                    animTick++;
                    if (animTick == 2) {
                        animTick = 0;
                        shotFrame = shotFrame == 10 ? (byte) 11 : (byte) 10;
                    }
                    shotTimer++;
                    // After 30 rising ticks (300 pixels up) the shot jumps to the player's x and
                    // turns to fall at 10 pixels per tick.
                    if (shotTimer == 30) {
                        posX = game.hero.x;
                        dropSpeed = (byte) (-dropSpeed);
                    } else if (shotTimer > 70) {
                        TileCollisionUtil.setViewBounds(posX, posY, heights[2], widths[2], offX, offY);
                        if (!TileCollisionUtil.isInView(posX, posY, offX, offY)) {
                            subState = 0;
                            active = false;
                        }
                    }
                    game.hero.checkHitTarget(this, posX, posY, widths[2], heights[2]);
                    // Transform 0 while rising and 3 (TRANS_ROT180) while falling, so the sprite
                    // points along its motion.
                    graphics.drawRegion(sheet, 0, frames[shotFrame],
                            widths[2], heights[2], dropSpeed < 0 ? 0 : 3, posX + offX, posY + offY, 0);
                }
                break;
            }
        }
    }

    // -------------------------------------------------------
    //  Helpers
    // -------------------------------------------------------
    private void endAttack() {
        subState = 0;
        active = false;
    }

    private void toggleFrame() {
        // halfWidth is used here as a tick counter. The post-increment compares the old value, so
        // the frame flips on every 11th call. The XOR swaps 0 with 1, 2 with 3, and so on.
        if (((BaseSprite) this).halfWidth++ == 10) {
            ((BaseSprite) this).halfWidth = 0;
            ((BaseSprite) this).frame ^= 1;
        }
    }

    /**
     * Each call advances every counter by one, so all the tick counts above are counts of calls to
     * this method.
     */
    public final void update(Graphics graphics, int offX, int offY) {
        updatePhase(graphics, offX, offY);
    }
}
