/*
 * Builds the screen shown after login for one server profile and user. The header holds the logo,
 * name, balance and buttons; the left column holds the username, skin and play button; the right
 * column holds a scrolling news list. The skin fetch starts while the left column is built, and
 * build starts the news fetch after the layout exists. Both fetches run OkHttp calls inside JavaFX
 * Tasks on their own threads, and they change the scene only in handlers that run on the FX
 * thread. The three Runnables hand logout, settings and launch back to the caller.
 */
package fr.obnorio.launcher.ui;

import com.azuriom.azauth.model.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import fr.obnorio.launcher.model.ServerProfile;

import java.io.ByteArrayInputStream;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Main dashboard shown after login.
 * Displays the server logo, player skin, news feed from Azuriom, and a Play button.
 */
public class DashboardScreen {

    private final ServerProfile profile;
    private final User user;
    private final Runnable onLogout;
    private final Runnable onOpenSettings;
    private final Runnable onLaunchGame;
    /**
     * One client shared by the skin and news requests.
     */
    private final OkHttpClient http = new OkHttpClient();
    /**
     * Assigned in buildNewsColumn and filled later by the loadNews handlers, so it must exist
     * before any news result arrives.
     */
    private VBox newsContainer;

    public DashboardScreen(ServerProfile profile, User user, Runnable onLogout, Runnable onOpenSettings, Runnable onLaunchGame) {
        this.profile = profile;
        this.user = user;
        this.onLogout = onLogout;
        this.onOpenSettings = onOpenSettings;
        this.onLaunchGame = onLaunchGame;
    }

    public Parent build() {
        BorderPane root = new BorderPane();
        root.getStyleClass().add("dashboard-root");

        // Dark background derived from the server accent color
        root.setStyle("-fx-background-color: derive(" + profile.getAccentColorHex() + ", -88%);");

        root.setTop(buildHeader());
        root.setCenter(buildMainContent());

        // Started last, so newsContainer is already set when the task's handlers add to it.
        loadNews();
        return root;
    }

    private HBox buildHeader() {
        // The leading "/" in the logo path makes the resource lookup start at the classpath root.
        ImageView logo = new ImageView(new Image(getClass().getResourceAsStream(profile.getLogoPath())));
        logo.setFitWidth(40);
        logo.setFitHeight(40);
        logo.setPreserveRatio(true);

        Label serverName = new Label(profile.getDisplayName());
        serverName.getStyleClass().add("dashboard-server-name");

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        // Money label
        Label moneyLabel = new Label(formatMoney(user.getMoney()) + " points");
        moneyLabel.getStyleClass().add("dashboard-money");

        Button settingsButton = new Button("⚙");
        settingsButton.getStyleClass().add("settings-button");
        settingsButton.setOnAction(e -> onOpenSettings.run());

        Button logoutButton = new Button("Changer de serveur");
        logoutButton.getStyleClass().add("logout-button");
        logoutButton.setOnAction(e -> onLogout.run());

        // The spacer takes all free width, which pushes the balance and both buttons to the right
        // edge.
        HBox header = new HBox(12, logo, serverName, spacer, moneyLabel, settingsButton, logoutButton);
        header.setAlignment(Pos.CENTER_LEFT);
        header.setPadding(new Insets(16, 20, 16, 20));
        header.getStyleClass().add("dashboard-header");
        return header;
    }

    private HBox buildMainContent() {
        VBox leftColumn = buildSkinColumn();
        VBox rightColumn = buildNewsColumn();

        // The skin column keeps its preferred 220 width while the news column takes the rest of
        // the row.
        HBox.setHgrow(leftColumn, Priority.NEVER);
        HBox.setHgrow(rightColumn, Priority.ALWAYS);

        HBox content = new HBox(20, leftColumn, rightColumn);
        content.setPadding(new Insets(20));
        return content;
    }

    private VBox buildSkinColumn() {
        // Skin preview with a fixed size
        ImageView skinView = new ImageView();
        skinView.setFitWidth(160);
        skinView.setFitHeight(320);
        skinView.setPreserveRatio(true);
        skinView.getStyleClass().add("skin-image");

        StackPane skinWrapper = new StackPane(skinView);
        // Setting the minimum and preferred size reserves the 160x320 area before the image
        // arrives, because an empty ImageView has no size of its own.
        skinWrapper.setMinSize(160, 320);
        skinWrapper.setPrefSize(160, 320);

        loadSkin(skinView);

        Label usernameLabel = new Label(user.getUsername());
        usernameLabel.getStyleClass().add("skin-username-label");

        Button playButton = new Button("▶ JOUER");
        playButton.getStyleClass().add("play-button");
        playButton.setOnAction(e -> launchGame());
        playButton.setMaxWidth(Double.MAX_VALUE);

        VBox column = new VBox(16, usernameLabel, skinWrapper, playButton);
        column.setAlignment(Pos.TOP_CENTER);
        column.setPadding(new Insets(20));
        column.setPrefWidth(220);
        column.getStyleClass().add("skin-column");
        return column;
    }

