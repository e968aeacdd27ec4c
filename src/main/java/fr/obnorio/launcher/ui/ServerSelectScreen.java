/*
 * Builds the server chooser: one card per profile from ServerRegistry, placed in a single centred
 * row. Each card glows in its accent colour on hover and passes its profile to onServerChosen when
 * clicked. Maintenance status is fetched per card on its own thread and only reveals a badge.
 */
package fr.obnorio.launcher.ui;

import fr.obnorio.launcher.core.MaintenanceManager;
import fr.obnorio.launcher.model.ServerProfile;
import fr.obnorio.launcher.model.ServerRegistry;

import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Label;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

public class ServerSelectScreen {

  private final Consumer<ServerProfile> onServerChosen;

  public ServerSelectScreen(Consumer<ServerProfile> onServerChosen) {
    this.onServerChosen = onServerChosen;
  }

  public Parent build() {
    Label title = new Label("Choisis ton serveur");
    title.getStyleClass().add("select-title");

    HBox logosRow = new HBox(40);
    logosRow.setAlignment(Pos.CENTER);

    // Card order follows the order returned by ServerRegistry.all().
    for (ServerProfile profile : ServerRegistry.all()) {
      logosRow.getChildren().add(buildServerCard(profile));
    }

    VBox root = new VBox(40, title, logosRow);
    root.setAlignment(Pos.CENTER);
    root.getStyleClass().add("select-root");
    root.setPrefSize(960, 600);

    return root;
  }

  private VBox buildServerCard(ServerProfile profile) {
    ImageView logo = new ImageView(
        new Image(getClass().getResourceAsStream(profile.getLogoPath())));
    logo.setFitWidth(180);
    logo.setFitHeight(180);
    logo.setPreserveRatio(true);

    DropShadow glow = new DropShadow();
    glow.setColor(Color.web(profile.getAccentColorHex()));
    // Radius 0 hides the shadow until hover; the exit handler resets only the radius, so the
    // spread stays at 0.3 for the next hover.
    glow.setRadius(0);

    StackPane logoWrapper = new StackPane(logo);
    logoWrapper.getStyleClass().add("server-logo-wrapper");
    logoWrapper.setEffect(glow);

    Label name = new Label(profile.getDisplayName());
    name.getStyleClass().add("server-name");

    Label maintenanceBadge = new Label("EN MAINTENANCE");
    maintenanceBadge.getStyleClass().add("maintenance-badge");
    maintenanceBadge.setVisible(false);
    // While invisible and unmanaged, the badge takes no layout space, so the card keeps its height
    // until the check reports maintenance.
    maintenanceBadge.setManaged(false);

    VBox card = new VBox(16, logoWrapper, name, maintenanceBadge);
    card.setAlignment(Pos.CENTER);
    card.setPadding(new Insets(20));
    card.getStyleClass().add("server-card");

    card.setOnMouseEntered(e -> {
      glow.setRadius(30);
      glow.setSpread(0.3);
    });
    card.setOnMouseExited(e -> glow.setRadius(0));
    // The click is accepted even for a server in maintenance; the block is applied in LoginScreen
    // after authentication.
    card.setOnMouseClicked(e -> onServerChosen.accept(profile));

    // The check runs off the FX thread, one thread per card, and the badge change goes back
    // through runLater because scene nodes may only be changed on the FX thread.
    new Thread(() -> {
      if (MaintenanceManager.isInMaintenance(profile.getId())) {
        Platform.runLater(() -> {
          maintenanceBadge.setVisible(true);
          maintenanceBadge.setManaged(true);
        });
      }
    }).start();

    return card;
  }
}
