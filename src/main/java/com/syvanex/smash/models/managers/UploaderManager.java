/*
 * Keeps one shared holder for the app's two OkHttp clients, the transfer in progress and network
 * status, and polls internet connectivity every two seconds while listeners are registered.
 * setClients() must run before either client getter returns a non-null client.
 * observeNetworkAccess() starts a timer whose ticks re-run a ReactiveNetwork check and deliver
 * results on the main thread. Each result updates isOnline through setOnline() and calls every
 * registered OnNetworkStatus. Polling stops by itself once the listener list is empty, and
 * clearSingleton() also stops it so that it can be started again.
 */
package com.syvanex.smash.models.managers;

import com.github.pwittchen.reactivenetwork.library.rx2.ReactiveNetwork;
import com.syvanex.smash.SmashApp;
import com.syvanex.smash.models.helpers.TransferUploadHelper;
import com.syvanex.smash.models.interceptors.HeaderInterceptor;
import com.syvanex.smash.models.interceptors.RetryForTransferAPIInterceptor;
import com.syvanex.smash.models.interceptors.VersionAPIInterceptor;
import com.syvanex.smash.models.interfaces.OnNetworkStatus;
import com.syvanex.smash.models.utils.CrashLogReportUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

public class UploaderManager {

    public static final String TAG = UploaderManager.class.getName();

    /**
     * Created eagerly when the class loads; getInstance() always returns this one object.
     */
    private static UploaderManager INSTANCE = new UploaderManager();
    /**
     * Held only around add and remove; the polling callback copies the list without taking it.
     */
    private Object lock = new Object();
    private OkHttpClient okHttpBaseClient;
    private OkHttpClient okHttpUploaderClient;
    private TransferUploadHelper currentTransferHelper;
    /**
     * Starting at true means the first setOnline(false) notifies networkListener, while a first
     * setOnline(true) does not.
     */
    private boolean isOnline = true;
    private String currentTransferURL = null;
    private Single<Boolean> singleConnectivityCheck;
    private ArrayList<OnNetworkStatus> internetListeners = new ArrayList<>();
    /**
     * Synchronized view over internetListeners; add and remove go through it under lock, and the
     * polling loop reads a copy of it on the main thread.
     */
    private List<OnNetworkStatus> synInternetListenersList = Collections.synchronizedList(internetListeners);
    private String appVersion = "";
    private OnNetworkStatus networkListener;
    private boolean isListeningToNetworkAccess = false;
    /**
     * Consecutive offline results, compared with Config.MAX_TIMEOUT_RETRY_API_OFFLINE to decide
     * when listeners get timeOut().
     */
    private int occurenceInternetAccessTest = 0;
    private Timer timer;


    /**
     * Resets transfer and listener state and stops polling, so it can be restarted; the clients,
     * isOnline and networkListener are kept.
     */
    public void clearSingleton() {
        if (timer != null) {
            timer.cancel();
        }
        currentTransferURL = null;
        internetListeners.clear();
        synInternetListenersList.clear();
        currentTransferHelper = null;
        isListeningToNetworkAccess = false;
        occurenceInternetAccessTest = 0;
    }

    private UploaderManager(){}

    /**
     * Rebuilds both clients on each call. The base client runs its interceptors in the order
     * added: version, headers, then retry.
     */
    public void setClients() {
        HeaderInterceptor headerInterceptor = SmashApp.getComponent().getHeaderInterceptor();
        RetryForTransferAPIInterceptor retryForTransferAPIInterceptor = new RetryForTransferAPIInterceptor(
                Config.MAX_TIMEOUT_RETRY_API_OFFLINE, Config.MAX_RETRY_SERVER_ERROR);
        okHttpBaseClient = new OkHttpClient.Builder()
                .addInterceptor(new VersionAPIInterceptor())
                .addInterceptor(headerInterceptor)
                .addInterceptor(retryForTransferAPIInterceptor)
                .retryOnConnectionFailure(true)
                .build();

        // The uploader client carries none of the base client's interceptors; it only sets retry
        // on connection failure and a 60-second write timeout.
        OkHttpClient.Builder uploaderBuilder = new OkHttpClient.Builder()
                .retryOnConnectionFailure(true)
                .writeTimeout(60, TimeUnit.SECONDS);

        okHttpUploaderClient = uploaderBuilder.build();

        // Lets up to five calls to the same host run at once on the uploader client's dispatcher.
        okHttpUploaderClient.dispatcher().setMaxRequestsPerHost(5);
    }

    public void addNewInternetListener(OnNetworkStatus onNetworkStatus) {
        synchronized (lock) {
            synInternetListenersList.add(onNetworkStatus);
        }
    }

