/*
 * Shared string pieces for the generated C++ code: indentation, keywords, file and class names,
 * and the prefixes that build member, handler and folder names.
 */
package code.cpp;

public class CppConstants {
    public static final String INDENT = "   ";
    public static final String BASE = "base";
    public static final String STATE = "State";
    public static final String JOIN_VAR = "join_";
    public static final String VIRTUAL_VOID = "virtual void";
    public static final String INCLUDE = "#include";
    public static final String HANDLER_PREFIX = "EVENT_";
    /**
     * Put in front of each logic parent's valid name to build the nested include folders, for
     * example CHILD_a/CHILD_b/.
     */
    public static final String CHILD_PREFIX = "CHILD_";
    public static final String FUNCTION_PREFIX = "FUNCTION_";
    public static final String ACTIVITY_PREFIX = "ACTIVITY_";
    public static final String VAR_PREFIX = "VAR_";
    public static final String HISTORY = "history";
    /**
     * Joined with HEADER this gives StateDeclarations.h; uppercased, it also gives the
     * STATEDECLARATIONS include guard.
     */
    public static final String INCLUDE_HEADER = "StateDeclarations";
    public static final String HEADER = ".h";
    public static final String TIMER = "TIMER_";
    public static final String VARIABLE_CONTAINER = "VariableContainer";
    public static final String ACTION_CONTAINER = "EffectContainer";
    public static final String HISTORY_CONTAINER = "HistoryContainer";
}
