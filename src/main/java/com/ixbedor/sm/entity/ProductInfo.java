/*
 * Carries one product, both as shown in listings and as a row of the cart table, with shop, price,
 * image, contact and description fields over the inherited id. Strings start empty and the image
 * URL list starts as an empty list, so getters return null only if a setter was given null. The
 * cart count starts at 1.
 */
package com.ixbedor.sm.entity;

import java.util.ArrayList;

/**
 * 
 * 商品实体（也是购物车表product的一行）
 * 
 */
public class ProductInfo extends EntityInfo {

	private int shopId;

	/**
	 * 购物车中的数量
	 */
	private int num = 1;

	private String name = "";

	/**
	 * Kept as text, matching the TEXT price column in the cart table.
	 */
	private String price = "";

	private String imgUrl = "";

	/**
	 * The image URLs of the product, in addition to the single imgUrl.
	 */
	private ArrayList<String> imgUrls = new ArrayList<String>();

	private String shopName = "";

	private String telephone = "";

	private String desc = "";

	/**
	 * 选择状态，0为未选择
	 */
	private int type;

	private int selected;

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public int getShopId() {
		return shopId;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public int getNum() {
		return num;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrls(ArrayList<String> imgUrls) {
		// Stores the caller's list itself, so later changes by the caller are seen here.
		this.imgUrls = imgUrls;
	}

	public ArrayList<String> getImgUrls() {
		return imgUrls;
	}

	public void setShopName(String shopName) {
		this.shopName = shopName;
	}

	public String getShopName() {
		return shopName;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

}
