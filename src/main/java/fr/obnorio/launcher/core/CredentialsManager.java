package fr.obnorio.launcher.core;

import fr.obnorio.launcher.model.ServerProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * Remembers one server's pseudo and password for seven days ("Se souvenir de moi").
 */
public final class CredentialsManager {

    private static final Duration KEPT_FOR = Duration.ofDays(7);

    private CredentialsManager() {
    }

    /**
     * Returns {username, password}, or null when nothing is kept for this server. A pair saved
     * more than seven days ago is forgotten and gives null.
     */
    public static String[] load(ServerProfile profile) {
        SavedCredentials saved;
        try {
            saved = SettingsManager.GSON.fromJson(Files.readString(credentialsFile(profile)), SavedCredentials.class);
        } catch (Exception e) {
            return null;
        }
        if (saved == null) return null;
        if (System.currentTimeMillis() - saved.savedAt > KEPT_FOR.toMillis()) {
            clear(profile);
            return null;
        }
        return new String[] {saved.username, saved.password};
    }

    public static void save(ServerProfile profile, String username, String password) {
        SavedCredentials saved = new SavedCredentials();
        saved.username = username;
        saved.password = password;
        saved.savedAt = System.currentTimeMillis();
        try {
            Files.createDirectories(SettingsManager.serverFolder(profile));
            Files.writeString(credentialsFile(profile), SettingsManager.GSON.toJson(saved));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void clear(ServerProfile profile) {
        try {
            Files.deleteIfExists(credentialsFile(profile));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path credentialsFile(ServerProfile profile) {
        return SettingsManager.serverFolder(profile).resolve("credentials.json");
    }

    /**
     * Gson target of the credentials file; savedAt is in epoch milliseconds.
     */
    private static class SavedCredentials {
        private String username;
        private String password;
        private long savedAt;
    }
}
