/*
 * Holds a login response as Gson maps it from JSON: a status flag, a message, an access token read
 * from the "access_token" key, and a nested user record with id, name, email and balance. Callers
 * check isSuccess before reading the token or user.
 */
package fr.obnorio.launcher.model;

import com.google.gson.annotations.SerializedName;

public class AzuriomUser {

    private boolean status;
    private String message;

    @SerializedName("access_token")
    private String accessToken;

    private AzuriomUserData user;

    /**
     * Returns the JSON "status" field as is; if the key is missing, the field keeps the Java
     * default of false.
     */
    public boolean isSuccess() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public AzuriomUserData getUser() {
        return user;
    }

    public static class AzuriomUserData {
        private int id;
        private String username;
        private String email;
        private double money;

        public int getId() {
            return id;
        }

        public String getUsername() {
            return username;
        }

        public String getEmail() {
            return email;
        }

        public double getMoney() {
            return money;
        }
    }
}
