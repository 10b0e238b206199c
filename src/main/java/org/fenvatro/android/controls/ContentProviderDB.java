/*
 * Exposes one SQLite database through the ContentProvider interface, using the last path segment
 * of each Uri as the table name and passing selections and arguments straight to SQLiteDatabase.
 * DatabaseHelper creates seven tables at version 9 on a fresh install and upgrades older databases
 * by adding columns in steps. insert notifies observers with the new row id appended to
 * DBAdapter.CONTENT_URI rather than to the caller's uri. getType returns null for every uri.
 */
package org.fenvatro.android.controls;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import org.fenvatro.android.adapters.DBAdapter;

public class ContentProviderDB extends ContentProvider{
	
	
	private DatabaseHelper mDbHelper;

	
	

	 @Override
	    public int delete(Uri uri, String selection, String[] selectionArgs) {

	        String table = getTableName(uri);

	        SQLiteDatabase dataBase = mDbHelper.getWritableDatabase();

	        // Returns the number of rows removed.
	        return dataBase.delete(table, selection, selectionArgs);
	    }

	    @Override
	    public String getType(Uri uri) {
	        return null;
	    }

	    @Override
	    public Uri insert(Uri uri, ContentValues values) {

	        SQLiteDatabase mDB = mDbHelper.getWritableDatabase();
			mDB.beginTransaction();
	        // SQLiteDatabase.insert returns -1 on failure, so only a positive row id counts as
	        // success.
	        long rowID = mDB.insert( getTableName(uri), null, values);

	        if (rowID > 0){

	            try{

					// On success the transaction is committed and the new row's uri returned; if
					// notifyChange throws SQLException, finally ends the transaction without
					// marking it successful, rolling the insert back, and the input uri is
					// returned.
					Uri insert_uri = ContentUris.withAppendedId(
							DBAdapter.CONTENT_URI, rowID);

	                getContext().getContentResolver().notifyChange(insert_uri, null);
					mDB.setTransactionSuccessful();
	                return insert_uri;

	            }catch(SQLException e){
	                e.printStackTrace();
	            }finally {
					mDB.endTransaction();
				}

	        }else{
				// Failed inserts end the transaction uncommitted and hand back the input uri
				// unchanged.
				mDB.endTransaction();
			}

	        return uri;
	    }

	    @Override
	    public boolean onCreate() {
	       // SQLiteOpenHelper does not open the database in its constructor; it is opened, created
	       // or upgraded on the first getReadableDatabase or getWritableDatabase call.
	       mDbHelper = new DatabaseHelper(getContext());
	        return (mDbHelper == null)? false:true;
	    }

	    @Override
	    public Cursor query(Uri uri, String[] projection, String selection,
	              String[] selectionArgs, String sortOrder) {

	        String table = getTableName(uri);

	        SQLiteDatabase database = mDbHelper.getReadableDatabase();

	        // groupBy and having are not supported and are passed as null.
	        return database.query(table, projection, selection,
	                selectionArgs, null, null,sortOrder);
	    }

	    @Override
	    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {

	        String table = getTableName(uri);

	        SQLiteDatabase database = mDbHelper.getWritableDatabase();

	        return database.update(table, values, selection, selectionArgs);
	    }

	   // the last path segment of the uri is the table name
	   public String  getTableName(Uri uri) {
	        return uri.getLastPathSegment();
	    }

	   private class DatabaseHelper extends SQLiteOpenHelper
		{
		      
		      /**
		       * Raising this number makes the next open call onUpgrade with the stored old
		       * version.
		       */
		      private static final int DATABASE_VERSION = 9;

		      private static final String DATABASE_NAME = "Database_Mag";


		      public DatabaseHelper(Context context) {
		         super(context,
		               DATABASE_NAME,
		               null,
		               DATABASE_VERSION);
		      }


