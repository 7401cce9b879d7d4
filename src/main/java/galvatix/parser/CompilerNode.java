package galvatix.parser;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Node of a parse tree: each node has a type (ELSE by default), an optional terminal symbol and
 * ordered children.
 */
public class CompilerNode {

	/**
	 * a compiler node that discards all children and returns itself as new node;
	 * used for parsing only.
	 */
	public static final CompilerNode PARSE_ONLY = new CompilerNode() {

		@Override
		public void addNode(final CompilerNode node) {
			// does nothing
		}

		@Override
		public CompilerNode newNode() {
			// Returning itself means every child the parser asks for is this one shared node, so
			// the type and terminal writes made while parsing all land on this instance.
			return this;
		}

		@Override
		public CompilerNode newNode(final String s) {
			return this;
		}
	};

	public enum Type {
		NOT, FLOAT, INTEGER, CHAR, FUNC, BOP, COMPARE, EQ, NULL, VAR, ASSIGN, ELSE, TRIGGER, EXP, CONDITION, PROC, AOP, BOOL, ACTIVITY, STRING
	}

	/**
	 * the type of the compiler node.
	 */
	public Type type;
	public String terminal;

	private final ArrayList<CompilerNode> NODES;

	/**
	 * generates a new compilerNode with terminal symbol.
	 *
	 * @param terminal
	 */
	private CompilerNode(final String terminal) {
		NODES = new ArrayList<>();
		this.terminal = terminal;
		this.type = Type.ELSE;
	}

	/**
	 * generates a new compilerNode.
	 */
	public CompilerNode() {
		this(null);
	}

	/**
	 * creates a new compiler node.
	 *
	 * @return the new compiler node.
	 */
	public CompilerNode newNode() {
		return new CompilerNode();
	}

	/**
	 * creates a new compiler node with terminal symbol.
	 *
	 * @param s The terminal symbol of this node.
	 * @return the new compiler node.
	 */
	public CompilerNode newNode(final String s) {
		return new CompilerNode(s);
	}

	/**
	 * add a compiler node to the list of children.
	 *
	 * @param node the node to add.
	 */
	public void addNode(final CompilerNode node) {
		NODES.add(node);
	}

	public boolean isEmpty() {
		// The constructors set type to ELSE, so a node counts as empty only after its type is set
		// to null.
		return (terminal == null || terminal.isEmpty()) && NODES.isEmpty() && type == null;
	}

	public CompilerNode getNode(final Type t) {
		for (final CompilerNode n : NODES) {
			// Returns the first child of that type, or null if there is none.
			if (n.type == t) {
				return n;
			}
		}
		return null;
	}

	public CompilerNode getNode(final int i) {
		// Any out-of-range index, negative included, yields null instead of throwing.
		try {
			return NODES.get(i);
		} catch (final IndexOutOfBoundsException e) {
			return null;
		}
	}

	public Collection<CompilerNode> getNodes() {
		// This is the live child list, so changes made through it change this node.
		return NODES;
	}
}
