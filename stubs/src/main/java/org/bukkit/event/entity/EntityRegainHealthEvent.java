// Stand-in for the Paper server's API (see README): fired before an entity regains health.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityRegainHealthEvent extends Event {
    /**
     * Only SATIATED exists here; Bukkit lists many more reasons.
     */
    public enum RegainReason { SATIATED }

    private final Entity entity;
    private final RegainReason reason;

    public EntityRegainHealthEvent(Entity entity, RegainReason reason) {
        this.entity = entity;
        this.reason = reason;
    }

    public Entity getEntity() { return entity; }
    public RegainReason getRegainReason() { return reason; }
}
