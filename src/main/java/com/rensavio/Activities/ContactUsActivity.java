/*
 * Sends a support message. The button handler rejects an empty message, then POSTs a form with the
 * stored username and the text to HttpService.SendMail. The request runs asynchronously; in onOk a
 * confirmation dialog appears, and its OK button closes the screen.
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


import okhttp3.FormBody;
import okhttp3.Request;


public class ContactUsActivity extends AppCompatActivity {

  EditText mMessage;

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_contact_us);

    mMessage = findViewById(R.id.txtMessage);
    Button sendButton = findViewById(R.id.btnSend);

    sendButton.setOnClickListener(
        v -> {
          String message = mMessage.getText().toString();
          // Only an exactly empty string is rejected; a message made of spaces is sent.
          if (message.equals("")) {
            onError("Please enter your message");
            mMessage.requestFocus();
            return;
          }
          // The form has two fields: username, read from preferences, and message. OkHttp
          // form-encodes the values, so no URLEncoder step is needed here and no checked exception
          // can arise.
          FormBody body =
              new FormBody.Builder()
                  .add(
                      "username",
                      SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""))
                  .add("message", message)
                  .build();
          HttpService.getHttpClientClearText()
              .newCall(new Request.Builder().url(HttpService.SendMail).post(body).build())
              .enqueue(
                  new HttpService.StatusCallback(this, "Unable to send your message") {
                    @Override
                    protected void onOk() {
                      DialogTools.showMessage(
                          ContactUsActivity.this,
                          "Your message has been sent",
                          "Contact us",
                          "OK",
                          (dialog, which) -> finish(),
                          false);
                    }
                  });
        });
  }

  private void onError(String message) {
    DialogTools.showError(ContactUsActivity.this, message, true);
  }
}
