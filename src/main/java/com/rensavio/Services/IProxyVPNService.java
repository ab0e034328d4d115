/*
 * Listener interface whose one method receives a result string and an event string.
 */
package com.rensavio.Services;

public interface IProxyVPNService {

    void onProxyVPNServiceMessage(String result, String event);
}
