/*
 * Plays the game from start to finish: the local site serves a manifest and its files, login opens
 * the dashboard, and the play button updates the files and then starts the game. The success test
 * reads the game's log to check the command line built from the saved settings, and checks that a
 * file already matching its hash was not downloaded while a differing one was replaced. The
 * failure test checks the error dialog for a missing manifest and for a downloaded jar whose bytes
 * do not match its listed hash, each time ending back on the dashboard.
 */
package fr.obnorio.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obnorio.launcher.core.SettingsManager;
import fr.obnorio.launcher.model.LauncherSettings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javafx.scene.control.DialogPane;

import org.junit.jupiter.api.Test;

/**
 * "▶ JOUER" with "close after launch" off, since on it ends the JVM. The game is the stand-in of
 * stubs/game, packed as the client's main jar.
 */
class PlayTest extends LauncherTest {

    /**
     * The entry name of the class packed into the jar, read from the test classpath.
     */
    private static final String MAIN_CLASS = "net/minecraft/client/main/Main.class";

    @Test
    void playUpdatesTheClientThenStartsTheGameWithTheSettings() throws Exception {
        byte[] library = "library".getBytes(StandardCharsets.UTF_8);
        byte[] options = "fov:70".getBytes(StandardCharsets.UTF_8);
        Path game = SettingsManager.launcherFolder().resolve("velunia");
        Files.createDirectories(game.resolve("libraries"));
        // The library already holds the bytes the manifest lists, so its hash matches and the
        // update must not download it.
        Files.write(game.resolve("libraries/lib.jar"), library);
        // This differs from the served content, so the update must replace it.
        Files.writeString(game.resolve("options.txt"), "fov:30");
        byte[] jar = gameJar();
        // The listed and served jars are the same bytes, so the check before launch passes.
        serveManifest(jar, jar, library, options);
        // Expected to show up as -Xmx3G and --fullscreen on the command line.
        saveSettings(3, true);

        loginAndPlay();
        // The game writes this log, so its presence shows the process ran.
        waitUntil(() -> Files.exists(game.resolve("logs/latest.log")));
        waitUntil(() -> shows(".play-button"));

        String log = Files.readString(game.resolve("logs/latest.log"));
        assertTrue(log.contains("-Xmx3G"), log);
        // The uuid and token are those the site returns for the account.
        assertTrue(log.contains("--username Steve --uuid uuid-1 --accessToken token-1"), log);
        assertTrue(log.contains("--fullscreen"), log);
        assertTrue(log.contains("lib.jar"), log);
        assertEquals(0, site.count("/files/libraries/lib.jar"));
        assertEquals("fov:70", Files.readString(game.resolve("options.txt")));
    }

    @Test
    void failedUpdateOrAlteredJarShowsItsMessageAndComesBackToTheDashboard() throws Exception {
        // No manifest is answered yet, so fetching it gets a 404 and the update fails with that
        // status.
        saveSettings(2, false);
        loginAndPlay();
        waitUntil(() -> lookup(".dialog-pane").tryQuery().isPresent());
        assertTrue(error().startsWith("Erreur lors de la mise à jour : "), error());
        assertTrue(error().contains("404"), error());
        assertTrue(shows(".play-button"));
        clickOn("OK");

        byte[] altered = "altered".getBytes(StandardCharsets.UTF_8);
        // The manifest lists the real jar's hash but serves other bytes: the update downloads them
        // once, then the check before launch finds a different hash and refuses to start.
        serveManifest(gameJar(), altered, new byte[0], new byte[0]);
        clickOn(".play-button");
        waitUntil(() -> lookup(".dialog-pane").tryQuery().isPresent());
        assertEquals("Les fichiers du jeu ont été modifiés. Relance le launcher pour les réparer.", error());
        assertTrue(shows(".play-button"));
    }

    private void loginAndPlay() throws Exception {
        site.account("secret", null);
        openLogin("velunia");
        login("Steve", "secret");
        waitUntil(() -> shows(".play-button"));
        clickOn(".play-button");
    }

    private String error() {
        return lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
    }

    private void saveSettings(int ramGb, boolean fullscreen) {
        LauncherSettings settings = new LauncherSettings();
        settings.setRamGb(ramGb);
        settings.setFullscreen(fullscreen);
        settings.setCloseAfterLaunch(false);
        SettingsManager.save(settings);
    }

    /**
     * Lists the main jar with the SHA-1 of listedJar, but serves servedJar.
     */
    private void serveManifest(byte[] listedJar, byte[] servedJar, byte[] library, byte[] options) throws Exception {
        site.answer("/files/versions/client.jar", servedJar);
        site.answer("/files/libraries/lib.jar", library);
        site.answer("/files/options.txt", options);
        site.answer("/manifest.json", "{\"server_id\": \"velunia\", \"main_jar\": \"client.jar\", \"files\": ["
            + entry("versions/client.jar", listedJar) + ", " + entry("libraries/lib.jar", library) + ", "
            + entry("options.txt", options) + "]}");
    }

    private String entry(String path, byte[] content) throws Exception {
        // Lower-case hex, the same form UpdateManager.sha1 produces.
        String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(content));
        return "{\"path\": \"" + path + "\", \"url\": \"" + site.url("/files/" + path) + "\", \"sha1\": \"" + sha1
            + "\", \"size\": " + content.length + "}";
    }

    private byte[] gameJar() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The jar stream is closed at the end of the try, which finishes the archive before its
        // bytes are read.
        try (JarOutputStream jar = new JarOutputStream(bytes);
             InputStream mainClass = getClass().getResourceAsStream("/" + MAIN_CLASS)) {
            jar.putNextEntry(new JarEntry(MAIN_CLASS));
            mainClass.transferTo(jar);
        }
        return bytes.toByteArray();
    }
}
