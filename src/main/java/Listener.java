/**
 * Receives a touch location with two swipe directions, and a finish signal.
 */
public interface Listener {
	public void handle(Point location, int swipeDirection, int swipeNetDirection);
	public void finish();
}
