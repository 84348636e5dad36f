/*
 * Smoke tests that build each screen with Robolectric, without a backend, and check that it opens
 * with its key views. Before each test the choreographer is paused, so frames run only as the
 * tests move the main looper's clock with idleFor.
 */
package com.syvanex.smash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SpinnerAdapter;

import com.syvanex.smash.controllers.LoginActivity;
import com.syvanex.smash.controllers.MainActivity;
import com.syvanex.smash.controllers.MenuSpinner;
import com.syvanex.smash.controllers.ProgressTransferActivity;
import com.syvanex.smash.controllers.SplashScreenActivity;
import com.syvanex.smash.models.views.PulseLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Before
    public void framesFollowTheClock() {
        // the main screen's info bubble bounces forever: frames must not advance the clock alone
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void splashScreenOpensUnderTheApp() {
        // setup() takes the splash through create, start and resume; it must leave the app
        // component set and stay open rather than finish.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertNotNull(SmashApp.getComponent());
        assertFalse(splash.isFinishing());
    }

    @Test
    public void mainScreenShowsItsMenuAndStartsBothPulses() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Ten 500 ms steps move the clock five seconds in all before both pulse layouts are
        // checked for child views.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }

        SpinnerAdapter menu = ((MenuSpinner) main.findViewById(R.id.menu_spinner)).getAdapter();
        // Only the last position is checked, so entries added before the rating option do not
        // break this test.
        assertEquals(main.getString(R.string.give_5_stars_menu_option), menu.getItem(menu.getCount() - 1));
        assertTrue(((PulseLayout) main.findViewById(R.id.layout_ripplepulse)).getChildCount() > 0);
        assertTrue(((PulseLayout) main.findViewById(R.id.layout_ripplepulse_bis)).getChildCount() > 0);
    }

    @Test
    public void loginButtonIsEnabledOnlyForAValidEmailAndAPassword() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = login.findViewById(R.id.txt_emailAdress);
        EditText password = login.findViewById(R.id.txt_password);
        Button signIn = login.findViewById(R.id.btn_login);

        // Worked cases: a valid email alone leaves the button off, adding a password turns it on,
        // and cutting the email to one with no domain turns it off again.
        email.setText("someone@example.org");
        assertFalse(signIn.isEnabled());
        password.setText("secret");
        assertTrue(signIn.isEnabled());
        email.setText("someone@");
        assertFalse(signIn.isEnabled());
    }

    @Test
    public void progressScreenOpensWithItsViews() {
        ProgressTransferActivity progress = Robolectric.buildActivity(ProgressTransferActivity.class)
                .setup().get();
        // One second of clock runs the progress screen's posted start-up work before its views are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNotNull(progress.findViewById(R.id.circularProgressBar));
        assertFalse(progress.isFinishing());
    }
}
