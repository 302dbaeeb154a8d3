/*
 * Stores files under a root directory on the file system, with every relative path resolved by
 * getFile as new File(mRootDir, relativePath). The storage type is whatever the caller passed in
 * and is only reported back. Listings, checks and sizes follow java.io.File results directly.
 * Reads of non-files give null, and writes replace any existing file.
 */
package de.zalreno.android.tommy.file;

import de.zalreno.android.commons.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.regex.Pattern;

/**
 * Default file storage on the file system.
 */
final class DefaultFileStorage implements FileStorage {
    
    private final FileStorageType mType;
    private final File mRootDir;
    
    DefaultFileStorage(FileStorageType type, File rootDir) {
        mType = type;
        mRootDir = rootDir;
    }

    @Override
    public FileStorageType getType() {
        return mType;
    }

    @Override
    public InputStream read(String relativePath) throws IOException {
        final File file = getFile(relativePath);
        // A missing path or a directory gives null rather than an exception.
        if (file.isFile()) {
            return new FileInputStream(file);
        } else {
            return null;
        }
    }

    @Override
    public OutputStream write(String relativePath) throws FileNotFoundException {
        // Missing parent directories are created and an existing regular file is deleted, so the
        // stream always starts on an empty file. If the directories cannot be made, the
        // FileOutputStream constructor throws FileNotFoundException.
        final File file = getFile(relativePath);
        final File parentDir = file.getParentFile();
        parentDir.mkdirs();
        if (file.isFile()) {
            file.delete();
        }
        return new FileOutputStream(file);
    }

    @Override
    public void delete(String relativePath) throws IOException {
        FileUtils.delete(getFile(relativePath));
    }
    
    @Override
    public Collection<String> listFiles(String relativePath, Pattern namePattern) {
        return list(relativePath, namePattern, true);
    }
    
    @Override
    public Collection<String> listDirectories(String relativePath, Pattern namePattern) {
        return list(relativePath, namePattern, false);
    }

    /**
     * File.listFiles returns null when the path is not a readable directory, so that case and an
     * empty directory both give an empty set. The result holds bare names, not paths, and matches
     * the pattern against the whole name.
     */
    private Collection<String> list(String relativePath, Pattern namePattern, boolean listFiles) {
        final File[] files = getFile(relativePath).listFiles();
        if (files == null || files.length == 0) {
            return Collections.emptySet();
        }
        final Collection<String> filteredFiles = new HashSet<>();
        for (final File file : files) {
            final String name = file.getName();
            if (namePattern.matcher(name).matches()) {
                final boolean isDirectory = file.isDirectory();
                if (listFiles && isDirectory || !listFiles && !isDirectory) {
                    continue;
                }
                filteredFiles.add(name);
            }
        }
        return filteredFiles;
    }

    @Override
    public boolean isFile(String filename) {
        return getFile(filename).isFile();
    }

    @Override
    public boolean isDirectory(String filename) {
        return getFile(filename).isDirectory();
    }

    @Override
    public long getFilesize(String relativePath) {
        final File file = getFile(relativePath);
        // Directories and missing paths both report -1.
        if (file.isFile()) {
            return file.length();
        }
        return -1L;
    }
    
    private File getFile(String relativePath) {
        return new File(mRootDir, relativePath);
    }

    @Override
    public String getAbsolutePath(String relativePath) {
        return getFile(relativePath).getAbsolutePath();
    }
    
    @Override
    public boolean isWritable() {
        return true;
    }

}
