package galvatix.errors;

/**
 * The ErrorManager argument is the manager that changed, not the error's reporter object.
 */
public interface ReportListener
{
	/**
	 * gets invoked if a new error was created
	 * @param error
	 * @param errorManager 
	 */
	void errorReported(ErrorManager.Error error, ErrorManager errorManager);
	
	/**
	 * gets invoked if an error was deleted
	 * @param error
	 * @param errorManager 
	 */
	void errorRemoved(ErrorManager.Error error, ErrorManager errorManager);
}
