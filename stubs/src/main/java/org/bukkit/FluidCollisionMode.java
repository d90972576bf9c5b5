// Stand-in for Bukkit's FluidCollisionMode; the stand-in world has no fluids, so every mode traces the same.
package org.bukkit;

public enum FluidCollisionMode {
    NEVER
}
