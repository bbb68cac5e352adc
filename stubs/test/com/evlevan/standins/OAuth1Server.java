/*
 * One server per run, made lazily by get, answers every path from a single handler that holds the
 * instance lock for each request, so two exchanges never touch the consumer and token maps at
 * once. A request token gets its verifier only when the authorize redirect grants access, and
 * access_token removes it when it issues the access token; /1/ accepts only access tokens. Every
 * other path needs an Authorization header whose HMAC-SHA1 signature signedParameters recomputes
 * from the consumer secret and the named token's secret, or an empty one when no known token is
 * named.
 */
package com.evlevan.standins;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import oauth.signpost.OAuth;
import oauth.signpost.http.HttpParameters;
import oauth.signpost.http.HttpRequest;
import oauth.signpost.signature.HmacSha1MessageSigner;

/**
 * Stands in for the streaming service behind the com.cyvonix client (its OAuth 1.0a server and its
 * API endpoint), on 127.0.0.1 (an ephemeral port). It checks each request's HMAC-SHA1 signature
 * (signpost's signer over the request as received) with the consumer's and token's secrets, and
 * issues tokens it remembers. The authorize page grants or refuses by what the run sets
 * (grantSignIn).
 * <pre>
 * POST /oauth/request_token  (oauth_callback)          -> oauth_token, oauth_token_secret, oauth_callback_confirmed
 * GET  /oauth/authorize/?oauth_token                   -> 302 callback?oauth_token&oauth_verifier (refused: no verifier)
 * POST /oauth/access_token   (oauth_token, oauth_verifier) -> oauth_token, oauth_token_secret
 * POST /1/ method=currentUser (access token)           -> {"status":"ok","result":{"key","firstName"}}
 * </pre>
 */
public final class OAuth1Server {

    private static final class Token {
        final String consumerKey;
        final String secret;
        final boolean access;
        String callback;
        String verifier;

        Token(String consumerKey, boolean access) {
            this.consumerKey = consumerKey;
            this.secret = UUID.randomUUID().toString();
            this.access = access;
        }
    }

    private static OAuth1Server instance;

    /** Whether the authorize page grants access. */
    public volatile boolean grantSignIn = true;
    /** Name of the account that signs in. */
    public volatile String userName = "Listener";

    private final HttpServer server;
    private final Map<String, String> consumers = new HashMap<>();
    private final Map<String, Token> tokens = new HashMap<>();

    /** The server of this run, started on first use. */
    public static synchronized OAuth1Server get() throws IOException {
        if (instance == null)
            instance = new OAuth1Server();
        return instance;
    }

