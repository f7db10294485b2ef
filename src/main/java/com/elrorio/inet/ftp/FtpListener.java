/*
 * One method per event type, chosen by each event's accept, so an implementation must supply all
 * nine even when it ignores most of them.
 */
package com.elrorio.inet.ftp;

/**
 * Receives the events of an FTP or SFTP session.
 *
 * @see FtpImplementation#addFtpListener(FtpListener)
 */
public interface FtpListener {

    void connected(FtpConnectedEvent event);

    void disconnected(FtpDisconnectedEvent event);

    void connectionLost(FtpConnectionLostEvent event);

    void command(FtpCommandEvent event);

    void response(FtpResponseEvent event);

    void listing(FtpListingEvent event);

    void progress(FtpProgressEvent event);

    void download(FtpDownloadEvent event);

    void upload(FtpUploadEvent event);

}
