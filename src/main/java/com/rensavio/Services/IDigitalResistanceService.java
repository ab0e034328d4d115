/*
 * Listener that DigitalResistanceService calls with a result string and one ServiceKeys event
 * value.
 */
package com.rensavio.Services;

public interface IDigitalResistanceService {

    void onResistanceServiceMessage(String result, String event);
}
