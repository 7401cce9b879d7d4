/*
 * Backtracking recursive-descent parser for boolean conditions, entered through E. Each method
 * tries one grammar alternative on a string; on success it writes type and terminal into the given
 * node or adds children made with newNode and returns true, otherwise it returns false and the
 * caller tries its next alternative. Operators are found by scanning for their characters and
 * taking a position where both sides parse. Parenthesised text becomes an extra child level.
 * Because children come from newNode, passing CompilerNode.PARSE_ONLY checks syntax without
 * building a tree.
 */
package galvatix.parser;

import galvatix.Language;
import galvatix.text.Textfield;

/**
 * parser for logic expressions like ((a>b) | !(c==true)).
 */
public class LogicParser {
	/**
	 * Holds the message from the latest name rejected by VAR since E was last entered.
	 */
	private String lastError;

	/**
	 * creates a new logicParser.
	 */
	public LogicParser() {
		// Starting empty lets callers test getLastError with isEmpty before any parse.
		lastError = "";
	}

	// ______________ public _________________________________________________
	/**
	 * get the last error. empty if no error occured for last parsing of condition
	 * or action.
	 *
	 * @return the error
	 */
	public String getLastError() {
		return lastError;
	}

	/**
	 *
	 * Parses the condition or action. if the parsing was successful, then it is
	 * added as a child to current node in the tree
	 *
	 * @param s String that should be parsed.
	 * @param t Where to add the syntax tree of expression
	 */
	public boolean E(final String s, final CompilerNode t) {
		// Cleared on every entry, including recursive ones, so messages from earlier branches are
		// dropped.
		lastError = "";
		final String condition = Textfield.cutEndStart(s);
		final CompilerNode node = t.newNode();
		// "(a) & (b)" starts and ends with parentheses, but its inner text "a) & (b" fails, so it
		// falls through to BO.
		if (condition.startsWith("(") && condition.endsWith(")")
				&& E(condition.substring(1, condition.length() - 1), node)) {
			t.addNode(node);
			return true;
		} else if (BO(condition, t) || CBV(condition, t)) {
			return true;
		}
		return false;
	}

	// ______________ private _________________________________________________
	/**
	 * B_O=FN | B_C | (~|!)N | N(|A_C(&|\|)N | N(&|\|)A_C | N(&|\|)B_O
	 *
	 * @param statement
	 * @param node
	 */
	boolean BO(final String statement, final CompilerNode n) {
		final String condition = Textfield.cutEndStart(statement);
		final CompilerNode node = n.newNode();
		if (condition.isEmpty()) {
			return false;
		} else if (FN(condition, n) || BC(condition, n)) {
			return true;
		}
		String substring = "";
		CompilerNode second = n.newNode();
		// Splits at the first '|' whose two sides both parse as E; every '|' is tried before any
		// '&', so "a&b|c" splits into "a&b" and "c", and "a|b&c" into "a" and "b&c".
		for (int i = 0; i < condition.length(); i++) {
			final char c = condition.charAt(i);
			if (c == '|') {
				if (E(substring, node) && E(condition.substring(i + 1), second)) {
					n.addNode(node);
					n.terminal = c + "";
					n.type = CompilerNode.Type.BOP;
					n.addNode(second);
					return true;
				}
			}
			substring += c;
		}
		substring = "";
		for (int i = 0; i < condition.length(); i++) {
			final char c = condition.charAt(i);
			if (c == '&') {
				if (E(substring, node) && E(condition.substring(i + 1), second)) {
					n.addNode(node);
					n.terminal = c + "";
					n.type = CompilerNode.Type.BOP;
					n.addNode(second);
					return true;
				}
			}
			substring += c;
		}
		// Reached only when no '|' or '&' split parses; the NOT node gets the operand as its
		// single child and no terminal.
		if (condition.startsWith("!") && N(condition.substring(1), node)) {
			n.addNode(node);
			n.type = CompilerNode.Type.NOT;
			return true;
		}
		return false;
	}

