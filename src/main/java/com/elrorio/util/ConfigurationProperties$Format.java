/*
 * Two-way conversion between a typed value and its stored string form.
 */
package com.elrorio.util;

@Marker
public interface ConfigurationProperties$Format<T> {

   String format(T value);

   T parse(String value) throws Exception;
}