    public void removeInternetListener(OnNetworkStatus onNetworkStatus) {
        synchronized (lock) {
            synInternetListenersList.remove(onNetworkStatus);
        }
    }

    /**
     * A second call while polling is active does nothing; isListeningToNetworkAccess is cleared
     * only when the list empties or by clearSingleton().
     */
    public void observeNetworkAccess() {
        if (!isListeningToNetworkAccess) {
            isListeningToNetworkAccess = true;
            // Subscribing again on each tick runs a fresh connectivity check, so one Single serves
            // every tick.
            singleConnectivityCheck = ReactiveNetwork.checkInternetConnectivity();

            Timer timer = new Timer();
            this.timer = timer;
            CrashLogReportUtils.log("Ask for internet access listening");

            // First tick runs at once, then every 2000 ms until the timer is cancelled.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // A tick can still run after the list emptied and the check was nulled, so it
                    // returns without checking.
                    if (singleConnectivityCheck == null) return;
                    singleConnectivityCheck
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(isConnected -> {
                                if (isConnected) {
                                    // Offline results are counted since the network was last
                                    // seen, so a connected result and clearSingleton() reset it.
                                    occurenceInternetAccessTest = 0;
                                    UploaderManager.getInstance().setOnline(true);

                                    // A copy, as listeners remove themselves when called.
                                    for (OnNetworkStatus onNetworkStatus : new ArrayList<>(synInternetListenersList)) {
                                        if (onNetworkStatus != null)
                                              onNetworkStatus.isConnected();
                                    }

                                    // stop polling once no listener remains
                                    if (!(internetListeners.isEmpty())) {
                                        CrashLogReportUtils.log("remaining internet listener " + internetListeners.size());
                                    } else {
                                        CrashLogReportUtils.log("all internet listener cleared");
                                        // Cancels the timer captured by this task, which is the
                                        // one this call created.
                                        timer.cancel();
                                        singleConnectivityCheck = null;
                                        isListeningToNetworkAccess = false;
                                    }

                                } else {
                                    occurenceInternetAccessTest++;
                                    UploaderManager.getInstance().setOnline(false);
                                    for (OnNetworkStatus onNetworkStatus : new ArrayList<>(synInternetListenersList)) {
                                        if (onNetworkStatus != null)
                                           onNetworkStatus.isOffline();
                                    }

                                    // Once the count reaches the limit, timeOut() fires on that
                                    // tick and again on every later offline tick, until a
                                    // connected result resets the count.
                                    if (occurenceInternetAccessTest >= Config.MAX_TIMEOUT_RETRY_API_OFFLINE) {
                                        for (OnNetworkStatus onNetworkStatus : new ArrayList<>(synInternetListenersList)) {
                                            if (onNetworkStatus != null) {
                                                onNetworkStatus.timeOut();
                                            }
                                        }
                                    }
                                }

                            });
                }
            }, 0, 2000);
        }
    }

    public String getCurrentTransferURL() {
        return currentTransferURL;
    }

    public void setCurrentTransferURL(String urlTransfer) {
        this.currentTransferURL = urlTransfer;
    }

    public boolean isOnline() {
        return isOnline;
    }

    /**
     * Only a change of state reaches networkListener, and isOnline is assigned after the callback,
     * so a callback that reads isOnline() still sees the old value.
     */
    public void setOnline(boolean online) {
        if (online != isOnline) {
            if (networkListener != null) {
                if (online) {
                    networkListener.isConnected();
                } else {
                    networkListener.isOffline();
                }
            }
        }
        isOnline = online;
    }

    /**
     * Reads the transfer service URL from ServicesManager on each call.
     */
    public String getEndpoint() {
        return ServicesManager.Service.transfer.getUrl();
    }

    public static UploaderManager getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getOkHttpClient() {
        return okHttpBaseClient;
    }

    public OkHttpClient getOkHttpUploaderClient() {
        return okHttpUploaderClient;
    }

    public TransferUploadHelper getCurrentTransferHelper() {
        return currentTransferHelper;
    }

    public void setCurrentTransferHelper(TransferUploadHelper currentTransferHelper) {
        this.currentTransferHelper = currentTransferHelper;
    }

    public void setNetworkAccessListener(OnNetworkStatus onNetworkStatus) {
        this.networkListener = onNetworkStatus;
    }

    /**
     * Returns the live list, not a copy, so changes made through it skip the lock.
     */
    public ArrayList<OnNetworkStatus> getInternetListeners() {
        return internetListeners;
    }
}
