package fr.obnorio.launcher.ui;

import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

/**
 * Small modal dialog asking for the 2FA code from the user.
 * Shown when AuthClient.login's 2FA callback is triggered.
 */
public class TwoFactorDialog {

  private final String accentColorHex;

  public TwoFactorDialog(String accentColorHex) {
    this.accentColorHex = accentColorHex;
  }

  /**
   * Blocking call: shows the dialog and returns the entered code, or null if
   * cancelled. Must be called from a background thread: the dialog is built
   * on the FX thread and this method waits until the user responds.
   */
  public String askCode() {
    // Carries the code from the FX thread back to the calling thread.
    CompletableFuture<String> result = new CompletableFuture<>();

    // Stages must be created and shown on the FX thread.
    Platform.runLater(() -> {
      Stage stage = new Stage();
      // Blocks input to the launcher's other windows until the dialog closes.
      stage.initModality(Modality.APPLICATION_MODAL);
      stage.initStyle(StageStyle.UNDECORATED);
      stage.setResizable(false);

      Label title = new Label("Authentification 2FA");
      title.setStyle("-fx-font-size: 16px; -fx-font-weight: bold; -fx-text-fill: #f0f0f5;");

      Label subtitle = new Label("Entre le code reçu par email ou ton app d'authentification.");
      subtitle.setStyle("-fx-font-size: 12px; -fx-text-fill: #a0a0b0;");
      subtitle.setWrapText(true);

      TextField codeField = new TextField();
      codeField.setPromptText("Code à 6 chiffres");
      codeField.setStyle(
          "-fx-background-color: #2a2a33; -fx-text-fill: #f0f0f5; " +
              "-fx-prompt-text-fill: #777788; -fx-background-radius: 8; " +
              "-fx-padding: 10 14; -fx-font-size: 14px; " +
              "-fx-border-color: " + accentColorHex + "; -fx-border-radius: 8;");

      Button confirmButton = new Button("Valider");
      confirmButton.setStyle(
          "-fx-background-color: " + accentColorHex + "; -fx-text-fill: white; " +
              "-fx-font-weight: bold; -fx-background-radius: 8; -fx-padding: 8 24; " +
              "-fx-cursor: hand;");

      Button cancelButton = new Button("Annuler");
      cancelButton.setStyle(
          "-fx-background-color: #2a2a33; -fx-text-fill: #d0d0da; " +
              "-fx-background-radius: 8; -fx-padding: 8 24; -fx-cursor: hand;");

      confirmButton.setOnAction(e -> {
        // The trimmed code may be empty; LoginScreen treats an empty code like a cancel.
        result.complete(codeField.getText().trim());
        stage.close();
      });

      cancelButton.setOnAction(e -> {
        result.complete(null);
        stage.close();
      });

      // Pressing Enter submits
      codeField.setOnAction(e -> confirmButton.fire());

      HBox buttonRow = new HBox(10, confirmButton, cancelButton);
      buttonRow.setAlignment(Pos.CENTER);

      VBox root = new VBox(14, title, subtitle, codeField, buttonRow);
      root.setAlignment(Pos.CENTER);
      root.setPadding(new Insets(24));
      root.setStyle(
          "-fx-background-color: #1a1a1f; -fx-background-radius: 12; " +
              "-fx-border-color: " + accentColorHex + "; -fx-border-radius: 12; " +
              "-fx-border-width: 2;");

      Scene scene = new Scene(root, 360, 220);
      scene.setFill(Color.TRANSPARENT);
      stage.setScene(scene);

      // If the window is closed without a button, treat it as a cancel
      stage.setOnCloseRequest(e -> {
        // Skipped when a button already completed the future, so that button's result is kept.
        if (!result.isDone()) {
          result.complete(null);
        }
      });

      // Allowed inside runLater; the nested wait keeps this runnable open until the dialog closes.
      stage.showAndWait();
    });

    try {
      // On the FX thread this would wait forever, since the runnable above could never run.
      return result.get();
    } catch (Exception e) {
      return null;
    }
  }
}
