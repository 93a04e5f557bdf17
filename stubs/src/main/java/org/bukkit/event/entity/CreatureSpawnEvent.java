// Stand-in of Paper's API for building and running this plug-in here; not Paper's code.
package org.bukkit.event.entity;

public final class CreatureSpawnEvent {

    private CreatureSpawnEvent() {
    }

    public enum SpawnReason {
        CUSTOM
    }
}
