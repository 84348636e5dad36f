/*
 * Shows the progress of an upload run by UploadService, driven by local broadcasts. The receiver
 * registered in onCreate sorts each broadcast into byte progress, a state name, an error code,
 * local copy progress or a count of files ready. Byte progress goes through updateUploadProgress
 * into the percent, size, speed and remaining-time views, and state names go through
 * updateUIWithState. Pause, resume and cancel go back to the service as Workflow values on
 * UPLOADER_RECEIVER, and each state change also sends a notification-state broadcast on that
 * channel. The state, pause flag, broadcast counter and byte counters persist between broadcasts,
 * so each update is measured against earlier ones.
 */
package com.syvanex.smash.controllers;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mikhaellopez.circularprogressbar.CircularProgressBar;
import com.syvanex.smash.R;
import com.syvanex.smash.models.BroadcastChannel;
import com.syvanex.smash.models.enums.ProgressState;
import com.syvanex.smash.models.enums.Workflow;
import com.syvanex.smash.models.enums.errors.TransferErrorException;
import com.syvanex.smash.models.interfaces.OnNetworkStatus;
import com.syvanex.smash.models.managers.UploaderManager;
import com.syvanex.smash.models.utils.AnimationUtils;
import com.syvanex.smash.models.utils.ShareUtil;
import com.syvanex.smash.models.utils.TextFormatterUtils;
import com.syvanex.smash.models.utils.TimeRemainingFormatter;

import java.text.DecimalFormat;

