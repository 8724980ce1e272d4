/*
 * SQLite helper that creates two tables in any database file it opens for the first time: sesion
 * for credentials and settings, and alertas for alert fields, every column TEXT.
 */
package com.solberio.movil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BDsesion extends SQLiteOpenHelper {

	public BDsesion(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
		super(contexto, nombre, factory, version);
	}

	// Las dos tablas se crean en cada base, así la sesión puede abrirse con BDalertas
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE sesion (user TEXT, passwd TEXT, empresa TEXT, tr TEXT, config TEXT, estado TEXT, recordar TEXT, tipou TEXT)");
		db.execSQL("CREATE TABLE alertas (id TEXT, economico TEXT, fecha TEXT, hora TEXT, lat TEXT, lon TEXT, vel TEXT, tipo TEXT, msj TEXT, reg TEXT)");
	}

	/**
	 * Left empty, so raising the version number keeps the existing tables and rows as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int anterior, int nueva) {
	}
}
