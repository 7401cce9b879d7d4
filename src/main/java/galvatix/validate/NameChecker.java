package galvatix.validate;

import java.util.HashSet;

import galvatix.Language;
import galvatix.text.Textfield;

 /** Checks Textfields for their names (syntactly and for doubles). */
public class NameChecker implements TextfieldChecker {

    private static final String ERROR_DOUBLE = "nameAlreadyExists";

    final HashSet<Textfield> OBSERVED_NAMEFIELDS = new HashSet<>();

    @Override
    public void checkTextfield(Textfield field) {
        // Every field is rechecked, since one changed name can create or clear a duplicate
        // elsewhere.
        this.OBSERVED_NAMEFIELDS.add(field);
        this.checkAllTextfields();
    }

    private boolean sameText(Textfield field1, Textfield field2) {
        // Exact, case-sensitive text match.
        return field1.getText().equals(field2.getText());
    }

    /** Check all Textfields for doubles. */
    private void checkAllTextfields() {
        for (Textfield f1 : this.OBSERVED_NAMEFIELDS) {
            boolean onError = false;
            // Syntax errors take priority; fields failing syntax still count as duplicates for
            // others.
            if (f1.checkSyntax()) {
                for (Textfield f2 : this.OBSERVED_NAMEFIELDS) {
                    if (f2 == f1) {
                        continue;
                    }
                    if (this.sameText(f2, f1)) {
                        setError(f1, Language.getText(ERROR_DOUBLE));
                        onError = true;
                        break;
                    }
                }
                if (!onError) {
                    f1.setNormal();
                }
            } else {
                setError(f1, f1.getSyntaxChecker().getLastError());
            }
        }
    }

    private static void setError(Textfield f, String error) {
        // Clears the previous state before the new error is set.
        f.setNormal();
        f.setError(error);
    }

    /** Removes the textfield from the OBSERVED_NAMEFIELDS
     * and rechecks the remaining name fields.
     *
     * @param field galvatix.text.Textfield which will get deleted
     *                  from the internal observed list. */
    @Override
    public void deleteTextfield(final Textfield field) {
        this.OBSERVED_NAMEFIELDS.remove(field);
        // Resets the removed field; the recheck lets its former duplicate partner lose the error.
        field.setNormal();
        this.checkAllTextfields();
    }
}
