/*
 * Reads and applies the per-app VPN exclusions. Excluded package names are kept in shared
 * preferences as one comma-separated string under DISABLED_APPS. When ENABLE_PER_APP is on
 * (default true), configurePerApp disallows each of them on the VpnService.Builder, then disallows
 * this app itself either way. getInstalledApps lists launchable apps other than this one, with
 * label, package name and icon.
 */
package com.rensavio.Utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;

import com.rensavio.Entity.InstalledPackage;

import java.util.ArrayList;
import java.util.List;

public class PerAppTools {
    /**
     * For example, "a.b,,c.d" splits into a.b, an empty entry and c.d, and the empty entry is
     * dropped. An unset preference splits into a single empty entry, which gives an empty list.
     */
    public static List<String> getDisabledPackages(Context mContext) {
        List<String> packages = new ArrayList<String>();
        String storedPackages = SharedPreferenceHelper.getSharedPreferenceString(mContext, "DISABLED_APPS", "");
        String[] packageList = storedPackages.split(",");
        for (String m : packageList)
            if (!m.equals(""))
                packages.add(m);
        return packages;
    }

    public static void configurePerApp(Context mContext, VpnService.Builder builder) {
        boolean enablePerApp = SharedPreferenceHelper.getSharedPreferenceBoolean(mContext, "ENABLE_PER_APP", true);
        if (enablePerApp) {
            List<String> disabledApps = PerAppTools.getDisabledPackages(mContext);

            // addDisallowedApplication exists only from Lollipop on; below that no exclusion is
            // applied.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                for (String disabledApp : disabledApps) {
                    try {
                        builder.addDisallowedApplication(disabledApp);
                    } catch (Exception e) {
                        //Cant add application, not installed.
                    }
                }
            }
        }

        // always keep this app's own traffic outside the tunnel
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.addDisallowedApplication(mContext.getPackageName());
            }
        } catch (Exception e) {
        }
    }

    public static List<InstalledPackage> getInstalledApps(Context context, boolean getSysPackages) {
        List<InstalledPackage> res = new ArrayList<>();

        // Every installed application is fetched with its meta-data, then each is filtered and its
        // label and icon are loaded one by one.
        List<ApplicationInfo> packs = context.getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
        for (int i = 0; i < packs.size(); i++) {
            ApplicationInfo p = packs.get(i);

            if (p.packageName.equals(context.getPackageName()))
                continue;

            // Skips packages that have no launcher entry, which leaves out background-only
            // packages.
            if (context.getPackageManager().getLaunchIntentForPackage(p.packageName) == null)
                continue;

            InstalledPackage newInfo = new InstalledPackage();
            newInfo.appname = p.loadLabel(context.getPackageManager()).toString();
            newInfo.pname = p.packageName;
            newInfo.icon = p.loadIcon(context.getPackageManager());
            res.add(newInfo);
        }
        return res;
    }
}
