/*
 * Models one alien player in fixed point, where a position is pixels shifted left by 8. setType
 * fixes the stats and must come before reset, which loads images and geometry for a facing:
 * negative for the front alien near the top of the field, positive for the back alien near the
 * bottom. Keys arrive through pressKey, releaseKey or setKeys, or from the AI in aimAt. update
 * turns them into one step that onHit can undo, syncSprite invalidates the screen areas, and paint
 * draws. saveState and loadState carry the visible state as five shorts, and drawPreview paints
 * the chooser screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

// AlienSprite: an alien player -- movement, jumping, AI steering,
// collision detection, character attributes

public class AlienSprite extends BaseActor {

	/**
	 * Sign of the side; vertical offsets are multiplied by it, so crouches, jumps and clamps work
	 * the same way for both aliens.
	 */
	private int facing;
	/**
	 * Resting Y in fixed point; crouch depth, jump landing and the serve and reach bands are all
	 * measured from it.
	 */
	private int anchor;
	/**
	 * Zero while standing or crouching; a positive value makes update run the jump arc.
	 */
	private int jumpPower;
	private int stress;
	/**
	 * Horizontal step per update in fixed point: 2048 (8 pixels) from keys, 512 or 1024 from the
	 * AI.
	 */
	private int steerVel;
	private int prevSteer;
	/**
	 * Set to 10 by onHit; while it is above zero the AI backs away and counts it down.
	 */
	private int cooldown;
	/**
	 * Last X seen by turnAround; an unchanged X on the next call means the alien is stuck.
	 */
	private int lastPos;
	private int difficulty;
	/**
	 * Index into hardHitImages, or -1 when no overlay is drawn.
	 */
	private int hitFrame;
	private int prevHitFrame;
	private int toggleCount;

	private int type;
	private int weight;
	private int strength;
	private int abilityIndex;

	private int jumpFrame;
	/**
	 * AI target X in fixed point, or -1 when no target is held.
	 */
	private int lockedX;
	private boolean stressChanged;

	/**
	 * For each sprite row, the first frame of the walking loop and the number of walking frames;
	 * mirrored copies sit at count + frame in the same row.
	 */
	private int[] frameStarts;
	private int[] frameCounts;

	private Image portrait;
	/**
	 * Held keys as the bits from keyBit: UP 1, DOWN 2, LEFT 4, RIGHT 8, FIRE 16.
	 */
	private int keyState;

	private Image[] hardHitImages = new Image[4];
	/**
	 * Fixed-point distance walked in the current movement; each 2048 advances the walk frame by
	 * one.
	 */
	private int steerAccum;

	/**
	 * Per-frame vertical factors of a jump, rising for six frames and then falling; a jump lasts
	 * at most 15 updates.
	 */
	private static final int[] jumpArc = { 32, 30, 25, 20, 13, 4, -4, -13, -20,
			-25, -30, -32, -33, -33, -33 };
	// Key codes in the bit order used by keyState
	private static final int[] keyMap = { Canvas.UP, Canvas.DOWN, Canvas.LEFT,
			Canvas.RIGHT, Canvas.FIRE };

	public AlienSprite(GameContext world) {
		super(world);
		this.type = -1;
		this.sprites = new Image[2][];
		this.sprites[0] = new Image[9];
		this.sprites[1] = new Image[9];
	}

	/**
	 * setType must have run first, because type picks the frame tables, the image names and
	 * size. With type still -1 no case matches and the name suffix becomes 0.
	 */
	public void reset(int facing) {
		this.facing = facing;
		this.targetX = this.world.getCenter() << 8;
		this.targetX += -2000 + Assets.random(1000);
		this.stress = 0;
		this.jumpPower = 0;
		this.jumpFrame = 0;
		this.frameStarts = new int[1];
		this.frameCounts = new int[1];
		// Types 1 and 3 facing front get a second row, the "_slow" images, which update uses when
		// the steering speed is below 1024.
		switch (this.type) {
		case 0:
			this.frameStarts[0] = 1;
			this.frameCounts[0] = 4;
			this.size = 37;
			break;
		case 1:
			if (facing < 0) {
				this.frameStarts = new int[2];
				this.frameCounts = new int[2];
				this.frameStarts[1] = 1;
				this.frameCounts[1] = 4;
			}

			this.frameStarts[0] = 2;
			this.frameCounts[0] = 3;
			this.size = 40;
			break;
		case 2:
			this.frameStarts[0] = 1;
			this.frameCounts[0] = 3;
			this.size = 45;
			break;
		case 3:
			if (facing < 0) {
				this.frameStarts = new int[2];
				this.frameCounts = new int[2];
				this.frameStarts[1] = 1;
				this.frameCounts[1] = 2;
			}

			this.frameStarts[0] = 2;
			this.frameCounts[0] = 3;
			this.size = 43;
		}

		this.portrait = Assets.loadImage(new StringBuffer().append(
				"portraitsmallAlien").append(this.type + 1).toString());
		if (facing < 0) {
			this.portrait = Assets.transform(this.portrait, Sprite.TRANS_MIRROR);
		}

		// For example type 1 facing front builds "alienFront2", then frame names such as
		// "alienFront2_1" and "alienFront2_slow_1".
		String name = "alien";
		if (facing < 0) {
			name = new StringBuffer().append(name).append("Front").toString();
		} else {
			name = new StringBuffer().append(name).append("Back").toString();
		}

		name = new StringBuffer().append(name).append(
				String.valueOf(this.type + 1)).toString();
		this.sprites[0][0] = Assets.loadImage(name);
		String[] suffixes = { "", "_slow" };

		// Row 0 holds the standing image at index 0, then frames 1 to count, then their mirrors.
		// For type 0 the frames fill indices 1 to 4 and the mirrors 5 to 8, which fits the nine
		// slots.
		for (int row = 0; row < this.frameCounts.length; ++row) {
			for (int frame = 1; frame <= this.frameCounts[row]; ++frame) {
				this.sprites[row][frame] = Assets.loadImage(new StringBuffer().append(
						name).append(suffixes[row]).append("_").append(frame)
						.toString());
				this.sprites[row][this.frameCounts[row] + frame] = Assets
						.transform(this.sprites[row][frame], Sprite.TRANS_MIRROR);
			}
		}

		for (int hit = 0; hit < this.hardHitImages.length; ++hit) {
			this.hardHitImages[hit] = Assets.loadImage(new StringBuffer().append(
					"HardHit_").append(hit + 1).toString());
			// The front alien loads the HardHitFront images, replacing the ones just loaded.
			if (facing < 0) {
				this.hardHitImages[hit] = Assets.loadImage(new StringBuffer().append(
						"HardHitFront_").append(hit + 1).toString());
			}
		}

		// baseLift is the part of the standing image drawn above the projected point; for example
		// type 0 facing front gets 87 * 65 / 100 = 56 percent.
		int heightPercent = 82;
		if (this.type == 2) {
			heightPercent = 78;
		} else if (this.type == 0) {
			heightPercent = 87;
		}

		if (facing < 0) {
			heightPercent = heightPercent * 65 / 100;
		}

		this.baseLift = this.sprites[0][0].getHeight() * heightPercent / 100;
		// Rounded division of size*35 by 140. For example, 37*35 = 1295 gives 9 with
		// remainder 35, so minRadius stays 9.
		this.minRadius = this.size * 35 / 140;
		if (this.size * 35 % 140 >= 70) {
			++this.minRadius;
		}

		if (facing < 0) {
			// The front alien sits near the top of the field and the back alien near the bottom,
			// each inset by minRadius+16 pixels.
			this.targetY = this.minRadius + 20 - 4;
		} else {
			this.targetY = this.world.getFieldHeight() - this.minRadius - 20 + 4;
		}

		this.targetY <<= 8;
		this.maxRadius = this.size / 2;
		// The remainder is never negative for a non-negative size, so this always adds one.
		// For example, 37 gives 19.
		if (this.size % 2 >= 0) {
			++this.maxRadius;
		}

		// The starting Y becomes the resting position for crouches and jumps.
		this.anchor = this.targetY;
		this.stressChanged = false;
		this.active = true;
		this.shownFrame = 0;
		this.frame = 0;
		this.prevSteer = 0;
		this.hitFrame = -1;
		this.spriteSet = 0;
		this.shownSet = 0;
		this.lockedX = -1;
		this.steerVel = 0;
		this.keyState = 0;
		this.resetTimers();
	}

	public void resetTimers() {
		this.lockedX = -1;
		this.steerVel = 0;
	}

	public void stopRunning() {
		this.steerVel = 0;
		// Going through releaseKey turns any crouch depth into jump power before all key bits are
		// cleared.
		if (this.isKeyDown(Canvas.DOWN)) {
			this.releaseKey(Canvas.DOWN);
		}

		this.keyState = 0;
	}

	public Image loadImage(String prefix) {
		// Uses the same naming as the other type images; for example "mugshot" with type 1 gives
		// "mugshot2".
		return Assets.loadImage(new StringBuffer().append(prefix).append(
				String.valueOf(this.type + 1)).toString());
	}

	public int getScreenX() {
		this.world.project(this.targetX, this.targetY);
		// Returns the projected vertical position shifted by half the standing image height
		// against the facing: up for the back alien, down for the front one.
		return this.world.getProjectedY() - this.facing * this.sprites[0][0].getHeight()
				/ 2;
	}

	public void pressKey(int key) {
		this.keyState |= this.keyBit(key);
		switch (key) {
		case Canvas.UP:
		case Canvas.FIRE:
			this.hitFrame = -1;
			// In mid-jump a press only clears the overlay and keeps the current power.
			if (this.jumpFrame == 0) {
				// A jump from standing gets a fixed power of 10*strength. For example, strength 440
				// gives 4400.
				this.jumpPower = 5120 * this.strength >> 9;
			}
			break;
		case Canvas.LEFT:
			// Clearing steerAccum restarts the walk cycle.
			this.steerVel = -2048;
			this.steerAccum = 0;
			break;
		case Canvas.RIGHT:
			this.steerVel = 2048;
			this.steerAccum = 0;
		}

	}

	public void releaseKey(int key) {
		this.keyState &= ~this.keyBit(key);
		if (key == Canvas.DOWN && this.jumpFrame == 0) {
			// Releasing DOWN on the ground turns crouch depth into jump power. For example a back
			// alien crouched the full 5120 with strength 440 gets 5120 * 440 >> 8 = 8800, twice
			// the 4400 of a jump from standing.
			this.jumpPower = this.facing * (this.targetY - this.anchor)
					* this.strength >> 8;
		}

		if (key == Canvas.LEFT || key == Canvas.RIGHT) {
			// With both keys held, right wins; with neither held, the alien stops.
			if (this.isKeyDown(Canvas.RIGHT)) {
				this.steerVel = 2048;
			} else if (this.isKeyDown(Canvas.LEFT)) {
				this.steerVel = -2048;
			} else {
				this.steerVel = 0;
			}
		}

	}

	// Presses or releases every key whose bit differs from the given mask
	public void setKeys(int keys) {
		// Equal masks skip the loop; bits are walked from UP to FIRE, in the order of keyMap.
		if (this.keyState == keys) {
			return;
		}

		for (int bit = 0; bit < 5; ++bit) {
			if ((this.keyState & 1 << bit) != (keys & 1 << bit)) {
				if ((keys & 1 << bit) == 0) {
					this.releaseKey(keyMap[bit]);
				} else {
					this.pressKey(keyMap[bit]);
				}
			}
		}

	}

	private boolean isKeyDown(int key) {
		// A key that keyBit does not know maps to bit 0, so it always reads as not held.
		return (this.keyState & this.keyBit(key)) > 0;
	}

	private int keyBit(int key) {
		int bit = 0;
		switch (key) {
		case Canvas.LEFT:
			bit = 4;
			break;
		case Canvas.RIGHT:
			bit = 8;
			break;
		case Canvas.UP:
			bit = 1;
			break;
		case Canvas.DOWN:
			bit = 2;
			break;
		case Canvas.FIRE:
			bit = 16;
		}

		return bit;
	}

	/**
	 * update runs one movement step. It stores the old position in posX/posY for redraw, then
	 * moves by originX/originY, which onHit can undo.
	 */
	public void update(Ball ball) {
		this.posX = this.targetX;
		this.posY = this.targetY;
		this.originX = 0;
		this.originY = 0;
		// Holding DOWN on the ground moves the alien 2 pixels per update in the facing direction,
		// up to the cap below.
		if (this.isKeyDown(Canvas.DOWN) && this.jumpFrame == 0) {
			this.originY = 512 * this.facing;
		}

		int falloff;
		if (this.jumpPower > 0) {
			// The factor drops as the jump goes on, and faster for higher power. For example power
			// 4400 at frame 14 gives 100 - 14 * 45 * 4400 / 76800 = 64.
			falloff = 100 - this.jumpFrame * 45 * this.jumpPower / (jumpArc.length
					* 5120);
			// For example power 4400 at frame 0 with falloff 100 moves 4400 * 32 * 3 * 100 / 10240
			// = 4125, about 16 pixels against the facing.
			this.originY = -this.facing * this.jumpPower
					* jumpArc[this.jumpFrame] * 3 * falloff / 10240;
			// Past the middle of the arc, a step that would overshoot the anchor lands on it
			// instead. Setting jumpFrame to the end lets the increment below finish the jump.
			if (this.facing * (this.targetY + this.originY) > this.facing
					* this.anchor && this.jumpFrame > jumpArc.length / 2) {
				this.originY = this.anchor - this.targetY;
				this.jumpFrame = jumpArc.length;
			}

			// The overlay runs only for jumps stronger than a jump from standing, which come from
			// a deep crouch, and only when the crouch flicker left hitFrame set. It shows overlay
			// 2 for jump frames 0 and 1, overlay 3 for frames 2 and 3, and ends at frame 4.
			if (this.jumpPower > 5120 * this.strength >> 9 && this.hitFrame > -1) {
				this.hitFrame = 2 + this.jumpFrame / 2;
				if (this.hitFrame >= this.hardHitImages.length) {
					this.hitFrame = -1;
				}
			}

			++this.jumpFrame;
			if (this.jumpFrame >= jumpArc.length) {
				this.jumpPower = 0;
				this.jumpFrame = 0;
			}
		} else if (!this.isKeyDown(Canvas.DOWN)) {
			// With no jump and no crouch, the alien drifts back toward the anchor by only one
			// fixed-point unit per update.
			if (this.targetY - this.anchor < 0) {
				++this.targetY;
			} else if (this.targetY - this.anchor > 0) {
				--this.targetY;
			}
		}

		if (this.originY != 0) {
			this.targetY += this.originY;
			// Limits travel to 5120 (20 pixels) past the anchor in the facing direction.
			if (this.targetY * this.facing > (this.anchor + this.facing * 5120)
					* this.facing) {
				this.targetY = this.anchor + this.facing * 5120;
			}
		}

		// Once crouched more than 10 pixels past the anchor, hitFrame runs 0, 0, 1, 1 with
		// toggleCount, and that flicker arms the hard-hit overlay.
		if (this.isKeyDown(Canvas.DOWN) && this.targetY * this.facing > (this.anchor + this.facing * 5120 / 2)
				* this.facing) {
			this.hitFrame = (this.toggleCount >> 1) % 2;
			++this.toggleCount;
		} else if (this.jumpPower == 0) {
			this.hitFrame = -1;
		}

		if (this.steerVel != 0) {
			if (Math.abs(this.steerVel) < 1024) {
				// Slow steering uses the last row; for a type with one row, that is row 0 as well.
				this.spriteSet = this.frameStarts.length - 1;
			} else {
				this.spriteSet = 0;
			}

			// On the first update of a movement the frame is 1. Rows whose loop starts at 2 also
			// take a half-speed step and set steerAccum to -4096, which holds the early frames
			// longer.
			if (this.prevSteer == 0) {
				this.frame = 1;
				if (this.frameStarts[this.spriteSet] > 1) {
					this.originX = this.steerVel / 2;
					this.steerAccum = -4096;
				} else {
					this.originX = this.steerVel;
				}
			} else {
				// One frame per 2048 walked, wrapping to the loop start. For example type 0 at
				// 2048 shows 1, 2, 3, 4; then an accumulator of 8192 gives frame 5, which drops
				// the accumulator by 4 * 2048 and returns to frame 1.
				this.frame = this.frameStarts[this.spriteSet]
						+ this.steerAccum / 2048;
				if (this.frame > this.frameCounts[this.spriteSet]) {
					this.steerAccum -= (this.frame - this.frameStarts[this.spriteSet])
							* 2048;
					this.frame = this.frameStarts[this.spriteSet];
				} else if (this.frame < 1) {
					this.frame = 1;
				}

				this.originX = this.steerVel;
			}

			this.steerAccum += Math.abs(this.originX);
			if (this.steerVel > 0) {
				// Moving right picks the mirrored copy stored after the row's plain frames.
				this.frame = this.frameCounts[this.spriteSet] + this.frame;
			}
		}

		// Rows with a step-in frame also get one half-speed step-out frame when steering stops;
		// otherwise the alien returns to the standing image of row 0.
		if (this.steerVel == 0 && this.prevSteer != 0
				&& this.frameStarts[this.spriteSet] > 1) {
			this.frame = 1;
			this.originX = this.prevSteer / 2;
			if (this.prevSteer > 0) {
				this.frame = this.frameCounts[this.spriteSet] + this.frame;
			}
		} else if (this.steerVel == 0) {
			this.frame = 0;
			this.spriteSet = 0;
			this.originX = 0;
		}

		// prevSteer lets the next update detect a start or a stop.
		this.prevSteer = this.steerVel;
		if (this.originX != 0) {
			this.targetX += this.originX;
			// A move that would bring the alien within maxRadius+minRadius pixels of a side bound is
			// undone.
			if (this.world.getLeftBound() + this.maxRadius + this.minRadius > this.targetX
					>> 8
					|| this.targetX >> 8 > this.world.getRightBound() - this.maxRadius
							- this.minRadius) {
				this.targetX -= this.originX;
				this.originX = 0;
			}
		}

	}

	public void aimAt(Ball ball) {
		if (!ball.isInPlay()) {
			return;
		}

		// In mid-jump the AI changes nothing, so the current steering carries on.
		if (this.jumpFrame != 0) {
			return;
		}

		this.steerVel = 0;
		int speed;
		int chaseSpeed;
		// Speed 1024 (4 pixels) on difficulty 1 and 512 (2 pixels) otherwise.
		if (this.difficulty == 1) {
			speed = 1024;
			chaseSpeed = 682;
		} else {
			speed = 512;
			chaseSpeed = 128;
		}

		// Contact distance in pixels, two less than the sum of the radii.
		int reach = this.maxRadius + ball.getMaxRadius() - 2;
		int dx = ball.targetX - this.targetX;
		int ballPush;
		// ballPush takes the sign opposite to dx and feeds the closing-speed estimate below.
		if (dx == 0) {
			ballPush = 0;
		} else if (dx < 0) {
			ballPush = speed;
		} else {
			ballPush = -speed;
		}

		// Fixed-point distance left before the ball is in reach; zero or less means it is already
		// in reach.
		int gap = Math.abs(dx) - (reach << 8);
		// Applies when the ball's Y less its min radius is at or above the alien's Y. A slow ball
		// with no cooldown makes the alien crouch by setting the DOWN bit directly. This is
		// skipped once the alien stands more than 2560 plus Assets.random(2560) above its anchor.
		if (ball.targetY - (ball.getMinRadius() << 8) <= this.targetY) {
			if (Math.abs(ball.originY) < 512 && this.cooldown <= 0
					&& this.anchor - this.targetY < 2560 + Assets.random(2560)) {
				this.keyState |= 2;
				return;
			}

			if (this.cooldown > 0) {
				--this.cooldown;
				// After a contact (cooldown set by onHit), the alien backs away from the
				// ball for up to 10 updates.
				this.setSteer(-dx, speed);
				if (this.isKeyDown(Canvas.DOWN)) {
					this.turnAround();
				}

				return;
			}

			// Out of reach the alien closes in; in reach and above the anchor it calls turnAround
			// to drop the crouch or step aside.
			if (gap > 0) {
				this.setSteer(dx, speed);
			}

			if (this.targetY >= this.anchor || gap > 0) {
				return;
			}

			this.turnAround();
			return;
		}

		int relVel = ball.getVelocityX() - ballPush;
		int steps;
		// Estimated updates until contact; for example a gap of 2560 closing at 512 per update
		// gives 5. The estimate is zero when the ball is already in reach or there is no relative
		// speed.
		if (gap > 0 && relVel != 0) {
			steps = gap / Math.abs(relVel);
		} else {
			steps = 0;
		}

		// The sum of the min radii is shifted to fixed point before the compare, since + binds
		// tighter than <<. If the ball will come that close vertically while still out of reach,
		// the alien rushes at double speed, or backs off during cooldown.
		if (ball.predictY(steps) - this.targetY < this.minRadius + ball.getMinRadius() << 8
				&& gap > 0) {
			if (this.cooldown > 0) {
				--this.cooldown;
				this.setSteer(-dx, speed);
			} else {
				this.setSteer(dx, speed << 1);
			}

			return;
		}

		// Updates a crouch moving 512 per step would take from the current offset; at the anchor
		// this is 10.
		int riseSteps = (this.targetY - this.anchor + 5120) / 512;
		int landY = ball.predictY(steps + riseSteps);
		// Applies when the ball is predicted to land between 20 pixels above the anchor and
		// floorY. The alien then walks to the predicted X, or, in reach with no travel left,
		// crouches or releases.
		if (landY >= this.anchor - 5120 && landY <= this.floorY(ball.getMinRadius())) {
			int landDx = ball.predictX(steps + riseSteps) - this.targetX;
			if (Math.abs(landDx) - (reach << 8) > 0) {
				this.setSteer(landDx, speed);
			} else if (steps == 0) {
				if (this.isKeyDown(Canvas.DOWN)) {
					// Releases only when the alien is at least 20 pixels above the anchor and the
					// ball is above floorY.
					if (this.anchor - this.targetY >= 5120
							&& ball.targetY < this.floorY(ball.getMinRadius())) {
						this.turnAround();
					}
				} else {
					this.keyState |= 2;
				}

			}
		} else {
			this.chaseTarget(ball, speed, chaseSpeed);
		}
	}

	private void chaseTarget(Ball ball, int speed, int chaseSpeed) {
		if (this.isKeyDown(Canvas.DOWN)) {
			this.turnAround();
		} else {
			int reach = this.maxRadius + ball.getMaxRadius() - 2;
			if (ball.getVelocityY() < 0 && ball.getVelocityY() != 0) {
				// Where the ball's straight path meets the alien's Y. For example, 2560 apart with
				// velocity 256 across and -512 vertical gives 2560 * 256 / -512 = -1280, 5 pixels
				// left of the ball.
				int interceptX = ball.targetX + (this.targetY - ball.targetY) * ball.getVelocityX()
						/ ball.getVelocityY();
				int interceptPx = interceptX >> 8;
				// Difficulty 0 always uses the intercept; other levels use it only where the world
				// reports it targetable. When it is used, the method returns even if the alien is
				// already in reach.
				if (this.difficulty == 0 || this.world.isTargetable(interceptPx)) {
					if (Math.abs((this.targetX >> 8) - interceptPx) - reach > 0) {
						this.setSteer((interceptPx << 8) - this.targetX, speed);
					}

					return;
				}
			}

			// Without an intercept, a new target is picked only when Assets.random(10) returns 0.
			// It is then walked to at 512 until in reach, which clears it.
			if (this.lockedX == -1) {
				if (Assets.random(10) > 0) {
					return;
				}

				this.lockedX = ball.targetX;
			}

			int dx = this.lockedX - this.targetX;
			if (Math.abs(dx) - (reach << 8) > 0) {
				this.setSteer(dx, 512);
			} else {
				this.lockedX = -1;
			}

		}
	}

	private void setSteer(int dx, int speed) {
		// A zero distance steers right.
		if (dx < 0) {
			this.steerVel = -speed;
		} else {
			this.steerVel = speed;
		}

	}

	private void turnAround() {
		// Two calls without any movement mean the alien is stuck, so it steps 2 pixels toward the
		// center. Otherwise the X is recorded and DOWN is released, which launches any crouch as a
		// jump.
		if (this.targetX == this.lastPos) {
			if (this.targetX >> 8 > this.world.getCenter()) {
				this.steerVel = -512;
			} else {
				this.steerVel = 512;
			}
		} else {
			this.lastPos = this.targetX;
			this.releaseKey(Canvas.DOWN);
		}

	}

	/**
	 * When the pose or position changed, both the new and the old rectangles are invalidated. The
	 * current values are then copied into the "previous" fields (shownFrame, shownSet,
	 * prevHitFrame).
	 */
	public void syncSprite() {
		if (this.targetX != this.posX || this.targetY != this.posY
				|| this.shownFrame != this.frame
				|| this.prevHitFrame != this.hitFrame
				|| this.shownSet != this.spriteSet) {
			this.markDirty(this.targetX, this.targetY, this.spriteSet,
					this.frame, this.hitFrame);
			this.markDirty(this.posX, this.posY, this.shownSet, this.shownFrame,
					this.prevHitFrame);
			this.shownFrame = this.frame;
			this.prevHitFrame = this.hitFrame;
			this.shownSet = this.spriteSet;
		}

		if (this.stressChanged) {
			this.stressChanged = false;
			// Notifies the world once per change, whether the change came from addStress or
			// loadState.
			this.world.stressChanged();
		}

	}

	private void markDirty(int x, int y, int row, int frame, int hit) {
		this.world.project(x, y);
		// The rectangle covers the frame and, when hit is set, the overlay, with one pixel of
		// margin. It is centered on the projected X, as paint draws with HCENTER.
		int lift = this.baseLift + this.heightDiff(row, frame);
		int width = this.sprites[row][frame].getWidth() + 1;
		int top = this.world.getProjectedY() - lift;
		int bottom = top + this.sprites[row][frame].getHeight() + 1;
		if (hit != -1) {
			if (width < this.hardHitImages[hit].getWidth() + 1) {
				width = this.hardHitImages[hit].getWidth() + 1;
			}

			int hitTop = this.frameOffsetY(lift, row, frame, hit);
			if (top > hitTop) {
				top = hitTop;
			}

			if (bottom < hitTop + this.hardHitImages[hit].getHeight()) {
				bottom = hitTop + this.hardHitImages[hit].getHeight();
			}
		}

		int left = this.world.getProjectedX() - (width >> 1);
		this.world.invalidate(left, top, width, bottom - top + 1);
	}

	public void paint(Graphics g) {
		if (!this.active) {
			return;
		}

		int lift = this.baseLift + this.heightDiff(this.spriteSet, this.frame);
		this.world.project(this.targetX, this.targetY);
		// The overlay is drawn first, so the alien sprite covers it.
		if (this.hitFrame != -1) {
			g.drawImage(this.hardHitImages[this.hitFrame],
					this.world.getProjectedX(),
					this.frameOffsetY(lift, this.spriteSet, this.frame,
							this.hitFrame), Graphics.HCENTER | Graphics.TOP);
		}

		g.drawImage(this.sprites[this.spriteSet][this.frame],
				this.world.getProjectedX(), this.world.getProjectedY() - lift, Graphics.HCENTER
						| Graphics.TOP);
	}

	private int frameOffsetY(int lift, int row, int frame, int hit) {
		// Returns the overlay's top Y. Overlays 0 and 1 overlap the sprite's bottom by three
		// quarters of their height for the front alien and by two thirds for the back one.
		// Overlays 2 and 3 start at the sprite's bottom for the back alien and end at the
		// projected point for the front one.
		int baseY = this.world.getProjectedY();
		int y;
		if (this.facing < 0) {
			if (hit < 2) {
				y = baseY
						+ (-lift + this.sprites[row][frame].getHeight() - this.hardHitImages[hit]
								.getHeight() / 4 * 3);
			} else {
				y = baseY - this.hardHitImages[hit].getHeight();
			}
		} else if (hit < 2) {
			y = baseY
					+ (-lift + this.sprites[row][frame].getHeight() - this.hardHitImages[hit]
							.getHeight() / 3 * 2);
		} else {
			y = baseY + (-lift + this.sprites[row][frame].getHeight());
		}

		return y;
	}

	private int heightDiff(int row, int frame) {
		// Taller frames are lifted by this difference so their bottom edge stays aligned; for
		// example a 50-pixel frame over a 46-pixel standing image gives 4.
		return this.sprites[row][frame].getHeight()
				- this.sprites[0][0].getHeight();
	}

	public void onHit() {
		// Undoes this update's move; any real move starts a 10-update cooldown for the AI.
		this.targetX -= this.originX;
		this.targetY -= this.originY;
		if (this.originX != 0 || this.originY != 0) {
			this.cooldown = 10;
		}

		// A blocked early jump skips ahead toward frame 5: frame 1 goes to 3, frame 2 to 3, and
		// frame 3 to 4.
		if (this.originY != 0 && this.jumpFrame > 0 && this.jumpFrame < 5) {
			this.jumpFrame += (5 - this.jumpFrame) / 2;
		}

		this.originX = 0;
		this.originY = 0;
	}

	public int collide(Ball ball, Collision collision) {
		// The base class returns -1 for no contact; any other result is passed back after telling
		// the ball which alien hit it.
		int result = super.collide(ball, collision);
		if (result != -1) {
			ball.hitBy(this);
		}

		return result;
	}

	public int saveState(byte[] data, int offset) {
		int afterX;
		// Layout: X pixel or -99 when inactive, packed Y, row << 8 | stress, frame, hitFrame. Each
		// write is chained through the offset writeShort returns, and loadState reads in the same
		// order.
		if (!this.active) {
			afterX = Assets.writeShort(data, -99, offset);
		} else {
			afterX = Assets.writeShort(data, this.targetX >> 8, offset);
		}

		int afterY = Assets.writeShort(data, this.world.packY(this.targetY >> 8), afterX);
		int afterRow = Assets.writeShort(data, this.spriteSet << 8 | this.stress,
				afterY);
		int afterFrame = Assets.writeShort(data, this.frame, afterRow);
		return Assets.writeShort(data, this.hitFrame, afterFrame);
	}

	public int loadState(short[] data, int offset) {
		if (data[offset] == -99) {
			this.active = false;
		} else {
			// The old position moves to posX/posY first, so syncSprite invalidates both the old
			// and the new rectangle.
			this.posX = this.targetX;
			this.active = true;
			this.targetX = data[offset] << 8;
		}

		this.posY = this.targetY;
		this.targetY = data[offset + 1] << 8;
		// The low byte is stress and the high byte is the sprite row. A stress change sets
		// stressChanged so syncSprite notifies the world once.
		int stressValue = data[offset + 2] & 255;
		if (this.stress != stressValue) {
			this.stress = stressValue;
			this.stressChanged = true;
		} else {
			this.stressChanged = false;
		}

		this.spriteSet = data[offset + 2] >> 8 & 255;
		this.frame = data[offset + 3];
		this.hitFrame = data[offset + 4];
		return offset + 5;
	}

	public int getServeX(Ball ball) {
		int x = this.getPixelX();
		int offset = this.maxRadius * 2 + ball.getMaxRadius();
		// When the alien is off its anchor against the facing, or is jumping, the serve moves
		// toward the center by twice maxRadius plus the ball's radius.
		if (this.facing * (this.anchor - this.targetY) > 0 || this.jumpPower != 0) {
			int center = this.world.getCenter();
			if (this.getPixelX() > center) {
				x = this.getPixelX() - offset;
			} else {
				x = this.getPixelX() + offset;
			}
		}

		return x;
	}

	public int getServeY(Ball ball) {
		// Pixel Y of the anchor, moved against the facing by two ball radii plus maxRadius.
		return (this.anchor >> 8) - this.facing
				* (ball.getMinRadius() * 2 + this.maxRadius);
	}

	public int getStress() {
		return this.stress;
	}

	public void addStress() {
		++this.stress;
		// Capped at 5; every call still flags a change.
		if (this.stress > 5) {
			this.stress = 5;
		}

		this.stressChanged = true;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
		// A type outside 0 to 3 leaves the stats as they were. Strength runs from 260 to 440,
		// which drawPreview maps to bar levels 0 to 3.
		switch (type) {
		case 0:
			this.weight = 2130;
			this.strength = 440;
			this.abilityIndex = 0;
			break;
		case 1:
			this.weight = 5600;
			this.strength = 380;
			this.abilityIndex = 1;
			break;
		case 2:
			this.weight = 3002;
			this.strength = 260;
			this.abilityIndex = 3;
			break;
		case 3:
			this.weight = 4550;
			this.strength = 320;
			this.abilityIndex = 2;
		}

	}

	public synchronized void nextType() {
		// Wraps from 3 to 0. Like drawPreview it is synchronized, so a type change from key
		// handling and a preview paint from the chooser's worker do not interleave.
		++this.type;
		if (this.type > 3) {
			this.type = 0;
		}

		this.setType(this.type);
	}

	public synchronized void prevType() {
		--this.type;
		if (this.type < 0) {
			this.type = 3;
		}

		this.setType(this.type);
	}

	public int floorY(int height) {
		// Band edges relative to the anchor, scaled by strength. The floor uses 54*strength and the
		// top uses 50*strength.
		int reach = (height + this.minRadius << 8) + 54 * this.strength;
		// For example height 5, minRadius 9 and strength 440 give (14 << 8) + 23760 = 27344,
		// measured from the anchor against the facing.
		return this.anchor - this.facing * reach;
	}

	public int topY(int height) {
		int reach = (height + this.minRadius << 8) + 50 * this.strength;
		return this.anchor - this.facing * reach;
	}

	public synchronized void drawPreview(GameCanvas canvas, Image background,
			boolean unlocked) {
		// Before any type is chosen, the preview shows type 2.
		if (this.type == -1) {
			this.setType(2);
		}

		Graphics g = canvas.graphics;
		g.setColor(2320503);
		g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
		int left = (canvas.getWidth() - background.getWidth()) / 2;
		int top = (canvas.getHeight() - background.getHeight()) / 2;
		g.drawImage(background, left, top, Graphics.TOP | Graphics.LEFT);
		int mugY = top + canvas.scaleY(33);
		Image mugshot = this.loadImage("mugshot");
		g.drawImage(mugshot, left + canvas.scaleX(30), mugY, Graphics.TOP | Graphics.LEFT);
		// A locked type is shaded and gets the padlock at the mugshot's bottom right.
		if (!unlocked) {
			Image padlock = Assets.loadImage("candado");
			Assets.shade(g, left + canvas.scaleX(30), mugY, mugshot.getWidth(), mugshot
					.getHeight());
			int padlockX = left
					+ canvas.scaleX(28 - 2)
					+ mugshot.getWidth();
			g.drawImage(padlock, padlockX, mugY + mugshot.getHeight()
					- canvas.scaleY(4), Graphics.BOTTOM | Graphics.RIGHT);
		}

		int textX = left + canvas.scaleX(25 - 2);
		// Text is laid out bottom-up from statY: each value moves lineY up by its height, and each
		// label moves it up 2 pixels less than its height.
		int statY = canvas.getHeight() - top - canvas.scaleY(58);
		if (canvas.getLayoutMode() == 0) {
			statY += 2;
		}

		this.drawStat(canvas, left + canvas.scaleX(30), statY, Assets
				.getText(124), this.abilityIndex, 14660875);
		// Strength becomes a bar level: 440 gives (440 - 260) / 60 = 3, and 260 gives 0.
		int lineY = this.drawStat(canvas, left + canvas.scaleX(127), statY, Assets
				.getText(125), (this.strength - 260) / 60, 16739091)
				- canvas.scaleY(6);
		String weightText = new StringBuffer().append(this.weight).append(" ")
				.append(Assets.getText(126)).toString();
		TextLayout layout = canvas.getValueFont().layout(weightText);
		lineY -= layout.getTotalHeight();
		layout.draw(textX, lineY, g);
		layout = canvas.getLabelFont().layout(Assets.getText(127));
		lineY -= layout.getTotalHeight() - 2;
		layout.draw(textX, lineY, g);
		int lineEnd = textX + canvas.scaleX((190 - 2));
		g.setColor(16777215);
		// The white line runs across the top of the label just drawn.
		g.drawLine(textX, lineY, lineEnd, lineY);
		layout = canvas.getValueFont().layout(Assets.getAlienText(this.type, 2));
		lineY -= layout.getTotalHeight();
		layout.draw(textX, lineY, g);
		layout = canvas.getLabelFont().layout(Assets.getText(128));
		lineY -= layout.getTotalHeight() - 2;
		layout.draw(textX, lineY, g);
		g.drawLine(textX, lineY, lineEnd, lineY);
		layout = canvas.getValueFont().layout(Assets.getAlienText(this.type, 1));
		lineY -= layout.getTotalHeight();
		layout.draw(textX, lineY, g);
		layout = canvas.getLabelFont().layout(Assets.getText(129));
		lineY -= layout.getTotalHeight() - 2;
		layout.draw(textX, lineY, g);
	}

	// Draws a label with a three-segment bar above it; returns the bar's top
	private int drawStat(GameCanvas canvas, int x, int y, String label,
			int level, int color) {
		TextLayout layout = canvas.getLabelFont().layout(label);
		// The label sits above y, and the bars sit above the label.
		y -= layout.getTotalHeight();
		layout.draw(x, y, canvas.graphics);
		int barWidth = canvas.scaleX(27 - 1);
		int barHeight = canvas.scaleY(4);
		y -= barHeight;

		for (int bar = 0; bar < 3; ++bar) {
			// The first level segments use the given color and the rest a fixed color; level 0
			// lights none.
			if (bar >= level) {
				canvas.graphics.setColor(5474454);
			} else {
				canvas.graphics.setColor(color);
			}

			canvas.graphics.fillRect(x + bar * (barWidth + 1), y, barWidth, barHeight);
		}

		return y;
	}

	public void setDifficulty(int difficulty) {
		this.difficulty = difficulty;
	}

	public int getDifficulty() {
		return this.difficulty;
	}

	public boolean blocksOther(Ball ball) {
		int dx = this.getPixelX() - ball.getPixelX();
		int dy = this.getPixelY() - ball.getPixelY();
		// Squared distances avoid a square root; for example a range of 10 blocks anything within
		// a squared distance of 100.
		int distSq = dy * dy + dx * dx;
		int range = ball.getMaxRadius() + this.maxRadius + this.minRadius;
		return distSq <= range * range;
	}

	public boolean canCollideWith(Ball ball) {
		return false;
	}

	public Image createPortrait() {
		Image image = Assets
				.loadImage(new StringBuffer().append("portraitAlien").append(
						this.type + 1).toString());
		// Mirrored for the front alien, like the small portrait loaded in reset.
		if (this.facing < 0) {
			image = Assets.transform(image, Sprite.TRANS_MIRROR);
		}

		return image;
	}

	public Image getPortrait() {
		return this.portrait;
	}

	public int getKeys() {
		return this.keyState;
	}
}
