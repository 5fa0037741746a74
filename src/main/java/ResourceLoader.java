import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Hands out the game's art by index. Image n is the resource /res/n.png; init and close bracket
 * a run of loads.
 */
public final class ResourceLoader {

	/** The images are loose files on the class path, so there is nothing to open. */
	public static void init() {
	}

	public static Image load(int idx) throws IOException {
		return Image.createImage("/res/" + idx + ".png");
	}

	public static void close() {
	}
}
