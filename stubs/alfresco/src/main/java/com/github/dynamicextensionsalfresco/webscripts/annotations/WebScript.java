// Stands in for the annotated web script framework's @WebScript: a bean whose @Uri methods the host
// serves.
package com.github.dynamicextensionsalfresco.webscripts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface WebScript {

	String[] families() default {};

	/** The response's content type unless the method sets another. */
	String defaultFormat() default "";
}
