/*
 * Serves canned HTTP answers from a MockWebServer that the constructor starts at once, so tests
 * register handlers with answer or account before the launcher calls the server. Handlers are
 * keyed by the exact request path, which in RecordedRequest includes any query string. A later
 * answer for the same path replaces the earlier one. dispatch records every request before
 * choosing its handler, so count also sees requests that got 404.
 */
package fr.obnorio.launcher;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.obnorio.launcher.model.ServerProfile;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * A local Azuriom site and launcher file host for the tests: each path answers with its handler,
 * any other path with 404. The maintenance file of the launcher is read from here.
 */
class TestSite extends Dispatcher {

    final MockWebServer server = new MockWebServer();
    /**
     * Thread-safe list, because dispatch adds to it from server threads while the test thread
     * reads it through count.
     */
    final List<RecordedRequest> requests = new CopyOnWriteArrayList<>();
    private final Map<String, Function<RecordedRequest, MockResponse>> handlers = new ConcurrentHashMap<>();

    TestSite() throws IOException {
        server.setDispatcher(this);
        server.start();
        // A process-wide property, so the last TestSite constructed decides where the maintenance
        // file is read from.
        System.setProperty("obnorio.maintenance.url", url("/maintenance.json"));
    }

    String url(String path) {
        return server.url(path).toString();
    }

    /**
     * A profile whose site, skin API and manifest are this site.
     */
    ServerProfile profile(String id) {
        return new ServerProfile(id, "Velunia", url("").replaceAll("/$", ""), "/assets/logo_velunia.png",
            "/assets/icons_velunia.png", "#8A2BE2", "1.8.9", url("/manifest.json"), url("/api/skin-api/"));
    }

    void answer(String path, String json) {
        handlers.put(path, request -> json(200, json));
    }

    void answer(String path, byte[] body) {
        handlers.put(path, request -> new MockResponse().setBody(new Buffer().write(body)));
    }

    /**
     * Logs in any pseudo with this password, asking for the code first when code is not null.
     */
    void account(String password, String code) {
        handlers.put("/api/auth/authenticate", request -> {
            // readUtf8 consumes the recorded body buffer, so reading the same request's body again
            // later gives an empty string.
            JsonObject body = JsonParser.parseString(request.getBody().readUtf8()).getAsJsonObject();
            if (!body.get("password").getAsString().equals(password)) {
                return json(422, "{\"status\":\"error\",\"reason\":\"invalid_credentials\",\"message\":\"Identifiants invalides.\"}");
            }
            // Gson leaves null properties out by default, so a first post whose code is null has
            // no "code" field and gets the pending answer.
            if (code != null && !body.has("code")) {
                return json(200, "{\"status\":\"pending\",\"reason\":\"2fa\",\"message\":\"Code requis.\"}");
            }
            // The check above ensures "code" is present here whenever a code is expected.
            if (code != null && !body.get("code").getAsString().equals(code)) {
                return json(422, "{\"status\":\"error\",\"reason\":\"invalid_2fa\",\"message\":\"Code invalide.\"}");
            }
            return json(200, "{\"id\":1,\"username\":\"" + body.get("email").getAsString()
                + "\",\"uuid\":\"uuid-1\",\"money\":150.0,\"access_token\":\"token-1\"}");
        });
    }

    /**
     * Matches the full path including any query, so "/x?a=1" is not counted under "/x".
     */
    long count(String path) {
        return requests.stream().filter(request -> path.equals(request.getPath())).count();
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        requests.add(request);
        Function<RecordedRequest, MockResponse> handler = handlers.get(request.getPath());
        return handler != null ? handler.apply(request) : new MockResponse().setResponseCode(404);
    }

    private static MockResponse json(int code, String body) {
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body);
    }
}
