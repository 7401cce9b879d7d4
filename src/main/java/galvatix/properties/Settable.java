/*
 * Method annotation, visible at runtime and inherited, that tags a method with a name; unlike
 * Readable it has no description.
 */
package galvatix.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(value=RetentionPolicy.RUNTIME)
@Inherited
public @interface Settable {

	String name();
	
}
