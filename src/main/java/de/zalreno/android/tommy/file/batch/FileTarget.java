/*
 * Maps a source path to its target storage by testing the constants' patterns in declaration
 * order, so the first match wins and SKIP_FILES yields a null storage type.
 */
package de.zalreno.android.tommy.file.batch;

import de.zalreno.android.tommy.file.FileStorageType;

import java.util.regex.Pattern;

enum FileTarget
{
    SKIP_FILES("^/?ips-filemap.json$", null),
    /**
     * Matches files under fonts/ whose text after a dot never contains "json". For example,
     * "fonts/a.ttf" matches, while "fonts/a.json" falls through to RES.
     */
    PROTECTED("^/?fonts/.+\\.((?!json).)*$", FileStorageType.PROTECTED),
    RES(".*", FileStorageType.RESOURCES);

    private final Pattern mPathPattern;

    private final FileStorageType mTarget;

    FileTarget(String pathPattern, FileStorageType target)
    {
        mPathPattern = Pattern.compile(pathPattern);
        mTarget = target;
    }

    public FileStorageType getFileStorageType()
    {
        return mTarget;
    }

    public static FileTarget getTarget(String srcPath)
    {
        for(FileTarget pattern : values())
        {
            if(pattern.mPathPattern.matcher(srcPath).matches()) return pattern;
        }

        throw new AssertionError("Implementation error: At least one target storage must be defined for each resource file. " +
                "Undefined file: " + srcPath);
    }
}
