/*
 * Tests moving between screens: the server cards and their maintenance badges, the dashboard with
 * its player info and news, the settings screen and its saved values, the register link and window
 * edge resizing. Each test starts from the server list shown by Main.start and answers the site
 * requests it needs.
 */
package fr.obnorio.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class NavigationTest extends LauncherTest {

    @Test
    void startShowsACardPerServerAndACardOpensItsLoginScreen() {
        List<String> names = lookup(".server-name").queryAllAs(Label.class).stream().map(Label::getText).toList();
        // Cards appear in this order.
        assertEquals(List.of("Velunia", "Okarya"), names);

        clickOn("Okarya");
        assertTrue(shows("Connexion Okarya"));
        // Opening a server's login sets one window icon.
        assertEquals(1, stage.getIcons().size());

        clickOn("← Retour");
        assertTrue(shows("Choisis ton serveur"));
    }

    @Test
    void maintenanceBadgeShowsOnTheCardOfTheServerInMaintenanceOnly() throws Exception {
        site.answer("/maintenance.json", "{\"servers\": {\"okarya\": {\"maintenance\": true}}}");
        // Clearing the recorded requests makes the count below include only fetches made after the
        // list is rebuilt.
        site.requests.clear();
        interact(main::showServerSelect);

        // Waits for two maintenance fetches, as many as there are cards, so both badges have been
        // decided.
        waitUntil(() -> badgeOf("Okarya").isVisible() && site.count("/maintenance.json") == 2);
        // A short pause lets the other card's answer be applied before checking its badge stays
        // hidden.
        Thread.sleep(300);
        assertFalse(badgeOf("Velunia").isVisible());
    }

    @Test
    void dashboardShowsThePlayerAndTheNewsAndLeadsToSettingsAndBack() throws Exception {
        site.account("secret", null);
        // The second post has only a title, so a post with missing fields must still render as a
        // card.
        site.answer("/api/posts", "[{\"title\": \"Ouverture\", \"description\": \"Le serveur ouvre.\","
            + " \"content\": \"<p>Bienvenue<br>à tous</p>\", \"author\": {\"name\": \"Admin\"},"
            + " \"published_at\": \"2026-12-01T10:00:00Z\"}, {\"title\": \"Tournoi\"}]");
        openLogin("velunia");
        login("Steve", "secret");

        waitUntil(() -> lookup(".news-card").queryAll().size() == 2);
        assertEquals("Steve", text(".skin-username-label"));
        // The amount comes from the site's account answer.
        assertEquals("150 points", text(".dashboard-money"));

        clickOn("Ouverture");
        // HTML in the post content is flattened: a line break tag becomes a newline and the other
        // tags are dropped.
        assertEquals("Bienvenue\nà tous", text(".news-detail-content"));
        assertEquals("Par Admin  •  2026-12-01", text(".news-detail-meta"));
        clickOn("Fermer");
        // Closing the detail leaves only the main window showing.
        assertEquals(1, listWindows().stream().filter(window -> window.isShowing()).count());

        Parent dashboard = stage.getScene().getRoot();
        clickOn("⚙");
        assertTrue(shows("Paramètres"));
        clickOn("← Retour");
        // Going back restores the very same dashboard node, not a rebuilt one.
        assertSame(dashboard, stage.getScene().getRoot());

        clickOn("Changer de serveur");
        assertTrue(shows("Choisis ton serveur"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
        "{\"data\": []}|Aucune actualité pour le moment.",
        "{\"data\": {}}|Impossible de charger les actualités."})
    void newsThatAreMissingOrUnreadableSaySo(String posts, String message) throws Exception {
        site.account("secret", null);
        site.answer("/api/posts", posts);
        openLogin("velunia");
        login("Steve", "secret");

        waitUntil(() -> shows(message));
    }

    @Test
    void settingsAreSavedAtOnceAndShownAgainByTheNextSettingsScreen() throws Exception {
        site.account("secret", null);
        openLogin("velunia");
        login("Steve", "secret");
        waitUntil(() -> shows("⚙"));
        clickOn("⚙");

        // Defaults: 2 GB, the first toggle off and the second on.
        assertEquals(2, lookup(".ram-slider").queryAs(Slider.class).getValue());
        assertEquals("Désactivé", toggle(0).getText());
        assertEquals("Activé", toggle(1).getText());

        // 5.6 is set, and the screen rounds it, so after reopening it shows "6 Go" and a slider
        // value of 6.
        interact(() -> lookup(".ram-slider").queryAs(Slider.class).setValue(5.6));
        clickOn(toggle(0));
        clickOn(toggle(1));
        clickOn("← Retour");
        clickOn("⚙");

        assertEquals("6 Go", text(".settings-value"));
        assertEquals(6, lookup(".ram-slider").queryAs(Slider.class).getValue());
        assertEquals("Activé", toggle(0).getText());
        assertEquals("Désactivé", toggle(1).getText());
    }

    @Test
    void registerNamesTheSiteWhereNoBrowserCanBeOpened() {
        openLogin("velunia");
        clickOn("S'inscrire");

        // With no browser available in the tests, the screen writes the site's base address into
        // the error label instead.
        assertTrue(text(".login-error").endsWith(site.profile("velunia").getAzuriomBaseUrl()));
    }

    @Test
    void draggingAnEdgeResizesTheWindow() {
        double y = stage.getY() + stage.getHeight() / 2;
        double width = stage.getWidth();
        // Starting 2 pixels inside the right edge and dragging 100 pixels right widens the window
        // by 100, within 1 pixel.
        drag(stage.getX() + width - 2, y).moveBy(100, 0).drop();
        assertEquals(width + 100, stage.getWidth(), 1);

        double right = stage.getX() + stage.getWidth();
        // Dragging the left edge 50 pixels left widens it to the original width plus 150 while the
        // right edge stays where it was.
        drag(stage.getX() + 2, y).moveBy(-50, 0).drop();
        assertEquals(width + 150, stage.getWidth(), 1);
        assertEquals(right, stage.getX() + stage.getWidth(), 1);
    }

    private Node badgeOf(String server) {
        // The card is the one whose subtree contains the server's name.
        Node card = lookup(".server-card").match(node -> from(node).lookup(server).tryQuery().isPresent()).query();
        return from(card).lookup(".maintenance-badge").query();
    }

    private ToggleButton toggle(int index) {
        return lookup(".settings-toggle").nth(index).queryAs(ToggleButton.class);
    }
}
