/*
 * Builds one window and moves between screens by swapping the scene root: the server list leads to
 * a server's login screen, a successful login builds that server's dashboard, and the dashboard
 * opens either the settings or the update-and-play screen. Each screen receives its next steps as
 * callbacks. The settings and update screens return to the dashboard instance kept in a field
 * rather than building a new one.
 */
package fr.obnorio.launcher;

import com.azuriom.azauth.model.User;

import fr.obnorio.launcher.model.ServerProfile;
import fr.obnorio.launcher.ui.DashboardScreen;
import fr.obnorio.launcher.ui.LoginScreen;
import fr.obnorio.launcher.ui.ServerSelectScreen;
import fr.obnorio.launcher.ui.SettingsScreen;
import fr.obnorio.launcher.ui.UpdateProgressScreen;
import fr.obnorio.launcher.ui.WindowResizeHelper;

import javafx.application.Application;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/**
 * Starts the launcher: one window whose content is replaced by each screen in turn.
 */
public class Main extends Application {

    /**
     * Set in start; every show method needs start to have run first.
     */
    private Stage stage;
    private Scene scene;
    /**
     * The dashboard last built, shown again when the settings or the game hand back to it.
     */
    private Parent dashboard;

    public static void main(String[] args) {
        launch(args);
    }

    @Override
    public void start(Stage stage) {
        this.stage = stage;
        // A Scene needs a root, so an empty Pane fills it until showServerSelect replaces it
        // before the window is shown.
        scene = new Scene(new Pane(), 960, 600);
        // The stylesheet is on the scene, not on a root, so it still applies to every root swapped
        // in later.
        scene.getStylesheets().add(Main.class.getResource("/styles/main.css").toExternalForm());

        stage.setTitle("Obnorio Launcher");
        stage.setMinWidth(800);
        stage.setMinHeight(500);
        stage.setScene(scene);
        WindowResizeHelper.makeResizable(stage, scene);

        showServerSelect();
        stage.show();
    }

    void showServerSelect() {
        scene.setRoot(new ServerSelectScreen(this::showLogin).build());
    }

    void showLogin(ServerProfile profile) {
        // setAll replaces the icon list instead of adding to it, so the window keeps a single
        // icon, that of the last server chosen.
        stage.getIcons().setAll(new Image(Main.class.getResourceAsStream(profile.getIconPath())));
        scene.setRoot(new LoginScreen(profile, user -> showDashboard(profile, user), this::showServerSelect).build());
    }

    private void showDashboard(ServerProfile profile, User user) {
        // The dashboard is stored before it is shown, so the settings and update screens can hand
        // back this same node through showLastDashboard.
        dashboard = new DashboardScreen(profile, user, this::showServerSelect,
            () -> scene.setRoot(new SettingsScreen(this::showLastDashboard).build()),
            () -> scene.setRoot(new UpdateProgressScreen(profile, user, this::showLastDashboard, message -> {
                // On an update or launch error the dashboard comes back first, then an alert owned
                // by the window shows only the message, with no header.
                showLastDashboard();
                Alert alert = new Alert(Alert.AlertType.ERROR, message);
                alert.initOwner(stage);
                alert.setHeaderText(null);
                alert.show();
            }).build())).build();
        showLastDashboard();
    }

    private void showLastDashboard() {
        scene.setRoot(dashboard);
    }
}
