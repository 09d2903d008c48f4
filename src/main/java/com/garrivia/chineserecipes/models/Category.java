/*
 * A serializable holder whose recipe list is serialized with it, since Recipe is Serializable too.
 * The id text and the Recipe objects are kept apart, and nothing here keeps them in step.
 */
package com.garrivia.chineserecipes.models;

import java.io.Serializable;
import java.util.ArrayList;

// A recipe category or saved page: key/link, name, image, recipe ids, recipes, page JSON and follow state.
public class Category implements Serializable {
    /**
     * Fixed at 1 so that serialized instances still load; changing it makes earlier serialized
     * forms fail to deserialize.
     */
    private static final long serialVersionUID = 1L;
    private String url;
    private String name;
    private String imageUrl;
    private String recipeIds;
    private String topChips;
    private String recipeData;
    private boolean following;
    private ArrayList<Recipe> recipes = new ArrayList<Recipe>();

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    /**
     * Despite its name, this stores the given text into recipeIds and leaves the recipes list
     * untouched.
     */
    public void setRecipes(String idsCsv) { this.recipeIds = idsCsv; }
    public String getRecipeIds() { return recipeIds; }
    /**
     * Returns the live list, which this class never replaces, so callers fill it in place.
     */
    public ArrayList<Recipe> getRecipes() { return recipes; }
    public String getTopChips() { return topChips; }
    public void setTopChips(String json) { this.topChips = json; }
    public String getRecipeData() { return recipeData; }
    public void setRecipeData(String json) { this.recipeData = json; }
    public boolean isFollowing() { return following; }
    public void setFollowing(boolean following) { this.following = following; }
}
