/*
 * Callback interface whose one method, onClick, receives a JSONObject.
 */
package com.rensavio.Interfaces;

import org.json.JSONObject;

public interface OnServerClickListener {
    void onClick(JSONObject json);
}
