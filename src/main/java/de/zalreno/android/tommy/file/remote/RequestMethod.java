package de.zalreno.android.tommy.file.remote;

/**
 * HTTP-Request methods.
 */
public enum RequestMethod {
    /**
     * HTTP POST.
     */
    POST,
    /**
     * HTTP GET.
     */
    GET
}
