/*
 * Plays the Twitter endpoints that twitter4j calls during sign-in and posting, and keeps in tweets
 * what the posts carried.
 */
package twitter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Twitter's API, which cannot be reached here: a small HTTP server on the loopback
 * address that signs a user in with OAuth 1.0a (request token, an authorisation page that approves
 * at once and redirects to the callback with a verifier, access token with a screen name) and
 * takes status updates, with media or without, keeping what it received. start() points
 * twitter4j's own configuration (system properties) at it, with a consumer key of its own.
 */
public class TwitterStandIn {

    public static final String SCREEN_NAME = "standin_user";

    /** A status update as received: its text, whether media came with it, and the access token. */
    public static class Tweet {
        public final String status;
        public final boolean withMedia;
        public final String accessToken;

        Tweet(String status, boolean withMedia, String accessToken) {
            this.status = status;
            this.withMedia = withMedia;
            this.accessToken = accessToken;
        }
    }

    public final List<Tweet> tweets = Collections.synchronizedList(new ArrayList<Tweet>());
    private final Map<String, String> callbacks = new HashMap<>();
    private final Map<String, String> verifiers = new HashMap<>();
    private final HttpServer server;
    private int counter;

    private static TwitterStandIn instance;

    public static synchronized TwitterStandIn start() throws IOException {
        if (instance == null) instance = new TwitterStandIn();
        String base = "http://127.0.0.1:" + instance.server.getAddress().getPort() + "/";
        System.setProperty("twitter4j.restBaseURL", base + "1.1/");
        System.setProperty("twitter4j.oauth.requestTokenURL", base + "oauth/request_token");
        System.setProperty("twitter4j.oauth.authorizationURL", base + "oauth/authorize");
        System.setProperty("twitter4j.oauth.authenticationURL", base + "oauth/authenticate");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "oauth/access_token");
        System.setProperty("twitter4j.oauth.consumerKey", "standin-consumer");
        System.setProperty("twitter4j.oauth.consumerSecret", "standin-consumer-secret");
        return instance;
    }

    private TwitterStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/oauth/request_token", this::requestToken);
        server.createContext("/oauth/authorize", this::authorize);
        server.createContext("/oauth/access_token", this::accessToken);
        server.createContext("/1.1/statuses/", this::updateStatus);
        server.start();
    }

    private synchronized void requestToken(HttpExchange exchange) throws IOException {
        String token = "request-" + (++counter);
        callbacks.put(token, oauthParams(exchange).get("oauth_callback"));
        respond(exchange, 200, "oauth_token=" + token + "&oauth_token_secret=" + token
                + "-secret&oauth_callback_confirmed=true");
    }

    private synchronized void authorize(HttpExchange exchange) throws IOException {
        String token = formParams(exchange.getRequestURI().getRawQuery()).get("oauth_token");
        String callback = callbacks.get(token);
        if (callback == null) {
            respond(exchange, 404, "unknown request token");
            return;
        }
        String verifier = "verifier-" + token;
        verifiers.put(token, verifier);
        exchange.getResponseHeaders().add("Location",
                callback + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
        respond(exchange, 302, "");
    }

    private synchronized void accessToken(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = oauthParams(exchange);
        String token = oauth.get("oauth_token");
        // Only the token and its verifier are checked; the OAuth signature and consumer key go
        // unchecked, whereas Twitter rejects a request whose signature does not verify.
        if (token == null || !verifiers.containsKey(token)
                || !verifiers.get(token).equals(oauth.get("oauth_verifier"))) {
            respond(exchange, 401, "bad verifier");
            return;
        }
        verifiers.remove(token);
        String access = "access-" + (++counter);
        respond(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + access
                + "-secret&user_id=" + counter + "&screen_name=" + SCREEN_NAME);
    }

    private void updateStatus(HttpExchange exchange) throws IOException {
        // The access token is recorded but never looked up, so any token, or none, is accepted;
        // Twitter answers 401 to a token it did not issue.
        String accessToken = headerParams(exchange).get("oauth_token");
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
        String status;
        boolean withMedia = exchange.getRequestURI().getPath().endsWith("update_with_media.json");
        if (withMedia) {
            status = multipartField(body, "status");
            if (status != null)
                status = new String(status.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            // Only whether a media part is present is kept and its bytes are dropped, whereas
            // Twitter stores the upload and attaches it to the tweet.
            withMedia = body.contains("name=\"media[]\"");
        } else {
            status = formParams(body).get("status");
        }
        if (status == null) {
            respond(exchange, 403, "{\"errors\":[{\"code\":170,\"message\":\"Missing status\"}]}");
            return;
        }
        tweets.add(new Tweet(status, withMedia, accessToken));
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        // The id is the number of tweets held and the timestamp and user are fixed, unlike
        // Twitter, which gives each tweet its own id and time.
        respond(exchange, 200, "{\"id\":" + tweets.size() + ",\"text\":\"" + jsonEscape(status)
                + "\",\"created_at\":\"Wed Dec 16 12:00:00 +0000 2026\",\"user\":{\"id\":1,"
                + "\"screen_name\":\"" + SCREEN_NAME + "\"}}");
    }

    /** The OAuth parameters of a request: its form body's and its Authorization header's. */
    private static Map<String, String> oauthParams(HttpExchange exchange) throws IOException {
        Map<String, String> params = formParams(new String(readAll(exchange.getRequestBody()),
                StandardCharsets.UTF_8));
        params.putAll(headerParams(exchange));
        return params;
    }

    private static Map<String, String> headerParams(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Map<String, String> params = new HashMap<>();
        if (header == null || !header.startsWith("OAuth ")) return params;
        for (String part : header.substring(6).split(",")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2) params.put(pair[0], decode(pair[1].replace("\"", "")));
        }
        return params;
    }

    private static Map<String, String> formParams(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String part : query.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2) params.put(decode(pair[0]), decode(pair[1]));
        }
        return params;
    }

    private static String multipartField(String body, String name) {
        String marker = "name=\"" + name + "\"";
        int at = body.indexOf(marker);
        if (at < 0) return null;
        int start = body.indexOf("\r\n\r\n", at) + 4;
        return body.substring(start, body.indexOf("\r\n", start));
    }

    private static String decode(String value) {
        try {
            return URLDecoder.decode(value, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String jsonEscape(String text) {
        return text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static void respond(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
