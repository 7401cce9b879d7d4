package persistence;

/**
 * An interface to notify the progress of a loading process to an observer.
 */
public interface ProgressNotifier {

	/**
	 * Notifies that progress has been made.
	 * 
	 * @param message
	 *            A short message or description about the progress done.
	 * @param percent
	 *            The percentage of the progress so far (0 &lt;= progress &lt;= 100).
	 */
	public void notifyProgress(String message, float percent);
}
