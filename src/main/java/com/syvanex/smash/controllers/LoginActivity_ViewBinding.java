/*
 * Connects LoginActivity's layout views to its fields and forwards view events to its annotated
 * methods. The constructor finds each view by id, casts it, stores it on the target and attaches a
 * listener; unbind detaches the same listeners and clears every field. Each view and its listener
 * are kept in a field so unbind can remove exactly the instances that were added. The one-argument
 * constructor searches from the window's decor view, so the content view must already be set.
 */
package com.syvanex.smash.controllers;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputEditText;
import com.syvanex.smash.R;

public class LoginActivity_ViewBinding implements Unbinder {
  private LoginActivity target;

  /**
   * view7f0a0156 and its TextWatcher are the email field and the watcher added to it; removing a
   * watcher needs the same instance.
   */
  private View view7f0a0156;

  private TextWatcher view7f0a0156TextWatcher;

  private View view7f0a0159;

  private TextWatcher view7f0a0159TextWatcher;

  private View view7f0a004c;

  private View view7f0a004b;

  public LoginActivity_ViewBinding(LoginActivity target) {
    // Binding from the decor view reaches every view in the activity's window.
    this(target, target.getWindow().getDecorView());
  }

  public LoginActivity_ViewBinding(final LoginActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is absent. The description string names the field and
    // methods, so that error points at what could not be bound.
    view = Utils.findRequiredView(source, R.id.txt_emailAdress, "field 'emailAdressEditText' and method 'emailChanged'");
    target.emailAdressEditText = Utils.castView(view, R.id.txt_emailAdress, "field 'emailAdressEditText'", EditText.class);
    view7f0a0156 = view;
    view7f0a0156TextWatcher = new TextWatcher() {
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.emailChanged(p0);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(view7f0a0156TextWatcher);
    view = Utils.findRequiredView(source, R.id.txt_password, "field 'passwordEditText', method 'passwordActionCalled', and method 'passwordChanged'");
    target.passwordEditText = Utils.castView(view, R.id.txt_password, "field 'passwordEditText'", TextInputEditText.class);
    view7f0a0159 = view;
    ((TextView) view).setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
        target.passwordActionCalled(p0, p1, p2);
        return true;
      }
    });
    view7f0a0159TextWatcher = new TextWatcher() {
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.passwordChanged(p0);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void afterTextChanged(Editable s) {
      }
    };
    ((TextView) view).addTextChangedListener(view7f0a0159TextWatcher);
    view = Utils.findRequiredView(source, R.id.btn_login, "field 'signInButton' and method 'login'");
    target.signInButton = Utils.castView(view, R.id.btn_login, "field 'signInButton'", Button.class);
    view7f0a004c = view;
    // DebouncingOnClickListener ignores a click that arrives right after one it has just handled,
    // so a quick double tap calls login once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.login();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_cancel_login, "field 'cancelButton' and method 'closeActivity'");
    target.cancelButton = Utils.castView(view, R.id.btn_cancel_login, "field 'cancelButton'", Button.class);
    view7f0a004b = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.closeActivity();
      }
    });
    // The progress bar has no listener, so it is found and cast in one step and needs no stored
    // reference for unbind.
    target.progressBar = Utils.findRequiredViewAsType(source, R.id.loading_login, "field 'progressBar'", ProgressBar.class);
  }

  @Override
  public void unbind() {
    LoginActivity target = this.target;
    // The target is nulled before anything else, so a second unbind call throws instead of
    // clearing twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the target's view fields drops its references to the layout views.
    target.emailAdressEditText = null;
    target.passwordEditText = null;
    target.signInButton = null;
    target.cancelButton = null;
    target.progressBar = null;

    ((TextView) view7f0a0156).removeTextChangedListener(view7f0a0156TextWatcher);
    view7f0a0156TextWatcher = null;
    view7f0a0156 = null;
    ((TextView) view7f0a0159).setOnEditorActionListener(null);
    ((TextView) view7f0a0159).removeTextChangedListener(view7f0a0159TextWatcher);
    view7f0a0159TextWatcher = null;
    view7f0a0159 = null;
    // Clearing the click listeners also releases the anonymous listeners, which hold a reference
    // to the target.
    view7f0a004c.setOnClickListener(null);
    view7f0a004c = null;
    view7f0a004b.setOnClickListener(null);
    view7f0a004b = null;
  }
}
