package com.elrorio.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

/**
 * Marks a class that belongs to the public API of the library.
 */
@Documented
@Target(ElementType.TYPE)
public @interface PublicApi {
}
