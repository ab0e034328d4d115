/* Stand-in for the strongSwan engine's profile database (not served here): profiles live in memory. */
package org.strongswan.android.data;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class VpnProfileDataSource {
    private static final List<VpnProfile> profiles = new ArrayList<>();

    public VpnProfileDataSource(Context context) {
    }

    public VpnProfileDataSource open() {
        return this;
    }

    /** Nothing to release: the profiles live in memory. */
    public void close() {
    }

    public List<VpnProfile> getAllVpnProfiles() {
        synchronized (profiles) {
            return new ArrayList<>(profiles);
        }
    }

    public boolean deleteVpnProfile(VpnProfile profile) {
        synchronized (profiles) {
            return profiles.remove(profile);
        }
    }

    public VpnProfile insertProfile(VpnProfile profile) {
        synchronized (profiles) {
            profiles.add(profile);
        }
        return profile;
    }

    /** The stored profile with this UUID, or null. */
    public VpnProfile getVpnProfile(String uuid) {
        for (VpnProfile profile : getAllVpnProfiles())
            if (profile.getUUID().toString().equals(uuid)) return profile;
        return null;
    }
}
