/*
 * Embedded HTTP server, bound to the given host and port, that passes every request to the
 * HttpRequestHandlerService fetched from the component registry when the server is constructed.
 * The service's response is returned unchanged.
 */
package de.zalreno.android.cordova.plugin;

import android.util.Log;

import de.zalreno.android.commons.component.Components;
import de.zalreno.android.tommy.request.HttpRequestHandlerService;

import fi.iki.elonen.NanoHTTPD;

public class CustomNanoHTTPD extends NanoHTTPD {

    private static final String TAG = "CustomNanoHTTPD";

    private HttpRequestHandlerService httpRequestHandlerService;

    public CustomNanoHTTPD(String host, int port) {
        super(host, port);
        httpRequestHandlerService = Components.getComponents()
                .getInstance(HttpRequestHandlerService.class);
    }

    @Override
    public Response serve(IHTTPSession session) {
        Response response;

        try {
            response = httpRequestHandlerService.processRequest(session);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage(), e);
            // Any exception from the service, checked or unchecked, is logged and turned into a
            // 500 plain-text response whose body is the exception message.
            response = createInternalServerErrorResponse(e.getMessage());
        }
        
        return response;
    }

    private Response createInternalServerErrorResponse(String message) {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain",
                message);
    }

}
