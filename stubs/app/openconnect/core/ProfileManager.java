/* Stand-in for the OpenConnect engine's profile store (not served here): profiles live in memory. */
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.HashMap;
import java.util.Map;

public class ProfileManager {
    private static final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized VpnProfile create(String server) {
        VpnProfile profile = new VpnProfile(server);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    static synchronized VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
