/*
 * Contract that turns one NanoHTTPD session into its HTTP response.
 */
package de.zalreno.android.tommy.request;

import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

public interface HttpRequestHandlerService {
    Response processRequest(IHTTPSession ihttpSession);
}
