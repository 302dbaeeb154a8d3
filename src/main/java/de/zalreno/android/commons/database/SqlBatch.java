package de.zalreno.android.commons.database;

import java.util.Iterator;

/**
 * This interface provides a list based batch of SQL
 * argument lists.
 *
 */
public interface SqlBatch extends Iterator<Object[]>
{
}
