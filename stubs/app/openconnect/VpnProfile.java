/* Stand-in for the OpenConnect engine's profile (app.openconnect, not served here): a server and its UUID. */
package app.openconnect;

import java.util.UUID;

public class VpnProfile {
    private final UUID uuid = UUID.randomUUID();
    public final String server;

    public VpnProfile(String server) {
        this.server = server;
    }

    public UUID getUUID() {
        return uuid;
    }
}
