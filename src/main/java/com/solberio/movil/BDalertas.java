/*
 * A database helper that differs from BDsesion only in its type, inheriting schema creation and
 * upgrade behaviour unchanged.
 */
package com.solberio.movil;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class BDalertas extends BDsesion {

	public BDalertas(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
		super(contexto, nombre, factory, version);
	}
}
