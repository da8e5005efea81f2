/*
 * Holds a life-information item's image URL and description next to the inherited id; both strings
 * start empty.
 */
package com.ixbedor.sm.entity;

/**
 * 
 * 生活资讯实体
 * 
 */
public class LifeInfo extends EntityInfo {

	private String imgUrl = "";

	private String desc = "";

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

}
