/*
 * Each pattern holds literal text with no regex metacharacters; a link that lacks the path splits
 * into one element, so index 1 throws.
 */
package com.garrivia.chineserecipes.util;

import java.util.regex.Pattern;

/** The deeplink paths: split(link)[1] is the key, recipe id or search term after the path. */
public class PathPatterns {
    public static final Pattern CATEGORY = Pattern.compile("/recipecategory/");
    public static final Pattern RECIPE = Pattern.compile("/recipe/");
    public static final Pattern SEARCH = Pattern.compile("/recipesearch/");
    public static final Pattern OPEN_URL = Pattern.compile("/openurl/");
}
