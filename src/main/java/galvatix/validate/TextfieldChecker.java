package galvatix.validate;

import galvatix.text.Textfield;

/** A TextfieldChecker may be passed to a Textfield. If there is a change on the Textfield
 * the given TextfieldChecker should be called. It can be accessed with methods for initializing. */
public interface TextfieldChecker {

    /** Should be called by the Textfield to override its normal error.
     *
     * @param field galvatix.text.Textfield which was changed. */
    void checkTextfield(Textfield field);

    /** Textfield should be deleted. This should execute actions and
     * should be called before the Textfield gets deleted.
     *
     * @param field galvatix.text.Textfield which gets deleted afterwards. */
    void deleteTextfield(Textfield field);
}
