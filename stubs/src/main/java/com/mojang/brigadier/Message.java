/*
 * Stand-in for brigadier's Message: the text of a suggestion's tooltip.
 */
package com.mojang.brigadier;

public interface Message {
    String getString();
}
