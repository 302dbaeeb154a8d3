package de.zalreno.android.commons.database;

import android.database.Cursor;

/**
 * This interface defines a mapper for converting a current row 
 * from a {@link Cursor} to an entity.
 * 
 * @param <Entity> The entity type to be returned.
 */
public interface RowMapper<Entity> 
{
	/**
	 * Maps the current row of the specified database {@link Cursor} to 
	 * an object.
	 * 
	 * @param cursor The cursor which is already located to the row, 
	 * which should be mapped.
	 * @return A new object which is mapped from the cursor.
	 * 
	 * @throws DataRuntimeException Thrown on mapping errors.
	 */
	Entity mapRow(Cursor cursor) throws DataRuntimeException; 
}
