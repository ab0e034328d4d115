/*
 * Callback interface: ServicesAdapter calls onClick with a row's service name on tap.
 */
package com.rensavio.Interfaces;

public interface OnServiceClickListener {
    void onClick(String serviceName);
}
