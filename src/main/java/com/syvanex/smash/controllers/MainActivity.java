/*
 * Drives the home screen: it binds views and injects managers in onCreate, draws domain branding
 * and an options menu that depends on the user, and turns either a file-picker result or an
 * incoming share intent into a list of URIs to upload. Both routes end in
 * startUploadServiceWithFilesURI, which fills uriArrayList, starts and binds UploadService, and
 * opens ProgressTransferActivity; the ServiceConnection then passes uriArrayList to the service
 * and unbinds. When the progress screen returns RESULT_OK, the rating prompt is prepared.
 * initSpinner and initDomainAssets run again on resume, after logout and after a config reinit, so
 * the UI follows the current user and domain.
 */
package com.syvanex.smash.controllers;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.syvanex.smash.PermissionHelper;
import com.syvanex.smash.R;
import com.syvanex.smash.SmashApp;
import com.syvanex.smash.controllers.fragments.ImportBottomDialogFragment;
import com.syvanex.smash.controllers.fragments.LoadingDialogFragment;
import com.syvanex.smash.models.data.SharedStorage;
import com.syvanex.smash.models.data.UserAuthentication;
import com.syvanex.smash.models.data.domain.Domain;
import com.syvanex.smash.models.enums.SourceImport;
import com.syvanex.smash.models.enums.errors.AuthenticationException;
import com.syvanex.smash.models.interfaces.OnAuthResponseReceived;
import com.syvanex.smash.models.interfaces.OnUserCredentialInit;
import com.syvanex.smash.models.managers.Config;
import com.syvanex.smash.models.managers.CredentialManager;
import com.syvanex.smash.models.managers.DomainManager;
import com.syvanex.smash.models.managers.ServicesManager;
import com.syvanex.smash.models.managers.UploaderManager;
import com.syvanex.smash.models.utils.CrashLogReportUtils;
import com.syvanex.smash.models.utils.NotificationUtils;
import com.syvanex.smash.models.utils.ShareUtil;
import com.syvanex.smash.models.utils.UriUtils;
import com.syvanex.smash.models.views.PulseLayout;
import com.vorlonsoft.android.rate.AppRate;
import com.vorlonsoft.android.rate.OnClickButtonListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

import javax.inject.Inject;

public class MainActivity extends AppCompatActivity implements ImportBottomDialogFragment.SourceSelectionListener {

  private static final String TAG = MainActivity.class.getName();

  /**
   * Request codes that onActivityResult uses to tell results apart; FILES_REQUEST_CODE is also
   * checked in onRequestPermissionsResult, and the share path asks for permissions with
   * SHARE_PERMISSION_REQUEST_CODE, so the two answers are told apart.
   */
  public static final int GALLERY_REQUEST_CODE = 100;
  public static final int FILES_REQUEST_CODE = 200;
  public static final int SHARE_PERMISSION_REQUEST_CODE = 300;
  public static final int PROGRESS_ACTIVITY_RESULT = 10;

  @Inject
  Config config;
  @Inject
  DomainManager domainManager;
  @Inject
  CredentialManager credentialManager;
  @Inject
  ServicesManager servicesManager;

  @BindView(R.id.smashButton)
  Button smashButton;
  @BindView(R.id.layout_ripplepulse)
  PulseLayout mRipplePulseLayout;
  @BindView(R.id.layout_ripplepulse_bis)
  PulseLayout mRipplePulseLayoutBis;
  @BindView(R.id.menu_spinner)
  MenuSpinner menuSpinner;
  @BindView(R.id.btn_menu_open)
  ImageButton btnMenuSpinner;
  @BindView(R.id.layoutInfoBulle)
  ConstraintLayout layoutInfoBulle;
  @BindView(R.id.view_fade_background)
  View viewBackgroundAlpha;
  @BindView(R.id.custom_background)
  ImageView customBackground;
  @BindView(R.id.custom_asset_pastille)
  CircleImageView customAssetLogoImageView;
  // Service
  private ArrayAdapter<String> adapter;
  /**
   * Holds the URIs from startUploadServiceWithFilesURI until onServiceConnected hands them to the
   * service; it must be set before bindService is called.
   */
  private ArrayList<Uri> uriArrayList;
  private UploadService mService;
  boolean mBound = false;

