/*
 * Measures round-trip latency to one host by running the system ping binary once and parsing its
 * summary. ping() gets the raw output from doPing and the average time from parsePing, then
 * returns that time as whole milliseconds. It returns -1 when the command fails, the summary is
 * missing or the single packet was lost.
 */
package com.rensavio.Utils;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("ALL")
public class PingTools {

    private String mHost;

    public PingTools(String host) {
        this.mHost = host;
    }

    /**
     * For example, an average of 23.456 is cut to "23.", parsed as 23.0 and returned as 23.
     */
    public int ping() {
        String ping_result = doPing(mHost);
        if (ping_result.equals(""))
            return -1;

        String parsed_ping = parsePing(ping_result);
        if (parsed_ping == null)
            return -1;

        Log.d("PingService", String.format("%s Latency is %s", mHost, parsed_ping));
        return (int) Double.parseDouble(parsed_ping);

    }

    private String doPing(String ip_address) {
        try {
            // -c 1 sends one echo and -w 1 stops the command after one second at most, so a lost
            // reply costs about a second.
            String[] ping = {"/system/bin/ping", "-w", "1", "-c", "1", ip_address};
            Process my_process = Runtime.getRuntime().exec(ping);
            BufferedReader buf_reader = new BufferedReader(new InputStreamReader(my_process.getInputStream()));
            String temp;
            StringBuilder string_builder = new StringBuilder();
            //noinspection ConstantConditions
            while ((temp = buf_reader.readLine()) != null) {
                string_builder.append(temp);
                string_builder.append("\n");
            }
            my_process.destroy();
            buf_reader.close();
            return string_builder.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }


    private String parsePing(String raw_ping) {

        // Matches the summary line of a one-packet run. A loss of 100 means no reply came, and
        // null is returned.
        Pattern msg_rate = Pattern.compile("1 packets transmitted, (.*) received, (.*)% packet loss, time (.*)ms");
        Pattern msg_latency = Pattern.compile("rtt min\\/avg\\/max\\/mdev = (.*)\\/(.*)\\/(.*)\\/(.*) ms");
        String parsed_ping = null;
        Matcher m = msg_rate.matcher(raw_ping);

        if (m.find()) {
            String packet_loss = m.group(2);
            if (packet_loss.equals("100"))
                return null;
        } else
            return null;

        // average round-trip time, cut to at most three characters
        m = msg_latency.matcher(raw_ping);
        if (m.find()) {
            String avg = m.group(2);
            parsed_ping = avg.length() > 3 ? avg.substring(0, 3) : avg;
        }

        return parsed_ping;

    }

}
