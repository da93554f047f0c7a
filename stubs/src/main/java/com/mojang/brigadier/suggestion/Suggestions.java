/*
 * Stand-in for brigadier's Suggestions: the suggestions sent to a client for one range.
 */
package com.mojang.brigadier.suggestion;

import java.util.List;

import com.mojang.brigadier.context.StringRange;

public class Suggestions {
    private final StringRange range;
    private final List<Suggestion> suggestions;

    public Suggestions(StringRange range, List<Suggestion> suggestions) {
        this.range = range;
        this.suggestions = List.copyOf(suggestions);
    }

    public StringRange getRange() { return range; }
    public List<Suggestion> getList() { return suggestions; }
}
