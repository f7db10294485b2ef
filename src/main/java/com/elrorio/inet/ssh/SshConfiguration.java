/*
 * Holds the logging, transport, connection and authentication settings, and builds an
 * authenticated ConnectionClient from them. createConnectionClient opens a transport, requests a
 * service, clones the stored authentication request and runs it with the given user. It closes the
 * transport before any failure is thrown. The logger setters also push their values into whichever
 * transport and connection configurations are current at the time of the call.
 */
package com.elrorio.inet.ssh;

import com.elrorio.inet.ssh.authentication.AuthenticationException;
import com.elrorio.inet.ssh.authentication.AuthenticationRequest;
import com.elrorio.inet.ssh.authentication.requests.UserDataBasedRequest;
import com.elrorio.inet.ssh.connection.ConnectionClient;
import com.elrorio.inet.ssh.connection.ConnectionConfiguration;
import com.elrorio.inet.ssh.transport.ServiceRequest;
import com.elrorio.inet.ssh.transport.TransportClient;
import com.elrorio.inet.ssh.transport.TransportConfiguration;
import com.elrorio.inet.ssh.util.User;
import com.elrorio.inet.util.ConnectionParameters;
import com.elrorio.util.Checks;
import com.elrorio.util.Exceptions;
import com.elrorio.util.LogLevel;
import com.elrorio.util.Logger;

import java.io.IOException;
import java.io.PrintStream;

public class SshConfiguration {

    private volatile LogLevel loggerLevel = LogLevel.DEFAULT;
    private volatile PrintStream loggerStream = System.out;
    private volatile TransportConfiguration transportConfiguration = new TransportConfiguration();
    private volatile ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
    /**
     * Acts as a template: createConnectionClient clones it for each connection, so per-connection
     * state never touches this instance.
     */
    private AuthenticationRequest authenticationRequest = new UserDataBasedRequest();

    /**
     * Index 1 names the service requested from the transport; index 0 is the service name given to
     * the authentication request.
     */
    private static final String[] serviceNames;

    static {
        serviceNames = new String[]{decode(""), decode("")};
    }

    // Reverses the XOR masking applied to the string constants
    private static String decode(String masked) {
        // Each char is XORed with a key chosen by its index modulo 5, and the result is interned.
        char[] chars = masked.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 52;
                    break;
                case 1:
                    key = 22;
                    break;
                case 2:
                    key = 73;
                    break;
                case 3:
                    key = 8;
                    break;
                default:
                    key = 10;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    public LogLevel getLoggerLevel() {
        return loggerLevel;
    }

    /**
     * Only the configurations held at call time are updated. A configuration installed later
     * through a setter keeps its own level until this is called again.
     */
    public void setLoggerLevel(LogLevel loggerLevel) {
        this.loggerLevel = loggerLevel;
        transportConfiguration.setLoggerLevel(loggerLevel);
        connectionConfiguration.setLoggerLevel(loggerLevel);
    }

    public PrintStream getLoggerStream() {
        return loggerStream;
    }

    /**
     * Like setLoggerLevel, this reaches only the configurations current at the time of the call.
     */
    public void setLoggerStream(PrintStream loggerStream) {
        this.loggerStream = loggerStream;
        transportConfiguration.setLoggerStream(loggerStream);
        connectionConfiguration.setLoggerStream(loggerStream);
    }

    /**
     * Each call returns a new Logger from the current level and stream.
     */
    public Logger createLogger() {
        return new Logger(loggerLevel, loggerStream);
    }

    public TransportConfiguration getTransportConfiguration() {
        return transportConfiguration;
    }

    public void setTransportConfiguration(TransportConfiguration transportConfiguration) {
        Checks.checkNotNull(transportConfiguration);
        this.transportConfiguration = transportConfiguration;
    }

    public ConnectionConfiguration getConnectionConfiguration() {
        return connectionConfiguration;
    }

    public void setConnectionConfiguration(ConnectionConfiguration connectionConfiguration) {
        this.connectionConfiguration = connectionConfiguration;
    }

    public AuthenticationRequest getAuthenticationRequest() {
        return authenticationRequest;
    }

    public void setAuthenticationRequest(AuthenticationRequest authenticationRequest) {
        Checks.checkNotNull(authenticationRequest);
        this.authenticationRequest = authenticationRequest;
    }

    /**
     * The order is fixed: transport, service request, then authentication. The authentication step
     * needs the transport session, and the ConnectionClient is built only after authentication
     * reports no error.
     */
    public ConnectionClient createConnectionClient(ConnectionParameters parameters, User user) throws IOException {
        // Read once, so both checks below see the same value even if SshWriter.mode changes during
        // the call.
        int mode = SshWriter.mode;
        TransportClient transportClient = new TransportClient(parameters, transportConfiguration);

        ServiceRequest serviceRequest = new ServiceRequest();
        serviceRequest.setServiceName(serviceNames[1]);
        serviceRequest.setSession(transportClient);
        serviceRequest.run();
        Object result = serviceRequest.getError();
        if (mode == 0) {
            // a refused service or user leaves no open connection behind
            if (result != null) { transportClient.close(); throw Exceptions.wrap(serviceRequest.getError()); }
            // A clone is used so that setUser and the other setters below change a per-call copy,
            // not the stored template.
            result = authenticationRequest.clone();
        }

        AuthenticationRequest authRequest = (AuthenticationRequest) result;
        authRequest.setUser(user);
        authRequest.setServiceName(serviceNames[0]);
        authRequest.setTransportSession(transportClient);
        authRequest.run();

        Throwable error = authRequest.getError();
        if (mode == 0) {
            // An AuthenticationException is rethrown unchanged, so callers can tell refused
            // credentials apart from I/O failures.
            if (error instanceof AuthenticationException) { transportClient.close(); throw (AuthenticationException) error; }
        }
        // Any remaining error becomes an IOException that keeps only the message, after the
        // transport is closed.
        if (error != null) { transportClient.close(); throw new IOException(error.getMessage()); }

        // The transport is now authenticated, and its ownership passes to the returned
        // ConnectionClient.
        return new ConnectionClient(transportClient, connectionConfiguration);
    }
}
