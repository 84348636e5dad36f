/*
 * Checks CredentialManager's account rule and its date parsing without a server. managerWith fills
 * the user from JSON parsed by Gson, which accepts these unquoted keys and single quotes, or
 * leaves the user empty for null. It then wraps the user with a WebClient given no HTTP client and
 * an empty Domain.
 */
package com.syvanex.smash.models.managers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.syvanex.smash.models.data.UserAuthentication;
import com.syvanex.smash.models.data.domain.Domain;
import com.syvanex.smash.models.utils.TextFormatterUtils;

import org.junit.Test;

import java.util.Calendar;

public class CredentialRulesTest {

    private CredentialManager managerWith(String userJson) {
        UserAuthentication user = new UserAuthentication();
        if (userJson != null) {
            user.update(new Gson().fromJson(userJson, UserAuthentication.class));
        }
        return new CredentialManager(new WebClient(null), user, new Domain());
    }

    @Test
    public void anAccountIsNeededWithoutATokenOrWithAnExpiredRefreshToken() {
        // An empty user needs a new account, and so does one whose refresh token has expired, even
        // while the access token is still valid.
        assertTrue(managerWith(null).needToCreateAccount());
        assertTrue(managerWith("{token:{token:'a', expiration:'2099-01-01T00:00:00.000Z'},"
                + "refreshToken:{token:'r', expiration:'2020-01-01T00:00:00.000Z'}}").needToCreateAccount());
        // an expired access token alone is refreshed, not replaced
        assertFalse(managerWith("{token:{token:'a', expiration:'2020-01-01T00:00:00.000Z'},"
                + "refreshToken:{token:'r', expiration:'2099-01-01T00:00:00.000Z'}}").needToCreateAccount());
    }

    @Test
    public void datesAreReadOnA24HourClock() {
        Calendar noon = Calendar.getInstance();
        noon.setTime(TextFormatterUtils.stringToDate("2027-01-01T12:30:00.000Z"));
        // Half past noon must come back as hour 12 of the day.
        assertEquals(12, noon.get(Calendar.HOUR_OF_DAY));
    }
}
