/*
 * Persistable object carrying a numeric identifier that can be read and reassigned.
 */
package persistence;

public interface Identifiable extends Persistable {

	long getId();

	void setId(long id);

}
