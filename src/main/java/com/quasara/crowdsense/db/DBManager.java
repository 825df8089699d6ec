/*
 * Keeps a single SQLite table of sensor and value text pairs, reached through a nested
 * SQLiteOpenHelper. Each public method gets a database handle from that helper and runs one
 * statement. The helper creates the table when the database file is first made, and CreateTable
 * drops and recreates it empty. insertItem adds a row, showItems returns a cursor over both
 * columns, and deleteItems and dropTable remove the rows or the table. Each writing method catches
 * and ignores SQLException, so callers are never told that a statement failed.
 */
package com.quasara.crowdsense.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBManager {
		
	private static final String TABLE_NAME = "Sensors";
	private static final String DATABASE_NAME = "dbCrowdSense.db";
	private static final String SENSOR = "sensor";

	private static final String VALOR = "valor";

	private static final int DATABASE_VERSION = 1;

	/**
	 * Every method takes its database handle from this helper, which opens the file on first use.
	 */
	DatabaseHelper mOpenHelper;

	public DBManager(Context ctx) {
		mOpenHelper = new DatabaseHelper(ctx);
	}
	
	/* Crea la tabla */
	public void CreateTable(){
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		String createTable = "CREATE TABLE " + TABLE_NAME +
				" (" + SENSOR + " text not null, " + VALOR +" text not null );";

		try
		{
			// An existing Sensors table is dropped, with its rows, before it is created again.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
			db.execSQL(createTable);
		}
		catch (SQLException e)
		{
			
		}	
	}
		
	
	/* drop table */
	public void dropTable() {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		// No IF EXISTS here, so a missing table makes execSQL fail silently; showItems has no try
		// and would then throw until CreateTable runs.
		String sql = "drop table " +TABLE_NAME;
		try{
			db.execSQL(sql);
		} catch (SQLException e){
			
		}
	}
	
	/*
	 * Inserta un nuevo item en la tabla.
	 */
	public void insertItem(String mountSensor, String delcaration) {

		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		// Values are bound to the two placeholders, so quotes inside them are stored as given.
		String sql1 = "insert into " + TABLE_NAME + " (" + SENSOR + ", " + VALOR +") values(?, ?);";
		try {
			db.execSQL(sql1, new Object[] { mountSensor, delcaration });
		} catch (SQLException err) {
		}
	}

	/*
	 * Muestra los distintos items de la tabla.
	 */
	public Cursor showItems() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		
		String[] col = { SENSOR, VALOR };

		// No selection or ordering, so all rows come back in whatever order SQLite returns them;
		// the caller owns the cursor and has to close it.
		Cursor cur = db.query(TABLE_NAME, col, null, null, null, null, null);

		return cur;
	}

	/*
	 * borra todos los items de la tabla
	 */
	public void deleteItems() {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		
		String sql1 = "delete from " + TABLE_NAME + ";";

		try
		{
			db.execSQL(sql1);
		}
		catch (SQLException err)
		{

		}
	}
	
	private static class DatabaseHelper extends SQLiteOpenHelper
	{
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file does not yet exist, and uses the same schema as
			// CreateTable.
			String createTable = "CREATE TABLE " + TABLE_NAME +
					" (" + SENSOR + " text not null, " + VALOR +" text not null );";
			db.execSQL(createTable);
		}

		/**
		 * DATABASE_VERSION stays 1, so the stored version never falls behind and this is not
		 * called.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		}
	}
}
