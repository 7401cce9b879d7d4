/*
 * Receives trigger, condition and action text found while parsing a transition.
 */
package galvatix.parser;

public interface TransitionFormatter {

	public void addTrigger(String trigger);

	public void addAction(String action);

	public void addCondition(String condition);
}
