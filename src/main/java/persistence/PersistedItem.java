/*
 * Package-private base type that gives every persisted item a name.
 */
package persistence;

interface PersistedItem {

	String getName();

}
