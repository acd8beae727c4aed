/*
 * Holds one domain's id, name and logo, and once DomainDao has attached a session it loads the
 * domain's suggestions on first request through SuggestionDao, keyed by this domain's id.
 */
package com.dalrinex.models;

import java.util.List;

public class Domain {

    private String id;
    private String name;
    private String logo;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    private List<Suggestion> suggestionList;

    public Domain() {
    }

    public Domain(String id) {
        this.id = id;
    }

    public Domain(String id, String name, String logo) {
        this.id = id;
        this.name = name;
        this.logo = logo;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLogo() {
        return logo;
    }

    public void setLogo(String logo) {
        this.logo = logo;
    }

    /** To-many relationship, resolved on first access while attached to a session. */
    public List<Suggestion> getSuggestionList() {
        // Loads only while the list is still null and a session is attached; a detached domain
        // returns whatever was set, possibly null.
        if (suggestionList == null && daoSession != null) {
            List<Suggestion> suggestionListNew = daoSession.getSuggestionDao()._queryDomain_SuggestionList(id);
            // The query runs outside the lock, so two threads may both load, but only the first
            // result is kept and both callers then get that same list.
            synchronized (this) {
                if (suggestionList == null) {
                    suggestionList = suggestionListNew;
                }
            }
        }
        return suggestionList;
    }

    /**
     * Setting null makes the next getSuggestionList call load again from the database when
     * attached.
     */
    public void setSuggestionList(List<Suggestion> suggestionList) {
        this.suggestionList = suggestionList;
    }
}
