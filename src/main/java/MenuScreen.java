/*
 * Draws the menu as a centred vertical list and moves a highlight over it with UP and DOWN,
 * wrapping at both ends. OK or FIRE hands the selected item's target to the shared chooser and
 * shows the chooser. onEnter resets canvas.state and repaints, and onResult shows the menu again.
 * Targets start null until setTarget fills them, so an item whose target was never set passes null
 * to setNext.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The main menu. Each item first leads through the alien chooser, then to its own screen.
 */
public class MenuScreen extends Screen {
	/** Text ids of the items. */
	private static final int[] items = { 140, 141, 142, 143 };
	private final Screen[] targets = new Screen[items.length];
	private final AlienChooser chooser;
	private int selected;

	public MenuScreen(final GameCanvas canvas, final AlienChooser chooser) {
		super(canvas);
		this.chooser = chooser;
	}

	/**
	 * The screen that item index leads to once an alien is chosen.
	 */
	public void setTarget(final int index, final Screen target) {
		targets[index] = target;
	}

	public void onEnter() {
		canvas.state = 0;
		paint();
	}

	public void onResult(final Screen result) {
		show(this);
	}

	public void onPress(final int keyCode, final int action) {
		// Adding items.length - 1 instead of subtracting 1 keeps the value non-negative: from 0 it
		// gives (0 + 3) % 4 = 3, the last item.
		if (action == Canvas.UP)
			selected = (selected + items.length - 1) % items.length;
		else if (action == Canvas.DOWN)
			selected = (selected + 1) % items.length;
		else if (keyCode == canvas.okKey || action == Canvas.FIRE) {
			chooser.setNext(targets[selected]);
			chooser.show(this);
			// Returning here skips the menu repaint, which would otherwise draw over the chooser
			// just shown.
			return;
		}
		paint();
	}

	private void paint() {
		final Graphics g = canvas.graphics;
		canvas.paintBackground();
		int y = canvas.scaleY(100);
		for (int i = 0; i < items.length; i++) {
			final TextLayout layout = canvas.getFont().layout(Assets.getText(items[i]));
			// Each row advances y by the text height plus 6 for the highlight and 4 more as a gap.
			final int height = layout.getTotalHeight() + 6;
			if (i == selected) {
				g.setColor(0xff9f29);
				// The highlight reaches 4 pixels past each side of the text and starts 3 above it:
				// text 60 wide on a 176-wide canvas gives x = 58 - 4 = 54 and width 68.
				g.fillRect((canvas.getWidth() - layout.getMaxLineWidth()) / 2 - 4, y - 3, layout
						.getMaxLineWidth() + 8, height);
			}
			layout.draw((canvas.getWidth() - layout.getMaxLineWidth()) / 2, y, g);
			y += height + 4;
		}
		canvas.drawSoftKey(131, 0, 0x33a0b5);
		canvas.flushGraphics();
	}
}
