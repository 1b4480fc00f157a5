// Stand-in for the game server's plugin API (stubs/, not the server): only what the plugin calls.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Permissions granted on this run; "*" grants every permission. */
public class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();
    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return INSTANCE; }

    public void addUserPermission(UUID uuid, String permission) {
        granted.computeIfAbsent(uuid, u -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public boolean hasPermission(UUID uuid, String permission) {
        Set<String> permissions = granted.getOrDefault(uuid, Set.of());
        return permissions.contains("*") || permissions.contains(permission);
    }
}
