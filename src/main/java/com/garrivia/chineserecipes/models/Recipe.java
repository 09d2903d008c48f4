/*
 * A serializable bean that keeps every value, counts and times included, as the text it was set
 * with. No field is parsed or checked, so turning duration, serves, calorie or favCount into
 * numbers is left to the caller, and an unset field reads as null.
 */
package com.garrivia.chineserecipes.models;

import java.io.Serializable;

// One recipe as the server sends it, plus the popin ad, source list type and favourite count.
public class Recipe implements Serializable {
    /**
     * Held at 1 so serialized recipes, including those inside a Category's list, keep loading; a
     * change makes earlier serialized forms fail.
     */
    private static final long serialVersionUID = 1L;
    private String id;
    private String name;
    private String ingredients;
    private String directions;
    private String imageUrl;
    private String duration;
    private String serves;
    private String calorie;
    private String popinAd;
    private String sourceType;
    /**
     * Stored as text, so any numeric comparison must parse it first, since as strings "10" sorts
     * before "9".
     */
    private String favCount;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getIngredients() { return ingredients; }
    public void setIngredients(String ingredients) { this.ingredients = ingredients; }
    public String getDirections() { return directions; }
    public void setDirections(String directions) { this.directions = directions; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getDuration() { return duration; }
    public void setDuration(String duration) { this.duration = duration; }
    public String getServes() { return serves; }
    public void setServes(String serves) { this.serves = serves; }
    public String getCalorie() { return calorie; }
    public void setCalorie(String calorie) { this.calorie = calorie; }
    public String getPopinAd() { return popinAd; }
    public void setPopinAd(String popinAd) { this.popinAd = popinAd; }
    public String getSourceType() { return sourceType; }
    public void setSourceType(String sourceType) { this.sourceType = sourceType; }
    public String getFavCount() { return favCount; }
    public void setFavCount(String favCount) { this.favCount = favCount; }
}
