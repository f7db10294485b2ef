/*
 * Listener whose completion callback does nothing, for callers that need no notification.
 */
package com.elrorio.filetransfer;

public class UploadFileOperation$NullListener implements UploadFileOperation$Listener {

    @Override
    public void onOperationCompleted(UploadFileOperation operation) {
    }
}
