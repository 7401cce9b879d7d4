/*
 * Checked exception signalling that source text could not be parsed.
 */
package persistence;

public class ParseException extends Exception {

	public ParseException(String string) {
		super(string);
	}

}
