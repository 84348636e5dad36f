/*
 * Runs one multi-file upload from creation to lock. startTransfer first blocks while the domain,
 * customizations and promotions are refreshed, then POSTs a creation request whose JSON carries
 * the summed file size, the file count, customization URLs and optional promotion, domain and
 * option fields. On a 201 the parsed SMTransfer is stored, one FileUploadHelper is built and
 * queued per file, and uploadFromFileQueue keeps at most transfer.getParallelFiles() of them
 * running. Helpers report back through OnFileTransfer and ProgressListener: each ended file frees
 * a slot, and once every helper reports its file locked, a lock request on the whole transfer ends
 * in listener.onSuccess or onFailed.
 */
package com.syvanex.smash.models.helpers;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.syvanex.smash.SmashApp;
import com.syvanex.smash.models.data.SMTransfer;
import com.syvanex.smash.models.data.UserAuthentication;
import com.syvanex.smash.models.enums.ProgressState;
import com.syvanex.smash.models.enums.errors.TransferErrorException;
import com.syvanex.smash.models.interfaces.OnCompleteListener;
import com.syvanex.smash.models.interfaces.OnFileTransfer;
import com.syvanex.smash.models.interfaces.OnStartUploading;
import com.syvanex.smash.models.interfaces.OnUploaderRequestCompletion;
import com.syvanex.smash.models.interfaces.ProgressListener;
import com.syvanex.smash.models.interfaces.TransferTaskListener;
import com.syvanex.smash.models.interfaces.transfer.OnTransferResponseReceived;
import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.CredentialManager;
import com.syvanex.smash.models.managers.DomainManager;
import com.syvanex.smash.models.managers.UploaderManager;
import com.syvanex.smash.models.utils.CrashLogReportUtils;
import com.syvanex.smash.models.utils.FileNameUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.Semaphore;

import javax.inject.Inject;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each FileUploadHelper is handed this instance, so file completion, failure and byte progress all
 * arrive through the callbacks below.
 */
public class TransferUploadHelper implements OnFileTransfer, ProgressListener {

    private static final String TAG = TransferUploadHelper.class.getName();
    private UploaderManager manager;
    /**
     * Counts onFileUploaded calls; reaching files.length moves the reported state to
     * LockingTransfer.
     */
    private int filesUploaded;
    private long totalBytesUploaded;
    private TransferTaskListener listener;
    private ProgressListener progressListener;
    private boolean transferStarted;
    /**
     * Counts OnFileTransferEnded calls and is never decremented.
     */
    private int filesTransferEnded;
    /**
     * Raised when a helper is taken from the queue and lowered when it ends, so it is the number
     * of slots in use against transfer.getParallelFiles().
     */
    private int fileTransferingInParallel;
    /**
     * Stays null until createNewTransfer sums the file lengths.
     */
    private Long totalSizeToTransfer = null;

    @Inject
    DomainManager domainManager;
    @Inject
    CustomizationHelper customizationHelper;
    @Inject
    PromotionHelper promotionHelper;
    @Inject
    CredentialManager credentialManager;

    private final File[] files;
    private final Object sharedInstanceLock = new Object();
    private boolean isPaused;

