import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class StartTest {

	/**
	 * The MIDlet, started as the host starts it, runs splash and title to the main menu. Paused by
	 * the host, it plays no frames (the menu snow stands still) until it is started again.
	 */
	@Test
	public void startAppRunsSplashAndTitleToMainMenu() throws Exception {
		final Throwable[] failure = new Throwable[1];
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				failure[0] = e;
			}
		});
		GameDriver d = new GameDriver();
		d.midlet.startApp();
		try {
			for (int i = 0; i < 300 && d.canvas.mode != 2; i++) {
				if (d.canvas.mode < 2)
					d.canvas.keyPressed(GameDriver.FIRE);
				Thread.sleep(50);
			}
			assertEquals(2, d.canvas.mode);
			assertSame(d.canvas, Display.getDisplay(d.midlet).getCurrent());
			assertNull(failure[0]);
			d.midlet.pauseApp();
			Thread.sleep(200);
			int[] snowX = (int[]) GameDriver.field(d.canvas, "particleX");
			int[] snow = snowX.clone();
			Thread.sleep(300);
			assertArrayEquals(snow, snowX);
			d.midlet.startApp();
			Thread.sleep(300);
			assertFalse(Arrays.equals(snow, snowX));
		} finally {
			d.canvas.stopGame();
		}
	}
}
