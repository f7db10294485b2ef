/*
 * Converts file-header messages to and from a single text line. storeMessage writes 'C', the mode
 * string, the length and the name, separated by spaces and ending in a newline. restoreMessage
 * reads a line through readMessageLine and rebuilds a FileMessage from its length and name fields.
 * The mode string, class name and charset come from the static initializer at the end of the file,
 * and the message class is cached lazily in a static field.
 */
package com.elrorio.inet.scp.assemblers;

import com.elrorio.inet.scp.messages.FileMessage;
import com.elrorio.inet.scp.messages.Message;
import com.elrorio.util.Checks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileMessageAssembler extends MessageAssembler {

  private static final byte messageCode = 67;
  private static final String modeString;

  static Class messageClass;

  private static final String messageClassName;
  private static final String charsetName;

  public FileMessageAssembler() {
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

  public Message restoreMessage(InputStream input) throws IOException {
    String messageString = readMessageLine(input);
    // The limit of 3 keeps any spaces inside the name, so "m 120 a b.txt" yields length 120 and
    // name "a b.txt". A line with fewer than three fields throws ArrayIndexOutOfBoundsException,
    // and a non-numeric length throws NumberFormatException.
    String parts[] = messageString.split(" ", 3);
    return new FileMessage(parts[2], Long.parseLong(parts[1]));
  }

  public void storeMessage(Message message, OutputStream output) throws IOException {
    int flagValue = flag;
    assertSupported(message);

    StringBuffer sb = new StringBuffer();
    // 'C' has character code 67, the same value as messageCode.
    sb.append('C');
    sb.append(modeString);
    sb.append(" ");
    sb.append(((FileMessage)message).getLength());
    sb.append(" ");
    sb.append(((FileMessage)message).getName());
    sb.append('\n');
    output.write(sb.toString().getBytes(charsetName));

    if (Checks.flag) {
      flagValue++;
      MessageAssembler.flag = flagValue;
    }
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
          key = 106;
          break;
        case 1:
          key = 87;
          break;
        case 2:
          key = 36;
          break;
        case 3:
          key = 118;
          break;
        default:
          key = 46;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static  {
    modeString = decode("");
    messageClassName = decode("");
    charsetName = decode("");
  }
}
