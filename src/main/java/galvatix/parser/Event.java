/*
 * Collects an event's conditions in a set of Condition objects.
 */
package galvatix.parser;

import java.util.HashSet;

public class Event {

	public final HashSet<Condition> CONDITIONS;

	public Event() {
		CONDITIONS = new HashSet<>();
	}
}
