/*
 * Animates a hazard block on map tile (tileX, tileY). Kinds 0 to 2 wait, clear their tile and then
 * fall off screen with growing speed. Kind 3 blinks, clears its tile, spawns an explosion and
 * tests the hero against the blast. Each paint call both advances and draws the effect, and phase
 * 3 marks it spent so later calls do nothing. The map array and the particle pool come from the
 * shared HaloCanvas.
 */
import javax.microedition.lcdui.Graphics;

public final class Effect {

    public HaloCanvas game;
    public int tileX;
    public int tileY;
    public byte effectType;
    public boolean finished;
    public byte speed;
    public int drawX;
    public int drawY;
    public byte phase;
    public int timer;
    public byte animFrame;
    public Effects spawned;

    /**
     * Tiles are 16 px, so tile (3, 5) gives drawX 48 and drawY 73, with the sprite raised 7 px.
     * Tile ids -21 to -24 pick kinds 0 to 3 and the matching image row. Any other id leaves both
     * at their default 0, so it behaves as kind 0.
     */
    public Effect(HaloCanvas game, int tileX, int tileY, int tileId) {
        this.game = game;
        this.drawX = tileX << 4;
        this.drawY = (tileY << 4) - 7;
        this.tileX = tileX;
        this.tileY = tileY;
        switch (tileId) {
            case -24:
                this.animFrame = 3;
                this.effectType = 3;
                break;
            case -23:
                this.animFrame = 2;
                this.effectType = 2;
                break;
            case -22:
                this.animFrame = 1;
                this.effectType = 1;
                break;
            case -21:
                this.animFrame = 0;
                this.effectType = 0;
                break;

        }
    }

    public final void paint(Graphics g, int camX, int camY) {
        if (this.phase != 3) {
            switch (this.effectType) {
                case 0:
                case 1:
                case 2:
                    // after a delay the tile is cleared and the block falls until off screen
                    if (this.finished != true) {
                        this.finished = true;
                        this.speed = 3;
                    }

                    ++this.timer;
                    // Nothing moves for the first 20 calls. On call 21 the tile is cleared, once.
                    // The fall then adds 3, 4, 5 px and so on each call, with speed capped at 15.
                    if (this.timer > 20) {
                        if (this.timer == 21) {
                            this.game.mapData[this.tileY * this.game.mapWidth + this.tileX] = -1;
                        }

                        this.drawY += this.speed;
                        if (this.speed < 15) {
                            ++this.speed;
                        }

                        // drawY is in world space, so -camY + screenHeight is the bottom screen
                        // edge in world terms.
                        if (this.drawY > -camY + HaloCanvas.screenHeight) {
                            this.phase = 3;
                        }
                    }

                    g.drawRegion(
                            this.game.hazardImage,
                            0,
                            this.animFrame << 4,
                            16, 16,
                            0,
                            this.drawX + camX,
                            this.drawY + camY,
                            0
                    );
                    break;
                case 3:
                    // blinks, then clears the tile and explodes
                    ++this.timer;
                    // From call 12, each even call toggles the image row between 3 and 4, which
                    // gives the blink.
                    if (this.timer > 10) {
                        if (this.timer % 2 == 0) {
                            this.animFrame = this.animFrame == 3 ? (byte) 4 : (byte) 3;
                        }

                        if (this.timer == 30) {
                            this.game.mapData[this.tileY * this.game.mapWidth + this.tileX] = -1;
                            this.spawned = this.game.particlePool.acquire();
                            this.spawned.startExplosion(this.drawX + 8, this.drawY + 5);
                            this.phase = 3;
                            // The blast box is 16 by 20 and starts 3 px above drawY. The block is
                            // still drawn on this final call even though phase is already 3.
                            this.game.hero.checkHitbox(this.drawX, this.drawY - 3, 16, 20);
                        }
                    }

                    g.drawRegion(this.game.hazardImage, 0, this.animFrame << 4, 16, 16, 0, this.drawX + camX, this.drawY + camY, 0);
                    // Rows 80 and 96 are side pieces, drawn one tile to the left and one tile to
                    // the right of the block.
                    g.drawRegion(this.game.hazardImage, 0, 80, 16, 16, 0, this.drawX - 16 + camX, this.drawY + camY, 0);
                    g.drawRegion(this.game.hazardImage, 0, 96, 16, 16, 0, this.drawX + 16 + camX, this.drawY + camY, 0);
            }
        }
    }
}
