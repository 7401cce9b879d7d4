package galvatix.parser;

import galvatix.Language;
import galvatix.text.Textfield;

/**
 * Parser that can parse a transition string.
 *
 * examples for valid strings: do/jump ev[a&b]/x:=1
 */
public class TransitionParser {

	private final LogicParser LOGIC_PARSER;
	private final TransitionFormatter STYLER;
	private String lastError;

	// a trigger is only added to styler once
	private boolean triggerFound;

	private static final String INVALID_CONDITION_KEY = "invalidCondition";
	private static final String INVALID_ACTION_KEY = "invalidAction";

	/**
	 * Constructor creates a new transition Parser. The formatter is informed about
	 * the triggers, conditions and actions found while parsing. If no formatter is
	 * given, then there will be no formatting.
	 *
	 * @param styler formatter for this parser
	 */
	public TransitionParser(final TransitionFormatter styler) {
		LOGIC_PARSER = new LogicParser();
		triggerFound = false;
		lastError = "";
		if (styler == null) {
			// Without a formatter, the parser reports to a formatter that ignores all calls.
			STYLER = new TransitionFormatter() {

				@Override
				public void addTrigger(final String trigger) {
					// does nothing
				}

				@Override
				public void addCondition(final String condition) {
					// does nothing
				}

				@Override
				public void addAction(final String action) {
					// does nothing
				}
			};
		} else {
			STYLER = styler;
		}
	}

	/**
	 * constructor creates a new transition parser.
	 */
	public TransitionParser() {
		this(null);
	}

	/**
	 * Parses the given string.
	 *
	 * @param statement Transition as String that should be parsed.
	 */
	public boolean TRANSITION(final String statement) {
		// Parsing into PARSE_ONLY only validates the text; no tree is kept.
		return TRANSITION(statement, CompilerNode.PARSE_ONLY);
	}

	/**
	 * Parses the given string.
	 * 
	 * <p>
	 * If the parsing was successful, then it is added as a child to current node in
	 * the tree
	 *
	 * @param s String that should be parsed.
	 * @param n Child where to add the syntax tree of expression.
	 */
	public boolean TRANSITION(final String s, final CompilerNode n) {
		final String statement = Textfield.cutEndStart(s);
		if (statement.isEmpty()) {
			// an empty transition is accepted
			n.terminal = "";
			resetError();
			return true;
		} else {
			final CompilerNode node = n.newNode();
			// Single parts are tried before combinations. Formatter calls happen as each piece is
			// accepted, so pieces from an attempt that later fails can still reach the formatter.
			if (T(statement, node) || C(statement, node) || A(statement, node)) {
				n.addNode(node);
			} else if (TA(statement, n) || TC(statement, n) || CA(statement, n) || TCA(statement, n)) {
				// everything is in the child of n
			} else {
				// error has been set inside methods
				return false;
			}
			// On success, errors recorded by rejected alternatives are cleared.
			resetError();
			return true;
		}
	}

	/**
	 *
	 * T [C] / A
	 *
	 * Parses trigger + cond + action combination
	 *
	 *
	 * @param statement
	 * @param n
	 * @return
	 */
	public boolean TCA(final String statement, final CompilerNode n) {
		// Each '[' is tried as the end of the trigger. "ev[a]/x:=1" gives trigger "ev", and
		// "[a]/x:=1" goes to CA.
		String trigger = "";
		for (int i = 0; i < statement.length(); i++) {
			final char c = statement.charAt(i);
			if (c == '[') {
				final CompilerNode node = n.newNode();
				if (T(trigger, node) && CA(statement.substring(i), n)) {
					n.addNode(node);
					resetError();
					return true;
				}
			}
			trigger += c;
		}
		return false;
	}