  /**
   * Used for a single hand-off: on connect it passes the pending URIs to the service and unbinds
   * at once. The service was also started, not only bound, so unbinding alone does not stop it.
   */
  private ServiceConnection connection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service) {
      // Bound to UploadService, cast the IBinder and get the UploadService instance
      UploadService.LocalBinder binder = (UploadService.LocalBinder) service;
      mService = binder.getService();
      mBound = true;
      // mBound is set to true first because setServiceFiles does nothing while it is false.
      setServiceFiles();
      unbindService(connection);
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      mBound = false;
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
    ButterKnife.bind(this);
    // Injection must come before initSpinner, which reads credentialManager while it builds the
    // menu.
    SmashApp.getComponent().inject(this);

    NotificationUtils.createNotificationChannel(getApplicationContext());
    UploaderManager.getInstance().setClients();

    initSpinner();
    animatePopUp();
    initDomainAssets();
    mRipplePulseLayout.startRippleAnimation();
    // The second pulse starts 2000 ms after the first, so the two ripples stay out of phase.
    new Handler().postDelayed(() -> mRipplePulseLayoutBis.startRippleAnimation(), 2000);

    // Share intents are handled before the optional login redirect, so a shared file starts its
    // upload even when shouldLogUser is also set; a recreated activity does not send them again.
    if (savedInstanceState == null) {
      handleIncomingIntent();
    }

    if (getIntent().hasExtra("shouldLogUser") && getIntent().getBooleanExtra("shouldLogUser", false)) {
      startLoginActivity();
    }

    // if this activity is destroyed by OS, and after normal app creation flow, we need user Configuration.
    if (savedInstanceState != null) {
      // A non-null savedInstanceState means the OS recreated the activity, so user configuration
      // is loaded again. The callback can arrive off the main thread, which is why the UI refresh
      // is posted with runOnUiThread.
      config.initApp(new OnUserCredentialInit() {
        @Override
        public void onSuccess(boolean isLogged) {
          runOnUiThread(new Runnable() {
            @Override
            public void run() {
              // reset UI as it may be changed from app reinit
              initDomainAssets();
              initSpinner();
            }
          });
        }

        @Override
        public void onFailed(AuthenticationException e) {
          CrashLogReportUtils.log("error while reinit app from savedInstanceState");
          CrashLogReportUtils.logException(e);
        }
      });
    }
  }

  /**
   * Sets the rating thresholds (0 install days, 2 launches, reminder after 1 day or 2 launches),
   * registers them with monitor(), then shows the dialog only if those conditions are met. It is
   * called only after an upload's progress screen returns RESULT_OK.
   */
  private void prepareRateDialog() {
    AppRate.with(this)
      .setInstallDays((byte) 0)
      .setLaunchTimes((byte) 2)
      .setRemindInterval((byte) 1)
      .setRemindLaunchesNumber((byte) 2)
      .setThemeResId(R.style.RateDialog)
      .setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
        @Override
        public void onClickButton(byte which) {
          // askForReview is logged for every button press; a second, button-specific event follows
          // only for the neutral, negative and positive buttons.
          FirebaseAnalytics.getInstance(MainActivity.this).logEvent("askForReview", null);
          switch (which) {
            case DialogInterface.BUTTON_NEUTRAL:
              FirebaseAnalytics.getInstance(MainActivity.this).logEvent("user_delayed_rate_app", null);
              break;
            case DialogInterface.BUTTON_NEGATIVE:
              FirebaseAnalytics.getInstance(MainActivity.this).logEvent("user_declined_rate_app", null);
              break;
            case DialogInterface.BUTTON_POSITIVE:
              FirebaseAnalytics.getInstance(MainActivity.this).logEvent("user_accept_rate_app", null);
              break;
          }
        }
      })
      .monitor();
    AppRate.showRateDialogIfMeetsConditions(this);
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    Log.i(TAG, "restart called");
  }

  /**
   * Gives the service its file list before asking it to resolve files, because
   * findFilesFromURIArray works on the array set just before it.
   */
  private void setServiceFiles() {
    if (mBound && mService != null) {
      mService.setUriArray(uriArrayList);
      mService.findFilesFromURIArray();
    }
  }

  /**
   * Acts only on SEND and SEND_MULTIPLE. If read permission is missing, it requests permission and
   * returns; onRequestPermissionsResult calls this method again once it is granted, because the
   * intent still carries its action. A share with a null MIME type is ignored.
   */
  private void handleIncomingIntent() {
    Intent i = getIntent();
    String action = i.getAction();
    String type = i.getType();
    if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions(this, new String[]{
          Manifest.permission.READ_EXTERNAL_STORAGE,
          Manifest.permission.WRITE_EXTERNAL_STORAGE
        }, SHARE_PERMISSION_REQUEST_CODE);
      } else if (Intent.ACTION_SEND.equals(action) && type != null) {
        handleFile(i);
      } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
        handleSendMultipleFiles(i);
      }
    }
  }

  @Override
  public void onSourceSelected(SourceImport source) {
    // Only the Files source does anything; any other SourceImport value is ignored.
    switch (source) {
      case Files:
        pickFromFiles();
        break;
    }
  }

  /**
   * Moves the info bubble 15 px down, then back up, and calls itself from the final end listener.
   * The bounce loops forever, with each leg lasting the popup_bounce duration.
   */
  public void animatePopUp() {
    final int shortAnimationDuration = getResources().getInteger(R.integer.popup_bounce);
    layoutInfoBulle.animate()
      .translationYBy(15)
      .setDuration(shortAnimationDuration)
      .setListener(new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
          layoutInfoBulle.animate()
            .translationYBy(-15)
            .setStartDelay(0)
            .setDuration(shortAnimationDuration)
            .setListener(new AnimatorListenerAdapter() {
              @Override
              public void onAnimationEnd(Animator animation) {
                animatePopUp();
              }
            });
        }
      });
  }

  @Override
  protected void onResume() {
    super.onResume();
    initSpinner();
    initDomainAssets();
  }

  /**
   * Posted to the UI thread so callers on any thread can use it. With no domain it shows the
   * default logo and clears the background. A domain without a logo or background URL leaves that
   * view as it was. Glide uses the application context, so loads are not tied to this activity's
   * lifecycle.
   */
  final void initDomainAssets() {
    runOnUiThread(() -> {
      Domain domain = domainManager.getDomain();
      if (domain == null) {
        // Loads still running for an earlier domain are dropped, so they cannot land afterwards.
        Glide.with(getApplicationContext()).clear(customAssetLogoImageView);
        Glide.with(getApplicationContext()).clear(customBackground);
        customAssetLogoImageView.setImageDrawable(getDrawable(R.drawable.ic_icologo_pastille));
        customBackground.setImageDrawable(null);
        return;
      }
      if (domain.getLogo() != null && domain.getLogo().getSourceUrl() != null) {
        Glide.with(getApplicationContext())
          .load(domain.getLogo().getSourceUrl())
          .centerCrop()
          .error(getResources().getDrawable(R.drawable.ic_icologo_pastille))
          .into(customAssetLogoImageView);
      }
      if (domain.getBackground() != null && domain.getBackground().getSourceUrl() != null) {
        Glide.with(getApplicationContext())
          .load(domain.getBackground().getSourceUrl())
          .centerCrop()
          .transition(DrawableTransitionOptions.withCrossFade())
          .into(customBackground);
      }
    });
  }

  /**
   * Rebuilds the menu each time it is called, so a position's meaning depends on the current
   * items. With a last URL the items are [login/logout, share, rate], three entries; without one
   * they are [login/logout, rate], so position 1 means rate.
   */
  public void initSpinner() {
    // Looks up the same view ButterKnife already bound, replacing the field with the instance
    // found by id.
    menuSpinner = findViewById(R.id.menu_spinner);
    String lastSmashURL = SharedStorage.getLastSmashURL(SharedStorage.getPrivateShared(getApplicationContext()));
    String[] items = generateItemArray(lastSmashURL);
    adapter = new ArrayAdapter<String>(
      this, android.R.layout.simple_spinner_item,
      items
    );
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    menuSpinner.setAdapter(adapter);
    // This listener fires even when the user picks the item that is already selected, so each menu
    // entry can be used again.
    menuSpinner.setOnItemSelectedEvenIfUnchangedListener(position -> {
      switch (position) {
        case 0:
          // Anonymous users go to the login screen. Any other user is logged out while a loading
          // dialog is shown.
          if (credentialManager.getUser().getType() == UserAuthentication.Provider.Anonymous) {
            startLoginActivity();
          } else {
            LoadingDialogFragment fragment = new LoadingDialogFragment();
            fragment.show(getFragmentTransaction(), "dialog");
            credentialManager.logOut(domainManager, new OnAuthResponseReceived() {
              @Override
              public void onSuccess() {
                // Logging out may change the user type and the domain, so after the success
                // animation the branding and menu are rebuilt on the UI thread.
                MainActivity.this.runOnUiThread(() -> {
                  fragment.showSuccess(()-> {

                  });
                  initDomainAssets();
                  initSpinner();
                });
              }

              @Override
              public void onFailed(AuthenticationException e) {
                fragment.dismiss();
                CrashLogReportUtils.log("Error while log out and anonymous login");
                FirebaseCrashlytics.getInstance().recordException(e);
              }
            }, servicesManager);
          }
          break;
        case 1:
          // Three items means the share entry sits at position 1; with two items, position 1 is
          // the rate entry.
          if (items.length == 3) {
            ShareUtil.url(lastSmashURL, this);
          } else {
            redirectToPlayStore();
          }
          break;
        case 2:
          redirectToPlayStore();
          break;
        default:
          break;
      }
    });
    // Dims the background overlay to 30% opacity over 200 ms while the dropdown is open, and fades
    // it out again when it closes.
    menuSpinner.setSpinnerEventsListener(new MenuSpinner.OnSpinnerEventsListener() {
      @Override
      public void onSpinnerOpened(Spinner spinner) {
        viewBackgroundAlpha.animate().alpha(0.3f).setDuration(200).start();
      }

      @Override
      public void onSpinnerClosed(Spinner spinner) {
        viewBackgroundAlpha.animate().alpha(0).setDuration(200).start();
      }
    });
  }

  /**
   * Tries the Play Store app's market scheme first; if no app handles it, opens the web store page
   * for the same package name.
   */
  private void redirectToPlayStore() {
    final String appPackageName = getPackageName();
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    } catch (ActivityNotFoundException anfe) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
    }
  }

  /**
   * Removes any existing fragment tagged "dialog" in the same transaction, so only one loading
   * dialog is shown, and adds the transaction to the back stack.
   */
  private FragmentTransaction getFragmentTransaction() {
    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
    Fragment prev = getSupportFragmentManager().findFragmentByTag("dialog");
    if (prev != null) {
      ft.remove(prev);
    }
    ft.addToBackStack(null);
    return ft;
  }

  private String[] generateItemArray(String lastSmashURL) {
    ArrayList<String> list = new ArrayList<>();
    // The first entry is login only for a non-null anonymous user; a null user gets logout. Share
    // appears only when a last URL exists, and rate is always the last entry.
    if (credentialManager.getUser() != null && credentialManager.getUser().getType() == UserAuthentication.Provider.Anonymous) {
      list.add(getString(R.string.login));
    } else {
      list.add(getString(R.string.logout));
    }
    if (lastSmashURL != null) {
      list.add(getString(R.string.share_last_smash));
    }
    list.add(getString(R.string.give_5_stars_menu_option));
    String[] menuItems = new String[list.size()];
    for (int i = 0; i < list.size(); i++) {
      menuItems[i] = list.get(i);
    }
    return menuItems;
  }

  private void startLoginActivity() {
    startActivity(new Intent(this, LoginActivity.class));
  }

  /**
   * The image button opens the spinner's dropdown by simulating a click on it.
   */
  @OnClick(R.id.btn_menu_open)
  public void openOptions() {
    menuSpinner.performClick();
  }

  /**
   * Without read permission, this only requests it. Otherwise it opens a chooser for local
   * openable files of any type, with multi-select allowed; the result arrives as
   * FILES_REQUEST_CODE. Any exception is logged and swallowed.
   */
  @OnClick(R.id.smashButton)
  public void pickFromFiles() {
    try {
      if (!PermissionHelper.isReadStoragePermissionGranted(this)) {
        PermissionHelper.requestReadStoragePermission(this);
      } else {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        intent.setType("*/*");
        startActivityForResult(Intent.createChooser(intent, getString(R.string.select_files)), FILES_REQUEST_CODE);
      }
    } catch (Exception e) {
      CrashLogReportUtils.log(e.getLocalizedMessage());
      e.printStackTrace();
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // The share path's answer retries share handling and a FILES_REQUEST_CODE answer reopens the
    // picker, each only once its permissions are granted; a denial shows a toast and asks no more.
    if (requestCode == SHARE_PERMISSION_REQUEST_CODE
      && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
      handleIncomingIntent();
    } else if (requestCode == FILES_REQUEST_CODE && PermissionHelper.isReadStoragePermissionGranted(this)) {
      pickFromFiles();
    } else if (requestCode == SHARE_PERMISSION_REQUEST_CODE || requestCode == FILES_REQUEST_CODE) {
      Toast.makeText(this, getString(R.string.storage_access_denied), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Gallery and file picks share the same extraction and upload path; a cancelled pick
    // (resultCode other than RESULT_OK) does nothing.
    if ((requestCode == GALLERY_REQUEST_CODE || requestCode == FILES_REQUEST_CODE) && resultCode == RESULT_OK) {
      ArrayList<Uri> filesURIList = extractFilesURIFromIntent(data);
      startUploadServiceWithFilesURI(filesURIList);
    } else if (requestCode == PROGRESS_ACTIVITY_RESULT && resultCode == RESULT_OK) {
      prepareRateDialog();
    }
  }

  /**
   * Multi-select results come in ClipData, so three picked files give three ClipData items. A
   * single pick uses getData instead, and a result with neither returns an empty list.
   */
  private ArrayList<Uri> extractFilesURIFromIntent(Intent data) {
    ArrayList<Uri> filesURIList = new ArrayList<>();
    if (data.getClipData() != null) { // multiple URIS
      ClipData clipData = data.getClipData();
      for (int i = 0; i < clipData.getItemCount(); i++) {
        filesURIList.add(clipData.getItemAt(i).getUri());
      }
    } else if (data.getData() != null) {
      filesURIList.add(data.getData());
    }
    return filesURIList;
  }

  /**
   * Copies the URIs into a new uriArrayList for the connection callback to pass on. From API 26
   * (O) the service is started as a foreground service. ProgressTransferActivity receives the file
   * count, for example 3 for three picked files.
   */
  public void startUploadServiceWithFilesURI(ArrayList<Uri> uris) {
    Log.d(TAG, "Ask to start upload");
    Intent uploadIntent = new Intent(this, UploadService.class);
    uriArrayList = new ArrayList<>();
    for (int i = 0, l = uris.size(); i < l; i++) {
      uriArrayList.add(uris.get(i));
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      startForegroundService(uploadIntent);
    } else {
      startService(uploadIntent);
    }
    bindService(uploadIntent, connection, Context.BIND_AUTO_CREATE);
    startProgressActivity(uris.size());
  }

  public void startProgressActivity(int numberOfUris) {
    Intent intent = new Intent(this, ProgressTransferActivity.class);
    intent.putExtra("number_Of_files", numberOfUris);
    startActivityForResult(intent, PROGRESS_ACTIVITY_RESULT);
  }

  /**
   * Handles a single shared stream. A missing EXTRA_STREAM does nothing, and an unsupported
   * provider stops the upload after the error dialog.
   */
  public void handleFile(Intent intent) {
    ArrayList<Uri> uris = new ArrayList<>();
    Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
    if (fileUri != null) {
      uris.add(fileUri);
      if (checkContentProvider(uris)) {
        startUploadServiceWithFilesURI(uris);
      }
    }
  }

  /**
   * The whole list is checked at once, so one unsupported URI blocks the entire multi-file share.
   */
  public void handleSendMultipleFiles(Intent intent) {
    ArrayList<Uri> uris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    if (uris != null && checkContentProvider(uris)) {
      startUploadServiceWithFilesURI(uris);
    }
  }

  /**
   * For unsupported providers it logs an analytics event and shows an explanatory dialog. The
   * boolean it returns decides whether the caller starts the upload.
   */
  public boolean checkContentProvider(ArrayList<Uri> uris) {
    boolean isContentProvider = UriUtils.isProviderSupported(uris);
    if (!isContentProvider) {
      FirebaseAnalytics.getInstance(this).logEvent("from_drive_not_supported", null);
      new AlertDialog.Builder(this)
        .setTitle(getString(R.string.error_provider_not_supported_title))
        .setMessage(getString(R.string.error_provider_not_supported_description))
        .setNegativeButton(android.R.string.ok, null)
        .show();

    }
    return isContentProvider;
  }
}
