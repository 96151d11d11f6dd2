/**
 * A location handed to a Listener.
 */
public class Point {
}
