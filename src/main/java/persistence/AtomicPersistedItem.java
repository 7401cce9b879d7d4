/*
 * Named leaf of a persisted tree that exposes its stored value.
 */
package persistence;

public interface AtomicPersistedItem extends PersistedItem {

	Object getValue();

}
