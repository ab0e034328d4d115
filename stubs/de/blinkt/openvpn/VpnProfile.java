/*
 * Stand-in for the OpenVPN engine's profile (de.blinkt.openvpn, not served here): the fields this
 * app sets and the server that the stand-in engine dials. Not the real engine.
 */
package de.blinkt.openvpn;

import java.util.UUID;

public class VpnProfile {
    public String mName;
    public String mUsername;
    public String mPassword;
    public String mServerName;
    public int mServerPort = 1194;
    public final UUID mUuid = UUID.randomUUID();
}
