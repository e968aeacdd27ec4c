/*
 * Maps a maintenance table keyed by server id from JSON. getFor returns one server's entry, or
 * null when the table or key is missing; each entry holds a flag, a message and the usernames
 * allowed through.
 */
package fr.obnorio.launcher.model;

import java.util.List;
import java.util.Map;

/**
 * Maintenance state per server id.
 */
public class MaintenanceConfig {

    private Map<String, ServerMaintenance> servers;

    public ServerMaintenance getFor(String serverId) {
        if (servers == null) return null;
        return servers.get(serverId);
    }

    public static class ServerMaintenance {
        private boolean maintenance;
        private String message;
        private List<String> allowed_users;

        public boolean isMaintenance() { return maintenance; }
        public String getMessage() { return message; }

        /**
         * The match ignores case, so "Admin" matches "admin". A missing list allows nobody.
         */
        public boolean isUserAllowed(String username) {
            if (allowed_users == null) return false;
            for (String allowed : allowed_users) {
                if (allowed.equalsIgnoreCase(username)) return true;
            }
            return false;
        }
    }
}
