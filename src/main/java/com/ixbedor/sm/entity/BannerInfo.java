/*
 * Holds one banner record as plain mutable fields: a shop id, product id, shop type and image URL,
 * each set and read through its own accessor pair without validation.
 */
package com.ixbedor.sm.entity;

/**
 * 
 * 首页幻灯片实体类
 * 
 */
public class BannerInfo extends EntityInfo {

	/**
	 * Int fields start at 0 when never set, so 0 cannot be told apart from an unset value.
	 */
	private int shopId;

	private int productId;

	private String imgUrl;
	
	private int shopType;

	public void setProductId(int proId) {
		productId = proId;
	}

	public int getProductId() {
		return productId;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setShopId(int shopId) {
		this.shopId = shopId;
	}

	public int getShopId() {
		return shopId;
	}

	public void setShopType(int shopType) {
		this.shopType = shopType;
	}

	public int getShopType() {
		return shopType;
	}

}
