/*
 * A plain data holder: each field is read and written only through its getter and setter, with no
 * checks or conversion.
 */
package com.garrivia.chineserecipes.models;

// A home page banner: target link or category key, image, name, visibility and premium flag.
public class BannerItem {
    private String url;
    private String imageUrl;
    private String name;
    /**
     * Starts false until setHidden is called.
     */
    private boolean hidden;
    /**
     * Kept as text, not a boolean, and nothing here interprets its value.
     */
    private String premiumFlag;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public boolean isHidden() { return hidden; }
    public void setHidden(boolean hidden) { this.hidden = hidden; }
    public String getPremiumFlag() { return premiumFlag; }
    public void setPremiumFlag(String premiumFlag) { this.premiumFlag = premiumFlag; }
}
