/*
 * Shows the launcher settings page: RAM amount, fullscreen launch and closing the launcher after
 * the game starts. Settings are loaded once in the constructor, and all three sections edit that
 * same object. Each control's handler updates the object and passes the whole object to
 * SettingsManager.save straight away, so there is no separate save step. The control fields stay
 * null until build has run.
 */
package fr.obnorio.launcher.ui;

import fr.obnorio.launcher.core.SettingsManager;
import fr.obnorio.launcher.model.LauncherSettings;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class SettingsScreen {

  private final Runnable onBack;
  /**
   * The single in-memory copy edited by every handler; it is loaded only in the constructor, so
   * changes made elsewhere are not picked up while this screen exists.
   */
  private LauncherSettings settings;

  private Slider ramSlider;
  private Label ramValueLabel;
  private ToggleButton fullscreenToggle;
  private ToggleButton closeAfterLaunchToggle;

  public SettingsScreen(Runnable onBack) {
    this.onBack = onBack;
    this.settings = SettingsManager.load();
  }

  public Parent build() {
    Button backButton = new Button("← Retour");
    backButton.getStyleClass().add("back-button");
    backButton.setOnAction(e -> onBack.run());

    Label title = new Label("Paramètres");
    title.getStyleClass().add("settings-title");

    HBox topBar = new HBox(backButton);
    topBar.setPadding(new Insets(16));

    VBox ramSection = buildRamSection();
    VBox fullscreenSection = buildFullscreenSection();
    VBox closeAfterLaunchSection = buildCloseAfterLaunchSection();

    VBox content = new VBox(24, title, ramSection, fullscreenSection, closeAfterLaunchSection);
    content.setMaxWidth(420);
    content.setPadding(new Insets(20));

    VBox centerWrapper = new VBox(content);
    centerWrapper.setAlignment(Pos.TOP_CENTER);
    centerWrapper.setPadding(new Insets(20, 0, 0, 0));

    VBox root = new VBox(topBar, centerWrapper);
    root.getStyleClass().add("settings-root");
    root.setPrefSize(960, 600);

    return root;
  }

  private VBox buildRamSection() {
    Label label = new Label("Mémoire allouée (RAM)");
    label.getStyleClass().add("settings-label");

    // The range is 1 to 32 GB with a major tick every GB and no minor ticks, so snapping leaves
    // only whole-GB positions.
    ramSlider = new Slider(1, 32, settings.getRamGb());
    ramSlider.setMajorTickUnit(1);
    ramSlider.setMinorTickCount(0);
    ramSlider.setSnapToTicks(true);
    ramSlider.setShowTickMarks(true);
    ramSlider.getStyleClass().add("ram-slider");

    ramValueLabel = new Label(settings.getRamGb() + " Go");
    ramValueLabel.getStyleClass().add("settings-value");

    // Fires on every value change and saves each time; rounding keeps the label and the stored
    // value whole, e.g. a value of 7.6 becomes 8, shown as "8 Go" and stored as 8.
    ramSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
      int rounded = Math.round(newVal.floatValue());
      ramValueLabel.setText(rounded + " Go");
      settings.setRamGb(rounded);
      SettingsManager.save(settings);
    });

    HBox row = new HBox(12, ramSlider, ramValueLabel);
    row.setAlignment(Pos.CENTER_LEFT);

    VBox section = new VBox(8, label, row);
    section.getStyleClass().add("settings-section");
    return section;
  }

  private VBox buildFullscreenSection() {
    Label label = new Label("Lancer Minecraft en plein écran");
    label.getStyleClass().add("settings-label");

    // Text, selection and style class all come from the stored flag, so the button opens in a
    // state that matches the settings.
    fullscreenToggle = new ToggleButton(settings.isFullscreen() ? "Activé" : "Désactivé");
    fullscreenToggle.setSelected(settings.isFullscreen());
    fullscreenToggle.getStyleClass().add("settings-toggle");
    updateToggleStyle(fullscreenToggle, settings.isFullscreen());

    // The action event fires after the selection has flipped, so isSelected already holds the new
    // value to display and save.
    fullscreenToggle.setOnAction(e -> {
      boolean enabled = fullscreenToggle.isSelected();
      fullscreenToggle.setText(enabled ? "Activé" : "Désactivé");
      updateToggleStyle(fullscreenToggle, enabled);
      settings.setFullscreen(enabled);
      SettingsManager.save(settings);
    });

    VBox section = new VBox(8, label, fullscreenToggle);
    section.getStyleClass().add("settings-section");
    return section;
  }

  private VBox buildCloseAfterLaunchSection() {
    Label label = new Label("Fermer le launcher après le lancement du jeu");
    label.getStyleClass().add("settings-label");

    closeAfterLaunchToggle = new ToggleButton(settings.isCloseAfterLaunch() ? "Activé" : "Désactivé");
    closeAfterLaunchToggle.setSelected(settings.isCloseAfterLaunch());
    closeAfterLaunchToggle.getStyleClass().add("settings-toggle");
    updateToggleStyle(closeAfterLaunchToggle, settings.isCloseAfterLaunch());

    // Same flow as the fullscreen toggle: read the new selection, update text and style, then save
    // the whole settings object.
    closeAfterLaunchToggle.setOnAction(e -> {
      boolean enabled = closeAfterLaunchToggle.isSelected();
      closeAfterLaunchToggle.setText(enabled ? "Activé" : "Désactivé");
      updateToggleStyle(closeAfterLaunchToggle, enabled);
      settings.setCloseAfterLaunch(enabled);
      SettingsManager.save(settings);
    });

    VBox section = new VBox(8, label, closeAfterLaunchToggle);
    section.getStyleClass().add("settings-section");
    return section;
  }

  /**
   * Keeps exactly one of the on/off classes next to the base settings-toggle class; the contains
   * check is needed because the style class list accepts duplicates and remove drops only one
   * occurrence.
   */
  private void updateToggleStyle(ToggleButton toggle, boolean active) {
    if (active) {
      toggle.getStyleClass().remove("settings-toggle-off");
      if (!toggle.getStyleClass().contains("settings-toggle-on")) {
        toggle.getStyleClass().add("settings-toggle-on");
      }
    } else {
      toggle.getStyleClass().remove("settings-toggle-on");
      if (!toggle.getStyleClass().contains("settings-toggle-off")) {
        toggle.getStyleClass().add("settings-toggle-off");
      }
    }
  }
}
