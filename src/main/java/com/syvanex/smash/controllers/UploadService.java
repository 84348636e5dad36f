/*
 * Runs a foreground upload of files that clients pick as content URIs. A client binds through
 * LocalBinder, calls setUriArray after onStartCommand (which replaces uriArray with an empty list
 * and creates pickiT), then calls findFilesFromURIArray, whose background task asks PickiT to
 * resolve each URI into a local file. Resolved files arrive through PickiTonCompleteListener; once
 * their count matches uriArray, the task authenticates through Config and hands the file array to
 * a TransferUploadHelper. Byte counts reach update(), and a one-second main-thread timer turns
 * them into local broadcasts and a progress notification, while pause, resume and cancel commands
 * arrive as local broadcasts on UPLOADER_RECEIVER.
 */
package com.syvanex.smash.controllers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syvanex.smash.R;
import com.syvanex.smash.SmashApp;
import com.syvanex.smash.models.BroadcastChannel;
import com.syvanex.smash.models.data.SharedStorage;
import com.syvanex.smash.models.enums.ProgressState;
import com.syvanex.smash.models.enums.Workflow;
import com.syvanex.smash.models.enums.errors.AuthenticationException;
import com.syvanex.smash.models.enums.errors.TransferErrorException;
import com.syvanex.smash.models.helpers.TransferUploadHelper;
import com.syvanex.smash.models.interfaces.OnAuthResponseReceived;
import com.syvanex.smash.models.interfaces.OnUserCredentialInit;
import com.syvanex.smash.models.interfaces.ProgressListener;
import com.syvanex.smash.models.interfaces.TransferTaskListener;
import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.CredentialManager;
import com.syvanex.smash.models.managers.DomainManager;
import com.syvanex.smash.models.managers.UploaderManager;
import com.syvanex.smash.models.utils.CrashLogReportUtils;
import com.syvanex.smash.models.utils.NotificationUtils;
import com.syvanex.smash.models.utils.TextFormatterUtils;
import com.syvanex.smash.models.utils.collections.AsyncTaskResult;
import com.syvanex.smash.pickit.PickiT;
import com.syvanex.smash.pickit.PickiTCallbacks;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;

import javax.inject.Inject;

import okhttp3.HttpUrl;

/**
 * Acts as its own callback target three ways: PickiT reports resolved paths, the transfer helper
 * reports end, failure and state changes, and the upload reports cumulative bytes written.
 */
public class UploadService extends Service implements PickiTCallbacks, TransferTaskListener, ProgressListener {

    private static final String TAG = UploadService.class.getName();

    /**
     * Used only to initialise the app and credentials before each transfer attempt, in
     * checkAppConfigIsReady.
     */
    @Inject
    Config config;

    @Inject
    CredentialManager credentialManager;

    /**
     * Supplies the host of the download URL built in onSuccess; a null domain or name falls back
     * to a fixed host.
     */
    @Inject
    DomainManager domainManager;

    /**
     * Action of every intent this service broadcasts; each intent carries exactly one of the
     * progress, file count, state or error extras.
     */
    public static final String TRANSFER_UPDATE_PROGRESS = "TRANSFER_UPDATE_PROGRESS";
    /**
     * Extra key holding a file count: resolved files while preparing, then the URI count once the
     * transfer starts.
     */
    public static final String FILES_SELECTED = "files_selected";
    public static final String FILES_ENDED = "files_ended";
    public static final String LOCAL_COPY_PROGRESS = "locale_copy_progress";
    /**
     * Action the workflow receiver is registered for; UI commands must be sent with it.
     */
    public static final String UPLOADER_RECEIVER = "UPLOADER_RECEIVER";

    /**
     * Source URIs for the current batch; its size is the target that filesToUpload must reach
     * before the transfer is configured.
     */
    ArrayList<Uri> uriArray;

    private final IBinder binder = new LocalBinder();
    private TransferUploadHelper transferUploadHelper;

    private Notification progressNotification;
    private NotificationManager notificationManager;
    /**
     * Both builders stay null until their notification is first shown, so a non-null builder tells
     * cancelAllNotifications which notification ids need cancelling.
     */
    private NotificationCompat.Builder progressUploadNotificationBuilder;
    private NotificationCompat.Builder progressLocalNotificationBuilder;

