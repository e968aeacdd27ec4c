/*
 * Checks a server's main client jar and then starts the game as a separate Java process. The game
 * folder comes from SettingsManager, the jar's hash from UpdateManager.sha1, and the memory and
 * fullscreen choices from the saved LauncherSettings. progress is called twice: before the check
 * and just before the process starts.
 */
package fr.obnorio.launcher.core;

import com.azuriom.azauth.model.User;

import fr.obnorio.launcher.model.LauncherSettings;
import fr.obnorio.launcher.model.ServerProfile;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

/**
 * Starts the Minecraft client of a server from its game folder, as Minecraft 1.8.9 is started.
 */
public final class GameLauncher {

    private GameLauncher() {
    }

    /**
     * Checks the main jar of versions/ against expectedSha1, then starts the game with the saved
     * settings and the player's name, uuid and token.
     *
     * @throws SecurityException when the main jar is missing or altered
     */
    public static Process launch(ServerProfile profile, User user, String mainJar, String expectedSha1,
                                 BiConsumer<String, Double> progress) throws Exception {
        Path gameFolder = SettingsManager.serverFolder(profile);
        Path jar = gameFolder.resolve("versions").resolve(mainJar);

        progress.accept("Vérification des fichiers du jeu...", 0.0);
        // A null expected hash, a missing jar or a different hash all refuse to start. The
        // comparison ignores case because sha1 returns lower-case hex.
        if (expectedSha1 == null || !Files.exists(jar) || !expectedSha1.equalsIgnoreCase(UpdateManager.sha1(jar))) {
            throw new SecurityException("Les fichiers du jeu ont été modifiés. Relance le launcher pour les réparer.");
        }

        List<String> classpath = new ArrayList<>();
        Path libraries = gameFolder.resolve("libraries");
        if (Files.isDirectory(libraries)) {
            // Files.walk also reaches nested folders, and the stream is closed by the try. Sorting
            // gives a classpath order that does not depend on the order the file system lists them
            // in.
            try (Stream<Path> files = Files.walk(libraries)) {
                classpath.addAll(files.filter(f -> f.toString().endsWith(".jar")).map(Path::toString).sorted().toList());
            }
        }
        // The main jar goes after every library on the classpath.
        classpath.add(jar.toString());

        LauncherSettings settings = SettingsManager.load();
        // Uses the java binary of the JVM running the launcher. The heap flag is built from the
        // saved gigabytes, so 3 gives "-Xmx3G".
        List<String> command = new ArrayList<>(List.of(
            Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Xmx" + settings.getRamGb() + "G",
            "-Djava.library.path=" + gameFolder.resolve("natives"),
            "-cp", String.join(File.pathSeparator, classpath),
            "net.minecraft.client.main.Main",
            "--username", user.getUsername(),
            "--uuid", user.getUuid(),
            "--accessToken", user.getAccessToken(),
            "--version", profile.getMinecraftVersion(),
            "--gameDir", gameFolder.toString(),
            "--assetsDir", gameFolder.resolve("assets").toString(),
            "--assetIndex", "1.8",
            "--userProperties", "{}"));
        if (settings.isFullscreen()) {
            command.add("--fullscreen");
        }

        progress.accept("Démarrage du jeu...", 1.0);
        // The game runs in its folder and writes to the launcher's own output streams; the caller
        // receives the running process.
        return new ProcessBuilder(command).directory(gameFolder.toFile()).inheritIO().start();
    }
}
