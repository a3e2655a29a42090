/*
 * Stand-in for the pension fund's servers, which can't be had here: the OpenID Connect identity
 * server AppAuth logs in with (under /auth: discovery, authorization page, token endpoint,
 * registration /auth/activation/activateuser, end session), the REST API under serverAddress
 * (/api, /public-api, /login/sls/auth?cmd=logout), status.json, media placeholders and the web
 * app's entry page. Everything is computed from stubs/server/data.json; state changes are kept
 * in memory until reset().
 *
 * Start: mvn -q -B test-compile exec:java@server   (https://localhost:8443/, 127.0.0.1 only;
 * another port as first argument, another data folder with -Dstubserver.dir=...).
 *
 * TLS key store and the trust store the app's run uses (password changeit) were made with:
 *   keytool -genkeypair -alias stub-server -keyalg RSA -keysize 2048 -dname CN=localhost
 *     -ext SAN=dns:localhost,ip:127.0.0.1 -startdate 2024/01/01 -validity 10950
 *     -storetype PKCS12 -keystore stub-server.p12 -storepass changeit -keypass changeit
 *   keytool -exportcert -alias stub-server -keystore stub-server.p12 -storepass changeit -rfc -file stub-server.pem
 *   keytool -importcert -noprompt -alias stub-server -file stub-server.pem -storetype PKCS12
 *     -keystore truststore.p12 -storepass changeit
 * and the pin in config.xml (ssl_pinning) with:
 *   openssl x509 -in stub-server.pem -pubkey -noout | openssl pkey -pubin -outform der
 *     | openssl dgst -sha256 -binary | base64
 */
package ch.alredex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every request through handle(), which runs the whole of route() under the instance lock,
 * so requests are served one at a time against the shared JSON tree and the token maps even though
 * a cached daemon pool accepts them. route() splits by path into the identity server, the API,
 * media and PDF output; an API call first turns its Auth-Token header into a live Grant and then
 * finds the person object in data by the grant's user. Figures such as account rows, projections,
 * pensions and taxes are derived again from data on each call and never stored. Failures are
 * signalled by throwing Status, which handle() turns into a reply without a body. start() keeps
 * one server per port and per class loader, and leaves a closer in the JVM-wide system properties
 * so another loader can stop it.
 */
public class StubServer {
    /**
     * Servers started by this class loader, by port; start() reuses an entry only while the port's
     * system property still holds that server's closer.
     */
    private static final Map<Integer, StubServer> RUNNING = new HashMap<>();
    /**
     * The only client_id the login form accepts; it is also the aud claim of every ID token.
     */
    private static final String CLIENT_ID = "B2CAppAndroid";
    /**
     * Time zone for "today" in all computations and for the midnight timestamps jsonDate() writes.
     */
    private static final ZoneId ZONE = ZoneId.of("Europe/Zurich");
    /**
     * Pattern letter Z writes the offset without a colon, e.g. T00:00:00+0200 in summer time.
     */
    private static final DateTimeFormatter JSON_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
    private static final DateTimeFormatter CH_DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * Source of codes, tokens and session ids; see random().
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** An issued token: its login session, user and expiry (millis, Long.MAX_VALUE for refresh tokens). */
    private record Grant(String sid, String user, long expires) { }

    /** Ends a request with this HTTP status. */
    private static class Status extends RuntimeException {
        /**
         * The HTTP status handle() sends.
         */
        final int code;
        /**
         * Suppression and stack trace are switched off by the two false arguments, since the
         * exception only carries a status out of deep calls and nothing but code is read.
         */
        Status(int code) { super(null, null, false, false); this.code = code; }
    }

    public final int port;
    /** https://localhost:port, the server root; "{base}" in data.json stands for it. */
    public final String base;
    /**
     * Folder with the key store and data.json; read by the constructor and by every reset().
     */
    private final File dir;
    private final HttpsServer server;
    /**
     * Private key of the TLS certificate, used as well to sign ID tokens with RS256; publicKey is
     * published as the JWKS so those signatures can be checked.
     */
    private final PrivateKey signingKey;
    private final RSAPublicKey publicKey;
    /**
     * Stops the HTTPS server; start() stores it in the system properties so a server started by
     * another class loader can be stopped.
     */
    private final AutoCloseable closer;

    /** data.json as loaded; state changes (terms, read flags, tasks, e-mail, users) are written into it. */
    public JsonObject data;
    /** Applications received, in order: {type: einkauf|wef|partner|address, user, body}. */
    public final List<Map<String, Object>> applications = new CopyOnWriteArrayList<>();
    /** Device tokens received, by user name. */
    public final Map<String, List<String>> deviceTokens = new ConcurrentHashMap<>();
    /** Open e-mail verification tokens to user name; /auth/activation/verifyemail?token= confirms one. */
    public final Map<String, String> emailTokens = new ConcurrentHashMap<>();
    /** When set, status.json and the API answer 503 (maintenance). */
    public volatile boolean maintenance;

    /**
     * Authorization code to the submitted login form without the password; token() reads
     * redirect_uri, code_challenge, its method, nonce and username from it.
     */
    private final Map<String, Map<String, String>> codes = new HashMap<>();
    /**
     * Entries stay after expiry and are only dropped by reset(); grant() compares the expiry with
     * the clock.
     */
    private final Map<String, Grant> accessTokens = new HashMap<>();
    /**
     * Refresh token to its grant; the expiry is never checked, so a refresh token only stops when
     * its session ends or its user is gone.
     */
    private final Map<String, Grant> refreshTokens = new HashMap<>();
    /**
     * Session ids ended by logout, /connect/endsession or endAllSessions(); grant() and the
     * refresh grant refuse tokens of these sessions.
     */
    private final java.util.Set<String> endedSessions = new java.util.HashSet<>();

