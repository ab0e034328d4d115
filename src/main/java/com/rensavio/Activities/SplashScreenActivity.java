/*
 * At launch, signs in again with the credentials stored in shared preferences. Based on the reply,
 * it opens MainActivity or LoginActivity, or shows an expiry dialog. downloadData enqueues the
 * request, and the callback stores the "Services", "User" and "Settings" parts of the response in
 * StaticContext for later screens before switching on the user's "Status". Each failure dialog has
 * a Retry button that calls downloadData again, so the cycle repeats until it succeeds or the user
 * picks Cancel or Exit, which finishes the activity.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.DialogTools;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash_screen);
    downloadData();
  }

  void downloadData() {
    // Missing preferences default to empty strings, and the request is sent anyway; the server's
    // reply then decides where the user goes.
    String username = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
    String password = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");

    HttpService.getHttpClient()
        .newCall(HttpService.getAuthenticateRequest(HttpService.API_URL, username, password))
        .enqueue(getServerDataCallback());
  }

  private Callback getServerDataCallback() {
    return new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        runOnUiThread(
            () -> {
              DialogTools.showError(
                  SplashScreenActivity.this,
                  "Unable to connect to the server",
                  "Retry",
                  (dialog, which) -> downloadData(),
                  "Cancel",
                  (dialog, which) -> {
                    dialog.dismiss();
                    finish();
                  },
                  false);
            });
      }

      @Override
      public void onResponse(Call call, final Response response) {
        try {
          // Unlike the login screen, this does not check the HTTP status code: any readable body
          // is parsed, and only a failure to read it reaches the outer catch.
          final String jsonResponse = response.body().string();

          runOnUiThread(
              () -> {
                try {
                  JSONObject responseJSON = new JSONObject(jsonResponse);
                  // All three keys must be present; if one is missing, the parse-error dialog
                  // appears before the status is examined.
                  StaticContext.Services = responseJSON.getJSONArray("Services");
                  StaticContext.User = responseJSON.getJSONObject("User");
                  StaticContext.Settings = responseJSON.getJSONObject("Settings");

                  // A user object without "Status" is sent to the login screen; a status outside
                  // the listed cases matches nothing, and the splash stays on screen.
                  if (StaticContext.User.has("Status")) {
                    String userStatus = StaticContext.User.getString("Status");

                    switch (userStatus) {
                      case "OK":
                      case "FirstUse":
                        showMainActivity();
                        break;

                      case "Wrong":
                      // Both statuses go to the login screen, where a new attempt shows the
                      // specific message for the account.
                      case "Locked":
                        showLoginActivity();
                        break;

                      case "Expired":
                        showExpired();
                        break;
                    }
                  } else {
                    showLoginActivity();
                  }
                } catch (Exception e) {
                  DialogTools.showError(
                      SplashScreenActivity.this,
                      "Unable to parse server data!",
                      "Retry",
                      (dialog, which) -> downloadData(),
                      "Exit",
                      (dialog, which) -> {
                        dialog.dismiss();
                        finish();
                      },
                      false);
                }
              });
        } catch (Exception e) {
          runOnUiThread(
              () -> {
                DialogTools.showError(
                    SplashScreenActivity.this,
                    "Invalid server data!",
                    "Retry",
                    (dialog, which) -> downloadData(),
                    "Exit",
                    (dialog, which) -> {
                      dialog.dismiss();
                      finish();
                    },
                    false);
              });
        }
      }
    };
  }

  /**
   * Recharge opens the shop action, closes the dialog and then moves to the login screen, so the
   * user can sign in again once the account is renewed.
   */
  private void showExpired() {
    DialogTools.showMessage(
        SplashScreenActivity.this,
        "Your account has expired!",
        "Account Error",
        "Recharge",
        (dialog, which) -> {
          HttpService.performAction(SplashScreenActivity.this, "ShopUrl");
          dialog.dismiss();
          showLoginActivity();
        },
        false);
  }

  private void showMainActivity() {
    Intent intent = new Intent(SplashScreenActivity.this, MainActivity.class);
    // CLEAR_TASK with NEW_TASK clears the task so that MainActivity becomes its only activity, and
    // back cannot return to the splash.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    startActivity(intent);
    finish();
  }

  private void showLoginActivity() {
    // Uses the same flags as showMainActivity, so the login screen starts in a fresh task.
    Intent intent = new Intent(SplashScreenActivity.this, LoginActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

    startActivity(intent);
    finish();
  }
}
