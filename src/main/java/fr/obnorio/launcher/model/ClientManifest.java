/*
 * Maps a client manifest from JSON: a server id, the main jar's name, and a list of files, each
 * with a relative path, download URL, SHA-1 and size.
 */
package fr.obnorio.launcher.model;

import java.util.List;

public class ClientManifest {

    private String server_id;
    private String main_jar;
    private List<ManifestFile> files;

    public String getServerId() {
        return server_id;
    }

    public String getMainJar() {
        return main_jar;
    }

    public List<ManifestFile> getFiles() {
        return files;
    }

    /**
     * Finds the main jar's hash by an exact path match on "versions/" plus main_jar, so main_jar
     * "client.jar" matches only the path "versions/client.jar". Returns the first match, or null
     * when no file matches.
     */
    public String getMainJarSha1() {
        String expectedPath = "versions/" + main_jar;
        for (ManifestFile file : files) {
            if (file.getPath().equals(expectedPath)) {
                return file.getSha1();
            }
        }
        return null;
    }

    public static class ManifestFile {
        private String path;
        private String url;
        private String sha1;
        private long size;

        public String getPath() {
            return path;
        }

        public String getUrl() {
            return url;
        }

        public String getSha1() {
            return sha1;
        }

        public long getSize() {
            return size;
        }
    }
}
