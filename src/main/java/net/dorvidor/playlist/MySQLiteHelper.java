/*
 * Ships a prebuilt SQLite database inside the app's assets. createDataBase tries to open the file
 * at the path from getDatabasePath, and if that fails it streams the asset dbRelaxing.sqlite there
 * and opens it through the helper. onCreate is empty because the tables come from the asset file.
 * onUpgrade replaces the file with a fresh asset copy when the version rises. I/O errors are
 * printed and swallowed, so callers get no failure signal.
 */
package net.dorvidor.playlist;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MySQLiteHelper extends SQLiteOpenHelper {
private static String DB_PATH = "data/data/net.dorvidor.music/databases";
private static final String DB_NAME = "dbRelaxing.sqlite";
private final Context myContext;
private static final int DATABASE_VERSION = 1;

public MySQLiteHelper(Context context) {
	super(context, DB_NAME, null, DATABASE_VERSION);
	this.myContext = context;
}

@Override
public void onCreate(SQLiteDatabase db) { }
@Override
public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	// With DATABASE_VERSION at 1, this runs only after the constant is raised. Deleting and
	// re-copying discards any rows written on the device since the last copy.
	if (newVersion > oldVersion) {
		myContext.deleteDatabase(DB_NAME);
		try {
			copyDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
		}
}
/**
 * Intended to run before other code opens dbRelaxing.sqlite; otherwise the helper would open an
 * empty database, since onCreate adds no tables.
 */
public void createDataBase() {
	boolean dbExist = false;
	try {
		dbExist = checkDataBase();
	} catch (SQLiteException e) {
		e.printStackTrace();
	}
	if (!dbExist) {
		try {
			copyDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
			// Opens the copied file through the helper. Because onCreate is empty, the tables
			// present are exactly those in the asset.
			this.getReadableDatabase();          
     } 
}
private boolean checkDataBase() {
	SQLiteDatabase checkDB = null;
	try {
			File database = myContext.getDatabasePath(DB_NAME);
	    if (database.exists()) {
	    	Log.i("Database", "Found");
	    	String myPath =  database.getAbsolutePath();
	    	Log.i("Database Path", myPath);
	    	// A file that SQLite cannot open throws SQLiteException, which is caught below, so a
	    	// damaged copy counts as missing and gets overwritten.
	    	checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY);
	    }else{
	    	Log.i("Database", "Not Found");
	    }
	} catch (SQLiteException e) {
	Log.i("Database", "Not Found");
	} finally {
	if (checkDB != null)
	checkDB.close();
	}
	// True only when the read-only open succeeded; the handle is always closed in finally first.
	return checkDB != null ? true : false;
	}
	// copies the bundled database from assets into the databases folder
	private void copyDataBase() throws IOException {
	   InputStream myInput = myContext.getAssets().open(DB_NAME);
	   // Writes where checkDataBase and the helper look: the path from getDatabasePath.
	   String outFileName = myContext.getDatabasePath(DB_NAME).getPath();
	   File f = myContext.getDatabasePath(DB_NAME).getParentFile();
	   // The databases folder may not exist yet on a fresh install, and FileOutputStream would
	   // then fail with no parent directory.
	   if (!f.exists()) {
	   f.mkdirs();
	   }
	   OutputStream myOutput = new FileOutputStream(outFileName);
	   byte[] buffer = new byte[1024];
	   int length;
	   // read returns -1 at end of stream, which ends the loop. For example, a 3000-byte asset is
	   // written as 1024, 1024 and 952 bytes.
	   while ((length = myInput.read(buffer)) > 0) {
	   myOutput.write(buffer, 0, length);
	   }
	   myOutput.flush();
	   myOutput.close();
	   myInput.close();
	}
}