	/**
	 * checks if the statement is in the format of TA. if yes, then it formats it.
	 * <br>
	 * Formatting a transition consist of adding all parsed words that are in the
	 * format of "/**" to the transition object. Usually styling the parsed words is
	 * done here.
	 *
	 * <br>
	 * @param s the String of the transition
	 * @param n
	 * @return true if the statement had been of format TA
	 */
	public boolean TA(final String s, final CompilerNode n) {
		String trigger = "";
		final String statement = Textfield.cutEndStart(s);
		// A statement whose trigger is the word "do" takes this branch. Its action must be one
		// identifier, stored as an ACTIVITY under an EXP node.
		if (statement.matches("do\\b.*")) {
			// special rule for do activities
			for (int i = 0; i < statement.length(); i++) {
				final char c = statement.charAt(i);
				if (c == '/') {
					resetError();
					final CompilerNode t = n.newNode();
					final CompilerNode node = n.newNode();
					final String expression = statement.substring(i);
					if (T(trigger, t) && expression.matches("/\\ *([_a-zA-Z][_a-zA-Z0-9]*)")) {
						n.addNode(t);
						node.type = CompilerNode.Type.EXP;
						final CompilerNode activity = node.newNode(Textfield.cutEndStart(expression.substring(1)));
						activity.type = CompilerNode.Type.ACTIVITY;
						n.addNode(node);
						node.addNode(activity);
						STYLER.addAction(expression);
						return true;
					} else {
						setError(Language.getText("invalidActivity"));
					}
				}
				trigger += c;
			}
		} else {
			for (int i = 0; i < statement.length(); i++) {
				final char c = statement.charAt(i);
				if (c == '/') {
					final CompilerNode t = n.newNode();
					final CompilerNode node = n.newNode();
					if (T(trigger, t) && A(statement.substring(i), node)) {
						n.addNode(t);
						n.addNode(node);
						return true;
					}
				}
				trigger += c;
			}
		}
		return false;
	}

	/**
	 * Checks if the statement is in format of TC. If yes, then it formats the
	 * transition.
	 * <br>
	 * Formatting a transition consist of adding all parsed words that are in
	 * condition to the transition object. Usually styling the parsed words is done
	 * here.
	 *
	 * <br>
	 * @param statement the String of the transition
	 * @param n
	 * @return true if the statement had been of format TC
	 */
	private boolean TC(final String statement, final CompilerNode n) {
		String trigger = "";
		for (int i = 0; i < statement.length(); i++) {
			final char c = statement.charAt(i);
			if (c == '[') {
				final CompilerNode t = n.newNode();
				final CompilerNode node = n.newNode();
				// The non-short-circuit & runs C even when the trigger is invalid, so the
				// condition is still parsed and reported. setError keeps the trigger's error.
				if (T(trigger, t) & C(statement.substring(i), node)) {
					n.addNode(t);
					n.addNode(node);
					return true;
				}
			}
			trigger += c;
		}
		return false;
	}

	/**
	 * returns true if statement is an allowed trigger for transitions. TRIGGER ==
	 * [_a-zA-Z0-9]+.
	 *
	 * <br>
	 * @param statement trigger to test
	 * @param n
	 * @return true if trigger valid
	 */
	private boolean T(final String statement, final CompilerNode n) {
		// Unlike variable names, triggers may start with a digit.
		if (statement.matches("\\ *[_a-zA-Z0-9]+\\ *")) {
			n.type = CompilerNode.Type.TRIGGER;
			n.terminal = Textfield.cutEndStart(statement);
			if (!triggerFound) {
				// The formatter receives the untrimmed text, spaces included.
				STYLER.addTrigger(statement);
				triggerFound = true;
			}
			return true;
		} else {
			setError(Language.getText("invalidTrigger", statement.trim()));
			return false;
		}
	}

	private void setError(final String error) {
		// The first error is kept until resetError is called.
		if (lastError.isEmpty()) {
			lastError = error;
		}
	}

	private void resetError() {
		lastError = "";
	}

	/**
	 * True if s is in format LogicParser.E(C).
	 *
	 * <br>
	 * @param s the String that should be checked
	 * @return if parsable
	 */
	public boolean C(final String s, final CompilerNode n) {
		final String statement = Textfield.cutEndStart(s);
		if (statement.startsWith("[") && statement.endsWith("]")) {
			resetError();
			final CompilerNode node = n.newNode();
			if (LOGIC_PARSER.E(statement.substring(1, statement.length() - 1), node)) {
				n.addNode(node);
				n.type = CompilerNode.Type.CONDITION;
				// The untrimmed text is passed, so the formatter's segment lengths match the
				// input.
				STYLER.addCondition(s);
				return true;
			} else {
				setError(Language.getText(INVALID_CONDITION_KEY));
				return false;
			}
		} else {
			setError(Language.getText(INVALID_CONDITION_KEY));
			return false;
		}
	}

