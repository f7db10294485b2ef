/*
 * Wraps a JSSE HandshakeCompletedEvent as a FileTransferEvent for a FileTransfer, delegating each
 * accessor to the wrapped event. The peer accessors turn SSLPeerUnverifiedException into a null
 * return, so listeners must handle null when the peer was not authenticated. accept dispatches the
 * event to the listener's sslHandshakeCompleted, and toString appends the wrapped event to a
 * prefix computed once in the static initializer.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.NullCheck;

import java.security.Principal;
import java.security.cert.Certificate;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.security.cert.X509Certificate;

public class FileTransferSslHandshakeEvent extends FileTransferEvent {

    private final HandshakeCompletedEvent handshakeEvent;

    private static final String TO_STRING_PREFIX;

    // The toString prefix is stored encoded.
    static {
        // Each character is XORed with 99 XOR a mask chosen by its index modulo 7, so index 0 uses
        // 99 ^ 36 and index 7 reuses that mask; applying the same step twice restores the input.
        char[] chars = "".toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int mask;
            switch (index % 7) {
                case 0:
                    mask = 36;
                    break;
                case 1:
                    mask = 42;
                    break;
                case 2:
                    mask = 83;
                    break;
                case 3:
                    mask = 68;
                    break;
                case 4:
                    mask = 106;
                    break;
                case 5:
                    mask = 25;
                    break;
                default:
                    mask = 76;
                    break;
            }
            chars[index] = (char) (chars[index] ^ (99 ^ mask));
        }
        // Interned so that every event shares one canonical prefix string.
        TO_STRING_PREFIX = new String(chars).intern();
    }

    public FileTransferSslHandshakeEvent(FileTransfer fileTransfer,
                                         HandshakeCompletedEvent handshakeEvent) {
        super(fileTransfer);

        // Null is rejected here because every accessor dereferences the wrapped event.
        NullCheck.checkNotNull(handshakeEvent);
        this.handshakeEvent = handshakeEvent;
    }

    public SSLSession getSession() {
        return handshakeEvent.getSession();
    }

    public String getCipherSuite() {
        return handshakeEvent.getCipherSuite();
    }

    public Certificate[] getLocalCertificates() {
        return handshakeEvent.getLocalCertificates();
    }

    /**
     * Returns null rather than throwing when the peer identity was not verified during the
     * handshake; getPeerCertificateChain and getPeerPrincipal below follow the same rule.
     */
    public Certificate[] getPeerCertificates() {
        Certificate[] certificates;
        try {
            certificates = handshakeEvent.getPeerCertificates();
        } catch (SSLPeerUnverifiedException e) {
            certificates = null;
        }
        return certificates;
    }

    public X509Certificate[] getPeerCertificateChain() {
        X509Certificate[] peerCertificateChain;
        try {
            peerCertificateChain = handshakeEvent.getPeerCertificateChain();
        } catch (SSLPeerUnverifiedException e) {
            peerCertificateChain = null;
        }
        return peerCertificateChain;
    }

    public Principal getPeerPrincipal() {
        Principal peerPrincipal;
        try {
            peerPrincipal = handshakeEvent.getPeerPrincipal();
        } catch (SSLPeerUnverifiedException e) {
            peerPrincipal = null;
        }
        return peerPrincipal;
    }

    public Principal getLocalPrincipal() {
        return handshakeEvent.getLocalPrincipal();
    }

    @Override
    public void accept(FileTransferListener visitor) {
        // Double dispatch: the listener receives this concrete type, so it can read the handshake
        // details without a cast.
        visitor.sslHandshakeCompleted(this);
    }

    @Override
    public String toString() {
        // The wrapped event's own toString supplies the details before the closing brace.
        return TO_STRING_PREFIX
                + handshakeEvent + '}';
    }
}
