/*
 * Manages one SQLite database named "weipai" at schema version 1, which holds a single history
 * table (autoincrement _id, city, key). getInstance keeps one process-wide helper. The insert,
 * delete, update and select methods take parallel arrays of column names and values.
 * putContentValues and CreateWhereFields turn these into ContentValues or "col=? and col=?"
 * clauses, and the values are passed as bound arguments. Each call opens the database through
 * getWritableDatabase or getReadableDatabase. The select methods return an open Cursor that the
 * caller must close.
 */
package com.baidu.weipai.utils;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * SQLite管理
 * 该类对外提供管理SQLite的操作
 */
public class SQLiteAccess extends SQLiteOpenHelper{

		
	     /** 数据库名 */
		 private static final String DATABASE_NAME = "weipai";
		 
		 /** 对外提供的一个实例化SQLiteAccess对象 */
		 private static SQLiteAccess instance = null;
		
		 /**
		  * Column order insert uses for the history table. Values passed to insert must follow
		  * _id, key, city. Any count other than three makes putContentValues return null, and
		  * nothing is inserted.
		  */
		 private String[] history_string={"_id","key","city"};//数据库字段
		 
		 /*
		  * 此为实例化SQLiteAccess的方法
		  * 
		  * @param context 当前的Context
		  * 
		  */
		 public static SQLiteAccess getInstance(Context context){
			 // The first caller's Context builds the helper. Later calls return that same instance
			 // whatever context they pass.
			 if(instance == null){
				 instance = new SQLiteAccess(context);
			 }
			 return instance;
		 }
	
	     /*
	      * 构造方法
	      * 
	      * @param context 当前的Context
	      * 
	      */
	     public SQLiteAccess(Context context) {
			// Schema version 1 is passed to SQLiteOpenHelper. Raising it would invoke onUpgrade,
			// which currently changes nothing.
			super(context, DATABASE_NAME, null, 1);
		  }
		 
	     /*
	      * 创建数据库
	      * 
	      */
		 @Override
		 public void onCreate(SQLiteDatabase db) {
			 // Runs only when SQLiteOpenHelper first creates the database file, so editing this
			 // statement does not alter an existing install's table.
			 String sqlCreateRoute="Create table  history("+
						"_id integer primary key AUTOINCREMENT"+
						", city text"
						+ ", key text"
						+")";
				db.execSQL(sqlCreateRoute);
				System.out.println("s;ljsal");
		 }
		
