/*
 * Signs in through LoginActivity's username and password fields against the panel accounts the
 * test base serves, then checks which screen opens or which dialog message appears. signIn builds
 * a fresh screen for each attempt; the tests read the outcome through nextStarted, dialogMessage
 * and the stored preferences. Valid, URL-character, wrong, locked, expired and empty credentials
 * are covered, along with the shop and forget-password links.
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.rensavio.AppTest;
import com.rensavio.R;
import com.rensavio.Utils.SharedPreferenceHelper;

import org.junit.Test;
import java.util.ArrayList;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {

    /**
     * Builds a new LoginActivity each time, so no field text carries over between sign-ins in one
     * test.
     */
    private LoginActivity signIn(String username, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.txtUsername)).setText(username);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(password);
        login.findViewById(R.id.btnLogin).performClick();
        return login;
    }

    @Test
    public void validUserIsSavedAndMainOpens() {
        LoginActivity login = signIn("demo", "demo123");
        assertEquals(MainActivity.class.getName(), nextStarted(login).getComponent().getClassName());
        // A successful sign-in stores both credentials in preferences; the "" default makes a
        // missing key fail.
        assertEquals("demo", SharedPreferenceHelper.getSharedPreferenceString(login, "USERNAME", ""));
        assertEquals("demo123", SharedPreferenceHelper.getSharedPreferenceString(login, "PASSWORD", ""));
    }

    @Test
    public void passwordWithUrlCharactersSignsIn() {
        // The password holds &, space, # and %, characters that carry meaning in a URL, and
        // sign-in must still open MainActivity.
        assertEquals(MainActivity.class.getName(), nextStarted(signIn("symbols", "a&b #1%")).getComponent().getClassName());
    }

    @Test
    public void wrongPasswordIsRefused() {
        signIn("demo", "nope");
        assertEquals("Invalid Username/Password", dialogMessage());
    }

    @Test
    public void lockedAccountOffersUnlock() {
        signIn("single", "single123");
        // The message includes the device count the panel reports for this account.
        assertEquals("Your account has been locked for security reasons.\nCurrent Logged in Devices : 1", dialogMessage());
        assertEquals("Unlock", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void expiredAccountOffersRecharge() {
        // Settings are loaded before the screen is set up; the recharge button below must open the
        // shop URL.
        loadSettings();
        LoginActivity login = signIn("expired", "expired123");
        assertEquals("Your account has expired", dialogMessage());
        ArrayList<View> nullTitle = new ArrayList<>();
        // Searching the dialog's views for the literal text "null" catches a title or field built
        // from a missing value.
        dialog().getWindow().getDecorView().findViewsWithText(nullTitle, "null", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(0, nullTitle.size());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("http://panel.example/shop", nextStarted(login).getDataString());
    }

    @Test
    public void buyAccountAndForgetPasswordOpenTheirUrls() {
        loadSettings();
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        login.findViewById(R.id.btnBuyAccount).performClick();
        assertEquals("http://panel.example/shop", nextStarted(login).getDataString());
        login.findViewById(R.id.txtForgetPassword).performClick();
        assertEquals("http://panel.example/forget-password", nextStarted(login).getDataString());
    }

    @Test
    public void emptyFieldIsAnError() {
        // An empty password is enough to get the error, even with a username filled in.
        signIn("demo", "");
        assertEquals("Please enter your username/password", dialogMessage());
    }
}
