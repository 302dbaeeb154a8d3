package de.zalreno.android.commons.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import java.util.LinkedList;
import java.util.List;

/**
 * Collection various SQL-related utility methods.
 */
public final class SqlHelper {
	/**
	 * Retrieve an object from a database using a query. All parameters are bound to the
	 * query. Therefore SQL injection is prevented. 
	 * 
	 * @param <T> the result object type
	 * @param pDb the database
	 * @param pSql the query
	 * @param pRowMapper the row mapper
	 * @param pParams the query parameters
	 * 
	 * @return the object from the result
	 * 
	 * @throws DataRuntimeException in case of errors thrown by the underlying system
	 */
	public static <T> T queryForObject(final SQLiteDatabase pDb, final String pSql,
			final RowMapper<T> pRowMapper, final Object... pParams) throws DataRuntimeException {
		// Holding a reference keeps the database from being closed under the query; the outer
		// finally always releases it.
		pDb.acquireReference();
		
		try {
			final String[] params = convertToStringArray(pParams);
			
			final Cursor c = pDb.rawQuery(pSql, params);
			try {
				// No row returns null. More than one row is an error, so exactly zero or one row
				// is allowed.
				if (c.moveToFirst()) {
					final T result = pRowMapper.mapRow(c);
					
					if (c.moveToNext()) {
						throw new DataRuntimeException("Only 1 result expected.");
					}
					
					return (result);
				} else {
					return (null);
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
		} catch (DataRuntimeException dr) {
			throw (dr);
		} catch (Exception ex) {
			throw (new DataRuntimeException(ex.getMessage(), ex));
		} finally {
			pDb.releaseReference();
		}
	}
	
	/**
	 * Retrieve a list of objects from a database using a query. All parameters are bound to the
	 * query. Therefore SQL injection is prevented. 
	 * 
	 * @param <T> the result object type
	 * @param pDb the database
	 * @param pSql the query
	 * @param pRowMapper the row mapper
	 * @param pParams the query parameters
	 * 
	 * @return the list of objects from the result
	 * 
	 * @throws DataRuntimeException in case of errors thrown by the underlying system
	 */
	public static <T> List<T> queryForList(final SQLiteDatabase pDb, final String pSql,
			final RowMapper<T> pRowMapper, final Object... pParams) throws DataRuntimeException {
		// Holding a reference keeps the database from being closed while rows are read; the outer
		// finally always releases it.
		pDb.acquireReference();
		
		try {
			// An empty result gives an empty list, never null.
			final List<T> resultList = new LinkedList<T>();
			
			final String[] params = convertToStringArray(pParams);
			
			final Cursor c = pDb.rawQuery(pSql, params);
			try {
				if (c.moveToFirst()) {
					do {
						final T result = pRowMapper.mapRow(c);
						
						// Rows that the mapper turns into null are dropped, so the list can be
						// shorter than the row count.
						if (result != null) {
							resultList.add(result);
						}
					} while (c.moveToNext());
				}
			} finally {
				if (c != null) {
					c.close();
				}
			}
			
			return (resultList);
		} catch (DataRuntimeException dr) {
			throw (dr);
		} catch (Exception ex) {
			throw (new DataRuntimeException(ex.getMessage(), ex));
		} finally {
			pDb.releaseReference();
		}
	}
	
	/**
	 * Execute a single SQL statement that is NOT a SELECT or any other SQL statement that returns data.<br />
	 * It has no means to return any data (such as the number of affected rows).
	 * 
	 * @param pDb the database
	 * @param pSql the sql statement that is to be executed
	 * @param pParams the parameters of the query
	 * 
	 * @throws DataRuntimeException in case of errors thrown by the underlying system
	 */
	public static void execute(final SQLiteDatabase pDb,
			final String pSql, final Object... pParams) throws DataRuntimeException {
		try {
			// The reference is held only around execSQL and is released even when it throws. Any
			// failure is rethrown as a DataRuntimeException.
			pDb.acquireReference();
			
			try {
				pDb.execSQL(pSql, pParams);
			} finally {
				pDb.releaseReference();
			}
		} catch (DataRuntimeException dr) {
			throw (dr);
		} catch (Exception ex) {
			throw (new DataRuntimeException(ex.getMessage(), ex));
		}
	}
	
	/**
	 * Execute multiple statements using the same prepared statement. This call
	 * offers the advantage of efficiency.
	 * 
	 * @param pDb the database
	 * @param pSql the sql statement that is to be executed
	 * @param pSqlBatch the collection of insert data
	 * 
	 * @throws DataRuntimeException in case of errors thrown by the underlying system
	 */
	public static void executeBatch(final SQLiteDatabase pDb,
			final String pSql, final SqlBatch pSqlBatch)
	throws DataRuntimeException {
		try {
			pDb.acquireReference();
			
			try {
				// All rows run in one transaction, so a failing row rolls back every row before
				// it.
				pDb.beginTransaction();

				try {
					final SQLiteStatement sqlSt = pDb.compileStatement(pSql);
					
					try {
						while (pSqlBatch.hasNext() == true) {
							final Object[] params = pSqlBatch.next();
							
							/* Binds the given Object to the given SQLitequery parameter,
							 * but there is no such thing as java.sql.Types.NULL in SQLiteProgram,
							 * so I have to differentiate myself. 
							 */
							
							// 1. Iterate over the given values
							for (int i = 0; i < params.length; i++) {
								// 2. Bind any String to the position i, and
								// convert if any other value is given.
								if (params[i] == null) {
									// SQLite parameter positions start at 1, so params[0] binds to
									// position 1.
									sqlSt.bindNull(i + 1);
								} else {
									// Every non-null value is bound as its String.valueOf text.
									// For example, 42 is bound as "42".
									sqlSt.bindString(i + 1, String.valueOf(params[i]));
								}
							}
							
							// 3. Execute the statement
							sqlSt.execute();
							
							// 4. Free up any resources
							sqlSt.clearBindings();
						}
						
						// This is reached only if every row executed. Otherwise endTransaction
						// rolls back.
						pDb.setTransactionSuccessful();
					} finally {
						if (sqlSt != null) {
							sqlSt.close();
						}
					}
				} finally {
					// The statement is closed before the transaction ends, because the inner
					// finally runs first.
					pDb.endTransaction();
				}
			} finally {
				pDb.releaseReference();
			}
		} catch (Exception ex) {
			throw (new DataRuntimeException(ex.getMessage(), ex));
		}
	}
	
	/**
	 * Creates the string array from the given object array.
	 * 
	 * @param pParams the object array
	 * 
	 * @return the string array
	 */
	private static String[] convertToStringArray(final Object... pParams) {
		// A null varargs array becomes an empty argument list.
		if (pParams == null) {
			return (new String[0]);
		}
		
		final String[] params = new String[pParams.length];
		
		for (int i = 0; i < pParams.length; i++) {
			// Null elements stay null in the result instead of becoming the text "null".
			if (pParams[i] != null) {
				params[i] = String.valueOf(pParams[i]);
			}
		}
		
		return (params);
	}
	
	// ------------------------------------------------------------------------
	
	/**
	 * Prevent instantiation.
	 */
	private SqlHelper() {
		// nothing to do
	}
}
