/*
 * Keeps the logged-in user's name, email, phone and password in one process-wide instance that is
 * created on first access.
 */
package com.ixbedor.sm.entity;

/**
 * 
 * 当前登录用户（全局唯一）
 * 
 */
public class UserInfo {

	private static UserInfo mUserInfo;

	private String name = "";

	private String email = "";

	private String phone = "";

	private String psd = "";

	/**
	 * Synchronized, so two threads asking at the same moment cannot create two instances.
	 */
	public static synchronized UserInfo getUserInfo() {
		if (mUserInfo == null) {
			mUserInfo = new UserInfo();
		}
		return mUserInfo;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getEmail() {
		return email;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getPhone() {
		return phone;
	}

	public void setPsd(String psd) {
		this.psd = psd;
	}

	public String getPsd() {
		return psd;
	}

}
