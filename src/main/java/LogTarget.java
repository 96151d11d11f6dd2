import java.io.PrintStream;

/**
 * Owner of a log that Log.printTo writes to.
 */
public interface LogTarget {
	/**
	 * Log.print writes here, so this must not return null.
	 */
	public PrintStream getLogOutput();
}
