/*
 * Checks the code-to-enum lookups of the error and workflow types and the remaining-time texts,
 * comparing against app strings resolved from the Robolectric application. The int lookups differ
 * on unknown codes: the error types fall back to Unknown, while Workflow returns null.
 */
package com.syvanex.smash.models.enums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.syvanex.smash.R;
import com.syvanex.smash.models.enums.errors.AuthenticationException;
import com.syvanex.smash.models.enums.errors.TransferErrorException;
import com.syvanex.smash.models.enums.errors.TransferErrorException.ErrorType;
import com.syvanex.smash.models.utils.TimeRemainingFormatter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorTypesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void authenticationCodesMapToTheirTypesAndTheRestToUnknown() {
        assertEquals(AuthenticationException.Type.EmailNotFound, AuthenticationException.Type.valueOf(404));
        assertEquals(AuthenticationException.Type.WrongPassword, AuthenticationException.Type.valueOf(403));
        assertEquals(AuthenticationException.Type.CanNotRefreshToken, AuthenticationException.Type.valueOf(401));
        // 500 has no authentication type of its own, so it maps to Unknown.
        assertEquals(AuthenticationException.Type.Unknown, AuthenticationException.Type.valueOf(500));
    }

    @Test
    public void transferCodesMapToTheirTypesAndMessages() {
        assertEquals(ErrorType.ServerError, ErrorType.valueOf(503));
        assertEquals(ErrorType.BodyError, ErrorType.valueOf(400));
        // Code 20 is the cancelled-transfer code, the same one the retry interceptor returns for a
        // cancelled transfer.
        assertEquals(ErrorType.CancelledTransfer, ErrorType.valueOf(20));
        assertEquals(ErrorType.Unknown, ErrorType.valueOf(418));
        // A 401 transfer error reads as an expired token that needs a new login.
        assertEquals(context.getString(R.string.token_expired_need_login),
                new TransferErrorException(ErrorType.valueOf(401)).getLocalizedMessage(context));
        // A timeout that may still be retried shows the generic unknown-error text.
        assertEquals(context.getString(R.string.unknown_error_description),
                new TransferErrorException(ErrorType.TimeOutErrorWithRetry).getLocalizedMessage(context));
    }

    @Test
    public void workflowCodesComeFromTheProgressScreen() {
        assertEquals(Workflow.Cancel, Workflow.valueOf(0));
        assertEquals(Workflow.Resume, Workflow.valueOf(2));
        assertNull(Workflow.valueOf(7));
    }

    @Test
    public void timeLeftIsRoundedToMinutesUpToAnHour() {
        // 80 s reads as under a minute. 150 s, i.e. 2.5 minutes, reads as about 3, so a half
        // rounds up. 3600 s, a full hour, already counts as more than an hour.
        assertEquals(context.getString(R.string.less_a_minute), TimeRemainingFormatter.remainingTime(context, 80));
        assertEquals("About 3 minutes left", TimeRemainingFormatter.remainingTime(context, 150));
        assertEquals(context.getString(R.string.more_an_hour), TimeRemainingFormatter.remainingTime(context, 3600));
        assertEquals("", TimeRemainingFormatter.remainingTime(context, 2 * 24 * 3600));
    }
}
