package de.zalreno.android.commons.database;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * This implementation provides a list based batch of SQL
 * argument lists.
 *
 */
public class DefaultSqlBatch implements SqlBatch
{
	private final Iterator<Object[]> mArgs;
	
	public DefaultSqlBatch(Collection<Object[]> args)
	{
		if (args == null)
			throw new IllegalArgumentException("The batch data is null.");
		
		// make a safe copy.
		mArgs = new LinkedList<Object[]>(args).iterator();
	}
	
	@Override
	public boolean hasNext() 
	{
		return mArgs.hasNext();
	}

	@Override
	public Object[] next()
	{
		return mArgs.next();
	}

	@Override
	public void remove()
	{
		// Removes from the internal copy only, never from the collection passed in.
		mArgs.remove();		
	}
}
