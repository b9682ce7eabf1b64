// Stand-in for the Solvelix Connect server, which can't be had here: serves the JNLP of the
// stand-in Administrator and its signed JAR over HTTPS. Started by stubs/start-server.
// Usage: java StandInServer.java PORT BUILD_DIR (BUILD_DIR holds server.p12 and administrator.jar)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        File jar = new File(args[1], "administrator.jar");
        String address = "https://localhost:" + port;

        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream(new File(args[1], "server.p12"))) {
            keyStore.load(input, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));

        String jnlp = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<jnlp codebase=\"" + address + "\">\n"
                + "  <information><title>Solvelix Connect Administrator (stand-in)</title></information>\n"
                + "  <resources><jar href=\"administrator.jar\"/></resources>\n"
                + "  <application-desc main-class=\"StandInAdministrator\">\n"
                + "    <argument>" + address + "</argument>\n"
                + "    <argument>1.0-stand-in</argument>\n"
                + "  </application-desc>\n"
                + "</jnlp>\n";

        server.createContext("/webstart.jnlp", exchange -> send(exchange, 200, jnlp.getBytes(StandardCharsets.UTF_8)));
        server.createContext("/administrator.jar", exchange -> {
            // The JAR is read at each request, so a JAR changed after signing is served as it is.
            long modified = jar.lastModified() / 1000 * 1000;
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli() >= modified) {
                send(exchange, 304, null);
            } else {
                send(exchange, 200, Files.readAllBytes(jar.toPath()));
            }
        });
        server.start();
        System.out.println("Serving " + address + "/webstart.jnlp");
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) {
            if (body != null) {
                output.write(body);
            }
        }
    }
}
