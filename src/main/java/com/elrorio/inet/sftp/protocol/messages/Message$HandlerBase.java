/*
 * Common parent of handler interfaces, used as Message's handler type bound.
 */
package com.elrorio.inet.sftp.protocol.messages;

public interface Message$HandlerBase {}
