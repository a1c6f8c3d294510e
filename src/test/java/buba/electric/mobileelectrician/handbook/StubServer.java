/*
 * Starts a separate Java process that runs the stub handbook server from source and points the
 * `handbook.server` system property at its address. `start` and `stop` share the static `process`,
 * so `stop` only ends the server started most recently. The server's address is read from the
 * first line it prints.
 */
package buba.electric.mobileelectrician.handbook;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Starts stubs/HandbookServer.java on a free loopback port and points the app's requests at it
 * through the handbook.server property.
 */
public class StubServer {

    /**
     * Shared by `start` and `stop`; it stays null until `start` launches a server.
     */
    private static Process process;

    public static String start() throws IOException {
        // Launches the running JDK's `java` on the source file. The `"0"` argument is the port,
        // and standard error is merged into the output so a startup error shows as the line
        // checked below.
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/HandbookServer.java", "0", "stubs/data/books").redirectErrorStream(true).start();
        // Blocks until the server prints its first line; it is null if the process ends without
        // printing anything.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("Handbook stub server on ")) {
            process.destroy();
            throw new IOException("stub server did not start: " + line);
        }
        // Whatever follows the fixed prefix is taken as the base URL.
        String url = line.substring("Handbook stub server on ".length());
        System.setProperty("handbook.server", url);
        return url;
    }

    public static void stop() {
        System.clearProperty("handbook.server");
        if (process != null) {
            process.destroy();
        }
    }
}
