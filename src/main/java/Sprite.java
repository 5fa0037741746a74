/*
 * Base for drawable game objects. It holds world position, size, the current frame and a table of
 * frame y offsets into a vertical sprite strip, plus a collision box offset from the position.
 * Subclasses implement update and paint, and setOffset stores the screen position that paint draws
 * at.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Sprite {

    public int offsetX;
    public int offsetY;
    public int[] frames;
    public int x;
    public int y;
    public int width;
    public int height;
    public int frameWidth;
    public int frameHeight;
    public int frame;
    public int direction;
    public int collisionOffsetX;
    public int collisionOffsetY;
    public int collisionWidth;
    public int collisionHeight;
    public boolean dead;
    public boolean visible;

    /**
     * Example: a 54 px strip of 18 px frames with no extras gives {0, 18, 36}. When sheetHeight is
     * not a multiple of frameHeight, the loop writes one more entry than the division counts.
     * extraFrames must cover that entry, or the store throws ArrayIndexOutOfBoundsException.
     */
    public Sprite(int sheetHeight, int frameWidth, int frameHeight, int extraFrames) {
        this.frames = new int[sheetHeight / frameHeight + extraFrames];

        // y offset of each frame in the vertical strip; collisionOffsetX serves as the index meanwhile
        for (int offset = 0; offset < sheetHeight; offset += frameHeight) {
            this.frames[this.collisionOffsetX] = offset;
            ++this.collisionOffsetX;
        }

        // Reset to 0 because the loop borrowed this field as its index.
        this.collisionOffsetX = 0;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
    }

    public Sprite() {
    }

    public abstract void update(Graphics g, int camX, int camY);

    public abstract void paint(Graphics g);

    public final void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public final boolean collidesWith(Sprite other) {

        return TileCollisionUtil.rectsOverlap(
                this.getCollisionX(),
                this.getCollisionY(),
                this.collisionWidth,
                this.collisionHeight,
                other.getCollisionX(),
                other.getCollisionY(),
                other.collisionWidth,
                other.collisionHeight
        );
    }

    public final int getRight() {
        return this.x + this.width;
    }

    public final int getBottom() {
        return this.y + this.height;
    }

    public final int getCollisionX() {
        return this.x + this.collisionOffsetX;
    }

    public final int getCollisionY() {
        return this.y + this.collisionOffsetY;
    }
}
