/*
 * Starts an OpenVPN connection with a single stored profile. Connect deletes every saved profile,
 * renames the given one, then adds it and saves both it and the profile list through the shared
 * ProfileManager before launching it.
 */
package com.rensavio.Services;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VPNLaunchHelper;

public class OpenVPN {

    public static void Connect(Context context, String name, VpnProfile profile) {
        try {
            // toArray takes a copy, so removing profiles does not change the collection being
            // looped over. Any error is printed, and the new profile is still saved.
            for (Object obj : getPM(context).getProfiles().toArray()) {
                getPM(context).removeProfile(context, (VpnProfile) obj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        profile.mName = name;
        getPM(context).addProfile(profile);
        getPM(context).saveProfile(context, profile);
        getPM(context).saveProfileList(context);

        VPNLaunchHelper.startOpenVpn(profile, context);
    }

    private static ProfileManager getPM(Context context) {
        return ProfileManager.getInstance(context);
    }

}
