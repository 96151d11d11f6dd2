import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The match screen: the table, the two aliens and the ball. World units are those of the 240x320
 * design with the field's top and left at 0; actors keep them in 8.8 fixed point. Each tick runs
 * the physics, then repaints and flushes only the invalidated areas.
 */
public class GameContext extends Screen implements Runnable {
	private static final int FIELD_HEIGHT = 290;
	private static final int GOAL_HALF_WIDTH = 40;
	private static final int TICK_MILLIS = 40;
	private static final int COLUMN_PULSES = 250;
	private static final int MAX_DIRTY = 16;
	private static final int WIN_STRESS = 5;
	private final AlienSprite[] aliens = new AlienSprite[2];
	private final Ball ball;
	private final ColumnWidget[] columns = new ColumnWidget[3];
	private final AnimatedActor[] actors = new AnimatedActor[8];
	private final Collision[] colliders;
	private final int tableLeft;
	private final int tableTop;
	private final int tableWidth;
	private final int tableHeight;
	private int projectedX;
	private int projectedY;
	private final int[] dirty = new int[MAX_DIRTY * 4];
	private int dirtyCount;
	private int markerHeight;
	private int shownMarkerHeight;
	private final int[] stresses = new int[2];
	private boolean inPlay;
	/** The link of a linked match, null against the computer. */
	private BluetoothLink link;
	private boolean host;
	private int sentKeys;

	public GameContext(final GameCanvas canvas) {
		super(canvas);
		tableWidth = canvas.getTableWidth();
		// A 320-high screen gives 290 and a 240-wide one 220, so the table starts at (10, 15).
		tableHeight = canvas.scaleY(FIELD_HEIGHT);
		tableLeft = (canvas.getWidth() - tableWidth) >> 1;
		tableTop = (canvas.getHeight() - tableHeight) >> 1;
		aliens[0] = new AlienSprite(this);
		aliens[1] = new AlienSprite(this);
		ball = new Ball(this, Assets.size);
		final int width = GameCanvas.TABLE_WIDTH;
		for (int i = 0; i < columns.length; i++)
			columns[i] = new ColumnWidget(this, (width * (i + 1) / 4) << 8);
		for (int i = 0; i < actors.length; i++)
			actors[i] = new AnimatedActor(this);
		// Left half: the far end's wall piece, the side wall in two halves and the near end's
		// piece; each runs so that the ball meets it from the field.
		final int goalLeft = width / 2 - GOAL_HALF_WIDTH;
		actors[0].setBounds(goalLeft, 0, 0, 0);
		actors[0].setFacing(1);
		actors[0].loadFrames(20, "topWall_");
		actors[1].setBounds(0, FIELD_HEIGHT / 2, 0, 0);
		actors[3].setBounds(0, FIELD_HEIGHT, 0, FIELD_HEIGHT / 2);
		actors[2].setBounds(0, FIELD_HEIGHT, goalLeft, FIELD_HEIGHT);
		actors[2].setFacing(2);
		actors[2].loadFrames(20, "bottomWall_");
		// The mirrored copies must come after their originals are set up: 5 to 7 mirror 0 to 2,
		// and 4 mirrors 3.
		for (int i = 0; i < 3; i++)
			actors[i + 5].copyMirrored(actors[i], width);
		actors[4].copyMirrored(actors[3], width);
		colliders = new Collision[] { aliens[0], aliens[1], columns[0], columns[1], columns[2],
				actors[0], actors[1], actors[2], actors[3], actors[4], actors[5], actors[6],
				actors[7] };
	}

	public AlienSprite[] getAliens() {
		return aliens;
	}

	public Ball getBall() {
		return ball;
	}

	/**
	 * The alien chooser hands on: the match starts against the computer.
	 */
	public void onLeave(final Screen chooser) {
		previous = chooser;
		// Any of the types 0 to 3 may be picked for the computer.
		start(Assets.random(4));
		canvas.setScreen(this);
	}

