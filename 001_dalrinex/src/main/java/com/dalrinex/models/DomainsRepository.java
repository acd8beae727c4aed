/*
 * Static helpers that reach the DOMAIN and suggestion tables through the DAO session that
 * SdkInstance holds for the given context, so every call needs a context from which that session
 * can be obtained.
 */
package com.dalrinex.models;

import android.content.Context;

import com.dalrinex.SdkInstance;

import java.util.List;

public class DomainsRepository {

    public static List<Domain> getAllDomains(Context context) {
        return getDomainDao(context).loadAll();
    }

    public static void insertOrUpdate(Context context, Domain domain) {
        // An existing row with the same ID is overwritten.
        getDomainDao(context).insertOrReplace(domain);
    }

    public static void insertAllDomains(Context context, List<Domain> domains) {
        // The whole list is written in one transaction, replacing rows whose ID already exists.
        getDomainDao(context).insertOrReplaceInTx(domains);
    }

    /**
     * Stores the suggestions in place of those held for their domains
     */
    public static void insertAllSuggestions(Context context, List<Suggestion> suggestions) {
        // A null list is a no-op; an empty list runs no deletes and inserts nothing.
        if (suggestions == null) {
            return;
        }
        SuggestionDao suggestionDao = SdkInstance.getInstance(context).getDaoSession().getSuggestionDao();
        for (Suggestion suggestion : suggestions) {
            // One delete per suggestion, each executed on its own, removes any row with the same
            // Id; cached Suggestion objects are left attached to the session.
            suggestionDao.queryBuilder().where(SuggestionDao.Properties.Id.eq(suggestion.getId())).buildDelete().executeDeleteWithoutDetachingEntities();
        }
        // All suggestions go in one transaction; since rows with matching Ids were just removed,
        // suggestions sent again replace their old rows.
        suggestionDao.insertInTx(suggestions);
    }

    /**
     * Clears the domains and their suggestions
     */
    public static void deleteAll(Context context) {
        // Two separate deletes, not wrapped in one transaction.
        getDomainDao(context).deleteAll();
        SdkInstance.getInstance(context).getDaoSession().getSuggestionDao().deleteAll();
    }

    private static DomainDao getDomainDao(Context context) {
        return SdkInstance.getInstance(context).getDaoSession().getDomainDao();
    }
}
