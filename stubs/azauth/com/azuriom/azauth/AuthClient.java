/*
 * Replacement for the AzAuth library (com.azuriom:azauth), which the package registry does not
 * serve. Only what the launcher calls is here.
 */
package com.azuriom.azauth;

import com.azuriom.azauth.exception.AuthException;
import com.azuriom.azauth.model.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.function.Supplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Authenticates a player against the auth API of an Azuriom site.
 */
public class AuthClient {

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    private final Gson gson = new Gson();
    private final OkHttpClient http = new OkHttpClient();
    private final String siteUrl;

    public AuthClient(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    /**
     * Posts the credentials to /api/auth/authenticate. While the site answers "pending" for a 2FA
     * code, the code is asked from codeSupplier and the credentials are posted again with it.
     *
     * @throws AuthException with the site's message when the site refuses the login
     * @throws IOException when the site cannot be reached
     */
    public User login(String username, String password, Supplier<String> codeSupplier) throws AuthException, IOException {
        JsonObject answer = authenticate(username, password, null);
        while ("pending".equals(field(answer, "status")) && "2fa".equals(field(answer, "reason"))) {
            answer = authenticate(username, password, codeSupplier.get());
        }
        if ("error".equals(field(answer, "status"))) {
            throw new AuthException(field(answer, "message"));
        }
        return gson.fromJson(answer, User.class);
    }

    private JsonObject authenticate(String username, String password, String code) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("email", username);
        body.addProperty("password", password);
        body.addProperty("code", code);

        Request request = new Request.Builder()
            .url(siteUrl + "/api/auth/authenticate")
            .post(RequestBody.create(gson.toJson(body), JSON))
            .build();
        try (Response response = http.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    private static String field(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : null;
    }
}
