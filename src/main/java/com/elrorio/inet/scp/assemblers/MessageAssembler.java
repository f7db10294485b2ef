/*
 * Base class for the per-message assemblers, each of which pairs a one-byte code with a message
 * class and reads or writes that message on a stream. It supplies the shared line reader and the
 * class check that subclasses call before writing. It also holds the static flag that the
 * subclasses read.
 */
package com.elrorio.inet.scp.assemblers;

import com.elrorio.inet.scp.messages.Message;
import com.elrorio.util.Checks;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class MessageAssembler {

  protected static final String SP = " ";
  protected static final String ENCODING;
  /**
   * This is the line terminator that readMessageLine stops at and that FatalErrorMessageAssembler
   * appends.
   */
  protected static final char EOL = 10;

  private static final String unsupportedMessageText;

  public MessageAssembler()
  {
  }

  public abstract byte getMessageCode();

  public abstract Class getMessageClass();

  public abstract Message restoreMessage(InputStream is) throws IOException;

  public abstract void storeMessage(Message message, OutputStream os) throws IOException;

  protected String readMessageLine(InputStream is) throws IOException {
    int flagValue = flag;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int b;
    // Reading stops at EOL (byte 10) or at end of stream. The EOL byte is consumed but not stored,
    // and a stream that is already exhausted gives an empty string.
    while ((b = is.read()) > -1 && b != EOL) {
      baos.write(b);
      if (flagValue != 0) {
        break;
      }
    }
    return new String(baos.toByteArray(), ENCODING);
  }

  protected void assertSupported(Message message) {
    // A null message fails here with a NullPointerException from getClass.
    Checks.checkType(message.getClass(), getMessageClass(), unsupportedMessageText);
  }

  // Strings are kept XOR-masked with a five-value key.
  private static String decode(String masked) {
    char[] chars = masked.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 92;
          break;
        case 1:
          key = 82;
          break;
        case 2:
          key = 4;
          break;
        case 3:
          key = 10;
          break;
        default:
          key = 105;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  static  {
    unsupportedMessageText = decode("");
    ENCODING = decode("");
  }

  public static int flag;
}