    public void startTransfer(Context context) {

        // Set before any request is sent, so isTransferStarted reports true even if creation later
        // fails.
        this.transferStarted = true;

        this.manager.clearSingleton();
        this.manager.setCurrentTransferHelper(this);

        HttpUrl url = HttpUrl.parse(this.manager.getEndpoint());

        // createNewTransfer waits for the configuration refresh before sending, so this call
        // blocks the calling thread until then; the callbacks below run later on an OkHttp
        // callback thread.
        this.createNewTransfer(context, this.manager.getOkHttpClient(), url, new OnTransferResponseReceived() {

            @Override
            public void onSuccess(SMTransfer transfer) {

                Log.i(TAG, transfer.toString());

                // A cancel that lands while the creation request is in flight drops the created
                // transfer here: no helpers are built and the task listener is not called.
                if (isCancelled) {
                    return;
                }

                setTransfer(transfer);

                FirebaseCrashlytics.getInstance().setCustomKey("last_transfer_id", transfer.getId());
                FirebaseCrashlytics.getInstance().setCustomKey("transfer_size", transfer.getSize());

                for (File file : files) {
                    Log.d(TAG, "file added, prepare upload");
                    // The name is checked against the helpers added earlier in this loop, which is
                    // why each helper is appended inside the loop rather than all at once
                    // afterwards.
                    String fileFinalName = FileNameUtils.checkFilesNameDuplicateFor(fileUploadHelpers, file.getName());
                    FileUploadHelper fileUploadHelper = new FileUploadHelper(file, fileFinalName, UploaderManager.getInstance(), transfer, TransferUploadHelper.this, TransferUploadHelper.this);
                    fileUploadHelpers.add(fileUploadHelper);
                }

                // fileUploadHelpers keeps the full list for resume and lock checks, while the
                // queue is drained as uploads start.
                fileHelperQueue.addAll(fileUploadHelpers);
                uploadFromFileQueue();
            }

            @Override
            public void onFailed(TransferErrorException error) {
                // Creation failed, so no helpers exist and the task listener receives the error
                // directly.
                listener.onFailed(error);
                CrashLogReportUtils.log(error.getType().name() + ": " + error.getMessage());
                CrashLogReportUtils.logException(error);
            }
        });
    }

    /**
     * Starts queued uploads until the parallel count reaches transfer.getParallelFiles() or the
     * queue is empty: with a limit of 2, uploads start while the count is 0 and 1. Also called
     * from OnFileTransferEnded to fill a freed slot.
     */
    private void uploadFromFileQueue() {

        FileUploadHelper fileUploadHelper;

        while (fileTransferingInParallel < transfer.getParallelFiles() && !fileHelperQueue.isEmpty()) {
            fileUploadHelper = fileHelperQueue.poll();
            // The slot is claimed before the helper starts, so a helper that ends at once still
            // finds the count it will decrement.
            fileTransferingInParallel++;

            if (fileUploadHelper != null) {
                fileUploadHelper.transferFile(this, new OnStartUploading() {
                    @Override
                    public void onStart() {

                        // Only the first helper to start reports Uploading; later starts leave the
                        // state alone.
                        if (isFirstUpload) {
                            listener.onStateChanged(ProgressState.Uploading);
                            isFirstUpload = false;
                        }
                    }
                });
            }
        }
    }

    public TransferUploadHelper(File[] files, UploaderManager uploaderManager, TransferTaskListener transferTaskListener, ProgressListener progressListener) {
        this.manager = uploaderManager;
        this.filesUploaded = 0;
        this.listener = transferTaskListener;
        this.progressListener = progressListener;
        this.totalBytesUploaded = 0;
        this.isFirstUpload = true;
        this.transferStarted = false;
        this.files = files;
        this.filesTransferEnded = 0;
        this.fileHelperQueue = new LinkedList<>();
        this.fileTransferingInParallel = 0;
        // Fills the four @Inject fields; it must run before startTransfer, which reads
        // domainManager, customizationHelper, promotionHelper and credentialManager.
        SmashApp.getComponent().inject(this);
    }

    private boolean isFirstUpload;
    private boolean isCancelled = false;
    /**
     * Every helper of the transfer, in file order; entries are never removed.
     */
    private final ArrayList<FileUploadHelper> fileUploadHelpers = new ArrayList<>();
    /**
     * Helpers not yet started; uploadFromFileQueue polls from the head.
     */
    private Queue<FileUploadHelper> fileHelperQueue;

    public void pauseTransfer() {

        this.isPaused = true;

        // cancelAll stops every queued and running call on the uploader client's dispatcher, not
        // only the calls of this transfer.
        this.manager.getOkHttpUploaderClient().dispatcher().cancelAll();
    }

    public void resumeTransfer() {

        this.isPaused = false;

        // Before creation succeeds this list is empty, so a resume then does nothing.
        for (FileUploadHelper fileUploadHelper: this.fileUploadHelpers) {
            fileUploadHelper.resumeUpload();
        }
    }

