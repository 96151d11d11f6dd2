/*
 * Base for round actors that move each step in 8.8 fixed point and collide with a ball.
 * targetX/targetY hold the position after the step and originX/originY the step's displacement, so
 * target minus origin is where the step began, for this actor and the ball alike. collide finds
 * the first point along their relative motion where the gap drops to the ball's max radius plus
 * this actor's radiusAt, moves the ball there, redirects it along the contact normal and changes
 * its speed.
 */
import javax.microedition.lcdui.Image;

public abstract class BaseActor implements Collision {
	public BaseActor(GameContext world) {
		size = 16;
		this.world = world;
	}

	public void deactivate() {
		active = false;
	}

	public int getPixelY() {
		return targetY >> 8;
	}

	public int getPixelX() {
		return targetX >> 8;
	}

	public int getPower() {
		return power;
	}

	public int getOriginX() {
		return originX;
	}

	public int getOriginY() {
		return originY;
	}

	public int getMinRadius() {
		return minRadius;
	}

	public int getMaxRadius() {
		return maxRadius;
	}

	public int collide(Ball ball, Collision bouncer) {
		
		if(!active)return -1;
		
		// Motion of the ball relative to this actor; ctrDot, shifted down by 6 to keep products in
		// range, is negative when that motion leads away from this actor's start point.
		int offX = ball.getOriginX() - originX;
		int offY = ball.getOriginY() - originY;
		int ctrDot = (targetX - originX - ball.posX >> 6) * offX
				+ (targetY - originY - ball.posY >> 6) * offY;
		if (ctrDot < 0) {
			return -1;
		}

		// The sh arrays are in 1/16 pixel: the ball's start, the end of its relative motion, this
		// actor's start, and the relative displacement.
		int shLow[] = {
				ball.posX >> 4, ball.posY >> 4
		};
		int shHi[] = {
				(ball.posX + offX) >> 4, (ball.posY + offY) >> 4
		};
		int shMid[] = {
				(targetX - originX) >> 4, (targetY - originY) >> 4
		};
		int shDelta[] = {
				offX >> 4, offY >> 4
		};
		int shDsqr = shDelta[0] * shDelta[0] + shDelta[1] * shDelta[1];
		// 576 is 24 squared, so relative motion under 24/16 = 1.5 pixels skips the path test.
		if (shDsqr < 576) {
			// small relative movement: only the current position is tested
			int nearX = (ball.targetX - targetX) >> 4;
			int nearY = (ball.targetY - targetY) >> 4;
			int nearSq = nearX * nearX + nearY * nearY;
			// radiusAt gets the horizontal offset in pixels, while reach stays in 1/16 pixel for
			// the squared compare.
			int nearRadius = radiusAt(nearX >> 4);
			int nearReach = (ball.getMaxRadius() + nearRadius) << 4;
			if (nearSq > nearReach * nearReach) {
				return -1;
			}
			int hitMass = 10;
			if (bouncer != null && bouncer != this) {
				hitMass += 10;
				bouncer.onHit();
			}
			// Loses 10% of power, or 20% when a different bouncer is involved; returns 0 as no
			// travel remains.
			int speedLoss = -ball.getPower() * hitMass / 100;
			ball.deflect(nearX, nearY);
			ball.changeSpeed(speedLoss, 0);
			return 0;
		}

		// Projection of this actor's start onto the relative path, scaled so 256 is the path's
		// end; below 256 the closest point is interpolated, with >>12 undoing both the 256 scale
		// and the 8.8-to-1/16 shift.
		int shMul = (((shMid[0] - shLow[0]) * shDelta[0] + (shMid[1] - shLow[1])
				* shDelta[1]) << 8)
				/ shDsqr;
		int match[];
		if (shMul >= 256) {
			match = shHi;
		} else {
			match = (new int[] {
					shLow[0] + ((shMul * offX) >> 12),
					shLow[1] + ((shMul * offY) >> 12)
			});
		}

		int centerOff[] = {
				shMid[0] - match[0], shMid[1] - match[1]
		};
		int center2 = centerOff[0] * centerOff[0] + centerOff[1] * centerOff[1];
		int radius = radiusAt(centerOff[0] >> 4);
		int reachSq = (ball.getMaxRadius() + radius) << 4;
		reachSq *= reachSq;
		if (center2 > reachSq) {
			return -1;
		}
		// Past the path end the distance is recomputed at the unclamped projection, giving the
		// perpendicular distance used next.
		if (shMul > 256) {
			center2 = (shMid[0] - (shLow[0] + ((shMul * offX) >> 12)))
					* (shMid[0] - (shLow[0] + ((shMul * offX) >> 12)))
					+ (shMid[1] - (shLow[1] + ((shMul * offY) >> 12)))
					* (shMid[1] - (shLow[1] + ((shMul * offY) >> 12)));
		}
		// By Pythagoras, closestDist is how far before the perpendicular foot the gap first equals
		// reach; collDist is the path distance to that contact in 8.8. centerDist 2560 (10 px),
		// shMul 128 and closestDist 64 (4 px) give 1280 - 1024 = 256, then clamped into
		// 0..centerDist.
		int closestDistSq = reachSq - center2;
		int centerDist = Assets.sqrt(offX * offX + offY * offY);
		int closestDist;
		if (closestDistSq > 1) {
			closestDist = Assets.sqrt(closestDistSq);
		} else {
			closestDist = 0;
		}

		int collDist = (shMul * centerDist >> 8) - (closestDist << 4);
		if (collDist < 0) {
			if (collDist < -2000) {
				Log.debug("collDist negative!!");
			}
			collDist = 0;
		}
		if (collDist > centerDist) {
			Log.debug((new StringBuffer()).append("collDist too big:")
					.append(collDist - centerDist).toString());
			collDist = centerDist;
		}
		int selfX = targetX - originX;
		int selfY = targetY - originY;
		int ballX = ball.targetX - ball.originX;
		int ballY = ball.targetY - ball.originY;

		// Both actors are moved the fraction collDist/centerDist along their own step; dx, dy is
		// the normal from this actor to the ball at contact.
		int selfContactX = selfX + (originX * collDist) / centerDist;
		int selfContactY = selfY + (originY * collDist) / centerDist;
		int ballContactX = ballX + (ball.originX * collDist) / centerDist;
		int ballContactY = ballY + (ball.originY * collDist) / centerDist;
		int dx = ballContactX - selfContactX;
		int dy = ballContactY - selfContactY;

		int dist = Assets.sqrt(dx * dx + dy * dy);

		ball.targetX = ballContactX;
		ball.targetY = ballContactY;
		// The ball's normal speed is taken unsigned and this actor's keeps its sign; the effective
		// speed keeps the ball's normal part plus half the rest of its power.
		int ballNormalDot = Math.abs(ball.originX * dx + ball.originY * dy);
		int selfNormalDot = originX * dx + originY * dy;
		int ballNormalSpeed = ballNormalDot / dist;
		int selfNormalSpeed = selfNormalDot / dist;
		int effSpeed = ballNormalSpeed + (ball.getPower() - ballNormalSpeed >> 1) + selfNormalSpeed;
		int hitMass = 10;
		int massScale = 100;
		int travel = centerDist - collDist;
		// A different bouncer adds 50 percent per 6000 of remaining travel, e.g. travel 3000
		// raises the loss from 10% to 35%.
		if (bouncer != null && bouncer != this) {
			hitMass += 50 * travel / 6000;
			bouncer.onHit();
		}
		int newSpeed = ((effSpeed - (ball.getPower() * hitMass) / massScale));

		int maxLinear = 6000;
		if (newSpeed > maxLinear) {
			newSpeed = maxLinear;
		}

		// effSpeed is reused as the distance still to move: the capped speed scaled by remaining
		// travel over total, returned in pixels.
		effSpeed = (newSpeed * travel) / centerDist;
		ball.deflect(dx, dy, dist);
		ball.changeSpeed(newSpeed - ball.getPower(), effSpeed);
		return effSpeed >> 8;

	}

	/**
	 * Effective radius grows quadratically from minRadius to maxRadius as distance approaches
	 * maxRadius, e.g. min 4, max 10, distance 5 gives 4 + 6*25/100 = 5.
	 */
	public int radiusAt(int distance) {
		int absDistance = Math.abs(distance);
		if (maxRadius <= absDistance) {
			return maxRadius;
		} else {
			return minRadius + (maxRadius - minRadius) * absDistance * absDistance
					/ (maxRadius * maxRadius);
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * 8.8 fixed point: posX/posY and targetX/targetY are positions, originX/originY the step
	 * displacement that collide reads.
	 */
	public int posX;
	public int posY;
	public int targetX;
	public int targetY;
	public int originX;
	public int originY;
	public int power;
	public int baseLift;
	public int minRadius;
	public int maxRadius;
	public int frame;
	public int shownFrame;
	public int spriteSet;
	public int shownSet;
	public int size;
	public GameContext world;
	/**
	 * Starts false; collide ignores the ball until it is set.
	 */
	public boolean active;
	public Image sprites[][];
}
