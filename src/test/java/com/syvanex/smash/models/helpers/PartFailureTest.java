/*
 * Drives FileUploadHelper.onFailed through one fixed part. The listener records each failure type,
 * and the progress callback adds each reported byte delta to a counter. The cases covered: a body
 * error at the retry limit turns into MaximumRetryReached, a cancelled call rolls back the part's
 * bytes and requeues it, and a server error fails the file at once.
 */
package com.syvanex.smash.models.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.syvanex.smash.models.data.SMPart;
import com.syvanex.smash.models.enums.errors.TransferErrorException;
import com.syvanex.smash.models.enums.errors.TransferErrorException.ErrorType;
import com.syvanex.smash.models.interfaces.OnFileTransfer;
import com.syvanex.smash.models.managers.UploaderManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** FileUploadHelper.onFailed: what a failed part leads to. */
@RunWith(RobolectricTestRunner.class)
public class PartFailureTest {

    private final List<ErrorType> fileFailures = new ArrayList<>();
    /**
     * An array so the lambda can add to it; the rollback below arrives as a negative delta.
     */
    private final long[] progress = {0};
    private final FileUploadHelper file = new FileUploadHelper(new File("video.bin"), "video.bin",
            UploaderManager.getInstance(), null, new OnFileTransfer() {
        @Override
        public void OnFileTransferEnded() {
        }

        @Override
        public void onFileUploaded() {
        }

        @Override
        public void onFailed(TransferErrorException e) {
            fileFailures.add(e.getType());
        }
    }, bytes -> progress[0] += bytes);
    private final PartUploadHelper part = new PartUploadHelper(new SMPart(3), file, UploaderManager.getInstance());

    @Test
    public void aBodyErrorOnThe20thAttemptFailsTheFile() {
        // Twenty recorded attempts put the part at the limit, so the body error is reported as
        // MaximumRetryReached instead.
        for (int i = 0; i < 20; i++) part.incrementAttempts();
        file.onFailed(new TransferErrorException(ErrorType.BodyError), part);
        assertEquals(List.of(ErrorType.MaximumRetryReached), fileFailures);
    }

    @Test
    public void aCancelledCallRewindsItsProgressAndWaitsForResume() {
        progress[0] = 1000;
        part.setBytesUploaded(400);
        file.onFailed(new TransferErrorException(ErrorType.CallCancel), part);
        // 1000 − 400 = 600: the bytes the part had sent are taken back out of the file's progress.
        assertEquals(600, progress[0]);
        assertTrue(part.isPendingForUpload());
        assertTrue(fileFailures.isEmpty());
    }

    @Test
    public void anyOtherErrorFailsTheFileAtOnce() {
        // With no attempts recorded, a server error is passed straight on to the listener.
        file.onFailed(new TransferErrorException(ErrorType.ServerError), part);
        assertEquals(List.of(ErrorType.ServerError), fileFailures);
    }
}
