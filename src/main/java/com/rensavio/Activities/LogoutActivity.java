/*
 * Signs out as soon as the screen is created, with no user input. It builds the logout URL from
 * the stored credentials, the device id and the app's version code, and sends it asynchronously.
 * On success, the saved credentials and the session objects cached in StaticContext are cleared,
 * and the login screen replaces the whole task. A refused or failed request shows an error whose
 * Close button finishes this screen.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rensavio.BuildConfig;
import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.DialogTools;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import okhttp3.Request;


public class LogoutActivity extends AppCompatActivity {

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_logout);

    try {
      // The arguments fill LOGOUT_URL in this order: encoded username, encoded password, device
      // id, version code. Only the first two are URL-encoded.
      String url =
          String.format(
              Locale.ROOT,
              HttpService.LOGOUT_URL,
              URLEncoder.encode(
                  SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""), "UTF-8"),
              URLEncoder.encode(
                  SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", ""), "UTF-8"),
              HttpService.getDeviceID(),
              BuildConfig.VERSION_CODE);
      HttpService.getHttpClientClearText()
          .newCall(new Request.Builder().url(url).build())
          .enqueue(
              new HttpService.StatusCallback(this, "Unable to log out") {
                @Override
                protected void onOk() {
                  showLoginActivity();
                }

                @Override
                protected void onRefused(String message) {
                  onError(message);
                }
              });
    } catch (IOException e) {
      onError("Unable to log out");
    }
  }

  private void showLoginActivity() {
    // The credentials are written as empty strings, so screens that read USERNAME or PASSWORD
    // afterwards find no signed-in user.
    SharedPreferenceHelper.setLoggedIn(this, "", "");
    StaticContext.User = null;
    StaticContext.Services = null;
    StaticContext.Settings = null;
    StaticContext.CurrentServer = null;

    Intent intent = new Intent(this, LoginActivity.class);
    // CLEAR_TASK together with NEW_TASK removes every activity in the task, so Back from the login
    // screen cannot return to a signed-in screen.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }

  private void onError(String message) {
    DialogTools.showError(this, message, "Close", (dialog, which) -> finish(), false);
  }
}
