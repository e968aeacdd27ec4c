package fr.obnorio.launcher.core;

import fr.obnorio.launcher.model.ClientManifest;
import fr.obnorio.launcher.model.ServerProfile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BiConsumer;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Brings a server's game folder up to date with its client manifest: every listed file that is
 * missing or whose SHA-1 differs is downloaded again.
 */
public class UpdateManager {

    private final ServerProfile profile;
    private final OkHttpClient http = new OkHttpClient();

    public UpdateManager(ServerProfile profile) {
        this.profile = profile;
    }

    /**
     * Reports a message and the share of files done to progress, and returns the manifest.
     */
    public ClientManifest update(BiConsumer<String, Double> progress) throws Exception {
        progress.accept("Récupération de la liste des fichiers...", 0.0);
        ClientManifest manifest;
        try (Response response = get(profile.getClientDownloadUrl())) {
            manifest = SettingsManager.GSON.fromJson(response.body().string(), ClientManifest.class);
        }

        Path gameFolder = SettingsManager.serverFolder(profile);
        List<ClientManifest.ManifestFile> files = manifest.getFiles();
        for (int i = 0; i < files.size(); i++) {
            ClientManifest.ManifestFile file = files.get(i);
            Path target = gameFolder.resolve(file.getPath());
            progress.accept("Vérification de " + file.getPath(), (double) i / files.size());
            if (Files.exists(target) && file.getSha1().equalsIgnoreCase(sha1(target))) {
                continue;
            }
            progress.accept("Téléchargement de " + file.getPath(), (double) i / files.size());
            Files.createDirectories(target.getParent());
            try (Response response = get(file.getUrl())) {
                Files.copy(response.body().byteStream(), target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
        progress.accept("Fichiers à jour", 1.0);
        return manifest;
    }

    /**
     * Sends a GET and fails with the status when the answer is not 2xx.
     */
    private Response get(String url) throws IOException {
        Response response = http.newCall(new Request.Builder().url(url).get().build()).execute();
        if (!response.isSuccessful()) {
            response.close();
            throw new IOException("le serveur a répondu " + response.code() + " pour " + url);
        }
        return response;
    }

    /**
     * The file's SHA-1 in lower-case hex.
     */
    static String sha1(Path file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-1");
        try (InputStream in = new DigestInputStream(Files.newInputStream(file), digest)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
