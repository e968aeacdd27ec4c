/*
 * Shows a logo, a status line and a progress bar, then runs the client update and the game launch
 * one after the other on background threads. Each step reports a message and a 0–1 ratio, and
 * every report is posted to the JavaFX thread before it touches the controls. When the update
 * succeeds, its manifest supplies the main jar and its SHA-1 to the launch step. Failures in
 * either step go to the error callback as one text. After a successful launch the
 * close-after-launch setting decides whether the whole application ends or control returns to the
 * dashboard.
 */
package fr.obnorio.launcher.ui;

import com.azuriom.azauth.model.User;

import fr.obnorio.launcher.core.GameLauncher;
import fr.obnorio.launcher.core.SettingsManager;
import fr.obnorio.launcher.core.UpdateManager;
import fr.obnorio.launcher.model.ClientManifest;
import fr.obnorio.launcher.model.ServerProfile;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class UpdateProgressScreen {

    private final ServerProfile profile;
    private final User user;
    private final Runnable onBackToDashboard;
    private final Consumer<String> onError;

    /**
     * Assigned only in build() and later written by progress callbacks, so they must exist before
     * any background step starts.
     */
    private Label statusLabel;
    private Label percentLabel;
    private ProgressBar progressBar;

    public UpdateProgressScreen(ServerProfile profile, User user,
                                Runnable onBackToDashboard,
                                Consumer<String> onError) {
        this.profile = profile;
        this.user = user;
        this.onBackToDashboard = onBackToDashboard;
        this.onError = onError;
    }

    public Parent build() {
        ImageView logo = new ImageView(new Image(getClass().getResourceAsStream(profile.getLogoPath())));
        logo.setFitWidth(180);
        logo.setFitHeight(180);
        logo.setPreserveRatio(true);

        statusLabel = new Label("Préparation...");
        statusLabel.getStyleClass().add("update-status-label");

        progressBar = new ProgressBar(0.0);
        progressBar.getStyleClass().add("update-progress-bar");
        progressBar.setPrefWidth(400);

        percentLabel = new Label("0%");
        percentLabel.getStyleClass().add("update-percent-label");

        HBox progressRow = new HBox(10, progressBar, percentLabel);
        progressRow.setAlignment(Pos.CENTER);

        VBox content = new VBox(20, logo, statusLabel, progressRow);
        content.setAlignment(Pos.CENTER);
        content.setPadding(new Insets(40));

        VBox root = new VBox(content);
        root.setAlignment(Pos.CENTER);
        root.getStyleClass().add("update-root");
        root.setStyle("-fx-background-color: derive(" + profile.getAccentColorHex() + ", -88%);");

        // Started only after the three controls are assigned, because the update's progress
        // callbacks write to them at once.
        startUpdateAndLaunch();
        return root;
    }

    private void startUpdateAndLaunch() {
        Task<ClientManifest> updateTask = new Task<>() {
            @Override
            protected ClientManifest call() throws Exception {
                // The update step reports from the worker thread, so each report is wrapped in
                // runLater; a ratio of 0.456 shows as "46%".
                return new UpdateManager(profile).update((msg, ratio) ->
                        Platform.runLater(() -> {
                            statusLabel.setText(msg);
                            progressBar.setProgress(ratio);
                            percentLabel.setText(Math.round(ratio * 100) + "%");
                        })
                );
            }
        };

        updateTask.setOnSucceeded(e -> {
            ClientManifest manifest = updateTask.getValue();
            Platform.runLater(() -> statusLabel.setText("Lancement du jeu..."));
            // Starts a second background task, so the game launch does not begin until the update
            // has produced a manifest.
            launchGame(manifest.getMainJar(), manifest.getMainJarSha1());
        });

        updateTask.setOnFailed(e ->
                Platform.runLater(() -> {
                    Throwable ex = updateTask.getException();
                    // A failure with no exception attached still produces a message, using the
                    // "inconnue" fallback.
                    onError.accept("Erreur lors de la mise à jour : " + (ex != null ? ex.getMessage() : "inconnue"));
                })
        );

        new Thread(updateTask).start();
    }

    private void launchGame(String mainJar, String expectedSha1) {
        Task<Void> launchTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // The expected SHA-1 from the manifest goes to the launcher; a SecurityException
                // raised there is reported without a prefix.
                Process process = GameLauncher.launch(profile, user, mainJar, expectedSha1,
                        (msg, ratio) -> Platform.runLater(() -> {
                            statusLabel.setText(msg);
                            progressBar.setProgress(ratio);
                            percentLabel.setText(Math.round(ratio * 100) + "%");
                        }));

                // On n'attend la fin du jeu que si l'option n'est PAS activée
                if (!SettingsManager.load().isCloseAfterLaunch()) {
                    // Blocking here keeps the task running, so its success handler, and thus the
                    // return to the dashboard, fires only when the game process ends.
                    process.waitFor();
                }
                return null;
            }
        };
        launchTask.setOnSucceeded(e -> Platform.runLater(this::handlePostLaunch));
        launchTask.setOnFailed(e -> Platform.runLater(() -> {
            Throwable ex = launchTask.getException();
            // Security failures keep their own message; every other failure gets a generic prefix.
            if (ex instanceof SecurityException) {
                onError.accept(ex.getMessage());
            } else {
                onError.accept("Impossible de lancer le jeu : " + (ex != null ? ex.getMessage() : "erreur inconnue"));
            }
        }));
        new Thread(launchTask).start();
    }

    // Appelé après le lancement, ou à la fermeture du jeu si le launcher reste ouvert.
    private void handlePostLaunch() {
        // Settings are read again here rather than reused from the launch task.
        if (SettingsManager.load().isCloseAfterLaunch()) {
            // On ferme définitivement le launcher.
            Platform.exit();
            // Platform.exit alone stops only JavaFX; System.exit also ends the JVM with any
            // threads still running.
            System.exit(0);
        } else {
            // Comportement normal : le launcher revient à l'accueil.
            onBackToDashboard.run();
        }
    }
}
