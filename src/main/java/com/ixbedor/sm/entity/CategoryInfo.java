/*
 * Holds a first-level category's title and image URL on top of the inherited id; both strings
 * start empty rather than null.
 */
package com.ixbedor.sm.entity;

/**
 * 
 * 一级分类实体
 * 
 */
public class CategoryInfo extends EntityInfo {

	private String title = "";

	private String imgUrl = "";

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

}
