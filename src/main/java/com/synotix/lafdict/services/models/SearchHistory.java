/*
 * Holds a searched text and its short paraphrase, filled through setters. isValid needs only a
 * non-empty text, so an entry without a paraphrase still counts.
 */
package com.synotix.lafdict.services.models;

import com.brilefen.utils.IoUtils;

/**
 * One row of the search_history table.
 */
public class SearchHistory {
    private String text;
    private String shortParaphrase;

    public boolean isValid() {
        return !IoUtils.isEmpty(text);
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getShortParaphrase() {
        return shortParaphrase;
    }

    public void setShortParaphrase(String shortParaphrase) {
        this.shortParaphrase = shortParaphrase;
    }
}
