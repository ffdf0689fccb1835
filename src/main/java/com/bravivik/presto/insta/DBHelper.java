/*
 * Creates the app's SQLite database and migrates older copies of it to the current schema. It
 * holds an evaluations table and an idset_paths table that maps URL paths to idset ids. onCreate
 * builds the current schema in one step, while onUpgrade replays only the steps an older version
 * lacks, so both routes must end with the same columns.
 */
package com.bravivik.presto.insta;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	
	private Context context;
	
	public static final String DATABASE_NAME = "prestoinsta";
	/**
	 * Raising this number makes the helper call onUpgrade on devices holding an older file, so
	 * each schema change needs both an edit to the create strings and a matching step in
	 * onUpgrade.
	 */
	private static final int DATABASE_VERSION = 7;
	
	public static final String EVALUATIONS_TABLE = "evaluations";
	private final String EVALUATIONS_TABLE_CREATE =
                "CREATE TABLE " + EVALUATIONS_TABLE + " ( "+
				"_id varchar primary key, " +
				"evaluation_id varchar, " +
				"survey_target_run_id varchar,  " +
				"created timestamp not null default current_timestamp,  " +
				"idset_id varchar,  " +
				"i18n varchar, "+
				"status varchar,  " +
				"wants_deleted integer not null default 0,  " +
				"is_child varchar not null default 0, " +
				"expires varchar" +
				");";
	
	private final String IDSETS_TABLE_CREATE = 
			"CREATE TABLE idset_paths (" +
			"_id integer primary key, " +
			"url_path varchar, " +
			"idset_id varchar, " +
			"updated timestamp not null default current_timestamp " +
			");";
			
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(EVALUATIONS_TABLE_CREATE);
        db.execSQL(IDSETS_TABLE_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.d(BuildConfig.TAG, "Upgrade DB: " + oldVersion + " -> " + newVersion);
		// These are separate ifs, not else-ifs, so an old database runs every later step in order;
		// for example, moving from version 3 to 7 adds is_child, then creates idset_paths, then
		// adds expires.
		if (oldVersion < 4) {
			String alterQ = "alter table " + EVALUATIONS_TABLE + " add column is_child varchar not null default 0";
			db.execSQL(alterQ);
		}
		if (oldVersion < 6) {
			db.execSQL(IDSETS_TABLE_CREATE);
		}
		if (oldVersion < 7) {
			String alterQ = "alter table " + EVALUATIONS_TABLE + " add column expires varchar";
			db.execSQL(alterQ);
		}
	}

}
