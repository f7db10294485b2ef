/*
 * Keeps the per-session state that the peer sets through channel requests: terminal type, size and
 * modes from pty-req, environment variables from env, and new sizes from window-change. Each
 * handler stores the request's fields first and then calls sendRequestSuccess with the request's
 * wantReply flag, so none of these three requests is refused here. Other code reads the stored
 * values through the getters, may mark the channel occupied, and reports the end of the session
 * with exitStatus. Channel ids, windows and the closed flag come from the Channel superclass.
 */
package com.elrorio.inet.ssh.protocol.v2.connection;

import com.elrorio.inet.ssh.protocol.messages.Message;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestEnv;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestExitStatus;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestPtyReq;
import com.elrorio.inet.ssh.protocol.v2.messages.SshMsgChannelRequestWindowChange;
import com.elrorio.inet.ssh.protocol.v2.messages.TerminalMode;
import com.elrorio.util.net.transport.MessageContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SessionChannel extends Channel implements SshMsgChannelRequestPtyReq.Handler,
        SshMsgChannelRequestEnv.Handler,
        SshMsgChannelRequestWindowChange.Handler {

    /**
     * Label table read only by toString.
     */
    private static final String[] labels;

    static {
        // Fills the ten-slot table from two encoded blocks: the first uses base 47 and a first
        // fragment of 22 chars, the second base 99 and 11 chars, and each char is XORed with the
        // block's base and a key picked by its position modulo 7.
        String[] result = new String[10];
        int count = 0;
        String encoded = "";
        int fragmentEnd = encoded.length();
        char fragmentLength = 22;
        int offset = -1;
        int base = 47;
        boolean secondPart = false;
        while (true) {
            char[] fragment = encoded.substring(++offset, offset + fragmentLength).toCharArray();
            for (int i = 0; i < fragment.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 53;
                        break;
                    case 1:
                        key = 106;
                        break;
                    case 2:
                        key = 18;
                        break;
                    case 3:
                        key = 95;
                        break;
                    case 4:
                        key = 18;
                        break;
                    case 5:
                        key = 42;
                        break;
                    default:
                        key = 23;
                }
                // noinspection ImplicitNumericConversion,NumericCastThatLosesPrecision
                fragment[i] ^= base ^ key;
            }
            result[count++] = new String(fragment).intern();
            if ((offset += fragmentLength) < fragmentEnd) {
                // the next fragment's length is stored in front of it
                fragmentLength = encoded.charAt(offset);
                continue;
            }
            // Stops after the second block; reaching the end of the first block instead resets the
            // cursor and base to read the second.
            if (secondPart) {
                break;
            }
            // the remaining strings come from a second encoded block with another base key
            encoded = "";
            fragmentEnd = encoded.length();
            fragmentLength = 11;
            offset = -1;
            base = 99;
            secondPart = true;
        }
        labels = result;
    }

    /**
     * A ConcurrentHashMap, so puts from handle and reads through environmentVariables() may
     * overlap without outside locking; a repeated name replaces its earlier value, and a null name
     * or value makes put throw NullPointerException.
     */
    private final Map<String, String> environmentVariables = new ConcurrentHashMap<>();

    /**
     * Set only by setOccupied and never cleared in this class.
     */
    private boolean occupied;
    private String terminalType;
    private int terminalCharsWidth;
    private int terminalRowsHeight;
    private int terminalPixelsWidth;
    private int terminalPixelsHeight;
    /**
     * Starts as an empty immutable list, so terminalModes() returns a list even before any pty-req
     * has come in.
     */
    private List<TerminalMode> terminalModes = Collections.emptyList();

    public SessionChannel(MessageContext<Message> messageContext, int localId, int remoteId, long localWindow,
                          int localWindowMinSize, long remoteWindow, int remoteWindowMinSize) {
        super(messageContext, localId, remoteId, localWindow, localWindowMinSize,
                remoteWindow, remoteWindowMinSize);
    }

    @Override
    public void handle(SshMsgChannelRequestPtyReq request, MessageContext<Message> context) {
        terminalType = request.terminalEnvironmentVariable;
        terminalCharsWidth = request.terminalCharactersWidth;
        terminalRowsHeight = request.terminalRowsHeight;
        terminalPixelsWidth = request.terminalPixelsWidth;
        terminalPixelsHeight = request.terminalPixelsHeight;
        terminalModes = request.terminalModes;
        // The reply goes out only after all terminal fields are stored, and only if the peer asked
        // for one.
        sendRequestSuccess(request.wantReply);
    }

    @Override
    public void handle(SshMsgChannelRequestEnv request, MessageContext<Message> context) {
        environmentVariables.put(request.name, request.value);
        sendRequestSuccess(request.wantReply);
    }

    @Override
    public void handle(SshMsgChannelRequestWindowChange request, MessageContext<Message> context) {
        // Only the four dimensions change; terminal type and modes keep their pty-req values.
        terminalCharsWidth = request.terminalCharactersWidth;
        terminalRowsHeight = request.terminalRowsHeight;
        terminalPixelsWidth = request.terminalPixelsWidth;
        terminalPixelsHeight = request.terminalPixelsHeight;
        sendRequestSuccess(request.wantReply);
    }

    public boolean occupied() {
        return occupied;
    }

    public void setOccupied() {
        occupied = true;
    }

    /**
     * Returns the live map itself, so later env requests show up in it and a caller's changes
     * reach the channel.
     */
    public Map<String, String> environmentVariables() {
        return environmentVariables;
    }

    public String terminalEnvironmentVariable() {
        return terminalType;
    }

    public int terminalCharactersWidth() {
        return terminalCharsWidth;
    }

    public int terminalRowsHeight() {
        return terminalRowsHeight;
    }

    public int terminalPixelsWidth() {
        return terminalPixelsWidth;
    }

    public int terminalPixelsHeight() {
        return terminalPixelsHeight;
    }

    public List<TerminalMode> terminalModes() {
        return terminalModes;
    }

    public void exitStatus(int exitStatus) {
        // Sent as a channel request addressed to remoteId, the peer's id for this channel.
        send(new SshMsgChannelRequestExitStatus(remoteId, exitStatus));
    }

    @Override
    public String toString() {
        // Labels are picked by index from the table, each placed before the field it names, ending
        // with the closing brace.
        return new StringBuilder().append(labels[1]).append(localId)
                .append(labels[8]).append(remoteId)
                .append(labels[2]).append(localWindow)
                .append(labels[3]).append(localWindowMinSize)
                .append(labels[6]).append(localMaxPacketSize)
                .append(labels[5]).append(remoteWindow)
                .append(labels[0]).append(remoteMaxPacketSize)
                .append(labels[9]).append(environmentVariables)
                .append(labels[4]).append(occupied)
                .append(labels[7]).append(closed)
                .append('}').toString();
    }

}
