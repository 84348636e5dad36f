package com.syvanex.smash.models.enums;

import static org.junit.Assert.assertEquals;

import com.syvanex.smash.models.enums.errors.AuthenticationException;

import org.junit.Test;

public class ErrorTypesTest {

    @Test
    public void authenticationCodesMapToTheirTypesAndTheRestToUnknown() {
        assertEquals(AuthenticationException.Type.EmailNotFound, AuthenticationException.Type.valueOf(404));
        assertEquals(AuthenticationException.Type.WrongPassword, AuthenticationException.Type.valueOf(403));
        assertEquals(AuthenticationException.Type.CanNotRefreshToken, AuthenticationException.Type.valueOf(401));
        assertEquals(AuthenticationException.Type.Unknown, AuthenticationException.Type.valueOf(500));
    }
}