	/**
	 * N=(!N | FN | B_C | (E) | AB
	 *
	 * @param statement
	 * @param node
	 * @return
	 */
	boolean N(final String statement, final CompilerNode n) {
		final String condition = Textfield.cutEndStart(statement);
		final CompilerNode node = n.newNode();
		if (condition.isEmpty()) {
			return false;
		} else if (condition.startsWith("(") && condition.endsWith(")")
				&& E(condition.substring(1, condition.length() - 1), node)) {
			n.addNode(node);
			return true;
		} else if (condition.startsWith("!") && N(condition.substring(1), node)) {
			n.addNode(node);
			n.type = CompilerNode.Type.NOT;
			return true;
		} else {
			return FN(condition, n) || BC(condition, n);
		}
	}

	/**
	 * Computational Bool Value C_B_V=B_V <->B_V| (C_B_V)|B_C
	 *
	 * @param statement
	 * @param node
	 */
	boolean CBV(final String statement, final CompilerNode n) {
		final String condition = Textfield.cutEndStart(statement);
		final CompilerNode node = n.newNode();
		if (condition.isEmpty()) {
			return false;
		} else if (condition.startsWith("(") && condition.endsWith(")")
				&& CBV(condition.substring(1, condition.length() - 1), node)) {
			n.addNode(node);
			return true;
		}
		CompilerNode second = n.newNode();
		String substring = "";
		// Splits at the first operator position whose two sides parse; a failed '<', '>' or '!' is
		// appended alone, so the '=' after it is scanned next as a plain '=' with that character
		// on its left.
		for (int i = 0; i < condition.length(); i++) {
			final char c = condition.charAt(i);
			// term===term|term<term|term<=term | term is any computable char, int bool,
			// string.
			//
			if (c == '<' || c == '>') {
				// For "a<=3" the left side is "a", the right side starts two past i as "3", and
				// the terminal is "<=".
				if (i < condition.length() - 1 && condition.charAt(i + 1) == '=') {
					if (B(substring, node) && B(condition.substring(i + 2), second)) {
						n.terminal = c + "=";
						n.type = CompilerNode.Type.COMPARE;
						n.addNode(node);
						n.addNode(second);
						return true;
					} else {
						substring += c;
					}
				} else {
					// Ordering operators accept only B operands: numbers, chars, arithmetic, names
					// or calls.
					if (B(substring, node) && B(condition.substring(i + 1), second)) {
						n.terminal = c + "";
						n.type = CompilerNode.Type.COMPARE;
						n.addNode(node);
						n.addNode(second);
						return true;
					} else {
						substring += c;
					}
				}
			} else if (c == '=') {
				final String expression = condition.substring(i + 1);
				// Pairs are tried in order numeric, boolean, then string/null/name/call, and both
				// sides must succeed in the same pair; "x = 3" gives a COMPARE with a VAR and an
				// INTEGER child.
				if ((B(substring, node) && B(expression, second))
						|| (AB(substring, node) && AB(expression, second))
						|| (C(substring, node) && C(expression, second))) {
					n.terminal = c + "";
					n.type = CompilerNode.Type.COMPARE;
					n.addNode(node);
					n.addNode(second);
					return true;
				} else {
					substring += c;
				}
			} else if (c == '!') {
				// '!' counts only when followed by '='; the right side starts after both
				// characters.
				if (i < condition.length() - 1 && condition.charAt(i + 1) == '=') {
					final String expression = condition.substring(i + 2);
					if ((B(substring, node) && B(expression, second))
							|| (AB(substring, node) && AB(expression, second))
							|| (C(substring, node) && C(expression, second))) {
						n.terminal = c + "=";
						n.type = CompilerNode.Type.COMPARE;
						n.addNode(node);
						n.addNode(second);
						return true;
					} else {
						substring += c;
					}
				} else {
					substring += c;
				}
			} else {
				substring += c;
			}
		}
		return false;
	}

