/*
 * Checks CloudFront canned-policy and S3 SigV4 presigned query signatures, then serves or stores
 * object bytes. Unlike the real services, it picks each reply's Content-Type from the key's ending
 * and ignores the type sent with a PUT. It also answers a missing key, a refused method or a key
 * holding .. with a plain-text body rather than an S3 XML error.
 */
package stubs.server;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the app's CloudFront distribution and S3 bucket: serves the data folder's assets
 * by key under CloudFront canned-policy signed URLs (checked with the public half of the key pair
 * this server makes at start) and under S3 SigV4 presigned URLs (checked with the data's S3 keys),
 * and stores the bodies of presigned PUTs.
 */
final class Assets {

    final String bucket;
    final String keyPairId;
    final String domain;
    private final StubServer server;
    private final File assetsDir;
    private final File uploadDir;
    private final String region;
    private final JsonObject s3Keys;
    private final KeyPair keyPair;

    Assets(StubServer server, File dataDir, File uploadDir, int tlsPort) throws IOException, GeneralSecurityException {
        this.server = server;
        this.assetsDir = new File(dataDir, "assets");
        this.uploadDir = uploadDir;
        JsonObject keys = Api.readJson(new File(dataDir, "keys.json"));
        JsonObject s3 = keys.getAsJsonObject("s3");
        bucket = s3.get("bucket").getAsString();
        region = s3.get("region").getAsString();
        s3Keys = s3.getAsJsonObject("keys");
        keyPairId = keys.getAsJsonObject("cloudFront").get("keyPairId").getAsString();
        domain = tlsPort <= 0 ? null : tlsPort == 443 ? "cdn.example" : "cdn.example:" + tlsPort;
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keyPair = generator.generateKeyPair();
    }

    /** Base64 of the PKCS#8 DER private key, as the config list hands it out. */
    String privateKeyBase64() {
        return Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
    }

    /** Answers a GET of an object key: an uploaded body first, else the data folder's file. */
    void serve(StubServer.Call c, String key, String via) throws IOException {
        if (key.contains("..")) {
            c.text(400, "bad key", via + ": bad key " + key);
            return;
        }
        byte[] bytes = server.uploads.get(key);
        if (bytes == null) {
            File file = new File(assetsDir, key);
            if (!file.isFile()) {
                c.text(404, "NoSuchKey", via + ": no object " + key);
                return;
            }
            bytes = Files.readAllBytes(file.toPath());
        }
        c.reply(200, contentType(key), bytes, via + ": served " + key + " (" + bytes.length + " bytes)");
    }

    /** https://cdn.example/{key}?Expires=…&Signature=…&Key-Pair-Id=… */
    void cloudFront(StubServer.Call c) throws Exception {
        String expires = c.query.get("Expires");
        String signature = c.query.get("Signature");
        // CloudFront also answers HEAD, but any method other than GET is refused here.
        if (!"GET".equals(c.method) || expires == null || signature == null || !keyPairId.equals(c.query.get("Key-Pair-Id"))) {
            c.text(403, "AccessDenied", "cloudfront: refused, not a signed GET with key pair " + keyPairId);
            return;
        }
        if (System.currentTimeMillis() / 1000 >= Long.parseLong(expires)) {
            c.text(403, "AccessDenied", "cloudfront: refused, expired at " + expires);
            return;
        }
        String resource = (c.https ? "https://" : "http://") + c.host() + c.path;
        String policy = "{\"Statement\":[{\"Resource\":\"" + resource
                + "\",\"Condition\":{\"DateLessThan\":{\"AWS:EpochTime\":" + expires + "}}}]}";
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(keyPair.getPublic());
        verifier.update(policy.getBytes(StandardCharsets.UTF_8));
        byte[] bytes = Base64.getDecoder().decode(signature.replace('-', '+').replace('_', '=').replace('~', '/'));
        if (!verifier.verify(bytes)) {
            c.text(403, "AccessDenied", "cloudfront: refused, signature does not match " + resource);
            return;
        }
        serve(c, c.path.substring(1), "cloudfront");
    }

    /** http://localhost:18080/{bucket}/{key}?X-Amz-Algorithm=AWS4-HMAC-SHA256&…: GET or PUT. */
    void s3(StubServer.Call c) throws Exception {
        String key = c.path.substring(bucket.length() + 2);
        String refusal = checkSigV4(c);
        if (refusal != null) {
            // Real S3 error bodies also carry a Message and request ids, while this one carries
            // only the Code.
            c.reply(403, "application/xml", ("<Error><Code>" + refusal + "</Code></Error>").getBytes(StandardCharsets.UTF_8),
                    "s3: refused " + c.method + " " + key + ": " + refusal);
        } else if ("GET".equals(c.method)) {
            serve(c, key, "s3");
        } else if ("PUT".equals(c.method) && !key.contains("..")) {
            byte[] body = c.body();
            File file = new File(uploadDir, key);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), body);
            server.uploads.put(key, body);
            c.ex.getResponseHeaders().set("ETag", "\"" + hex(MessageDigest.getInstance("MD5").digest(body)) + "\"");
            c.text(200, "", "s3: stored " + body.length + " bytes (" + c.header("Content-Type") + ") at " + key);
        } else {
            c.text(405, "MethodNotAllowed", "s3: " + c.method + " not served");
        }
    }

    /** Null when the query carries a valid, unexpired SigV4 signature; else the S3 error code. */
    private String checkSigV4(StubServer.Call c) throws Exception {
        Map<String, String> q = c.query;
        String credential = q.get("X-Amz-Credential");
        String amzDate = q.get("X-Amz-Date");
        String signedHeaders = q.get("X-Amz-SignedHeaders");
        if (!"AWS4-HMAC-SHA256".equals(q.get("X-Amz-Algorithm")) || credential == null || amzDate == null
                || signedHeaders == null || q.get("X-Amz-Expires") == null || q.get("X-Amz-Signature") == null) {
            return "AccessDenied";
        }
        // access key / yyyyMMdd / region / s3 / aws4_request
        String[] scope = credential.split("/");
        if (scope.length != 5 || !s3Keys.has(scope[0]) || !region.equals(scope[2]) || !"s3".equals(scope[3])) {
            return "InvalidAccessKeyId";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        long signedAt;
        try {
            signedAt = format.parse(amzDate).getTime();
        } catch (ParseException e) {
            return "AccessDenied";
        }
        if (System.currentTimeMillis() > signedAt + Long.parseLong(q.get("X-Amz-Expires")) * 1000) {
            return "ExpiredToken";
        }
        List<String> params = new ArrayList<>();
        // A name repeated in the query reaches this loop only once, with its last value, because
        // Call keeps one entry per name, whereas S3 signs every occurrence.
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (!e.getKey().equals("X-Amz-Signature")) {
                params.add(encode(e.getKey()) + "=" + encode(e.getValue()));
            }
        }
        StringBuilder headers = new StringBuilder();
        for (String name : signedHeaders.split(";")) {
            String value = c.header(name);
            headers.append(name).append(':').append(value == null ? "" : value.trim()).append('\n');
        }
        String canonical = c.method + "\n" + encode(c.path).replace("%2F", "/") + "\n" + String.join("&", params)
                + "\n" + headers + "\n" + signedHeaders + "\nUNSIGNED-PAYLOAD";
        String stringToSign = "AWS4-HMAC-SHA256\n" + amzDate + "\n" + credential.substring(scope[0].length() + 1)
                + "\n" + hex(MessageDigest.getInstance("SHA-256").digest(canonical.getBytes(StandardCharsets.UTF_8)));
        byte[] key = ("AWS4" + s3Keys.get(scope[0]).getAsString()).getBytes(StandardCharsets.UTF_8);
        for (int i = 1; i < 5; i++) {
            key = hmac(key, scope[i]);
        }
        return hex(hmac(key, stringToSign)).equals(q.get("X-Amz-Signature")) ? null : "SignatureDoesNotMatch";
    }

    private static byte[] hmac(byte[] key, String data) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /** The URI encoding SigV4 asks for: everything but A-Z a-z 0-9 - _ . ~ is percent-encoded. */
    private static String encode(String s) throws UnsupportedEncodingException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String contentType(String key) {
        if (key.endsWith(".png")) {
            return "image/png";
        } else if (key.endsWith(".json") || key.endsWith("_tb_props")) {
            return "application/json";
        } else if (key.endsWith(".ttf")) {
            return "font/ttf";
        } else if (key.endsWith(".txt")) {
            return "text/plain";
        }
        return "application/octet-stream";
    }
}
