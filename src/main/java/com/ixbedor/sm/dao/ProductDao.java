/*
 * Stores product rows in a local SQLite table named product, where a row is identified by its
 * product id together with its shop name. Each method opens its own database from the helper, runs
 * one statement and closes it, so no connection is shared between calls. find and getAll read
 * columns by position 0 to 7, so they depend on select * returning the columns in the same order
 * as the insert list in save.
 */
package com.ixbedor.sm.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixbedor.sm.entity.ProductInfo;

import java.util.ArrayList;

public class ProductDao {

	/**
	 * The helper is created once per DAO and reused by every method.
	 */
	public ProductDao(Context context) {
		helper = new DBHelper(context);
	}

	private DBHelper helper = null;

	/**
	 * Removes only the row whose id and shop name both match, so the same product id under another
	 * shop is kept.
	 */
	public void delete(int pid, String shopName) {
		SQLiteDatabase sd = helper.getWritableDatabase();
		String sql = "delete from product where productid = ? and shopname = ?";
		sd.execSQL(sql, new Object[] { pid, shopName });
		sd.close();
	}

	public void save(ProductInfo pi) {
		SQLiteDatabase sd = helper.getWritableDatabase();

		String sql_1 = "insert into product (productid,shopid,num,name,price,imgurl,shopname,telephone) "
				+ "values(?,?,?,?,?,?,?,?)";
		sd.execSQL(sql_1, new Object[] { pi.getId(), pi.getShopId(),
				pi.getNum(), pi.getName(), pi.getPrice(), pi.getImgUrl(),
				pi.getShopName(), pi.getTelephone() });
		sd.close();
	}

	/**
	 * Only num is written; pi must carry the id and shop name of an existing row, or no row
	 * changes.
	 */
	public void update(ProductInfo pi) {
		SQLiteDatabase sd = helper.getWritableDatabase();

		String sql_1 = "update product set num=? where productid=? and shopname=?";
		sd.execSQL(sql_1, new Object[] { pi.getNum(), pi.getId(), pi.getShopName() });
		sd.close();
	}

	/**
	 * Returns null when nothing matches; if several rows match, only the first is read.
	 */
	public ProductInfo find(Integer id, String shopName) {
		SQLiteDatabase sd = helper.getReadableDatabase();
		Cursor cursor = sd
				.rawQuery("select * from product where productid=? and shopname=?", new String[] {
						String.valueOf(id), shopName });
		ProductInfo pi = null;
		if (cursor.moveToNext()) {
			pi = new ProductInfo();
			// Indexes follow the insert order productid, shopid, num, name, price, imgurl,
			// shopname, telephone.
			pi.setId(cursor.getInt(0));
			pi.setShopId(cursor.getInt(1));
			pi.setNum(cursor.getInt(2));
			pi.setName(cursor.getString(3));
			pi.setPrice(cursor.getString(4));
			pi.setImgUrl(cursor.getString(5));
			pi.setShopName(cursor.getString(6));
			pi.setTelephone(cursor.getString(7));
		}
		cursor.close();
		sd.close();
		return pi;
	}

	/**
	 * An empty table gives an empty list, never null.
	 */
	public ArrayList<ProductInfo> getAll() {
		ArrayList<ProductInfo> list = new ArrayList<ProductInfo>();
		SQLiteDatabase sd = helper.getReadableDatabase();
		Cursor cursor = sd.rawQuery("select * from product", null);
		while (cursor.moveToNext()) {
			ProductInfo pi = new ProductInfo();
			pi.setId(cursor.getInt(0));
			pi.setShopId(cursor.getInt(1));
			pi.setNum(cursor.getInt(2));
			pi.setName(cursor.getString(3));
			pi.setPrice(cursor.getString(4));
			pi.setImgUrl(cursor.getString(5));
			pi.setShopName(cursor.getString(6));
			pi.setTelephone(cursor.getString(7));

			list.add(pi);
		}
		cursor.close();
		sd.close();
		return list;
	}
}
