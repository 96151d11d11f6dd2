import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ColumnWidget extends BaseActor {

	private int pulseCount;
	private boolean running;

	public ColumnWidget(final GameContext context, final int targetX) {
		super(context);
		this.targetX = targetX;
		// Positions are fixed point with 7 fraction bits, so <<7 turns a row into world units.
		targetY = (context.getGroundRow() + 5) << 7;
		sprites = new Image[2][];
		sprites[0] = new Image[5];
		for (int i = 0; i < sprites[0].length; i++)
			sprites[0][i] = Assets.loadImage("column_" + (i + 1));
		size = 16;
		// minRadius and maxRadius come out as 5 and 9 for size 16; the second test never fails
		// because 16%2 is never negative.
		baseLift = sprites[0][0].getHeight() * 14 / 21;
		minRadius = size * 5 / 16;
		if (!((size * 5 % 16) < 8))
			minRadius++;
		maxRadius = size >> 1;
		if (!((size % 2) < 0))
			maxRadius++;
		active = false;
	}

	public void start(final int pulses) {
		pulseCount = pulses;
		running = true;
		frame = 0;
		shownFrame = -1;
	}

	public void stop() {
		pulseCount = 0;
		running = false;
		frame = -1;
		shownFrame = -1;
		active = false;
	}

	/**
	 * frame is the frame index with 8 fraction bits; +64 per update gives a quarter frame, so
	 * each frame lasts four updates.
	 */
	public void update(final Ball ball) {
		if (running && collide(ball, null) == -1)
			active = true;
		if (active) {
			pulseCount--;
			if (pulseCount > 0) {
				frame += 64;
				// Clamps at the last of the five frames while pulses remain, then winds back down
				// to deactivate.
				if ((frame >> 8) > sprites[0].length - 1)
					frame = (sprites[0].length - 1) << 8;
			} else {
				frame -= 64;
				if (frame < 0)
					active = false;
			}
		}
	}

	public void markDirty() {
		// shownFrame holds the last painted frame; -1 after start forces one repaint, and a redraw
		// is requested only when the whole frame changes.
		if ((shownFrame >> 8) != (frame >> 8)) {
			world.project(targetX, targetY);
			final int width = sprites[0][0].getWidth() + 1;
			world.invalidate(world.getScreenX() - (width >> 1), world.getScreenY()
					- baseLift, width,
					sprites[0][0].getHeight() + 1);
			shownFrame = frame;
		}
	}

	public void paint(final Graphics g) {
		if (!active)
			return;
		world.project(targetX, targetY);
		g.drawImage(sprites[0][frame >> 8], world.getScreenX(),
				world.getScreenY() - baseLift, Graphics.TOP
						| Graphics.HCENTER);
	}

	public boolean canCollideWith(final Ball ball) {
		return false;
	}

	public boolean blocksOther(final Ball ball) {
		return false;
	}

	public void onHit() {
	}

	/**
	 * Writes active then frame; restoreState reads the same two values in that order.
	 */
	public int saveState(final byte[] buffer, final int index) {
		final int afterActive = Assets.writeShort(buffer, active ? 1 : 0, index);
		return Assets.writeShort(buffer, frame, afterActive);
	}

	public int restoreState(final short[] buffer, final int index) {
		active = buffer[index] == 1;
		frame = buffer[index + 1];
		return index + 2;
	}
}
