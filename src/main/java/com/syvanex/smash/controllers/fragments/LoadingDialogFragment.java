/*
 * Displays a dialog with a progress bar that, on success, gives way to an animated check drawable
 * and then closes itself. Callers show it and later call showSuccess with a callback. That
 * callback runs one second after the animation starts, once the dialog has been dismissed.
 */
package com.syvanex.smash.controllers.fragments;

import android.graphics.drawable.AnimatedVectorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.syvanex.smash.R;
import com.syvanex.smash.models.interfaces.OnCompleteListener;
import com.syvanex.smash.models.utils.AnimationUtils;

public class LoadingDialogFragment extends DialogFragment {

  private ImageView doneImageView;
  private ProgressBar progressBar;
  private OnCompleteListener listener;

  @Override
  public void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Back presses and outside taps cannot close it, so it stays up until animateDonePath
    // dismisses it.
    setCancelable(false);
  }

  @Nullable
  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View promptView = inflater.inflate(R.layout.dialog_success_layout, container, false);
    doneImageView = promptView.findViewById(R.id.ic_done_dialog);
    progressBar = promptView.findViewById(R.id.progress_dialog);
    return promptView;
  }

  public void hideProgress() {
    AnimationUtils.fadeOut(100, progressBar);
  }

  public void showSuccess(OnCompleteListener listener) {
    hideProgress();
    animateDonePath(listener);
  }

  public void animateDonePath(OnCompleteListener listener) {
    // The drawable in ic_done_dialog must be an AnimatedVectorDrawable or this cast throws. The
    // view must already exist, since doneImageView is set only in onCreateView.
    AnimatedVectorDrawable drawable = (AnimatedVectorDrawable) doneImageView.getDrawable();
    drawable.start();
    doneImageView.setVisibility(View.VISIBLE);
    // Handler() binds to the calling thread's Looper, so this must run on a Looper thread such as
    // the main thread; dismiss comes before onComplete.
    new Handler().postDelayed(() -> {
      dismiss();
      listener.onComplete();
    }, 1000);
  }

  public void setListener(OnCompleteListener listener) {
    this.listener = listener;
  }
}