public class ProgressTransferActivity extends AppCompatActivity {
    /**
     * Starting value of occurence, so the first speed update comes on the third progress
     * broadcast: the counter is 1, 2, 3 on the first three calls and only 3 divides by
     * INTERVAL_TIME_SPEED.
     */
    private static final int FIRST_UPDATE = 1;
    public static final String TAG = ProgressTransferActivity.class.getName();
    public static final String IS_TRANSFER_ENDED_CORRECTLY = "IS_TRANSFER_ENDED_CORRECTLY";
    private ImageButton closeTransferImageButton;
    private AlertDialog errorDialog;
    private CircularProgressBar circularProgressBar;
    /**
     * Counts progress broadcasts; the receiver raises it after each updateUploadProgress call, and
     * a multiple of INTERVAL_TIME_SPEED triggers a speed and remaining-time update.
     */
    private int occurence;
    private boolean isPaused;
    /**
     * Last byte total taken from a progress broadcast; speed and remaining time are measured
     * against it.
     */
    private double totalBytesWritten;
    private double progressPercent;
    /**
     * Byte total at the last percent update; percent and size change only when a broadcast goes
     * above it.
     */
    private double previousSecondBytesAmount;
    private Button cancelButton;
    /**
     * Byte total at the last speed update; the next speed is the difference from this value.
     */
    private double previousIntervalBytesAmount;
    private Button pauseButton;
    private Button resumeButton;
    private TextView speedTextView;
    private TextView remainingTimeTextView;
    private TextView progressSizeTextView;
    private TextView progressPercentTextView;
    private TextView transferStateTextView;
    private TextView labelPercentTextView;
    private TextView shareSmashTextView;
    private TextView filesProgressionTextView;
    private DecimalFormat formatter;
    private Button shareButton;
    private ImageView logoImageView;
    /**
     * Speed is the byte difference since the last speed update divided by this number, and that
     * update runs on every third progress broadcast. Example: 3,000,000 then 4,500,000 bytes gives
     * 1,500,000 / 3 = 500,000.
     */
    public static final int INTERVAL_TIME_SPEED = 3;
    private int totalNumberOfFilesToTransfer;
    /**
     * Starts as Preparing and is changed only by updateUIWithState; the network listener reads it
     * to pick the label to show.
     */
    private ProgressState state = ProgressState.Preparing;
    /**
     * Set once the transfer is locking, so later updates do not fade the speed, size and
     * remaining-time views back in after setLockingView has hidden them.
     */
    private boolean stopUpdateTransferValues;
    /**
     * Decides whether back and the close button return a result or cancel the transfer.
     */
    private boolean isTransferEnded;
    /**
     * Last count of files ready, used as the start of the next counter animation.
     */
    private int filesReadyToUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transfer_progress);
        // The "#" pattern prints the percent with no decimals, so an animated value of 42.7 shows
        // as 43.
        formatter = new DecimalFormat("#");
        initViews();
        setButtonListener();
        occurence = FIRST_UPDATE;
        totalBytesWritten = 0.0;
        progressPercent = 0.0;
        previousSecondBytesAmount = 0.0;
        previousIntervalBytesAmount = 0.0;
        filesReadyToUpload = 0;
        isTransferEnded = false;
        // Total file count shown beside the ready count; 0 if the starter left the extra out.
        totalNumberOfFilesToTransfer = getIntent().getIntExtra("number_Of_files", 0);
        stopUpdateTransferValues = false;
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter(UploadService.TRANSFER_UPDATE_PROGRESS));
        startRotatingProgress();
        animateTransferLabelState();
        // Network changes only alter the label and the notification, never the state field, so the
        // next state broadcast still decides the view.
        UploaderManager.getInstance().setNetworkAccessListener(new OnNetworkStatus() {
            @Override
            public void isConnected() {
                // runOnUiThread keeps the view changes on the UI thread whichever thread calls the
                // listener.
                runOnUiThread(() -> {
                    switch (state) {
                        case Uploading: transferStateTextView.setText(R.string.transfer_running);
                            break;
                        case Paused: transferStateTextView.setText(R.string.transfer_pause);
                            break;
                        case Preparing: transferStateTextView.setText(R.string.transfer_will_start);
                            break;
                        case LockingTransfer: transferStateTextView.setText(R.string.preparing_url);
                            break;
                    }
                    // The notification gets the current state back, replacing the
                    // WaitingForInternet sent while offline.
                    updateNotificationBroadcast(state);
                });
            }

            @Override
            public void isOffline() {
                runOnUiThread(() -> {
                    // Other states, such as Ended, keep their label while offline.
                    if (state == ProgressState.Uploading || state == ProgressState.Paused
                            || state == ProgressState.Preparing || state == ProgressState.LockingTransfer) {
                        transferStateTextView.setText(R.string.transfer_waiting_network_access);
                    }
                    // The notification goes to WaitingForInternet in every state, while the state
                    // field keeps its value so isConnected can restore the right label.
                    updateNotificationBroadcast(ProgressState.WaitingForInternet);
                });
            }

            @Override
            public void timeOut() {

            }
        });
    }

    private void animateTransferLabelState() {
        // Fades the state label in one short animation duration after creation.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                AnimationUtils.fadeIn(ProgressTransferActivity.this, transferStateTextView);
            }
        }, getResources().getInteger(R.integer.shortAnimationDuration));
    }

    private void initViews() {
        progressSizeTextView = findViewById(R.id.progressSizeTextView);
        progressPercentTextView = findViewById(R.id.progressPercentTextView);
        transferStateTextView = findViewById(R.id.transferStateTextView);
        shareSmashTextView = findViewById(R.id.shareSmashTextView);
        remainingTimeTextView = findViewById(R.id.remainingTimeTextView);
        labelPercentTextView = findViewById(R.id.labelPercentTextView);
        shareButton = findViewById(R.id.shareButton);
        circularProgressBar = findViewById(R.id.circularProgressBar);
        logoImageView = findViewById(R.id.animatedSmashLogoImageView);
        cancelButton = findViewById(R.id.cancelButton);
        pauseButton = findViewById(R.id.pauseButton);
        resumeButton = findViewById(R.id.resumeButton);
        closeTransferImageButton = findViewById(R.id.closeTransferImageButton);
        speedTextView = findViewById(R.id.speedTextView);
        filesProgressionTextView = findViewById(R.id.filesReadyForUploadTextView);
    }

    @Override
    public void onBackPressed() {
        // After the end the caller gets RESULT_OK; before it, back asks before cancelling instead
        // of leaving the transfer running.
        if (isTransferEnded) {
            endActivityWithResult();
        } else {
            askUserConfirmCancel();
        }
    }

    private void setButtonListener() {
        cancelButton.setOnClickListener(view -> askUserConfirmCancel());

        pauseButton.setOnClickListener(view -> pauseTransfer());

        resumeButton.setOnClickListener(view -> {
            // Cleared first so that later progress broadcasts update the views again.
            isPaused = false;
            // If the Ended state arrived while paused, resuming shows the ended view instead of
            // sending Resume to the service.
            if (state != ProgressState.Ended) {
                updateUIWithState(ProgressState.Uploading);
                // Arguments are the reverse of the crossfade in the Paused case, swapping the two
                // buttons back.
                AnimationUtils.crossfade(ProgressTransferActivity.this, pauseButton, resumeButton);
                controlTransferWorkflow(Workflow.Resume);
            } else {
                transferEnded();
            }
        });

        shareButton.setOnClickListener(view ->
                ShareUtil.url(UploaderManager.getInstance().getCurrentTransferURL(), this));

        // Unlike back and the cancel button, the close button cancels a running transfer with no
        // confirmation.
        closeTransferImageButton.setOnClickListener(view -> {
            if (isTransferEnded) {
                endActivityWithResult();
            } else {
                cancelTransfer();
            }
        });
    }

    private void pauseTransfer() {
        // Set before updateUIWithState so that the Paused case shows zero speed and hides the
        // remaining time.
        isPaused = true;
        controlTransferWorkflow(Workflow.Pause);
        updateUIWithState(ProgressState.Paused);
        FirebaseAnalytics.getInstance(this).logEvent("transferPaused", null);
    }

    private void askUserConfirmCancel() {
        // Only the positive button cancels; the negative one just closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(getString(android.R.string.cancel))
                .setMessage(getString(R.string.cancel_transfer_confirmation_dialog))
                .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        cancelTransfer();
                    }
                }).setNegativeButton(getString(R.string.no), null).show();
    }

    private void endActivityWithResult() {
        // The result is set only on this path, so a cancelled transfer finishes with no result
        // set.
        setResult(RESULT_OK, null);
        finish();
    }

    private void cancelTransfer() {
        // The service is told to cancel before the screen closes.
        controlTransferWorkflow(Workflow.Cancel);
        FirebaseAnalytics.getInstance(this).logEvent("userCancelledTransfer", null);
        finish();
    }

    private void updateUIWithState(ProgressState state) {
        // The field and the notification are updated before the switch, so the service hears of
        // every state, even one with no case below.
        this.state = state;
        updateNotificationBroadcast(state);
        switch (state) {
            case Uploading:
                // While offline the state still becomes Uploading; only the label differs.
                if (UploaderManager.getInstance().isOnline()) {
                    this.state = ProgressState.Uploading;
                    transferStateTextView.setText(getString(R.string.transfer_running));
                } else {
                    transferStateTextView.setText(getString(R.string.transfer_waiting_network_access));
                }
                // Once uploading starts, the files-ready counter is hidden and the pause button
                // shown.
                AnimationUtils.fadeOut(this, filesProgressionTextView);
                AnimationUtils.fadeIn(this, pauseButton);
                break;

            case Paused:
                transferStateTextView.setText(getString(R.string.transfer_pause));
                AnimationUtils.crossfade(this, resumeButton, pauseButton);
                // With isPaused already true, this writes a zero speed, and the false flag makes
                // updateEstimatedTime fade the remaining time out without dividing.
                updateSpeedTransfer();
                updateEstimatedTime(0.0, false);

                break;

            case Ended:
                transferEnded();
                break;

            case LockingTransfer:
                // Set before setLockingView so the views it hides stay hidden.
                stopUpdateTransferValues = true;
                transferStateTextView.setText(getString(R.string.preparing_url));
                setLockingView();

                break;
            case WaitingForInternet:
                transferStateTextView.setText(getString(R.string.transfer_waiting_network_access));
                break;
        }
    }

    private void setLockingView() {
        int durationAnimation = getResources().getInteger(R.integer.shortAnimationDuration);
        // The state is already LockingTransfer here, so 100 passes the 99 cap in
        // updatePercentProgress, unless the pause flag makes that method return early.
        updatePercentProgress(100.0);
        AnimationUtils.fadeOut(durationAnimation, remainingTimeTextView);
        AnimationUtils.fadeOut(durationAnimation, progressSizeTextView);
        AnimationUtils.fadeOut(durationAnimation, speedTextView);
        AnimationUtils.fadeOut(durationAnimation, resumeButton);
        AnimationUtils.fadeOut(durationAnimation, pauseButton);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered once in onCreate, so updates that arrive while the screen is paused are kept.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        UploaderManager.getInstance().setNetworkAccessListener(null);
    }

    private void transferEnded() {
        // Logged each time the ended view is built; the flag changes back and close to return a
        // result.
        analytics();
        isTransferEnded = true;
        setEndedView();
    }

    private void setEndedView() {
        // Stops the endless rotation started in onCreate.
        circularProgressBar.clearAnimation();
        int durationAnimation = getResources().getInteger(R.integer.shortAnimationDuration);
        transferStateTextView.setText(getString(R.string.transfer_ended));
        AnimationUtils.fadeOut(durationAnimation, cancelButton);
        labelPercentTextView.setVisibility(View.INVISIBLE);
        progressPercentTextView.setVisibility(View.INVISIBLE);
        constructLogoAnimation();
        // Staggered fade-ins: close button after one duration, share text after two, share button
        // after three.
        AnimationUtils.fadeIn(this, closeTransferImageButton, durationAnimation);
        AnimationUtils.fadeIn(this, shareSmashTextView, durationAnimation * 2);
        AnimationUtils.fadeIn(this, shareButton, durationAnimation * 3);
        AnimationUtils.fadeOut(durationAnimation, remainingTimeTextView);
        AnimationUtils.fadeOut(durationAnimation, progressSizeTextView);
        AnimationUtils.fadeOut(durationAnimation, speedTextView);
        remainingTimeTextView.setVisibility(View.INVISIBLE);
        progressSizeTextView.setVisibility(View.INVISIBLE);
        speedTextView.setVisibility(View.INVISIBLE);
        resumeButton.setVisibility(View.INVISIBLE);
        pauseButton.setVisibility(View.INVISIBLE);
    }

    private void analytics() {
        FirebaseAnalytics.getInstance(this).logEvent("transfer_ended_successfully", null);
    }

    private void startRotatingProgress() {
        // Spins the bar a full turn around its centre every 3000 ms at a constant rate, repeating
        // until setEndedView clears it.
        RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setDuration(3000);
        rotateAnimation.setFillAfter(true);
        circularProgressBar.startAnimation(rotateAnimation);
    }

    private double updateSpeedTransfer() {
        double speed = 0.0;
        // Paused, or no new bytes since the last speed update, shows a zero speed and returns 0.
        if (!isPaused && !(totalBytesWritten == previousIntervalBytesAmount)) {
            double differenceBytes = (totalBytesWritten - previousIntervalBytesAmount);
            double intervalSpeed = differenceBytes / INTERVAL_TIME_SPEED;

            // A negative difference leaves the text as it was and returns 0.
            if (intervalSpeed >= 0.0) {
                speedTextView.setText(getString(R.string.speed_transfer, TextFormatterUtils.formatSize(this, intervalSpeed)));
                speed = intervalSpeed;
            }
            // The speed view fades in on its first real value, unless the transfer is locking.
            if (speedTextView.getVisibility() != View.VISIBLE && !stopUpdateTransferValues) {
                AnimationUtils.fadeIn(this, speedTextView);
            }
        } else {
            speedTextView.setText(getString(R.string.speed_transfer, TextFormatterUtils.formatSize(this, 0.0)));
        }
        return speed;
    }

    private void updateSizeProgress(double totalBytesWritten) {
        // Size text stops changing while paused.
        if (isPaused) {
            return;
        }

        // A byte total above the full size is ignored and the previous text is kept.
        if (totalBytesWritten > UploaderManager.getInstance().getCurrentTransferHelper().
                getTotalSizeToTransfer().longValue()) {
            return;
        }

        String progress = TextFormatterUtils.formatToSizeProgressText(
                this, totalBytesWritten,
                UploaderManager.getInstance().getCurrentTransferHelper().getTotalSizeToTransfer().longValue());

        progressSizeTextView.setText(progress);
        if (progressSizeTextView.getVisibility() != View.VISIBLE && !stopUpdateTransferValues) {
            // A faster fade of 100 ms for the first size text.
            AnimationUtils.fadeIn(this, progressSizeTextView, 100L);
        }
    }

    /**
     * @param speed returned value by updateSpeedTransfer
     */
    // TODO: Change speedValidForHours to a state?
    private void updateEstimatedTime(double speed, boolean speedValidForHours) {
        // Paused, or a caller that says the speed is not meant for an estimate, hides the
        // remaining time and stops there.
        if (isPaused || !speedValidForHours) {
            AnimationUtils.fadeOut(getResources().
                    getInteger(R.integer.shortAnimationDuration), remainingTimeTextView);
            return;
        }
        // Remaining seconds are unsent bytes divided by speed: 10,000,000 total, 4,000,000 sent
        // and 500,000 per second gives 12.
        double fileSizeRemaining = UploaderManager.getInstance().getCurrentTransferHelper().getTotalSizeToTransfer()
                .longValue() - totalBytesWritten;
        double remainingTimeSeconds = fileSizeRemaining / speed;

        remainingTimeTextView.setText(TimeRemainingFormatter.
                remainingTime(this, remainingTimeSeconds));
        if (remainingTimeTextView.getVisibility() != View.VISIBLE && !stopUpdateTransferValues) {
            AnimationUtils.fadeIn(this, remainingTimeTextView);
        }
    }

    private void updatePercentProgress(double progressPercent) {
        // While paused the bar and percent stay where they were.
        if (isPaused) {
            return;
        }

        // Never show 100% except if locking transfer
        double finalValuePercent = progressPercent;
        if (progressPercent >= 100.0 && state != ProgressState.LockingTransfer) {
            finalValuePercent = 99.0;
        }

        // Animates over 1000 ms from the bar's current value to the target, setting the bar and
        // the text on each frame; going from 40 to 55, a frame at 47.5 shows 48.
        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(1000);
        animator.setFloatValues(circularProgressBar.getProgress(), (float) finalValuePercent);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                circularProgressBar.setProgress((Float) animation.getAnimatedValue());
                progressPercentTextView.setText(formatter.format(animation.getAnimatedValue()));
            }
        });
        animator.start();
    }

    private void constructLogoAnimation() {
        // The logo must hold an AnimatedVectorDrawable; it is made visible before the animation
        // starts.
        AnimatedVectorDrawable d = (AnimatedVectorDrawable) logoImageView.getDrawable();
        logoImageView.setVisibility(View.VISIBLE);
        d.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.d(TAG, "On save instance state");
        // The URL is saved only once one exists, so its absence on restore sends the screen to
        // finish.
        if (UploaderManager.getInstance().getCurrentTransferURL() != null) {
            outState.putString("generated_url", UploaderManager.getInstance().getCurrentTransferURL());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d(TAG, "On restore instance state");
        String generatedURL = savedInstanceState.getString("generated_url");
        Log.d(TAG, "Restored url " + generatedURL);
        // Means that the transfer has been completed and restauring extracted url
        if (generatedURL != null) {
            // The URL is put back before transferEnded, so the share button reads it from
            // UploaderManager.
            UploaderManager.getInstance().setCurrentTransferURL(generatedURL);
            transferEnded();
        } else {
            // If the user reachs this state, the system has retrieved the activity, but not transfer.
            // This state will appears if the system was kill while the user was on transfer progression page
            finish();
        }
    }

    private void updateUploadProgress(double totalBytesWritten) {
        // Progress is ignored until UploaderManager has a transfer helper.
        if (UploaderManager.getInstance().getCurrentTransferHelper() == null) {
            return;
        }

        // Percent is the floor of bytes over total size: 3,333,333 of 10,000,000 gives 33. It and
        // the size text move only when the total grows.
        if (totalBytesWritten > previousSecondBytesAmount) {
            progressPercent = Math.floor((totalBytesWritten / UploaderManager
                    .getInstance().getCurrentTransferHelper().getTotalSizeToTransfer().longValue()) * 100);
            updatePercentProgress(progressPercent);
            updateSizeProgress(totalBytesWritten);
            previousSecondBytesAmount = totalBytesWritten;
        }

        // Uses the counter before the receiver raises it, so speed runs on broadcasts 3, 6, 9 and
        // so on; the byte mark is then moved to the current total.
        if (occurence % INTERVAL_TIME_SPEED == 0) {
            double speed = updateSpeedTransfer();
            updateEstimatedTime(speed, true);
            previousIntervalBytesAmount = totalBytesWritten;
        }
    }

    private void updateFilesReadyToUpload(int newFilesAmountReadyToUpload) {
        // If we're creating the progress bar
        if (filesProgressionTextView.getVisibility() != View.VISIBLE && state == ProgressState.Preparing) {
            AnimationUtils.fadeIn(this, filesProgressionTextView);
        }

        ValueAnimator animator = new ValueAnimator();
        animator.setDuration(1000);
        // Counts up from the last value to the new one over 1000 ms; from 3 to 7 with 10 files,
        // the text steps through 3 to 7 out of 10.
        animator.setIntValues(filesReadyToUpload, newFilesAmountReadyToUpload);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                String filesProgression = getResources().
                        getString(R.string.files_ready_to_upload,
                                String.valueOf(value),
                                String.valueOf(totalNumberOfFilesToTransfer));
                filesProgressionTextView.setText(filesProgression);
            }
        });
        animator.start();
        // Stored right after start, so the next call animates from this target even if this
        // animation is still running.
        filesReadyToUpload = newFilesAmountReadyToUpload;
    }

    private void updateLocalCopyProgress(int localCopyProgress){
        // Local copy progress sets the bar directly, with no animation or percent text.
        circularProgressBar.setProgress(localCopyProgress);
    }

    private void controlTransferWorkflow(Workflow workflow) {
        // The service receives the workflow's value under CONTROL_STATE_FROM_UI on
        // UPLOADER_RECEIVER.
        Intent intent = new Intent(UploadService.UPLOADER_RECEIVER);
        intent.putExtra(BroadcastChannel.CONTROL_STATE_FROM_UI, workflow.getValue());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /// Update the state notification when the activity is being user reachable
    private void updateNotificationBroadcast(ProgressState state){
        // Sends the enum constant's name as text on the same channel as the workflow commands.
        Intent intent = new Intent(UploadService.UPLOADER_RECEIVER);
        intent.putExtra(BroadcastChannel.UPDATE_NOTIFICATION_STATE, state.name());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void onTransferError(TransferErrorException.ErrorType errorType) {
        TransferErrorException exception = new TransferErrorException(errorType);
        // A new dialog is built only when none is showing, so repeated errors do not stack
        // dialogs.
        if (errorDialog == null || !errorDialog.isShowing()) {
            errorDialog = new AlertDialog.Builder(this).setTitle(getString(R.string.error_title)).
                    setMessage(exception.getLocalizedMessage(this)).setNegativeButton(
                    android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Dismissing the error cancels the transfer and closes the screen.
                    cancelTransfer();
                }
            }).create();
            // Not shown once the activity is finishing.
            if (!isFinishing()) {
                errorDialog.show();
            }
        }
    }

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        // Handles progress, state, error, local copy and file count updates.
        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 and null mark a missing extra; when several are present, the first match below
            // handles the broadcast: state first, then error, local copy and file count.
            int errorCode = intent.getIntExtra(BroadcastChannel.TRANSFER_ERROR, -1);
            int localCopyProgress = intent.getIntExtra(UploadService.LOCAL_COPY_PROGRESS, -1);
            int filesSelected = intent.getIntExtra(UploadService.FILES_SELECTED, -1);
            String newState = intent.getStringExtra(BroadcastChannel.TRANSFER_STATE);
            // A broadcast with no error, state, local copy progress or file count is read as
            // upload progress.
            if (errorCode == -1 && newState == null && localCopyProgress == -1 && filesSelected == -1) {
                // Stored in the field before the update so speed and remaining time read the same
                // total.
                totalBytesWritten = intent.getDoubleExtra(BroadcastChannel.TRANSFER_PROGRESS, 0.0);
                updateUploadProgress(totalBytesWritten);
                occurence++;
            } else if (newState != null) {
                try {
                    ProgressState state = ProgressState.valueOf(newState);
                    updateUIWithState(state);
                } catch (IllegalArgumentException e) {
                    // A state name with no matching ProgressState is ignored.
                    return;
                }
            } else if (errorCode != -1) {
                TransferErrorException.ErrorType errorType = TransferErrorException.
                        ErrorType.valueOf(errorCode);
                onTransferError(errorType);
            } else if (localCopyProgress != -1) {
                updateLocalCopyProgress(localCopyProgress);
            } else if (filesSelected != -1) {
                updateFilesReadyToUpload(filesSelected);
            }

        }
    };
}
