/*
 * Pairs a suggestion text with an id; the empty constructor leaves both null for the setters to
 * fill, while the two-argument one sets both at once.
 */
package com.dalrinex.models;

public class Suggestion {

    private String suggestion;
    private String id;

    public Suggestion() {
    }

    public Suggestion(String suggestion, String id) {
        this.suggestion = suggestion;
        this.id = id;
    }

    public String getSuggestion() {
        return suggestion;
    }

    public void setSuggestion(String suggestion) {
        this.suggestion = suggestion;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
