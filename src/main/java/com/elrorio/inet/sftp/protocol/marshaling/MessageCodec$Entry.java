/*
 * Pairs one SFTP message code with the codec that reads and writes that message and with the
 * message classes it serves; MessageCodec indexes these entries by code and by class. A static
 * state shared through setState and getState is read by MessageCodec to decide, through getOffset,
 * whether set accepts entries and which path read and write take.
 */
package com.elrorio.inet.sftp.protocol.marshaling;

import com.elrorio.inet.sftp.protocol.messages.Message;
import com.elrorio.util.NullCheck;
import com.elrorio.util.io.Codec;

import java.util.Arrays;

public class MessageCodec$Entry {
  public final int messageCode;
  public final Codec<Message> codec;
  public final Class[] messageClasses;
  /**
   * Shared by all entries and by MessageCodec, which reads it in set, read, write and findEntryFor
   * and advances it after reads.
   */
  private static int state;

  /**
   * Both codec and messageClasses pass NullCheck.notNull before being stored, and the array
   * reference is kept as given, so one entry may serve several classes or none.
   */
  public MessageCodec$Entry(int messageCode, Codec<Message> codec, Class... messageClasses) {
    this.messageCode = messageCode;

    NullCheck.notNull(messageClasses);

    this.messageClasses = messageClasses;

    NullCheck.notNull(codec);

    this.codec = codec;
  }

  @Override
  public String toString() {
    return strings[0] + messageCode + strings[1] + codec + strings[2] + Arrays.toString(messageClasses) + '}';
  }

  private final static String strings[];

  public static void setState(int s) {
    state = s;
  }

  public static int getState() {
    return state;
  }


  /**
   * Returns 24 only while state is 0 and 0 otherwise; a non-zero result makes MessageCodec.set
   * register nothing and makes write set the NullCheck marker.
   */
  public static int getOffset() {
    if (getState() == 0) {
      return 24;
    }
    return 0;
  }

  // decodes the string table
  static {
    String[] tmp = new String[3];int tmpIndex = 0;String tmpString = "";
    final int totalLen = tmpString.length();
    char charAt = 19;
    setState(17);
    for (int i = -1; true;) {
      i++;
      char[] toCharArray = tmpString.substring(i, i + charAt).toCharArray();
      int len = toCharArray.length;
      char[] chars = toCharArray;
      for (int j = 0, xor = 100; j < len; j++) {
        char c = chars[j];
        char xc;
        switch (j % 7) {
          case 0: xc = '\33'; break;
          case 1: xc = '{'; break;
          case 2: xc = '6'; break;
          case 3: xc = '%'; break;
          case 4: xc = '\7'; break;
          case 5: xc = '\r'; break;
          default: xc = 't';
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
