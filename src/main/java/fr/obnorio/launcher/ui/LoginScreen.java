/*
 * Shows the sign-in form for one server profile and checks the entered name and password against
 * that profile's Azuriom site on a background thread. When the client asks for a second factor, it
 * gets the code from TwoFactorDialog. build must run before the other methods, because it creates
 * the widget fields they all use. After a successful login the maintenance check can still refuse
 * entry. Otherwise the remember-me choice saves or clears the stored credentials, and the user is
 * passed to onLoginSuccess.
 */
package fr.obnorio.launcher.ui;

import com.azuriom.azauth.AuthClient;
import com.azuriom.azauth.exception.AuthException;
import com.azuriom.azauth.model.User;

import fr.obnorio.launcher.core.CredentialsManager;
import fr.obnorio.launcher.core.MaintenanceManager;
import fr.obnorio.launcher.model.ServerProfile;

import java.awt.Desktop;
import java.net.URI;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class LoginScreen {

  private final ServerProfile profile;
  /**
   * Receives the authenticated user only after the maintenance check has passed and the
   * credentials have been saved or cleared.
   */
  private final Consumer<User> onLoginSuccess;
  private final Runnable onBack;

  private TextField usernameField;
  private PasswordField passwordField;
  private CheckBox rememberMeCheckbox;
  private Label errorLabel;
  private Button loginButton;
  private ProgressIndicator loadingSpinner;

  public LoginScreen(ServerProfile profile, Consumer<User> onLoginSuccess, Runnable onBack) {
    this.profile = profile;
    this.onLoginSuccess = onLoginSuccess;
    this.onBack = onBack;
  }

  public Parent build() {
    Button backButton = new Button("← Retour");
    backButton.getStyleClass().add("back-button");
    backButton.setOnAction(e -> onBack.run());

    Label title = new Label("Connexion " + profile.getDisplayName());
    title.getStyleClass().add("login-title");

    usernameField = new TextField();
    usernameField.setPromptText("Pseudo");
    usernameField.getStyleClass().add("login-field");

    passwordField = new PasswordField();
    passwordField.setPromptText("Mot de passe");
    passwordField.getStyleClass().add("login-field");

    rememberMeCheckbox = new CheckBox("Se souvenir de moi (7 jours)");
    rememberMeCheckbox.getStyleClass().add("remember-me-checkbox");

    errorLabel = new Label();
    errorLabel.getStyleClass().add("login-error");
    errorLabel.setVisible(false);
    errorLabel.setWrapText(true);

    loadingSpinner = new ProgressIndicator();
    loadingSpinner.setMaxSize(20, 20);
    loadingSpinner.setVisible(false);

    loginButton = new Button("Se connecter");
    loginButton.getStyleClass().add("login-button");
    loginButton.setOnAction(e -> attemptLogin());

    Button registerButton = new Button("S'inscrire");
    registerButton.getStyleClass().add("register-button");
    registerButton.setOnAction(e -> openRegisterPage());

    HBox buttonRow = new HBox(10, loginButton, registerButton, loadingSpinner);
    buttonRow.setAlignment(Pos.CENTER);

    VBox formBox = new VBox(14, usernameField, passwordField, rememberMeCheckbox, errorLabel, buttonRow);
    formBox.setAlignment(Pos.CENTER);
    formBox.setMaxWidth(320);

    VBox content = new VBox(30, title, formBox);
    content.setAlignment(Pos.CENTER);

    HBox topBar = new HBox(backButton);
    topBar.setPadding(new Insets(16));

    VBox centerWrapper = new VBox(content);
    centerWrapper.setAlignment(Pos.CENTER);
    // 540 leaves 60 of the root's 600-pixel preferred height for the top bar, so the form is
    // centred in the remaining space.
    centerWrapper.setPrefHeight(600 - 60);

    VBox root = new VBox(topBar, centerWrapper);
    root.getStyleClass().add("login-root");
    root.setPrefSize(960, 600);

    // derive with -85% turns the profile's accent colour into a much darker shade, so each server
    // gets its own dark background.
    root.setStyle("-fx-background-color: derive(" + profile.getAccentColorHex() + ", -85%);");

    // Runs only after the fields exist; a saved pair fills both fields and ticks remember-me, so a
    // later login keeps the pair stored.
    prefillSavedCredentials();

    return root;
  }

  private void prefillSavedCredentials() {
    // load returns null when nothing is stored; otherwise index 0 holds the username and index 1
    // the password.
    String[] saved = CredentialsManager.load(profile);
    if (saved != null) {
      usernameField.setText(saved[0]);
      passwordField.setText(saved[1]);
      rememberMeCheckbox.setSelected(true);
    }
  }

  private void attemptLogin() {
    // Only the username is trimmed, and that trimmed name is what gets saved; the password is sent
    // and stored exactly as typed.
    String username = usernameField.getText().trim();
    String password = passwordField.getText();

    if (username.isEmpty() || password.isEmpty()) {
      showError("Renseigne ton pseudo et ton mot de passe.");
      return;
    }

    // Disabling the login button before the task starts stops a second click from launching a
    // parallel login.
    setLoading(true);

    Task<User> loginTask = new Task<>() {
      @Override
      protected User call() throws Exception {
        AuthClient client = new AuthClient(profile.getAzuriomBaseUrl());

        // This supplier runs on the task's worker thread, so askCode can block there while the
        // dialog waits on the FX thread; a null or empty code throws and aborts this login
        // attempt.
        return client.login(username, password, () -> {
          TwoFactorDialog dialog = new TwoFactorDialog(profile.getAccentColorHex());
          String code = dialog.askCode();

          if (code == null || code.isEmpty()) {
            throw new RuntimeException("Authentification 2FA annulée.");
          }

          return code;
        });
      }
    };

    // JavaFX already calls Task handlers on the FX thread; runLater queues the work once more.
    loginTask.setOnSucceeded(e -> Platform.runLater(() -> {
      setLoading(false);
      User user = loginTask.getValue();

      // The check runs after authentication because it needs the account's username; when blocked,
      // credentials are neither saved nor cleared and onLoginSuccess is never called.
      MaintenanceManager.MaintenanceResult maintenance = MaintenanceManager.check(profile.getId(), user.getUsername());
      if (maintenance.blocked) {
        showError(maintenance.message);
        return;
      }

      // The password is stored only while the box is ticked; unticking it removes any pair saved
      // earlier for this profile.
      if (rememberMeCheckbox.isSelected()) {
        CredentialsManager.save(profile, username, password);
      } else {
        CredentialsManager.clear(profile);
      }

      onLoginSuccess.accept(user);
    }));

    loginTask.setOnFailed(e -> Platform.runLater(() -> {
      setLoading(false);
      Throwable ex = loginTask.getException();
      // Messages from an AuthException are shown as given; any other failure gets the generic
      // connection message.
      if (ex instanceof AuthException authEx) {
        showError(authEx.getMessage());
      } else {
        showError("Connexion impossible. Vérifie ta connexion internet.");
      }
    }));

    // A plain thread runs the task so the FX thread stays responsive; both the success and failure
    // handlers end the loading state.
    new Thread(loginTask).start();
  }

  /**
   * Ouvre la page d'inscription du site web dans le navigateur de
   * l'utilisateur.
   */
  private void openRegisterPage() {
    try {
      // Any failure in building or opening the address, including a desktop without browse
      // support, lands in the catch, which shows the base URL instead.
      String registerUrl = profile.getAzuriomBaseUrl() + "/user/register";
      Desktop.getDesktop().browse(new URI(registerUrl));
    } catch (Exception e) {
      showError("Impossible d'ouvrir la page d'inscription. Rends-toi sur " + profile.getAzuriomBaseUrl());
    }
  }

  private void showError(String message) {
    errorLabel.setText(message);
    errorLabel.setVisible(true);
  }

  /**
   * The back and register buttons stay enabled; the error label is hidden only when loading
   * starts, so a message from the previous attempt disappears while the new one runs.
   */
  private void setLoading(boolean loading) {
    loadingSpinner.setVisible(loading);
    loginButton.setDisable(loading);
    usernameField.setDisable(loading);
    passwordField.setDisable(loading);
    rememberMeCheckbox.setDisable(loading);
    if (loading) {
      errorLabel.setVisible(false);
    }
  }
}
