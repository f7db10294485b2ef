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
    if (flag == 0 && result == null) {
      result = loadClass(messageClassName);
      messageClass = result;
    }
    return result;
  }

  public Message restoreMessage(InputStream inputstream) throws IOException {
    String s = readMessageLine(inputstream);
    return new FatalErrorMessage(s);
  }

  public void storeMessage(Message message, OutputStream outputstream) throws IOException {
    assertSupported(message);
    byte[] statusMsg = ((FatalErrorMessage)message).getMessage().getBytes(charsetName);
    byte[] bdata = new byte[statusMsg.length + 1 + 1];
    bdata[0] = 2;
    System.arraycopy(statusMsg, 0, bdata, 1, statusMsg.length);
    bdata[bdata.length - 1] = 10;
    outputstream.write(bdata);
  }

  static Class loadClass(String s) {
    try {
      return Class.forName(s);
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
