package com.garrivia.chineserecipes.models;

// The featured articles row on the home page; each article is a Category whose url is its link.
public class ArticleList extends CategoryItem {
}
