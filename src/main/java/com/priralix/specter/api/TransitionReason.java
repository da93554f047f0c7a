/*
 * Why a player's vanish state changes; only MANUAL changes announce themselves with fake join and
 * quit lines and staff notices.
 */
package com.priralix.specter.api;

public enum TransitionReason {
    MANUAL,
    JOIN,
    RELOAD,
    PERMISSION_LOSS,
    WORLD_CHANGE
}
