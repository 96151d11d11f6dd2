/**
 * Anything the ball can run into. Ball.checkCollisions calls collide on every collider, then
 * canCollideWith in turn while the ball flies slowly.
 */
public interface Collision {
	public int collide(Ball ball, Collision bouncer);

	public void onHit();

	public boolean blocksOther(Ball ball);

	public boolean canCollideWith(Ball ball);
}
