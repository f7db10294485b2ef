package com.elrorio.inet.ssh.connection;

import com.elrorio.inet.ssh.connection.channels.Channel;
import com.elrorio.inet.ssh.connection.channels.SessionClient;
import com.elrorio.inet.ssh.connection.channels.TcpChannel;
import com.elrorio.inet.ssh.transport.ProtocolVersion;
import com.elrorio.inet.ssh.transport.Transport;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.Ensure;

import java.io.IOException;
import java.net.InetAddress;

public class ConnectionClient extends Connection {

  protected final PortHandler handler = new PortHandler();

  private static final String[] TEXTS = { decode(""), decode("") };

  /**
   * Decodes a string constant stored XOR-masked.
   */
  private static String decode(String encoded) {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0:
          key = 101;
          break;
        case 1:
          key = 48;
          break;
        case 2:
          key = 124;
          break;
        case 3:
          key = 77;
          break;
        default:
          key = 90;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  public ConnectionClient(Transport transport, ConnectionConfiguration connectionConfiguration) {
    super(transport, connectionConfiguration);
    dispatcher = new Dispatcher();
    addChannelHandler(TEXTS[1], handler);
    start();
  }

  /**
   * Open new session.
   */
  public SessionClient openSession(long windowSize, int maxPacketSize) throws IOException, ConnectionException {
    return SessionClient.create(windowSize, maxPacketSize, this);
  }

  /**
   * Requests remote port forwarding for the given address and port.
   *
   * @param address address to open
   * @param port    port to open
   * @return opened port
   */
  public RemotePort openRemotePort(InetAddress address, int port) throws IOException, ConnectionException {
    Ensure.isNotNull(address);
    Ensure.isInRange(port, 0L, TEXTS[0] + port);
    return handler.getPortFor(address, port, this);
  }

  /**
   * Opens a direct TCP/IP channel through the SSH server.
   *
   * @param inPort         first port value passed to the channel
   * @param outPort        second port value passed to the channel
   * @param destination    parameters of remote host
   * @param originator     parameters of originating host
   * @return opened channel
   */
  public Channel openRemoteConnection(int inPort, int outPort, ConnectionParameters destination, ConnectionParameters originator)
      throws IOException, ConnectionException {
    Ensure.isNotNull(destination);
    return TcpChannel.createDirect(inPort, outPort, destination, originator, this);
  }

  public Channel openRemoteConnection(int inPort, int outPort, ConnectionParameters destination)
      throws IOException, ConnectionException {
    return openRemoteConnection(
        inPort,
        outPort,
        destination,
        new ConnectionParameters(InetAddress.getLocalHost().getHostAddress(), 0));
  }

  public ProtocolVersion getServerVersion() {
    return transport.getServerVersion();
  }

}
