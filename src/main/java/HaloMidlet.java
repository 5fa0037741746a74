/*
 * Hosts the game canvas in the MIDP lifecycle: it shows the canvas on every start, starts its
 * thread once, and pauses or tears it down.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class HaloMidlet extends MIDlet {
	private HaloCanvas canvas = new HaloCanvas(this);
	public boolean started;

	public void startApp() {
		Display.getDisplay(this).setCurrent(this.canvas);
		canvas.pauseRequested = false;

		// startApp also runs on resume, so started prevents a second game thread.
		if (!started) {
			started = true;
			try {
				Thread t = new Thread(canvas);
				t.start();
				return;
			} catch (Exception e) {
				System.out.println(e);
				destroyApp(false);
				return;
			}
		}
	}

	public void pauseApp() {
		canvas.pauseGame();
	}

	public void destroyApp(boolean unconditional) {
		canvas.stopGame();
		canvas.cleanup();
		canvas = null;
		System.gc();
		notifyDestroyed();
	}
}
