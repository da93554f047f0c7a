/*
 * Stand-in for Bukkit's Projectile: an arrow or the like, with the source that shot it.
 */
package org.bukkit.entity;

import org.bukkit.Server;
import org.bukkit.projectiles.ProjectileSource;

public class Projectile extends Entity {
    private final ProjectileSource shooter;

    public Projectile(Server server, String name, ProjectileSource shooter) {
        super(server, name);
        this.shooter = shooter;
    }

    public ProjectileSource getShooter() { return shooter; }
}
