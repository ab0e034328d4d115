/*
 * Drives LogoutActivity, ChangePasswordActivity and ContactUsActivity under Robolectric and checks
 * the dialogs, stored preferences and started activities that follow each request. The credentials
 * saved at the start of each test decide the outcome. The tests expect demo with demo123 to
 * succeed, the password "stale" to be answered with "Wrong password", and the user "nobody" to be
 * answered with "Unknown user".
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.widget.Button;
import android.widget.EditText;

import com.rensavio.AppTest;
import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.SharedPreferenceHelper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Logout, Change password and Contact us against the panel stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends AppTest {

    @Test
    public void logoutForgetsTheUserAndOpensLogin() {
        saveCredentials("demo", "demo123");
        // A non-null User is set first, so the test can show that logout clears it.
        StaticContext.User = new JSONObject();
        // setupActivity runs onCreate, and onCreate sends the logout request at once, so no click
        // is needed.
        LogoutActivity logout = Robolectric.setupActivity(LogoutActivity.class);
        // The login screen must be the next activity started, which shows that onOk reached
        // showLoginActivity.
        assertEquals(LoginActivity.class.getName(), nextStarted(logout).getComponent().getClassName());
        assertEquals("", SharedPreferenceHelper.getSharedPreferenceString(logout, "USERNAME", ""));
        assertNull(StaticContext.User);
    }

    @Test
    public void refusedLogoutIsShown() {
        saveCredentials("demo", "stale");
        LogoutActivity logout = Robolectric.setupActivity(LogoutActivity.class);
        assertEquals("Wrong password", dialogMessage());
        // The positive button is the Close button supplied by LogoutActivity's onError, and
        // clicking it must finish the screen.
        Button close = dialog().getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Close", close.getText().toString());
        close.performClick();
        waitFor(logout::isFinishing);
    }

    @Test
    public void changedPasswordIsStored() {
        saveCredentials("demo", "demo123");
        ChangePasswordActivity screen = Robolectric.setupActivity(ChangePasswordActivity.class);
        // The first click is made with the field empty, so it must produce the validation message
        // and return before any request.
        screen.findViewById(R.id.btnChangePassword).performClick();
        assertEquals("Please enter your new password", dialogMessage());
        dialog().dismiss();
        ((EditText) screen.findViewById(R.id.txtNewPassword)).setText("fresh1");
        screen.findViewById(R.id.btnChangePassword).performClick();
        assertEquals("Your password has been changed", dialogMessage());
        // The new password appears under PASSWORD only if setLoggedIn ran in onOk.
        assertEquals("fresh1", SharedPreferenceHelper.getSharedPreferenceString(screen, "PASSWORD", ""));
    }

    @Test
    public void refusedPasswordChangeIsShown() {
        saveCredentials("demo", "stale");
        ChangePasswordActivity screen = Robolectric.setupActivity(ChangePasswordActivity.class);
        ((EditText) screen.findViewById(R.id.txtNewPassword)).setText("fresh1");
        screen.findViewById(R.id.btnChangePassword).performClick();
        // ChangePasswordActivity overrides only onOk and has no such text, so this message is
        // shown by the callback's own handling of a refusal.
        assertEquals("Wrong password", dialogMessage());
    }

    @Test
    public void messageIsSent() {
        saveCredentials("demo", "demo123");
        ContactUsActivity screen = Robolectric.setupActivity(ContactUsActivity.class);
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals("Please enter your message", dialogMessage());
        dialog().dismiss();
        ((EditText) screen.findViewById(R.id.txtMessage)).setText("Hello");
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals("Your message has been sent", dialogMessage());
    }

    @Test
    public void refusedMessageIsShown() {
        // The user is unknown here, unlike the stale-password cases, and the send is expected to
        // be refused for that reason.
        saveCredentials("nobody", "x");
        ContactUsActivity screen = Robolectric.setupActivity(ContactUsActivity.class);
        ((EditText) screen.findViewById(R.id.txtMessage)).setText("Hello");
        screen.findViewById(R.id.btnSend).performClick();
        assertEquals("Unknown user", dialogMessage());
    }
}
