/*
 * Stand-in for the platform's API server (the "apiUrl" of the library's configs), which cannot be
 * had here. A plain JDK HTTP server on 127.0.0.1 that does the work from the library's requests:
 * issues AES session keys and decrypts what the library encrypts with them, issues and checks
 * bearer tokens, keeps people in memory, compares faces, and applies the access points and
 * permissions of a small data file (dalvero-server/access-points.json, or the file named by the
 * system property "accessPoints").
 *
 * Similarity rule: each image is reduced to a colour histogram of its central region (the middle
 * 60% of the width, 80% of the height), 8 levels per RGB channel with linear (soft) binning, after
 * dropping the background: the colours that fill the two top corners. Two faces score the
 * intersection of their normalised histograms (0..1); a match needs at least 0.5 (MATCH). People drawn
 * with other skin, hair and shirt colours share almost no bins, the same person nearly all.
 * /facial reports the biometrics "available" only when the token's document is registered and the
 * face matches that person; a search by a terminal's token refuses (transaction code 12) a matched
 * person whose document the terminal's restricted access point does not allow. A device that
 * enrolls a terminal again revokes its earlier terminal token.
 *
 * Start: mvn -B -q compile exec:java -Dexec.mainClass=io.dalvero.server.ApiServer -Dport=8090
 * Settings (system properties): port (8090), antiSpoofingThreshold (0.7), accessPoints.
 */
package io.dalvero.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

public final class ApiServer {
    /** Similarity a face needs to match a stored one. */
    private static final float MATCH = 0.5f;
    /** Levels per colour channel of the histograms. */
    private static final int L = 8;
    /** Lifetime of an issued session key, in seconds. */
    private static final long KEY_SECONDS = 3600;
    /** Challenge names a session may carry. */
    private static final String[] CHALLENGES = {"BLINK", "TURN_LEFT", "TURN_RIGHT", "MOVE_CLOSER"};

    private record Key(byte[] key, byte[] iv, long expiresAt) {}
    /** An access token: the decrypted auth payload, and the access point of a terminal's token. */
    private record Token(JsonObject payload, JsonObject point) {}
    private record Session(String nonce) {}
    private record Card(Token owner, JsonObject point) {}
    private static final class Person {
        final String id;
        String name, document;
        float[] face;
        Person(String id, String name, String document, float[] face) {
            this.id = id; this.name = name; this.document = document; this.face = face;
        }
    }

