package galvatix.validate;

import java.util.HashSet;

import galvatix.Language;
import galvatix.text.Textfield;

/** Checks the Textfield for the event, guard-condition and action
 * per syntax and for double events. */
public class TransitionChecker implements TextfieldChecker {

    private final HashSet<Textfield> OBSERVED_TEXTFIELDS = new HashSet<>();

    private static final String ERROR_SYNTAX = "erroneousSyntax";
    private static final String EVENT_EQUAL  = "eventHandledDoubly";

    public static final String ENTRY = "entry";
    public static final String EXIT  = "exit";
    public static final String DO    = "do";

    @Override
    public void checkTextfield(final Textfield ACTIONFIELD) {
        this.OBSERVED_TEXTFIELDS.add(ACTIONFIELD);
        // All fields are rechecked, since one change can create or clear a clash in others.
        this.checkAllFields();
    }

    /* checks all observed fields for syntax errors and for
     * events that are handled more than once */
    private void checkAllFields() {
        for (Textfield ac_it : this.OBSERVED_TEXTFIELDS) {
            boolean onError = false;
            if (ac_it.checkSyntax()) {
                for (Textfield ac_it2 : this.OBSERVED_TEXTFIELDS) {
                    if (ac_it2 == ac_it) {
                        continue;
                    }
                    // Only two syntactically valid fields can clash; the message names the other
                    // field's trigger.
                    if (ac_it2.checkSyntax()) {
                        if (!notEqual(ac_it, ac_it2)) {
                            onError = true;
                            ac_it.setError(Language.getText(EVENT_EQUAL,
                                    extractTrigger(ac_it2.getText())));
                            break;
                        }
                    }
                }
                if (!onError) {
                    ac_it.setNormal();
                }
            } else {
                final String ERROR = ac_it.getSyntaxChecker().getLastError();
                // An empty checker error falls back to the generic syntax message.
                ac_it.setError(ERROR.isEmpty() ? Language.getText(ERROR_SYNTAX) : ERROR);
            }
        }
    }

    /** Extracts the condition inside the brakets of the given action.
     * It will only take the first condition inside of the string and
     * extract it.
     *
     * @example
     * "/trigger[0 < b < 10] [c < 12]" =&gt; "0 < b < 10" */
    public static String extractCondition(final String ACTION) {
        String condition = "";

        int i = 0;
        // Without '[' the result is empty; without ']' the rest of the string is taken.
        for (; i < ACTION.length(); ++i) {
            if (ACTION.charAt(i) == '[') {
                ++i;
                break;
            }
        }
        for (int j = i; j < ACTION.length(); ++j) {
            final char C = ACTION.charAt(j);
            if (C == ']') {
                ++j;
                break;
            }
            condition += C;
        }
        return condition;
    }

    /**
     * Returns false on a clash: "e/x" and "e/y" clash, both conditions being empty; "e[a]" and
     * "e[b]" do not.
     */
    private static boolean notEqual(final Textfield ACTION1,
            final Textfield ACTION2) {
        // two fields clash if they have the same trigger (other than "do")
        // and the same condition
        final String TRIGGER = extractTrigger(ACTION1.getText());
        // If the triggers are equal both are "do", so do-actions never clash.
        if (TRIGGER.equals(DO)) {
            return true;
        }
        if (TRIGGER.equals(extractTrigger(ACTION2.getText()))) {
            if (extractCondition(ACTION1.getText()).equals(
                    extractCondition(ACTION2.getText()))) {
                return false; // true error
            }
            return true;
        }
        return true;
    }

    /** The trigger of the action is the string before the guard condition
     * or the action "/", so it can not be parsed otherwise.
     *
     *  @example
     * "serve do action[] do operation" -&gt; "serve"
     * "serve [c]     /activate" -&gt; "serve"*/
    public static String extractTrigger(final String ACTION) {
        String res = "";
        // Text starting with ' ', '/' or '[' gives an empty trigger; text without them is taken
        // whole, e.g. "entry".
        for (int i = 0; i < ACTION.length(); i++) {
            final char C = ACTION.charAt(i);
            if (C == ' ' || C == '/' || C == '[') { // trigger end
                break;
            }

            // continue
            res += C;
        }
        return res;
    }

    @Override
    public void deleteTextfield(final Textfield FIELD_TO_DELETE) {
        // Fields never observed cause no recheck.
        if (this.OBSERVED_TEXTFIELDS.remove(FIELD_TO_DELETE)) {
            this.checkAllFields();
        }
    }
}
