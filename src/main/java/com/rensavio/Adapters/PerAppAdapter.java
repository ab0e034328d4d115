/*
 * Binds each installed app to a row with its icon, its name and a checkbox. The constructor loads
 * the disabled list once and keeps it in memory. Every change, whether from a single box or from
 * checkAll and uncheckAll, goes through setChecked and is then written back by saveDisabledApps.
 * After each change, the stored value therefore matches the in-memory list.
 */
package com.rensavio.Adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.Entity.InstalledPackage;
import com.rensavio.R;
import com.rensavio.Utils.PerAppTools;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.util.List;

/**
 * One row per installed app; a checked box sends the app through the tunnel. Unchecked apps are
 * kept in DISABLED_APPS as comma-separated package names, the form PerAppTools reads back.
 */
public class PerAppAdapter extends RecyclerView.Adapter<PerAppAdapter.AppViewHolder> {
    private Context mContext;
    private List<InstalledPackage> mApps;
    /**
     * Holds the package names whose box is unchecked. The list is changed in place with remove and
     * add, so the list returned by PerAppTools.getDisabledPackages must allow both.
     */
    private List<String> mDisabledApps;

    public PerAppAdapter(Context context, List<InstalledPackage> apps) {
        mContext = context;
        mApps = apps;
        mDisabledApps = PerAppTools.getDisabledPackages(context);
    }

    @Override
    public AppViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.per_app_row, parent, false);
        return new AppViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AppViewHolder holder, int position) {
        final InstalledPackage app = mApps.get(position);
        holder.mIcon.setImageDrawable(app.icon);
        holder.mName.setText(app.appname);
        // The old listener is dropped first so setting a recycled row's state stores nothing.
        holder.mCheckBox.setOnCheckedChangeListener(null);
        // A box is checked when its package is not in the disabled list, so an app missing from
        // the stored list shows as checked.
        holder.mCheckBox.setChecked(!mDisabledApps.contains(app.pname));
        // The listener is set again on every bind, so it acts on the app now shown in this row,
        // not on the app the recycled row held before.
        holder.mCheckBox.setOnCheckedChangeListener((compoundButton, b) -> {
            setChecked(app.pname, b);
            saveDisabledApps();
        });
    }

    @Override
    public int getItemCount() {
        return mApps.size();
    }

    public void checkAll() {
        for (InstalledPackage app : mApps)
            setChecked(app.pname, true);
        saveDisabledApps();
        // Boxes already on screen were not touched by the loop, so every row must be bound again
        // to reflect the updated list.
        notifyDataSetChanged();
    }

    public void uncheckAll() {
        for (InstalledPackage app : mApps)
            setChecked(app.pname, false);
        saveDisabledApps();
        notifyDataSetChanged();
    }

    /**
     * Removing first keeps duplicates out: unchecking the same app twice still leaves one entry,
     * and checking an app that was never disabled changes nothing.
     */
    private void setChecked(String packageName, boolean checked) {
        mDisabledApps.remove(packageName);
        if (!checked)
            mDisabledApps.add(packageName);
    }

    private void saveDisabledApps() {
        // For example, a disabled list of [a.b, c.d] is stored as "a.b,c.d".
        SharedPreferenceHelper.setSharedPreferenceString(mContext, "DISABLED_APPS", TextUtils.join(",", mDisabledApps));
    }

    public class AppViewHolder extends RecyclerView.ViewHolder {
        ImageView mIcon;
        TextView mName;
        CheckBox mCheckBox;

        public AppViewHolder(View itemView) {
            super(itemView);
            mIcon = itemView.findViewById(R.id.imgAppIcon);
            mName = itemView.findViewById(R.id.txtAppName);
            mCheckBox = itemView.findViewById(R.id.chkApp);
        }
    }
}
