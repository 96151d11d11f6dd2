import java.io.PrintStream;

/**
 * Console log; print with a target writes to that target's log.
 */
public class Log {
	/**
	 * Set when the class loads, so the first mark reports the time since then.
	 */
	private static long markTime = System.currentTimeMillis();

	/**
	 * Logs the time since the previous mark and the free memory.
	 */
	public static void mark(final int id) {
		final long now = System.currentTimeMillis();
		debug("mark " + id + ": " + (now - markTime) + " ms, free "
				+ Runtime.getRuntime().freeMemory());
		// Each later mark measures from the one before it.
		markTime = now;
	}

	public static void debug(final String text) {
		System.out.println(text);
	}

	public static void print(final String text) {
		System.out.println(text);
	}

	public static void print(final String text, final LogTarget target) {
		printTo(text, target.getLogOutput());
	}

	public static void printTo(final String text, final PrintStream out) {
		out.println(text);
	}
}