    public static void main(String[] args) throws InterruptedException {
        // Port 8443 without an argument; a non-numeric argument ends main with
        // NumberFormatException.
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8443);
        System.out.println("Stand-in server on " + s.base + "/ (users anna/Anna-2026, beat/Beat-2026, carla/Carla-2026)");
        // The request threads are daemons, so the main thread waits forever to keep the JVM
        // running.
        Thread.currentThread().join();
    }

    /**
     * Starts the server on 127.0.0.1:port, or returns the one already running there. A server that
     * another class loader of this JVM started there (e.g. another Robolectric sandbox) is stopped
     * first, through the AutoCloseable it leaves in the system properties.
     */
    public static synchronized StubServer start(int port) {
        // System properties are shared by every class loader of the JVM, unlike RUNNING, so this
        // key tells which loader's server now owns the port.
        String key = "stubserver." + port;
        StubServer s = RUNNING.get(port);
        // If the property holds another closer, a server of another loader has taken the port
        // since and this one was stopped, so a new one is started.
        if (s != null && System.getProperties().get(key) == s.closer) {
            return s;
        }
        try {
            // Whatever holds the port, another loader's server or a stale one, is closed first,
            // since the port can only be bound once.
            Object other = System.getProperties().get(key);
            if (other instanceof AutoCloseable) {
                ((AutoCloseable) other).close();
            }
            s = new StubServer(port);
        } catch (Exception e) {
            // A missing key store or data.json, a wrong key entry or a busy port all end here as
            // IllegalStateException.
            throw new IllegalStateException("stand-in server could not start on port " + port, e);
        }
        RUNNING.put(port, s);
        System.getProperties().put(key, s.closer);
        return s;
    }

    private StubServer(int port) throws Exception {
        this.port = port;
        this.base = "https://localhost:" + port;
        // The default is relative and so resolves against the working directory; -Dstubserver.dir
        // sets another folder.
        this.dir = new File(System.getProperty("stubserver.dir", "stubs/server"));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(dir, "stub-server.p12"))) {
            ks.load(in, "changeit".toCharArray());
        }
        // The entry stub-server must hold both the private key and its certificate; the same entry
        // serves TLS and token signing.
        signingKey = (PrivateKey) ks.getKey("stub-server", "changeit".toCharArray());
        publicKey = (RSAPublicKey) ks.getCertificate("stub-server").getPublicKey();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Null trust managers and random select the JSSE defaults.
        ssl.init(kmf.getKeyManagers(), null, null);
        // data must be loaded before start(), since a request can arrive as soon as the server
        // runs.
        reset();
        // Bound to the loopback address only; backlog 0 leaves the queue length to the system.
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        // Daemon threads let the JVM, or a test run, end without stopping the server.
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        }));
        // One context for every path; route() does all the dispatching.
        server.createContext("/", this::handle);
        server.start();
        // stop(0) closes at once without waiting for exchanges still open.
        closer = () -> server.stop(0);
    }

    /** Reloads data.json and forgets all state: changes, applications, tokens, sessions, maintenance. */
    public synchronized void reset() {
        // A fresh parse replaces data, so every change requests wrote into the old tree (terms,
        // read flags, tasks, e-mail, activated users) is dropped.
        try (InputStreamReader in = new InputStreamReader(new FileInputStream(new File(dir, "data.json")), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        applications.clear();
        deviceTokens.clear();
        emailTokens.clear();
        // With the token maps cleared, every token handed out before becomes unknown and the app
        // has to log in again.
        codes.clear();
        accessTokens.clear();
        refreshTokens.clear();
        endedSessions.clear();
        maintenance = false;
    }

    /** Ends every login session, so all access and refresh tokens stop working. */
    public synchronized void endAllSessions() {
        // Each token() call stores an access token under the session id of its grant and access
        // tokens are only removed by reset(), so this walk reaches every session and thereby its
        // refresh token too.
        accessTokens.values().forEach(g -> endedSessions.add(g.sid()));
    }

    // ---------------------------------------------------------------- dispatch

    private void handle(HttpExchange ex) throws IOException {
        // The body is read before routing, and the whole route runs under the instance lock shared
        // with reset() and endAllSessions(), so one request at a time reads and writes data and
        // the maps.
        try {
            synchronized (this) {
                route(ex, ex.getRequestURI().getPath(), ex.getRequestMethod(),
                        new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Status s) {
            // Status replies are sent without a body.
            send(ex, s.code, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            // Any other failure, such as a missing JSON key, a malformed number in the path or a
            // JSON body that does not parse, answers 500 with the exception text.
            send(ex, 500, "text/plain; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            // -Dstubserver.log=true prints each request with the status it got.
            if (Boolean.getBoolean("stubserver.log")) {
                System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
            }
            // Closing in finally ends the exchange on every path, so no client is left waiting.
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, String method, String body) throws Exception {
        // Decoded from the raw query, so an encoded & or = inside a value stays part of that
        // value.
        Map<String, String> query = form(ex.getRequestURI().getRawQuery());
        if (path.equals("/status.json")) {
            // Maintenance blocks status.json and /api only; login, media, the web app and the
            // public terms PDF still answer.
            if (maintenance) throw new Status(503);
            JsonObject status = new JsonObject();
            // The status object from data.json goes out nested under the key Android.
            status.add("Android", data.get("status"));
            json(ex, status);
        } else if (path.startsWith("/media/")) {
            // substring(7) drops "/media/", leaving the file name.
            media(ex, path.substring(7));
        } else if (path.equals("/webapp") || path.startsWith("/webapp/")) {
            html(ex, 200, "Rente oder Kapital", "<p>Platzhalter der Web-App: Rente oder Kapital.</p>"
                    + "<p id='plan'></p><script>document.getElementById('plan').textContent='Plan: '"
                    + "+sessionStorage.getItem('selectedPlanOid');</script>"
                    + "<p><a href='dpk-web-view://navigation/back'>Zurück zur App</a></p>");
        } else if (path.startsWith("/auth/")) {
            // substring(5) keeps the leading slash, so identity() sees paths such as
            // /connect/token; the body is parsed as a URL-encoded form.
            identity(ex, path.substring(5), method, form(body), query);
        } else if (path.equals("/public-api/termsOfUse")) {
            termsPdf(ex, query.getOrDefault("lang", "de"));
        } else if (path.equals("/login/sls/auth") && "logout".equals(query.get("cmd"))) {
            // Logout needs a live access token and ends its whole session, so that session's
            // refresh token stops working as well.
            Grant g = grant(ex);
            if (g == null) throw new Status(401);
            endedSessions.add(g.sid());
            send(ex, 200, null, null);
        } else if (path.startsWith("/api/")) {
            if (maintenance) throw new Status(503);
            Grant g = grant(ex);
            if (g == null) throw new Status(401);
            // substring(4) keeps the slash after /api, giving paths like /user/activePlans.
            api(ex, path.substring(4), method, body, person(g.user()));
        } else {
            throw new Status(404);
        }
    }

    // ---------------------------------------------------------------- identity server (/auth)

    private void identity(HttpExchange ex, String path, String method, Map<String, String> form,
                          Map<String, String> query) throws Exception {
        // The issuer is the server root plus /auth, the same value the discovery document and the
        // iss claim carry.
        String issuer = base + "/auth";
        // Discovery: code flow only, PKCE with S256 or plain, a public client without client
        // authentication, and the authorization code and refresh grants.
        if (path.equals("/.well-known/openid-configuration")) {
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("issuer", issuer);
            d.put("authorization_endpoint", issuer + "/connect/authorize");
            d.put("token_endpoint", issuer + "/connect/token");
            d.put("end_session_endpoint", issuer + "/connect/endsession");
            d.put("jwks_uri", issuer + "/.well-known/jwks");
            d.put("response_types_supported", List.of("code"));
            d.put("subject_types_supported", List.of("public"));
            d.put("id_token_signing_alg_values_supported", List.of("RS256"));
            d.put("grant_types_supported", List.of("authorization_code", "refresh_token"));
            d.put("code_challenge_methods_supported", List.of("S256", "plain"));
            d.put("token_endpoint_auth_methods_supported", List.of("none"));
            d.put("scopes_supported", List.of("openid", "profile", "roles", "dpk_profile", "email", "access_token_roles", "offline_access"));
            json(ex, d);
        } else if (path.equals("/.well-known/jwks")) {
            Map<String, Object> key = new LinkedHashMap<>();
            key.put("kty", "RSA");
            key.put("use", "sig");
            key.put("alg", "RS256");
            key.put("kid", "stub-server");
            // JWK n and e are unsigned big-endian integers in base64url; unsigned() removes the
            // sign byte BigInteger can add.
            key.put("n", b64url(unsigned(publicKey.getModulus())));
            key.put("e", b64url(unsigned(publicKey.getPublicExponent())));
            json(ex, Map.of("keys", List.of(key)));
        } else if (path.equals("/connect/authorize")) {
            // GET shows the form, carrying the query's OAuth parameters as hidden fields so the
            // POST back here repeats them.
            if (method.equals("GET")) {
                loginPage(ex, query, null);
                return;
            }
            JsonObject p = person(form.get("username"));
            // The client id must match and a redirect_uri must be present; its value is taken as
            // sent.
            if (!CLIENT_ID.equals(form.get("client_id")) || form.get("redirect_uri") == null) {
                html(ex, 400, "Anmeldung", "<p>Unbekannte Anwendung oder Weiterleitung.</p>");
            } else if (p == null || !str(p, "password").equals(form.get("password"))) {
                loginPage(ex, form, "Benutzername oder Passwort ist falsch.");
            } else {
                // The form is kept without the password, and the code goes back to the redirect
                // URI with & or ? depending on whether it already has a query; state is echoed
                // only if it was sent.
                String code = random();
                form.remove("password");
                codes.put(code, form);
                String state = form.get("state");
                redirect(ex, form.get("redirect_uri") + (form.get("redirect_uri").contains("?") ? "&" : "?")
                        + "code=" + enc(code) + (state != null ? "&state=" + enc(state) : ""));
            }
        } else if (path.equals("/connect/token") && method.equals("POST")) {
            // Only POST reaches the token endpoint; other methods fall through to 404.
            token(ex, form, issuer);
        } else if (path.equals("/connect/endsession")) {
            try {
                // The middle part of the ID token is decoded without checking the signature, only
                // to read its sid.
                String[] parts = query.getOrDefault("id_token_hint", "").split("\\.");
                JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(parts[1]),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                // Ending the sid stops every access and refresh token of that login.
                endedSessions.add(claims.get("sid").getAsString());
            } catch (RuntimeException ignored) {
                // no or unreadable ID token: there is no session to end
            }
            // post_logout_redirect_uri is followed as given; without it a plain page confirms the
            // logout.
            String target = query.get("post_logout_redirect_uri");
            if (target != null) {
                redirect(ex, target);
            } else {
                html(ex, 200, "Abgemeldet", "<p>Sie sind abgemeldet.</p>");
            }
        } else if (path.equals("/activation/activateuser")) {
            // GET takes client_id and redirect_uri from the query to build the form; only a POST
            // can create an account.
            register(ex, method.equals("GET") ? query : form, method.equals("POST"));
        } else if (path.equals("/activation/verifyemail")) {
            // remove() makes each link work once; an unknown or used token gives the 404 page.
            String user = emailTokens.remove(query.getOrDefault("token", ""));
            if (user == null) {
                html(ex, 404, "E-Mail-Bestätigung", "<p>Dieser Link ist ungültig oder abgelaufen.</p>");
                return;
            }
            person(user).getAsJsonObject("basicData").addProperty("emailVerified", true);
            html(ex, 200, "E-Mail-Bestätigung", "<p>Ihre E-Mail-Adresse ist bestätigt.</p>");
        } else {
            throw new Status(404);
        }
    }

    /**
     * Every parameter except username and password becomes an escaped hidden field, so the POST
     * repeats the client's OAuth request; the user name is refilled, the password never.
     */
    private void loginPage(HttpExchange ex, Map<String, String> params, String error) throws IOException {
        StringBuilder b = new StringBuilder(error == null ? "" : "<p class='error'>" + esc(error) + "</p>");
        b.append("<form method='post' action='/auth/connect/authorize'>");
        params.forEach((k, v) -> {
            if (!k.equals("username") && !k.equals("password")) {
                b.append("<input type='hidden' name='").append(esc(k)).append("' value='").append(esc(v)).append("'>");
            }
        });
        b.append("<label>Benutzername <input name='username' value='").append(esc(params.getOrDefault("username", "")))
                .append("'></label><br><label>Passwort <input type='password' name='password'></label><br>")
                .append("<button type='submit'>Anmelden</button></form>");
        html(ex, 200, "Anmeldung", b.toString());
    }

    /** Activates the insured person with the given svn (or creates a user without plans) and returns to the app. */
    private void register(HttpExchange ex, Map<String, String> f, boolean submitted) throws IOException {
        String error = null;
        if (submitted) {
            // Only the user name is trimmed; an empty user name or password is rejected before any
            // lookup.
            String user = f.getOrDefault("username", "").trim();
            if (user.isEmpty() || f.getOrDefault("password", "").isEmpty()) {
                error = "Bitte Benutzername und Passwort angeben.";
            } else if (person(user) != null) {
                error = "Dieser Benutzername ist vergeben.";
            } else {
                JsonObject p = null;
                // Looks for an insured person not yet activated (username JSON null) with the
                // given svn; if several match, the last one wins, and without svn none matches.
                for (JsonElement e : data.getAsJsonArray("persons")) {
                    JsonObject c = e.getAsJsonObject();
                    if (c.get("username").isJsonNull() && str(c.getAsJsonObject("basicData"), "svn").equals(f.get("svn"))) {
                        p = c;
                    }
                }
                if (p == null) {
                    // No match: a new person without plans, with acceptedTerms 0, no read
                    // documents and the names and svn as entered.
                    p = new JsonObject();
                    p.addProperty("acceptedTerms", 0);
                    p.add("read", new JsonArray());
                    p.add("plans", new JsonArray());
                    JsonObject bd = new JsonObject();
                    for (String k : new String[]{"vorname", "name", "svn"}) {
                        bd.addProperty(k, f.getOrDefault(k, ""));
                    }
                    p.add("basicData", bd);
                    data.getAsJsonArray("persons").add(p);
                }
                // From now on the person can log in with these credentials; the change lives in
                // data only until reset().
                p.addProperty("username", user);
                p.addProperty("password", f.get("password"));
                // An e-mail given is stored unverified, but no verification token is made here;
                // one comes from changeEmail or emailToken.
                if (!f.getOrDefault("email", "").isEmpty()) {
                    p.getAsJsonObject("basicData").addProperty("email", f.get("email"));
                    p.getAsJsonObject("basicData").addProperty("emailVerified", false);
                }
                // Goes straight back to redirect_uri without an authorization code.
                redirect(ex, f.get("redirect_uri"));
                return;
            }
        }
        // Shown on GET and after an error; the entered fields start empty again.
        StringBuilder b = new StringBuilder(error == null ? "" : "<p class='error'>" + esc(error) + "</p>");
        b.append("<form method='post' action='/auth/activation/activateuser'>");
        // Only client_id and redirect_uri are carried across, so a successful POST can send the
        // user back.
        for (String k : new String[]{"client_id", "redirect_uri"}) {
            b.append("<input type='hidden' name='").append(k).append("' value='").append(esc(f.getOrDefault(k, ""))).append("'>");
        }
        String[][] fields = {{"svn", "AHV-Nummer"}, {"vorname", "Vorname"}, {"name", "Name"}, {"email", "E-Mail"},
                {"username", "Benutzername"}, {"password", "Passwort"}};
        for (String[] fl : fields) {
            b.append("<label>").append(fl[1]).append(" <input name='").append(fl[0])
                    .append(fl[0].equals("password") ? "' type='password'" : "'").append("></label><br>");
        }
        html(ex, 200, "Registrierung", b.append("<button type='submit'>Konto aktivieren</button></form>").toString());
    }

    private void token(HttpExchange ex, Map<String, String> f, String issuer) throws Exception {
        String grantType = f.getOrDefault("grant_type", "");
        String sid;
        String user;
        String nonce = null;
        String refresh;
        if (grantType.equals("authorization_code")) {
            // The code is removed before any check, so a code works at most once, whether the
            // exchange succeeds or not.
            Map<String, String> c = codes.remove(f.getOrDefault("code", ""));
            // redirect_uri must equal the one of the authorization request, and the verifier must
            // fit the challenge given there.
            if (c == null || !c.get("redirect_uri").equals(f.get("redirect_uri"))
                    || !pkceMatches(c.get("code_challenge"), c.get("code_challenge_method"), f.get("code_verifier"))) {
                tokenError(ex);
                return;
            }
            // A new session id per code exchange, shared by this access token, the refresh token
            // and the ID token's sid claim.
            sid = random();
            user = c.get("username");
            nonce = c.get("nonce");
            refresh = random();
            refreshTokens.put(refresh, new Grant(sid, user, Long.MAX_VALUE));
        } else if (grantType.equals("refresh_token")) {
            // The same refresh token is sent back; refresh tokens are not rotated.
            refresh = f.getOrDefault("refresh_token", "");
            Grant g = refreshTokens.get(refresh);
            // Refused once its session was ended or its user no longer exists, e.g. after reset()
            // reloaded data.json.
            if (g == null || endedSessions.contains(g.sid()) || person(g.user()) == null) {
                tokenError(ex);
                return;
            }
            sid = g.sid();
            user = g.user();
        } else {
            tokenError(ex);
            return;
        }
        // tokenLifetimeSeconds sets exp, expires_in and the access token expiry in milliseconds;
        // e.g. 300 gives exp = now + 300 seconds and an expiry of (now + 300) * 1000.
        long lifetime = data.get("tokenLifetimeSeconds").getAsLong();
        long now = System.currentTimeMillis() / 1000;
        String access = random();
        accessTokens.put(access, new Grant(sid, user, (now + lifetime) * 1000));
        JsonObject bd = person(user).getAsJsonObject("basicData");
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", issuer);
        claims.put("sub", user);
        claims.put("aud", CLIENT_ID);
        claims.put("exp", now + lifetime);
        claims.put("iat", now);
        // Only codes carry a nonce, so ID tokens from a refresh have none.
        if (nonce != null) claims.put("nonce", nonce);
        claims.put("sid", sid);
        claims.put("preferred_username", user);
        // First name and surname; trim() removes the space when one of them is empty.
        claims.put("name", (str(bd, "vorname") + " " + str(bd, "name")).trim());
        // str() gives an empty string when the person has no e-mail.
        claims.put("email", str(bd, "email"));
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("access_token", access);
        r.put("token_type", "Bearer");
        r.put("expires_in", lifetime);
        r.put("refresh_token", refresh);
        // Each grant, the refresh grant too, brings a newly signed ID token.
        r.put("id_token", jwt(claims));
        r.put("scope", "openid profile roles dpk_profile email access_token_roles offline_access");
        // no-store keeps the token response out of caches.
        ex.getResponseHeaders().set("Cache-Control", "no-store");
        json(ex, r);
    }

    /**
     * Every token failure, whatever its cause, gives the same 400 invalid_grant.
     */
    private void tokenError(HttpExchange ex) throws IOException {
        send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}".getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Without a challenge in the authorization request PKCE is not required and any verifier, or
     * none, passes.
     */
    private static boolean pkceMatches(String challenge, String method, String verifier) throws Exception {
        if (challenge == null) return true;
        if (verifier == null) return false;
        // S256 compares base64url of SHA-256 over the verifier's ASCII bytes, without padding; any
        // other method, absent included, compares the verifier itself.
        return challenge.equals("S256".equals(method)
                ? b64url(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)))
                : verifier);
    }

    /**
     * Header and claims are base64url JSON joined by a dot; the SHA256withRSA signature covers
     * exactly these ASCII bytes and becomes the third part, with kid naming the one key of the
     * JWKS.
     */
    private String jwt(Map<String, Object> claims) throws Exception {
        String head = b64url(GSON.toJson(Map.of("alg", "RS256", "typ", "JWT", "kid", "stub-server")).getBytes(StandardCharsets.UTF_8))
                + "." + b64url(GSON.toJson(claims).getBytes(StandardCharsets.UTF_8));
        Signature s = Signature.getInstance("SHA256withRSA");
        s.initSign(signingKey);
        s.update(head.getBytes(StandardCharsets.US_ASCII));
        return head + "." + b64url(s.sign());
    }

    /** The live grant of the request's "Auth-Token: Bearer ..." header, or null. */
    private Grant grant(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Auth-Token");
        // The header is Auth-Token, not Authorization, and must start with "Bearer " exactly; the
        // 7 characters of that prefix are cut off.
        Grant g = h == null || !h.startsWith("Bearer ") ? null : accessTokens.get(h.substring(7));
        // Unknown, expired and logged-out tokens all give null, which route() answers with 401.
        return g == null || g.expires() < System.currentTimeMillis() || endedSessions.contains(g.sid()) ? null : g;
    }

    // ---------------------------------------------------------------- API (/api)

    private void api(HttpExchange ex, String path, String method, String body, JsonObject person) throws Exception {
        JsonObject bd = person.getAsJsonObject("basicData");
        // Only de, fr, it and en are kept, else de; here it picks the terms PDF language, while
        // lists take their language from the path.
        String lang = lang(ex.getRequestHeaders().getFirst("Language"));
        String[] g;
        // Plans are split by their active flag; each entry carries only oid and name.
        if (path.equals("/user/activePlans")) {
            json(ex, plans(person, true));
        } else if (path.equals("/xplan/inactivePlans/") || path.equals("/xplan/inactivePlans")) {
            json(ex, plans(person, false));
        } else if ((g = match(path, "/xplan/basicData/([^/]+)(/refresh)?")) != null) {
            json(ex, basicData(person, plan(person, g[0])));
        } else if ((g = match(path, "/investment/data/([^/]+)")) != null) {
            // deepCopy, so replacing the manager list touches neither the pool in data nor other
            // plans that share it.
            JsonObject a = pool(plan(person, g[0])).deepCopy();
            JsonArray logos = new JsonArray();
            for (JsonElement e : a.getAsJsonArray("Vermoegensverwalter")) {
                JsonObject v = e.getAsJsonObject();
                JsonObject logo = new JsonObject();
                // A manager with Farbe gets a 180 by 60 PNG of that colour, one without gets its
                // name's UTF-8 bytes; both as base64, and Logo is the only field left per manager.
                logo.addProperty("Logo", v.has("Farbe") ? Base64.getEncoder().encodeToString(png(v.get("Farbe").getAsString(), 180, 60))
                        : Base64.getEncoder().encodeToString(str(v, "Name").getBytes(StandardCharsets.UTF_8)));
                logos.add(logo);
            }
            a.add("Vermoegensverwalter", logos);
            json(ex, a);
        } else if ((g = match(path, "/investment/zins/([^/]+)")) != null) {
            Map<String, Double> zins = new TreeMap<>();
            for (Map.Entry<String, JsonElement> e : pool(plan(person, g[0])).getAsJsonObject("Performance").entrySet()) {
                // Keyed by the last four characters of each Performance key and sorted by the
                // TreeMap; Aktuell is turned from percent into a fraction, e.g. 3.25 gives 0.0325.
                zins.put(e.getKey().substring(e.getKey().length() - 4),
                        round(e.getValue().getAsJsonObject().get("Aktuell").getAsDouble() / 100, 4));
            }
            json(ex, zins);
        } else if ((g = match(path, "/xplan/zinsEntwicklung/([^/]+)")) != null) {
            JsonObject z = new JsonObject();
            z.add("kto.zins", plan(person, g[0]).get("zins"));
            z.add("kto.bvg.zins", data.get("bvgZins"));
            json(ex, z);
        } else if ((g = match(path, "/teaser/list/([^/]+)")) != null) {
            json(ex, byLang("articles", g[0]));
        } else if ((g = match(path, "/glossary/list/([^/]+)")) != null) {
            json(ex, byLang("glossary", g[0]));
        } else if (path.equals("/config/values")) {
            // The body is a JSON array of keys; an empty array returns every config value, and
            // {base} in a value becomes this server's root so URLs point here.
            JsonArray keys = JsonParser.parseString(body).getAsJsonArray();
            JsonObject all = data.getAsJsonObject("config");
            Map<String, String> values = new LinkedHashMap<>();
            for (Map.Entry<String, JsonElement> e : all.entrySet()) {
                if (keys.isEmpty() || keys.contains(new com.google.gson.JsonPrimitive(e.getKey()))) {
                    // getAsString works only on plain values, so config entries must be strings or
                    // numbers.
                    values.put(e.getKey(), e.getValue().getAsString().replace("{base}", base));
                }
            }
            json(ex, values);
        } else if ((g = match(path, "/xplan/(einkaufData|wefSimData)/([^/]+)/([^/]+)")) != null) {
            JsonObject plan = plan(person, g[1]);
            // The last path segment is the amount; one that is not a number ends in 500.
            double betrag = Double.parseDouble(g[2]);
            // A buy-in adds the amount; a WEF withdrawal subtracts it, capped at today's capital,
            // e.g. 50'000 asked with 30'000 saved projects from 0.
            double extra = g[0].equals("einkaufData") ? betrag : -Math.min(betrag, altersguthaben(plan));
            json(ex, Map.of("renteAlter", renteAlter(person, plan, extra)));
        } else if ((g = match(path, "/xplan/kontoBewegung/([^/]+)")) != null) {
            JsonObject plan = plan(person, g[0]);
            Map<String, Object> konto = new TreeMap<>();
            // One entry per account year; four-digit year strings sort in the TreeMap as the
            // numbers would.
            kontoRows(plan).forEach((year, r) -> {
                Map<String, Object> k = new LinkedHashMap<>();
                k.put("periodeVonDat", jsonDate(LocalDate.of(year, 1, 1)));
                k.put("periodeBisDat", jsonDate(LocalDate.of(year, 12, 31)));
                k.put("kapitalAnfangJahr", chf(r[0]));
                k.put("sparbeitrag", chf(r[1]));
                k.put("kapitalEinAusbau", chf(r[2]));
                k.put("zins", chf(r[3]));
                k.put("kapitalEndeJahr", chf(r[4]));
                k.put("sperre", str(plan, "sperre"));
                konto.put(String.valueOf(year), k);
            });
            json(ex, konto);
        } else if ((g = match(path, "/xplan/alterskapital(Entwicklung|Projiziert)")) != null) {
            // Entwicklung and Projiziert answer alike; the plan comes from poId in the body.
            JsonObject in = JsonParser.parseString(body).getAsJsonObject();
            JsonObject plan = plan(person, str(in, "poId"));
            Map<String, Object> out = new LinkedHashMap<>();
            // Two projections, without interest and at the requested rate, keyed by
            // Double.toString of the rate, e.g. "0.0" and "0.015".
            for (double rate : new double[]{0.0, in.get("kapitalSparZins").getAsDouble()}) {
                Map<String, Object> ages = new TreeMap<>();
                projection(person, plan, rate, 0).forEach((age, cap) -> {
                    Map<String, Object> a = new LinkedHashMap<>();
                    // uws_1 is the conversion rate at that age and rentealter the yearly pension
                    // when retiring then: capital times that rate.
                    a.put("uws_1", uws(plan, age));
                    a.put("rentealter", round(cap * uws(plan, age), 2));
                    a.put("kapitalsparalter", round(cap, 2));
                    ages.put(String.valueOf(age), a);
                });
                out.put(String.valueOf(rate), ages);
            }
            json(ex, out);
        } else if (path.equals("/archive/insuredDocuments")) {
            // The plan comes from planOid in the body; an oid not among this person's plans gives
            // 404 from plan().
            JsonObject plan = plan(person, str(JsonParser.parseString(body).getAsJsonObject(), "planOid"));
            List<Map<String, Object>> docs = new ArrayList<>();
            for (JsonElement e : plan.getAsJsonArray("dokumente")) {
                JsonObject d = e.getAsJsonObject();
                Map<String, Object> m = new LinkedHashMap<>();
                for (String k : new String[]{"name", "docuIdStr", "docuIntlId", "filename", "extension"}) {
                    m.put(k, str(d, k));
                }
                // creationDate in data.json is an ISO date and goes out as midnight Zurich time.
                m.put("creationDate", jsonDate(LocalDate.parse(str(d, "creationDate"))));
                // Read when data.json says so or once setReadFlag marked it for this person.
                m.put("readFlag", d.get("readFlag").getAsBoolean() || isRead(person, str(d, "docuIntlId")));
                docs.add(m);
            }
            json(ex, docs);
        } else if (path.equals("/archive/downloadDocumentPdf")) {
            JsonObject in = JsonParser.parseString(body).getAsJsonObject();
            // Found by docuIdStr; the PDF is the person header line, a blank line, then the
            // document's lines.
            for (JsonElement e : plan(person, str(in, "planOid")).getAsJsonArray("dokumente")) {
                JsonObject d = e.getAsJsonObject();
                if (str(d, "docuIdStr").equals(str(in, "docuIdStr"))) {
                    List<String> lines = personHeader(person);
                    d.getAsJsonArray("lines").forEach(l -> lines.add(l.getAsString()));
                    pdf(ex, str(d, "name"), lines);
                    return;
                }
            }
            throw new Status(404);
        } else if ((g = match(path, "/xplan/generatableDocumentsPdf/([^/]+)")) != null) {
            // Called only to reject oids of other persons' plans; the list itself is the same for
            // every plan.
            plan(person, g[0]);
            List<Map<String, Object>> docs = new ArrayList<>();
            LocalDate today = LocalDate.now(ZONE);
            for (JsonElement e : data.getAsJsonArray("generatedDocuments")) {
                JsonObject d = e.getAsJsonObject();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("name", str(d, "name"));
                m.put("url", str(d, "url"));
                m.put("filterType", str(d, "filterType"));
                m.put("readFlag", true);
                // filterType none has no date, pastYears the last day of last year, any other
                // value today.
                if (!str(d, "filterType").equals("none")) {
                    m.put("creationDate", jsonDate(str(d, "filterType").equals("pastYears")
                            ? LocalDate.of(today.getYear() - 1, 12, 31) : today));
                }
                docs.add(m);
            }
            json(ex, docs);
        } else if ((g = match(path, "/xplan/(pkAusweisPdf|kontoauszugPdf)")) != null) {
            JsonObject in = JsonParser.parseString(body).getAsJsonObject();
            JsonObject plan = plan(person, str(in, "planOid"));
            // stichtag keeps the date part, the first 10 characters, of an ISO timestamp; without
            // it, today.
            LocalDate stichtag = in.has("stichtag") ? LocalDate.parse(str(in, "stichtag").substring(0, 10)) : LocalDate.now(ZONE);
            if (g[0].equals("pkAusweisPdf")) {
                pdf(ex, "Vorsorgeausweis per " + stichtag.format(CH_DATE), pkAusweis(person, plan, stichtag));
            } else {
                // The statement covers the calendar year of stichtag.
                pdf(ex, "Kontoauszug " + stichtag.getYear(), kontoauszug(person, plan, stichtag.getYear()));
            }
        } else if ((g = match(path, "/docu/lang/([^/]+)/([^/]+)")) != null) {
            // Checks the plan oid, then lists general documents in the path's language (de if it
            // is missing), each with a file URL under /api that needs the same bearer token.
            plan(person, g[1]);
            List<Map<String, Object>> docs = new ArrayList<>();
            for (JsonElement e : byLang("generalDocuments", g[0])) {
                JsonObject d = e.getAsJsonObject();
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("label", str(d, "label"));
                m.put("filePath", base + "/api/docu/file/" + str(d, "docuIntlId") + "/" + str(d, "file"));
                m.put("docuIntlId", str(d, "docuIntlId"));
                m.put("readFlag", isRead(person, str(d, "docuIntlId")));
                docs.add(m);
            }
            json(ex, docs);
        } else if ((g = match(path, "/docu/file/([^/]+)/([^/]+)")) != null) {
            // Id and file name must match a document in some language; names ending in .pdf come
            // as PDF, others as HTML.
            JsonObject d = generalDocument(g[0], g[1]);
            if (d == null) throw new Status(404);
            List<String> lines = new ArrayList<>();
            d.getAsJsonArray("lines").forEach(l -> lines.add(l.getAsString()));
            if (g[1].endsWith(".pdf")) {
                pdf(ex, str(d, "label"), lines);
            } else {
                // Lines are joined, escaped, then each newline becomes a paragraph break.
                html(ex, 200, str(d, "label"), "<p>" + esc(String.join("\n", lines)).replace("\n", "</p><p>") + "</p>");
            }
        } else if ((g = match(path, "/docu/setReadFlag/([^/]+)")) != null) {
            // An id counts when it is a general document or a document of any plan of this person;
            // else 404.
            boolean known = generalDocument(g[0], null) != null;
            for (JsonElement pl : person.getAsJsonArray("plans")) {
                for (JsonElement d : pl.getAsJsonObject().getAsJsonArray("dokumente")) {
                    known |= str(d.getAsJsonObject(), "docuIntlId").equals(g[0]);
                }
            }
            if (!known) throw new Status(404);
            // Marking an id twice adds no duplicate.
            if (!isRead(person, g[0])) person.getAsJsonArray("read").add(g[0]);
            send(ex, 200, null, null);
        } else if (path.equals("/vorsorge/renteLohnRatio")) {
            JsonObject in = JsonParser.parseString(body).getAsJsonObject();
            double lohn = in.get("jahresLohn").getAsDouble();
            JsonObject ahv = data.getAsJsonObject("ahv");
            double min = ahv.get("minRente").getAsDouble();
            double max = ahv.get("maxRente").getAsDouble();
            // AHV pension is linear from minRente at a salary of minRente to maxRente at
            // lohnFuerMaxRente, clamped to that range; e.g. 15'000, 30'000, 90'000 and a salary of
            // 52'500 give 22'500.
            double ahvRente = Math.max(min, Math.min(max, min + (max - min) * (lohn - min) / (ahv.get("lohnFuerMaxRente").getAsDouble() - min)));
            // Pension fund plus AHV pension over salary, to four places; e.g. 20'000 with the
            // above gives 42'500 / 52'500 = 0.8095; a salary of 0 or less gives 0 instead of
            // dividing.
            json(ex, lohn <= 0 ? 0.0 : round((in.get("pkJahresRente").getAsDouble() + ahvRente) / lohn, 4));
        } else if (path.equals("/vorsorge/max3aGuthaben")) {
            int year = LocalDate.now(ZONE).getYear();
            JsonObject limits = data.getAsJsonObject("limits3a");
            // The earliest year in limits3a; earlier years add nothing.
            int first = limits.keySet().stream().mapToInt(Integer::parseInt).min().orElse(year);
            Map<String, Long> byBirthYear = new TreeMap<>();
            // For each birth year putting today's age between 18 and 75, sum the limit of each
            // year from age 18 (not before first) to age 65 (not after this year).
            for (int birth = year - 75; birth <= year - 18; birth++) {
                long sum = 0;
                for (int y = Math.max(first, birth + 18); y <= Math.min(year, birth + 65); y++) {
                    // y never goes below first, so validFrom finds a key; each year uses the limit
                    // of the latest year not after it.
                    sum += validFrom(limits, y).longValue();
                }
                byBirthYear.put(String.valueOf(birth), sum);
            }
            // The sums go out nested under this year.
            json(ex, Map.of(String.valueOf(year), byBirthYear));
        } else if (path.equals("/termsOfUse/verify")) {
            // The current terms id; a person has accepted when acceptedTerms equals it, so a new
            // id in data.json makes every earlier acceptance false.
            long id = data.getAsJsonObject("termsOfUse").get("id").getAsLong();
            Map<String, Object> v = new LinkedHashMap<>();
            v.put("id", id);
            v.put("accepted", person.get("acceptedTerms").getAsLong() == id);
            v.put("documentUrl", "api/termsOfUse/" + id + "/document.pdf");
            json(ex, v);
        } else if ((g = match(path, "/termsOfUse/([^/]+)/(document\\.pdf|accept)")) != null) {
            // Only the current terms id is served or accepted; another id gives 404.
            if (!g[0].equals(data.getAsJsonObject("termsOfUse").get("id").getAsString())) throw new Status(404);
            if (g[1].equals("accept")) {
                person.addProperty("acceptedTerms", Long.parseLong(g[0]));
                send(ex, 200, null, null);
            } else {
                // The PDF language comes from the Language header.
                termsPdf(ex, lang);
            }
        } else if (path.equals("/taxware/incomeTaxBatch")) {
            JsonObject in = JsonParser.parseString(body).getAsJsonObject();
            double income = in.get("taxableIncome").getAsDouble();
            double purchase = in.get("amountPurchase").getAsDouble();
            // Tax saved by a buy-in: tax on the income minus tax on the income less the purchase,
            // not below 0.
            json(ex, Map.of("taxDiff", round(tax(in, income, 1) - tax(in, Math.max(0, income - purchase), 1), 2)));
        } else if (path.equals("/taxware/capitalTaxBatch")) {
            JsonObject in = JsonParser.parseString(body).getAsJsonObject();
            // Capital tax on the amount, with the tariff result scaled by kapitalanteil from
            // data.json.
            json(ex, Map.of("taxDiff", round(tax(in, in.get("amountPurchase").getAsDouble(),
                    data.getAsJsonObject("tax").get("kapitalanteil").getAsDouble()), 2)));
        } else if (path.equals("/user/deviceToken")) {
            String token = str(JsonParser.parseString(body).getAsJsonObject(), "deviceToken");
            // Tokens are appended per user, duplicates included, until reset().
            deviceTokens.computeIfAbsent(str(person, "username"), k -> new CopyOnWriteArrayList<>()).add(token);
            send(ex, 200, null, null);
        } else if ((g = match(path, "/(xplan/sendEinkaufAntrag|xplan/sendWEFAntrag|task/savePartnerChange|task/saveAddressChange)")) != null) {
            String type = Map.of("xplan/sendEinkaufAntrag", "einkauf", "xplan/sendWEFAntrag", "wef",
                    "task/savePartnerChange", "partner", "task/saveAddressChange", "address").get(g[0]);
            // Partner and address changes also flag an open task in the person's basicData, which
            // later basicData answers carry.
            if (type.equals("partner")) bd.addProperty("openCivilTask", true);
            if (type.equals("address")) bd.addProperty("openAddressTask", true);
            // The body is kept as parsed JSON with its type and user, in arrival order.
            applications.add(Map.of("type", type, "user", str(person, "username"), "body", GSON.fromJson(body, Map.class)));
            send(ex, 200, null, null);
        } else if (path.equals("/user/changeEmail")) {
            // The new address replaces the old one, is marked unverified and gets a new token,
            // which drops this user's earlier ones.
            bd.addProperty("email", str(JsonParser.parseString(body).getAsJsonObject(), "mail"));
            bd.addProperty("emailVerified", false);
            newEmailToken(person);
            send(ex, 200, null, null);
        } else if ((g = match(path, "/user/emailToken/([^/]+)")) != null) {
            // Only checks the plan oid, then issues a fresh token for the current address.
            plan(person, g[0]);
            newEmailToken(person);
            send(ex, 200, null, null);
        } else {
            throw new Status(404);
        }
    }

    // ---------------------------------------------------------------- data and computations

    private JsonObject person(String user) {
        // Linear search by user name; persons not yet activated (username JSON null) and a null
        // user never match.
        for (JsonElement e : data.getAsJsonArray("persons")) {
            JsonElement u = e.getAsJsonObject().get("username");
            if (user != null && !u.isJsonNull() && u.getAsString().equals(user)) return e.getAsJsonObject();
        }
        return null;
    }

    /** The person's plan with this oid; 404 for any other oid. */
    private static JsonObject plan(JsonObject person, String oid) {
        // Looks only in this person's plans, so another person's oid gives 404 too.
        for (JsonElement e : person.getAsJsonArray("plans")) {
            if (str(e.getAsJsonObject(), "oid").equals(oid)) return e.getAsJsonObject();
        }
        throw new Status(404);
    }

    private static List<Map<String, String>> plans(JsonObject person, boolean active) {
        List<Map<String, String>> out = new ArrayList<>();
        for (JsonElement e : person.getAsJsonArray("plans")) {
            JsonObject p = e.getAsJsonObject();
            if (p.get("active").getAsBoolean() == active) out.add(Map.of("oid", str(p, "oid"), "name", str(p, "name")));
        }
        return out;
    }

    private JsonObject pool(JsonObject plan) {
        // A plan names its investment pool in anlagen; several plans can share a pool.
        return data.getAsJsonObject("anlagen").getAsJsonObject(str(plan, "pool"));
    }

    private JsonArray byLang(String key, String lang) {
        JsonObject all = data.getAsJsonObject(key);
        return all.has(lang) ? all.getAsJsonArray(lang) : all.getAsJsonArray("de");
    }

    /** The general document with this id in any language; with a file name, the one with that file. */
    private JsonObject generalDocument(String id, String file) {
        // Searches every language's list; the first match in map order wins.
        for (Map.Entry<String, JsonElement> l : data.getAsJsonObject("generalDocuments").entrySet()) {
            for (JsonElement d : l.getValue().getAsJsonArray()) {
                JsonObject doc = d.getAsJsonObject();
                if (str(doc, "docuIntlId").equals(id) && (file == null || str(doc, "file").equals(file))) return doc;
            }
        }
        return null;
    }

    private static boolean isRead(JsonObject person, String id) {
        // JsonArray.contains compares by value.
        return person.getAsJsonArray("read").contains(new com.google.gson.JsonPrimitive(id));
    }

    private void newEmailToken(JsonObject person) {
        String user = str(person, "username");
        // Drops this user's earlier tokens, so only the newest link works.
        emailTokens.values().removeIf(user::equals);
        emailTokens.put(random(), user);
    }

    /** BasicData: the person's and the plan's fields from data.json plus the computed ones. */
    private Map<String, Object> basicData(JsonObject person, JsonObject plan) {
        // Plan fields override person fields of the same name, and the computed fields below
        // override both.
        Map<String, Object> b = new LinkedHashMap<>();
        person.getAsJsonObject("basicData").entrySet().forEach(e -> b.put(e.getKey(), e.getValue()));
        plan.getAsJsonObject("basicData").entrySet().forEach(e -> b.put(e.getKey(), e.getValue()));
        JsonObject r = data.getAsJsonObject("risiko");
        double ag = altersguthaben(plan);
        double rente = renteAlter(person, plan, 0);
        double lohn = lohnSpar(plan);
        // Age is counted by birth year only, as in projection() and maxKapital().
        int age = LocalDate.now(ZONE).getYear() - birth(person).getYear();
        b.put("altersguthaben", round(ag, 2));
        // lohnVersichert and lohnSpar are both the insured salary.
        b.put("lohnVersichert", lohn);
        b.put("lohnSpar", lohn);
        b.put("renteAlter", rente);
        b.put("kapitalSparAlterOhneZins", round(projection(person, plan, 0, 0).lastEntry().getValue(), 2));
        // WEF capital: all of today's capital under 50, half of it from 50.
        b.put("kapitalWef", round(age < 50 ? ag : ag / 2, 2));
        // Buy-in room is the maximum capital less today's; it can be negative, which pkAusweis
        // clamps to 0.
        b.put("einkaufSummeMax", round(maxKapital(person, plan) - ag, 2));
        // Disability and survivor pensions are fractions of the insured salary; survivor pensions
        // after retirement, fractions of the retirement pension.
        b.put("renteIV", round(lohn * r.get("iv").getAsDouble(), 2));
        b.put("renteEhegatte", round(lohn * r.get("ehegatte").getAsDouble(), 2));
        b.put("renteWaise", round(lohn * r.get("waise").getAsDouble(), 2));
        b.put("renteEhegatteNachPensionierung", round(rente * r.get("ehegatteNachPensionierung").getAsDouble(), 2));
        b.put("renteWaiseNachPensionierung", round(rente * r.get("waiseNachPensionierung").getAsDouble(), 2));
        return b;
    }

    private static LocalDate birth(JsonObject person) {
        return LocalDate.parse(str(person.getAsJsonObject("basicData"), "geburtsDat"));
    }

    /** Insured salary: reported salary less the plan's coordination deduction. */
    private static double lohnSpar(JsonObject plan) {
        // Clamped at 0, e.g. a salary of 20'000 with a deduction of 25'000 gives 0.
        return Math.max(0, num(plan.getAsJsonObject("basicData"), "lohnGemeldet") - num(plan, "koordinationsabzug"));
    }

    /** Savings credit rate at this age (data.json sparsaetze, valid from the age given). */
    private double sparsatz(JsonObject plan, int age) {
        Number rate = validFrom(data.getAsJsonObject("sparsaetze"), age);
        // No rate at or below this age, or an age past retirement, gives 0; e.g. keys 25, 35, 45,
        // 55 and age 40 take the rate of 35.
        return rate == null || age > plan.get("rentenalter").getAsInt() ? 0 : rate.doubleValue();
    }

    /** Conversion rate at this age: the plan's rate at retirement age, less its reduction per year earlier. */
    private static double uws(JsonObject plan, int age) {
        // E.g. 0.068 at retirement age 65 and 0.002 less per year give 0.064 at 63; ages at or
        // past retirement age get the full rate.
        return round(num(plan, "uwsRentenalter") - num(plan, "uwsKuerzungProJahr") * Math.max(0, plan.get("rentenalter").getAsInt() - age), 4);
    }

    /** Account per year: {start, savings, buy-in/withdrawal, interest, end}, chained from the start capital. */
    private static TreeMap<Integer, double[]> kontoRows(JsonObject plan) {
        TreeMap<Integer, double[]> rows = new TreeMap<>();
        JsonObject konto = plan.getAsJsonObject("konto");
        JsonObject zins = plan.getAsJsonObject("zins");
        double cap = num(konto, "startKapital");
        TreeMap<Integer, JsonObject> years = new TreeMap<>();
        // Years are sorted as numbers; each year's interest is its start capital times that year's
        // rate in zins (0 if missing), rounded to cents.
        konto.getAsJsonObject("jahre").entrySet().forEach(e -> years.put(Integer.parseInt(e.getKey()), e.getValue().getAsJsonObject()));
        for (Map.Entry<Integer, JsonObject> y : years.entrySet()) {
            double spar = num(y.getValue(), "sparbeitrag");
            double einAus = num(y.getValue(), "einAusbau");
            double interest = round(cap * num(zins, String.valueOf(y.getKey())), 2);
            rows.put(y.getKey(), new double[]{cap, spar, einAus, interest, cap + spar + einAus + interest});
            // Each end capital is the next year's start, e.g. 100'000 start, 5'000 savings and
            // rate 0.01 give 1'000 interest and 106'000; interest is paid on the start capital
            // only.
            cap = cap + spar + einAus + interest;
        }
        return rows;
    }

    private static double altersguthaben(JsonObject plan) {
        TreeMap<Integer, double[]> rows = kontoRows(plan);
        // With no account years, today's capital is the start capital.
        return rows.isEmpty() ? num(plan.getAsJsonObject("konto"), "startKapital") : rows.lastEntry().getValue()[4];
    }

    /**
     * Capital at the end of each year by the age reached in it, from this year up to the
     * retirement age: the capital after the last account year plus extra, growing by rate and by
     * the savings credits of an active plan.
     */
    private TreeMap<Integer, Double> projection(JsonObject person, JsonObject plan, double rate, double extra) {
        TreeMap<Integer, Double> out = new TreeMap<>();
        int birthYear = birth(person).getYear();
        int thisYear = LocalDate.now(ZONE).getYear();
        TreeMap<Integer, double[]> rows = kontoRows(plan);
        // extra moves the starting capital: positive for a buy-in, negative for a withdrawal.
        double cap = altersguthaben(plan) + extra;
        // An inactive plan gets no savings credits, only interest.
        double lohn = plan.get("active").getAsBoolean() ? lohnSpar(plan) : 0;
        // Runs from the year after the last account year (this year if none) to the year the
        // retirement age is reached; age is year minus birth year.
        for (int year = rows.isEmpty() ? thisYear : rows.lastKey() + 1; year - birthYear <= plan.get("rentenalter").getAsInt(); year++) {
            int age = year - birthYear;
            // Interest on the capital so far plus this age's savings credit, both added at year
            // end.
            cap += cap * rate + lohn * sparsatz(plan, age);
            // Years between the last account year and this year are compounded but not reported,
            // so the map starts at this year's age.
            if (year >= thisYear) out.put(age, cap);
        }
        return out;
    }

    /** Yearly pension at retirement age: the projected capital at the plan's rate times the conversion rate. */
    private double renteAlter(JsonObject person, JsonObject plan, double extra) {
        // The projection rate is kapitalSparZins from the plan's basicData.
        double rate = num(plan.getAsJsonObject("basicData"), "kapitalSparZins");
        Map.Entry<Integer, Double> last = projection(person, plan, rate, extra).lastEntry();
        // With no projected year, e.g. when the account years already reach retirement age, the
        // pension is 0.
        return last == null ? 0 : round(last.getValue() * uws(plan, last.getKey()), 2);
    }

    /** Highest capital the plan allows today: the savings credits of every year since 25 on today's salary, with interest. */
    private double maxKapital(JsonObject person, JsonObject plan) {
        // Compounded at the plan's projection rate.
        double rate = num(plan.getAsJsonObject("basicData"), "kapitalSparZins");
        int age = LocalDate.now(ZONE).getYear() - birth(person).getYear();
        double max = 0;
        // Credits for ages 25 up to last year's age, each on today's insured salary at that age's
        // rate; a person aged 25 or younger gets 0.
        for (int a = 25; a < age; a++) {
            max = max * (1 + rate) + lohnSpar(plan) * sparsatz(plan, a);
        }
        return max;
    }

    /** Tax by data.json's tariff: partnership 2 splits the amount, children reduce it, steuerfuss by zip, church surcharge. */
    private double tax(JsonObject in, double amount, double share) {
        JsonObject t = data.getAsJsonObject("tax");
        int partnership = in.get("partnership").getAsInt();
        // The child deduction applies only when share is 1, as for income tax; capital tax (share
        // below 1) taxes the full amount.
        double taxable = Math.max(0, amount - (share < 1 ? 0 : in.get("numChildren").getAsInt() * num(t, "kinderabzug")));
        // Partnership 2 splits: the tariff on half the amount, doubled, which lowers a progressive
        // tax.
        double tariff = partnership == 2 ? 2 * tariff(t.getAsJsonArray("tarif"), taxable / 2) : tariff(t.getAsJsonArray("tarif"), taxable);
        String zip = in.has("zip") && !in.get("zip").isJsonNull() ? in.get("zip").getAsString() : "";
        JsonObject fuss = t.getAsJsonObject("steuerfuss");
        // The steuerfuss is keyed by the zip code's first digit; an empty or unknown zip uses
        // default.
        double multiplier = !zip.isEmpty() && fuss.has(zip.substring(0, 1)) ? num(fuss, zip.substring(0, 1)) : num(fuss, "default");
        // The church surcharge fraction is looked up by denomination; one not in kirchensteuer
        // adds nothing, since num() gives 0.
        return tariff * share * multiplier * (1 + num(t.getAsJsonObject("kirchensteuer"), in.get("denomination").getAsString()));
    }

    /**
     * Brackets are [from, rate] rows sorted by from; each taxes the part of income between its
     * from and the next row's, e.g. [[0,0],[10000,0.02],[50000,0.05]] on 60'000 gives 800 + 500 =
     * 1'300.
     */
    private static double tariff(JsonArray brackets, double income) {
        double tax = 0;
        for (int i = 0; i < brackets.size(); i++) {
            double from = brackets.get(i).getAsJsonArray().get(0).getAsDouble();
            double to = i + 1 < brackets.size() ? brackets.get(i + 1).getAsJsonArray().get(0).getAsDouble() : Double.MAX_VALUE;
            if (income > from) tax += (Math.min(income, to) - from) * brackets.get(i).getAsJsonArray().get(1).getAsDouble();
        }
        return tax;
    }

    /** The value of the greatest numeric key not above n, or null. */
    private static Number validFrom(JsonObject table, int n) {
        Number v = null;
        int best = Integer.MIN_VALUE;
        for (Map.Entry<String, JsonElement> e : table.entrySet()) {
            // Keys must be integer strings, or parseInt throws.
            int k = Integer.parseInt(e.getKey());
            if (k <= n && k > best) {
                best = k;
                v = e.getValue().getAsNumber();
            }
        }
        return v;
    }

    private List<String> personHeader(JsonObject person) {
        JsonObject bd = person.getAsJsonObject("basicData");
        List<String> l = new ArrayList<>();
        l.add(str(bd, "vorname") + " " + str(bd, "name") + ", geboren " + birth(person).format(CH_DATE) + ", AHV-Nr. " + str(bd, "svn"));
        l.add("");
        return l;
    }

    private List<String> pkAusweis(JsonObject person, JsonObject plan, LocalDate stichtag) {
        Map<String, Object> b = basicData(person, plan);
        JsonObject pb = plan.getAsJsonObject("basicData");
        TreeMap<Integer, double[]> rows = kontoRows(plan);
        // The account row of stichtag's year, or of the latest year before it.
        Map.Entry<Integer, double[]> row = rows.floorEntry(stichtag.getYear());
        double capital;
        if (row == null) {
            // Before any account year, the start capital.
            capital = num(plan.getAsJsonObject("konto"), "startKapital");
        } else if (row.getKey() < stichtag.getYear()) {
            // Stichtag after the last account year: that year's end capital.
            capital = row.getValue()[4];
        } else {
            // Within an account year: straight-line from start to end by day of year, e.g. day 73
            // of 365 adds a fifth of the year's change.
            capital = row.getValue()[0] + (row.getValue()[4] - row.getValue()[0]) * stichtag.getDayOfYear() / stichtag.lengthOfYear();
        }
        List<String> l = personHeader(person);
        l.add("Arbeitgeber: " + str(pb, "arbeitgeber") + ", Plan: " + str(plan, "name"));
        l.add("Gemeldeter Jahreslohn: CHF " + chf(num(pb, "lohnGemeldet")));
        l.add("Versicherter Lohn: CHF " + chf(lohnSpar(plan)));
        l.add("");
        l.add("Altersguthaben per " + stichtag.format(CH_DATE) + ": CHF " + chf(capital));
        l.add("davon BVG-Altersguthaben: CHF " + chf(num(pb, "altersguthabenBVG")));
        l.add(String.format("Projektionszins: %.2f %%", num(pb, "kapitalSparZins") * 100));
        l.add("Projiziertes Altersguthaben mit " + plan.get("rentenalter").getAsInt() + " ohne Zins: CHF " + chf((Double) b.get("kapitalSparAlterOhneZins")));
        l.add("Jährliche Altersrente mit " + plan.get("rentenalter").getAsInt() + ": CHF " + chf((Double) b.get("renteAlter")));
        l.add("");
        l.add("Invalidenrente: CHF " + chf((Double) b.get("renteIV")));
        l.add("Ehegattenrente: CHF " + chf((Double) b.get("renteEhegatte")));
        l.add("Waisenrente: CHF " + chf((Double) b.get("renteWaise")));
        l.add("Möglicher Einkauf: CHF " + chf(Math.max(0, (Double) b.get("einkaufSummeMax"))));
        return l;
    }

    private List<String> kontoauszug(JsonObject person, JsonObject plan, int year) {
        List<String> l = personHeader(person);
        l.add("Plan: " + str(plan, "name"));
        // A year without an account row gives one explanatory line instead of figures.
        double[] r = kontoRows(plan).get(year);
        if (r == null) {
            l.add("Für " + year + " sind keine Kontobewegungen vorhanden.");
            return l;
        }
        String[] labels = {"Kapital 1.1.", "Sparbeiträge", "Einkäufe/Bezüge", "Zins", "Kapital 31.12."};
        for (int i = 0; i < labels.length; i++) {
            l.add(labels[i] + ": CHF " + chf(r[i]));
        }
        return l;
    }

    // ---------------------------------------------------------------- responses

    private void termsPdf(HttpExchange ex, String lang) throws IOException {
        JsonObject t = data.getAsJsonObject("termsOfUse");
        // Restricted to the four languages; text and title each fall back to de on their own.
        String l = lang(lang);
        List<String> lines = new ArrayList<>();
        (t.getAsJsonObject("text").has(l) ? t.getAsJsonObject("text").getAsJsonArray(l)
                : t.getAsJsonObject("text").getAsJsonArray("de")).forEach(e -> lines.add(e.getAsString()));
        pdf(ex, str(t.getAsJsonObject("title"), t.getAsJsonObject("title").has(l) ? l : "de"), lines);
    }

    private void media(HttpExchange ex, String name) throws IOException {
        if (name.endsWith(".png")) {
            // Any .png name gives a solid 640 by 360 image; names starting with welcome get a
            // different colour from the rest.
            send(ex, 200, "image/png", png(name.startsWith("welcome") ? "#1F5F8B" : "#2E7D32", 640, 360));
        } else if (name.endsWith(".mp4")) {
            // placeholder: an MP4 file type box only, no tracks
            send(ex, 200, "video/mp4", new byte[]{0, 0, 0, 20, 'f', 't', 'y', 'p', 'i', 's', 'o', 'm', 0, 0, 2, 0, 'i', 's', 'o', 'm'});
        } else {
            // Other file types are not served.
            throw new Status(404);
        }
    }

    /**
     * Color.decode takes forms such as #RRGGBB and throws NumberFormatException on other text.
     */
    private static byte[] png(String color, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(Color.decode(color));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    private void pdf(HttpExchange ex, String title, List<String> lines) throws IOException {
        send(ex, 200, "application/pdf", pdf(title, lines));
    }

    /** A plain PDF: the title, then the lines (wrapped), 46 to a page, in Helvetica. */
    static byte[] pdf(String title, List<String> text) {
        // Lines over 90 characters break at the last space at or before 90, or hard at 90 when
        // there is none; the trimmed rest is wrapped again.
        List<String> lines = new ArrayList<>();
        for (String t : text) {
            while (t.length() > 90) {
                int cut = t.lastIndexOf(' ', 90);
                cut = cut > 0 ? cut : 90;
                lines.add(t.substring(0, cut));
                t = t.substring(cut).trim();
            }
            lines.add(t);
        }
        // Pages round up at 46 lines each, at least one even without lines; e.g. 47 lines make 2.
        int pages = Math.max(1, (lines.size() + 45) / 46);
        // windows-1252 matches the font's WinAnsiEncoding, so umlauts print; getBytes turns
        // characters outside it into ?.
        Charset cp1252 = Charset.forName("windows-1252");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<>();
        // The comment line of bytes above 127 after the header marks the file as binary, as the
        // PDF format recommends.
        out.writeBytes("%PDF-1.4\n%\u00e2\u00e3\u00cf\u00d3\n".getBytes(StandardCharsets.ISO_8859_1));
        StringBuilder kids = new StringBuilder();
        // Object numbers are fixed: 1 catalog, 2 page tree, 3 font, then page i as 4 + 2i and its
        // content as 5 + 2i; pdfObject numbers objects in the order written, so the writes below
        // must keep this order.
        for (int i = 0; i < pages; i++) kids.append(4 + 2 * i).append(" 0 R ");
        pdfObject(out, offsets, "<< /Type /Catalog /Pages 2 0 R >>".getBytes(cp1252));
        pdfObject(out, offsets, ("<< /Type /Pages /Kids [" + kids + "] /Count " + pages + " >>").getBytes(cp1252));
        pdfObject(out, offsets, "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>".getBytes(cp1252));
        for (int i = 0; i < pages; i++) {
            // Title at 15 pt near the top left with the page number added when there are several
            // pages; body at 11 pt with 15 pt leading, each T* moving down a line.
            StringBuilder c = new StringBuilder("BT /F1 15 Tf 56 780 Td (").append(pdfText(title))
                    .append(pages > 1 ? pdfText(" (" + (i + 1) + "/" + pages + ")") : "").append(") Tj /F1 11 Tf 15 TL 0 -12 Td\n");
            for (String line : lines.subList(i * 46, Math.min(lines.size(), (i + 1) * 46))) {
                c.append("T* (").append(pdfText(line)).append(") Tj\n");
            }
            byte[] stream = c.append("ET").toString().getBytes(cp1252);
            pdfObject(out, offsets, ("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>").getBytes(cp1252));
            ByteArrayOutputStream s = new ByteArrayOutputStream();
            // Length counts the encoded stream bytes only, not the newline before endstream.
            s.writeBytes(("<< /Length " + stream.length + " >>\nstream\n").getBytes(cp1252));
            s.writeBytes(stream);
            s.writeBytes("\nendstream".getBytes(cp1252));
            pdfObject(out, offsets, s.toByteArray());
        }
        // startxref points here; each xref entry is a recorded offset in ten digits, with the
        // space before the newline so every entry is 20 bytes.
        int xref = out.size();
        // Entry 0 is the free list head, so Size is the object count plus 1.
        StringBuilder x = new StringBuilder("xref\n0 ").append(offsets.size() + 1).append("\n0000000000 65535 f \n");
        offsets.forEach(o -> x.append(String.format("%010d 00000 n \n", o)));
        x.append("trailer\n<< /Size ").append(offsets.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        out.writeBytes(x.toString().getBytes(cp1252));
        return out.toByteArray();
    }

    private static void pdfObject(ByteArrayOutputStream out, List<Integer> offsets, byte[] body) {
        // The offset is taken before writing, and the object number is the list size after adding,
        // so the nth object written is object n.
        offsets.add(out.size());
        out.writeBytes(((offsets.size()) + " 0 obj\n").getBytes(StandardCharsets.US_ASCII));
        out.writeBytes(body);
        out.writeBytes("\nendobj\n".getBytes(StandardCharsets.US_ASCII));
    }

    private static String pdfText(String s) {
        // Backslashes first, else those added before parentheses would be doubled again.
        return s.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }

    /**
     * Title is escaped here; body is inserted as HTML, so callers escape their own text.
     */
    private void html(HttpExchange ex, int status, String title, String body) throws IOException {
        send(ex, status, "text/html; charset=utf-8", ("<!DOCTYPE html><html><head><meta charset='utf-8'><title>" + esc(title)
                + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Always status 200.
     */
    private void json(HttpExchange ex, Object o) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * 302 with Location and no body.
     */
    private void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, null, null);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        // -1 tells HttpExchange there is no body; a zero-length array instead gives 0, which means
        // a chunked body of any length.
        ex.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) ex.getResponseBody().write(body);
    }

    // ---------------------------------------------------------------- small helpers

    private static String[] match(String path, String regex) {
        // matches() needs the whole path to fit; groups 1 to n are returned, an unmatched optional
        // group as null.
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] g = new String[m.groupCount()];
        for (int i = 0; i < g.length; i++) g[i] = m.group(i + 1);
        return g;
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            // Pairs without = or with an empty name are dropped, a repeated name keeps its last
            // value, and + decodes to a space.
            int i = pair.indexOf('=');
            if (i > 0) m.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    /**
     * Anything but de, fr, it or en, null included, becomes de.
     */
    private static String lang(String l) {
        return l != null && List.of("de", "fr", "it", "en").contains(l) ? l : "de";
    }

    private static String str(JsonObject o, String k) {
        // Missing or JSON null gives "", so equals() on the result never throws.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsString() : "";
    }

    private static double num(JsonObject o, String k) {
        // Missing or JSON null gives 0.
        return o.has(k) && !o.get(k).isJsonNull() ? o.get(k).getAsDouble() : 0;
    }

    private static double round(double v, int decimals) {
        double f = Math.pow(10, decimals);
        // Adding 0.0 turns -0.0 into 0.0; e.g. round(0.06789, 4) gives 679 / 10000 = 0.0679.
        return Math.round(v * f) / f + 0.0;
    }

    /** Swiss amount format with two decimals, e.g. 12'345.60; zero is "0.00". */
    private static String chf(double v) {
        // Fixed symbols keep the output independent of the default locale; e.g. 1234567.891 gives
        // 1'234'567.89.
        DecimalFormatSymbols s = new DecimalFormatSymbols();
        s.setGroupingSeparator('\'');
        s.setDecimalSeparator('.');
        s.setMinusSign('-');
        return new DecimalFormat("#,##0.00", s).format(round(v, 2));
    }

    private static String jsonDate(LocalDate d) {
        // Midnight at the start of that day in Zurich time, with its offset.
        return d.atStartOfDay(ZONE).format(JSON_DATE);
    }

    private static String esc(String s) {
        // & first, so the entities added afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String random() {
        // 24 random bytes make 32 base64url characters, safe in URLs and form values.
        byte[] b = new byte[24];
        RANDOM.nextBytes(b);
        return b64url(b);
    }

    private static String b64url(byte[] b) {
        // URL-safe alphabet without padding, as JWT parts and PKCE S256 challenges use.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static byte[] unsigned(BigInteger n) {
        byte[] b = n.toByteArray();
        // BigInteger adds a leading zero byte when the top bit is set; JWK values must not carry
        // it.
        return b[0] == 0 ? java.util.Arrays.copyOfRange(b, 1, b.length) : b;
    }
}
