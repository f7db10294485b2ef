/*
 * Base of SFTP messages: each subclass passes itself to a handler of its type parameter through
 * accept, and a static flags array is shared by all messages.
 */
package com.elrorio.inet.sftp.protocol.messages;

import com.elrorio.util.messaging.handling.MessageContext;

public abstract class Message<H extends Message$HandlerBase> {
  private static int[] flags;

  public static void setFlags(int[] f) {
    flags = f;
  }

  public static int[] getFlags() {
    return flags;
  }



  static {
    if (getFlags() != null) {
      setFlags(new int[1]);
    }
  }
  public abstract void accept(H handler, MessageContext<Message> context);
}
