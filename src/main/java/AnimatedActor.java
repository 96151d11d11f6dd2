/*
 * Shows a three-frame animated image at one end of a line segment on the table and bounces balls
 * off that segment. loadFrames or copyMirrored load the images and then call placeAtNearestEnd,
 * which projects the segment end nearer the world's center onto the screen. paint draws the
 * current frame and tiles a one-pixel filler image from it to the table edge. collide and
 * bounceOff move the ball back to its contact point and mirror or deflect its velocity, starting a
 * frame countdown that advanceFrame plays out and refreshRect repaints.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedActor implements Collision {
	public AnimatedActor(GameContext world) {
		nudgeDistance = 0;
		frameIndex = 0;
		// Starting shownFrame unequal to frameIndex makes the first refreshRect after frames load
		// repaint the actor's area.
		shownFrame = 1;
		frames = null;
		this.world = world;
	}

	public void setBounds(int startX, int startY, int endX, int endY) {
		this.startX = startX;
		this.endX = endX;
		this.startY = startY;
		this.endY = endY;
	}

	public void setFacing(int facing) {
		this.facing = facing;
	}

	public void loadFrames(int distance, String baseName) {
		// A non-zero distance here is what lets canCollideWith nudge balls; the frames load as
		// baseName plus 1, 2 and 3, and the filler as baseName plus "1px".
		nudgeDistance = distance;
		imageBaseName = baseName;
		filler = Assets.loadImage(baseName + "1px");
		frames = new Image[3];
		for (int index = 0; index < frames.length; index++) {
			frames[index] = Assets.loadImage(baseName + (index + 1));
		}

		// Must run after frames is filled, since placement reads the current frame's width and
		// height.
		placeAtNearestEnd();
	}

	public void refreshRect() {
		// Repaints only when the frame changed since the last refresh, using the current frame's
		// size at the stored draw position.
		if (shownFrame != frameIndex && frames != null) {
			world.repaintArea(drawX, drawY, frames[frameIndex].getWidth(),
					frames[frameIndex].getHeight());
			shownFrame = frameIndex;
		}
	}

	public void advanceFrame() {
		if (frames == null)
			return;

		// While frameHold counts down, the frames cycle 1, 2, 1, 2 and frame 0 is not shown; once
		// it reaches 0, frame 0 returns. bounceOff sets frameHold to 15, so one bounce plays 15
		// steps.
		if (frameHold > 0) {
			frameHold--;
			frameIndex++;
			if (frameIndex >= frames.length) {
				frameIndex = 1;
			}
		} else {
			frameIndex = 0;
		}
	}

	public void paint(Graphics gc) {

		if (frames == null)
			return;

		gc.drawImage(frames[frameIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
		// Left edge of a table centered on the canvas, e.g. canvas 240 and table 200 give 20, so
		// the filler runs up to x 219 on the right or down to x 21 on the left.
		int tableLeft = (world.getCanvas().getWidth() - world.getCanvas().getTableWidth()) >> 1;
		if (movingRight) {
			for (int x = drawX + frames[frameIndex].getWidth(); x < tableLeft + world.getCanvas().getTableWidth(); x++) {
				gc.drawImage(filler, x, drawY, Graphics.TOP | Graphics.LEFT);
			}
		} else {
			for (int x = drawX - 1; x > tableLeft; x--) {
				gc.drawImage(filler, x, drawY, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	private void placeAtNearestEnd() {
		int centerX = world.getCenterX();
		int anchorX;
		// Anchors at whichever segment end lies nearer the world's center x; a tie picks endX.
		if (Math.abs(centerX - endX) > Math.abs(centerX - startX)) {
			anchorX = startX;
		} else {
			anchorX = endX;
		}

		// Coordinates are shifted into 8.8 fixed point for projection. An anchor right of center
		// puts the frame's left edge at the projected point with filler to its right; otherwise
		// the frame's right edge sits there with filler to its left.
		world.projectPoint(anchorX << 8, startY << 8);
		if (anchorX > centerX) {
			drawX = world.getProjectedX();
			movingRight = true;
		} else {
			drawX = world.getProjectedX() - frames[frameIndex].getWidth();
			movingRight = false;
		}

		// Centers the frame vertically on the projected point.
		drawY = world.getProjectedY() - frames[frameIndex].getHeight() / 2;
	}

	// Takes over the other actor mirrored horizontally within the given width.
	public void copyMirrored(AnimatedActor other, int width) {
		// Reflects x about width/2, e.g. width 240 with the other spanning 20 to 60 gives startX
		// 180 and endX 220, so an ascending span stays ascending.
		endX = width - other.startX;
		startX = width - other.endX;
		endY = other.startY;
		startY = other.endY;
		// Facing -1 leaves this actor's own facing; otherwise 1 and 2 swap, as do 0 and 3.
		if (other.facing > -1) {
			facing = 3 - other.facing;
		}

		nudgeDistance = other.nudgeDistance;
		if (other.frames != null) {
			frames = new Image[other.frames.length];
			for (int index = 0; index < frames.length; index++) {
				// Frames are reloaded by name and mirrored rather than shared, and imageBaseName
				// is not copied, so this copy cannot itself be mirrored.
				frames[index] = Assets.loadImage(other.imageBaseName + (index + 1), Sprite.TRANS_MIRROR);
			}

			// The filler image is shared rather than mirrored, and placement runs only when there
			// are frames.
			filler = other.filler;
			placeAtNearestEnd();
		}
	}

	public int getSpanX() {
		return endX - startX;
	}

	public int collide(Ball ball, Collision bouncer) {
		int spanX = endX - startX;
		int spanY = endY - startY;
		// Rejects the ball when its velocity dotted with (spanY, spanX) is negative, before any
		// contact geometry is computed.
		if (ball.getVelocityX() * spanY + ball.getVelocityY() * spanX < 0) {
			return -1;
		}

		// A segment with no x extent is handled directly as a vertical line.
		if (getSpanX() == 0) {
			return bounceOff(ball, bouncer, startX, startY, endX, endY);
		} else {
			// work on swapped axes so the line can be treated as vertical
			ball.swapAxes();
			int result = bounceOff(ball, bouncer, startY, startX, endY, endX);
			// Swapping back restores the ball's axes whatever bounceOff returned.
			ball.swapAxes();
			return result;
		}
	}

	private int bounceOff(Ball ball, Collision bouncer, int lineX, int fromY, int lineEndX,
			int toY) {
		int velX = ball.getVelocityX();
		int velY = ball.getVelocityY();

		// The contact line is offset from the segment by the ball's max radius toward the side it
		// approaches from, with a tolerance of 4 in 8.8 units.
		if (ball.originX != 0 && velX != 0) {
			int contactX;
			if (toY > fromY) {
				contactX = lineX - ball.getMaxRadius();
				if (ball.targetX < (contactX << 8) - 4 || ball.posX > (contactX << 8) + 4) {
					return -1;
				}
			} else {
				contactX = lineX + ball.getMaxRadius();
				if (ball.targetX > (contactX << 8) + 4 || ball.posX < (contactX << 8) - 4) {
					return -1;
				}
			}

			// Intersects the ball's path with the contact line in 8.8 units, then drops to pixels:
			// posX 1000, contactX 5 (1280) and velY/velX of 1/2 give posY + 140.
			int contactY = ball.posY + (((contactX << 8) - ball.posX) * velY) / velX;
			contactY >>= 8;
			if (toY > fromY) {
				// The contact must fall within the segment's y range widened by the ball's min
				// radius at each end, whichever way the segment runs.
				if (contactY + ball.getMinRadius() < fromY || contactY - ball.getMinRadius() > toY) {
					return -1;
				}
			} else if (contactY + ball.getMinRadius() < toY || contactY - ball.getMinRadius() > fromY) {
				return -1;
			}

			// How far the ball's target overshoots the contact point, in 8.8 units; the target is
			// then pulled back to that point.
			int overY = ball.targetY - (contactY << 8);
			int overX = ball.targetX - (contactX << 8);
			int overDist = Assets.sqrt(overY * overY + overX * overX);

			ball.targetY = contactY << 8;
			ball.targetX = contactX << 8;
			// A contact inside the segment's y range mirrors the velocity and starts the 15-step
			// animation; past an end it deflects off the corner at fromY for facing 1, else toY.
			// With fromY below toY, only facing 1 treats passing fromY as a corner and only facing
			// 2 passing toY; with the opposite order passing either end does, whatever the facing.
			if ((facing != 1 || (contactY >= fromY || fromY >= toY))
					&& (contactY <= fromY || fromY <= toY)
					&& (facing != 2 || (contactY <= toY || toY <= fromY))
					&& (contactY >= toY || toY >= fromY)) {
				frameHold = 15;
				ball.mirrorVelocity();
			} else {
				int cornerY;
				if (facing == 1) {
					cornerY = fromY;
				} else {
					cornerY = toY;
				}

				// The deflection vector runs from (lineX, cornerY) to the ball's new target, both
				// expressed in 1/16 pixel.
				ball.deflect((ball.targetX >> 4) - (lineX << 4), (ball.targetY >> 4)
						- (cornerY << 4));
			}

			int speedLoss;
			// Loss is power*3/256 without a bouncer and power*40/256 with one, e.g. power 256
			// loses 3 or 40.
			if (bouncer == null) {
				speedLoss = (ball.getPower() * 3) >> 8;
			} else {
				speedLoss = (ball.getPower() * 40) >> 8;
				bouncer.onHit();
			}

			ball.changeSpeed(-speedLoss, overDist);
			// Returns the overshoot in whole pixels; -1 means no hit.
			return overDist >> 8;
		}

		return -1;
	}

	public boolean canCollideWith(Ball ball) {
		// No nudge without a nudge distance or above power 110; when this returns true it has
		// already pushed the ball.
		if (nudgeDistance == 0 || ball.getPower() > 110) {
			return false;
		}

		int ballX = ball.targetX >> 8;
		int limitY = startY;
		// For a segment running toward larger x, targetY must be at least startY - nudgeDistance;
		// otherwise at most startY + nudgeDistance, both compared in 8.8.
		if (endX > startX) {
			limitY -= nudgeDistance;
			if (ball.targetY < (limitY << 8)) {
				return false;
			}

		} else {
			limitY += nudgeDistance;
			if (ball.targetY > (limitY << 8)) {
				return false;
			}
		}

		if (endX > startX) {
			// Horizontally the ball must overlap the span widened by its max radius; the push is
			// -220 for an ascending span and 220 otherwise.
			if (ballX + ball.getMaxRadius() < startX || ballX - ball.getMaxRadius() > endX) {
				return false;
			} else {
				ball.push(-220);
			}
		} else if (ballX + ball.getMaxRadius() < endX || ballX - ball.getMaxRadius() > startX) {
			return false;
		} else {
			ball.push(220);
		}

		Log.debug("nudge");
		return true;
	}

	public void onHit() {
	}

	public int getY() {
		return startY;
	}

	public boolean blocksOther(Ball ball) {
		return false;
	}

	public boolean isActive() {
		return frames != null;
	}

	public int writeFrame(byte[] buffer, int offset) {
		if (frames == null)
			return offset;

		return Assets.writeShort(buffer, frameIndex, offset);
	}

	public int readFrame(short[] values, int offset) {
		// Reads nothing and returns offset unchanged when there are no frames, as writeFrame does.
		if (frames == null)
			return offset;

		frameIndex = values[offset];
		return offset + 1;
	}

	private int endX;
	private int startX;
	private int startY;
	private int endY;
	/**
	 * -1 is the no-facing value that copyMirrored carries over unchanged.
	 */
	private int facing = -1;
	private int nudgeDistance;
	private GameContext world;
	private int frameIndex;
	private int shownFrame;
	/**
	 * Countdown of animated steps left after a mirrored bounce.
	 */
	private int frameHold;
	private Image frames[];
	private Image filler;
	private String imageBaseName;
	private int drawX;
	private int drawY;
	/**
	 * Which side of the frame paint tiles the filler on.
	 */
	private boolean movingRight;
}
