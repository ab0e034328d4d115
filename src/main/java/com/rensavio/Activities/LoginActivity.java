/*
 * Logs a user in with the username and password typed on this screen, then routes them by the
 * "Status" field of the "User" object the server returns. The login button sends the request
 * through the shared HTTP client and enqueues the callback built by onUserCallback. That callback
 * runs off the main thread and posts all view work back through runOnUiThread. On "OK" or
 * "FirstUse" the user object is kept in StaticContext.User, the credentials are saved and
 * MainActivity replaces this screen. The other two buttons pass the "ShopUrl" and
 * "ForgetPasswordUrl" keys to HttpService.performAction.
 */
package com.rensavio.Activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewCompat;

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

public class LoginActivity extends AppCompatActivity {

  EditText mUsername, mPassword;
  ProgressDialog mProgressDialog;
  ConstraintLayout mLoadingLayout;

  /**
   * Wraps the base context with ViewPump so that views inflated by this activity pass through its
   * interceptors.
   */
  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_login);

    mLoadingLayout = findViewById(R.id.loading);
    // A z of 99999 draws the overlay above the other views in the layout, so while visible it
    // covers the form; it stays hidden until a request is sent.
    ViewCompat.setZ(mLoadingLayout, 99999);
    mLoadingLayout.setVisibility(View.GONE);

    TextView forgetPasswordText = findViewById(R.id.txtForgetPassword);
    Button loginButton = findViewById(R.id.btnLogin);
    Button buyAccountButton = findViewById(R.id.btnBuyAccount);
    mUsername = findViewById(R.id.txtUsername);
    mPassword = findViewById(R.id.txtPassword);

    loginButton.setOnClickListener(
        v -> {
          String username = mUsername.getText().toString();
          String password = mPassword.getText().toString();

          // Both fields must be non-empty, but they are not trimmed, so a field holding only
          // spaces still passes. For example, username "bob" with an empty password sends nothing,
          // shows the error and moves focus to the username field.
          if (!username.equals("") && !password.equals(""))
            HttpService.getHttpClient()
                .newCall(HttpService.getAuthenticateRequest(HttpService.API_URL, username, password))
                .enqueue(onUserCallback());
          else {
            onError("Please enter your username/password");
            mUsername.requestFocus();
          }
        });

    buyAccountButton.setOnClickListener(
        v -> {
          HttpService.performAction(this, "ShopUrl");
        });

    forgetPasswordText.setOnClickListener(
        v -> {
          HttpService.performAction(this, "ForgetPasswordUrl");
        });
  }

  /**
   * Shows the overlay as soon as the callback is built, which happens on the UI thread just before
   * enqueue, so each path through the callback calls hideLoading. A new callback is made for every
   * login attempt.
   */
  private Callback onUserCallback() {
    showLoading();
    return new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        // Reached on network errors such as an unreachable host or a timeout; the dialog has to be
        // shown on the UI thread.
        runOnUiThread(
            () -> {
              hideLoading();
              onError("Unable to connect to the server");
            });
      }

      @Override
      public void onResponse(Call call, final Response response) throws IOException {
        try {
          // The body is read here on the background thread and captured as a string, because it
          // can only be consumed once and is parsed later inside the UI runnable.
          final String jsonData = response.body().string();
          // Any status other than 200 throws the bare Exception into the outer catch and shows
          // "Invalid server response"; a missing or unreadable body ends up there too.
          if (response.code() == 200)
            runOnUiThread(
                () -> {
                  try {
                    hideLoading();
                    final JSONObject responseJSON = new JSONObject(jsonData);
                    // A 200 reply without a "User" key is reported as bad credentials rather than
                    // as malformed data.
                    if (responseJSON.has("User")) {
                      StaticContext.User = responseJSON.getJSONObject("User");

                      String userStatus = StaticContext.User.getString("Status");

                      // A status not listed here matches no case, so the overlay is hidden and
                      // nothing else happens.
                      switch (userStatus) {
                        case "OK":
                        case "FirstUse":
                          SharedPreferenceHelper.setLoggedIn(
                              LoginActivity.this,
                              mUsername.getText().toString(),
                              mPassword.getText().toString());
                          showMainActivity();
                          break;

                        case "Wrong":
                          onError("Invalid Username/Password");
                          break;

                        case "Locked":
                          // The message includes the "Devices" count from the user object, and the
                          // Unlock button opens the "SecurityLocked" action.
                          DialogTools.showError(
                              LoginActivity.this,
                              "Your account has been locked for security reasons.\nCurrent Logged in Devices : "
                                  + StaticContext.User.getInt("Devices"),
                              "Unlock",
                              (dialog, which) ->
                                  HttpService.performAction(
                                      LoginActivity.this, "SecurityLocked"),
                              true);
                          break;

                        case "Expired":
                          DialogTools.showMessage(
                              LoginActivity.this,
                              "Your account has expired",
                              null,
                              "Recharge",
                              (dialog, which) ->
                                  HttpService.performAction(
                                      LoginActivity.this, "ShopUrl"),
                              "Cancel",
                              (dialog, which) -> dialog.dismiss(),
                              false);
                          break;
                      }
                    } else {
                      onError("Invalid Username/Password");
                      mUsername.requestFocus();
                    }
                  } catch (Exception ex) {
                    // Catches JSON parse errors and missing keys such as "Status" or "Devices";
                    // the overlay was already hidden at the top of this block.
                    onError("Invalid server data");
                  }
                });
          else throw new Exception();
        } catch (Exception dataException) {
          runOnUiThread(
              () -> {
                hideLoading();
                onError("Invalid server response");
              });
        }
      }
    };
  }

  private void showMainActivity() {
    Intent intent = new Intent(LoginActivity.this, MainActivity.class);
    // finish() removes the login screen, so pressing back in MainActivity does not return here.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

    startActivity(intent);
    finish();
  }

  private void onError(String message) {
    DialogTools.showError(LoginActivity.this, message, true);
  }

  private void showLoading() {
    mLoadingLayout.setVisibility(View.VISIBLE);
  }

  private void hideLoading() {
    mLoadingLayout.setVisibility(View.GONE);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Hides the overlay here as well, in case a request was still pending when the activity was
    // destroyed.
    hideLoading();
    mProgressDialog = null;
  }
}
