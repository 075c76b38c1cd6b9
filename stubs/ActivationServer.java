/*
 * Stand-in for the activation server (a licence and sign-in service, not rebuilt): an HTTPS server on
 * 127.0.0.1:443 with the self-signed keystore.p12 beside it. It answers every request to /api/login
 * with a refusal, HTTP 403 and {"ok":false,"msg":...} naming the phone number it was sent. The app
 * reaches it through the JVM settings in pom.xml (hosts, trust store); tests start and stop it.
 */
package stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActivationServer {
    public static HttpsServer start() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream input = new FileInputStream("stubs/keystore.p12")) {
            keys.load(input, password);
        }
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(managers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/api/login", exchange -> {
            String phone;
            try {
                phone = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).optString("phone");
            } catch (JSONException failure) {
                phone = "";
            }
            String message = "手机号 " + phone + " 未获授权，激活失败";
            byte[] answer = ("{\"ok\":false,\"msg\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(403, answer.length);
            try (OutputStream output = exchange.getResponseBody()) {
                output.write(answer);
            }
        });
        server.start();
        return server;
    }
}