		 /*
	      * 更新数据库
	      * 
	      */
		 @Override
		 public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			 
		 }
		 
		 /*
	      * 插入数据方法
	      * 
	      * @param table 数据库的表名
	      * @param contentvalue 对应表名插入的数据
	      */
		 @SuppressLint("NewApi")
		public long insert(String table,String [] contentvalue)
		 {
			 // Returns the new row id. -1 stays when the value count does not match
			 // history_string. With CONFLICT_IGNORE, a row whose _id already exists is skipped
			 // instead of raising an error.
			 long rtn = -1;
			 SQLiteDatabase db = getWritableDatabase();
			 ContentValues cv = new ContentValues();
			 
			 if (table.equals("history")) {
				cv = putContentValues(history_string, contentvalue);
			}
			 if(cv != null)
				 rtn = db.insertWithOnConflict(table, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			return rtn;
		 }
		 
		 /*
	      * 将数据库写入ContentValue中
	      * 
	      * @param filed 数据库的字段
	      * @param values 插入值
	      */
		 private ContentValues putContentValues(String[] fields,String[] values )
		 {
			 ContentValues cv = null;
			
			// Names and values pair up by index and every value is stored as a String. For
			// example, {"_id","key","city"} with only two values returns null, and callers then
			// skip the write.
			if (fields.length != values.length)
				return null;
			cv = new ContentValues();
			for (int i = 0; i < fields.length; i++) {
				cv.put(fields[i], values[i]);
			}
			 
			 return cv;
			 
		 }
		 
		 /*
	      * 删除表中内容
	      * 
	      * @param table 数据库的表名
		  * @param wherefields 删除条件字段
		  * @param wherevalues 删除条件字段值
	      */
		 public void delete(String table,String[] wherefields,String[] wherevalues )
		 {
			 SQLiteDatabase db = getWritableDatabase();
			// A null in either array deletes every row of the table.
			if (wherefields == null || wherevalues == null) {
				db.delete(table, null, null);
			} else {
				// Mismatched lengths delete nothing and return without notice.
				if (wherefields.length != wherevalues.length)
					return;
				else
					db.delete(table, CreateWhereFields(wherefields), wherevalues);
			}
		 }
		 
		 /*
	      * 删除表中内容
	      * 
	      * @param table 数据库的表名
		  * @param wherefields 删除条件语句
		  * @param wherevalues 删除条件字段值
	      */
		 public void deleteT(String table,String wherefields,String wherevalues )
		 {
			 // wherefields here is a complete where clause with exactly one ? placeholder, bound
			 // to wherevalues. A null in either argument deletes all rows.
			 SQLiteDatabase db = getWritableDatabase();
				if (wherefields == null || wherevalues == null) {
					db.delete(table, null, null);
				} else {
						db.delete(table, wherefields,new String[]{wherevalues});
				}
		 }
		 
		 /*
		  * 将数据库条件语句拼接为字符串
		  * 
		  * @param wherefields 条件字段
		  */
		 private String CreateWhereFields(String[] whereFields)
		 {
			 // Joins the names with " and ", giving one placeholder per name. For example,
			 // {"city","key"} becomes "city=? and key=?". An empty array gives "".
			 String str = "";
			 for (int i = 0; i < whereFields.length; i++) {
				 if(i == 0){
				 str += whereFields[i] + "=?";
				 }
				 else{
				 str += " and " + whereFields[i] + "=?";
				 }
			}
			 return str;
		 }
		 
		 /*
		  * 更新数据库
		  * 
		  * @param table 数据库的表名
		  * @param wherefields 更新条件字段
		  * @param wherevalues 更新条件字段值
		  * @param setfields 字段名
		  * @param setvalues 需要更新的值
		  */
		 public int update(String table,String[] setfields,String [] setvalues,String [] wherefields, String[] wherevalues)
		 {
			 int i = -1;
			 // Returns the number of rows changed. An empty where array or mismatched where
			 // lengths return -1 without touching the table. A null where array updates every row.
			 if(wherefields != null && wherefields.length <= 0){
				 return i;
			 }
			 if(wherefields != null && wherevalues != null && wherefields.length != wherevalues.length){
				return i;
			 }
			 ContentValues cv = new ContentValues();
			 cv = putContentValues(setfields, setvalues);
			SQLiteDatabase db = getWritableDatabase();
			if (wherefields == null) {
				i = db.update(table, cv, null, null);
			} else {
				String where = CreateWhereFields(wherefields);
				i = db.update(table, cv, where, wherevalues);
			}
			return i;
		 }
		 
		 
		 /*
		  * 条件查询方法
		  * 
		  * @param table 数据库的表名
		  * @param wherefields 条件字段
		  * @param wherevalues 条件值
		  */
		 public Cursor select(String table,String[] wherefields,String[] wherevalues)
		 {
			 SQLiteDatabase db = getReadableDatabase();
			 // The where clause is always appended, so wherefields must be non-null and non-empty,
			 // with one value per field in wherevalues. The table name is concatenated into the
			 // SQL while the values are bound.
			 String sqlwhere = CreateWhereFields(wherefields);
			 String sql = "select * from "+table+" where "+ sqlwhere;
			 Cursor cursor = db.rawQuery(sql, wherevalues);
			 return cursor;
		 }
		 
		 
		 /*
		  * 查询方法
		  * 
		  * @param table 数据库的表名
		  * @param columns 所需要的字段
		  * @param wherefields 条件字段
		  * @param wherevalues 条件值
		  * @param orderBy 排序字段
		  */
		 public  Cursor select(String table,String[] columns,String[] wherefields,String[] wherevalues,String orderBy)
		 {
			 Cursor cursor = null;
			 SQLiteDatabase db = getReadableDatabase();
			 String where = null;
			 // If either where array is null the query has no filter. Mismatched lengths return
			 // null instead of a Cursor, so callers must check for null.
			 if (wherefields != null && wherevalues != null) {
				if(wherefields.length != wherevalues.length)
					return cursor;
				else
					where = CreateWhereFields(wherefields);
				
			}
			 cursor = db.query(table, columns, where, wherevalues, null, null, orderBy);
			 return cursor;
		 }
		 
		 
		 /*
		  * 自定义字段查询方法
		  * 
		  * @param sql sql语句
		  * @param selectionArgs 条件值
		  */
		 public  Cursor select(String sql,String[] selectionArgs)
		 {
			 // Runs caller-supplied SQL unchanged, binding each ? in order from selectionArgs.
			 SQLiteDatabase db = getReadableDatabase();
			 Cursor cursor =db.rawQuery(sql,selectionArgs);
			 return cursor;
		 }
	
}
