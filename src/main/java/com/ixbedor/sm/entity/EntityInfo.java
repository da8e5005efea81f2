/*
 * Base entity holding only an int id, which is 0 until set.
 */
package com.ixbedor.sm.entity;

/**
 * 
 * 实体基类，只保存id
 * 
 */
public class EntityInfo {

	private int id;

	public void setId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}

}
