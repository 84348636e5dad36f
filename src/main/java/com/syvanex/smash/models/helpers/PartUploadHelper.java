/*
 * Uploads one byte range of a file with an HTTP PUT to the part's own URL, then confirms that part
 * with a JSON PUT carrying its ETag and CRC32 to the transfer endpoint. prepareUploadRequest
 * streams the range and adds progress into bytesUploaded. uploadPart enqueues that request, sorts
 * failures into transfer error types, and stores the ETag from a successful response. lockPart
 * sends the stored ETag, so it belongs after a successful upload. Callers read and set the
 * uploaded, locked, pending and attempt state.
 */
package com.syvanex.smash.models.helpers;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syvanex.smash.models.data.SMFile;
import com.syvanex.smash.models.data.SMPart;
import com.syvanex.smash.models.data.SMTransfer;
import com.syvanex.smash.models.enums.errors.TransferErrorException;
import com.syvanex.smash.models.interfaces.OnUploaderRequestCompletion;
import com.syvanex.smash.models.interfaces.ProgressListener;
import com.syvanex.smash.models.interfaces.part.OnPartUploadedResponseReceived;
import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.UploaderManager;
import com.syvanex.smash.models.utils.CrashLogReportUtils;
import com.syvanex.smash.models.utils.RequestBodyUtil;
import com.syvanex.smash.models.utils.collections.ConstrainedInputStream;
import com.syvanex.smash.models.utils.collections.StreamRequestBody;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class PartUploadHelper {

    private static final String TAG = PartUploadHelper.class.getName();
    private FileUploadHelper fileUploadHelper;
    private SMPart part;
    /**
     * Only incrementAttempts raises this count; nothing here compares it against a limit or resets
     * it.
     */
    private int numberOfAttemptToUpload = 0;
    private boolean isUploaded;
    /**
     * Only the progress listener built in prepareUploadRequest adds to this; setBytesUploaded
     * overwrites it.
     */
    private long bytesUploaded = 0;
    private UploaderManager manager;
    /**
     * Set true only when the lock request answers 200 or 403, and never cleared in this class.
     */
    private boolean isLocked;
    /**
     * uploadPart clears this when it starts; only setPendingForUpload sets it true.
     */
    private boolean isPendingForUpload;

    /**
     * No I/O happens here; the file is opened only when prepareUploadRequest runs.
     */
    public PartUploadHelper(SMPart part, FileUploadHelper fileUploadHelper, final UploaderManager manager) {
        this.fileUploadHelper = fileUploadHelper;
        this.part = part;
        this.isUploaded = false;
        this.numberOfAttemptToUpload = 0;
        this.bytesUploaded = 0;
        this.manager = manager;
        this.isLocked = false;
        this.isPendingForUpload = false;
    }

    /**
     * Opens a new stream on the file at each call, so each attempt reads the range again from
     * disk; a failure to open or skip surfaces as an IOException to uploadPart.
     */
    public Request prepareUploadRequest(ProgressListener progressListener) throws IOException {
        //Stream the part's byte range of the file as the request body
        InputStream inputStream = new FileInputStream(fileUploadHelper.getSmFile().getFile());
        // Skipping to startIndex makes the body begin at the part's first byte, e.g. startIndex
        // 5242880 with a length of 5242880 sends bytes 5242880 to 10485759.
        inputStream.skip(part.getStartIndex());
        // The length is cast to int, so a part's length must fit in an int.
        RequestBody requestBody = RequestBodyUtil.create(new ConstrainedInputStream(inputStream, (int) part.getLengthToRead()), part);
        StreamRequestBody body = new StreamRequestBody(requestBody);
        // Each update adds its value to bytesUploaded before forwarding it, so values are treated
        // as increments: updates of 8192 then 4096 leave 12288 more than before.
        body.setListener(new ProgressListener() {
            @Override
            public void update(long totalBytes) {
                bytesUploaded += totalBytes;
                progressListener.update(totalBytes);
            }
        });
        return new Request.Builder().url(part.getUrl()).put(body).build();
    }

    /**
     * Returns the enqueued call so callers can cancel it, or null when the request could not be
     * built, after the delegate already got FileNotFound. Callbacks run later on OkHttp's
     * dispatcher thread.
     */
    public Call uploadPart(final OnPartUploadedResponseReceived delegate, final ProgressListener progressListener) {
        // Cleared before building, so the part stops counting as waiting even when building fails.
        isPendingForUpload = false;

        try {
            Request request = prepareUploadRequest(progressListener);
            Call call = manager.getOkHttpUploaderClient().newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    String message = e.getMessage();
                    CrashLogReportUtils.log(e.toString() + " " + message);
                    CrashLogReportUtils.log("part " + getPart().getId() + " error while uploading.\nFile " + fileUploadHelper.getSmFile().getFile().getName());

                    // Order matters: ConnectException is a SocketException, so it must be matched
                    // here before the SocketException branch, which would report CallCancel
                    // instead.
                    if (e instanceof SSLException) {
                        delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.SSLError), PartUploadHelper.this);
                    } else if (e instanceof SocketTimeoutException || e instanceof UnknownHostException || e instanceof ConnectException) {
                        delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.TimeOutErrorWithRetry), PartUploadHelper.this);
                    } else if (e instanceof ProtocolException) {
                        delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.StreamError), PartUploadHelper.this);
                    } else if ("Canceled".equals(e.getMessage()) || e instanceof SocketException) {
                        CrashLogReportUtils.log("the call has been cancelled");
                        delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.CallCancel), PartUploadHelper.this);
                    } else {
                        // Only unclassified errors are also recorded to Crashlytics.
                        delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.Unknown), PartUploadHelper.this);
                        FirebaseCrashlytics.getInstance().recordException(e);
                    }
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // The header is read before closing; the body is never read, and closing
                    // releases the connection.
                    String etag = response.header("ETag");
                    response.close();
                    Log.d(TAG, "actual concurrent requests " +
                            manager.getOkHttpUploaderClient().dispatcher().runningCallsCount() +
                            ", queued : " +
                            manager.getOkHttpUploaderClient().dispatcher().queuedCallsCount()
                    );
                    Log.d(TAG, "part etag " + etag + String.format(" number :%s uploaded with success.\nFile ", getPart().getId())
                            + fileUploadHelper.getSmFile().getId());
                    // With no current transfer helper, the delegate hears neither success nor
                    // failure for this response.
                    if( manager.getCurrentTransferHelper() != null) {
                        // A missing ETag fails only if none is stored; a stored one from an
                        // earlier attempt is kept and never overwritten, e.g. stored "a" with a
                        // null header still succeeds with "a".
                        if (etag == null && getPart().getEtag() == null) {
                            CrashLogReportUtils.log("etag missing for part " + getPart().getId());
                            delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.BodyError), PartUploadHelper.this);
                        } else {
                            if (getPart().getEtag() == null) {
                                getPart().setEtag(etag);
                            }
                            setUploaded(true);
                            delegate.onSuccess();
                        }
                    }
                }
            });
            return call;
        } catch (IOException e) {
            // Also reached when the file cannot be opened, not only when skipping fails.
            CrashLogReportUtils.log("Cannot skip bytes : " + e.getLocalizedMessage());
            delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.FileNotFound), this);
        }
        return null;
    }

    /**
     * Sends {"etag","crc32"} by PUT to endpoint/transfer/{transferId}/file/{fileId}/part/{partId}
     * with the general client, not the uploader client used for part bytes.
     */
    public void lockPart(SMTransfer transfer, SMFile file, OnUploaderRequestCompletion delegate) {
        Request request;
        try {
            JSONObject body = new JSONObject();
            body.put("etag", part.getEtag());
            body.put("crc32", part.getCrc32());
            RequestBody requestBodyJson = RequestBody.create(body.toString(), Config.JSON);

            request = new Request.Builder()
                    .url(manager.getEndpoint() + "/transfer/" + transfer.getId() + "/file/" + file.getId() + "/part/" + part.getId())
                    .put(requestBodyJson)
                    .build();

            manager.getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    CrashLogReportUtils.log(e.getMessage());
                    delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.Unknown));
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The status code comes from the headers, so it is still readable after
                    // closing.
                    response.close();
                    // A 403 counts as locked, just like a 200.
                    if (response.code() == 200 || response.code() == 403) {
                        isLocked = true;
                        delegate.onSuccess();
                    } else {
                        CrashLogReportUtils.log("Response error code " + response.code() + " message : " + response.message());
                        // Any other status becomes an error type chosen by its code.
                        delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.valueOf(response.code())));
                    }
                }
            });
        } catch (JSONException e) {
            CrashLogReportUtils.log(e.getLocalizedMessage());
        }
    }

    public int getNumberOfAttemptToUpload() {
        return numberOfAttemptToUpload;
    }

    public SMPart getPart() {
        return part;
    }

    public FileUploadHelper getFileUploadHelper() {
        return fileUploadHelper;
    }

    /**
     * Callers must call this themselves; uploadPart does not count attempts.
     */
    public void incrementAttempts() {
        this.numberOfAttemptToUpload += 1;
    }

    public boolean isUploaded() {
        return isUploaded;
    }

    /**
     * uploadPart sets this true after a response whose ETag is present or already stored.
     */
    public void setUploaded(boolean uploaded) {
        isUploaded = uploaded;
    }

    public long getBytesUploaded() {
        return bytesUploaded;
    }

    public void setBytesUploaded(long bytesUploaded) {
        this.bytesUploaded = bytesUploaded;
    }

    public boolean isLocked() {
        return isLocked;
    }


    public boolean isPendingForUpload() {
        return isPendingForUpload;
    }

    public void setPendingForUpload(boolean pendingForUpload) {
        isPendingForUpload = pendingForUpload;
    }
}
