/*
 * Drives a charging enemy that patrols a ledge at 2 px per call. When the hero is close and nearly
 * level, it winds up for 45 calls, charges at 8 px per call, then slides to a halt and patrols
 * again. update runs states 1 (walk), 21 (wind-up), 3 (charge) and 22 (slide), and lastState
 * remembers which one last ran its setup. animate cycles frames using width and height as
 * counters. The sheet image is loaded on the first construction and shared by every instance.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ox extends BaseSprite {
    public static Image sheet;

    public int frameNumber3;
    private byte[] walkFrames = new byte[]{0, 1, 2, 1};
    public byte walkSpeed;
    public byte lastState;

    /**
     * The arguments describe a 144 px strip of 24 px frames, which gives six frames: 0 to 2 walk,
     * 3 and 4 wind up, and 5 slides.
     */
    public Ox(HaloCanvas game, int startX, int startY) throws Exception {
        super(game, 144, 24, 24, 0, startX, startY);
        if (sheet == null) {
            sheet = Image.createImage("/res/Gayal.png");
        }

        super.rangeX = 100;
        super.rangeY = 9;
        super.rangeNotify = 150;
        super.rangeNotifyY = 150;
        super.collisionWidth = ((Sprite) this).frameWidth;
        super.collisionHeight = ((Sprite) this).frameHeight;
        super.health = this.healthDefault = 10;
        super.type = 7;
        ((Sprite) this).visible = true;
        super.state = 1;
        super.canRespawn = true;
    }

    public final void paint(Graphics g) {
        if (((Sprite) this).visible) {
            g.drawRegion(sheet, 0, this.frames[((Sprite) this).frame], ((Sprite) this).frameWidth, ((Sprite) this).frameHeight, super.direction, ((Sprite) this).offsetX, this.offsetY, 0);
        }
    }

    public final void update(Graphics g, int camX, int camY) {
        // State 5 skips all movement; the sprite waits until it is off screen and then returns to
        // walking.
        if (super.state != 5) {
            this.updateBounds(camX, camY);
            if (!this.isOnScreen(camX, camY) && !this.isNearScreen(camX, camY)) {
                return;
            }

            switch (super.state) {
                case 1:
                    // lastState records which state was set up: 1 walk, 2 wind-up, 3 charge, 4 slide.
                    if (this.lastState != 1) {
                        this.lastState = 1;
                        super.frameNumber2 = 0;
                        this.walkSpeed = super.direction == 0 ? (byte) 2 : (byte) -2;
                    }

                    this.x += this.walkSpeed;
                    // It turns when a wall check returns true or no ground lies just ahead below,
                    // so it paces back and forth on its ledge.
                    if (super.direction == 0) {
                        if (TileCollisionUtil.snapRightEntity(this.x, ((Sprite) this).y, this) || !TileCollisionUtil.isBlockedRightBelow(this.x, ((Sprite) this).y, this)) {
                            this.walkSpeed = -2;
                            super.direction = 2;
                        }
                    } else if (TileCollisionUtil.snapLeftEntity(this.x, ((Sprite) this).y, this) || !TileCollisionUtil.isBlockedLeftBelow(this.x, ((Sprite) this).y, this)) {
                        this.walkSpeed = 2;
                        super.direction = 0;
                    }

                    // walkFrames plays at one step per 5 calls while walking and one per 3 while
                    // charging.
                    this.animate(5, this.walkFrames);
                    ++super.frameNumber2;
                    // Every 15 calls, withinRange receives the offsets to the hero; a true result
                    // starts the wind-up.
                    if (super.frameNumber2 == 15) {
                        super.frameNumber2 = 0;
                        if (this.withinRange(this.x - ((Sprite) this.game.hero).x, this.getBottom() - this.game.hero.getBottom())) {
                            super.state = 21;
                        }
                    }
                    break;
                case 3:
                    if (this.lastState != 3) {
                        this.lastState = 3;
                        super.frameNumber2 = 0;
                        this.frameNumber3 = 0;
                        // Speed is taken from direction on entry, so the charge keeps that heading
                        // throughout.
                        this.walkSpeed = super.direction == 0 ? (byte) 8 : (byte) -8;
                    }

                    this.animate(3, this.walkFrames);
                    this.x += this.walkSpeed;
                    // stop charging when a wall or ledge lies ahead, or on hitting the player
                    if (super.direction == 0) {
                        // The probes sit 70 px ahead, so the slide that follows, about 72 px long,
                        // ends near the obstacle. When the charge ends by touching the hero, that
                        // margin plays no part.
                        if (TileCollisionUtil.snapRightEntity(this.x + 70, ((Sprite) this).y, this)
                                || !TileCollisionUtil.isBlockedRightBelow(this.x + 70, ((Sprite) this).y, this)
                                || this.game.hero.collidesWith(this)) {
                            super.state = 22;
                        }
                    } else if (TileCollisionUtil.snapLeftEntity(this.x - 70, ((Sprite) this).y, this)
                            || !TileCollisionUtil.isBlockedLeftBelow(this.x - 70, ((Sprite) this).y, this)
                            || this.game.hero.collidesWith(this)) {
                        super.state = 22;
                    }
                    break;
                case 21:
                    if (this.lastState != 2) {
                        this.lastState = 2;
                        super.frameNumber2 = 0;
                        this.frameNumber3 = 0;
                        ((Sprite) this).frame = 3;
                    }

                    ++this.frameNumber3;
                    // Frame 3 shows for 10 calls and frame 4 for 4, repeating; after 45 calls in
                    // total the charge begins.
                    if (this.frameNumber3 == 10) {
                        ((Sprite) this).frame = 4;
                    } else if (this.frameNumber3 == 14) {
                        this.frameNumber3 = 0;
                        ((Sprite) this).frame = 3;
                    }

                    ++super.frameNumber2;
                    if (super.frameNumber2 == 45) {
                        super.frameNumber2 = 0;
                        super.state = 3;
                    }
                    break;
                case 22:
                    if (this.lastState != 4) {
                        this.lastState = 4;
                        super.frameNumber2 = 0;
                        this.frameNumber3 = 0;
                        ((Sprite) this).frame = 5;
                    }

                    this.x += this.walkSpeed;
                    ++super.frameNumber2;
                    // Every second call, the speed moves one step toward 0. From 8 the slide moves
                    // 8, 8, 7, 7 and so on down to 1, 1, which is 72 px over 16 calls. Walking
                    // then restarts at speed 2.
                    if (super.frameNumber2 % 2 == 0) {
                        if (super.direction == 0) {
                            --this.walkSpeed;
                            if (this.walkSpeed <= 0) {
                                super.state = 1;
                            }
                        } else {
                            ++this.walkSpeed;
                            if (this.walkSpeed >= 0) {
                                super.state = 1;
                            }
                        }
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

    // Steps through the frame sequence every frameDelay ticks; width and height serve as counters.
    private void animate(int frameDelay, byte[] sequence) {
        // The first frame is set only while flagged is false, and this class never clears it.
        // Later calls therefore carry the running counters across states.
        if (super.flagged != true) {
            super.flagged = true;
            super.width = 0;
            super.height = 0;
            ((Sprite) this).frame = sequence[0];
        }

        ++super.width;
        // With delay 5 and {0, 1, 2, 1}, the frame advances every 5 calls and the whole cycle
        // repeats every 20. height wraps to 0 at the end of the sequence.
        if (super.width == frameDelay) {
            super.width = 0;
            ++super.height;
            if (super.height == sequence.length) {
                super.height = 0;
            }
            ((Sprite) this).frame = sequence[super.height];
        }
    }
}
