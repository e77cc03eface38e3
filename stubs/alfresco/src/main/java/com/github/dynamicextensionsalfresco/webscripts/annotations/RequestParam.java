// Stands in for the annotated web script framework's @RequestParam: the argument is the request
// parameter of the parameter's name, or the default value when absent.
package com.github.dynamicextensionsalfresco.webscripts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface RequestParam {

	/** Used when the parameter is absent; "" for none. */
	String defaultValue() default "";

	/** An absent required parameter without default answers 400. */
	boolean required() default true;
}
