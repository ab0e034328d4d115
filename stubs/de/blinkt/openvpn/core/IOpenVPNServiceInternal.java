/* Stand-in for the OpenVPN engine's service interface (not served here); the service's binder implements it. */
package de.blinkt.openvpn.core;

public interface IOpenVPNServiceInternal {
    boolean stopVPN(boolean replaceConnection);
}
