/*
 * Runtime error with code 11 for a parameter that is present but cannot be converted. Index 2 with
 * msg "age" gives "Parameter [2] is invalid: age", and a null msg drops the suffix.
 */
package de.zalreno.android.cordova.plugin;

import de.zalreno.android.tommy.core.TommyRuntimeException;

@SuppressWarnings("UnusedDeclaration")
public class InvalidParameterException extends TommyRuntimeException {

    public static final int ERROR_CODE = 11;

    private static final long serialVersionUID = -4102253720247415494L;

    public InvalidParameterException(int index, String msg) {
        super(ERROR_CODE, "Parameter [" + index + "] is invalid" +
                (msg == null ? "" : ": " + msg));
    }

    public InvalidParameterException(int index, String msg, Throwable cause) {
        super(ERROR_CODE, "Parameter [" + index + "] is invalid" +
                (msg == null ? "" : ": " + msg), cause);
    }

}
