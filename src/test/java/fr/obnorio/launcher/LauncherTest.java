/*
 * Base of the UI tests. Before each test it empties the launcher folder under the user's home,
 * starts a new TestSite and runs Main.start on the test stage; after each test it closes the
 * windows and stops the site. Its helpers fill the login form, wait for asynchronous results and
 * read labels by style class.
 */
package fr.obnorio.launcher;

import fr.obnorio.launcher.core.SettingsManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationTest;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the launcher as its start class does, with an empty launcher folder and a local site.
 */
abstract class LauncherTest extends ApplicationTest {

    protected TestSite site;
    protected Main main;
    protected Stage stage;

    @Override
    public void start(Stage stage) throws IOException {
        Path folder = SettingsManager.launcherFolder();
        if (Files.exists(folder)) {
            try (Stream<Path> files = Files.walk(folder)) {
                // Reverse order deletes children before their folders, since a folder can only be
                // deleted once it is empty.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        site = new TestSite();
        this.stage = stage;
        main = new Main();
        main.start(stage);
    }

    @AfterEach
    void closeWindowsAndSite() throws Exception {
        FxToolkit.cleanupStages();
        site.server.shutdown();
    }

    void openLogin(String serverId) {
        // Screen changes must run on the JavaFX thread, which interact provides.
        interact(() -> main.showLogin(site.profile(serverId)));
    }

    /**
     * Fills the login form of the screen shown and clicks "Se connecter".
     */
    void login(String pseudo, String password) {
        interact(() -> {
            lookup(".login-field").nth(0).queryAs(TextField.class).setText(pseudo);
            lookup(".login-field").nth(1).queryAs(TextField.class).setText(password);
        });
        clickOn("Se connecter");
    }

    void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls the condition for up to 15 seconds, then lets pending UI events run so the
        // assertions that follow see the updated screen.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    boolean shows(String text) {
        // A lookup can still find nodes of a screen that was swapped out; a node counts only when
        // it is visible and attached to a scene.
        return lookup(text).tryQuery().filter(node -> node.isVisible() && node.getScene() != null).isPresent();
    }

    String text(String styleClass) {
        // Throws when no Label carries that style class.
        return lookup(styleClass).queryAs(Label.class).getText();
    }
}
