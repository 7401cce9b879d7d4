package persistence;

import java.util.Collection;

/**
 * A named tree node holding leaf values and nested nodes.
 */
public interface ComplexPersistedItem extends PersistedItem {

	Collection<AtomicPersistedItem> getAtomicItems();

	/**
	 * <b>ATTENTION:</b> This collection can never contain this item itself.
	 */
	Collection<ComplexPersistedItem> getPersistedItems();

}
