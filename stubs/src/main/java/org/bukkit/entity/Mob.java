/*
 * Stand-in for Bukkit's Mob: an entity that may target another; a change of target is printed.
 */
package org.bukkit.entity;

import org.bukkit.Server;

public class Mob extends Entity {
    private Entity target;

    public Mob(Server server, String name) {
        super(server, name);
    }

    public Entity getTarget() { return target; }

    public void setTarget(Entity target) {
        if (this.target == target) return;
        this.target = target;
        server.print("[" + getName() + "] " + (target == null ? "targets nobody" : "targets " + target.getName()));
    }
}
