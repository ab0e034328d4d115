/*
 * Lets a signed-in user replace their password. The button handler checks the field, then builds a
 * GET URL from the stored username and password plus the new password, and sends it asynchronously
 * through HttpService. The stored credentials are replaced only inside the callback's onOk, so a
 * request that fails or is refused leaves the old password in preferences.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.rensavio.R;
import com.rensavio.Utils.DialogTools;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import okhttp3.Request;


public class ChangePasswordActivity extends AppCompatActivity {

  EditText mNewPassword;

  @Override
  protected void attachBaseContext(Context newBase) {
    // Wrapping the base context lets ViewPump intercept the inflation of this screen's views.
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_password);

    mNewPassword = findViewById(R.id.txtNewPassword);
    Button changeButton = findViewById(R.id.btnChangePassword);

    changeButton.setOnClickListener(
        v -> {
          String newPassword = mNewPassword.getText().toString();
          // Only an exactly empty field is stopped here, before any request is made; text made
          // only of spaces passes this check.
          if (newPassword.equals("")) {
            onError("Please enter your new password");
            mNewPassword.requestFocus();
            return;
          }
          String username = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
          String password = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");
          try {
            // Each value is URL-encoded and then filled into ChangePassword in order: username,
            // current password, new password. Locale.ROOT keeps the formatting independent of the
            // device locale.
            String url =
                String.format(
                    Locale.ROOT,
                    HttpService.ChangePassword,
                    URLEncoder.encode(username, "UTF-8"),
                    URLEncoder.encode(password, "UTF-8"),
                    URLEncoder.encode(newPassword, "UTF-8"));
            HttpService.getHttpClientClearText()
                .newCall(new Request.Builder().url(url).build())
                .enqueue(
                    new HttpService.StatusCallback(this, "Unable to change your password") {
                      @Override
                      protected void onOk() {
                        // The new password is stored at once, so later requests that read
                        // PASSWORD, such as logout, send it.
                        SharedPreferenceHelper.setLoggedIn(
                            ChangePasswordActivity.this, username, newPassword);
                        DialogTools.showMessage(
                            ChangePasswordActivity.this,
                            "Your password has been changed",
                            "Change password",
                            "OK",
                            (dialog, which) -> finish(),
                            false);
                      }
                    });
          } catch (IOException e) {
            // URLEncoder.encode with a charset name declares UnsupportedEncodingException, an
            // IOException, and it is the only checked exception this block can raise.
            onError("Unable to change your password");
          }
        });
  }

  private void onError(String message) {
    DialogTools.showError(ChangePasswordActivity.this, message, true);
  }
}
