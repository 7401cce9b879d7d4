/*
 * Static helpers that turn a state model into code-generation input. They derive directory paths
 * and identifiers from a component's chain of logic parents. They also parse transition text with
 * a TransitionParser and group the resulting conditions by trigger name into Event maps, then pick
 * out which trigger names count as global. getOuterEvents builds a fresh map from a component's
 * outgoing lines, while getInnerEvents adds a state's inner transitions into a map the caller
 * supplies, so the two can fill one map. The path and common-ancestor helpers walk getLogicParent
 * until it returns null.
 */
package code.oo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import galvatix.ModelComponent;
import galvatix.history.FlatHistory;
import galvatix.parser.CompilerNode;
import galvatix.parser.Condition;
import galvatix.parser.Event;
import galvatix.parser.TransitionParser;
import galvatix.state.State;
import galvatix.text.Textfield;
import galvatix.transition.Line;

public class OoCodeHelper {

	/**
	 * constructs a path name from the given model component and start directory
	 * 
	 * @param mc
	 *            start model component finding path
	 * @param start
	 *            start directory
	 */
	public static String directoryFromModelComponent(ModelComponent mc, String start) {
		// Prepending each ancestor in turn puts the outermost one first: a component under A,
		// itself under root R, yields start + "/CHILD_" + validName(R) + "/CHILD_" + validName(A)
		// + "/" when the separator is "/"; a component with no logic parent yields start plus one
		// separator.
		String path = File.separator;
		for (State parent = mc.getLogicParent(); parent != null; parent = parent.getLogicParent()) {
			path = File.separator + "CHILD_" + validName(parent) + path;
		}
		return start + path;
	}

	/**
	 * returns an valid variable identifier representation
	 */
	public static String validName(ModelComponent mc) {
		// Only plain space characters are removed, so tabs stay; an object of class State named
		// "Idle Mode" gives "State_IdleMode".
		return mc.getClass().getSimpleName() + "_" + mc.getName().replaceAll(" ", "");
	}

	public static Map<String, Event> getOuterEvents(ModelComponent component, TransitionParser parser) {
		Map<String, Event> events = new HashMap<>();
		for (Line l : component.getOt()) {
			// A fresh tree for each line, so each Condition keeps only its own parse result.
			CompilerNode rootNode = new CompilerNode();
			parser.TRANSITION(l.transition.getTrigger().getText(), rootNode);
			CompilerNode triggerNode = rootNode.getNode(CompilerNode.Type.TRIGGER);
			// Lines whose text yields no trigger node are grouped under an empty key rather than
			// skipped.
			String trigger = triggerNode == null ? "" : triggerNode.terminal;
			// Lines sharing a trigger append to one Event, in the order getOt returns them, each
			// Condition carrying that line's destination.
			if (events.containsKey(trigger)) {
				events.get(trigger).CONDITIONS.add(new Condition(rootNode, l.transition.getDest()));
			} else {
				Event event = new Event();
				event.CONDITIONS.add(new Condition(rootNode, l.transition.getDest()));
				events.put(trigger, event);
			}
		}
		return events;
	}

	public static void getInnerEvents(State s, Map<String, Event> events, TransitionParser parser) {
		for (Textfield t : s.INNER_TRANSITIONS) {
			CompilerNode rootNode = new CompilerNode();
			parser.TRANSITION(t.getText(), rootNode);
			CompilerNode trigger = rootNode.getNode(CompilerNode.Type.TRIGGER);
			// Unlike getOuterEvents, transitions with no trigger or an empty trigger are dropped
			// here.
			if (trigger == null || trigger.terminal.isEmpty())
				continue;
			String text = trigger.terminal;
			if (events.containsKey(text)) {
				// Inner transitions have no destination, so their Conditions get null; they join
				// any Event already in the map under the same trigger.
				events.get(text).CONDITIONS.add(new Condition(rootNode, null));
			} else {
				Event e = new Event();
				e.CONDITIONS.add(new Condition(rootNode, null));
				events.put(text, e);
			}
		}
	}

	static String generateIfStatement(String condition) {
		return "if(equal(true," + condition + ")";
	}

	public static void copyGlobalEvents(Map<String, Event> events, Set<String> globalEvents) {
		for (String s : events.keySet())
			if (inGlobalScope(s))
				globalEvents.add(s);
	}

	private static boolean inGlobalScope(String eventName) {
		// Only entry, exit, do and numeric triggers are excluded; every other name counts as
		// global.
		return !(eventName.equals("exit") || eventName.equals("entry") || eventName.equals("do") || OoCodeHelper.isNumber(eventName));
	}

	/**
	 * returns true or false, depending on the input <code>str</code> being a valid number
	 * 
	 * @param str
	 *            the text to check
	 * 
	 * @return true if <code>str</code> is a number, else false
	 */
	public static boolean isNumber(String str) {
		// Whole-string match of a non-negative decimal without leading zeros: "0" and "42" pass,
		// while "007", "-1" and "1.5" fail.
		return str.matches("([1-9][0-9]*)|0");
	}

	public static String generateHistoryVariableName(FlatHistory history) {
		// For a parent named S with id 4 and region number 1 this gives HISTORY_S_id4_region1.
		return "HISTORY_" + history.getLogicParent().getName() + "_id" + history.getLogicParent().getId() + "_region" + history.getRegionNumber();
	}

	public static State logicFirstCommonParent(ModelComponent l1, ModelComponent l2) {
		// A component compared with itself has no common parent, so null is returned.
		if (l1 == l2)
			return null;
		// If l2 is an ancestor of l1, the result is l2 itself rather than its parent; the next
		// loop covers the reverse case.
		for (State parent = l1.getLogicParent(); parent != null; parent = parent.getLogicParent()) {
			if (parent == l2)
				return parent;
		}
		for (State parent = l2.getLogicParent(); parent != null; parent = parent.getLogicParent()) {
			if (parent == l1)
				return parent;
		}
		// Scanning l1's ancestors nearest first and returning the first one also found on l2's
		// chain gives the closest shared ancestor; null means the chains never meet.
		for (State parent = l1.getLogicParent(); parent != null; parent = parent.getLogicParent()) {
			for (State parent1 = l2.getLogicParent(); parent1 != null; parent1 = parent1.getLogicParent()) {
				if (parent == parent1)
					return parent;
			}
		}
		return null;
	}
}
