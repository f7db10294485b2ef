/*
 * Encodes and decodes fatal-error messages for the SCP stream. storeMessage writes the one-byte
 * code, then the message text, then a line end, and restoreMessage reads one text line back into a
 * FatalErrorMessage. The message class name and the charset name are set once in the static
 * initializer. The message class is resolved on first use and cached in a static field.
 */
package com.elrorio.inet.scp.assemblers;

import com.elrorio.inet.scp.messages.FatalErrorMessage;
import com.elrorio.inet.scp.messages.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FatalErrorMessageAssembler extends MessageAssembler {

  private static final byte messageCode = 2;

  static Class messageClass;

  private static final String messageClassName;
  private static final String charsetName;

  static {
    messageClassName = decode("");
    charsetName = decode("");
  }

  public FatalErrorMessageAssembler() {
  }

  public byte getMessageCode() {
    return messageCode;
  }

  public Class getMessageClass() {
    Class result = messageClass;
    // The class is loaded and cached only when the cache is empty and flag is zero; otherwise the
    // cached value is returned, which may still be null.
    if (flag == 0 && result == null) {
      result = loadClass(messageClassName);
      messageClass = result;
    }
    return result;
  }

  public Message restoreMessage(InputStream input) throws IOException {
    return new FatalErrorMessage(readMessageLine(input));
  }

  public void storeMessage(Message message, OutputStream output) throws IOException {
    assertSupported(message);
    byte[] bytes = ((FatalErrorMessage)message).getMessage().getBytes(charsetName);
    // The two extra slots hold the leading code and the trailing EOL, so a message that encodes to
    // "ab" gives the four-byte buffer 2, 'a', 'b', 10.
    byte[] buffer = new byte[bytes.length + 2];
    buffer[0] = messageCode;
    System.arraycopy(bytes, 0, buffer, 1, bytes.length);
    buffer[buffer.length - 1] = EOL;
    output.write(buffer);
  }

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
      // The checked exception is rethrown as an unchecked error with the original kept as its
      // cause, so getMessageClass needs no throws clause.
      throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
    }
  }

  // Strings are kept XOR-masked with a five-value key.
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 47;
          break;
        case 1:
          key = 35;
          break;
        case 2:
          key = 122;
          break;
        case 3:
          key = 32;
          break;
        default:
          key = 87;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