	/**
	 * Sets up a new match with the far alien of the given type and starts the tick thread.
	 */
	public void start(final int farType) {
		setup(farType);
		// Set before the thread starts so run's loop sees it.
		running = true;
		worker = new Thread(this);
		worker.start();
	}

	/**
	 * A match over Bluetooth with the peer's alien far: the host runs the physics, the joiner
	 * shows what the host sends.
	 */
	public void startLinked(final BluetoothLink link, final int peerType, final boolean host) {
		this.link = link;
		this.host = host;
		sentKeys = 0;
		start(peerType);
	}

	public void setup(final int farType) {
		aliens[0].setType(farType);
		aliens[0].reset(-1);
		aliens[1].reset(1);
		stresses[0] = 0;
		stresses[1] = 0;
		inPlay = false;
		for (int i = 0; i < columns.length; i++)
			columns[i].stop();
		ball.spawn(aliens[Assets.random(2)]);
		// The whole screen is queued, so the first redraw paints everything.
		invalidate(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	public void run() {
		String error = null;
		while (running) {
			final long start = System.currentTimeMillis();
			try {
				tick();
			} catch (IOException e) {
				error = e.getMessage() == null ? e.toString() : e.getMessage();
				break;
			}
			if (isOver()) {
				showResult();
				break;
			}
			// Sleeps out the rest of the 40 ms tick: a 15 ms tick sleeps 25 ms. An overrun still
			// sleeps 1 ms.
			final long wait = TICK_MILLIS - (System.currentTimeMillis() - start);
			try {
				Thread.sleep(wait > 0 ? wait : 1);
			} catch (InterruptedException e) {
			}
		}
		// Cleared on every way out of the loop: back key, error or result.
		running = false;
		if (link != null) {
			try {
				// Code 4 is also what LinkScreen sends when it quits a link.
				link.sendPair((short) 4, 0);
			} catch (IOException e) {
			}
			link.close();
			link = null;
		}
		if (error != null) {
			// Upper case because the fonts only hold ASCII 32 to 95.
			showMessage(error.toUpperCase(), false);
			try {
				Thread.sleep(2500);
			} catch (InterruptedException e) {
			}
		}
		next.onResult(this);
	}

	/**
	 * One step: the update calls, then the redraw. Linked, the far alien takes the peer's keys
	 * and the host sends the state; the joiner sends its keys and draws the host's state.
	 */
	public void tick() throws IOException {
		if (link != null && !host) {
			// Keys are sent only when they change, not every tick.
			if (aliens[1].getKeys() != sentKeys) {
				sentKeys = aliens[1].getKeys();
				link.sendPair((short) 1, sentKeys);
			}
			// Redraws only when a new state has arrived.
			if (link.receiveState(aliens, ball, columns, actors))
				redraw();
			return;
		}
		if (link == null)
			aliens[0].aimAt(ball);
		else
			link.applyReceived(aliens[0]);
		aliens[0].update(ball);
		aliens[1].update(ball);
		for (int i = 0; i < columns.length; i++)
			columns[i].update(ball);
		// Aliens and columns move first, so the ball collides with their new positions.
		ball.tick(colliders);
		ball.updateMovement();
		for (int i = 0; i < actors.length; i++)
			actors[i].advanceFrame();
		// Columns start once per serve; stressChanged clears inPlay on a goal so they start again
		// on the next serve.
		if (!inPlay && ball.isInPlay()) {
			inPlay = true;
			for (int i = 0; i < columns.length; i++)
				columns[i].start(COLUMN_PULSES);
		}
		if (link != null)
			link.sendState(aliens, ball, columns, actors);
		redraw();
	}

	public boolean isOver() {
		// Over only after the ball stops being active, so the deciding goal plays out.
		return (aliens[0].getStress() >= WIN_STRESS || aliens[1].getStress() >= WIN_STRESS)
				&& !ball.isActive();
	}

	private void showResult() {
		// aliens[1] is the local player's alien, so its stress means a loss.
		final Image result = Assets.loadImage(aliens[1].getStress() >= WIN_STRESS ? "youlose"
				: "youwin");
		canvas.graphics.drawImage(result, canvas.getWidth() / 2, canvas.getHeight() / 2,
				Graphics.HCENTER | Graphics.VCENTER);
		canvas.flushGraphics();
		try {
			Thread.sleep(3000);
		} catch (InterruptedException e) {
		}
	}

	public void redraw() {
		// These syncs may call stressChanged and invalidate areas, so they run before the dirty
		// list is painted.
		ball.updateState();
		aliens[0].syncSprite();
		aliens[1].syncSprite();
		for (int i = 0; i < columns.length; i++)
			columns[i].markDirty();
		for (int i = 0; i < actors.length; i++)
			actors[i].refreshRect();
		// The score marker moves without invalidating itself: its band is repainted while it
		// shows, and once more after.
		final int band = markerHeight > shownMarkerHeight ? markerHeight : shownMarkerHeight;
		if (band > 0) {
			// FIELD_HEIGHT << 7 is half the field in 8.8 fixed point, so the band is centred on
			// the middle line.
			project(0, FIELD_HEIGHT << 7);
			invalidate(0, projectedY - band / 2 - 1, canvas.getWidth(), band + 2);
		}
		shownMarkerHeight = markerHeight;
		markerHeight = 0;
		final Graphics g = canvas.graphics;
		// Each area gets the whole scene painted under its clip and is flushed on its own.
		for (int i = 0; i < dirtyCount; i += 4) {
			g.setClip(dirty[i], dirty[i + 1], dirty[i + 2], dirty[i + 3]);
			paint(g);
			canvas.flushGraphics(dirty[i], dirty[i + 1], dirty[i + 2], dirty[i + 3]);
		}
		dirtyCount = 0;
		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
	}

	private void paint(final Graphics g) {
		canvas.paintBackground();
		for (int i = 0; i < actors.length; i++)
			actors[i].paint(g);
		for (int i = 0; i < columns.length; i++)
			columns[i].paint(g);
		// Farther first: the far alien, the ball, the near alien, unless the ball is behind one.
		final boolean ballFirst = ball.targetY < aliens[0].targetY;
		final boolean ballLast = ball.targetY > aliens[1].targetY;
		if (ballFirst)
			ball.paint(g);
		aliens[0].paint(g);
		if (!ballFirst && !ballLast)
			ball.paint(g);
		aliens[1].paint(g);
		if (ballLast)
			ball.paint(g);
	}

	public void onPress(final int keyCode, final int action) {
		// Ends the loop; run then closes any link and hands on to next.
		if (keyCode == canvas.backKey)
			running = false;
		else
			aliens[1].pressKey(action);
	}

	public void onRelease(final int keyCode, final int action) {
		aliens[1].releaseKey(action);
	}

	public void onResult(final Screen result) {
	}

	/**
	 * Called once per stress change, from syncSprite: a goal stops the columns and, linked,
	 * counts against the rival: scored when the far alien takes the stress.
	 */
	public void stressChanged() {
		for (int i = 0; i < aliens.length; i++) {
			final int stress = aliens[i].getStress();
			// Only a rise counts as a goal; a drop after a reset is just recorded.
			if (stress > stresses[i]) {
				inPlay = false;
				for (int j = 0; j < columns.length; j++)
					columns[j].stop();
				final DeviceList rivals = canvas.getDeviceList();
				if (link != null && rivals.rival != null) {
					// Stress on the far alien is a goal by this player.
					if (i == 0)
						rivals.rival.incrementSend();
					else
						rivals.rival.incrementReceive();
					rivals.save();
				}
			}
			stresses[i] = stress;
		}
	}

	/**
	 * Projects a world point in 8.8 fixed point onto the screen; getProjectedX/Y give the result.
	 */
	public void projectPoint(final int x, final int y) {
		// The fraction is dropped before scaling. With tableWidth 161 and tableLeft 7, x = 110 <<
		// 8 projects to 87.
		projectedX = tableLeft + (x >> 8) * tableWidth / GameCanvas.TABLE_WIDTH;
		projectedY = tableTop + (y >> 8) * tableHeight / FIELD_HEIGHT;
	}

	public void project(final int x, final int y) {
		projectPoint(x, y);
	}

	public int getProjectedX() {
		return projectedX;
	}

	public int getProjectedY() {
		return projectedY;
	}

	public int getScreenX() {
		return projectedX;
	}

	public int getScreenY() {
		return projectedY;
	}

	/**
	 * Marks a screen area for the next repaint; past the limit areas merge into the last one.
	 */
	public void repaintArea(final int x, final int y, final int width, final int height) {
		// Holds up to 16 areas of x, y, width and height.
		if (dirtyCount < dirty.length) {
			dirty[dirtyCount++] = x;
			dirty[dirtyCount++] = y;
			dirty[dirtyCount++] = width;
			dirty[dirtyCount++] = height;
			return;
		}
		// Merges into the bounding box: last (10,10,20,20) plus (40,0,10,10) becomes (10,0,40,30).
		final int last = dirty.length - 4;
		final int right = Math.max(dirty[last] + dirty[last + 2], x + width);
		final int bottom = Math.max(dirty[last + 1] + dirty[last + 3], y + height);
		dirty[last] = Math.min(dirty[last], x);
		dirty[last + 1] = Math.min(dirty[last + 1], y);
		dirty[last + 2] = right - dirty[last];
		dirty[last + 3] = bottom - dirty[last + 1];
	}

	public void invalidate(final int x, final int y, final int width, final int height) {
		repaintArea(x, y, width, height);
	}

	public int getCenterX() {
		return GameCanvas.TABLE_WIDTH / 2;
	}

	public int getCenter() {
		return getCenterX();
	}

	public int getLeftBound() {
		return 0;
	}

	public int getRightBound() {
		return GameCanvas.TABLE_WIDTH;
	}

	public int getLeft() {
		return getLeftBound();
	}

	public int getRight() {
		return getRightBound();
	}

	public int getTop() {
		return 0;
	}

	public int getGroundRow() {
		return FIELD_HEIGHT;
	}

	public int getBottom() {
		return getGroundRow();
	}

	public int getFieldHeight() {
		return getGroundRow();
	}

	/**
	 * The other side's view is this one mirrored in y.
	 */
	public int packY(final int y) {
		// y 40 becomes 250.
		return FIELD_HEIGHT - y;
	}

	public int toNetworkY(final int y) {
		return packY(y);
	}

	/**
	 * Whether an x in pixels lies in the goal mouth.
	 */
	public boolean isTargetable(final int x) {
		// Strict on both sides: with centre 110, x must be 71 to 149.
		return Math.abs(x - getCenterX()) < GOAL_HALF_WIDTH;
	}

	public boolean isInGoalRange(final int x) {
		return isTargetable(x);
	}

	/**
	 * The middle third of the field, for a y in 8.8 fixed point.
	 */
	public boolean isInNeutralZone(final int y) {
		// The whole part of y must be 98 to 192, that is 145 plus or minus 47.
		return Math.abs((y >> 8) - FIELD_HEIGHT / 2) < FIELD_HEIGHT / 6;
	}

	/**
	 * The other alien; the far one when there is no owner yet.
	 */
	public AlienSprite getOpponent(final AlienSprite alien) {
		// Anything other than aliens[0], null included, gets aliens[0].
		return alien == aliens[0] ? aliens[1] : aliens[0];
	}

	public void setMarkerHeight(final int height) {
		markerHeight = height;
	}

	public int getFrameTicks() {
		return 1;
	}
}
