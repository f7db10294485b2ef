/*
 * Converts time messages between millisecond values and a text line of whole seconds. storeMessage
 * writes 'T', the modification time, a zero, the access time and a zero, separated by spaces and
 * ending in a newline. restoreMessage reads a line, takes the first and third fields as seconds
 * and scales them back to milliseconds. Seconds are written using integer division, so sub-second
 * precision is lost on a round trip.
 */
package com.elrorio.inet.scp.assemblers;

import com.elrorio.inet.scp.messages.Message;
import com.elrorio.inet.scp.messages.TimeMessage;
import com.elrorio.util.Checks;
import com.elrorio.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class TimeMessageAssembler extends MessageAssembler {
  private static final byte messageCode = 84;

  private static final int millisPerSecond = 1000;

  static Class messageClass;

  private static final String charsetName;
  private static final String messageClassName;

  static {
    charsetName = decode("");
    messageClassName = decode("");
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
    String parts[] = StringUtil.split(messageString, " ", false);
    // The second and fourth fields are the zeros written by storeMessage and are ignored, so "1 0
    // 2 0" gives 1000 and 2000 ms. A non-numeric field throws NumberFormatException.
    return new TimeMessage(Long.parseLong(parts[0]) * millisPerSecond, Long.parseLong(parts[2]) * millisPerSecond);
  }

  public void storeMessage(Message message, OutputStream output) throws IOException {
      int flagValue = flag;
      assertSupported(message);

      StringBuffer sb= new StringBuffer();
      // 'T' has character code 84, the same value as messageCode.
      sb.append('T');
      // Integer division truncates, so 1500 ms is written as 1 and restored as 1000.
      sb.append(((TimeMessage)message).getModificationTime() / millisPerSecond);
      sb.append(" ");
      sb.append(0);
      sb.append(" ");
      sb.append(((TimeMessage)message).getAccessTime() / millisPerSecond);
      sb.append(" ");
      sb.append(0);
      sb.append('\n');
      output.write(sb.toString().getBytes(charsetName));
      if (flagValue != 0) {
        Checks.flag = !Checks.flag;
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
          key = 44;
          break;
        case 1:
          key = 45;
          break;
        case 2:
          key = 8;
          break;
        case 3:
          key = 35;
          break;
        default:
          key = 80;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

}
