/*
 * Client side of a session channel: each method builds one channel request addressed to remoteId
 * and sends it through the ChannelConnection superclass. Requests that carry a wantReply flag
 * (pty-req, env, shell, exec, subsystem, break) then call processRequestResult with that same
 * flag, while window-change and signal return as soon as they are sent. An exit-status request
 * from the peer is stored by handle and read back through exitStatus.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestBreak;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestEnv;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExec;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExitStatus;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestPtyReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestShell;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSignal;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestSubsystem;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestWindowChange;
import com.elrorio.inet.ssh.protocol.v2.messages.TerminalMode;
import com.elrorio.util.net.transport.MessageContext;
import com.elrorio.util.net.transport.Transport;
import com.elrorio.util.net.transport.TransportException;

import java.util.List;

public class SessionChannelConnection extends ChannelConnection implements SshMsgChannelRequestExitStatus.Handler {

    /**
     * Null until the peer's exit-status request arrives; after that it holds the last code
     * reported.
     */
    private Integer exitStatusCode;

    public SessionChannelConnection(Transport<Message> transport, int localId, int remoteId, long localWindow,
                                    int localWindowMinSize, long remoteWindow, int remoteWindowMinSize, boolean active) {
        super(transport, localId, remoteId, localWindow, localWindowMinSize, remoteWindow,
                remoteWindowMinSize, active);
    }

    public void pseudoTerminal(String terminalEnvironmentVariable, int terminalCharactersWidth,
                               int terminalRowsHeight, int terminalPixelsWidth, int terminalPixelsHeight,
                               List<TerminalMode> terminalModes, boolean wantReply) throws TransportException {
        send(new SshMsgChannelRequestPtyReq(remoteId, wantReply, terminalEnvironmentVariable,
                terminalCharactersWidth, terminalRowsHeight, terminalPixelsWidth, terminalPixelsHeight, terminalModes));
        // Runs only after send returns; a TransportException from send skips it.
        processRequestResult(wantReply);
    }

    public void environmentVariable(String name, String value, boolean wantReply) throws TransportException {
        send(new SshMsgChannelRequestEnv(remoteId, wantReply, name, value));
        processRequestResult(wantReply);
    }

    public void shell(boolean wantReply) throws TransportException {
        send(new SshMsgChannelRequestShell(remoteId, wantReply));
        processRequestResult(wantReply);
    }

    public void exec(String command, boolean wantReply) throws TransportException {
        send(new SshMsgChannelRequestExec(remoteId, wantReply, command));
        processRequestResult(wantReply);
    }

    public void subsystem(String name, boolean wantReply) throws TransportException {
        send(new SshMsgChannelRequestSubsystem(remoteId, wantReply, name));
        processRequestResult(wantReply);
    }

    public void windowChange(int terminalCharactersWidth, int terminalRowsHeight, int terminalPixelsWidth,
                             int terminalPixelsHeight) throws TransportException {
        // No wantReply argument and no processRequestResult call, so this returns as soon as send
        // does.
        send(new SshMsgChannelRequestWindowChange(remoteId, terminalCharactersWidth,
                terminalRowsHeight, terminalPixelsWidth, terminalPixelsHeight));
    }

    public void signal(String signal) throws TransportException {
        send(new SshMsgChannelRequestSignal(remoteId, signal));
    }

    public void signal(Signal signal) throws TransportException {
        // Delegates with signal.code, so both overloads send the same kind of request.
        signal(signal.code);
    }

    public void breakSignal(int breakLength, boolean wantReply) throws TransportException {
        // breakLength goes into the request as given; no range check is made here.
        send(new SshMsgChannelRequestBreak(remoteId, wantReply, breakLength));
        processRequestResult(wantReply);
    }

    /**
     * Can return null, so unboxing the result to int before an exit status has arrived throws
     * NullPointerException.
     */
    public Integer exitStatus() {
        return exitStatusCode;
    }

    @Override
    public void handle(SshMsgChannelRequestExitStatus request, MessageContext<Message> context) {
        // Stores the code and sends no reply; a later exit-status overwrites an earlier one.
        exitStatusCode = request.exitStatus;
    }

}
