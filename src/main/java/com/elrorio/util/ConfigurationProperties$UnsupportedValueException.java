/*
 * Checked IOException thrown when a required key is missing or its value fails to parse.
 */
package com.elrorio.util;

import java.io.IOException;

@Marker
public class ConfigurationProperties$UnsupportedValueException extends IOException {

   public ConfigurationProperties$UnsupportedValueException(String message) {
      super(message);
   }
}
