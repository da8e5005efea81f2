/*
 * Holds a third-level category's name next to the inherited id.
 */
package com.ixbedor.sm.entity;

/**
 * 
 * 三级分类实体
 * 
 */
public class SubCategoryItemInfo extends EntityInfo {

	private String name = "";

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

}