	/**
	 * Parses a numeric or char term, unwrapping parentheses into a child, else falling back to a
	 * name, call or arithmetic.
	 */
	boolean B(final String statement, final CompilerNode n) {
		final String condition = Textfield.cutEndStart(statement);
		if (condition.isEmpty()) {
			return false;
		} else if (condition.startsWith("(") && condition.endsWith(")")) {
			final CompilerNode node = n.newNode();
			if (B(condition.substring(1, condition.length() - 1), node)) {
				n.addNode(node);
				return true;
			} else {
				return false;
			}
		} else if (condition.matches("\\ *(\\+|-){0,1}\\ *(0|([1-9][0-9]*))\\ *")) {
			// INTEGER
			n.terminal = deleteSpace(condition);
			// Integers allow one sign and no leading zeros, so "007" is rejected; "- 12" is stored
			// as "-12".
			n.type = CompilerNode.Type.INTEGER;
			return true;
		} else if (condition.matches("\\ *(\\+|-){0,1}\\ *([0-9]+\\.[0-9]+)\\ *")) {
			// DOUBLE
			n.terminal = deleteSpace(condition);
			// Decimals need digits on both sides of the point: "1.5" matches, ".5" and "1." do
			// not.
			n.type = CompilerNode.Type.FLOAT;
			return true;
		} else if (condition.matches("\\ *(('[^']')|('\\\\''))\\ *")) {
			// CHAR
			n.terminal = deleteSpace(condition);
			// One non-quote character or an escaped quote between single quotes.
			n.type = CompilerNode.Type.CHAR;
			return true;
		} else {
			// FN runs before AR, so a plain name never reaches the arithmetic split.
			return FN(condition, n) || AR(condition, n);
		}
	}

	private boolean C(final String statement, final CompilerNode n) {
		final String condition = Textfield.cutEndStart(statement);
		if (condition.isEmpty()) {
			return false;
		} else if (condition.startsWith("(") && condition.endsWith(")")) {
			final CompilerNode node = n.newNode();
			if (C(condition.substring(1, condition.length() - 1), node)) {
				n.addNode(node);
				return true;
			} else {
				return false;
			}
		} else if (condition.matches("\\ *\"([^\"]|(\\\\\"))*\"\\ *")) {
			// STRING
			n.terminal = condition;
			// The terminal keeps the surrounding double quotes; escaped quotes inside are allowed.
			n.type = CompilerNode.Type.STRING;
			return true;
		} else {
			// VAR refuses "null", so NULL must claim it.
			return NULL(condition, n) || FN(condition, n);
		}
	}

	private boolean AB(final String statement, final CompilerNode n) {
		final String condition = Textfield.cutEndStart(statement);
		// No empty check here; an empty string fails both BC and VAR.
		if (condition.startsWith("(") && condition.endsWith(")")) {
			final String substring = condition.substring(1, condition.length() - 1);
			final CompilerNode node = n.newNode();
			if (AB(substring, node) || CBV(substring, node)) {
				n.addNode(node);
				return true;
			}
		} else if (condition.startsWith("!")) {
			final CompilerNode node = new CompilerNode();
			if (AB(condition.substring(1), node)) {
				n.addNode(node);
				n.type = CompilerNode.Type.NOT;
				return true;
			}
		} else {
			return BC(condition, n) || FN(condition, n);
		}
		// A parenthesised or negated form whose inner part fails does not retry BC or FN.
		return false;
	}

	private boolean BC(final String statement, final CompilerNode n) {
		if (statement.matches("\\ *(true|false)\\ *")) {
			n.type = CompilerNode.Type.BOOL;
			n.terminal = Textfield.cutEndStart(statement);
			return true;
		}
		return false;
	}

	boolean FN(final String statement, final CompilerNode n) {
		// FUNC goes first because a call's text also begins with a valid name.
		return FUNC(statement, n) || VAR(statement, n);
	}

	// VAR======[_a-zA-Z][_a-zA-Z0-9]*
	public boolean VAR(final String statement, final CompilerNode n) {
		final String var = Textfield.cutEndStart(statement);
		// Refusing true, false and null leaves those words to BC and NULL.
		if (var.matches("[_a-zA-Z][_a-zA-Z0-9]*") && !var.matches("true|false") && !var.matches("null")) {
			n.terminal = var;
			n.type = CompilerNode.Type.VAR;
			return true;
		} else {
			// Each rejected name overwrites lastError, so after a failed parse it names the last
			// candidate tried.
			lastError = Language.getText("notValidName", var);
			return false;
		}
	}

	private boolean NULL(final String statement, final CompilerNode n) {
		if (Textfield.cutEndStart(statement).equals("null")) {
			n.terminal = null;
			n.type = CompilerNode.Type.NULL;
			return true;
		} else {
			return false;
		}
	}

