/*
 * Stand-in for the identity check server, which can't be had here: an HTTP server on 127.0.0.1.
 * It URL-decodes and decrypts "params" with its private key (stubs/checkserver, the key of
 * Constants.server_cert_t), checks "sign" against the app's public key, decides from the input and
 * answers encrypted for the app and signed by itself, or with {error_code, error_message} in clear.
 */
package com.garlator.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Key;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class CheckServer {
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK = "10X98765432";

    private final PublicKey appKey;
    private final PrivateKey serverKey;
    private PrivateKey signingKey;
    private final Map<String, Boolean> bizTokens = new ConcurrentHashMap<>();
    private final Map<String, Boolean> codes = new ConcurrentHashMap<>();
    private HttpServer http;

    /** appPublicKey: the app's RSA public key, base64 X.509 SubjectPublicKeyInfo. */
    public CheckServer(String appPublicKey) throws Exception {
        KeyFactory rsa = KeyFactory.getInstance("RSA");
        appKey = rsa.generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(appPublicKey)));
        String pk8 = new String(Files.readAllBytes(Paths.get("stubs/checkserver/server_key.pk8.b64")), StandardCharsets.US_ASCII);
        serverKey = rsa.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(pk8.trim())));
        signingKey = serverKey;
    }

    /** Signs answers with another key from now on (an answer whose signature the SDK must refuse). */
    public void signAnswersWith(PrivateKey key) {
        signingKey = key;
    }

    /** Starts on a free port of 127.0.0.1 and returns the base URL for DYRZSDK.setDebugUrl. */
    public String start() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/sp/v1/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/sp";
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            Map<String, String> form = fields(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), "&");
            byte[] plain;
            try {
                plain = rsa(javax.crypto.Cipher.DECRYPT_MODE, serverKey,
                        Base64.getMimeDecoder().decode(twice(form.get("params"))));
            } catch (Exception e) {
                answer = error("invalid_request", "bad params");
                reply(exchange, answer);
                return;
            }
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(appKey);
            verifier.update(plain);
            if (!verifier.verify(Base64.getMimeDecoder().decode(twice(form.get("sign"))))) {
                answer = error("invalid_sign", "bad sign");
            } else {
                String path = exchange.getRequestURI().getPath().substring("/sp/v1".length());
                JSONObject biz = decide(path, fields(URLDecoder.decode(new String(plain, StandardCharsets.UTF_8), "UTF-8"), "&"));
                answer = biz == null ? error("invalid_request", "unknown endpoint " + path) : encrypted(biz);
            }
        } catch (Exception e) {
            answer = error("invalid_request", String.valueOf(e.getMessage()));
        }
        reply(exchange, answer);
    }

    /** The answer to one request, or null for an unknown endpoint. */
    private JSONObject decide(String path, Map<String, String> in) throws Exception {
        String name = in.getOrDefault("name", "");
        String id = in.getOrDefault("id_card", "");
        switch (path) {
            case "/auth/token": {
                Boolean known = codes.remove(in.getOrDefault("code", ""));
                JSONObject out = new JSONObject().put("success", known != null);
                return known == null ? out : out.put("access_token", "token-" + UUID.randomUUID());
            }
            case "/auth/tencent/biztoken": {
                if (name.isEmpty() || id.isEmpty()) {
                    return new JSONObject().put("verify", 3).put("success", false);
                }
                String token = UUID.randomUUID().toString();
                bizTokens.put(token, validId(name, id));
                return new JSONObject().put("verify", 1).put("success", true).put("biz_token", token);
            }
            case "/auth/tencent/detectinfo":
                return verdict(Boolean.TRUE.equals(bizTokens.remove(in.getOrDefault("biz_token", ""))));
            case "/auth/facethreeele":
                return verdict(validId(name, id) && !in.getOrDefault("face_photo", "").isEmpty());
            case "/auth/mobile":
                return verdict(validId(name, id) && in.getOrDefault("mobile", "").matches("\\d{11}"));
            case "/auth/bankcard":
                return verdict(validId(name, id) && in.getOrDefault("bank_card", "").matches("\\d{16,19}")
                        && in.getOrDefault("mobile", "").matches("\\d{11}"));
            case "/auth/alipay":
            case "/auth/eshimin":
                return verdict(validId(name, id));
            case "/auth/eid":
                return verdict(validId(name, id) && !in.getOrDefault("eid_sign", "").isEmpty());
            default:
                return null;
        }
    }

    private JSONObject verdict(boolean passed) throws Exception {
        if (!passed) {
            return new JSONObject().put("verify", 2).put("success", false).put("msg", "信息不一致");
        }
        String code = "code-" + UUID.randomUUID();
        codes.put(code, true);
        return new JSONObject().put("verify", 1).put("success", true).put("code", code);
    }

    /** A non-empty name and an 18-character ID number whose national check digit is right. */
    static boolean validId(String name, String id) {
        if (name.isEmpty() || !id.matches("\\d{17}[\\dX]")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (id.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return ID_CHECK.charAt(sum % 11) == id.charAt(17);
    }

    private JSONObject encrypted(JSONObject biz) throws Exception {
        byte[] plain = URLEncoder.encode(biz.toString(), "UTF-8").getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(signingKey);
        signer.update(plain);
        return new JSONObject().put("encrypted", true)
                .put("biz_response", Base64.getEncoder().encodeToString(rsa(javax.crypto.Cipher.ENCRYPT_MODE, appKey, plain)))
                .put("biz_response_sign", Base64.getEncoder().encodeToString(signer.sign()));
    }

    private static JSONObject error(String code, String message) {
        try {
            return new JSONObject().put("encrypted", false)
                    .put("biz_response", new JSONObject().put("error_code", code).put("error_message", message).toString());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, JSONObject answer) throws IOException {
        byte[] body = URLEncoder.encode(answer.toString(), "UTF-8").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> fields(String text, String separator) throws IOException {
        Map<String, String> out = new HashMap<>();
        for (String pair : text.split(separator)) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), pair.substring(eq + 1));
            }
        }
        return out;
    }

    /** A form value that the SDK URL-encoded before the form encoded it again. */
    private static String twice(String value) throws IOException {
        return URLDecoder.decode(URLDecoder.decode(value, "UTF-8"), "UTF-8");
    }

    private static byte[] rsa(int mode, Key key, byte[] data) throws Exception {
        javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(mode, key);
        int block = ((RSAKey) key).getModulus().bitLength() / 8 - (mode == javax.crypto.Cipher.ENCRYPT_MODE ? 11 : 0);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int off = 0; off < data.length; off += block) {
            out.write(cipher.doFinal(data, off, Math.min(block, data.length - off)));
        }
        return out.toByteArray();
    }
}
