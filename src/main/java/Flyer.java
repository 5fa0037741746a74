/*
 * Drives a flying enemy that bobs in place and turns to face the hero. When the hero comes within
 * range, it dives in a straight line toward where the hero stood when the dive began. update runs
 * a state machine: state 1 hovers, state 3 dives, and state 5 waits until off screen before
 * returning to 1. mode remembers which state last ran its one-time setup. Nothing moves or draws
 * while the sprite is neither on nor near the screen.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Flyer extends BaseSprite {
    public static Image sheet;

    public byte mode;
    public byte timer;
    public byte stepCount;
    public byte moveTimer;
    public byte flipTimer;
    public byte moveDirection;
    public int dx;
    public int dy;
    public long distance;
    public int stepX;
    public int stepY;

    /**
     * The arguments describe a 54 px tall strip of 18 by 18 frames, and the collision box takes
     * the whole frame. direction doubles as the drawRegion transform, where 2 mirrors the image.
     */
    public Flyer(HaloCanvas game, int startX, int startY) throws Exception {
        super(game, 54, 18, 18, 0, startX, startY);
        super.rangeX = 70;
        super.rangeY = 100;
        super.rangeNotify = 150;
        super.rangeNotifyY = 150;
        super.collisionWidth = ((Sprite) this).frameWidth;
        super.collisionHeight = ((Sprite) this).frameHeight;
        super.health = this.healthDefault = 1;
        super.type = 2;
        ((Sprite) this).visible = true;
        super.state = 1;
        this.moveDirection = 3;
        super.direction = 2;
        super.canRespawn = true;
    }

    public final void paint(Graphics g) {
        if (((Sprite) this).visible) {
            g.drawRegion(sheet, 0, this.frames[((Sprite) this).frame], ((Sprite) this).frameWidth, ((Sprite) this).frameHeight, super.direction, ((Sprite) this).offsetX, this.offsetY, 0);
        }
    }

    public final void update(Graphics g, int camX, int camY) {
        if (super.state != 5) {
            this.updateBounds(camX, camY);
            if (!this.isOnScreen(camX, camY) && !this.isNearScreen(camX, camY)) {
                return;
            }

            switch (super.state) {
                case 1:
                    if (this.mode != 0) {
                        this.mode = 0;
                        ((Sprite) this).frame = 0;
                        this.timer = 0;
                        this.stepCount = 0;
                        this.moveTimer = 0;
                        this.flipTimer = 0;
                    }

                    ++this.moveTimer;
                    if (this.moveTimer == 2) {
                        this.moveTimer = 0;
                        ((Sprite) this).y -= this.moveDirection;
                    }

                    ++this.stepCount;
                    // y changes only on every second call, by moveDirection, so a positive value
                    // lifts the sprite. Tracing from 3: call 2 moves 3 px, then calls 4, 6, 8 and
                    // 10 move 1 px each. At stepCount 10 the value reaches 0 and flips to -3, so
                    // each sweep covers 7 px over 10 calls. A true collision check flips it early.
                    if (this.moveDirection > 0) {
                        if (this.stepCount == 2) {
                            this.moveDirection = 1;
                        } else if (this.stepCount == 10) {
                            this.moveDirection = 0;
                        }

                        if (this.moveDirection == 0
                                || TileCollisionUtil.snapFloorWide(this.x, ((Sprite) this).y, this)) {
                            this.moveDirection = -3;
                            this.stepCount = 0;
                        }
                    } else if (this.moveDirection < 0) {
                        if (this.stepCount == 2) {
                            this.moveDirection = -1;
                        } else if (this.stepCount == 10) {
                            this.moveDirection = 0;
                        }

                        if (this.moveDirection == 0 || TileCollisionUtil.snapCeilingEntity(this.x, ((Sprite) this).y, this)) {
                            this.moveDirection = 3;
                            this.stepCount = 0;
                        }
                    }

                    // width serves as the wing counter here, swapping frames 0 and 1 every 4
                    // calls.
                    if (((Sprite) this).visible) {
                        ++super.width;
                        if (super.width == 4) {
                            super.width = 0;
                            ((Sprite) this).frame ^= 1;
                        }

                        ++this.flipTimer;
                        if (this.flipTimer == 20) {
                            this.flipTimer = 0;
                            // Every 20 calls it faces the hero, mirrored when its right edge lies
                            // right of the hero's.
                            if (this.getRight() - this.game.hero.getRight() > 0) {
                                super.direction = 2;
                            } else {
                                super.direction = 0;
                            }
                        }

                        ++this.timer;
                        if (this.timer == 30) {
                            this.timer = 0;
                            // Every 30 calls, withinRange receives the horizontal and bottom-edge
                            // offsets to the hero; a true result starts the dive.
                            if (this.withinRange(this.x - ((Sprite) this.game.hero).x, this.getBottom() - this.game.hero.getBottom())) {
                                super.state = 3;
                            }
                        }
                    }
                    break;
                case 3:
                    // dive toward the player using 7-bit fixed point
                    if (this.mode != 1) {
                        this.mode = 1;
                        ((Sprite) this).frame = 2;
                        // dx and dy hold the offset from the hero to the flyer in 1/128 px.
                        // distance is their length, kept at least 1 so the divisions below never
                        // divide by zero.
                        this.dx = (this.getRight() << 7) - (this.game.hero.getRight() << 7);
                        this.dy = (this.getBottom() << 7) - (this.game.hero.getBottom() << 7);
                        this.distance = Math.max(1L, TileCollisionUtil.sqrt((long) this.dx * this.dx + (long) this.dy * this.dy));
                        // Each step is the unit vector toward the hero scaled by 128 and then by
                        // 8, which is 8 px per call in 1/128 units. Example: 100 px right of the
                        // hero at equal height gives dx 12800, distance 12800 and stepX -1024, so
                        // x moves by -8.
                        this.stepX = (int) (-((this.dx << 7) / this.distance)) << 3;
                        this.stepY = (int) (-((this.dy << 7) / this.distance)) << 3;
                    }

                    // + binds tighter than >>, so this is ((x << 7) + stepX) >> 7. The fraction is
                    // lost each call because x is kept in whole pixels.
                    this.x = (this.x << 7) + this.stepX >> 7;
                    ((Sprite) this).y = (((Sprite) this).y << 7) + this.stepY >> 7;
                    // The dive ends only when a collision check returns true. That kills the
                    // flyer, places an explosion at its right and bottom edges, and resets it.
                    if (TileCollisionUtil.snapCeilingEntity(this.x, ((Sprite) this).y, this)
                            || TileCollisionUtil.snapFloorWide(this.x, ((Sprite) this).y, this)
                            || TileCollisionUtil.snapLeftEntity(this.x, ((Sprite) this).y, this)
                            || TileCollisionUtil.snapRightEntity(this.x, ((Sprite) this).y, this)) {
                        this.die();
                        super.effect = this.game.particlePool.acquire();
                        super.effect.startExplosion(this.getRight(), this.getBottom());
                        this.reset();
                    }
            }

            this.setOffset(this.x + camX, ((Sprite) this).y + camY);
            this.paint(g);
        } else {
            this.updateView(camX, camY);
            if (this.isOffScreen(camX, camY)) {
                super.state = 1;
            }
        }
    }
}
