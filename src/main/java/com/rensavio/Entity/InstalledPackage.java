/*
 * Public-field holder for appname, pname, versionName, versionCode and icon. prettyPrint logs the
 * four text fields tab-separated at debug level.
 */
package com.rensavio.Entity;

import android.graphics.drawable.Drawable;
import android.util.Log;

public class InstalledPackage {

    public String appname ="";
    public String pname = "";
    public String versionName = "";
    public int versionCode = 0;
    public Drawable icon;

    public void prettyPrint() {
        Log.d("TunnelCore",appname + "\t" + pname + "\t" + versionName + "\t" + versionCode);
    }
}
