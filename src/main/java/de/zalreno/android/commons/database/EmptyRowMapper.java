package de.zalreno.android.commons.database;

import android.database.Cursor;

/**
 * This implementation provides an empty {@link RowMapper} which supports
 * execution operations such as update, delete, etc.
 * 
 */
public final class EmptyRowMapper implements RowMapper<Object>
{
	/**
	 * One shared instance, since the mapper has no state.
	 */
	public static EmptyRowMapper ROW_MAPPER = new EmptyRowMapper();
	
	private EmptyRowMapper() { }

	@Override
	public Object mapRow(Cursor cursor) throws DataRuntimeException
	{
		// Always null; rows are ignored for statements such as update or delete.
		return null;
	}
}