    private OAuth1Server() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** An application known to the service. */
    public synchronized void addConsumer(String key, String secret) {
        consumers.put(key, secret);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = RemoteMediaServer.readAll(exchange.getRequestBody());
            synchronized (this) {
                // Unlike a provider's authorize page, which asks the user, this redirects at once
                // to the stored callback, needs no signature, and lets grantSignIn alone decide
                // whether a verifier is added; the path must end with a slash.
                if (path.equals("/oauth/authorize/")) {
                    String key = RemoteMediaServer.form(exchange.getRequestURI().getRawQuery()).get("oauth_token");
                    Token token = tokens.get(key);
                    if (token == null || token.access) {
                        send(exchange, 404, "unknown token");
                        return;
                    }
                    String location = OAuth.addQueryParameters(token.callback, OAuth.OAUTH_TOKEN, key);
                    if (grantSignIn) {
                        token.verifier = UUID.randomUUID().toString();
                        location = OAuth.addQueryParameters(location, OAuth.OAUTH_VERIFIER, token.verifier);
                    }
                    exchange.getResponseHeaders().add("Location", location);
                    send(exchange, 302, "");
                    return;
                }
                HttpParameters params = signedParameters(exchange, body);
                if (params == null) {
                    send(exchange, 401, "oauth_problem=signature_invalid");
                } else if (path.equals("/oauth/request_token")) {
                    Token token = new Token(params.getFirst(OAuth.OAUTH_CONSUMER_KEY, true), false);
                    token.callback = params.getFirst(OAuth.OAUTH_CALLBACK, true);
                    String key = UUID.randomUUID().toString();
                    tokens.put(key, token);
                    send(exchange, 200, "oauth_token=" + key + "&oauth_token_secret=" + token.secret + "&oauth_callback_confirmed=true");
                } else if (path.equals("/oauth/access_token")) {
                    String requestKey = params.getFirst(OAuth.OAUTH_TOKEN, true);
                    Token request = tokens.get(requestKey);
                    String verifier = params.getFirst(OAuth.OAUTH_VERIFIER, true);
                    if (request == null || request.access || request.verifier == null || !request.verifier.equals(verifier)) {
                        send(exchange, 401, "oauth_problem=permission_denied");
                        return;
                    }
                    tokens.remove(requestKey);
                    Token token = new Token(request.consumerKey, true);
                    String key = UUID.randomUUID().toString();
                    tokens.put(key, token);
                    send(exchange, 200, "oauth_token=" + key + "&oauth_token_secret=" + token.secret);
                } else if (path.equals("/1/")) {
                    Token token = tokens.get(params.getFirst(OAuth.OAUTH_TOKEN, true));
                    if (token == null || !token.access) {
                        send(exchange, 401, "oauth_problem=token_rejected");
                    } else if ("currentUser".equals(params.getFirst("method", true))) {
                        send(exchange, 200, "{\"status\":\"ok\",\"result\":{\"key\":" + RemoteMediaServer.json("s" + Math.abs(params.getFirst(OAuth.OAUTH_TOKEN, true).hashCode()))
                                + ",\"firstName\":" + RemoteMediaServer.json(userName) + "}}");
                    } else {
                        send(exchange, 200, "{\"status\":\"error\",\"message\":\"unknown method\"}");
                    }
                } else {
                    send(exchange, 404, "");
                }
            }
        } catch (Exception e) {
            send(exchange, 500, String.valueOf(e));
        }
    }

    /**
     * The request's parameters (Authorization header, form body, query) when its signature is the
     * one its consumer's and token's secrets give, else null.
     */
    private HttpParameters signedParameters(final HttpExchange exchange, byte[] body) throws Exception {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null)
            return null;
        HttpParameters params = new HttpParameters();
        params.putAll(OAuth.oauthHeaderToParamsMap(header), false);
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith(OAuth.FORM_ENCODED))
            params.putAll(OAuth.decodeForm(new ByteArrayInputStream(body)), true);
        params.putAll(OAuth.decodeForm(exchange.getRequestURI().getRawQuery()), true);
        String signature = params.getFirst(OAuth.OAUTH_SIGNATURE, true);
        params.remove(OAuth.OAUTH_SIGNATURE);
        String consumerSecret = consumers.get(params.getFirst(OAuth.OAUTH_CONSUMER_KEY, true));
        Token token = tokens.get(params.getFirst(OAuth.OAUTH_TOKEN, true));
        if (signature == null || consumerSecret == null)
            return null;
        HmacSha1MessageSigner signer = new HmacSha1MessageSigner();
        signer.setConsumerSecret(consumerSecret);
        signer.setTokenSecret(token == null ? "" : token.secret);
        String expected = signer.sign(new HttpRequest() {
            public String getMethod() {
                return exchange.getRequestMethod();
            }

            public String getRequestUrl() {
                return "http://" + exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI();
            }

            public void setRequestUrl(String url) {
            }

            public void setHeader(String name, String value) {
            }

            public String getHeader(String name) {
                return exchange.getRequestHeaders().getFirst(name);
            }

            public Map<String, String> getAllHeaders() {
                return new HashMap<>();
            }

            public InputStream getMessagePayload() {
                return new ByteArrayInputStream(new byte[0]);
            }

            public String getContentType() {
                return exchange.getRequestHeaders().getFirst("Content-Type");
            }

            public Object unwrap() {
                return exchange;
            }
        }, params);
        return expected.equals(signature) ? params : null;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        RemoteMediaServer.send(exchange, status, body, OAuth.FORM_ENCODED);
    }
}
