/*
 * Uploads one local file to a remote directory over a FileTransfer, with a pluggable strategy
 * doing the actual transfer and up to maxAttempts tries separated by retryDelay. applyTo drives
 * the loop: each attempt connects if needed, moves into the remote directory, runs the strategy,
 * renames a suffixed upload to its final name, optionally deletes the source and restores the
 * prior directory. Failures are counted and only the latest is kept, and the loop stops on
 * success, exhausted attempts or cancellation. cancel may come from another thread and also
 * interrupts the live transfer. At the end the connection is closed if this operation opened it,
 * and the listener is always notified.
 */
package com.elrorio.filetransfer;

import com.elrorio.util.NullCheck;
import com.elrorio.util.Strings;
import com.elrorio.util.Threads;
import com.elrorio.util.Time;

import java.io.File;
import java.nio.file.Files;

public class UploadFileOperation implements FileTransferOperation {

	/**
	 * Applied to the transfer only when this operation opens the connection itself.
	 */
	private final FileTransferOperation setupOperation;
	private final File localFile;
	private final RemoteDirectory remoteDirectory;
	private final String remoteFileName;
	private final UploadFileOperation$TransferStrategy strategy;
	/**
	 * True only for a non-empty suffix; the file is uploaded under the suffixed name and then
	 * renamed to the local file's name.
	 */
	private final boolean renameAfterUpload;
	private final int maxAttempts;
	private final Time retryDelay;
	private final boolean deleteSource;
	private final UploadFileOperation$Listener listener;
	private FileTransfer transfer;
	/**
	 * Once set, finish disconnects at the end; a connection the caller opened is left open.
	 */
	private boolean openedConnection;
	private String originalDir;
	private int failureCount;
	private boolean completed;
	/**
	 * Holds only the latest attempt's failure, since resetState clears it at the start of every
	 * attempt.
	 */
	private Exception lastException;
	/**
	 * Volatile because cancel can run on another thread while applyTo loops.
	 */
	private volatile boolean cancelled;

	public UploadFileOperation(FileTransferOperation setupOperation, File localFile, RemoteDirectory remoteDirectory,
							   String remoteFileNameSuffix, UploadFileOperation$TransferStrategy strategy, int maxAttempts, Time retryDelay, boolean deleteSource,
							   UploadFileOperation$Listener listener) {
		NullCheck.checkNotNull(setupOperation);
		this.setupOperation = setupOperation;
		NullCheck.checkNotNull(remoteDirectory);
		this.remoteDirectory = remoteDirectory;
		// localFile must be an existing regular file; a null localFile throws NullPointerException
		// here.
		NullCheck.checkArgument(localFile.isFile(), STRINGS[0]);
		this.localFile = localFile;
		if(!Strings.isNotEmpty(remoteFileNameSuffix)) remoteFileNameSuffix = "";
		else if(!remoteFileNameSuffix.startsWith("")) remoteFileNameSuffix = "" + remoteFileNameSuffix;
		// Example: "a.txt" with suffix ".part" is uploaded as "a.txt.part".
		this.remoteFileName = localFile.getName() + remoteFileNameSuffix;
		NullCheck.checkNotNull(strategy);
		this.strategy = strategy;
		this.renameAfterUpload = remoteFileNameSuffix.length() > 0;
		// Zero is allowed: applyTo then makes no attempt and returns without uploading or
		// throwing, unless cancelled.
		NullCheck.checkLowerBound(maxAttempts, 0L, STRINGS[1]);
		this.maxAttempts = maxAttempts;
		NullCheck.checkNotNull(retryDelay);
		this.retryDelay = retryDelay;
		this.deleteSource = deleteSource;
		NullCheck.checkNotNull(listener);
		this.listener = listener;
	}

	@Override
	public UploadFileOperation applyTo(FileTransfer transfer) throws FileTransferException {
		NullCheck.checkNotNull(transfer);
		this.transfer = transfer;
		try {
			// Example with maxAttempts 3: two failures then a success leave failureCount 2; three
			// failures end the loop and the third exception is rethrown.
			while (shouldAttempt()) {
				attemptTransfer();
			}
			// Cancellation is checked before the stored failure, so a cancelled operation reports
			// cancellation even if an attempt completed or failed.
			checkCancelled();
			throwLastFailure();
		} catch (Exception e) {
			throw FileTransferException.wrap(e);
		} finally {
			finish();
			listener.onOperationCompleted(this);
		}
		return this;
	}

	public void cancel() {
		cancelled = true;
		// Before applyTo stores a transfer only the flag is set; applyTo then skips every attempt
		// and throws TransferOperationCancelledException.
		if (transfer == null) return;
		transfer.interrupt();
	}

	private boolean shouldAttempt() {
		return !completed && failureCount < maxAttempts && !cancelled;
	}

	/**
	 * Any exception from connecting, changing directory, the strategy or the rename counts as a
	 * failed attempt and drops the connection, so later steps are skipped.
	 */
	private void attemptTransfer() {
		resetState();
		waitRetryDelay();
		try {
			connectAndPrepare();
			applyStrategy();
			renameToFinalName();
			deleteSourceIfRequested();
			restoreRemoteDir();
			markCompleted();
		} catch (Exception e) {
			recordFailure(e);
			disconnect();
		}
	}

