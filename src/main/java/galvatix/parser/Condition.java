/*
 * Pairs a goal component with the CONDITION child and, if present, the EXP child of a parsed
 * transition node.
 */
package galvatix.parser;

import java.util.ArrayList;

import galvatix.ModelComponent;

public class Condition {

	public final CompilerNode CONDITION;
	public final ArrayList<CompilerNode> ACTIONS;
	public final ModelComponent GOAL;

	public Condition(final CompilerNode transition, final ModelComponent goal) {
		// getNode returns the first child of that type, or null when none exists.
		CONDITION = transition.getNode(CompilerNode.Type.CONDITION);
		ACTIONS = new ArrayList<>();
		final CompilerNode action = transition.getNode(CompilerNode.Type.EXP);
		if (action != null) {
			ACTIONS.add(action);
		}
		GOAL = goal;
	}
}
