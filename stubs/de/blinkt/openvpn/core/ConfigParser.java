/*
 * Stand-in for the OpenVPN engine's .ovpn parser (not served here): reads the first "remote HOST
 * [PORT]" line, skipping inline <...> blocks; a profile without one is refused.
 */
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * parseConfig fills the profile that convertProfile returns, so call parseConfig first; a
 * non-numeric port throws NumberFormatException, not ConfigParseError.
 */
public class ConfigParser {
    private final VpnProfile profile = new VpnProfile();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        boolean inBlock = false;
        String line;
        while ((line = lines.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            if (words[0].startsWith("</")) inBlock = false;
            else if (words[0].startsWith("<")) inBlock = true;
            else if (!inBlock && words[0].equals("remote") && words.length > 1 && profile.mServerName == null) {
                profile.mServerName = words[1];
                if (words.length > 2) profile.mServerPort = Integer.parseInt(words[2]);
            }
        }
        if (profile.mServerName == null) throw new ConfigParseError("no remote in the profile");
    }

    public VpnProfile convertProfile() {
        return profile;
    }

    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }
}
