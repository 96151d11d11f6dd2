/*
 * Base for screens drawn on a GameCanvas. show records the screen to return to, makes this screen
 * current on the canvas, then calls onEnter. Subclasses must handle onResult and onPress; the
 * other hooks do nothing by default. showMessage paints a centred box of wrapped text with an
 * optional progress bar, and drawProgress later repaints that bar in place.
 */
import javax.microedition.lcdui.Graphics;

public abstract class Screen {
	public GameCanvas canvas;
	private int barX;
	private int barY;
	private int barWidth;
	private int barHeight;
	public Screen previous;
	public Screen next;
	public volatile Thread worker = null;
	public volatile boolean running;

	public Screen(final GameCanvas canvas) {
		this.canvas = canvas;
	}

	public void show(final Screen previous) {
		this.previous = previous;
		canvas.setScreen(this);
		Log.mark(0);
		onEnter();
	}

	public void onEnter() {
	}

	public abstract void onResult(Screen result);

	public void onLeave(final Screen nextScreen) {
	}

	public abstract void onPress(int keyCode, int action);

	public void onRelease(final int keyCode, final int action) {
	}

	public void onUpdate() {
	}

	public void onHide() {
	}

	public GameCanvas getCanvas() {
		return canvas;
	}

	/**
	 * The box is 90% of the panel width and holds the text, three margins and the bar. For a panel
	 * width of 200, the box is 180 wide and the text wraps at 176.
	 */
	public void showMessage(final String message, final boolean hasProgress) {
		final Graphics g = canvas.graphics;
		canvas.paintBackground();
		final TextLayout layout = canvas.getFont()
				.layout(message);
		final int margin = 5;
		final int width = canvas.getPanelWidth() * 9 / 10;
		layout.wrap(width - 4, width - 4, 0,
				Graphics.HCENTER);
		barHeight = canvas.scale(17);
		final int height = layout.getTotalHeight() + margin * 3 + barHeight;
		final int x = (canvas.getWidth() - width) / 2;
		final int y = (canvas.getHeight() - height) / 2;
		g.setColor(0xffffff);
		g.fillRect(x, y, width, height);
		g.setColor(0xdd093048);
		g.fillRect(x + 2, y + 2, width - 4, height - 4);
		layout.draw(x + width / 2, y + margin, g);
		barX = x + margin;
		// barX, barY and barWidth are kept so drawProgress can repaint the bar later without
		// laying out again.
		barY = y + layout.getTotalHeight() + margin * 2;
		barWidth = width - margin * 2;
		if (hasProgress) {
			drawProgress(0);
			canvas.drawSoftKey(158, 1, 0xdd093048);
		}
		canvas.flushGraphics();
	}

	/**
	 * value is a percentage. For a barWidth of 170, a value of 50 fills 85 px. showMessage must
	 * run first to set the bar's position, and the caller must flush the graphics to show the
	 * change.
	 */
	public void drawProgress(final int value) {
		final Graphics g = canvas.graphics;
		g.setColor(0xdd093048);
		g.fillRect(barX, barY, barWidth, barHeight);
		if (value > 0) {
			g.setColor(0xff9f29);
			g.fillRect(barX, barY, barWidth * value / 100, barHeight);
		}
		g.setColor(0xffffff);
		g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
	}

	public void setNext(final Screen next) {
		this.next = next;
	}

	public void clearWorker() {
		worker = null;
	}
}
