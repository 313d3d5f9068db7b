/*
 * Opens dbRelaxing.sqlite once in the constructor and reuses that connection for the insert,
 * update, delete and raw-query helpers on the Playlist and Played tables. onCreate and onUpgrade
 * are empty, so the tables must already exist, for example after MySQLiteHelper.createDataBase has
 * copied the file. If opening fails, database stays null, and every method but CloseBD then throws
 * NullPointerException.
 */
package net.dorvidor.playlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SqLiteQuerys extends SQLiteOpenHelper{
	 private static final String DB_NAME = "dbRelaxing.sqlite";

	 private static final int dbVersion = 1;
	 public static final String CL_Id= "_id";
	 public static final String CL_MId= "Id";
	 public static final String CL_Intro= "Intro";
	 public static final String CL_Genre= "Genre";
	 public static final String CL_Link= "Link";
	 public static final String CL_Type= "Type";
	 public static final String CL_Title= "Title";
	 public static final String CL_Icon= "Icon";
	 public static final String CL_PlayTime= "PlayTime";
	 public static final String TB_PLAYLIST = "Playlist";
	 public static final String TB_PLAYED = "Played";
	 /**
	  * Holds the same table name as TB_PLAYLIST, so DELETE_DATA_OFF removes rows from Playlist.
	  */
	 public static final String TB_PLAYLIST_OFF = "Playlist";
	 private SQLiteDatabase database= null;
public SqLiteQuerys(Context context) {
	super(context, DB_NAME, null, dbVersion);
	try {
	database = getWritableDatabase();
		} catch (Exception e) {
			// database stays null when it cannot be opened
		}
}

	@Override
	public void onCreate(SQLiteDatabase db) { }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
	}
	public void INSERT_PLAYED(Played p){
		ContentValues cv = new ContentValues();
		cv.put(CL_MId, p.getVideoId());
		cv.put(CL_Title, p.getTitle());
		cv.put(CL_Link, p.getLink());
		// insertOrThrow raises SQLException when the insert fails, rather than returning -1 as
		// insert does. Active and Icon of the Played object are not stored.
		database.insertOrThrow(TB_PLAYED, null, cv);

	}
	/**
	 * Stores intro and genre but no link, while INSERT_DATA stores link but no intro or genre.
	 */
	public void INSERT_ICON(Playlist pl){
		ContentValues cv = new ContentValues();
		cv.put(CL_MId, pl.getMId());
		cv.put(CL_Icon, pl.getIcon());
		cv.put(CL_Title, pl.getTitle());
		cv.put(CL_Intro, pl.getIntro());
		cv.put(CL_Genre, pl.getGenre());
		cv.put(CL_PlayTime, pl.getPlayTime());
		database.insertOrThrow(TB_PLAYLIST, null, cv);

	}
	public void INSERT_DATA(Playlist pl){
		ContentValues cv = new ContentValues();
		cv.put(CL_MId, pl.getMId());
		cv.put(CL_Title, pl.getTitle());
		cv.put(CL_Link, pl.getLink());
		cv.put(CL_PlayTime, pl.getPlayTime());
		cv.put(CL_Icon, pl.getIcon());
		database.insertOrThrow(TB_PLAYLIST, null, cv);

	}

	public int getLastAddedRowId() {
	    // last_insert_rowid() is tracked per connection, so this reports the rowid of the most
	    // recent insert made through this shared database, or 0 if none was made.
	    final Cursor c = database.rawQuery("select last_insert_rowid()", null);
	    int lastId = 0;
	    if (c != null) {
	        try {
	            if (c.moveToFirst()) {
	                lastId = c.getInt(0);
	            }
	        } finally {
	            c.close();
	        }
	    }
	    return lastId;
	}
	public void UPDATE_PLAYLIST(Playlist pl, Integer Id){
		ContentValues cv = new ContentValues();
		cv.put(CL_Link, pl.getLink());
		// Matches the "Id" column, not _id. For example, Id 7 gives the clause "Id =7", and only
		// Link is changed.
		database.update(TB_PLAYLIST, cv, "Id =" + Id, null);
	}
	
	public void DELETE_DATA(int id){
		// Deletes every row whose Id equals the argument; for example, 5 gives "Id=5".
		database.delete(TB_PLAYLIST, "Id" + "=" + id, null);
	}
	public void DELETE_DATA_OFF(String id){
		database.delete(TB_PLAYLIST_OFF, "Id=?", new String[]{ String.valueOf(id) });
	}

/**
 * Runs any SQL text without bound arguments; the caller owns the returned cursor and must close
 * it.
 */
public Cursor SELECTSQL(String sql){
		return database.rawQuery(sql, null);

}
public void CloseBD(){
	  // After this call the connection is not reopened, so later queries on this instance fail.
	  if(database!=null && database.isOpen())
		database.close();
}
}
