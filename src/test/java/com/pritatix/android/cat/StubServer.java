package com.pritatix.android.cat;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts and stops the stand-in server of stubs/ for RunApp and the tests.
 */
final class StubServer {

    static boolean answers() {
        try (Socket socket = new Socket("localhost", 8765)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** Runs java stubs/TokenServer.java with these arguments and waits until it answers. */
    static Process start(String... args) throws Exception {
        List<String> command = new ArrayList<>(Arrays.asList(
                System.getProperty("java.home") + "/bin/java", "stubs/TokenServer.java"));
        command.addAll(Arrays.asList(args));
        Process server = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/token-server.log"))).start();
        for (int i = 0; i < 300 && !answers(); i++) {
            Thread.sleep(100);
        }
        return server;
    }

    static void stop(Process server) throws InterruptedException {
        server.destroy();
        server.waitFor();
    }
}