    private static final class Refusal extends RuntimeException {
        final int status;
        final JsonObject body;
        Refusal(int status, JsonObject body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    private final SecureRandom random = new SecureRandom();
    private final double antiSpoofingThreshold = Double.parseDouble(System.getProperty("antiSpoofingThreshold", "0.7"));
    private final JsonArray points;
    private final Map<String, Key> keys = new ConcurrentHashMap<>();
    private final Map<String, Token> tokens = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, Card> cards = new ConcurrentHashMap<>();
    /** Card currently issued to each device (uuid + device id); enrolling again revokes the old one. */
    private final Map<String, String> cardOfDevice = new ConcurrentHashMap<>();
    private final Map<String, Person> people = Collections.synchronizedMap(new LinkedHashMap<>());
    private final HttpServer http;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private ApiServer(int port) throws IOException {
        String file = System.getProperty("accessPoints");
        try (InputStream in = file != null ? Files.newInputStream(Path.of(file))
                : ApiServer.class.getResourceAsStream("/dalvero-server/access-points.json")) {
            points = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonArray();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        http.start();
    }

    /** Starts the server on 127.0.0.1; port 0 takes a free port. */
    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public int port() { return http.getAddress().getPort(); }

    public String url() { return "http://127.0.0.1:" + port(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(Integer.getInteger("port", 8090));
        System.out.println("API server stand-in listening on " + server.url());
    }

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject out;
        try {
            out = route(ex, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (Refusal r) {
            status = r.status;
            out = r.body;
        } catch (Exception e) {
            status = 400;
            out = failure(400, "Pedido inválido: " + e).body;
        }
        byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }

    private JsonObject route(HttpExchange ex, String body) throws Exception {
        String path = ex.getRequestURI().getPath();
        switch (path) {
            case "/api/v2/security/bootstrap": return bootstrap();
            case "/api/v1/security/auth": return auth(key(ex), body.trim());
            case "/api/v1/security/terminal/token": return terminalToken(json(body));
            default: break;
        }
        Token token = bearer(ex);
        JsonObject in = json(body);
        switch (path) {
            case "/api/v2/security/session/start": return session(token);
            case "/api/v1/security/terminal/enroll": return enroll(token, in);
            default: break;
        }
        Key key = key(ex);
        checkSession(in);
        switch (path) {
            case "/api/v1/biometria/liveness": return liveness(key, in);
            case "/api/v1/biometria/facial": return facial(token, key, in);
            case "/api/v1/biometria/facematch/search": return search(token, key, in);
            case "/api/v1/biometria/facematch/exact": return exact(key, in);
            case "/api/v1/facematch/add": return add(key, in);
            default: break;
        }
        if (path.startsWith("/api/v1/facematch/update/")) return update(path.substring(25), key, in);
        throw failure(404, "Rota desconhecida: " + path);
    }

    // region Security

    private JsonObject bootstrap() {
        byte[] key = new byte[32], iv = new byte[16];
        random.nextBytes(key);
        random.nextBytes(iv);
        String id = UUID.randomUUID().toString();
        long expiresAt = System.currentTimeMillis() / 1000 + KEY_SECONDS;
        keys.put(id, new Key(key, iv, expiresAt));
        JsonObject out = new JsonObject();
        out.addProperty("keyId", id);
        out.addProperty("key", Base64.getEncoder().encodeToString(key));
        out.addProperty("iv", Base64.getEncoder().encodeToString(iv));
        out.addProperty("expiresAtUnix", expiresAt);
        return out;
    }

    private JsonObject auth(Key key, String body) {
        JsonObject payload;
        try {
            payload = json(decrypt(key, body));
        } catch (Exception e) {
            throw failure(400, "Payload de auth não decifrável");
        }
        if (text(payload, "uuid").isEmpty()) throw failure(400, "uuid vazio");
        JsonObject out = new JsonObject();
        out.addProperty("accessToken", issue(new Token(payload, null)));
        return out;
    }

    private JsonObject session(Token token) {
        String id = UUID.randomUUID().toString(), nonce = UUID.randomUUID().toString().replace("-", "");
        sessions.put(id, new Session(nonce));
        List<String> names = new ArrayList<>(List.of(CHALLENGES));
        Collections.shuffle(names, random);
        JsonArray challenges = new JsonArray();
        names.subList(0, 2).forEach(challenges::add);
        JsonObject out = new JsonObject();
        out.addProperty("sessionId", id);
        out.addProperty("nonce", nonce);
        out.add("challenges", challenges);
        out.addProperty("antiSpoofingThreshold", antiSpoofingThreshold);
        return out;
    }

    private JsonObject enroll(Token token, JsonObject in) {
        JsonObject point = points.get(0).getAsJsonObject();
        for (JsonElement p : points) {
            if (text(p.getAsJsonObject(), "name").equalsIgnoreCase(text(in, "rotulo"))) point = p.getAsJsonObject();
        }
        String card = UUID.randomUUID().toString();
        cards.put(card, new Card(token, point));
        String old = cardOfDevice.put(text(token.payload, "uuid") + "|" + text(token.payload, "deviceID"), card);
        if (old != null) cards.remove(old);
        JsonObject out = new JsonObject();
        out.addProperty("isSuccess", true);
        out.addProperty("terminalToken", card);
        return out;
    }

    private JsonObject terminalToken(JsonObject in) {
        Card card = cards.get(text(in, "terminalToken"));
        JsonObject out = new JsonObject();
        if (card == null) {
            out.addProperty("isSuccess", false);
            out.addProperty("message", "Credencial do terminal desconhecida ou revogada");
            throw new Refusal(401, out);
        }
        JsonObject policy = card.point.deepCopy();
        policy.remove("allowedDocuments");
        out.addProperty("isSuccess", true);
        out.addProperty("accessToken", issue(new Token(card.owner.payload, card.point)));
        out.add("policy", policy);
        return out;
    }

    private String issue(Token token) {
        String id = UUID.randomUUID().toString();
        tokens.put(id, token);
        return id;
    }

    private Token bearer(HttpExchange ex) {
        String header = ex.getRequestHeaders().getFirst("Authorization");
        Token token = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7).trim());
        if (token == null) throw failure(401, "Token de acesso inválido");
        return token;
    }

    private Key key(HttpExchange ex) {
        String id = ex.getRequestHeaders().getFirst("X-Key-Id");
        Key key = id == null ? null : keys.get(id);
        if (key == null || key.expiresAt < System.currentTimeMillis() / 1000) {
            throw failure(400, "Chave de sessão desconhecida ou vencida");
        }
        return key;
    }

    /** A request that names a session must name one that was started, with its nonce. */
    private void checkSession(JsonObject in) {
        if (!in.has("SessionId")) return;
        Session s = sessions.get(text(in, "SessionId"));
        if (s == null || !s.nonce.equals(text(in, "Nonce"))) throw failure(400, "Sessão inválida");
    }

    private static String decrypt(Key key, String base64) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.key, "AES"), new IvParameterSpec(key.iv));
        return new String(cipher.doFinal(Base64.getMimeDecoder().decode(base64)), StandardCharsets.UTF_8);
    }

