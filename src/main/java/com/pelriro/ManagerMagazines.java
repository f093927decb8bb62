/*
 * Shared holder for the catalog and the category names. It starts with an empty list and an empty
 * array, so a categories feed that never loads leaves zero categories, not null.
 */
package com.pelriro;

import android.content.Context;

import java.util.ArrayList;

/**
 * Holds the catalog and the category names that DownloadMagazines builds and ActivityMain shows.
 */
public class ManagerMagazines {

    // The number of entries in the issues feed.
    public int total_portadas;
    private ArrayList<Magazine> catalog = new ArrayList<Magazine>();
    private String[] categories = new String[0];
    private boolean catalogFinished;
    /**
     * The context is not kept.
     */
    public ManagerMagazines(Context context) {
    }

    public ArrayList<Magazine> getCatalog() { return catalog; }
    public void setCatalog(ArrayList<Magazine> catalog) { this.catalog = catalog; }

    public String[] getCategories() { return categories; }
    public void setCategories(String[] categories) { this.categories = categories; }

    public void setCatalogFinished(boolean catalogFinished) { this.catalogFinished = catalogFinished; }
}
