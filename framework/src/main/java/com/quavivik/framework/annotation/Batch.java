/*
 * Runtime-visible class annotation carrying Spring's @Service as a meta-annotation, so component
 * scanning registers annotated classes as beans.
 */
package com.quavivik.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Service;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Service
public @interface Batch {
}
