/*
 * Connects DigitalResistanceService once per mode and reads the daemon configuration each one
 * writes to the app's files directory. The password holds quotes and a backslash, so parsing the
 * JSON configs proves they are escaped correctly. The stunnel config is plain text and is checked
 * by substring.
 */
package com.rensavio.Services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.rensavio.AppTest;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** DigitalResistanceService's connect in each mode: the daemon's config, then the connected state. */
@RunWith(RobolectricTestRunner.class)
public class TelegramProxyTest extends AppTest {
    /**
     * The quote and backslash characters must be escaped in the JSON configs; otherwise parsing
     * fails or gives back a different password.
     */
    private static final String PASSWORD = "say \"hi\" \\o/";

    private DigitalResistanceService connect(Intent extras) {
        DigitalResistanceService service = (DigitalResistanceService) services.get(DigitalResistanceService.class.getName());
        // Without stopping first, the previous mode's daemon would still be running when the next
        // connect starts.
        service.killProcesses(); // each mode starts from a stopped service
        service.onStartCommand(extras.setClass(context(), DigitalResistanceService.class).putExtra("EVENT_KEY", "CONNECT")
                .putExtra("REMOTE_SERVER", "de6.panel.example").putExtra("REMOTE_PORT", 8389)
                .putExtra("REMOTE_ENCRYPTION", "aes-256-cfb").putExtra("REMOTE_PASSWORD", PASSWORD), 0, 1);
        assertTrue(service.isConnected());
        return service;
    }

    private static String config(String name) throws Exception {
        return new String(Files.readAllBytes(new File(context().getFilesDir(), name).toPath()));
    }

    @Test
    public void everyModeStartsItsDaemonWithAValidConfig() throws Exception {
        connect(new Intent().putExtra("MODE_KEY", "CONNECT_SHADOWSOCKSR").putExtra("REMOTE_PROTOCOL", "origin")
                .putExtra("REMOTE_OBFS", "plain").putExtra("REMOTE_OBFS_PARAM", "").putExtra("REMOTE_PROTOCOL_PARAM", ""));
        // Reading the password back through JSONObject checks both that the file is valid JSON and
        // that the value survives the round trip.
        assertEquals(PASSWORD, new JSONObject(config("ssr-telegram.conf")).getString("password"));
        connect(new Intent()); // no mode: Shadowsocks
        assertEquals(PASSWORD, new JSONObject(config("ss-local-telegram.conf")).getString("password"));
        connect(new Intent().putExtra("MODE_KEY", "CONNECT_STUNNEL"));
        // The local accept port 8001 and the remote host and port from the extras must appear as
        // consecutive lines.
        assertTrue(config("stunnel-telegram.conf").contains("accept = 127.0.0.1:8001\nconnect = de6.panel.example:8389\n"));
    }
}
