package galvatix.errors;

/**
 * The ErrorManager argument is the manager that changed, not the error's reporter object.
 */
public interface ReportListener
{
	/**
	 * gets invoked if a new error was created
	 * @param error
	 * @param reporter 
	 */
	void errorReported(ErrorManager.Error error, ErrorManager reporter);
	
	/**
	 * gets invoked if an error was deleted
	 * @param error
	 * @param reporter 
	 */
	void errorRemoved(ErrorManager.Error error, ErrorManager reporter);
}
