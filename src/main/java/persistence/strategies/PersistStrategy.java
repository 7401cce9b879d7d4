package persistence.strategies;

import persistence.ComplexPersistedItem;

/**
 * Turns an item tree into text; writing it anywhere is left to the caller.
 */
public interface PersistStrategy {

	/**
	 * @param persistable
	 *            the item to persist
	 * @return the content string for successive save
	 */
	public String persist(ComplexPersistedItem persistable);

}
