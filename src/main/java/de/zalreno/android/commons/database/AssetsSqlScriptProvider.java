package de.zalreno.android.commons.database;

import android.content.Context;
import android.util.AndroidRuntimeException;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

/**
 * An instance of this class provides the SQL schema creation and
 * update statements from assets for a {@link DatabaseOpenHelper}.
 * To create a file name with dynamic parts, you can use the tags 
 * <code>{dbName}</code> and <code>{version}</code>. Each tag will
 * replaced with the corresponding runtime value.
 * <p>
 * Example 1: If the database name is "myDatabase", the string 
 * <code>"database\{dbName}\sql\delta.sql"</code> is resolved to 
 * <code>"database\myDatabase\sql\delta.sql"</code>.
 * <p>
 * Example 2: If the database name is "myDatabase" and the 
 * database version to be updated is "2104", the string 
 * <code>"database\{dbName}\sql\delta_{version}.sql"</code> is resolved
 * to <code>"database\myDatabase\sql\delta_2104.sql"</code>.
 * 
 */
public final class AssetsSqlScriptProvider implements SqlScriptProvider
{
  /**
   * These are regular expressions for replaceAll, so the braces are escaped.
   */
  private static final String TOKEN_DB_NAME = "\\{dbName\\}";
  
  private static final String TOKEN_VERSION = "\\{version\\}";
  
  private static SqlScriptProvider defaultProvider;
  
  /**
   * Retruns a default instance of {@link SqlScriptProvider} which fetches 
   * the SQL data from the following asset files:
   * <ul>
   * <li>creation schema: "database/{dbName}/sql/schema.sql"
   * <li>delta scripts: "database/{dbName}/sql/delta_{version}.sql"
   * </ul>
   * 
   * @return A default instance of {@link AssetsSqlScriptProvider}
   */
  public static SqlScriptProvider getDefaultAssetsSqlScriptProvider()
  {
    // The default provider is created lazily under the class lock and shared by all callers.
    synchronized (AssetsSqlScriptProvider.class)
    {
      if (defaultProvider == null)
      {
        defaultProvider = new AssetsSqlScriptProvider(
            "database/{dbName}/sql/schema.sql",
            "database/{dbName}/sql/delta_{version}.sql");
      }
      
      return defaultProvider;
    }
    
  }
  
  /*
   * creation schema file name
   */
  private final String mCreationSchemaFile;
  
  /*
   * delta file name pattern
   */
  private final String mDeltaFilePattern;
  
  /**
   * Returns a provider with the given definitions.
   * @param creationSchemaFile A file name for the creation SQl schema.
   * @param deltaFilePattern A file name pattern for the update scripts.
   * @return A new instance of a {@link SqlScriptProvider}.
   * @throws IllegalArgumentException Thrown, if the creation file name or
   * the delta file pattern is invalid.
   */
  public static SqlScriptProvider getAssetsSqlScriptProvider(
      String creationSchemaFile,
      String deltaFilePattern)
          throws IllegalArgumentException
  {
    return new AssetsSqlScriptProvider(creationSchemaFile, deltaFilePattern);
  }

  private AssetsSqlScriptProvider(
      String creationSchemaFile,
      String deltaFilePattern)
          throws IllegalArgumentException
  {
    if (creationSchemaFile == null || creationSchemaFile.trim().equals(""))
      throw new IllegalArgumentException("The creation file name is null or empty.");
    
    if (deltaFilePattern == null || deltaFilePattern.trim().equals(""))
      throw new IllegalArgumentException("The delta file pattern is null or empty.");

    mCreationSchemaFile = creationSchemaFile;
    mDeltaFilePattern = deltaFilePattern;
  }
  
  /**
   * Splits the whole file on every ';'. A semicolon inside a literal or trigger body therefore
   * also splits. Any read or decoding failure becomes a DataRuntimeException.
   */
  private static List<String> loadSQL(Context context, String file) 
      throws DataRuntimeException
  {
    try (ByteArrayOutputStream out = new ByteArrayOutputStream())
    {
      try (InputStream in = context.getAssets().open(file))
      {
        // Reads in 8 KB chunks until the end of the stream, then decodes everything as UTF-8.
        byte[] data = new byte[8192];
        int read = 0;
        
        while ((read = in.read(data)) != -1)
          out.write(data, 0, read);
      }
      
      return Arrays.asList(new String(out.toByteArray(), "UTF8").split(";"));
    }
    catch (Exception ex) 
    {
      throw new DataRuntimeException("Error while reading SQL data from assets file '" 
            + file 
            + "': " + ex.getMessage(), ex);
    }
  }

  @Override
  public List<String> getCreationSchema(Context context, String dbName) 
      throws AndroidRuntimeException
  {
    // dbName is a regex replacement string, so '$' and '\' in it have special meaning.
    return loadSQL(context, mCreationSchemaFile.replaceAll(TOKEN_DB_NAME, dbName));
  }

  @Override
  public List<String> getDeltaScript(Context context, String dbName, int version) 
      throws AndroidRuntimeException
  {
    // For example, "database/{dbName}/sql/delta_{version}.sql" with dbName "shop" and version 3
    // gives "database/shop/sql/delta_3.sql". The version is not zero-padded.
    String name = mDeltaFilePattern
        .replaceAll(TOKEN_DB_NAME, dbName)
        .replaceAll(TOKEN_VERSION, String.valueOf(version));
    
    return loadSQL(context, name);
  }
}
