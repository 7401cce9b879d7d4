package persistence;

/**
 * An interface to define all classes that are able to store string-like information of themselves for further use, e.g. saving them into files.
 * 
 */
public interface Persistable {

	/**
	 * Returns an item tree that a PersistStrategy turns into text.
	 */
	public ComplexPersistedItem persist();

}
