/*
 * Installs fake packages in Robolectric's package manager to check that PerAppActivity lists
 * launchable apps and that its checkboxes and buttons keep DISABLED_APPS up to date. A second test
 * drives PerAppTools.configurePerApp with a recording VpnService.Builder to see which packages are
 * kept out of the tunnel. install registers the package and, only if it is launchable, a launcher
 * intent that resolves to it.
 */
package com.rensavio.Activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.VpnService;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensavio.AppTest;
import com.rensavio.R;
import com.rensavio.Services.ProxyVPNService;
import com.rensavio.Utils.PerAppTools;
import com.rensavio.Utils.SharedPreferenceHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class PerAppTest extends AppTest {

    private static void install(String packageName, String label, boolean launchable) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
        // A package without a launcher entry is left out of the list, so three installs give two
        // rows.
        if (!launchable) return;
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = packageName;
        launcher.activityInfo.name = packageName + ".Main";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName), launcher);
    }

    private static String disabled() {
        return SharedPreferenceHelper.getSharedPreferenceString(context(), "DISABLED_APPS", "");
    }

    @Test
    public void rowsAndButtonsKeepTheDisabledApps() {
        install("org.example.zeta", "Zeta", true);
        install("org.example.alpha", "alpha", true);
        install("org.example.hidden", "Hidden", false);
        PerAppActivity screen = Robolectric.setupActivity(PerAppActivity.class);
        RecyclerView list = screen.findViewById(R.id.recycler_apps);
        waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);
        // Measuring and laying out the list makes it create and bind its row views, so rows can be
        // read and clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        // In plain String order "Zeta" sorts before "alpha", because 'Z' (90) is below 'a' (97).
        // "alpha" first therefore shows the list ignores case.
        assertEquals("alpha", ((TextView) list.getChildAt(0).findViewById(R.id.txtAppName)).getText().toString());

        ((CheckBox) list.getChildAt(1).findViewById(R.id.chkApp)).performClick();
        assertEquals("org.example.zeta", disabled());
        screen.findViewById(R.id.btnCheckAll).performClick();
        assertEquals("", disabled());
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.nav_uncheckall));
        assertEquals(2, disabled().split(",").length);
    }

    @Test
    public void configurePerAppKeepsDisabledAppsOutOnlyWhenEnabled() {
        // The empty entry between the two commas is skipped, so only a and b are passed on.
        SharedPreferenceHelper.setSharedPreferenceString(context(), "DISABLED_APPS", "org.example.a,,org.example.b");
        List<String> kept = new ArrayList<>();
        // Overriding addDisallowedApplication records each package instead of applying it; the
        // inner Builder needs a ProxyVPNService instance to be created.
        VpnService.Builder builder = new ProxyVPNService().new Builder() {
            @Override
            public VpnService.Builder addDisallowedApplication(String packageName) {
                kept.add(packageName);
                return this;
            }
        };
        PerAppTools.configurePerApp(context(), builder);
        // The app's own package com.rensavio is added after the listed ones.
        assertEquals(Arrays.asList("org.example.a", "org.example.b", "com.rensavio"), kept);

        kept.clear();
        SharedPreferenceHelper.setSharedPreferenceBoolean(context(), "ENABLE_PER_APP", false);
        PerAppTools.configurePerApp(context(), builder);
        // With per-app off, the listed apps are ignored, but the app's own package is still kept
        // out.
        assertEquals(Arrays.asList("com.rensavio"), kept);
    }
}
