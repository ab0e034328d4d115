/* Stand-in for the OpenVPN engine's profile store (not served here): profiles live in memory. */
package de.blinkt.openvpn.core;

import android.content.Context;

import de.blinkt.openvpn.VpnProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {
    private static ProfileManager instance;
    private static VpnProfile connected;
    private final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public static void setConntectedVpnProfileDisconnected(Context context) {
        connected = null;
    }

    static void setConnectedVpnProfile(VpnProfile profile) {
        connected = profile;
    }

    /** The profile the service is connecting or connected, or null once it is disconnected. */
    static VpnProfile getConnectedVpnProfile() {
        return connected;
    }

    VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }

    public Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.mUuid.toString(), profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.mUuid.toString());
    }

    /** Profiles are kept for the life of the process only, so saving has nothing to write. */
    public void saveProfile(Context context, VpnProfile profile) {
    }

    public void saveProfileList(Context context) {
    }
}