    private void loadSkin(ImageView skinView) {
        // For example, a skin URL ending in "/api/skin-api/" and the user "Alex" give
        // ".../api/skin-api/avatars/body/Alex".
        String url = profile.getSkinApiUrl() + "avatars/body/" + user.getUsername();

        Task<byte[]> task = new Task<>() {
            @Override
            protected byte[] call() throws Exception {
                Request request = new Request.Builder().url(url).get().build();
                try (Response response = http.newCall(request).execute()) {
                    // A non-2xx status or a missing body returns null instead of throwing, so the
                    // view stays blank without an error.
                    if (!response.isSuccessful() || response.body() == null) return null;
                    return response.body().bytes();
                }
            }
        };

        // Runs on the FX thread. Null or zero-length data leaves the view as it is.
        task.setOnSucceeded(e -> Platform.runLater(() -> {
            byte[] data = task.getValue();
            if (data == null || data.length == 0) return;
            skinView.setImage(new Image(new ByteArrayInputStream(data)));
        }));

        // Each call starts its own thread; no executor is shared.
        new Thread(task).start();
    }

    private VBox buildNewsColumn() {
        Label newsTitle = new Label("Actualités");
        newsTitle.getStyleClass().add("news-title");

        // Kept as a field so the news handlers can append cards after the layout is built.
        newsContainer = new VBox(12);

        VBox wrapper = new VBox(12, newsTitle, newsContainer);
        wrapper.setPadding(new Insets(0, 4, 0, 4));

        ScrollPane scrollPane = new ScrollPane(wrapper);
        // Fitting to width makes the news cards wrap their text to the pane's width instead of
        // scrolling sideways.
        scrollPane.setFitToWidth(true);
        scrollPane.getStyleClass().add("news-scroll");

        VBox column = new VBox(scrollPane);
        column.getStyleClass().add("news-column");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);
        return column;
    }

    /**
     * Fetches the latest news from the Azuriom server's API.
     */
    private void loadNews() {
        Task<JsonArray> task = new Task<>() {
            @Override
            protected JsonArray call() throws Exception {
                String url = profile.getAzuriomBaseUrl() + "/api/posts";
                Request request = new Request.Builder().url(url).get().build();
                try (Response response = http.newCall(request).execute()) {
                    // A missing body is treated as an empty JSON array.
                    String json = response.body() != null ? response.body().string() : "[]";
                    JsonElement parsed = JsonParser.parseString(json);
                    // Accepts either a bare array or an object whose "data" member holds the
                    // array, such as {"data":[...]}. Any other shape gives an empty array.
                    if (parsed.isJsonArray()) return parsed.getAsJsonArray();
                    if (parsed.isJsonObject() && parsed.getAsJsonObject().has("data")) {
                        return parsed.getAsJsonObject().get("data").getAsJsonArray();
                    }
                    return new JsonArray();
                }
            }
        };

        task.setOnSucceeded(e -> Platform.runLater(() -> {
            JsonArray news = task.getValue();
            // An empty or null result shows a placeholder label instead of cards.
            if (news == null || news.size() == 0) {
                newsContainer.getChildren().add(new Label("Aucune actualité pour le moment."));
                return;
            }
            // Cards are added in the order the API returns the posts.
            for (int i = 0; i < news.size(); i++) {
                JsonObject item = news.get(i).getAsJsonObject();
                newsContainer.getChildren().add(buildNewsCard(item));
            }
        }));

        // Any exception thrown in call, such as a network error or malformed JSON, ends up here
        // and shows an error label in place of the cards.
        task.setOnFailed(e -> Platform.runLater(() ->
            newsContainer.getChildren().add(new Label("Impossible de charger les actualités.")))
        );

        new Thread(task).start();
    }

    private VBox buildNewsCard(JsonObject item) {
        // Each missing key falls back to a default: "Sans titre" for the title and an empty string
        // for the other fields.
        String title = item.has("title") ? item.get("title").getAsString() : "Sans titre";
        String content = item.has("content") ? item.get("content").getAsString() : "";
        String description = item.has("description") ? item.get("description").getAsString() : "";
        String author;
        // The author name is read only when "author" is a JSON object with a "name" member;
        // otherwise it stays empty.
        if (item.has("author") && item.get("author").isJsonObject()) {
            JsonObject authorObj = item.get("author").getAsJsonObject();
            author = authorObj.has("name") ? authorObj.get("name").getAsString() : "";
        } else {
            author = "";
        }
        String publishedAt = item.has("published_at") ? item.get("published_at").getAsString() : "";

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("news-card-title");

        // The preview prefers the description. When that is empty, it shows the content with tags
        // stripped and cut to 200 characters.
        Label contentLabel = new Label(description.isEmpty() ? stripHtml(content) : description);
        contentLabel.getStyleClass().add("news-card-content");
        contentLabel.setWrapText(true);

        VBox card = new VBox(6, titleLabel, contentLabel);
        card.getStyleClass().add("news-card");
        card.setPadding(new Insets(14));
        card.setCursor(Cursor.HAND);

        // Clic → ouvre une fenêtre popup avec le détail
        card.setOnMouseClicked(e -> openNewsDetail(title, content, author, publishedAt));

        return card;
    }

    private void openNewsDetail(String title, String htmlContent, String author, String publishedAt) {
        Stage popup = new Stage();
        // Application-modal, so the launcher's other windows ignore input until the popup closes.
        popup.initModality(Modality.APPLICATION_MODAL);
        // An undecorated window has no title-bar close button, so the Fermer button is how the
        // popup is dismissed.
        popup.initStyle(StageStyle.UNDECORATED);

        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("news-detail-title");
        titleLabel.setWrapText(true);

        // Keeps only the parts that are present and only the first 10 characters of published_at.
        // Author "X" with an empty date gives "Par X". With no author and a date, the line starts
        // with the separator.
        String meta = (author.isEmpty() ? "" : "Par " + author)
            + (publishedAt.isEmpty() ? "" : "  •  " + publishedAt.substring(0, 10));
        Label metaLabel = new Label(meta);
        metaLabel.getStyleClass().add("news-detail-meta");

        Label contentLabel = new Label(htmlToReadableText(htmlContent));
        contentLabel.getStyleClass().add("news-detail-content");
        contentLabel.setWrapText(true);

        Button closeButton = new Button("Fermer");
        closeButton.getStyleClass().add("news-detail-close");
        closeButton.setOnAction(e -> popup.close());

        ScrollPane scrollPane = new ScrollPane(contentLabel);
        scrollPane.setFitToWidth(true);
        scrollPane.getStyleClass().add("news-detail-scroll");
        VBox.setVgrow(scrollPane, Priority.ALWAYS);

        VBox root = new VBox(12, titleLabel, metaLabel, scrollPane, closeButton);
        root.setPadding(new Insets(24));
        root.getStyleClass().add("news-detail-root");
        // The border takes the server's accent color.
        root.setStyle("-fx-border-color: " + profile.getAccentColorHex() + "; -fx-border-width: 2;");

        Scene scene = new Scene(root, 480, 420);
        scene.setFill(Color.TRANSPARENT);
        // The popup has its own Scene, so the stylesheet must be added to it again for the
        // news-detail style classes to apply.
        scene.getStylesheets().add(getClass().getResource("/styles/main.css").toExternalForm());
        popup.setScene(scene);
        // Blocks the click handler until the popup closes.
        popup.showAndWait();
    }

    /**
     * Turns <br> into a newline and </p> into a blank line, then removes the remaining tags. For
     * example, "<p>A<br>B</p>" becomes "A\nB". Entities such as &amp; are left as they are.
     */
    private String htmlToReadableText(String html) {
        // The replacements run in this order because </p> must become blank lines before the
        // general pattern removes every remaining tag.
        return html
            .replaceAll("(?i)<br\\s*/?>", "\n")
            .replaceAll("(?i)</p>", "\n\n")
            .replaceAll("<[^>]*>", "")
            .trim();
    }

    private String formatMoney(double money) {
        // Whole amounts print without decimals, so 150.0 gives "150". Other amounts use two
        // decimals in the default locale, so 12.5 gives "12.50" or "12,50".
        if (money == Math.floor(money)) {
            return String.valueOf((long) money);
        }
        return String.format("%.2f", money);
    }

    private String stripHtml(String html) {
        // Tags become spaces so words on either side stay apart. Text over 200 characters is cut
        // to 200 and "..." is added, so 250 characters show the first 200 and the ellipsis.
        String text = html.replaceAll("<[^>]*>", " ").trim();
        return text.length() > 200 ? text.substring(0, 200) + "..." : text;
    }

    private void launchGame() {
        onLaunchGame.run();
    }
}
