/*
 * Uploads one local file as part of a transfer: it registers the file with the server, requests
 * any missing part slots in batches, uploads each part through a PartUploadHelper, then locks
 * every part and finally the file. transferFile drives the chain through nested callbacks: create
 * the file, prepare the parts, build one helper per part, then start or defer each upload. Each
 * part reports back to this object, and the success that completes the last part starts lockParts,
 * whose success leads to lockFile. Failed parts are retried up to a configured count, flagged
 * pending while the transfer is paused, or held until the network returns, with OkHttp callback
 * threads coordinating through blocks synchronized on this object.
 */
package com.syvanex.smash.models.helpers;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvanex.smash.models.data.SMFile;
import com.syvanex.smash.models.data.SMPart;
import com.syvanex.smash.models.data.SMTransfer;
import com.syvanex.smash.models.enums.errors.TransferErrorException;
import com.syvanex.smash.models.interfaces.OnFileTransfer;
import com.syvanex.smash.models.interfaces.OnNetworkStatus;
import com.syvanex.smash.models.interfaces.OnStartUploading;
import com.syvanex.smash.models.interfaces.OnUploaderRequestCompletion;
import com.syvanex.smash.models.interfaces.ProgressListener;
import com.syvanex.smash.models.interfaces.part.OnPartUploadedResponseReceived;
import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.UploaderManager;
import com.syvanex.smash.models.utils.CrashLogReportUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the per-part result listener and as the progress listener given to every
 * PartUploadHelper, so all parts of the file report to one instance.
 */
public class FileUploadHelper implements OnPartUploadedResponseReceived, ProgressListener {
    private static final String TAG = FileUploadHelper.class.getName();

    private UploaderManager manager;
    private final String fileName;
    private OnFileTransfer completion;
    private ProgressListener progressListener;
    private boolean isFileLocked;
    private final File file;
    private SMFile smFile;
    private boolean isReadyToUpload;
    private boolean isFileUploaded;
    /**
     * True while a locking round started by onSuccess is under way; it stops a second part success
     * from starting another round and lets one lock callback report completion. Volatile because
     * it is read and written from several callback threads.
     */
    private volatile boolean isLockingParts;
    /**
     * Parts whose lock request has been sent but not yet answered; lockParts skips them, so
     * overlapping rounds do not lock one part twice.
     */
    private final HashSet<PartUploadHelper> partsLocking = new HashSet<>();

    /**
     * One helper per SMPart, in the order of smFile's part list; checkAllPartsUploaded and
     * areAllPartsLocked scan it whole, and both return true for an empty list.
     */
    private ArrayList<PartUploadHelper> partsHelperList;
    private SMTransfer transfer;
    private TransferUploadHelper transferHelper;

    private long bytesUploaded;
    private HashMap<Call, PartUploadHelper> callMap;
    private HashSet<PartUploadHelper> pendingPartsForUploads;

    public FileUploadHelper(File file, String fileName, UploaderManager manager, SMTransfer transfer, OnFileTransfer completion, ProgressListener progressListener) {
        this.file = file;
        this.partsHelperList = new ArrayList<>();
        this.manager = manager;
        this.fileName = fileName;
        this.completion = completion;
        this.isFileLocked = false;
        this.transfer = transfer;
        this.progressListener = progressListener;
        bytesUploaded = 0;
        callMap = new HashMap<>();
        pendingPartsForUploads = new HashSet<>();
    }

    /**
     * Stores transferHelper first, because reUploadFailedPart later reads its pause state. Order
     * of steps: create the file on the server, stop if the transfer was cancelled meanwhile, make
     * sure every part exists, build helpers, then upload or defer each part.
     */
    public void transferFile(TransferUploadHelper transferHelper, OnStartUploading listener) {
        this.transferHelper = transferHelper;
        createNewFileInTransfer(transferHelper.getTransfer().getId(), new OnUploaderRequestCompletion() {
            @Override
            public void onSuccess() {

                if(transferHelper.isCancelled()){
                    completion.onFailed(new TransferErrorException(TransferErrorException.ErrorType.CancelledTransfer));
                }else{
                    prepareFileForUpload(new OnUploaderRequestCompletion() {
                        @Override
                        public void onSuccess() {

                            queuePartsToUpload();
                            Log.d(TAG, "will upload parts");
                            // listener.onStart fires once, just before the first part is handled,
                            // and not at all if the file has no parts.
                            boolean isFirstUploadingFile = true;
                            for (PartUploadHelper helper : partsHelperList) {
                                if (isFirstUploadingFile){
                                    listener.onStart();
                                    isFirstUploadingFile = false;
                                }
                                // While the transfer is paused, parts are only flagged;
                                // resumeUpload later starts every flagged part.
                                if(!transferHelper.isPaused()){
                                    startUpload(helper);
                                }else{
                                    helper.setPendingForUpload(true);
                                }
                            }
                        }

                        @Override
                        public void onFailed(TransferErrorException e) {
                            completion.onFailed(e);
                            CrashLogReportUtils.log(e.getType().name() +": "+e.getMessage());
                            CrashLogReportUtils.logException(e);
                        }
                    });
                }

            }

            @Override
            public void onFailed(TransferErrorException e) {
                completion.onFailed(e);
                CrashLogReportUtils.log(e.getType().name() +": "+e.getMessage());
                CrashLogReportUtils.logException(e);
            }
        });
    }

