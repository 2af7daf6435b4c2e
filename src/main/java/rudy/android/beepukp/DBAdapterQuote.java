/*
 * Opens a quote database that SQLiteAssetHelper supplies from the app's packaged assets, and
 * returns one random row. The order of calls is constructor, then open(), then getQuote().
 * getQuote() relies on the handle that open() stores, and close() releases the helper.
 */
package rudy.android.beepukp;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

/**
 * Database adapter for quotes
 */
public class DBAdapterQuote{


    private final Context context;
    @SuppressWarnings("unused")
    private static final String TAG = "DBAdapterQuote";
    private DatabaseHelper DBHelper;
    private SQLiteDatabase dbquote;

    public DBAdapterQuote(Context ctx, String dbname, int dbid)
    {
        this.context = ctx;
        // Building the helper does not open the database; that happens in open().
        DBHelper = new DatabaseHelper(context, dbname, dbid);
    }

    private static class DatabaseHelper extends SQLiteAssetHelper
    {
        
        DatabaseHelper(Context context, String dbname, int dbid)
        {
            super(context, dbname, null, dbid);
        	// SQLiteAssetHelper forced upgrade: if dbid is higher than the installed database's
        	// version, the asset copy replaces the installed database instead of running upgrade
        	// scripts.
        	setForcedUpgrade();
        }

    }
    // ---opens the database---
    public DBAdapterQuote open() throws SQLException
    {
    	dbquote = DBHelper.getWritableDatabase();
        return this;
    }

    // ---closes the database---    
    public void close() 
    {
        DBHelper.close();
    }

    
    // ---retrieves a random quote---
    public Cursor getQuote()
    {
	// The cursor holds at most one row with a single quote column; the caller must close it.
	return dbquote.rawQuery("select quote from expresso order by random() limit 1", new String[]{});

    }

}
