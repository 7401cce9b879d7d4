/*
 * Interface for components that report a type name, as Decision does with its TYPE string.
 */
package galvatix.properties;

public interface PropertyComponent {

	String getTypeName();
	
}
