/*
 * Stand-in for brigadier's Suggestion: one completion text with an optional tooltip.
 */
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.context.StringRange;

/**
 * Lacks brigadier's equals override, so identical suggestions are unequal here.
 */
public class Suggestion {
    private final StringRange range;
    private final String text;
    private final Message tooltip;

    public Suggestion(StringRange range, String text, Message tooltip) {
        this.range = range;
        this.text = text;
        this.tooltip = tooltip;
    }

    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }
}