    // endregion

    // region Biometrics

    private JsonObject liveness(Key key, JsonObject in) {
        boolean ok = face(key, in, "liveness") != null
                && in.has("livenessConfidence") && in.get("livenessConfidence").getAsDouble() >= antiSpoofingThreshold;
        JsonObject out = new JsonObject();
        out.addProperty("isSuccess", ok);
        return out;
    }

    private JsonObject facial(Token token, Key key, JsonObject in) {
        float[] face = required(key, in, "facial");
        Person p = byDocument(text(token.payload, "document"));
        float similarity = p == null ? 0f : similarity(face, p.face);
        JsonObject bio = new JsonObject();
        bio.addProperty("liveness", "true");
        bio.addProperty("available", p != null && similarity >= MATCH);
        bio.addProperty("probability", similarity >= MATCH ? "ALTA" : "BAIXA");
        bio.addProperty("similarity", similarity);
        JsonObject out = new JsonObject();
        out.addProperty("document", p == null ? text(token.payload, "document") : p.document);
        out.addProperty("fullName", p == null ? "" : p.name);
        out.addProperty("dateOfBirth", text(token.payload, "dob"));
        out.add("facialBiometrics", bio);
        out.addProperty("isSuccess", true);
        return out;
    }

    private JsonObject search(Token token, Key key, JsonObject in) {
        float[] face = required(key, in, "facial");
        Person best = null;
        float bestSimilarity = 0f;
        synchronized (people) {
            for (Person p : people.values()) {
                float s = similarity(face, p.face);
                if (s > bestSimilarity) { best = p; bestSimilarity = s; }
            }
        }
        boolean match = best != null && bestSimilarity >= MATCH;
        if (match && token.point != null && token.point.get("restrictedAccess").getAsBoolean()
                && !allowed(token.point, best.document)) {
            throw failure(400, 12, "Sem permissão para " + text(token.point, "name"));
        }
        return matchReply(match ? best : null, bestSimilarity);
    }

    private JsonObject exact(Key key, JsonObject in) {
        float[] face = required(key, in, "facial");
        Person p = byDocument(text(in, "document"));
        if (p == null) throw failure(400, "Documento não cadastrado");
        float similarity = similarity(face, p.face);
        return matchReply(similarity >= MATCH ? p : null, similarity);
    }

    private JsonObject matchReply(Person matched, float similarity) {
        JsonObject result = new JsonObject();
        result.addProperty("match", matched != null);
        if (matched != null) {
            result.addProperty("uniqueID", matched.id);
            result.addProperty("fullName", matched.name);
            result.addProperty("document", matched.document);
        }
        result.addProperty("similarity", similarity);
        JsonObject out = success(matched != null ? "Rosto reconhecido" : "Rosto não reconhecido");
        out.add("faceMatchResult", result);
        return out;
    }

    private JsonObject add(Key key, JsonObject in) {
        String document = normalize(text(in, "Document"));
        if (document.isEmpty()) throw failure(400, "Documento obrigatório");
        float[] face = required(key, in, "Face");
        synchronized (people) {
            if (byDocument(document) != null) throw failure(400, "Documento já cadastrado");
            Person p = new Person(UUID.randomUUID().toString(), text(in, "Name"), document, face);
            people.put(p.id, p);
            JsonObject out = success("Pessoa cadastrada");
            out.addProperty("uniqueID", p.id);
            return out;
        }
    }

    /** Updates the person with that id, or, when the id names nobody, the one with the body's document. */
    private JsonObject update(String id, Key key, JsonObject in) {
        float[] face = required(key, in, "Face");
        String document = normalize(text(in, "Document")), name = text(in, "Name");
        synchronized (people) {
            Person other = byDocument(document);
            Person p = people.containsKey(id) ? people.get(id) : other;
            if (p == null) throw failure(400, "Pessoa não encontrada");
            if (other != null && other != p) throw failure(400, "Documento já cadastrado para outra pessoa");
            p.face = face;
            if (!name.isEmpty()) p.name = name;
            if (!document.isEmpty()) p.document = document;
            return success("Pessoa atualizada");
        }
    }

