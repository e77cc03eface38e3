// Stands in for the annotated web script framework's @Uri: the path template ("/a/{var}") and
// method a web script method answers, under /alfresco/s (or /alfresco/service).
package com.github.dynamicextensionsalfresco.webscripts.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Uri {

	String value();

	HttpMethod method() default HttpMethod.GET;

	/** True to have a multipart body parsed into FormData by WebScriptRequest.parseContent. */
	boolean multipartProcessing() default false;
}
