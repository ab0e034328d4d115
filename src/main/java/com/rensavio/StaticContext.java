/*
 * Holds app-wide JSON state and answers lookups against Services, an array of objects that each
 * have a name and a servers array of objects keyed by an integer id. Lookups scan in array order
 * and take the first exact name match. Services must be set before any method runs. Server helpers
 * return null, false or -1 when the service is unknown or its list cannot be read.
 */
package com.rensavio;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class StaticContext {
    public static JSONObject Settings;
    public static JSONObject User;
    public static JSONObject CurrentServer;
    public static JSONArray Services;

    public static boolean ServiceIsAvailable(String service) {
        for (int i = 0; i < Services.length(); i++) {
            if (Services.optJSONObject(i).optString("name").equals(service))
                return true;
        }
        return false;
    }

    /**
     * Returns "" when there are no services or every entry is socks5. Otherwise it redraws until
     * it gets a name that is not socks5; for example, [socks5, openvpn] repeats draws until it
     * picks openvpn. The hasOther check guarantees the loop ends.
     */
    public static String RandomizeService() {
        Random r = new Random();
        List<String> theServices = getServices();
        if (theServices.size() > 0) {
            // socks5 is never picked at random
            boolean hasOther = false;
            for (String s : theServices) {
                if (!s.toLowerCase().equals("socks5")) hasOther = true;
            }
            if (!hasOther) return "";
            String temp = "";
            do {
                temp = theServices.get(r.nextInt(theServices.size()));
            } while (temp.toLowerCase().equals("socks5"));
            return temp;
        }
        return "";
    }

    /**
     * Returns null when no entry has the name, and also when the matching entry has no servers
     * array.
     */
    public static JSONArray getServers(String service) {
        for (int i = 0; i < Services.length(); i++) {
            if (Services.optJSONObject(i).optString("name").equals(service)) {
                return Services.optJSONObject(i).optJSONArray("servers");
            }
        }
        return null;
    }

    /**
     * An unknown service gives a null list, whose exception is caught, so the result is false.
     */
    public static boolean ServerIsAvailable(String service, int server) {
        try {
            JSONArray temp = getServers(service);
            for (int i = 0; i < temp.length(); i++) {
                if (temp.getJSONObject(i).getInt("id") == server)
                    return true;
            }
        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Returns -1 for an unknown service and for an empty servers array, because nextInt(0) throws.
     */
    public static int RandomizeServer(String service) {
        try {
            Random r = new Random();
            JSONArray temp = getServers(service);
            return temp.getJSONObject(r.nextInt(temp.length())).getInt("id");
        } catch (Exception e) {
            return -1;
        }

    }

    public static JSONObject GetServer(String service, int id) {
        try {
            JSONArray temp = getServers(service);
            for (int i = 0; i < temp.length(); i++) {
                if (temp.getJSONObject(i).getInt("id") == id)
                    return temp.getJSONObject(i);
            }
            return null;
        } catch (Exception ex) {

        }
        return null;
    }

    /**
     * Names keep array order; an entry without a name contributes "".
     */
    public static List<String> getServices() {
        List<String> temp = new ArrayList<>();
        for (int i = 0; i < Services.length(); i++) {
            temp.add(Services.optJSONObject(i).optString("name"));
        }
        return temp;
    }
}
