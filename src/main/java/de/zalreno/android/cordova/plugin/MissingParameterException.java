/*
 * Runtime error with code 10 for an absent parameter. Index 0 with msg "id" gives "Parameter [0]
 * is missing: id", and a null msg leaves the suffix out.
 */
package de.zalreno.android.cordova.plugin;

import de.zalreno.android.tommy.core.TommyRuntimeException;

@SuppressWarnings("UnusedDeclaration")
public class MissingParameterException extends TommyRuntimeException {

    public static final int ERROR_CODE = 10;

    private static final long serialVersionUID = -7503033823348911957L;

    public MissingParameterException(int index, String msg) {
        super(ERROR_CODE, "Parameter [" + index + "] is missing" +
                (msg == null ? "" : ": " + msg));
    }

}
