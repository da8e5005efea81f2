/*
 * Opens the local SQLite shopping-cart database and creates its single product table, with one row
 * per cart product holding its shop and contact fields.
 */
package com.ixbedor.sm.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 
 * 购物车数据库，ProductDao按列序号读取product表
 * 
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String DB_NAME = "shopcar.db";

	private static final int DB_VERSION = 1;

	public DBHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Price is stored as TEXT, and the column order here is the order in which rows are read.
		db.execSQL("create table product (productid INTEGER, shopid INTEGER, num INTEGER, "
				+ "name TEXT, price TEXT, imgurl TEXT, shopname TEXT, telephone TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops the table and recreates it, so stored cart rows are lost on
		// upgrade.
		db.execSQL("drop table if exists product");
		onCreate(db);
	}

}
