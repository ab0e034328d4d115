/*
 * Lists the installed applications, sorted by name, with a check state for each one. onCreate
 * shows a non-cancelable progress dialog and loads the apps on a background thread through
 * PerAppTools.getInstalledApps. It then builds the PerAppAdapter on the UI thread and dismisses
 * the dialog. Check-all and uncheck-all are offered both as buttons and as menu items, and both
 * act on that adapter only once it exists.
 */
package com.rensavio.Activities;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Adapters.PerAppAdapter;
import com.rensavio.Entity.InstalledPackage;
import com.rensavio.R;
import com.rensavio.Utils.PerAppTools;

import java.util.Collections;
import java.util.List;

public class PerAppActivity extends AppCompatActivity {

  private RecyclerView mRecyclerView;
  private RecyclerView.LayoutManager mLayoutManager;
  private PerAppAdapter mRecyclerViewAdapter;
  private ProgressDialog mLoadingDialog;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_per_app);

    mRecyclerView = findViewById(R.id.recycler_apps);
    // Lets RecyclerView skip re-measuring itself when the adapter contents change, since the list
    // fills a fixed area.
    mRecyclerView.setHasFixedSize(true);
    mLayoutManager = new LinearLayoutManager(this);
    mRecyclerView.setLayoutManager(mLayoutManager);

    mLoadingDialog = new ProgressDialog(PerAppActivity.this, R.style.VPNApplicationProgress);
    mLoadingDialog.setTitle("Retrieving");
    mLoadingDialog.setMessage("Retrieving installed applications");
    // Not cancelable, so the user waits for the list; only the background task's UI runnable or
    // onDestroy dismisses it.
    mLoadingDialog.setCancelable(false);
    mLoadingDialog.setIndeterminate(true);
    mLoadingDialog.show();

    AsyncTask.execute(
        () -> {
          List<InstalledPackage> apps = PerAppTools.getInstalledApps(PerAppActivity.this, false);

          // The sort ignores case, so "apple", "Banana" and "cherry" appear in that order whatever
          // their capitalisation.
          Collections.sort(apps, (a, b) -> a.appname.compareToIgnoreCase(b.appname));

          runOnUiThread(
              () -> {
                // The adapter is assigned only here, so until loading finishes
                // mRecyclerViewAdapter is null and the check and uncheck handlers do nothing.
                mRecyclerViewAdapter = new PerAppAdapter(PerAppActivity.this, apps);
                mRecyclerView.setAdapter(mRecyclerViewAdapter);

                mLoadingDialog.dismiss();
              });
        });

    View checkAllButton =
        findViewById(R.id.btnCheckAll);
    checkAllButton.setOnClickListener(
        v -> {
          if (mRecyclerViewAdapter != null) mRecyclerViewAdapter.checkAll();
        });

    View uncheckAllButton =
        findViewById(R.id.btnUncheckAll);
    uncheckAllButton.setOnClickListener(
        v -> {
          if (mRecyclerViewAdapter != null) mRecyclerViewAdapter.uncheckAll();
        });
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    // The dialog can still be showing if the activity is destroyed before loading ends; dismissing
    // it here keeps its window from outliving the activity.
    if (mLoadingDialog.isShowing()) mLoadingDialog.dismiss();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.per_app_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.nav_checkall:
        if (mRecyclerViewAdapter != null) mRecyclerViewAdapter.checkAll();
        break;

      case R.id.nav_uncheckall:
        if (mRecyclerViewAdapter != null) mRecyclerViewAdapter.uncheckAll();
        break;
    }

    // Returns the superclass result after handling the item, so the framework still processes
    // selections such as the up button.
    return super.onOptionsItemSelected(item);
  }
}
