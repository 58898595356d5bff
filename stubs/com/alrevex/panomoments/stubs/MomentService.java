/*
 * Stand-in for the moment service, which can't be had here. HTTPS on 127.0.0.1 with a certificate
 * made at start by the JDK's keytool, which this JVM is then set to trust; the library is pointed
 * at it through its setting, the system property panomoments.sdk.url.
 * POST /sdk/moment: 401 when a key is empty, 404 when the folder holds no
 * <moment_id>_<variation>.h264, else JSON with native_url (that stream, served here by GET) and
 * frame_count (the stream's IDR and non-IDR slices).
 */
package com.alrevex.panomoments.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class MomentService {
    private final File folder;
    private final HttpsServer server;
    private final String address;

    public MomentService(File folder) throws Exception {
        this.folder = folder;
        char[] password = "moment-service".toCharArray();
        File keystore = new File(Files.createTempDirectory("moment-service").toFile(), "service.p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "EC", "-alias", "service", "-dname", "CN=127.0.0.1",
                "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", keystore.getPath(), "-storepass", new String(password))
                .redirectErrorStream(true).start();
        keytool.getInputStream().transferTo(OutputStream.nullOutputStream());
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed to make the service's certificate");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/sdk/moment", this::moment);
        server.createContext("/moments/", this::stream);
        server.start();
        address = "https://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("panomoments.sdk.url", address + "/sdk/moment");
    }

    public void stop() {
        server.stop(0);
    }

    private void moment(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        String name = form.get("moment_id") + "_" + form.get("variation") + ".h264";
        File stream = new File(folder, name);
        if (isEmpty(form.get("public_api_key")) || isEmpty(form.get("private_api_key")))
            reply(exchange, 401, "{\"error\":\"an API key is empty\"}".getBytes(StandardCharsets.UTF_8));
        else if (!stream.isFile())
            reply(exchange, 404, "{\"error\":\"no such moment\"}".getBytes(StandardCharsets.UTF_8));
        else
            reply(exchange, 200, ("{\"native_url\":\"" + address + "/moments/" + name + "\",\"frame_count\":"
                    + slices(Files.readAllBytes(stream.toPath())).size() + "}").getBytes(StandardCharsets.UTF_8));
    }

    private void stream(HttpExchange exchange) throws IOException {
        File stream = new File(folder, exchange.getRequestURI().getPath().substring("/moments/".length()));
        if (stream.isFile())
            reply(exchange, 200, Files.readAllBytes(stream.toPath()));
        else
            reply(exchange, 404, new byte[0]);
    }

    /** The stream's IDR (type 5) and non-IDR (type 1) slices, each from its 4-byte start code. */
    public static List<byte[]> slices(byte[] data) {
        List<Integer> starts = new ArrayList<>();
        for (int i = 0; i + 4 < data.length; i++)
            if (data[i] == 0 && data[i + 1] == 0 && data[i + 2] == 0 && data[i + 3] == 1)
                starts.add(i);
        starts.add(data.length);
        List<byte[]> slices = new ArrayList<>();
        for (int k = 0; k + 1 < starts.size(); k++) {
            int type = data[starts.get(k) + 4] & 0x1F;
            if (type == 1 || type == 5)
                slices.add(Arrays.copyOfRange(data, starts.get(k), starts.get(k + 1)));
        }
        return slices;
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
