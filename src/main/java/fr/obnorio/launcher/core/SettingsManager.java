package fr.obnorio.launcher.core;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import fr.obnorio.launcher.model.LauncherSettings;
import fr.obnorio.launcher.model.ServerProfile;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Keeps the launcher settings in a JSON file of the launcher folder, the one folder under which
 * the launcher keeps all its files.
 */
public final class SettingsManager {

    static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private SettingsManager() {
    }

    /**
     * The launcher folder, {@code <user.home>/.obnorio}.
     */
    public static Path launcherFolder() {
        return Path.of(System.getProperty("user.home"), ".obnorio");
    }

    /**
     * A server's own subfolder of the launcher folder, which is also its game folder.
     */
    public static Path serverFolder(ServerProfile profile) {
        return launcherFolder().resolve(profile.getFolderName());
    }

    /**
     * Returns the saved settings, or the defaults when none are saved or the file is unreadable.
     */
    public static LauncherSettings load() {
        try {
            LauncherSettings settings = GSON.fromJson(Files.readString(settingsFile()), LauncherSettings.class);
            return settings != null ? settings : new LauncherSettings();
        } catch (Exception e) {
            return new LauncherSettings();
        }
    }

    public static void save(LauncherSettings settings) {
        try {
            Files.createDirectories(launcherFolder());
            Files.writeString(settingsFile(), GSON.toJson(settings));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Path settingsFile() {
        return launcherFolder().resolve("settings.json");
    }
}
