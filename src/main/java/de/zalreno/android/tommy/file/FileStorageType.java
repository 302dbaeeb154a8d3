package de.zalreno.android.tommy.file;

/**
 * The file service distinguishes storage locations by the type.
 */
public enum FileStorageType {

    /** Internal read-only resources   **/
    RESOURCES,
    /** Private writable area of the application **/
    PROTECTED,
    /** Application specific area on the external storage **/
    UNPROTECTED,
    /** Public area on the external storage **/
    PUBLIC,
    /** Application package **/
    APPLICATION,
};
