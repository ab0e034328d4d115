/*
 * Checks the profile screen against a user seeded directly into StaticContext.User and the panel
 * settings read from the stub data. It then clicks through the screen's two buttons: recharge
 * should open the shop address, and cancel should close the activity.
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.rensavio.AppTest;
import com.rensavio.R;
import com.rensavio.StaticContext;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends AppTest {

    @Test
    public void showsTheAccountAndRechargesAtTheShop() throws Exception {
        saveCredentials("demo", "demo123");
        loadSettings();
        // The activity reads this JSON rather than asking the panel, so the username and expiry
        // date asserted below must match these fields exactly.
        StaticContext.User = new JSONObject().put("Status", "OK").put("Username", "demo").put("ExpiryDate", "2099-12-31");
        ProfileActivity profile = Robolectric.setupActivity(ProfileActivity.class);
        assertEquals("demo", ((TextView) profile.findViewById(R.id.txtUsername)).getText().toString());
        assertEquals("2099-12-31", ((TextView) profile.findViewById(R.id.txtExpiryDate)).getText().toString());
        profile.findViewById(R.id.btnRecharge).performClick();
        // The shop address comes from the settings loaded above; without loadSettings the recharge
        // click would have no address to open.
        assertEquals("http://panel.example/shop", nextStarted(profile).getDataString());
        profile.findViewById(R.id.btnCancel).performClick();
        assertTrue(profile.isFinishing());
    }
}