	private void checkCancelled() throws TransferOperationCancelledException {
		if (cancelled) throw new TransferOperationCancelledException();
	}

	private void throwLastFailure() throws Exception {
		if (lastException == null) return;
		throw lastException;
	}

	private void resetState() {
		completed = false;
		lastException = null;
	}

	private void waitRetryDelay() {
		// No wait before the first attempt; each retry sleeps retryDelay first.
		if (failureCount <= 0) return;
		Threads.sleep(retryDelay.toMillis());
	}

	private void connectAndPrepare() throws Exception {
		if (transfer.isConnected()) {
			// already connected: nothing to open or set up here
		} else {
			openedConnection = true;
			transfer.connect();
			setupOperation.applyTo(transfer);
		}
		// Recorded before the remote directory is applied, so restoreRemoteDir can return the
		// transfer to it afterwards.
		originalDir = transfer.getDir();
		remoteDirectory.applyTo(transfer);
	}

	private void applyStrategy() throws Exception {
		// The strategy receives this operation and can read its file, name and transfer through
		// the static accessors below.
		strategy.apply(this);
	}

	private void renameToFinalName() throws Exception {
		// The final name appears only after the strategy has finished uploading.
		if (renameAfterUpload) transfer.renameFile(remoteFileName, localFile.getName());
	}

	private void deleteSourceIfRequested() {
		if (deleteSource) {
			try {
				// Reached only after the upload and any rename succeeded.
				Files.delete(localFile.toPath());
			} catch (Exception e) {
				// don't fail file upload because source could
				// not be deleted.
			}
		}
	}

	private void restoreRemoteDir() {
		try {
			transfer.setDir(originalDir);
		} catch (Exception e) {
			// a failure to restore the directory does not fail the upload
		}
	}

	private void markCompleted() {
		completed = true;
	}

	private void recordFailure(Exception e) {
		lastException = e;
		++failureCount;
	}

	private void finish() {
		if (!openedConnection) return;
		disconnect();
	}

	private void disconnect() {
		try {
			transfer.disconnect();
		} catch (Exception e) {
			// disconnection failure does not replace
			// the outcome of the operation.
		}
	}

	@Override
	public String toString() {
		return new StringBuilder().append(STRINGS[10]).append(setupOperation).append(STRINGS[12]).append(localFile).append(STRINGS[11]).append(remoteDirectory)
				.append(STRINGS[4]).append(remoteFileName).append('\'').append(STRINGS[5]).append(strategy).append(STRINGS[7]).append(renameAfterUpload)
				.append(STRINGS[6]).append(maxAttempts).append(STRINGS[2]).append(retryDelay).append(STRINGS[14]).append(deleteSource).append(STRINGS[8])
				.append(failureCount).append(STRINGS[3]).append(completed).append(STRINGS[13]).append(lastException).append(STRINGS[9]).append(cancelled)
				.append('}').toString();
	}

	/**
	 * Package-level read access to private state for other classes in this package.
	 */
	static File localFileOf(UploadFileOperation operation) {
		return operation.localFile;
	}

	static String remoteFileNameOf(UploadFileOperation operation) {
		return operation.remoteFileName;
	}

	static FileTransfer transferOf(UploadFileOperation operation) {
		return operation.transfer;
	}

	static int failureCountOf(UploadFileOperation operation) {
		return operation.failureCount;
	}

	/**
	 * Labels for argument-check messages and toString, filled by the static block below.
	 */
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[15];
		int count = 0;
		String encoded = "";
		int encodedLength = "".length();
		// Chunks are read in sequence, each preceded by a character giving its length, and every
		// character is XORed with the key combined with a mask chosen by its index modulo 7.
		char chunkLength = '!';
		int position = -1;
		outer:
		for(;;){
			int key = 52;
			position++;
			String chunk = encoded.substring(position, position + chunkLength);
			int stage = -1;
			for(;;){
				char[] chars = chunk.toCharArray();
				for(int index = 0; index < chars.length; index++){
					int mask;
					switch(index % 7){
						case 0: mask = 82; break;
						case 1: mask = 85; break;
						case 2: mask = 127; break;
						case 3: mask = 56; break;
						case 4: mask = 29; break;
						case 5: mask = 81; break;
						default: mask = 79;
					}
					chars[index] = (char)(chars[index] ^ (key ^ mask));
				}
				String value = new String(chars).intern();
				switch(stage){
					case 0: decoded[count++] = value;
						if((position += chunkLength) < encodedLength){
							chunkLength = encoded.charAt(position);
							break;
						}
						break outer;
					default: decoded[count++] = value;
						if((position += chunkLength) < encodedLength){
							chunkLength = encoded.charAt(position);
							continue outer;
						}
						encoded = "";
						encodedLength = "".length();
						chunkLength = '\b';
						position = -1;
						break;
				}
				key = 79;
				position++;
				chunk = encoded.substring(position, position + chunkLength);
				stage = 0;
			}
		}
		STRINGS = decoded;
	}
}
