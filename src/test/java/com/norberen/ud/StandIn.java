package com.norberen.ud;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

/** Runs the stand-in CMDB server of stubs/ as a subprocess on a free port and keeps what it prints. */
final class StandIn implements AutoCloseable {
    final int port;
    private final Process process;
    private final List<String> lines = new ArrayList<>();

    StandIn(String... switches) throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // the shell caches applet jars per host and port; a port used by an earlier run must fetch them anew
        FileUtils.deleteQuietly(new File(System.getProperty("java.io.tmpdir"), "ucmdb-applet-cache/localhost_" + port));
        List<String> command = new ArrayList<>(Arrays.asList("java", "-jar", "stubs/target/cmdb-stand-in.jar", "--port", String.valueOf(port)));
        command.addAll(Arrays.asList(switches));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = in.readLine()) != null) {
                    synchronized (lines) {
                        lines.add(line);
                    }
                }
            } catch (Exception ignored) {
            }
        });
        reader.setDaemon(true);
        reader.start();
        waitFor("stand-in ready");
    }

    /** Waits until the stand-in has printed a line containing text, and returns that line. */
    String waitFor(String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            synchronized (lines) {
                for (String line : lines) {
                    if (line.contains(text)) {
                        return line;
                    }
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("stand-in never printed " + text + " but " + printed());
    }

    String printed() {
        synchronized (lines) {
            return String.join("\n", lines);
        }
    }

    @Override
    public void close() {
        process.destroy();
    }
}