    /**
     * Distinct ids let the service, upload progress and local copy notifications be updated or
     * cancelled independently.
     */
    private static final int ID_NOTIFICATION_SERVICE = 1;
    private static final int ID_NOTIFICATION_PROGRESS = 2;
    private static final int ID_NOTIFICATION_COPY_LOCAL_PROGRESS = 3;

    /**
     * Once true, the transfer timer stops rescheduling itself; set on success, failure and cancel.
     */
    private boolean shouldCancelNotifications = false;

    /**
     * A non-null handler also marks the transfer timer as started, so startTransferTimerProgress
     * runs the loop at most once per service instance.
     */
    private Handler transferTimerHandler;
    private Runnable transferUpdater;

    private Handler preparingTimerHandler;
    private Runnable preparingUpdater;

    /**
     * Filled by PickiT callbacks in arrival order; recreated empty by findFilesFromURIArray.
     */
    private LinkedList<File> filesToUpload;
    /**
     * Latest cumulative byte count from update(); zero means nothing has been reported yet and
     * suppresses progress broadcasts.
     */
    private long totalBytesWritten;
    private PickiT pickiT;

    /**
     * Injection happens here, not in onCreate, so config and domainManager stay null until the
     * first start command; every start also resets the byte count and the URI list.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SmashApp.getComponent().inject(this);

        totalBytesWritten = 0;
        uriArray = new ArrayList<>();

        Notification notification = new NotificationCompat.Builder(this, NotificationUtils.CHANNEL_ID)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.smash_is_active))
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .build();

        // Promotes the service with its own notification id so the progress notifications can be
        // cancelled without removing this one.
        startForeground(ID_NOTIFICATION_SERVICE, notification);

        initPickIt();

        // The service is not recreated after the system kills it, so an interrupted upload is not
        // resumed.
        return START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        // Registered once per instance, matching the single unregister in onDestroy.
        super.onCreate();
        // Registered once per service, as it is unregistered once, in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(UPLOADER_RECEIVER));
    }

    /**
     * Clears temporary copies left by an earlier run before any new URI is resolved.
     */
    private void initPickIt(){
        pickiT = new PickiT(getApplicationContext(), this);
        pickiT.deleteTemporaryFile();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {
        UploadService getService() {
            // Return this instance of UploadService so clients can call public methods
            return UploadService.this;
        }
    }

    /**
     * Relies on onStartCommand having created pickiT; deleting its temporary copies last removes
     * the local files only after notifications and timers are stopped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);

        cancelAllNotifications();

        pickiT.deleteTemporaryFile();
    }

    /**
     * Despite the name, the value sent is the raw byte count from totalBytesWritten widened to
     * double, not a fraction.
     */
    private void broadcastProgressUpdate(double progress) {
        Intent intent = new Intent(TRANSFER_UPDATE_PROGRESS);
        intent.putExtra(BroadcastChannel.TRANSFER_PROGRESS, progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    final void broadcastSelectedFiles(int length) {
        Intent intent = new Intent(TRANSFER_UPDATE_PROGRESS);
        intent.putExtra(FILES_SELECTED, length);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    final void broadcastProgressState(ProgressState state) {
        Intent intent = new Intent(TRANSFER_UPDATE_PROGRESS);
        intent.putExtra(BroadcastChannel.TRANSFER_STATE, state.name());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Sends the numeric value of the error type, not the exception itself, so receivers must map
     * it back.
     */
    public void broadcastError(TransferErrorException transferErrorException) {
        Intent intent = new Intent(TRANSFER_UPDATE_PROGRESS);
        intent.putExtra(BroadcastChannel.TRANSFER_ERROR, transferErrorException.getType().getValue());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The timer starts before the helper exists, which is harmless because the timer reads
     * transferUploadHelper only after update() has set a non-zero byte count.
     */
    public void startTransfer(final File[] filesPath) {
        startTransferTimerProgress();

        transferUploadHelper = new TransferUploadHelper(filesPath, UploaderManager.getInstance(), this,
                this);
        transferUploadHelper.startTransfer(getApplicationContext());
    }

    /**
     * Adapts Config's credential callback to OnAuthResponseReceived, dropping the
     * refreshSharedCredentials flag.
     */
    private void checkAppConfigIsReady(final OnAuthResponseReceived onAuthResponseReceived) {

        CrashLogReportUtils.log("App will init");
        config.initApp(new OnUserCredentialInit() {

            @Override
            public void onSuccess(boolean refreshSharedCredentials) {
                onAuthResponseReceived.onSuccess();
            }

            @Override
            public void onFailed(AuthenticationException exception) {
                onAuthResponseReceived.onFailed(exception);
            }
        });
    }

    /**
     * Authenticates first and then starts the upload on the main looper. A TimeOut failure reports
     * WaitingForInternet and retries the whole call after 2 s, with no retry limit. Any other
     * failure ends the transfer as onFailed does, a refused token as Unauthorized.
     */
    final void prepareAndStartTransfer(final File[] files) {

        checkAppConfigIsReady(new OnAuthResponseReceived() {

            @Override
            public void onSuccess() {

                // Posting to the main looper keeps startTransfer, and the Handler it creates with
                // the current looper, on the main thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Reports the URI count; it equals filesToUpload's size when reached
                        // through configureTransfer.
                        broadcastSelectedFiles(uriArray.size());
                        startTransfer(files);
                    }
                });

            }

            @Override
            public void onFailed(AuthenticationException exception) {
                new Handler(Looper.getMainLooper()).post(() -> {

                    CrashLogReportUtils.log("Error while trying to authenticate user in upload service");

                    if (exception.getType() == AuthenticationException.Type.TimeOut) {
                        broadcastProgressState(ProgressState.WaitingForInternet);

                        // Runs inside a main-looper post, so this Handler also posts the retry to
                        // the main thread.
                        new Handler().postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                prepareAndStartTransfer(files);
                            }
                        }, 2000); // 2000 milis -- > 2s
                    } else {
                        FirebaseCrashlytics.getInstance().recordException(exception);
                        // A CanNotRefreshToken failure becomes Unauthorized; every other
                        // non-timeout type becomes Unknown.
                        UploadService.this.onFailed(new TransferErrorException(exception.getType() == AuthenticationException.Type.CanNotRefreshToken
                                ? TransferErrorException.ErrorType.Unauthorized : TransferErrorException.ErrorType.Unknown));
                    }

                });

            }
        });

    }

