/*
 * Holds one life-information type as an id and a name; unlike the other entities it does not
 * extend EntityInfo.
 */
package com.ixbedor.sm.entity;

/**
 * 
 * 生活资讯类型
 * 
 */
public class LifeTypeInfo {

	private int typeId;

	private String typeName = "";

	public void setTypeId(int typeId) {
		this.typeId = typeId;
	}

	public int getTypeId() {
		return typeId;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	public String getTypeName() {
		return typeName;
	}

}