    /**
     * The helper receives this object as both its result and its progress listener; the returned
     * Call is recorded against that helper.
     */
    private void startUpload(PartUploadHelper helper) {
        Call call = helper.uploadPart(this, this);
        callMap.put(call, helper);
    }

    /**
     * POSTs the file's byte length and name; only HTTP 201 counts as success. The reply's "file"
     * object becomes smFile, with its created-parts counter set to the number of parts the server
     * already returned, so createNewParts numbers new parts after them.
     */
    private void createNewFileInTransfer(String transferID, OnUploaderRequestCompletion delegate) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("size", file.length());
            jsonObject.put("name", fileName);
            RequestBody body = RequestBody.create(jsonObject.toString(), Config.JSON);

            Request request = new Request.Builder()
                    .url(manager.getEndpoint() + "/transfer/" + transferID + "/file")
                    .post(body).build();
            manager.getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    CrashLogReportUtils.log(e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // Any network failure is reported as ErrorType.Unknown, whatever the
                    // IOException was.
                    delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.Unknown));
                    call.cancel();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (response.code() == HttpsURLConnection.HTTP_CREATED) {
                        String responseString = response.body().string();
                        JsonObject jsonObject = new JsonParser().parse(responseString).getAsJsonObject().getAsJsonObject("file");
                        SMFile file = new Gson().fromJson(jsonObject, SMFile.class);
                        file.setPartCreated(file.getParts().size());
                        file.setFile(FileUploadHelper.this.file);
                        smFile = file;
                        delegate.onSuccess();
                    }else{
                        // Other status codes are mapped to an error type through their numeric
                        // value, and the body is closed unread.
                        CrashLogReportUtils.log("error while creating file, response code "+response.code());
                        response.close();
                        delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.valueOf(response.code())));
                    }
                }
            });
        } catch (JSONException e) {
            // A JSON error while building the body means no request is sent and the delegate gets
            // no callback.
            CrashLogReportUtils.log(e.getLocalizedMessage());
            CrashLogReportUtils.logException(e);
        }
    }

    /**
     * Succeeds at once when the server already returned every part; otherwise sends batch requests
     * until the created-parts counter reaches the total, and reports success after the response
     * that completes the list.
     */
    private void prepareFileForUpload(OnUploaderRequestCompletion listener) {
        if (checkAllPartsReady()) {
            isReadyToUpload = true;
            listener.onSuccess();
        } else {
            CrashLogReportUtils.log("Ask to create new parts for file "+smFile.getId());
            // The loop ends because createNewParts raises the counter while building its request,
            // before any reply. Example: 10 parts, 2 created, batch limit 4: the first call asks
            // for ids 3 to 6 (counter 6), the second for 7 to 10 (counter 10), so two requests run
            // concurrently.
            while (smFile.getNumberOfPartsCreated() < smFile.getNumberOfParts()) {
                createNewParts(new OnUploaderRequestCompletion() {
                    @Override
                    public void onSuccess() {
                        // Responses can end together: only the first that sees every part reports.
                        synchronized (FileUploadHelper.this) {
                            if (isReadyToUpload || !checkAllPartsReady()) {
                                return;
                            }
                            isReadyToUpload = true;
                        }
                        listener.onSuccess();
                    }

                    @Override
                    public void onFailed(TransferErrorException e) {
                        CrashLogReportUtils.log("error while creating new part for file "+smFile.getId());
                        listener.onFailed(e);
                    }
                });
            }
        }
    }

    /**
     * Starts every part flagged pending: parts deferred at start, retries that found the transfer
     * paused, and parts whose call was cancelled.
     */
    public void resumeUpload() {
        for (PartUploadHelper helper : partsHelperList) {
            if(helper.isPendingForUpload()){
                Log.d(TAG, "Now uploading pending part "+helper.getPart().getId()+" from file "+smFile.getId());
                startUpload(helper);
            }
        }
    }

    /**
     * True only when every helper reports its part uploaded; used by onSuccess to decide when
     * locking may begin.
     */
    private boolean checkAllPartsUploaded(){
        for (PartUploadHelper helper : partsHelperList) {
            if (!helper.isUploaded()){
                return false;
            }
        }
        return true;
    }

    /**
     * Asks the server for the next batch of part ids, at most getMaxInlineParts per request,
     * continuing from the created-parts counter. Example: 10 parts, 7 created, batch limit 4:
     * first id 8, last id 7 + min(4, 3) = 10, so ids 8, 9 and 10 are sent and the counter becomes
     * 10 before the request is queued.
     */
    public void createNewParts(OnUploaderRequestCompletion delegate) {
        int firstPartId = smFile.getNumberOfPartsCreated()+1;

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray partsArray = new JSONArray();
            int lastPartId = smFile.getNumberOfPartsCreated() + Math.min(smFile.getMaxInlineParts(), (smFile.getNumberOfParts() - smFile.getNumberOfPartsCreated()));
            for (int i = firstPartId; i <= lastPartId; i++) {
                JSONObject object = new JSONObject();
                object.put("id", i);
                partsArray.put(object);
                smFile.incrementPartCreated();
            }
            jsonObject.put("parts", partsArray);
            RequestBody body = RequestBody.create(jsonObject.toString(), Config.JSON);

            Request request = new Request.Builder()
                    .url(manager.getEndpoint() + "/transfer/" + this.transfer.getId() + "/file/" + smFile.getId() + "/parts")
                    .post(body).build();

            CrashLogReportUtils.log("Will create new part for file "+smFile.getId());

            manager.getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    CrashLogReportUtils.log(e.getMessage().toString());
                    delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.Unknown));
                    call.cancel();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    if (response.code() == HttpsURLConnection.HTTP_CREATED) {
                        String responseString = response.body().string();
                        JsonObject jsonObject = new JsonParser().parse(responseString).getAsJsonObject();
                        JsonArray jsonArray = jsonObject.getAsJsonArray("parts");
                        SMPart[] parts = new Gson().fromJson(jsonArray, SMPart[].class);

                        // Parts from each response are appended in the order the server sent them;
                        // concurrent responses may arrive in any order, one at a time.
                        synchronized (FileUploadHelper.this) {
                            for (SMPart smPart : parts) {
                                smFile.getParts().add(smPart);
                            }
                        }
                        delegate.onSuccess();
                    }else{
                        CrashLogReportUtils.log("Response error code "+response.code());
                        response.close();
                        delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.valueOf(response.code())));
                    }
                }
            });
        } catch (JSONException e) {
            // On a JSON error nothing is sent and the delegate gets no callback, though the
            // counter may already have been raised.
            CrashLogReportUtils.log(e.getLocalizedMessage());
        }
    }

    /**
     * Withdraws the part's progress from the overall total by reporting it as a negative count: a
     * part that had reported 300 bytes sends update(-300) and is set back to 0, so bytes from the
     * next attempt are not counted twice.
     */
    private void reinitUploadedBytesForPart(PartUploadHelper helper){
        progressListener.update(helper.getBytesUploaded()*-1);
        helper.setBytesUploaded(0);
    }

    /**
     * Counts the attempt first, so the retry-limit checks in onFailed and in lockParts see it,
     * then drops the part's progress and sends it again, or only flags it pending when the
     * transfer is paused.
     */
    private void reUploadFailedPart(PartUploadHelper helper){
        helper.incrementAttempts();
        reinitUploadedBytesForPart(helper);

        if (!transferHelper.isPaused()){
            CrashLogReportUtils.log("Reupload failed part "+helper.getPart().getId()+"from file "+smFile.getId());
            startUpload(helper);
        }else{
            helper.setPendingForUpload(true);
        }

    }

    /**
     * Sends a lock request for each part that is neither locked nor being locked, and reports
     * success once every part in partsHelperList is locked.
     */
    public void lockParts(SMTransfer transfer, OnUploaderRequestCompletion listener) {

        for (PartUploadHelper partHelper : partsHelperList) {
            CrashLogReportUtils.log("Will lock part "+partHelper.getPart().getId()+"from file "+smFile.getId());
            // When the part at hand is locked and so is every other part, success is reported
            // directly and the loop stops; this covers a round in which no lock request would
            // otherwise be sent.
            if (partHelper.isLocked() && areAllPartsLocked()) {
                listener.onSuccess();
                break;
            }
            // A part locked, or whose lock is on its way, is not locked again.
            synchronized (this) {
                if (partHelper.isLocked() || !partsLocking.add(partHelper)) {
                    continue;
                }
            }
            partHelper.lockPart(transfer, smFile, new OnUploaderRequestCompletion() {
                @Override
                public void onSuccess() {
                    // Every lock callback checks the whole list, so success is reported once, by
                    // the first callback that sees the last part locked.
                    synchronized (FileUploadHelper.this) {
                        partsLocking.remove(partHelper);
                        if (!areAllPartsLocked() || !isLockingParts) {
                            return;
                        }
                        isLockingParts = false;
                    }
                    listener.onSuccess();
                }

                @Override
                public void onFailed(TransferErrorException e) {
                    synchronized (FileUploadHelper.this) {
                        partsLocking.remove(partHelper);
                    }
                    CrashLogReportUtils.log("error while locking part "+partHelper.getPart().getId()+" from file "+smFile.getId());
                    // A BodyError means the server refused the part: it is marked not uploaded and
                    // sent again, and clearing isLockingParts lets that part's next success in
                    // onSuccess start a new round, in which parts already locked are skipped.
                    if (e.getType() == TransferErrorException.ErrorType.BodyError) {
                        if (partHelper.getNumberOfAttemptToUpload() < Config.MAX_RETRY_AFTER_FAILED_UPLOAD_PART) {
                            partHelper.setUploaded(false);
                            CrashLogReportUtils.log("part failed to lock because of error 400, re-uploading it");

                            // Once sent again, the part is locked in a new round.
                            isLockingParts = false;
                            reUploadFailedPart(partHelper);
                        } else {
                            // Past the retry limit, the part's attempts are exhausted and the
                            // chain fails with MaximumRetryReached.
                            CrashLogReportUtils.log("max number of retry for body part lock error reached. Transfer must cancel");
                            listener.onFailed(new TransferErrorException(TransferErrorException.ErrorType.MaximumRetryReached));
                        }
                    }else{
                        // Any other lock error is passed through unchanged to the listener.
                        listener.onFailed(e);
                    }
                }
            });
        }
    }

    /**
     * PUTs the id, etag and crc32 of every part in smFile's list. Status 200 and status 403 both
     * count as locked, set isFileLocked and end the file through OnFileTransferEnded; other codes
     * become an error mapped from the status. On a network failure only a log entry and a crash
     * report are made, and the listener gets no callback.
     */
    public void lockFile(SMTransfer transfer, OnFileTransfer listener) {

        try {
            JSONObject jsonObject = new JSONObject();
            JSONArray partsArray = new JSONArray();
            for (SMPart part: smFile.getParts()) {
                JSONObject object = new JSONObject();
                object.put("id", part.getId());
                object.put("etag", part.getEtag());
                object.put("crc32", part.getCrc32());
                partsArray.put(object);
            }
            jsonObject.put("parts", partsArray);
            RequestBody body = RequestBody.create(jsonObject.toString(),Config.JSON);

            Request request = new Request.Builder()
                    .url(manager.getEndpoint() + "/transfer/" + transfer.getId() + "/file/" + smFile.getId())
                    .put(body).build();

            manager.getOkHttpClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(@NonNull Call call, @NonNull IOException e) {
                    CrashLogReportUtils.log(e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    call.cancel();
                }

                @Override
                public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                    // Closing before reading the code works because the status code is kept on the
                    // Response object, not read from the body.
                    response.close();
                    if (response.code() == HttpsURLConnection.HTTP_OK || response.code() == HttpsURLConnection.HTTP_FORBIDDEN) {
                        Log.i(FileUploadHelper.TAG, "file lock :"+ smFile.getId());
                        isFileLocked = true;
                        listener.OnFileTransferEnded();
                    }else{
                        CrashLogReportUtils.log("Response error code "+response.code());
                        CrashLogReportUtils.log("error while locking file "+smFile.getId());
                        listener.onFailed(new TransferErrorException(TransferErrorException.ErrorType.valueOf(response.code())));
                    }
                }
            });
        } catch (JSONException e) {
            CrashLogReportUtils.log(e.getLocalizedMessage());
        }
    }

    /**
     * True when the server has returned at least as many parts as the file needs; with >=, a
     * longer list also counts as ready.
     */
    public boolean checkAllPartsReady(){
        return smFile.getParts().size() >= smFile.getNumberOfParts();
    }

    public SMFile getSmFile() {
        return smFile;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * True only when every helper reports its part locked; checked by each lock callback, so the
     * last part to lock triggers completion.
     */
    public boolean areAllPartsLocked(){
        for (PartUploadHelper partHelper : partsHelperList) {
            if (!partHelper.isLocked()){
                return false;
            }
        }
        return true;
    }

    public boolean isReadyToUpload() {
        return isReadyToUpload;
    }

    /**
     * Runs after the parts are ready and before any upload starts, building one helper per part in
     * the list's order.
     */
    public void queuePartsToUpload() {
        for (SMPart part: smFile.getParts()) {
            PartUploadHelper partHelper = new PartUploadHelper(part, this, manager);
            partsHelperList.add(partHelper);
        }
    }

    public void setFileLocked(boolean fileLocked) {
        isFileLocked = fileLocked;
    }

    public boolean isFileLocked() {
        return isFileLocked;
    }

    /**
     * Synchronized because parts finish on different callback threads. Example: with three parts,
     * the first two successes fail the all-uploaded check and return; the third starts locking. A
     * part sent again after a refused lock reaches this point with isLockingParts false, so its
     * success starts a new round.
     */
    @Override
    public synchronized void onSuccess() {
        // Each part reports success here; locking starts only after every part in the list is
        // uploaded, once, or again for a part sent anew after a refused lock.
        if (checkAllPartsUploaded() && !isLockingParts){
            isLockingParts = true;
            // onFileUploaded is reported once, before the parts and the file are locked.
            if (!isFileUploaded) {
                isFileUploaded = true;
                completion.onFileUploaded();
            }
            lockParts(transfer, new OnUploaderRequestCompletion() {
                @Override
                public void onSuccess() {
                    lockFile(transfer, completion);
                }

                @Override
                public void onFailed(TransferErrorException e) {
                    completion.onFailed(e);
                }
            });
        }
    }

    /**
     * Sorts a failed part into four handlings: retry in place, wait for the network, defer until
     * resume, or fail the file.
     */
    @Override
    public void onFailed(TransferErrorException e, PartUploadHelper partFailed) {

        // Body and stream errors are retried up to MAX_RETRY_AFTER_FAILED_UPLOAD_PART attempts,
        // counted by reUploadFailedPart; after that the whole file fails.
        if (e.getType() == TransferErrorException.ErrorType.BodyError || e.getType() == TransferErrorException.ErrorType.StreamError ){

            if (partFailed.getNumberOfAttemptToUpload() < Config.MAX_RETRY_AFTER_FAILED_UPLOAD_PART){
                partFailed.setUploaded(false);

                CrashLogReportUtils.log("part upload response error. Missing etag in header. Will re-upload");

                reUploadFailedPart(partFailed);
            }else{
                CrashLogReportUtils.log("max number of retry for body part upload because of missing etag reached. Transfer must cancel");
                completion.onFailed(new TransferErrorException(TransferErrorException.ErrorType.MaximumRetryReached));
            }

        }else if (e.getType() == TransferErrorException.ErrorType.SSLError || e.getType() == TransferErrorException.ErrorType.TimeOutErrorWithRetry) {

            // SSL errors and retryable timeouts are treated as lost connectivity: the part's
            // progress is withdrawn, the manager is marked offline, and the part waits for a
            // network listener.
            CrashLogReportUtils.log("Part upload error due to offline state");

            reinitUploadedBytesForPart(partFailed);

            manager.setOnline(false);
            manager.observeNetworkAccess();
            manager.addNewInternetListener(new OnNetworkStatus() {
                @Override
                public void isConnected() {
                    // The listener removes itself before sending the part again, so it acts once
                    // for this part; the re-upload counts as an attempt.
                    Log.i(TAG, "Internet re-enabled, adding failed part in first position");
                    manager.setOnline(true);
                    manager.removeInternetListener(this);
                    reUploadFailedPart(partFailed);
                }

                @Override
                public void isOffline() {
                    manager.setOnline(false);
                }

                @Override
                public void timeOut() {
                    // If the network does not come back before the manager's watch times out, the
                    // file fails with TimeOutError.
                    completion.onFailed(new TransferErrorException(TransferErrorException.ErrorType.TimeOutError));
                }
            });
        }else if (e.getType() == TransferErrorException.ErrorType.CallCancel){

            // A cancelled call only drops the part's progress and flags it pending, so
            // resumeUpload sends it later; no attempt is counted.
            reinitUploadedBytesForPart(partFailed);
            partFailed.setPendingForUpload(true);

        } else {
            // Any other error type fails the file at once, with the original exception.
            completion.onFailed(e);
        }
    }

    @Override
    public void update(long bytesRead) {
        progressListener.update(bytesRead);
    }
}
