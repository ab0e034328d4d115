/*
 * Shows the username saved in shared preferences and the "ExpiryDate" of StaticContext.User, with
 * one button that opens the "ShopUrl" action and one that closes the screen. StaticContext.User
 * has to be filled by the splash or login screen before this activity opens.
 */
package com.rensavio.Activities;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.rensavio.R;
import com.rensavio.StaticContext;
import com.rensavio.Utils.HttpService;
import com.rensavio.Utils.SharedPreferenceHelper;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import org.json.JSONException;

public class ProfileActivity extends AppCompatActivity {

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);

    TextView txtUsername = findViewById(R.id.txtUsername);
    TextView txtExpiryDate = findViewById(R.id.txtExpiryDate);
    Button btnRecharge = findViewById(R.id.btnRecharge);
    // The view with id btnCancel acts as the OK button and simply closes the screen.
    Button btnOK = findViewById(R.id.btnCancel);

    btnRecharge.setOnClickListener(
        v -> {
          HttpService.performAction(this, "ShopUrl");
        });

    btnOK.setOnClickListener(
        v -> {
          finish();
        });

    txtUsername.setText(SharedPreferenceHelper.getSharedPreferenceString(this, "USERNAME", ""));

    // If the user object has no "ExpiryDate", the JSONException is only printed and the view keeps
    // the text it has in the layout.
    try {
      txtExpiryDate.setText(StaticContext.User.getString("ExpiryDate"));
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }
}
