/*
 * Single-method callback that receives a url string and a title string.
 */
package com.rensavio.Interfaces;

public interface OnNewsClickedListener {
    void OnNewsClicked(String url, String title);
}
