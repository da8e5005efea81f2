/*
 * Groups the cart by shop: the inherited id, the shop's name and phone, and that shop's products,
 * whose list starts empty.
 */
package com.ixbedor.sm.entity;

import java.util.ArrayList;

/**
 * 
 * 购物车中的一个商店及其商品
 * 
 */
public class ShopCarInfo extends EntityInfo {

	private String name = "";

	private String phone = "";

	private ArrayList<ProductInfo> proList = new ArrayList<ProductInfo>();

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setProList(ArrayList<ProductInfo> list) {
		// Stores the given list itself, not a copy.
		proList = list;
	}

	public ArrayList<ProductInfo> getProList() {
		return proList;
	}

}
