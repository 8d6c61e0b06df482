/*
 * Runs python3's http.server as a child process over a folder on a free loopback port; the
 * constructor returns only once that port accepts a connection.
 */
package com.pellavio.sohowrapper;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Serves a folder with python3 -m http.server on 127.0.0.1, as the README's start serves
 * stubs/archive, and points the app at it through soho.archive.
 */
final class ArchiveServer implements AutoCloseable {
    private final Process process;
    final String url;

    ArchiveServer(File folder) throws Exception {
        int port;
        // Port 0 lets the system choose a free port; the socket is closed again so python can bind
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        process = new ProcessBuilder("/usr/bin/python3", "-m", "http.server", Integer.toString(port),
                "--bind", "127.0.0.1", "--directory", folder.getPath())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        url = "http://127.0.0.1:" + port + "/";
        System.setProperty("soho.archive", url);
        // Up to 100 tries 100ms apart, about ten seconds, before the constructor throws.
        for (int i = 0; i < 100; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IOException("the archive did not start");
    }

    @Override
    public void close() throws Exception {
        process.destroy();
        // Waits for exit so the process is gone when close returns; ImgListTest's serve starts
        // another server right after.
        process.waitFor();
    }
}
