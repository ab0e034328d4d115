/* Stand-in for the OpenVPN engine's global state and its listeners (not served here). */
package de.blinkt.openvpn.core;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * updateStateString stores mLastLevel, then gives listeners the state string as both state and log
 * message.
 */
public class VpnStatus {
    public static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static final List<StateListener> listeners = new CopyOnWriteArrayList<>();

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public static void addStateListener(StateListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public static void removeStateListener(StateListener listener) {
        listeners.remove(listener);
    }

    static void updateStateString(String state, ConnectionStatus level) {
        mLastLevel = level;
        for (StateListener listener : listeners) listener.updateState(state, state, 0, level);
    }
}