	// f(a,b,c)=[a-zA-Z][a-zA-Z0-9]*\(([a-zA-Z]+((0|([1-9][0-9]*))|(([0-9]+)\.([0-9]+)))(,[a-zA-Z]+((0|([1-9][0-9]*))|(([0-9]+)\.([0-9]+))))*)\)
	public boolean FUNC(final String statement, final CompilerNode n) {
		final String function = Textfield.cutEndStart(statement);
		if (!function.isEmpty() && function.endsWith(")")) {
			// An empty argument list such as "f()" yields a FUNC with no children.
			if (function.matches("[_a-zA-Z][_a-zA-Z0-9]*\\ *\\(\\ *\\)")) {
				n.terminal = function.replaceAll("\\(\\ *\\)", "");
				n.type = CompilerNode.Type.FUNC;
				return true;
			} else {
				int i = 0;
				// function name
				String name = "";
				// Collects the name up to the first '('; VAR validates it and sets VAR, which is
				// then replaced by FUNC.
				while (i < function.length()) {
					if (function.charAt(i) != '(') {
						name = name + function.charAt(i);
					} else {
						if (!VAR(name, n)) {
							return false;
						}
						n.type = CompilerNode.Type.FUNC;
						n.terminal = name;
						break;
					}
					i++;
				}
				// arguments of function
				i++;
				String arg = "";
				while (i < function.length()) {
					final char c = function.charAt(i);
					// A comma splits only when the text so far parses as an argument, so in
					// "f(g(a,b),c)" the first comma stays inside "g(a", the second splits off
					// "g(a,b)", and the final ')' closes "c".
					if (c == ',') {
						final CompilerNode node = n.newNode();
						if (ARG(arg, node)) {
							n.addNode(node);
							arg = "";
						} else {
							arg += c;
						}
					} else if (c == ')') {
						// Only the final ')' ends the list; earlier ones stay in the argument, and
						// an empty last argument as in "f(a,)" fails.
						if (i == function.length() - 1) {
							final CompilerNode node = n.newNode();
							if (ARG(arg, node)) {
								n.addNode(node);
								return true;
							} else {
								return false;
							}
						} else {
							arg += c;
						}
					} else {
						arg += c;
					}
					i++;
				}
				// Reached when the text has no '(', since i then passes the end before the
				// argument loop.
				return false;
			}
		}
		return false;
	}

	boolean ARG(final String s, final CompilerNode n) {
		final String condition = Textfield.cutEndStart(s);
		// Strings, null, names and calls come first, then numeric terms, then full logic
		// expressions.
		return (C(condition, n) || B(condition, n) || E(condition, n));
	}

	boolean AR(final String statement, final CompilerNode n) {
		final String condition = Textfield.cutEndStart(statement);
		if (condition.isEmpty()) {
			return false;
		}
		// INT====term+term | term-term
		// '+' and '-' are split before '*' and '/', so "1+2*3" becomes 1 and 2*3. A leading sign
		// fails as a split because its left side is empty. The last parsable split wins, so
		// "1-2-3" becomes 1-2 and 3.
		for (int i = condition.length() - 1; i >= 0; i--) {
			final char c = condition.charAt(i);
			if (c == '+' || c == '-') {
				final CompilerNode second = n.newNode();
				final CompilerNode first = n.newNode();
				if (B(condition.substring(0, i), first) && B(condition.substring(i + 1), second)) {
					n.addNode(first);
					n.addNode(second);
					n.terminal = c + "";
					n.type = CompilerNode.Type.AOP;
					return true;
				}
			}
		}
		// INT===term*term|term/term
		for (int i = condition.length() - 1; i >= 0; i--) {
			final char c = condition.charAt(i);
			if (c == '*' || c == '/') {
				final CompilerNode second = n.newNode();
				final CompilerNode first = n.newNode();
				if (B(condition.substring(0, i), first) && B(condition.substring(i + 1), second)) {
					n.addNode(first);
					n.addNode(second);
					n.terminal = c + "";
					n.type = CompilerNode.Type.AOP;
					return true;
				}
			}
		}
		return false;
	}

	private static String deleteSpace(final String expression) {
		// Removes only the space character, so "+ 3" becomes "+3" while tabs remain.
		return expression.replaceAll("\\ *", "");
	}
}
