/*
 * Serves a file API over the user projects store. processRequest first rejects any URI with a '..'
 * segment, then sends each request to a handler by method: GET lists a directory or loads a file,
 * POST renames or saves, and DELETE and HEAD each have their own handler. Each handler uses the
 * URI unchanged as the store path, calls UserProjectsFileService, and turns its result or
 * exception into a fixed-length response through the small create*Response helpers. POST bodies
 * are parsed and then rewound, so the save handler can read the raw stream again. The only field
 * is the injected service, so the singleton keeps nothing between requests.
 */
package de.zalreno.android.tommy.request;

import android.util.Log;

import de.zalreno.android.commons.component.Component;
import de.zalreno.android.tommy.core.LocalFile;
import de.zalreno.android.tommy.file.UserProjectsFileService;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import static fi.iki.elonen.NanoHTTPD.newFixedLengthResponse;

@Component(HttpRequestHandlerService.class)
@Singleton
public class HttpRequestHandlerServiceApi implements HttpRequestHandlerService {

    private static final String TAG = "HttpReqHandlerSvc";

    private final UserProjectsFileService projectService;

    /**
     * Constructor injection supplies the file service, which is the only dependency and is never
     * reassigned.
     */
    @Inject
    HttpRequestHandlerServiceApi(UserProjectsFileService projectService) {
        this.projectService = projectService;
    }

    @Override
    public Response processRequest(IHTTPSession session) {

        Response response;

        NanoHTTPD.Method method = session.getMethod();

        // This check runs before dispatch, so every method, DELETE and HEAD included, gets a 400
        // for a path such as /a/../b.
        if (hasParentSegment(getPath(session.getUri()))) {
            return createBadRequestResponse("Invalid path " + session.getUri());
        }

        switch (method) {
            case GET:
                response = processGetRequest(session);
                break;
            case POST:
                response = processPostRequest(session);
                break;
            case DELETE:
                response = processDeleteRequest(session);
                break;
            case HEAD:
                response = processHeadRequest(session);
                break;
            default:
                response = createBadRequestResponse("Method " + method.toString() + " not supported");
                break;
        }

        return response;
    }

    private Response processGetRequest(IHTTPSession session) {
        Response response;

        // The trailing slash decides the case: /docs/ lists the directory, while /docs/a.txt loads
        // the file.
        if (session.getUri().endsWith("/")) {
            // List directory
            response = processListRequest(session);
        } else {
            // Load file
            response = processLoadRequest(session);
        }

        return response;
    }

