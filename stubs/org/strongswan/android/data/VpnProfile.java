/* Stand-in for the strongSwan engine's profile (not served here): the values Strongswan.createProfile sets. */
package org.strongswan.android.data;

import java.util.UUID;

/**
 * A plain value holder; each new instance draws a random UUID, which
 * VpnProfileDataSource.getVpnProfile matches as a string.
 */
public class VpnProfile {
    private final UUID uuid = UUID.randomUUID();
    private String name, gateway, username, password;
    private int flags;
    private VpnType vpnType;

    public UUID getUUID() {
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setFlags(int flags) {
        this.flags = flags;
    }

    public VpnType getVpnType() {
        return vpnType;
    }

    public void setVpnType(VpnType vpnType) {
        this.vpnType = vpnType;
    }
}
