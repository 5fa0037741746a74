/*
 * Holds the sword sprite sheet together with each frame's size and placement offset. It sets the
 * current frame and its collision box, places the sword against an owner's box (mirrored or not),
 * and draws either the current frame or a two-frame swing effect. update and paint do nothing;
 * drawing goes through paintSword and paintSwing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player extends Sprite{
	public int animFrame = 28;
	public int tick;
	private byte[] widths;
	private byte[] heights;
	public static Image image;
	private byte[] offsetX2;
	private byte[] offsetY2;
	private int areaWidth;
	
	public Player(int width) throws Exception {
		if (image == null) {
			image = Image.createImage("/res/Sword.png");
		}
		
		this.areaWidth = width;
		this.initFrames();
	}
	
	public void update(Graphics g, int offsetX, int offsetY) {}
	public void paint(Graphics g) {}
	
	private void initFrames() {
		// frame start offsets in the sprite sheet
		int i = 0;
		// The offsets are running sums of the listed steps; for example, frames[2] = 0 + 22 + 28 =
		// 50. There are 30 entries, but the tables below have 28, so setFrame takes 0 to 27, while
		// 28 and 29 are used by paintSwing.
		int[] frames2 = {
				i, i+=22, i+=28, i+=24, i+=37, i+=13, i+=22, i+=20, i+=13, i+=39, i+=15, i+=12, i+=38, i+=61,
				i+=22, i+=52, i+=8, i+=16, i+=18, i+=25, i+=16, i+=16, i+=16, i+=14, i+=14, i+=14, i+=10,
				i+=10, i+=10, i+=33
		};
		this.frames = frames2;
		
		byte[] widths2 = {
				27, 36, 20, 25, 24, 39, 36, 24, 37, 30, 24, 49, 89, 39, 48, 23,
				28, 40, 40, 5, 5, 5, 8, 8, 8, 11, 11, 11
		};
		widths = widths2;
		
		byte[] heights2 = {
				22, 27, 24, 37, 13, 22, 20, 13, 39, 15, 12, 38, 61, 22, 52, 8, 
				16, 18, 25, 16, 16, 16, 14, 14, 14, 10, 10, 10
		};
		heights = heights2;
		
		byte[] offsetX3 = {
				3, 0, 16, 21, 19, 7, -4, -7, 14, 12, -15, -30, -29, 14,
				-16, 8, 18, 20, 20, 7, 7, 7, 5, 5, 5, 3, 3, 3
		};
		offsetX2 = offsetX3;
		
		byte[] offsetY3 = {
				-7, 0, -8, -9, 17, 10, 10, -3, -11, 18, 0, -30, -29, 11, -6, 4,
				3, 3, -1, -19, -19, -19, -17, -17, -17, -15, -15, -15
		};
		offsetY2 = offsetY3;
	}

	public boolean canAttack(BaseSprite s) {
		if (this.visible) {
			// Frames 4, 7, 9, 10, 13 and 15 never count as hits, even when the boxes collide.
			if(frame != 4 && frame != 7 && frame != 9 && frame != 10 && frame != 13 && frame != 15){
				if (this.collidesWith(s)) {
					return true;
				}
			}
		}
		return false;
	}
	
	
	public void setFrame(int frame)
	  {
	    this.frame = frame;
	    this.frameWidth = widths[frame];
	    this.frameHeight = heights[frame];
	    this.collisionWidth = this.frameWidth;
	    this.collisionHeight = this.frameHeight;
	    this.visible = true;
	  }
	  
	public void setDirection(int direction)
	  {
	    this.direction = direction;
	  }
	  
	public void paintSword(Graphics g) {
	    if (this.visible)
	    {
	      g.drawRegion(image, 0, frames[frame], this.frameWidth, this.frameHeight, this.direction, this.offsetX, this.offsetY, 0);
	    }
	 }
	  
	public void paintSwing(Graphics g, int offsetX, int offsetY, int direction) {
		this.tick += 1;
		// animFrame flips between 28 and 29 every third call.
		if (tick % 3 == 0) {
			this.animFrame ^= 1;
		}
		g.drawRegion(image, 0, frames[animFrame], 14, 33, 0, offsetX + (direction == 0 ? 4 : 
			(this.areaWidth - 16)), offsetY - 33, 0);
	} 
  
	/**
	 * The offsetX2 and offsetY2 parameters are draw offsets that shadow the offset tables, which
	 * are reached as this.offsetX2. Any direction other than 0 mirrors the horizontal offset
	 * within areaWidth: frame 0 (width 27, offset 3) with an areaWidth of 40 lands at x2 + 3
	 * unmirrored and x2 + 10 mirrored.
	 */
	public void setBounds(int x2, int y2, int offsetX2, int offsetY2) {
	    this.x = (x2 +  ((this.direction == 0) ? this.offsetX2[this.frame] : 
	    	(this.areaWidth - this.frameWidth - this.offsetX2[this.frame])));
	    this.y = (y2 + this.offsetY2[this.frame]);
	    this.offsetX = (this.x + offsetX2);
	    this.offsetY = (this.y + offsetY2);
	}
	  
	public void setDrawPoint(int offsetX, int offsetY) {
	    this.offsetX = (this.x + offsetX);
	    this.offsetY = (this.y + offsetY);
	  }
	  
	public void setBoundsNoFlip(int x2, int y2, int offsetX2, int offsetY2) {
	    this.x = (x2 + this.offsetX2[this.frame]);
	    this.y = (y2 + this.offsetY2[this.frame]);
	    this.offsetX = (this.x + offsetX2);
	    this.offsetY = (this.y + offsetY2);
	  }
  
	/**
	 * Direction is also the drawRegion transform, so this steps through none, mirror and 90-degree
	 * rotation, then back; any other value is left unchanged.
	 */
	public void cycleState() {
		switch(this.direction){
		case 0:
			this.direction = 2;
			break;
			
		case 2:
			this.direction = 5;
			break;
			
		case 5:
			this.direction = 0;
			break;
		}
	}
}
