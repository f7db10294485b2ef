/*
 * Holds the logger level and output stream for a connection, defaulting to LoggerLevel.DEFAULT and
 * System.out, and builds an SshLogger from whatever values are current.
 */
package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.transport.SshLogger;
import com.elrorio.util.Ensure;
import com.elrorio.util.LoggerLevel;

import java.io.PrintStream;

public class ConnectionConfiguration {

  /**
   * Volatile, so a value set on one thread is seen by createLogger on another; both setters reject
   * null, so neither field is ever null.
   */
  private volatile LoggerLevel loggerLevel = LoggerLevel.DEFAULT;
  private volatile PrintStream loggerStream = System.out;

  public LoggerLevel getLoggerLevel() {
    return loggerLevel;
  }

  public void setLoggerLevel(LoggerLevel loggerLevel) {
    Ensure.isNotNull(loggerLevel);
    this.loggerLevel = loggerLevel;
  }

  public PrintStream getLoggerStream() {
    return loggerStream;
  }

  public void setLoggerStream(PrintStream loggerStream) {
    Ensure.isNotNull(loggerStream);
    this.loggerStream = loggerStream;
  }

  /**
   * Each call builds a new logger, so later setter changes don't reach loggers already made.
   */
  public SshLogger createLogger() {
    return new SshLogger(loggerLevel, loggerStream);
  }

}
