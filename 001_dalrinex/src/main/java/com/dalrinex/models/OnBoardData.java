/*
 * Read-only holder of a link, a title and a subtitle; the class itself never assigns them, so any
 * not filled from outside read null.
 */
package com.dalrinex.models;

public class OnBoardData {

    private String link;
    private String title;
    private String subtitle;

    public String getLink() {
        return link;
    }

    public String getTitle() {
        return title;
    }

    public String getSubtitle() {
        return subtitle;
    }
}