		      @Override
		      public void onCreate(SQLiteDatabase db) {
		         try {
						// Every statement uses IF NOT EXISTS; if one throws, the error is printed
						// and the statements after it in the try are skipped.
						db.execSQL("CREATE TABLE IF NOT EXISTS fenvatro_users (fenvatro_id integer primary key autoincrement, fenvatro_type text not null);");

						db.execSQL("CREATE TABLE IF NOT EXISTS fenvatro_forms (fenvatro_id integer primary key autoincrement, fenvatro_formid integer not null, fenvatro_user_name text not null, fenvatro_url text, fenvatro_title text not null, fenvatro_recently_used long not null, fenvatro_lastmod long not null, fenvatro_uptodate text not null default 'fenvatro_no', fenvatro_downloaded text not null default 'fenvatro_no', fenvatro_geotag text not null default 'fenvatro_off', fenvatro_favorite text not null default 'fenvatro_no');");

						db.execSQL("CREATE TABLE IF NOT EXISTS fenvatro_questions (fenvatro_id text, fenvatro_type text not null, fenvatro_formid integer not null, fenvatro_user_name text not null, fenvatro_label text not null, fenvatro_hint text, fenvatro_options text, fenvatro_constraint text, fenvatro_constraint_msg text, fenvatro_nodeset text, fenvatro_preload text, fenvatro_required text default 'fenvatro_no', fenvatro_preload_pr text, fenvatro_relevant text, fenvatro_calculate text, fenvatro_subformid integer, fenvatro_keyword integer, fenvatro_ref_id integer, fenvatro_cascade text, filters text, fenvatro_presetFilter text, fenvatro_level integer not null, fenvatro_svalues text);");

						db.execSQL("CREATE TABLE IF NOT EXISTS fenvatro_records (fenvatro_id long primary key, fenvatro_formid integer not null, fenvatro_user_name text not null, fenvatro_time long not null, fenvatro_startRecordTime long , fenvatro_endrecordtime long , fenvatro_upload_priority integer not null, fenvatro_parent_attempt_id long , fenvatro_is_completed text not null default 'fenvatro_no', fenvatro_exported text not null default 'fenvatro_no', fenvatro_gps_stamp text  , fenvatro_lastsubmit long , fenvatro_uploaded text not null default 'fenvatro_no');");

						db.execSQL("CREATE TABLE IF NOT EXISTS fenvatro_sub_records (fenvatro_id long primary key, fenvatro_formid integer not null, fenvatro_user_name text not null, fenvatro_time long not null, fenvatro_upload_priority integer not null, fenvatro_parent_attempt_id long , fenvatro_record long , fenvatro_is_completed text not null default 'fenvatro_no', fenvatro_uploaded text not null default 'fenvatro_no');");

						db.execSQL("CREATE TABLE IF NOT EXISTS fenvatro_answers (fenvatro_id integer primary key autoincrement, fenvatro_record integer not null, fenvatro_parent_attempt_id integer , fenvatro_qid text not null, fenvatro_formid integer not null, fenvatro_value text, fenvatro_presetFilter text);");


					db.execSQL("CREATE TABLE IF NOT EXISTS fenvatro_formXml (fenvatro_id integer primary key autoincrement, fenvatro_formid integer not null, fenvatro_ref_id text not null);");

		         }
		         catch (Exception e) {
		            e.printStackTrace();
		         }

		      }

		      @Override
		      public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
					// The checks are separate ifs, not else branches, so a database at version 2
					// runs all five blocks in order, while one at 5 or 6 runs only the blocks for
					// 7, 8 and 9; a new version needs its own block here and its columns in
					// onCreate.
					if(oldVersion<3){
						db.execSQL("ALTER TABLE fenvatro_forms ADD COLUMN fenvatro_downloaded text not null default 'fenvatro_no'");
						db.execSQL("ALTER TABLE fenvatro_questions ADD COLUMN fenvatro_ref_id integer ");
					}
					if(oldVersion<4){
						db.execSQL("ALTER TABLE fenvatro_questions ADD COLUMN fenvatro_cascade text");
						db.execSQL("ALTER TABLE fenvatro_questions ADD COLUMN filters text");
					}
					if(oldVersion<7){
						db.execSQL("ALTER TABLE fenvatro_records ADD COLUMN fenvatro_lastsubmit long");
						db.execSQL("ALTER TABLE fenvatro_records ADD COLUMN fenvatro_exported text not null default 'fenvatro_no'");
						// Removes a table that onCreate no longer creates.
						db.execSQL("DROP TABLE IF EXISTS fenvatro_tmp_answers");
						
					}
					if(oldVersion<8){
						db.execSQL("ALTER TABLE fenvatro_answers ADD COLUMN fenvatro_presetFilter text");
						db.execSQL("ALTER TABLE fenvatro_questions ADD COLUMN fenvatro_presetFilter text");
					}
		    	  if (oldVersion<9) {
		    		  // Only this step catches SQLException, so an error here is printed instead
		    		  // of ending the upgrade.
		    		  try {
						db.execSQL("ALTER TABLE fenvatro_forms ADD COLUMN fenvatro_geotag text not null default 'fenvatro_off'");
						db.execSQL("ALTER TABLE fenvatro_records ADD COLUMN fenvatro_gps_stamp text");
		    		  } catch (SQLException e) {
						e.printStackTrace();
					}
		    		  
		    	  }
		      }


		   }

}
