/*
 * A titled container of Category children; ArticleList subclasses it without adding anything, so
 * article rows use this same list.
 */
package com.garrivia.chineserecipes.models;

import java.util.ArrayList;

// A titled group of categories on the home page (deeplink, visibility, premium flag, children).
public class CategoryItem {
    private String deeplink;
    private boolean hidden;
    private String premiumFlag;
    private String name;
    /**
     * Starts as an empty list, so getCategories returns no null until setCategories replaces it,
     * which may pass null.
     */
    private ArrayList<Category> categories = new ArrayList<Category>();

    public String getDeeplink() { return deeplink; }
    public void setDeeplink(String deeplink) { this.deeplink = deeplink; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public String getPremiumFlag() { return premiumFlag; }
    public void setPremiumFlag(String premiumFlag) { this.premiumFlag = premiumFlag; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    /**
     * The live list is returned, so adding through it changes this item.
     */
    public ArrayList<Category> getCategories() { return categories; }
    public void setCategories(ArrayList<Category> categories) { this.categories = categories; }
}
