/*
 * Holds a first-level category (resource id, name, description, image URL) together with the list
 * of second-level items under it, all as plain mutable fields behind getters and setters with no
 * validation.
 */
package com.ixbedor.sm.entity;

import java.util.ArrayList;

/**
 * 
 * 分类实体
 * 
 * 
 */
public class SubCategoryInfo extends EntityInfo {

	/**
	 * 一级分类资源图片
	 */
	private int resid;

	/**
	 * 一级分类名称
	 */
	private String name;

	/**
	 * 一级分类描述
	 */
	private String desc;

	/**
	 * 一级分类图片
	 */
	private String imgUrl;

	/**
	 * 一级分类对应的二级分类列表
	 */
	private ArrayList<SubCategoryItemInfo> subItems;

	public void setResId(int id) {
		resid = id;
	}

	public int getResId() {
		return resid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setImageUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImageUrl() {
		return imgUrl;
	}

	/**
	 * Keeps the caller's list reference itself rather than a copy, so later changes to that list
	 * show through getSubItems; null is stored and returned as is.
	 */
	public void setSubItems(ArrayList<SubCategoryItemInfo> list) {
		subItems = list;
	}

	public ArrayList<SubCategoryItemInfo> getSubItems() {
		return subItems;
	}
}