    public void createNewTransfer(Context context, OkHttpClient client, HttpUrl baseUrl, OnTransferResponseReceived delegate) {

        long totalSize = 0L;
        // For example, files of 1000 and 2500 bytes give a size of 3500 sent as "size".
        for (File file : this.files) {
            totalSize += file.length();
        }

        this.totalSizeToTransfer = totalSize;

        // Block until domain, customizations and promotions are refreshed
        Semaphore semaphore = new Semaphore(0);

        this.refreshTransferConfiguration(() -> {
            semaphore.release();
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            CrashLogReportUtils.log("Dispatch semaphore InterruptedException");
        }

        // Read only after the refresh, so the customization reflects the freshly fetched team and
        // domain.
        CustomizationHelper.CustomizationTransfer customization = this.customizationHelper.prepareTransferCustomization();

        String promotionId = this.promotionHelper.getPromotionIdToUse(context, domainManager.getTeam());

        try {
            JSONObject json = new JSONObject();
            json.put("size", totalSize);
            json.put("filesNumber", files.length);

            JSONObject customizationJson = new JSONObject();
            customizationJson.put("background", customization.getBackgroundURL());
            customizationJson.put("logo", customization.getLogoURL());
            json.put("customization", customizationJson);

            if(promotionId != null) {
                JSONObject promotionJson = new JSONObject();
                promotionJson.put("id", promotionId);
                json.put("promotion", promotionJson);
            }

            // Preview type and availability duration are sent only for EmailPassword users whose
            // domain has options.
            if (credentialManager.getUser().getType() == UserAuthentication.Provider.EmailPassword) {
                if (this.domainManager.getDomain().getOptions() != null) {
                    json.put("preview", this.domainManager.getDomain().getOptions().getTransfer().getPreview().getType());
                    json.put("availabilityDuration", this.domainManager.getDomain().getOptions().getTransfer().getAvailabilityDuration().getNumberOfSeconds());
                }
            }

            HttpUrl.Builder builder = baseUrl.newBuilder();

            // With both a team and a domain the request goes to base/team/{teamId}/transfer and
            // carries the domain name; otherwise it goes to base/transfer.
            if (this.domainManager.getTeam() != null && this.domainManager.getDomain() != null) {
                // add domain name
                String domainName = this.domainManager.getDomain().getName();
                if(domainName != null) {
                    json.put("domain", domainName);
                }
                builder.addPathSegment("team").addPathSegment(this.domainManager.getTeam().getId()).addPathSegment("transfer");
            } else {
                builder.addPathSegment("transfer");
            }

            RequestBody body = RequestBody.create(json.toString(), Config.JSON);

            Request request = new Request.Builder()
                    .url(builder.build())
                    .post(body)
                    .build();

            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    CrashLogReportUtils.log(e.getMessage());
                    FirebaseCrashlytics.getInstance().recordException(e);
                    delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.Unknown));
                    call.cancel();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // Only 201 counts as created; the "transfer" member of the response body is
                    // mapped onto SMTransfer by Gson.
                    if (response.code() == 201) {
                        String jsonData = response.body().string();
                        JsonParser jsonParser = new JsonParser();
                        JsonObject object = jsonParser.parse(jsonData).getAsJsonObject().getAsJsonObject("transfer");
                        SMTransfer transfer = new Gson().fromJson(object, SMTransfer.class);
                        delegate.onSuccess(transfer);
                    } else {
                        CrashLogReportUtils.log("Response error code " + response.code());
                        response.close();
                        // Any other status code is turned into an error type by ErrorType.valueOf.
                        delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.valueOf(response.code())));
                    }
                }
            });
        } catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            CrashLogReportUtils.log(e.getLocalizedMessage());
        }
    }

    /**
     * Runs the three fetches one after another on a single zero-permit semaphore: each acquire
     * consumes the one permit released by that fetch's callback, so the customization and
     * promotion fetches see the team set by the domain fetch. The listener is called on the same
     * thread at the end, so the caller's semaphore already holds a permit when it acquires.
     */
    private void refreshTransferConfiguration(OnCompleteListener listener) {

        final Semaphore dispatchSemaphore = new Semaphore(0);

        this.domainManager.fetchDomain(new OnCompleteListener() {
            @Override
            public void onComplete() {
                dispatchSemaphore.release();
            }
        });

        try {
            dispatchSemaphore.acquire();
        } catch (InterruptedException e) {
            CrashLogReportUtils.log("Dispatch semaphore InterruptedException");
        }

        this.customizationHelper.fetchCustomizations(this.domainManager.getTeam(), new OnCompleteListener() {
            @Override
            public void onComplete() {
                dispatchSemaphore.release();
            }
        });

        try {
            dispatchSemaphore.acquire();
        } catch (InterruptedException e) {
            CrashLogReportUtils.log("Dispatch semaphore InterruptedException");
        }

        this.promotionHelper.fetchPromotions(this.domainManager.getTeam(), new OnCompleteListener() {
            @Override
            public void onComplete() {
                dispatchSemaphore.release();
            }
        });

        try {
            dispatchSemaphore.acquire();
        } catch (InterruptedException e) {
            CrashLogReportUtils.log("Dispatch semaphore InterruptedException");
        }

        listener.onComplete();
    }

    public void lockTransfer(SMTransfer transfer, OnUploaderRequestCompletion delegate) {

        // Sends an empty JSON object as a PUT to endpoint/transfer/{id}/lock.
        RequestBody body = RequestBody.create("{}", Config.JSON);
        Request request = new Request.Builder()
                .url(manager.getEndpoint() + "/transfer/" + transfer.getId() + "/lock")
                .put(body)
                .build();

        this.manager.getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                CrashLogReportUtils.log(e.getMessage());
                delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.Unknown));
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                // The status stays readable after close; both 200 and 403 are reported as success.
                if (response.code() == 200 || response.code() == 403) {
                    delegate.onSuccess();
                } else {
                    CrashLogReportUtils.log("Response error code " + response.code());
                    CrashLogReportUtils.log("error while locking transfer " + response.code() + " " + response.message());
                    delegate.onFailed(new TransferErrorException(TransferErrorException.ErrorType.valueOf(response.code())));
                }
            }
        });
    }

    public void setCancelled(boolean cancelled) {
        isCancelled = cancelled;
    }

    public void setTransfer(SMTransfer transfer) {
        this.transfer = transfer;
    }

    public boolean isCancelled() {
        return this.isCancelled;
    }

    public int getFilesTransferEnded() {
        return this.filesTransferEnded;
    }

    public Long getTotalSizeToTransfer() {
        return this.totalSizeToTransfer;
    }

    public int getTotalNumberOfFiles() {
        return this.files.length;
    }

    /**
     * With no helpers the loop does not run and the result is true.
     */
    public boolean areAllFilesLocked() {
        for (FileUploadHelper fileUploadHelper : this.fileUploadHelpers) {
            if (!fileUploadHelper.isFileLocked()) {
                return false;
            }
        }

        return true;
    }

    public SMTransfer getTransfer() {
        return transfer;
    }

    /**
     * Null until the creation request succeeds and setTransfer is called.
     */
    private SMTransfer transfer;

    /**
     * Frees the ended file's slot and refills it before checking locks. With three files and two
     * parallel slots, the first end starts the third file; the lock request is sent only once all
     * three helpers report their file locked.
     */
    @Override
    public void OnFileTransferEnded() {
        this.filesTransferEnded++;
        this.fileTransferingInParallel--;

        uploadFromFileQueue();

        if(this.areAllFilesLocked()) {
            this.lockTransfer(transfer, new OnUploaderRequestCompletion() {
                @Override
                public void onSuccess() {
                    listener.onSuccess();
                }

                @Override
                public void onFailed(TransferErrorException ex) {
                    listener.onFailed(ex);
                }
            });
        }
    }

    @Override
    public void onFileUploaded() {

        this.filesUploaded++;
        // Uses >= so any extra call still reports LockingTransfer.
        if (this.filesUploaded >= this.files.length) {
            this.listener.onStateChanged(ProgressState.LockingTransfer);
        }
    }

    @Override
    public void onFailed(TransferErrorException exception) {
        this.listener.onFailed(exception);
    }

    public boolean isPaused() {
        return this.isPaused;
    }

    public boolean isTransferStarted() {
        return this.transferStarted;
    }

    /**
     * bytes is a delta; it is added to the running total and the total, not the delta, is
     * forwarded. Updates of 500, 300 and -300 forward 500, 800 and 500.
     */
    @Override
    public void update(long bytes) {

        if (bytes < 0) {
            Log.d(TAG, "bytes removed");
        }

        this.totalBytesUploaded += bytes;
        this.progressListener.update(this.totalBytesUploaded);
    }
}
