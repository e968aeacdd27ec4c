/*
 * Tests the login screen against the local site: an empty field, wrong and right passwords, an
 * unreachable site, the two-factor dialog, remember-me storage per server, and maintenance gating.
 * Each test opens a server's login screen, fills the form and waits for the message or dashboard
 * element that shows the outcome.
 */
package fr.obnorio.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.obnorio.launcher.core.SettingsManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

class LoginTest extends LauncherTest {

    @Test
    void loginOpensTheDashboardOrSaysWhyNot() throws Exception {
        // An account whose password is "secret", with no two-factor code.
        site.account("secret", null);
        openLogin("velunia");

        login("Steve", "");
        assertEquals("Renseigne ton pseudo et ton mot de passe.", text(".login-error"));
        // An empty password is refused before any request, so the site receives no authentication
        // call.
        assertEquals(0, site.count("/api/auth/authenticate"));

        login("Steve", "wrong");
        waitUntil(() -> shows("Identifiants invalides."));

        login("Steve", "secret");
        waitUntil(() -> shows(".play-button"));
        assertEquals("Steve", text(".skin-username-label"));
    }

    @Test
    void unreachableSiteSaysSo() throws Exception {
        openLogin("velunia");
        // Stopping the site after the screen is open makes the login request fail to connect.
        site.server.shutdown();

        login("Steve", "secret");
        waitUntil(() -> shows("Connexion impossible. Vérifie ta connexion internet."));
    }

    @Test
    void twoFactorCodeIsAskedAndSentWithTheLoginOrTheLoginIsCancelled() throws Exception {
        site.account("secret", "123456");
        openLogin("velunia");

        login("Steve", "secret");
        waitUntil(() -> shows("Authentification 2FA"));
        clickOn("Annuler");
        // Cancelling the code dialog returns to the login screen with an error and no dashboard.
        waitUntil(() -> shows(".login-error"));
        assertFalse(shows(".play-button"));

        login("Steve", "secret");
        waitUntil(() -> shows("Authentification 2FA"));
        clickOn(lookup(node -> node instanceof TextField field && "Code à 6 chiffres".equals(field.getPromptText()))
            .queryAs(TextField.class)).write("123456");
        clickOn("Valider");
        waitUntil(() -> shows(".play-button"));
    }

    @Test
    void rememberMeFillsInTheNextLoginOfThatServerForSevenDays() throws Exception {
        site.account("secret", null);
        openLogin("velunia");
        clickOn(".remember-me-checkbox");
        login("Steve", "secret");
        waitUntil(() -> shows(".play-button"));

        // Reopening the same server shows both saved fields and a ticked box.
        openLogin("velunia");
        assertEquals("Steve", lookup(".login-field").nth(0).queryAs(TextField.class).getText());
        assertEquals("secret", lookup(".login-field").nth(1).queryAs(TextField.class).getText());
        assertTrue(lookup(".remember-me-checkbox").queryAs(CheckBox.class).isSelected());

        // Saved credentials live in each server's own folder, so another server starts empty.
        openLogin("okarya");
        assertEquals("", lookup(".login-field").nth(0).queryAs(TextField.class).getText());

        openLogin("velunia");
        // Unticking the box and logging in again deletes the saved pair.
        clickOn(".remember-me-checkbox");
        clickOn("Se connecter");
        waitUntil(() -> shows(".play-button"));
        openLogin("velunia");
        assertEquals("", lookup(".login-field").nth(0).queryAs(TextField.class).getText());

        // Writes the file directly with a savedAt eight days back; because 8 days is more than the
        // 7 kept, load deletes it and the form stays empty.
        long eightDaysAgo = System.currentTimeMillis() - Duration.ofDays(8).toMillis();
        Path saved = SettingsManager.launcherFolder().resolve("velunia").resolve("credentials.json");
        Files.writeString(saved, "{\"username\": \"Steve\", \"password\": \"secret\", \"savedAt\": " + eightDaysAgo + "}");
        openLogin("velunia");
        assertEquals("", lookup(".login-field").nth(0).queryAs(TextField.class).getText());
    }

    @Test
    void serverInMaintenanceLetsInOnlyItsAllowedUsers() throws Exception {
        site.account("secret", null);
        site.answer("/maintenance.json", "{\"servers\": {\"velunia\": {\"maintenance\": true,"
            + " \"message\": \"Maintenance jusqu'à 18h.\", \"allowed_users\": [\"Admin\"]}}}");
        openLogin("velunia");

        login("Steve", "secret");
        waitUntil(() -> shows("Maintenance jusqu'à 18h."));
        assertFalse(shows(".play-button"));

        // The allowed list is matched without regard to case: a differently cased form of the
        // listed name still gets through.
        login("aDMIN", "secret");
        waitUntil(() -> shows(".play-button"));
    }
}