    private Response processPostRequest(IHTTPSession session) {
        Response response;

        // A directory URL can be neither saved nor renamed, so it is refused before the body is
        // read.
        if (session.getUri().endsWith("/")) {
            response = createBadRequestResponse("Method POST not supported for URL " + session.getUri());
        } else {
            try {
                // This must run before any save. A missing or non-numeric content-length makes it
                // throw, which becomes a 500 here. On success it leaves the stream rewound for
                // processSaveRequest to read.
                readPostBody(session);
            } catch (Exception e) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Failed to read post-request body", e);
                }
                return createInternalServerErrorResponse(e.getMessage());
            }
            // Only the first rename value counts. It gets the same '..' check as the URI, so
            // rename=../x gives a 400, while rename=x goes to the rename handler.
            String newName = getQueryParam(session.getParameters(), "rename");
            if (newName != null && hasParentSegment(newName)) {
                response = createBadRequestResponse("Invalid name " + newName);
            } else if (newName != null) {
                response = processRenameRequest(session, newName);
            } else {
                response = processSaveRequest(session);
            }
        }

        return response;
    }

    private Response processDeleteRequest(IHTTPSession session) {
        Response response;

        String path = getPath(session.getUri());

        try {
            projectService.delete(path);
            response = createOkResponse("");
        } catch (IOException e) {
            // Any IOException from delete is reported as a 405 with the path, not as a 500 as in
            // the other handlers.
            response = createFileAccessDeniedResponse(path);
        }

        return response;
    }

    private Response processHeadRequest(IHTTPSession session) {
        Response response;

        String path = getPath(session.getUri());

        // HEAD only reports existence: a 200 with an empty body, or a 404 whose body is the path.
        if (projectService.fileExists(path)) {
            response = createOkResponse("");
        } else {
            response = createNotFoundResponse(path);
        }

        return response;
    }

    private Response processListRequest(IHTTPSession session) {
        String path = getPath(session.getUri());
        // The optional ext value is passed to list as it is, or as null when absent.
        String extension = getQueryParam(session.getParameters(), "ext");

        try {
            String fileList = projectService.list(path, extension);
            // The string from list is sent as the JSON body unchanged.
            return newFixedLengthResponse(Response.Status.OK, "application/json", fileList);
        } catch (Exception e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Failed to process list request", e);
            }
            return createInternalServerErrorResponse(e.getMessage());
        }
    }

    private Response processLoadRequest(IHTTPSession session) {
        String path = getPath(session.getUri());

        try {
            LocalFile localFile = projectService.load(path);
            // The length from LocalFile becomes the fixed response length, and the body is taken
            // from the file's stream.
            return newFixedLengthResponse(Response.Status.OK, "application/octet-stream",
                    localFile.getInputStream(), localFile.getLength());
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Failed to process load request", e);
            }
            return createInternalServerErrorResponse(e.getMessage());
        }
    }

    private Response processRenameRequest(IHTTPSession session, String newName) {
        String path = getPath(session.getUri());

        try {
            projectService.rename(path, newName);
            return createOkResponse("");
        } catch (IOException e) {
            return createInternalServerErrorResponse(e.getMessage());
        }
    }

    private Response processSaveRequest(IHTTPSession session) {
        String path = getPath(session.getUri());

        try {
            // Check if overwrite is specified. If not, check if the file exists and return status 422 (Unprocessable Entity)
            // if the file already exists.
            String overwriteString = getQueryParam(session.getParameters(), "overwrite");
            // Boolean.parseBoolean accepts only "true", ignoring case, so overwrite=yes or
            // overwrite=1 still means no overwrite.
            boolean overwrite = overwriteString != null && Boolean.parseBoolean(overwriteString);
            // Without overwrite, an existing file gives a 422 and is not written.
            if (!overwrite && projectService.fileExists(path)) {
                return createAlreadyExistsResponse(path);
            }

            // readPostBody has already parsed this header successfully on this path. The value is
            // passed to save along with the rewound stream.
            int length = Integer.parseInt(session.getHeaders().get("content-length"));
            projectService.save(path, session.getInputStream(), length);

            // On success the saved path is echoed as the plain-text body.
            return createOkResponse(path);
        } catch (IOException e) {
            if (Log.isLoggable(TAG, Log.ERROR)) {
                Log.e(TAG, "Failed to process save request", e);
            }
            // The 500 body here is the path, not the exception message.
            return createInternalServerErrorResponse(path);
        }
    }

    /**
     * NanoHTTPD 2.3.1 has no status 422.
     */
    private enum Status implements Response.IStatus {
        /**
         * This is the only constant; createAlreadyExistsResponse uses it when a save would hit an
         * existing file.
         */
        UNPROCESSABLE_ENTITY(422, "Unprocessable Entity");

        private final int mRequestStatus;
        private final String mDescription;

        Status(int requestStatus, String description) {
            mRequestStatus = requestStatus;
            mDescription = description;
        }

        @Override
        public String getDescription() {
            // Joins the code and the phrase, so 422 and "Unprocessable Entity" give "422
            // Unprocessable Entity".
            return mRequestStatus + " " + mDescription;
        }

        @Override
        public int getRequestStatus() {
            return mRequestStatus;
        }
    }

    private Response createBadRequestResponse(String message) {
        return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", message);
    }

    private Response createOkResponse(String message) {
        return newFixedLengthResponse(Response.Status.OK, "text/plain", message);
    }

    private Response createNotFoundResponse(String path) {
        return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", path);
    }

    private Response createInternalServerErrorResponse(String message) {
        return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", message);
    }

    private Response createAlreadyExistsResponse(String message) {
        return newFixedLengthResponse(Status.UNPROCESSABLE_ENTITY, "text/plain", message);
    }

    private Response createFileAccessDeniedResponse(String message) {
        // Used only for a failed delete, with status 405.
        return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, "text/plain", message);
    }

    /**
     * NanoHTTPD hands on the URI already decoded: a second decode would turn '+' into a blank and
     * fail on '%'.
     */
    private String getPath(String path) {
        return path;
    }

    private boolean hasParentSegment(String path) {
        // Splits on both '/' and '\' so either separator is checked. Only a whole segment equal to
        // '..' matches, so /a/..b/c passes while /a/../c and a\..\b are caught.
        for (String segment : path.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                return true;
            }
        }
        return false;
    }

    private String getQueryParam(Map<String, List<String>> params, String name) {
        List<String> value = params.get(name);
        // Returns the first value for the name; a missing key or an empty list gives null.
        return value != null && value.size() > 0 ? value.get(0) : null;
    }

    private void readPostBody(IHTTPSession session) throws IOException, NanoHTTPD.ResponseException {
        // Parses the body, then rewinds the stream so the body can be read again afterwards.
        Map<String, String> bodyFiles = new HashMap<>();
        int length = Integer.parseInt(session.getHeaders().get("content-length"));
        // Marking with content-length as the read limit lets reset return to the start after
        // parseBody has consumed up to that many bytes.
        session.getInputStream().mark(length);
        session.parseBody(bodyFiles);
        session.getInputStream().reset();
    }

}
