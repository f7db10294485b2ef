/*
 * Carries an SFTP packet whose code has no registered entry, keeping the code, the request id and
 * the raw remaining bytes so that a handler can still respond to it.
 */
package com.elrorio.inet.sftp.protocol.messages;

import com.elrorio.util.NullCheck;
import com.elrorio.util.messaging.handling.MessageContext;

import java.util.Arrays;

public class UnknownMessage
        extends Message<UnknownMessage$Handler> {

  public final int messageType;
  public final int id;
  /**
   * Holds the bytes that followed the id in the payload; it may be empty when the payload ends
   * right after the id.
   */
  public final byte[] data;

  /**
   * data must be non-null. The shared Message flags are replaced with a new four-element array
   * whenever NullCheck holds no marker.
   */
  public UnknownMessage(int messageType, int id, byte[] data) {
    this.messageType = messageType;
    int[] is = Message.getFlags();
    this.id = id;

    NullCheck.notNull(data);

    this.data = data;
    if (NullCheck.getMarker() == null) {
      setFlags(new int[4]);
    }
  }

  /**
   * The handler's handle method for UnknownMessage is chosen here, so callers can dispatch without
   * knowing the concrete message type.
   */
  @Override
  public void accept(UnknownMessage$Handler handler, MessageContext<Message> context) {
    handler.handle(this, context);
  }

  @Override
  public String toString() {
    int[] flags = getFlags();
    // Arrays.toString prints each byte as a signed number, so 0xff appears as -1.
    String s = strings[1] + messageType + strings[2] + id + strings[0] + Arrays.toString(data) + '}';
    if (flags != null) {
      NullCheck.setMarker("");
    }
    return s;
  }


  private final static String strings[];

  // decodes the string table
  static {
    String[] tmp = new String[3];int tmpIndex = 0;String tmpString = "";
    final int totalLen = tmpString.length();
    char charAt = 7;
    for (int i = -1; true;) {
      i++;
      char[] toCharArray = tmpString.substring(i, i + charAt).toCharArray();
      int len = toCharArray.length;
      char[] chars = toCharArray;
      for (int j = 0, xor = 118; j < len; j++) {
        char c = chars[j];
        char xc;
        switch (j % 7) {
          case 0: xc = '<'; break;
          case 1: xc = '\4'; break;
          case 2: xc = '_'; break;
          case 3: xc = '\26'; break;
          case 4: xc = '\16'; break;
          case 5: xc = '('; break;
          default: xc = '=';
        }
        chars[j] = ((char) (c ^ (xc ^ xor)));
      }
      tmp[tmpIndex++] = new String(chars).intern();
      i += charAt;
      if (i >= totalLen) break;
      charAt = tmpString.charAt(i);
    }
    strings = tmp;
  }
}
