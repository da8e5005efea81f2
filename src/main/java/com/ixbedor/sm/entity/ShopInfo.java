/*
 * Holds one shop's details for listings and maps: name, mobile and landline numbers, address,
 * distance, VIP value, image, coordinates, category id and announcement, over the inherited id.
 * String fields start empty and numeric fields start at 0 until set.
 */
package com.ixbedor.sm.entity;

/**
 * 
 * 商店实体
 * 
 */
public class ShopInfo extends EntityInfo {

	private String name = "";

	private String mobile = "";

	private String telPhone = "";

	private String address = "";

	/**
	 * 距离，单位公里
	 */
	private double distance;

	private int vip;

	private String imgUrl = "";

	private double latitude;

	private double longitude;

	/**
	 * Refers to the shop's category by id only, without holding a category object.
	 */
	private int categoryId;

	private String anouncement = "";

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getMobile() {
		return mobile;
	}

	public void setTelPhone(String telPhone) {
		this.telPhone = telPhone;
	}

	public String getTelPhone() {
		return telPhone;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}

	/**
	 * Takes kilometres, as the field comment states.
	 */
	public void setDistance(double distance) {
		this.distance = distance;
	}

	public double getDistance() {
		return distance;
	}

	public void setVip(int vip) {
		this.vip = vip;
	}

	public int getVip() {
		return vip;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	/**
	 * Latitude and longitude start at 0 until a setter is called.
	 */
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setCategoryId(int categoryId) {
		this.categoryId = categoryId;
	}

	public int getCategoryId() {
		return categoryId;
	}

	public void setAnouncement(String anouncement) {
		this.anouncement = anouncement;
	}

}
