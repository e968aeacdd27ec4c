/*
 * Immutable description of one server target: the constructor sets all nine values and the getters
 * only read them back. The base URL is the root for API calls such as the news request. The skin
 * URL is a prefix that paths are appended to. The logo and icon paths are classpath resources. The
 * accent hex is inserted directly into JavaFX CSS strings, so it must be a color that CSS accepts.
 */
package fr.obnorio.launcher.model;

/**
 * Represents a Minecraft server profile used by the launcher.
 * Each server has its own branding, Azuriom endpoint and client download URL.
 */
public class ServerProfile {

    private final String id;
    private final String displayName;
    private final String azuriomBaseUrl;
    private final String logoPath;
    private final String iconPath;
    private final String accentColorHex;
    private final String minecraftVersion;
    private final String clientDownloadUrl;
    /**
     * Needs a trailing slash, since DashboardScreen appends "avatars/body/" plus the username
     * directly.
     */
    private final String skinApiUrl;

    public ServerProfile(String id,
                         String displayName,
                         String azuriomBaseUrl,
                         String logoPath,
                         String iconPath,
                         String accentColorHex,
                         String minecraftVersion,
                         String clientDownloadUrl,
                         String skinApiUrl) {
        this.id = id;
        this.displayName = displayName;
        this.azuriomBaseUrl = azuriomBaseUrl;
        this.logoPath = logoPath;
        this.iconPath = iconPath;
        this.accentColorHex = accentColorHex;
        this.minecraftVersion = minecraftVersion;
        this.clientDownloadUrl = clientDownloadUrl;
        this.skinApiUrl = skinApiUrl;
    }

    public String getId() { return id; }
    public String getDisplayName() { return displayName; }
    public String getAzuriomBaseUrl() { return azuriomBaseUrl; }
    public String getLogoPath() { return logoPath; }
    public String getIconPath() { return iconPath; }
    public String getAccentColorHex() { return accentColorHex; }
    public String getMinecraftVersion() { return minecraftVersion; }
    public String getClientDownloadUrl() { return clientDownloadUrl; }
    public String getSkinApiUrl() { return skinApiUrl; }

    /**
     * Returns the id unchanged, so the folder name always equals the id.
     */
    public String getFolderName() {
        return id;
    }
}
