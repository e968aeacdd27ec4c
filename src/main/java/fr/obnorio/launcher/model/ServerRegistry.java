/*
 * Declares the fixed set of server profiles as constants. all returns them as an unmodifiable list
 * in declaration order.
 */
package fr.obnorio.launcher.model;

import java.util.List;

/**
 * Static registry of all supported servers.
 */
public class ServerRegistry {

    public static final ServerProfile VELUNIA = new ServerProfile(
        "velunia",
        "Velunia",
        "https://server-one.example",
        "/assets/logo_velunia.png",
        "/assets/icons_velunia.png",
        "#8A2BE2",
        "1.8.9",
        "https://launcher.server-one.example/manifest.json",
        "https://server-one.example/api/skin-api/"
    );

    public static final ServerProfile OKARYA = new ServerProfile(
        "okarya",
        "Okarya",
        "https://server-two.example",
        "/assets/logo_okarya.png",
        "/assets/icons_okarya.png",
        "#1ABC9C",
        "1.8.9",
        "https://launcher.server-two.example/manifest.json",
        "https://server-two.example/api/skin-api/"
    );

    /**
     * List.of builds a new unmodifiable list on each call. A new profile appears here only if it
     * is also added to this call, not just declared as a constant.
     */
    public static List<ServerProfile> all() {
        return List.of(VELUNIA, OKARYA);
    }
}
