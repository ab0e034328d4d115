/*
 * Callback interface that reports a page's outcome as an int result code.
 */
package com.rensavio.Utils;

public interface IPageCallback {
    void onPageResult(int resultCode);
}
