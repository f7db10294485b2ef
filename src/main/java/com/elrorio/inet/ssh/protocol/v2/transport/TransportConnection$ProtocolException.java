/*
 * Checked exception thrown when a server KEXINIT arrives during a running key exchange; the
 * tag-taking constructor is how other classes reach the private one.
 */
package com.elrorio.inet.ssh.protocol.v2.transport;

class TransportConnection$ProtocolException extends Exception {

	private TransportConnection$ProtocolException() {}

	TransportConnection$ProtocolException(TransportConnection$1 accessTag) {
		this();
	}
}