    private void saveUrlInPreference(String url) {

        // save in preference last transfer URL
        SharedStorage.setLastSmashURL(SharedStorage.getPrivateShared(getApplicationContext()), url);
    }

    /**
     * Order matters: pending HTTP calls are cancelled and the helper is marked cancelled so late
     * update() and onSuccess calls are ignored, then the timer is told to stop, the uploader
     * singleton is cleared and the service stops. With no helper yet, only the last three steps
     * run.
     */
    private void cancelTransfer() {

        if (transferUploadHelper != null) {
            UploaderManager.getInstance().getOkHttpUploaderClient().dispatcher().cancelAll();
            transferUploadHelper.setCancelled(true);
        }

        shouldCancelNotifications = true;
        UploaderManager.getInstance().clearSingleton();
        stopService();
    }


    /**
     * On Android O and later the foreground notification is removed explicitly before the service
     * stops itself.
     */
    private void stopService() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
        }

        stopSelf();
    }

    /**
     * Stops both timers before cancelling notifications, so no tick can post a progress
     * notification again after it is cancelled.
     */
    private void cancelAllNotifications() {

        if (transferTimerHandler != null && transferUpdater != null) {
            transferTimerHandler.removeCallbacks(transferUpdater);
        }

        cancellPreparingTimer();

        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }

        if (progressUploadNotificationBuilder != null) {
            Log.d(TAG, "cancel progress notification");
            // Clears the progress bar on the builder, so a later build from it shows no bar.
            progressUploadNotificationBuilder.setProgress(0, 0, false);
            notificationManager.cancel(ID_NOTIFICATION_PROGRESS);
        }

        if (progressLocalNotificationBuilder != null) {
            notificationManager.cancel(ID_NOTIFICATION_COPY_LOCAL_PROGRESS);
        }
    }

    /**
     * Every second broadcasts how many files are resolved so far, e.g. 2 of 5 URIs done sends 2.
     * The handler null check stops double scheduling, and cancellPreparingTimer nulls it so a
     * later batch can start again.
     */
    private void startPreparingTimer() {

        if (preparingTimerHandler != null) return;

        preparingTimerHandler = new Handler(getApplicationContext().getMainLooper());
        preparingUpdater = () -> {
            broadcastSelectedFiles(filesToUpload.size());
            preparingTimerHandler.postDelayed(preparingUpdater, 1000);
        };

        preparingTimerHandler.post(preparingUpdater);
    }

    /**
     * Both handler and runnable must exist; nulling the handler afterwards re-arms
     * startPreparingTimer.
     */
    private void cancellPreparingTimer() {

        if (!(preparingTimerHandler != null && preparingUpdater != null)) return;

        preparingTimerHandler.removeCallbacks(preparingUpdater);
        preparingTimerHandler = null;
    }

    /**
     * The Handler binds to the calling thread's looper, so this must be called from a looper
     * thread, which prepareAndStartTransfer arranges.
     */
    private void startTransferTimerProgress() {

        if (transferTimerHandler != null) return;

        transferTimerHandler = new Handler();
        transferUpdater = () -> {

            // Returning without reposting ends the loop for good.
            if (shouldCancelNotifications) {
                if (progressUploadNotificationBuilder != null) {
                    progressUploadNotificationBuilder.setProgress(0, 0, false);
                }
                return;
            }

            if (totalBytesWritten != 0) {

                broadcastProgressUpdate(totalBytesWritten);

                if (progressUploadNotificationBuilder == null) {

                    // Title picks the singular string only for exactly one file and includes the
                    // formatted total size.
                    int totalFile = filesToUpload.size();
                    long totalSize = UploaderManager.getInstance().getCurrentTransferHelper().getTotalSizeToTransfer();
                    String formatSizePath = TextFormatterUtils.formatSize(getApplicationContext(), totalSize);

                    String contentTitle = totalFile == 1 ? getString(R.string.title_progress_notification, String.valueOf(totalFile), formatSizePath) :
                            getString(R.string.title_progress_notification_plural, String.valueOf(totalFile), formatSizePath);

                    progressUploadNotificationBuilder = new NotificationCompat.Builder(this, NotificationUtils.CHANNEL_ID)
                            .setContentTitle(contentTitle)
                            .setOnlyAlertOnce(true)
                            .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                            .setContentText(getString(R.string.transfer_running))
                            .setSmallIcon(android.R.drawable.stat_sys_upload)
                            .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                                    android.R.drawable.stat_sys_upload))
                            .setAutoCancel(true);
                }

                if (progressUploadNotificationBuilder != null) {
                    // Percent is rounded up, e.g. 512 of 2048 bytes gives 25, and 1 of 3000 bytes
                    // gives 0.033 then 1, so any non-zero progress shows at least 1%.
                    int progress = (int) Math.round(Math.ceil((totalBytesWritten / (double) transferUploadHelper.getTotalSizeToTransfer()) * 100));
                    progressUploadNotificationBuilder.setProgress(100, progress, false);

                    if (notificationManager == null) {
                        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    }

                    notificationManager.notify(ID_NOTIFICATION_PROGRESS, progressUploadNotificationBuilder.build());
                }
            }

            // Reposts even when no bytes were written yet, so the loop keeps polling until
            // shouldCancelNotifications is set.
            transferTimerHandler.postDelayed(transferUpdater, 1000);
        };

        transferTimerHandler.post(transferUpdater);
    }

    /**
     * Shows an indeterminate copy notification once per instance; the non-null builder blocks
     * repeats for later files.
     */
    @Override
    public void PickiTonStartListener() {
        if (progressLocalNotificationBuilder == null) {
            progressLocalNotificationBuilder = new NotificationCompat.Builder(this, NotificationUtils.CHANNEL_ID)
                    .setContentTitle(getString(R.string.app_name))
                    .setOnlyAlertOnce(true)
                    .setColor(ContextCompat.getColor(getApplicationContext(), R.color.colorPrimary))
                    .setContentText(getString(R.string.transfer_will_start))
                    .setProgress(100, 0, true)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setLargeIcon(BitmapFactory.decodeResource(getResources(),
                            android.R.drawable.stat_sys_download))
                    .setAutoCancel(true);

            if (notificationManager == null) {
                notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            }

            notificationManager.notify(ID_NOTIFICATION_COPY_LOCAL_PROGRESS, progressLocalNotificationBuilder.build());
        }
    }

    /**
     * Copy progress is ignored, so the copy notification stays indeterminate.
     */
    @Override
    public void PickiTonProgressUpdate(int progress) {

    }

    /**
     * Each successful callback adds one file; a failure broadcasts FileNotFound and adds nothing.
     */
    @Override
    public void PickiTonCompleteListener(String path, boolean wasDriveFile, boolean wasUnknownProvider, boolean wasSuccessful, String reason) {

        if (wasSuccessful) {
            File file = new File(path);
            filesToUpload.add(file);

            // Fires the parked listener exactly when the last file lands, which is set only if the
            // background task finished before all callbacks arrived.
            if (filesToUpload.size() == uriArray.size()) {
                Log.d(TAG, filesToUpload.size() +" files selected");

                if (pathFinderListener != null) {
                    pathFinderListener.onAllPathFounded();
                }
            }

        } else {
            broadcastError(new TransferErrorException(TransferErrorException.ErrorType.FileNotFound));
        }

    }

    /**
     * Resume and Pause need a helper, so they must only arrive after startTransfer; Cancel also
     * works before it.
     */
    private void controlTransferWorkflow(Workflow workflow) {

        switch (workflow) {
            case Resume:
                transferUploadHelper.resumeTransfer();
                break;

            case Cancel:
              cancelTransfer();
                break;

            case Pause:
                transferUploadHelper.pauseTransfer();
                break;

            default:
                break;
        }
    }

    /**
     * Only the text changes here; it becomes visible on the next timer tick, which rebuilds and
     * posts the notification.
     */
    private void updateNotificationProgressWithState(ProgressState state) {

        if (progressUploadNotificationBuilder != null) {
            switch (state) {

                case Uploading:
                    progressUploadNotificationBuilder.setContentText(getString(R.string.transfer_running));
                    break;
                case WaitingForInternet:
                    progressUploadNotificationBuilder.setContentText(getString(R.string.transfer_waiting_network_access));
                    break;
                case LockingTransfer:
                    progressUploadNotificationBuilder.setContentText(getString(R.string.preparing_url));
                    break;
                case Paused:
                    progressUploadNotificationBuilder.setContentText(getString(R.string.transfer_pause));
                    break;
                default:
                    break;
            }
        }
    }

    // Handle workflow messages sent to the uploader receiver
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Every message is routed through the workflow switch first; the notification state is
            // an optional second extra in the same intent.
            Workflow workflow = Workflow.valueOf(intent.getIntExtra(BroadcastChannel.CONTROL_STATE_FROM_UI, -1));
            controlTransferWorkflow(workflow);

            String stateString = intent.getStringExtra(BroadcastChannel.UPDATE_NOTIFICATION_STATE);
            if (stateString != null) {
                ProgressState state = ProgressState.valueOf(stateString);
                updateNotificationProgressWithState(state);
            }

        }
    };

    /**
     * Holds the service weakly so a pending task does not keep a destroyed service alive; both
     * phases give up if it is gone.
     */
    private static class FindAllPathsTask extends AsyncTask<Void, Void, AsyncTaskResult<String>> {
        private WeakReference<UploadService> serviceReference;

        FindAllPathsTask(UploadService service) {
            serviceReference = new WeakReference<>(service);
        }

        @Override
        protected AsyncTaskResult<String> doInBackground(Void... voids) {
            CrashLogReportUtils.log("starting asynctask");
            UploadService transferService = serviceReference.get();

            if (transferService == null) {
                CrashLogReportUtils.log("reference to service became null in doInBackground Asynctask");
                return null;
            }

            // Results come back through PickiTonCompleteListener rather than from this call, so
            // this loop only starts the resolutions.
            for (Uri uri : transferService.uriArray) {
                try {
                    transferService.pickiT.getPath(uri, Build.VERSION.SDK_INT);
                } catch (IllegalArgumentException e) {
                    CrashLogReportUtils.log("error while fetching path for file uri : " + uri);
                    FirebaseCrashlytics.getInstance().recordException(e);
                    // The first URI that throws stops the loop and turns into a FileNotFound
                    // result.
                    return new AsyncTaskResult<>(new TransferErrorException(TransferErrorException.ErrorType.FileNotFound));
                }
            }

            // The empty string only marks success; its value is not used.
            return new AsyncTaskResult<>("");
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<String> result) {
            super.onPostExecute(result);

            CrashLogReportUtils.log("all files path fetched");
            UploadService transferService = serviceReference.get();

            if (transferService == null) {
                CrashLogReportUtils.log("reference to service became null in onPostExecute Asynctask");
                return;
            }

            if (result.getError() != null) {
                transferService.broadcastError(result.getError());
                return;
            }

            // Either every callback already arrived and the transfer is configured now, or a
            // listener is parked so the last callback configures it.
            if (transferService.filesToUpload.size() == transferService.uriArray.size()) {
                configureTransfer(transferService);
            } else {
                transferService.pathFinderListener = new PathFinderListener() {
                    @Override
                    public void onAllPathFounded() {
                        configureTransfer(transferService);
                    }
                };
            }
        }

        /**
         * Copies the list into an array in arrival order, stops the preparing broadcasts, then
         * starts or rejects the transfer; the copy notification is cancelled either way.
         */
        private void configureTransfer(UploadService transferService) {

            File[] files = new File[transferService.filesToUpload.size()];

            int i = 0;
            for (File f : transferService.filesToUpload) {
                files[i] = f;
                ++i;
            }
            transferService.cancellPreparingTimer();

            if (transferService.checkAllFilesValidity(files)) {
                transferService.prepareAndStartTransfer(files);
            } else {
                transferService.broadcastError(new TransferErrorException(TransferErrorException.ErrorType.FileNotFound));
            }

            if (transferService.notificationManager != null) {
                transferService.notificationManager.cancel(ID_NOTIFICATION_COPY_LOCAL_PROGRESS);
            }
        }
    }

    /**
     * Returns false as soon as any file reports length zero, which includes an empty file and, by
     * File.length, a missing one; an empty array returns true.
     */
    public boolean checkAllFilesValidity(File[] filesPath) {
        boolean flag = true;
        for (int i = 0; flag && i < filesPath.length; ++i) {
            if (filesPath[i].length() == 0) {
                flag = false;
            }
        }

        return flag;
    }

    @Override
    public void onSuccess() {

        HttpUrl.Builder builder = new HttpUrl.Builder();
        builder.scheme("https");

        if (domainManager.getDomain() != null && domainManager.getDomain().getName() != null) {
            builder.host(domainManager.getDomain().getName());
        } else {
            builder.host("fromsmash.com");
        }
        builder.addPathSegment(transferUploadHelper.getTransfer().getId());

        HttpUrl url = builder.build();
        CrashLogReportUtils.log("Transfer ended. Download with url : " + url.toString());

        // Set before the cancelled check so the timer stops in both branches.
        shouldCancelNotifications = true;

        // A cancelled transfer neither broadcasts Ended nor stops here, since cancelTransfer
        // already stopped the service.
        if (!transferUploadHelper.isCancelled()) {

            broadcastProgressState(ProgressState.Ended);
            UploaderManager.getInstance().setCurrentTransferURL(url.toString());
            saveUrlInPreference(url.toString());

            stopService();
        } else {
            CrashLogReportUtils.log("Transfer was cancelled");
        }

    }

    /**
     * The error is broadcast before cancelTransfer, because cancelTransfer stops the service.
     */
    @Override
    public void onFailed(TransferErrorException exception) {
        shouldCancelNotifications = true;
        CrashLogReportUtils.log("Transfer failed");
        CrashLogReportUtils.logException(exception);

        broadcastError(exception);
        cancelTransfer();
    }

    @Override
    public void onStateChanged(ProgressState state) {
        broadcastProgressState(state);
    }

    /**
     * Reports after a cancel are dropped so the notification no longer moves.
     */
    @Override
    public void update(long bytesWritten) {

        if (transferUploadHelper.isCancelled()) return;

        totalBytesWritten = bytesWritten;
    }

    public void setUriArray(ArrayList<Uri> uriArray) {
        this.uriArray = uriArray;
    }


    /**
     * Set by FindAllPathsTask only when resolution is still incomplete; read by
     * PickiTonCompleteListener.
     */
    private PathFinderListener pathFinderListener;

    /**
     * Starts the preparing timer before the task so count broadcasts begin at zero, then runs the
     * task on the thread pool so it is not serialised behind other AsyncTasks.
     */
    public void findFilesFromURIArray(){
        filesToUpload = new LinkedList<>();
        startPreparingTimer();

        new FindAllPathsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Called once, when the resolved file count first matches the URI count.
     */
    interface PathFinderListener {
        void onAllPathFounded();
    }
}
