/*
 * Method annotation, visible at runtime and inherited, that gives a getter a display name and an
 * optional description; Decision marks getName with it.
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
public @interface Readable {

	String name();
	
	/**
	 * Defaults to the empty string when omitted.
	 */
	String description() default "";
	
}
