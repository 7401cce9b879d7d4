package persistence;

/**
 * A named leaf value of a {@link ComplexItem}; it is immutable.
 */
public class AtomicItem<T> implements AtomicPersistedItem {

	private final String	name;
	private final T			value;

	public AtomicItem(String name, T value) {
		this.name = name;
		this.value = value;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public T getValue() {
		return value;
	}
}
