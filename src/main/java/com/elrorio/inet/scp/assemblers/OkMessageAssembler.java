/*
 * Handles the OK acknowledgement, which has no body. storeMessage writes a lone zero byte, and
 * restoreMessage returns a shared OkMessage without reading the stream. The class name is set in
 * the static initializer, and the class is resolved lazily into a static cache.
 */
package com.elrorio.inet.scp.assemblers;

import com.elrorio.inet.scp.messages.Message;
import com.elrorio.inet.scp.messages.OkMessage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class OkMessageAssembler extends MessageAssembler {

  private static final byte messageCode = 0;
  private static final OkMessage okMessage;
      static Class messageClass;
  private static final String messageClassName;

  static {
    messageClassName = decode("");
    // Only this one instance is built, and every restoreMessage call hands it out, so all callers
    // share the same object.
    okMessage = new OkMessage();
  }

  public OkMessageAssembler() {
  }

  public byte getMessageCode() {
    return messageCode;
  }

  public Class getMessageClass() {
    Class result = messageClass;
    if (flag == 0 && result == null) {
      result = loadClass(messageClassName);
      messageClass = result;
    }
    return result;
  }

  /**
   * Nothing is read, so the stream position stays where it was.
   */
  public Message restoreMessage(InputStream input) {
    return okMessage;
  }

  public void storeMessage(Message message, OutputStream output) throws IOException {
    assertSupported(message);
    // This single zero byte equals messageCode and makes up the whole message.
    output.write(0);
  }

  static Class loadClass(String name) {
    try {
      return Class.forName(name);
    }
    catch (ClassNotFoundException e) {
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
          key = 105;
          break;
        case 1:
          key = 62;
          break;
        case 2:
          key = 62;
          break;
        case 3:
          key = 53;
          break;
        default:
          key = 97;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
