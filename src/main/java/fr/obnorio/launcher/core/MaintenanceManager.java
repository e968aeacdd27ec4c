package fr.obnorio.launcher.core;

import fr.obnorio.launcher.model.MaintenanceConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Reads the maintenance state of the servers from the launcher's maintenance file. The JVM
 * setting obnorio.maintenance.url points it at another address.
 */
public final class MaintenanceManager {

    private static final String DEFAULT_URL = "https://launcher.server-one.example/maintenance.json";
    private static final String DEFAULT_MESSAGE = "Le serveur est en maintenance. Réessaie plus tard.";
    private static final OkHttpClient HTTP = new OkHttpClient();

    private MaintenanceManager() {
    }

    public static boolean isInMaintenance(String serverId) {
        MaintenanceConfig.ServerMaintenance entry = fetch(serverId);
        return entry != null && entry.isMaintenance();
    }

    /**
     * Blocks a user who is not on the allowed list of a server in maintenance.
     */
    public static MaintenanceResult check(String serverId, String username) {
        MaintenanceConfig.ServerMaintenance entry = fetch(serverId);
        if (entry == null || !entry.isMaintenance()) {
            return new MaintenanceResult(false, null);
        }
        String message = entry.getMessage() != null ? entry.getMessage() : DEFAULT_MESSAGE;
        return new MaintenanceResult(!entry.isUserAllowed(username), message);
    }

    /**
     * Returns the server's entry, or null when it has none or the file cannot be fetched or read,
     * so that an unreachable file never blocks the launcher.
     */
    private static MaintenanceConfig.ServerMaintenance fetch(String serverId) {
        String url = System.getProperty("obnorio.maintenance.url", DEFAULT_URL);
        try (Response response = HTTP.newCall(new Request.Builder().url(url).get().build()).execute()) {
            if (!response.isSuccessful()) return null;
            MaintenanceConfig config = SettingsManager.GSON.fromJson(response.body().string(), MaintenanceConfig.class);
            return config != null ? config.getFor(serverId) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static class MaintenanceResult {
        public final boolean blocked;
        public final String message;

        MaintenanceResult(boolean blocked, String message) {
            this.blocked = blocked;
            this.message = message;
        }
    }
}
