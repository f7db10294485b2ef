/*
 * Empty class whose only use is as the parameter type of the exception's package-private
 * constructor.
 */
package com.elrorio.inet.ssh.protocol.v2.transport;

class TransportConnection$1 {}
