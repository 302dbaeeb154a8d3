/*
 * Contract for opening a URL of one accepted scheme as a LocalFile.
 */
package de.zalreno.android.tommy.core;

import java.io.IOException;

public interface UrlDispatcher {
	
	public String getAcceptedSchema();
	
	public LocalFile dispatchRequest(String url) throws IllegalArgumentException, IOException, TommyException;
}
