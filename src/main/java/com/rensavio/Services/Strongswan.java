/*
 * Builds a single IKEv2 EAP profile for the strongSwan VPN library from the given credentials and
 * server, deletes every profile the data source lists before storing the new one, and returns a
 * Bundle that describes the new profile.
 */
package com.rensavio.Services;

import android.content.Context;
import android.os.Bundle;

import com.rensavio.R;

import org.strongswan.android.data.VpnProfile;
import org.strongswan.android.data.VpnProfileDataSource;
import org.strongswan.android.data.VpnType;

import java.util.List;

@SuppressWarnings({"WeakerAccess", "SameParameterValue"})

public class Strongswan {

    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";
    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    public static final String DISCONNECT = "org.strongswan.android.action.DISCONNECT";
    private static final String PROFILE_REQUIRES_PASSWORD = "REQUIRES_PASSWORD";
    private static final String PROFILE_NAME = "PROFILE_NAME";

    // The data source is opened, each listed profile is deleted, the new one is inserted and the
    // source is closed, all in that order. The returned Bundle holds the profile's UUID, the
    // credentials, whether its VPN type needs a username and password, and the display name taken
    // from the publisher string resource.
    public static Bundle createProfile(Context context, String username, String password, String server) {
        VpnProfile mProfile = new VpnProfile();

        mProfile.setUsername(username);
        mProfile.setPassword(password);
        mProfile.setFlags(7);

        mProfile.setGateway(server);
        mProfile.setName(context.getResources().getString(R.string.publisher));
        mProfile.setVpnType(VpnType.IKEV2_EAP);

        VpnProfileDataSource mVpnProfileDataSource = new VpnProfileDataSource(context);
        mVpnProfileDataSource.open();

        // first clear all profiles
        List<VpnProfile> profileList = mVpnProfileDataSource.getAllVpnProfiles();
        for (VpnProfile vpnProfile : profileList)
            mVpnProfileDataSource.deleteVpnProfile(vpnProfile);

        mVpnProfileDataSource.insertProfile(mProfile);
        mVpnProfileDataSource.close();

        Bundle b = new Bundle();
        b.putString("_uuid", mProfile.getUUID().toString());
        b.putString("username", mProfile.getUsername());
        b.putString("password", mProfile.getPassword());
        // The flag comes from the VPN type's USER_PASS feature, not from whether a password was
        // actually passed in.
        b.putBoolean(PROFILE_REQUIRES_PASSWORD, (mProfile.getVpnType().has(VpnType.VpnTypeFeature.USER_PASS)));
        b.putString(PROFILE_NAME, mProfile.getName());
        return b;
    }

}
