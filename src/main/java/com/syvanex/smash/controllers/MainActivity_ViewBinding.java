/*
 * Connects MainActivity's @BindView fields to views in a given root and wires its two @OnClick
 * handlers. The constructor looks up each id and casts it to the field's type, and unbind() undoes
 * all of it. The two clickable views are kept in fields so unbind can detach their listeners.
 */
package com.syvanex.smash.controllers;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.syvanex.smash.R;
import com.syvanex.smash.models.views.PulseLayout;

import de.hdodenhof.circleimageview.CircleImageView;

public class MainActivity_ViewBinding implements Unbinder {
  private MainActivity target;

  /**
   * view7f0a0114 keeps the smash button view and view7f0a004d the menu button view, so unbind can
   * clear their click listeners.
   */
  private View view7f0a0114;

  private View view7f0a004d;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // With no root given, views are searched under the window's decor view.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws when the id is missing; the description names the field and method
    // for that error message.
    view = Utils.findRequiredView(source, R.id.smashButton, "field 'smashButton' and method 'pickFromFiles'");
    target.smashButton = Utils.castView(view, R.id.smashButton, "field 'smashButton'", Button.class);
    view7f0a0114 = view;
    // A debouncing listener ignores rapid repeated taps before it calls pickFromFiles.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.pickFromFiles();
      }
    });
    target.mRipplePulseLayout = Utils.findRequiredViewAsType(source, R.id.layout_ripplepulse, "field 'mRipplePulseLayout'", PulseLayout.class);
    target.mRipplePulseLayoutBis = Utils.findRequiredViewAsType(source, R.id.layout_ripplepulse_bis, "field 'mRipplePulseLayoutBis'", PulseLayout.class);
    // initSpinner later replaces this field with a fresh findViewById lookup of the same id.
    target.menuSpinner = Utils.findRequiredViewAsType(source, R.id.menu_spinner, "field 'menuSpinner'", MenuSpinner.class);
    view = Utils.findRequiredView(source, R.id.btn_menu_open, "field 'btnMenuSpinner' and method 'openOptions'");
    target.btnMenuSpinner = Utils.castView(view, R.id.btn_menu_open, "field 'btnMenuSpinner'", ImageButton.class);
    view7f0a004d = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openOptions();
      }
    });
    target.layoutInfoBulle = Utils.findRequiredViewAsType(source, R.id.layoutInfoBulle, "field 'layoutInfoBulle'", ConstraintLayout.class);
    // No cast is needed because viewBackgroundAlpha is a plain View.
    target.viewBackgroundAlpha = Utils.findRequiredView(source, R.id.view_fade_background, "field 'viewBackgroundAlpha'");
    target.customBackground = Utils.findRequiredViewAsType(source, R.id.custom_background, "field 'customBackground'", ImageView.class);
    target.customAssetLogoImageView = Utils.findRequiredViewAsType(source, R.id.custom_asset_pastille, "field 'customAssetLogoImageView'", CircleImageView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second call to unbind throws, because target was already set to null by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.smashButton = null;
    target.mRipplePulseLayout = null;
    target.mRipplePulseLayoutBis = null;
    target.menuSpinner = null;
    target.btnMenuSpinner = null;
    target.layoutInfoBulle = null;
    target.viewBackgroundAlpha = null;
    target.customBackground = null;
    target.customAssetLogoImageView = null;

    // Listeners are removed so the views no longer hold callbacks into the activity after
    // unbinding.
    view7f0a0114.setOnClickListener(null);
    view7f0a0114 = null;
    view7f0a004d.setOnClickListener(null);
    view7f0a004d = null;
  }
}
