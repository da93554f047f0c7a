/*
 * Stand-in for brigadier's StringRange: the part of the typed buffer a suggestion replaces.
 */
package com.mojang.brigadier.context;

public record StringRange(int start, int end) {
}
