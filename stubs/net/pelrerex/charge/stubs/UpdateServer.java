/*
 * Stand-in for the update server, https://updates.example, which can't be had here: a static HTTPS
 * file server on 127.0.0.1:443 that serves the files of one folder under /downloads/android/ and
 * answers 404 for anything else. The build points updates.example at it (stubs/hosts) and makes its
 * certificate (javax.net.ssl.keyStore, also the trust store of the JVM that runs the app).
 */
package net.pelrerex.charge.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public final class UpdateServer implements AutoCloseable {
    private static final String PREFIX = "/downloads/android/";
    private final HttpsServer server;

    public UpdateServer(Path folder) throws Exception {
        Path root = folder.toAbsolutePath().normalize();
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            Path file = path.startsWith(PREFIX) ? root.resolve(path.substring(PREFIX.length())).normalize() : null;
            if (file == null || !file.startsWith(root) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) { Files.copy(file, body); }
            }
            exchange.close();
        });
        server.start();
    }

    @Override public void close() {
        server.stop(0);
    }
}
