/*
 * Runs a walking enemy that patrols platforms, sometimes jumps off edges, and fires a horizontal
 * shot when the hero is close. While on or near the screen, update chooses among walking (state
 * 1), jumping (2) and shooting (3), then draws it. State 5 suspends it until isOffScreen reports
 * true, after which it walks again. The single shot keeps its own fields, and drawShot advances it
 * every frame, so it flies on whatever the enemy is doing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Patroller extends BaseSprite {
    public static Image sprite;
    public boolean edgeHit;
    public boolean turnedBack;
    public byte jumpStepX;
    /**
     * Walking frame indices; animate steps through them every 5 frames.
     */
    private byte[] walkCycle;
    /**
     * One shot slot: launchShot overwrites it even while a shot is still in flight.
     */
    public boolean shotActive;
    public int shotX;
    public int shotY;
    public byte shotStep;
    public byte stateCode;
    public byte jumpSpeed;
    public byte spriteRow;
    public int shotWidth;
    public int shotHeight;

    public Patroller(HaloCanvas game, int x, int y) throws Exception {
        super(game, 192, 21, 32, 1, x, y);
        this.walkCycle = new byte[]{0, 1, 2, 1};
        this.shotWidth = 10;
        this.shotHeight = 10;
        this.spriteRow = 6;
        // Row 6, at y 192, holds the shot's 10x10 image.
        this.frames[6] = 192;
        this.rangeX = 100;
        this.rangeY = 9;
        this.rangeNotify = 150;
        this.rangeNotifyY = 150;
        this.collisionWidth = this.frameWidth;
        this.collisionHeight = this.frameHeight;
        this.health = 5;
        this.healthDefault = 5;
        this.type = 3;
        this.visible = true;
        this.state = 1;
        this.canRespawn = true;
    }

    public final void paint(Graphics gfx) {
        if (this.visible) {
            gfx.drawRegion(sprite, 0, frames[this.frame], this.frameWidth, this.frameHeight, this.direction, this.offsetX, this.offsetY, 0);
        }

    }

    public final void update(Graphics gfx, int off_x, int off_y) {
        // State 5 skips behaviour and drawing; walking resumes once isOffScreen reports true.
        if (this.state != 5) {
            this.updateBounds(off_x, off_y);
            // Behaviour runs only on or near the screen, so a far-off enemy stays where it is.
            if (this.isOnScreen(off_x, off_y) || this.isNearScreen(off_x, off_y)) {
                switch (this.state) {
                    case 1:
                        if (this.stateCode != 0) {
                            this.stateCode = 0;
                            this.frameNumber2 = 0;
                            this.frame = 1;
                        }

                        if (this.direction == 0) {
                            // turnedBack is true when there is no ground below ahead. At such an
                            // edge it jumps off only when randomInt(20) returns 0; otherwise it
                            // turns around. jumpStepX holds the horizontal step of that jump.
                            this.turnedBack = !TileCollisionUtil.isBlockedRightBelow(this.x, this.y, this);
                            if (this.turnedBack && TileCollisionUtil.randomInt(20) == 0) {
                                this.state = 2;
                                this.jumpStepX = 3;
                                break;
                            }

                            // 2 px per frame; it turns at a wall reported by snapRightEntity, or
                            // at an edge when it did not jump.
                            this.x += 2;
                            if (TileCollisionUtil.snapRightEntity(this.x, this.y, this) || this.turnedBack) {
                                this.direction = 2;
                            }
                        } else {
                            this.edgeHit = !TileCollisionUtil.isBlockedLeftBelow(this.x, this.y, this);
                            if (this.edgeHit && TileCollisionUtil.randomInt(20) == 0) {
                                this.state = 2;
                                this.jumpStepX = -3;
                                break;
                            }

                            this.x -= 2;
                            if (TileCollisionUtil.snapLeftEntity(this.x, this.y, this) || this.edgeHit) {
                                this.direction = 0;
                            }
                        }

                        // Every 40 walking frames, while visible, a hero accepted by withinRange
                        // starts the shot state. frameNumber2 has just been reset to 0, so state 3
                        // counts from 1.
                        if (this.visible) {
                            this.animate(5, this.walkCycle);
                            ++this.frameNumber2;
                            if (this.frameNumber2 == 40) {
                                this.frameNumber2 = 0;
                                if (this.withinRange(this.x - this.game.hero.x, this.getBottom() - this.game.hero.getBottom())) {
                                    this.state = 3;
                                }
                            }
                        }
                        break;
                    case 2:
                        if (this.stateCode != 1) {
                            this.stateCode = 1;
                            this.frameNumber2 = 0;
                            // Jump: crouch for 15 frames on frame 1, show frame 3, then move
                            // jumpStepX sideways and subtract jumpSpeed from y. jumpSpeed drops by
                            // 1 per frame down to -10, so y falls by 10 + 9 + … + 1 = 55 px before
                            // frame 4 at the apex.
                            this.jumpSpeed = 10;
                            this.frame = 1;
                        }

                        if (this.frameNumber2 < 15) {
                            ++this.frameNumber2;
                        } else if (this.frameNumber2 == 15) {
                            this.frame = 3;
                            ++this.frameNumber2;
                        } else {
                            this.x += this.jumpStepX;
                            this.y -= this.jumpSpeed;
                            if (this.jumpSpeed == 0) {
                                this.frame = 4;
                            }

                            if (this.jumpSpeed > -10) {
                                --this.jumpSpeed;
                            }

                            // While rising, a true snapFloorWide cuts the speed to 0; while
                            // falling, a true snapCeilingEntity returns it to walking.
                            if (this.jumpSpeed > 0) {
                                if (TileCollisionUtil.snapFloorWide(this.x, this.y, this)) {
                                    this.jumpSpeed = 0;
                                }
                            } else if (this.jumpSpeed <= 0 && TileCollisionUtil.snapCeilingEntity(this.x, this.y, this)) {
                                this.state = 1;
                            }
                        }
                        break;
                    case 3:
                        // Frame 5 from tick 1. At tick 5 the shot leaves the front at bottom
                        // height (right frame edge moving +6, or x moving -6). At tick 7 walking
                        // resumes, with flagged cleared so animate restarts the walk cycle.
                        ++this.frameNumber2;
                        if (this.frameNumber2 == 1) {
                            this.frame = 5;
                        } else if (this.frameNumber2 == 5) {
                            if (this.direction == 0) {
                                this.launchShot(this.getFrameRight(), this.getBottom(), 6);
                            } else {
                                this.launchShot(this.x, this.getBottom(), -6);
                            }
                        } else if (this.frameNumber2 == 7) {
                            this.frameNumber2 = 0;
                            this.flagged = false;
                            this.state = 1;
                        }
                }

                this.setOffset(this.x + off_x, this.y + off_y);
                this.paint(gfx);
            }
        } else {
            this.updateView(off_x, off_y);
            if (this.isOffScreen(off_x, off_y)) {
                this.state = 1;
            }
        }

        // Called in every state, so a shot in flight keeps moving while the enemy is suspended or
        // off screen.
        this.drawShot(gfx, off_x, off_y);
    }

    private void launchShot(int x, int y, int step) {
        this.shotX = x;
        this.shotY = y;
        this.shotStep = (byte) step;
        this.shotActive = true;
    }

    private void drawShot(Graphics gfx, int off_x, int off_y) {
        if (this.shotActive) {
            // The shot ends when it leaves the view or hits the hero; a hit places an effect at
            // its centre (+5 on a 10 px shot). It still moves 6 px and is drawn on that frame.
            TileCollisionUtil.setViewBounds(this.shotX, this.shotY, this.shotWidth, this.shotHeight, off_x, off_y);
            if (!TileCollisionUtil.isInView(this.shotX, this.shotY, off_x, off_y)) {
                this.shotActive = false;
            } else if (this.game.hero.checkHitTarget(this, this.shotX, this.shotY, this.shotWidth, this.shotHeight)) {
                this.shotActive = false;
                this.placeEffect(this.shotX + 5, this.shotY + 5);
            }

            this.shotX += this.shotStep;
            gfx.drawRegion(sprite, 0, frames[this.spriteRow], this.shotWidth, this.shotHeight, 0, this.shotX + off_x, this.shotY + off_y, 0);
        }
    }

    /**
     * The first call after flagged is cleared sets frame to f[0]; then every s calls it advances
     * one entry, wrapping. With s = 5 and {0, 1, 2, 1} a full walk cycle takes 20 frames.
     */
    private void animate(int s, byte[] f) {
        if (!this.flagged) {
            this.flagged = true;
            this.frameNumber3 = 0;
            this.frameNumber4 = 0;
            this.frame = f[0];
        }

        ++this.frameNumber3;
        if (this.frameNumber3 == s) {
            this.frameNumber3 = 0;
            ++this.frameNumber4;
            if (this.frameNumber4 == f.length) {
                this.frameNumber4 = 0;
            }

            this.frame = f[this.frameNumber4];
        }

    }
}
