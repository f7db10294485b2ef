/*
 * IOException for the connection layer that can carry the exception that caused it.
 */
package com.elrorio.inet.ssh.connection;

import java.io.IOException;

public class ConnectionException extends IOException {

  private Exception reason;

  public ConnectionException() {
    super();
  }

  public ConnectionException(String msg) {
    super(msg);
  }

  /**
   * Takes the message from the cause; getReason returns null for the other constructors.
   */
  public ConnectionException(Exception reason) {
    this(reason.getMessage());
    this.reason = reason;
  }

  public Exception getReason() {
    return reason;
  }
  
}
