import java.io.IOException;
import java.io.PrintStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The game's full-screen canvas. It hands key presses and releases to the current screen and
 * holds what every screen shares: the fonts, the soft keys, the design scale (the screens'
 * coordinates are for 240x320) and the rivals.
 */
public class GameCanvas extends javax.microedition.lcdui.game.GameCanvas implements LogTarget {
	/** Width of the table in design units. */
	public static final int TABLE_WIDTH = 220;
	public Graphics graphics;
	/** The soft keys: left confirms, right goes back. */
	public int okKey = -6;
	public int backKey = -7;
	/** 9 while linked but outside the match. */
	public volatile int state;
	private Screen screen;
	private final BitmapFont font;
	private final BitmapFont valueFont;
	private final BitmapFont labelFont;
	private final BitmapFont countFont;
	private final BitmapFont nameFont;
	private final DeviceList deviceList = new DeviceList();
	private Image background;

	public GameCanvas() throws IOException {
		// false lets key presses reach keyPressed and keyReleased.
		super(false);
		setFullScreenMode(true);
		graphics = getGraphics();
		// Must run before any sized image loads, since Assets.size picks the folder.
		Assets.setScreenWidth(getWidth());
		font = new BitmapFont("superboy12White.bmf");
		valueFont = new BitmapFont("HOO8White.bmf");
		labelFont = new BitmapFont("superboy12Blue.bmf");
		countFont = new BitmapFont("STAN8White.bmf");
		nameFont = new BitmapFont("HOO8Blue.bmf");
	}

	public void setScreen(final Screen screen) {
		this.screen = screen;
	}

	public Screen getScreen() {
		return screen;
	}

	protected void keyPressed(final int keyCode) {
		// Read once into a local so a setScreen from another thread cannot change it between the
		// check and the call.
		final Screen current = screen;
		if (current != null)
			current.onPress(keyCode, actionOf(keyCode));
	}

	protected void keyReleased(final int keyCode) {
		final Screen current = screen;
		if (current != null)
			current.onRelease(keyCode, actionOf(keyCode));
	}

	private int actionOf(final int keyCode) {
		try {
			return getGameAction(keyCode);
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	protected void hideNotify() {
		if (screen != null)
			screen.onHide();
	}

	protected void showNotify() {
		if (screen != null)
			screen.onUpdate();
	}

	public BitmapFont getFont() {
		return font;
	}

	public BitmapFont getValueFont() {
		return valueFont;
	}

	public BitmapFont getLabelFont() {
		return labelFont;
	}

	public BitmapFont getCountFont() {
		return countFont;
	}

	public BitmapFont getNameFont() {
		return nameFont;
	}

	public void paintBackground() {
		// Loaded on first use, after setScreenWidth has picked the size.
		if (background == null)
			background = Assets.loadImage("backGround");
		// The black fill covers the edges when the image is smaller than the screen.
		graphics.setColor(0);
		graphics.fillRect(0, 0, getWidth(), getHeight());
		graphics.drawImage(background, getWidth() / 2, getHeight() / 2, Graphics.HCENTER
				| Graphics.VCENTER);
	}

	public int getPanelWidth() {
		return getWidth();
	}

	public int scale(final int value) {
		return scaleX(value);
	}

	public int scaleX(final int x) {
		// On a 176-wide screen, scaleX(220) is 161.
		return x * getWidth() / 240;
	}

	public int scaleY(final int y) {
		// On a 220-high screen, scaleY(290) is 199.
		return y * getHeight() / 320;
	}

	/**
	 * The image size in use: 0 small, 1 medium, 2 big.
	 */
	public int getLayoutMode() {
		return Assets.size;
	}

	/**
	 * Draws a text on a box in the bottom corner of side 0 (left) or 1 (right).
	 */
	public void drawSoftKey(final int textId, final int side, final int color) {
		final TextLayout layout = font.layout(Assets.getText(textId));
		// 3 pixels of padding each side, 2 above and below.
		final int width = layout.getMaxLineWidth() + 6;
		final int height = layout.getTotalHeight() + 4;
		final int x = side == 0 ? 0 : getWidth() - width;
		final int y = getHeight() - height;
		graphics.setColor(color);
		graphics.fillRect(x, y, width, height);
		layout.draw(x + 3, y + 2, graphics);
	}

	public int getTableWidth() {
		return scaleX(TABLE_WIDTH);
	}

	public int getState() {
		return state;
	}

	public DeviceList getDeviceList() {
		return deviceList;
	}

	public PrintStream getLogOutput() {
		return System.out;
	}
}
