/*
 * Extends the AppCompat spinner so it reports a selection even when the chosen position is the
 * current one, and reports when its dropdown opens and closes. setSelection calls the base method
 * and then tells the item listener. performClick marks the spinner as open and tells the events
 * listener before the dropdown shows. A later gain of window focus while marked open runs
 * performClosedEvent, which clears the mark and reports the close.
 */
package com.syvanex.smash.controllers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

import androidx.appcompat.widget.AppCompatSpinner;

public class MenuSpinner extends AppCompatSpinner {
    private OnSpinnerItemSelectedListener listener;
    private OnSpinnerEventsListener openedListener;

    /**
     * Set by performClick and cleared by performClosedEvent, so a focus gain with no open before
     * it reports no close.
     */
    private boolean mOpenInitiated = false;
    public MenuSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);
        // Runs after the base call on every setSelection, with no check that the position changed.
        if (listener != null) {
            listener.onItemSelected(position);
        }
    }

    public void setOnItemSelectedEvenIfUnchangedListener(
            OnSpinnerItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean performClick() {
        mOpenInitiated = true;
        if (openedListener != null) {
            openedListener.onSpinnerOpened(this);
        }
        return super.performClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // A close is reported only when a dropdown was opened by performClick and focus has come
        // back to the window.
        if (hasBeenOpened() && hasWindowFocus) {
            performClosedEvent();
        }
    }

    public interface OnSpinnerEventsListener {

        void onSpinnerOpened(Spinner spinner);
        void onSpinnerClosed(Spinner spinner);
    }

    public void setSpinnerEventsListener(OnSpinnerEventsListener onSpinnerEventsListener) {
        openedListener = onSpinnerEventsListener;
    }

    public void performClosedEvent() {
        mOpenInitiated = false;
        if (openedListener != null) {
            openedListener.onSpinnerClosed(this);
        }
    }

    public boolean hasBeenOpened() {
        return mOpenInitiated;
    }

    public interface OnSpinnerItemSelectedListener {
        void onItemSelected(int position);
    }

}
