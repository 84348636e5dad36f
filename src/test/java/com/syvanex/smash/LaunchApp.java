package com.syvanex.smash;

import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.syvanex.smash.controllers.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.StubBackend;

/**
 * The start command (README): the stub backend, then the app launched as Android would launch it,
 * -Dlaunches=N times on the same app data. Not part of the default test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        StubBackend backend = AppHost.startBackend();
        int launches = Integer.getInteger("launches", 1);
        for (int i = 1; i <= launches; i++) {
            if (i > 1) AppHost.restartProcess();
            MainActivity main = (MainActivity) AppHost.launch();
            ImageView logo = main.findViewById(R.id.custom_asset_pastille);
            ImageView background = main.findViewById(R.id.custom_background);
            System.out.println("launch " + i + ": " + main.getClass().getSimpleName() + " shown");
            System.out.println("  menu: " + AppHost.menuItems(main));
            System.out.println("  logo: " + (shadowOf(logo.getDrawable()).getCreatedFromResId() == R.drawable.ic_icologo_pastille
                    ? "default" : "domain " + logo.getDrawable()) + ", background: " + background.getDrawable());
            System.out.println("  stub: accounts created " + backend.accountsCreated + ", tokens refreshed "
                    + backend.tokensRefreshed + ", requests " + backend.requests);
            backend.requests.clear();
        }
        backend.stop();
    }
}
