/*
 * Builds request headers for an HTTP proxy that uses Basic authentication. The constructor encodes
 * the credential once, and both the request rewrite and the CONNECT builder reuse the same
 * Proxy-Authorization value. prepareRequest stores its output in preparedHeader, which callers
 * read after it returns.
 */
package com.valrotra.sourceforge.jsocks.main;

import android.util.Base64;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTTPProxy {

    private char[] authCred;
    public String preparedHeader;

    public HTTPProxy(String creditial) {
        // NO_WRAP already produces one line; the replace steps make sure no CR or LF can split the
        // header.
        authCred = Base64.encodeToString(creditial.getBytes(), Base64.NO_WRAP).toCharArray();
        String fixed = String.valueOf(authCred);
        fixed = fixed.replace("\n", "");
        fixed = fixed.replace("\r", "");
        authCred = fixed.toCharArray();

    }

    // Rewrites the request line to use an absolute URI built from the Host header.
    private String absoluteURI(String req) {
        Matcher hostMatch = Pattern.compile("\r\nhost: (.+)", Pattern.CASE_INSENSITIVE).matcher(req);
        String host; // normal host
        if (hostMatch.find()) host = hostMatch.group(1);
        else return null;

        // Only the first method match is rewritten, and this pattern is case-sensitive.
        return req.replaceFirst("((?:GET|HEAD|PUT|POST|DELETE|TRACE|PATCH)) /", "$1 http://" + host + "/");
    }

    /**
     * Inserts the header right after the first line, since ".*" cannot cross the CRLF. It returns
     * null when the request does not start with one of the listed methods, for example CONNECT.
     */
    private String addProxyAuth(String req) {
        Matcher reqMatch = Pattern.compile("^(GET|HEAD|PUT|POST|DELETE|TRACE|PATCH) .*\r\n",
                Pattern.CASE_INSENSITIVE).matcher(req);
        if (reqMatch.find()) {
            // yes we must recreate the request
            String authReq = "Proxy-Authorization: Basic " + String.valueOf(authCred) + "\r\n";
            return req.substring(0, reqMatch.end()) + authReq + req.substring(reqMatch.end());
        } else {
            return null;
        }
    }

    // Returns whether the request was changed.
    public boolean prepareRequest(String request) {
        // The two rewrites are independent, so either one alone makes the result true.
        boolean res = false;
        preparedHeader = request;
        String fixed = absoluteURI(preparedHeader);
        if (fixed != null) {
            preparedHeader = fixed;
            res = true;
        }
        fixed = addProxyAuth(preparedHeader);
        if (fixed != null) {
            preparedHeader = fixed;
            res = true;
        }
        return res;
    }

    /**
     * For example, host x.org and port 443 give "CONNECT x.org:443 HTTP/1.0", an auth line, then a
     * blank line that ends the header. Locale.ROOT keeps the port digits ASCII.
     */
    public String requestForConnect(String host, int port) {
        String connectReq = String.format(Locale.ROOT, "CONNECT %s:%d HTTP/1.0", host, port)
                + "\r\n";

        connectReq = connectReq + "Proxy-Authorization: Basic " + String.valueOf(authCred) + "\r\n";

        connectReq = connectReq + "\r\n";
        return connectReq;

    }

    public static void main() {
    }
}
