/*
 * Drives a fixed turret that faces one way and checks for the hero every 30 calls while on screen,
 * looking up to 200 px ahead and 50 px vertically. When it finds the hero, it fires. drawAttack
 * runs after the state switch on every update. It flashes a muzzle for 19 calls, then draws a beam
 * from the muzzle to the screen edge until call 50, testing each beam segment against the hero.
 * update and drawAttack share attacking and frameNumber2, and lastState tells each which one last
 * reset them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Shooter extends BaseSprite {

    public static Image sheet;

    public int beamWidth = 13;
    public int column;
    public int beamHeight = 13;
    public int blinkCounter;
    public byte segmentFrame;
    public int drawX;
    public int baseY;
    public byte segmentCount;
    public byte lastState;
    public boolean attacking;

    public Shooter(HaloCanvas game, int startX, int startY, int facing) throws Exception {
        // The arguments describe one 24 px frame plus four extra slots. The next lines fill those
        // slots with the y offsets of the flash, the beam head and the two beam segment frames.
        super(game, 24, 21, 24, 4, startX, startY);
        this.frames[1] = 24;
        this.frames[2] = 41;
        this.frames[3] = 54;
        this.frames[4] = 67;
        this.segmentFrame = 3;
        // baseY fixes the beam row at the spawn height.
        this.baseY = ((Sprite) this).y;
        super.rangeX = 200;
        super.rangeY = 50;
        super.rangeNotify = 150;
        super.rangeNotifyY = 150;
        super.collisionWidth = ((Sprite) this).frameWidth;
        super.collisionHeight = ((Sprite) this).frameHeight;
        super.health = this.healthDefault = 8;
        super.type = 9;
        ((Sprite) this).visible = true;
        super.onScreen = true;
        super.state = 0;
        super.canRespawn = true;
        // direction doubles as the drawRegion transform: 0 draws unchanged and aims right, 2
        // mirrors and aims left.
        super.direction = facing;
    }

    public final void paint(Graphics g) {
        if (((Sprite) this).visible) {
            g.drawRegion(sheet, 0, this.frames[((Sprite) this).frame], ((Sprite) this).frameWidth, ((Sprite) this).frameHeight, super.direction, ((Sprite) this).offsetX, this.offsetY, 0);
        }
    }

    public final void update(Graphics g, int camX, int camY) {
        if (super.state != 5) {
            this.updateBounds(camX, camY);
            // Only on-screen calls advance the idle timer or draw the body.
            if (this.isOnScreen(camX, camY)) {
                switch (super.state) {
                    case 0:
                        // lastState records which phase was last set up. Returning from an attack
                        // finds it at 1, so frame and frameNumber2 restart from zero.
                        if (this.lastState != 0) {
                            this.lastState = 0;
                            super.frameNumber2 = 0;
                            super.frame = 0;
                        }

                        if (++super.frameNumber2 == 30) {
                            super.frameNumber2 = 0;
                            if (super.direction == 0) {
                                if (canFireRight(super.x - ((Sprite) this.game.hero).x, this.getBottom() - this.game.hero.getBottom())) {
                                    // No case handles state 3, so the shooter stands still while
                                    // drawAttack advances frameNumber2 to 50.
                                    super.state = 3;
                                    attacking = true;
                                }
                            } else if (canFireLeft(super.x - ((Sprite) this.game.hero).x, this.getBottom() - this.game.hero.getBottom())) {
                                super.state = 3;
                                attacking = true;
                            }
                        }
                        break;
                }

                this.setOffset(super.x + camX, ((Sprite) this).y + camY);
                this.paint(g);
            }
        } else {
            this.updateView(camX, camY);
            if (this.isOffScreen(camX, camY)) {
                super.state = 0;
            }
        }

        // This call sits outside the on-screen test, so an attack already under way keeps its
        // timing and drawing while the body is off screen.
        this.drawAttack(g, camX, camY);
    }

    // Flashes for 20 ticks, then fires a beam of 13px segments to the screen edge until tick 50.
    private void drawAttack(Graphics g, int camX, int camY) {
        if (attacking) {
            if (this.lastState != 1) {
                this.lastState = 1;
                super.frameNumber2 = 0;
                this.blinkCounter = 0;
            }

            // Muzzle x is the right edge, x + 21, when facing right, and 6 px left of x when
            // facing left.
            this.drawX = super.direction == 0 ? super.x + ((Sprite) this).frameWidth : super.x - 6;

            // frameNumber2 becomes 1 on the first call after the reset. Calls 1 to 19 draw the 10
            // by 17 flash only on every second call, which makes it flicker.
            if (++super.frameNumber2 > 0 && super.frameNumber2 < 20) {
                ++this.blinkCounter;
                if (this.blinkCounter % 2 == 0) {
                    g.drawRegion(
                            sheet,
                            0,
                            this.frames[1],
                            10, 17,
                            super.direction,
                            super.direction == 0
                                    ? this.drawX + camX
                                    : this.drawX - 4 + camX,
                            this.baseY - 2 + camY,
                            0
                    );
                }
            } else if (super.frameNumber2 >= 20 && super.frameNumber2 < 50) {

                ++this.blinkCounter;

                if (this.blinkCounter % 2 == 0) {
                    this.segmentFrame = this.segmentFrame == 3 ? (byte) 4 : (byte) 3;
                }

                g.drawRegion(
                        sheet,
                        0,
                        this.frames[2],
                        this.beamWidth, this.beamHeight,
                        super.direction,
                        super.direction == 2
                                ? this.drawX + 2 + camX
                                : this.drawX - 9 + camX,
                        this.baseY + camY,
                        0
                );

                // The segments start at x + 19 when facing right and x - 11 when facing left; the
                // head above used the muzzle value instead.
                this.drawX = super.direction == 0
                        ? super.x + ((Sprite) this).frameWidth - 2
                        : super.x - 13 + 2;

                if (super.direction == 2) {
                    // camX + drawX is the muzzle's screen x, so this counts the 13 px segments
                    // needed to reach the left edge, plus two. A muzzle at screen x 100 gives 2 +
                    // 7 = 9 segments.
                    this.segmentCount = (byte) (2 + Math.abs(camX + this.drawX) / 13);

                    for (this.column = 0; this.column < this.segmentCount; ++this.column) {
                        g.drawRegion(
                                sheet,
                                0,
                                this.frames[this.segmentFrame],
                                this.beamWidth,
                                this.beamHeight,
                                0,
                                this.drawX + 1 - (this.column * 13) + camX,
                                this.baseY + camY,
                                0);

                        // Hit tests use world coordinates, which is the drawn position without
                        // camX.
                        this.game.hero.checkHitTarget(this, this.drawX + 1 - (this.column * 13), this.baseY, this.beamWidth, this.beamHeight);
                    }
                } else {
                    // The same count toward the right, measured from the muzzle's screen x to
                    // viewWidth.
                    this.segmentCount = (byte) (2 + Math.abs(camX - super.viewWidth + this.drawX) / 13);

                    for (this.column = 0; this.column < this.segmentCount; ++this.column) {
                        g.drawRegion(
                                sheet,
                                0,
                                this.frames[this.segmentFrame],
                                this.beamWidth,
                                this.beamHeight,
                                0,
                                this.drawX - 1 + (this.column * 13) + camX,
                                this.baseY + camY,
                                0);

                        this.game.hero.checkHitTarget(this, this.drawX - 1 + (this.column * 13), this.baseY, this.beamWidth, this.beamHeight);
                    }
                }
            } else if (super.frameNumber2 == 50) {
                this.attacking = false;
                super.state = 0;
            }
        }

        // State 5 cancels any attack, after this call's drawing has been done.
        if (super.state == 5) {
            this.attacking = false;
        }
    }

    /**
     * dx is shooter x minus hero x, so a positive value means the hero is to the left. Both range
     * limits are inclusive.
     */
    private boolean canFireLeft(int dx, int dy) {
        return dx > 0
                && dx <= super.rangeX
                && Math.abs(dy) <= super.rangeY;
    }

    /**
     * The mirror of canFireLeft: a negative dx means the hero is to the right, within rangeX by
     * magnitude.
     */
    private boolean canFireRight(int dx, int dy) {
        return dx < 0
                && -dx <= super.rangeX
                && Math.abs(dy) <= super.rangeY;
    }
}
