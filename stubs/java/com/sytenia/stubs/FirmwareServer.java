package com.sytenia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the vendor's firmware service, which can't be reached from here: serves a folder on
 * the loopback port that the build reserved (the property wink.firmware.port), where the run's
 * config.xml points WinkFirmwareUrl, as WinkFWService asks for it. GET {base}winkfw.get is the folder's
 * winkfw.get (the versions list) and GET {base}firmware/wink_{version}.ota.bin its image of that
 * name; anything else is 404.
 */
public class FirmwareServer {

    private final HttpServer mServer;

    public FirmwareServer(final File folder) throws IOException {
        int port = Integer.parseInt(System.getProperty("wink.firmware.port"));
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/api/".length());
            File file = new File(folder, name);
            if (exchange.getRequestMethod().equals("GET") && file.isFile()
                    && (name.equals("winkfw.get") || name.matches("firmware/wink_\\w+\\.ota\\.bin"))) {
                send(exchange, 200, Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, new byte[0]);
            }
        });
        mServer.start();
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public void stop() {
        mServer.stop(0);
    }
}
