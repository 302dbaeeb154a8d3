package de.zalreno.android.commons.database;

import android.content.Context;

import java.util.List;

/**
 * Provides the SQL scripts for creating and patching a database schema.
 */
public interface SqlScriptProvider {	
	/**
	 * Returns the SQL creation script for the database schema of defined for the given class as
	 * a list of sql statements.
	 * 
	 * @param pContext the context
	 * @param pDbName name of the db
	 *  
	 * @return created database schema script
	 * 
	 * @throws DataRuntimeException in case of errors thrown by the underlying system
	 */
	List<String> getCreationSchema(final Context pContext, final String pDbName)
	throws DataRuntimeException;
	
	/**
	 * Returns the SQL patch script for the database schema from a specific version to the current one.
	 * as a list of sql statements.
	 * 
	 * @param pContext the context
	 * @param pDbName name of the db
	 * @param pFromVersion version of the database to be patched
	 *  
	 * @return patched database schema script
	 * 
	 * @throws DataRuntimeException in case of errors thrown by the underlying system
	 */
	List<String> getDeltaScript(final Context pContext, final String pDbName,
			final int pFromVersion) throws DataRuntimeException;
}