    private Person byDocument(String document) {
        String d = normalize(document);
        if (d.isEmpty()) return null;
        synchronized (people) {
            for (Person p : people.values()) if (p.document.equals(d)) return p;
        }
        return null;
    }

    private static boolean allowed(JsonObject point, String document) {
        for (JsonElement d : point.getAsJsonArray("allowedDocuments")) {
            if (normalize(d.getAsString()).equals(document)) return true;
        }
        return false;
    }

    private static String normalize(String document) {
        return document.replaceAll("[^0-9A-Za-z]", "");
    }

    // endregion

    // region Faces

    /** The face signature of an encrypted Base64 image field, or null when it does not decode. */
    private static float[] face(Key key, JsonObject in, String field) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(
                    Base64.getMimeDecoder().decode(decrypt(key, text(in, field)))));
            return image == null ? null : signature(image);
        } catch (Exception e) {
            return null;
        }
    }

    private static float[] required(Key key, JsonObject in, String field) {
        float[] face = face(key, in, field);
        if (face == null) throw failure(400, "Imagem ausente ou ilegível");
        return face;
    }

    /** Normalised soft colour histogram of the central region, background colours left out. */
    static float[] signature(BufferedImage image) {
        int w = image.getWidth(), h = image.getHeight(), c = Math.max(1, Math.min(w, h) / 12);
        // Background: the hard bins that hold at least 10% of the two top corners.
        int[] corner = new int[L * L * L];
        for (int y = 0; y < c; y++) {
            for (int x = 0; x < c; x++) {
                corner[hardBin(image.getRGB(x, y))]++;
                corner[hardBin(image.getRGB(w - 1 - x, y))]++;
            }
        }
        float[] hist = new float[L * L * L];
        float total = 0;
        for (int y = h / 10; y < h - h / 10; y++) {
            for (int x = w / 5; x < w - w / 5; x++) {
                int rgb = image.getRGB(x, y);
                if (corner[hardBin(rgb)] * 10 >= 2 * c * c) continue;
                addSoft(hist, rgb);
                total++;
            }
        }
        if (total > 0) for (int i = 0; i < hist.length; i++) hist[i] /= total;
        return hist;
    }

    private static int hardBin(int rgb) {
        int r = Math.round(((rgb >> 16) & 255) * (L - 1) / 255f);
        int g = Math.round(((rgb >> 8) & 255) * (L - 1) / 255f);
        int b = Math.round((rgb & 255) * (L - 1) / 255f);
        return (r * L + g) * L + b;
    }

    /** Spreads one pixel over the 8 nearest bins, linearly by distance. */
    private static void addSoft(float[] hist, int rgb) {
        int[] lo = new int[3];
        float[] f = new float[3];
        for (int ch = 0; ch < 3; ch++) {
            float p = ((rgb >> (16 - 8 * ch)) & 255) * (L - 1) / 255f;
            lo[ch] = Math.min((int) p, L - 2);
            f[ch] = p - lo[ch];
        }
        for (int k = 0; k < 8; k++) {
            float weight = 1;
            int bin = 0;
            for (int ch = 0; ch < 3; ch++) {
                int up = (k >> ch) & 1;
                weight *= up == 1 ? f[ch] : 1 - f[ch];
                bin = bin * L + lo[ch] + up;
            }
            hist[bin] += weight;
        }
    }

    static float similarity(float[] a, float[] b) {
        float s = 0;
        for (int i = 0; i < a.length; i++) s += Math.min(a[i], b[i]);
        return Math.min(1f, s);
    }

    // endregion

    private static JsonObject json(String body) {
        JsonElement e = body.isBlank() ? null : JsonParser.parseString(body);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static String text(JsonObject o, String name) {
        JsonElement e = o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static JsonObject transaction(int code, String message, boolean success) {
        JsonObject t = new JsonObject();
        t.addProperty("code", code);
        t.addProperty("message", message);
        t.addProperty("success", success);
        JsonObject out = new JsonObject();
        out.add("transaction", t);
        return out;
    }

    private static JsonObject success(String message) {
        return transaction(200, message, true);
    }

    private static Refusal failure(int status, String message) {
        return failure(status, status, message);
    }

    private static Refusal failure(int status, int code, String message) {
        return new Refusal(status, transaction(code, message, false));
    }
}
