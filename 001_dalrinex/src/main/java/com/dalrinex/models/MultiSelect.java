/*
 * Pairs a fixed option string with a selected flag that starts false and is the only field that
 * can change.
 */
package com.dalrinex.models;

public class MultiSelect {

    private String option;
    private boolean selected;

    public String getOption() {
        return option;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public MultiSelect(String option) {
        this.option = option;
    }
}