	public boolean CA(final String s, final CompilerNode node) {
		String condition = "";
		final String statement = Textfield.cutEndStart(s);
		for (int i = 0; i < statement.length(); i++) {
			final char c = statement.charAt(i);
			// Each '/' is tried as the end of the condition. In "[a/b>1]/x:=1" the first '/'
			// leaves "[a" and fails, and the second one succeeds.
			if (c == '/') {
				final CompilerNode n = node.newNode();
				final CompilerNode a = node.newNode();
				if (C(condition, n) && A(statement.substring(i), a)) {
					node.addNode(n);
					node.addNode(a);
					return true;
				}
			}
			condition += c;
		}
		return false;
	}

	/**
	 * true if statement is a correct action. Action == /EXP. Passes the statement
	 * to the formatter of this parser.
	 *
	 * <br>
	 * @param s    string to parse for action
	 * @param node
	 * @return true if action string is in a valid format
	 */
	public boolean A(final String s, final CompilerNode node) {
		final String statement = Textfield.cutEndStart(s);
		final CompilerNode n = node.newNode();
		if (!statement.startsWith("/")) {
			setError(Language.getText(INVALID_ACTION_KEY));
			return false;
		} else if (EXP(statement.substring(1), n)) {
			node.addNode(n);
			node.type = CompilerNode.Type.EXP;
			STYLER.addAction(s);
			return true;
		} else {
			// Clearing first makes invalidAction replace any error left by the EXP attempts.
			resetError();
			setError(Language.getText(INVALID_ACTION_KEY));
			return false;
		}
	}

	/**
	 * Expression = Exp;Exp | ZUW | LT()
	 *
	 * /u:=a;f(a,b,c)
	 *
	 * @param statement
	 * @return
	 */
	public boolean EXP(final String statement, final CompilerNode n) {
		if (!statement.contains(";")) {
			// one expression
			if (ZUW(statement, n)) {
				return true;
			} else if (LOGIC_PARSER.FUNC(statement, n)) {
				// A call used as a statement gets type PROC in place of FUNC.
				n.type = CompilerNode.Type.PROC;
				return true;
			}
		} else {
			final int length = statement.length();
			// more than one expression
			for (int i = 0; i < length; i++) {
				// The statement is split at the first ';' where both sides parse. "x:=1;f()"
				// becomes an ASSIGN and a PROC.
				if (statement.charAt(i) == ';') {
					final CompilerNode first = n.newNode();
					final CompilerNode second = n.newNode();
					if (EXP(statement.substring(0, i), first) && EXP(statement.substring(i + 1), second)) {
						n.type = CompilerNode.Type.EXP;
						n.addNode(first);
						n.addNode(second);
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * checks if the given expression is of format VAR:=ARGS.
	 *
	 * check is also needed for: a:=a a:=(true | false) u:=1+2+3 a:=x:=b + (1==b)
	 * a:=fu(a,b)
	 *
	 * @param statement the expression to test
	 * @return true if ZUW expression
	 */
	boolean ZUW(final String statement, final CompilerNode n) {
		if (!statement.contains(":=")) {
			return false;
		} else {
			// Built directly, so the assignment keeps real children even when n is PARSE_ONLY.
			final CompilerNode var = new CompilerNode();
			final CompilerNode value = new CompilerNode();
			for (int i = 0; i < statement.length(); i++) {
				// The first ":=" whose left side is a valid name and whose right side is a valid
				// value wins.
				if (statement.charAt(i) == ':' && i + 1 < statement.length() && statement.charAt(i + 1) == '=') {
					final String name = statement.substring(0, i);
					if (LOGIC_PARSER.VAR(name, var)) {
						final String right = statement.substring(i + 2);
						if (ZVAL(right, value)) {
							n.terminal = ":=";
							n.type = CompilerNode.Type.ASSIGN;
							n.addNode(var);
							n.addNode(value);
							return true;
						}
					}
				}
			}
			return false;
		}
	}

	private boolean ZVAL(final String zval, final CompilerNode n) {
		// A string literal is accepted before ARG is tried, with its quotes kept.
		if (zval.matches("\\ *\"([^\"]|(\\\\\"))*\"\\ *")) {
			n.terminal = zval;
			n.type = CompilerNode.Type.STRING;
			return true;
		} else {
			return LOGIC_PARSER.ARG(zval, n);
		}
	}

	/**
	 * returns the last error of this parser or, if there is none, the last error
	 * of the logic parser.
	 *
	 * @return last resolved error.
	 */
	public String getLastError() {
		// This parser's own error takes precedence over the logic parser's.
		return lastError.isEmpty() ? LOGIC_PARSER.getLastError() : lastError;
	}
}
