/*
 * Converts enum constants to and from text by constant name: format returns name(), and parse
 * looks the name up in the enum class given at construction.
 */
package com.elrorio.util;

@Marker
public class ConfigurationProperties$EnumFormat<E extends Enum> implements ConfigurationProperties$Format<E> {

   private final Class<E> enumClass;

   public ConfigurationProperties$EnumFormat(Class<E> enumClass) {
      NullCheck.check(enumClass);
      this.enumClass = enumClass;
   }

   @Override
   public String format(E value) {
      return value.name();
   }

   @Override
   public E parse(String value) throws Exception {
      return (E) Enum.valueOf(this.enumClass, value);
   }
}
