/*
 * Mutable tree node for persistence holding a name, named atomic values and nested complex items
 * in insertion order. Its getters hand out the live internal lists.
 */
package persistence;

import java.util.ArrayList;
import java.util.Collection;

public class ComplexItem implements ComplexPersistedItem {

	public String					name					= null;
	private ArrayList<AtomicPersistedItem>	atomicItems		= new ArrayList<>();
	private ArrayList<ComplexPersistedItem>	persistedItems	= new ArrayList<>();

	public final AtomicItem addItem(String name, Object value) {
		AtomicItem ai = new AtomicItem<>(name, value);
		atomicItems.add(ai);
		return ai;
	}

	/**
	 * Creates an empty child that is already attached, for the caller to fill.
	 */
	public final ComplexItem addPersistableItem() {
		ComplexItem pi = new ComplexItem();
		persistedItems.add(pi);
		return pi;
	}

	public final void addPersistableItem(ComplexPersistedItem item) {
		// Only a direct self-add is refused, with a message on standard error; any other item is
		// appended as given.
		if (item == this) {
			System.err.println("tried to add item to itself");
		} else {
			persistedItems.add(item);
		}
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Collection<AtomicPersistedItem> getAtomicItems() {
		return atomicItems;
	}

	@Override
	public Collection<ComplexPersistedItem> getPersistedItems() {
		return persistedItems;
	}
}
