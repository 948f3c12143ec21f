/*
 * Reads a chosen subscription file as UTF-8 text and reports the outcome on the UI thread, in two
 * stages. Kind 0 is built with a Uri. It opens and reads the stream, publishing the open stream in
 * the activity's pendingInput, and wraps the text or any failure as the payload of a new kind 1
 * task. Kind 1 runs through runOnUiThread and hands the text or an error to the reporter, but only
 * if that reporter is still the activity's importFileCallback.
 */
package app.bridge;

import android.net.Uri;

import vpn.status.ErrorReporter;

import com.peltezo.android.MainActivity;

import lang.Result;

import java.io.InputStream;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicReference;

public final class FileImportTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ErrorReporter callback;
    public final Object payload;

    /**
     * Kind 0 constructor; the Uri becomes the payload that run opens and reads.
     */
    public FileImportTask(MainActivity mainActivity, Uri uri, ErrorReporter errorReporter) {
        this.kind = 0;
        this.activity = mainActivity;
        this.payload = uri;
        this.callback = errorReporter;
    }

    /**
     * Kind 1 constructor; the payload is either the text returned by readUtf8 or a Result.Failure
     * wrapping the error that stopped the read.
     */
    public FileImportTask(MainActivity mainActivity, ErrorReporter errorReporter, Serializable serializable) {
        this.kind = 1;
        this.activity = mainActivity;
        this.callback = errorReporter;
        this.payload = serializable;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = this.activity;
                Uri uri = (Uri) this.payload;
                ErrorReporter errorReporter = this.callback;
                // The open stream is published in pendingInput for as long as it is being read.
                AtomicReference atomicReference = mainActivity.pendingInput;
                Serializable serializable;
                try {
                    InputStream openInputStream = mainActivity.getContentResolver().openInputStream(uri);
                    // A null stream is turned into an exception, so it takes the same
                    // Result.Failure path as every other error.
                    if (openInputStream == null) {
                        throw new IllegalStateException("The selected subscription file could not be opened");
                    }
                    InputStream inputStream = openInputStream;
                    atomicReference.set(inputStream);
                    try {
                        try {
                            serializable = util.IoUtils.readUtf8(inputStream);
                        } catch (Throwable th) {
                            util.IoUtils.closeFinally(inputStream, th);
                            throw th;
                        }
                        inputStream.close();
                    } finally {
                        // Clear the pending stream only while it still refers to this one
                        while (!atomicReference.compareAndSet(inputStream, null) && atomicReference.get() == inputStream) {
                        }
                    }
                } catch (Throwable th) {
                    // Any throwable from opening, reading or closing, including the null-stream
                    // case, becomes the payload instead of escaping run.
                    serializable = new Result.Failure(th);
                }
                // The reporter travels with the outcome, so the kind 1 task can compare it against
                // importFileCallback on the UI thread.
                mainActivity.runOnUiThread(new FileImportTask(mainActivity, errorReporter, serializable));
                return;
            }
            default: {
                Serializable outcome = (Serializable) this.payload;
                MainActivity mainActivity = this.activity;
                ErrorReporter errorReporter = this.callback;
                // The result is delivered only if this reporter is still the pending import, so a
                // stale result from a replaced import is dropped. Clearing importFileCallback first
                // ensures it is delivered at most once.
                if (mainActivity.importFileCallback == errorReporter) {
                    mainActivity.importFileCallback = null;
                    // A null exception means the payload is the text itself, which goes to success
                    // unchanged.
                    Throwable exceptionOrNull = Result.exceptionOrNull(outcome);
                    if (exceptionOrNull == null) {
                        errorReporter.success(outcome);
                        return;
                    }
                    String message = exceptionOrNull.getMessage();
                    // A failure with no message still reaches the reporter with a readable message
                    // under the FILE_IMPORT_FAILED code.
                    if (message == null) {
                        message = "Unable to read UTF-8 subscription file";
                    }
                    errorReporter.error("FILE_IMPORT_FAILED", message, null);
                    return;
                }
                return;
            }
        }
    }
}
