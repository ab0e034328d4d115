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

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class ChangePasswordActivity extends AppCompatActivity {

  EditText mNewPassword;

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_change_password);

    mNewPassword = (EditText) findViewById(R.id.txtNewPassword);
    Button changeButton = (Button) findViewById(R.id.btnChangePassword);

    changeButton.setOnClickListener(
        v -> {
          String newPassword = mNewPassword.getText().toString();
          if (newPassword.equals("")) {
            onError("Please enter your new password");
            mNewPassword.requestFocus();
            return;
          }
          String username = SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", "");
          String password = SharedPreferenceHelper.getSharedPreferenceString(this, "PASSWORD", "");
          try {
            String url =
                String.format(
                    Locale.ROOT,
                    HttpService.ChangePassword,
                    URLEncoder.encode(username, "UTF-8"),
                    URLEncoder.encode(password, "UTF-8"),
                    URLEncoder.encode(newPassword, "UTF-8"));
            HttpService.getHttpClientClearText()
                .newCall(new Request.Builder().url(url).build())
                .enqueue(onChangeCallback(username, newPassword));
          } catch (IOException e) {
            onError("Unable to change your password");
          }
        });
  }

  private Callback onChangeCallback(String username, String newPassword) {
    return new Callback() {
      @Override
      public void onFailure(Call call, IOException e) {
        runOnUiThread(() -> onError("Unable to connect to the server"));
      }

      @Override
      public void onResponse(Call call, Response response) throws IOException {
        final String jsonData = response.body().string();
        runOnUiThread(
            () -> {
              try {
                JSONObject responseJSON = new JSONObject(jsonData);
                if (response.code() == 200 && responseJSON.getString("Status").equals("OK")) {
                  SharedPreferenceHelper.setLoggedIn(
                      ChangePasswordActivity.this, username, newPassword);
                  DialogTools.showMessage(
                      ChangePasswordActivity.this,
                      "Your password has been changed",
                      "Change password",
                      "OK",
                      (dialog, which) -> finish(),
                      false);
                } else
                  onError(responseJSON.optString("Message", "Unable to change your password"));
              } catch (Exception ex) {
                onError("Invalid server response");
              }
            });
      }
    };
  }

  private void onError(String message) {
    DialogTools.showError(ChangePasswordActivity.this, message, true);
  }
}
