/*
 * Stand-in for net.android.tunneling.System, the device's native exec helper (not served here):
 * runs the command line, split at white space, and waits for it at most two seconds so that a
 * daemon left in the foreground does not hold the caller.
 */
package net.android.tunneling;

import java.util.concurrent.TimeUnit;

public class System {
    public static void exec(String command) {
        try {
            Process process = new ProcessBuilder(command.trim().split("\\s+"))
                    .redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .start();
            process.waitFor(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            // the binary is missing or not runnable: the daemon simply does not start
        }
    }
}
