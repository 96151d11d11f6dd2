/*
 * Builds the game's screens once and joins them: the match with the near alien set to type 2, the
 * chooser editing that alien, and a menu whose target 0 is the match and targets 1 to 3 are the
 * host, join and send link screens sharing one BluetoothLink. Every screen returns to the menu.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: the canvas, the menu, the alien chooser and the match, joined together.
 */
public class GameMidlet extends MIDlet {
	/** Alien types 0 to 2 are unlocked; type 3 stays locked. */
	private static final int UNLOCKS = 7;
	private GameCanvas canvas;

	protected void startApp() {
		// startApp runs again after a pause, so this keeps the screens from being built twice.
		if (canvas != null)
			return;
		try {
			canvas = new GameCanvas();
		} catch (Exception e) {
			e.printStackTrace();
			notifyDestroyed();
			return;
		}
		final GameContext match = new GameContext(canvas);
		match.getAliens()[1].setType(2);
		final AlienChooser chooser = new AlienChooser(canvas);
		chooser.setAlien(match.getAliens()[1]);
		chooser.setUnlocks(UNLOCKS);
		final MenuScreen menu = new MenuScreen(canvas, chooser);
		menu.setTarget(0, match);
		match.setNext(menu);
		final BluetoothLink link = new BluetoothLink(canvas);
		for (int mode = LinkScreen.HOST; mode <= LinkScreen.SEND; mode++) {
			final LinkScreen screen = new LinkScreen(canvas, mode, link, match);
			screen.setNext(menu);
			menu.setTarget(mode + 1, screen);
		}
		Display.getDisplay(this).setCurrent(canvas);
		menu.show(null);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(final boolean unconditional) {
	}
}
