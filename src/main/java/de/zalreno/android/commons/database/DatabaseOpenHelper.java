package de.zalreno.android.commons.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.List;

/**
 * This implementation provides a {@link SQLiteOpenHelper}, which
 * handles creation and updates of a database.
 * 
 */
public final class DatabaseOpenHelper extends SQLiteOpenHelper
{
  private static final String LOG_TAG = "DatabaseOpenHelper";
  
  /**
   * Returns an instance of a {@link SQLiteOpenHelper} for the 
   * given database.
   * 
   * @param context The context for the database.
   * @param dbName The database name.
   * @param dbVersion The current database version.
   * @param sqlScriptLoader The loader for the SQL scripts to be executed.
   * @return A {@link SQLiteOpenHelper} for the given database parameters. 
   */
  public static synchronized DatabaseOpenHelper getInstance(
      Context context, String dbName, int dbVersion, 
      SqlScriptProvider sqlScriptLoader)
  {
    // Each call creates a new helper; nothing is cached.
    return new DatabaseOpenHelper(
        context, dbName, dbVersion, sqlScriptLoader);
  }
  
  /**
   * Returns an instance of a {@link SQLiteOpenHelper} for the 
   * given database.
   * 
   * @param context The context for the database.
   * @param dbName The database name.
   * @param dbVersion The current database version.
   * @param sqlScriptLoader The loader for the SQL scripts to be executed.
   * @param dbFileName The name of the database file to use.
   * @return A {@link SQLiteOpenHelper} for the given database parameters. 
   */
  public static synchronized DatabaseOpenHelper getInstance(
      Context context, String dbName, int dbVersion, 
      SqlScriptProvider sqlScriptLoader, String dbFileName)
  {
    return new DatabaseOpenHelper(
        context, dbName, dbVersion, sqlScriptLoader, dbFileName);
  }

  private final SqlScriptProvider mSqlProvider;
  
  private final String mDbName;
  
  private final Context mContext;
  
  private DatabaseOpenHelper(
      Context context, String dbName, int dbVersion, 
      SqlScriptProvider sqlScriptLoader)
  {
    super(context, dbName, null, dbVersion);
    
    if (sqlScriptLoader == null)
      throw new IllegalArgumentException("The SQL script provider is null.");
    
    mContext = context;
    mDbName = dbName;
    mSqlProvider = sqlScriptLoader;
  }
  
  private DatabaseOpenHelper(
      Context context, String dbName, int dbVersion, 
      SqlScriptProvider sqlScriptLoader,
      String dbFileName)
  {
    // The file name is given to SQLiteOpenHelper, while dbName is kept only to select the SQL
    // scripts.
    super(context, dbFileName, null, dbVersion);
    
    if (sqlScriptLoader == null)
      throw new IllegalArgumentException("The SQL script provider is null.");
    
    mContext = context;
    mDbName = dbName;
    mSqlProvider = sqlScriptLoader;
  }

  @Override
  public void onCreate(SQLiteDatabase db)
  {
    try
    {
      Log.d(LOG_TAG, String.format("Creating database '%s'...", mDbName));
      
      // Failures are wrapped twice, so the outer message also contains the inner one.
      List<String> data = mSqlProvider.getCreationSchema(mContext, mDbName);
    
      try
      {
        execSQL(db, data);    
        
        Log.i(LOG_TAG, String.format("Database '%s' created.", mDbName));
      }
      catch (Exception ex)
      {
        throw new DataRuntimeException(
            String.format("Error while exeuting SQL script for creating database '%s': %s", mDbName, ex.getMessage()), 
            ex);
      }
    }
    catch (Exception ex)
    {
      throw new DataRuntimeException(
          String.format("Error while creating database '%s': %s", mDbName, ex.getMessage()), 
          ex);
    }
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
  {
    try
    {
      // All steps run in one transaction. If any delta fails, every step of this upgrade is rolled
      // back.
      db.beginTransaction();
      
      // Applies each version after oldVersion up to newVersion in order. For example, old 2 and
      // new 4 run delta 3 and then delta 4.
      while (++oldVersion <= newVersion)
      {
        try
        {
          Log.d(LOG_TAG, "Updating database '" + mDbName + "' from version '" + (oldVersion - 1)
              + "' to version '" + oldVersion + "'...");
          
          List<String> data = mSqlProvider.getDeltaScript(mContext, mDbName, oldVersion);
          
          try
          {
            execSQL(db, data);
            
            Log.i(LOG_TAG, "Database '" + mDbName + "' updated from version '" + (oldVersion - 1)
                + "' to version '" + oldVersion + "'.");
          }
          catch (Exception ex)
          {
            throw new DataRuntimeException(
                "Error while executing SQL script for updating database '" + mDbName + "' from version '"
                    + (oldVersion - 1) + "' to version '" + oldVersion + "': " + ex.getMessage(), 
                ex);
          }
        }
        catch (Throwable ex)
        {
          // Ends the transaction without marking it successful, which rolls it back before the
          // error is passed to the outer handler.
          db.endTransaction();
          throw ex;
        }
      }
      
      db.setTransactionSuccessful();
      db.endTransaction();
    }
    catch (Exception ex)
    {
      throw new DataRuntimeException(
          String.format("Error while upgrading database '%s': %s", mDbName, ex.getMessage()), 
          ex);
    }
  }
  
  /**
   * Runs in its own transaction, or nests inside the upgrade transaction; any failing statement
   * rolls back the whole script.
   */
  private static void execSQL(SQLiteDatabase db, List<String> sqlData)
      throws SQLException
  {
    db.beginTransaction();
    try
    {
      for (String sql : sqlData)
      {
        // Skips blank pieces, such as the text after the final ';'.
        if (!sql.trim().equals(""))
          db.execSQL(sql);
      }
      
      db.setTransactionSuccessful();
    }
    finally
    {
      db.endTransaction();
    }
  }
}
