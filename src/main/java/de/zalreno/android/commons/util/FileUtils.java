/*
 * Provides file moves, recursive deletes and copies, and guesses a MIME type from a file name. A
 * move tries a rename first and falls back to copy then delete. File and directory copies end in
 * StreamUtils.copy through the InputStream-to-File overload, which creates parent directories
 * first. Null arguments raise IllegalArgumentException, while file system failures raise
 * IOException.
 */
package de.zalreno.android.commons.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils
{
    public static void move(File _source, File _target) throws IllegalArgumentException, IOException
    {
        if (_source==null)
        {
            throw new IllegalArgumentException("The source file is null.");
        }

        if (_target==null)
        {
            throw new IllegalArgumentException("The target file is null.");
        }

        // Refuses to overwrite, so the target must not exist; this also keeps the copy fallback
        // from merging into an existing directory.
        if (_target.exists())
        {
            throw new IOException("The target file exists.");
        }

        // getAbsoluteFile makes getParentFile non-null even for a relative name such as "out.txt",
        // so the parent chain can be created before the rename.
        _target.getAbsoluteFile().getParentFile().mkdirs();

        // renameTo can fail, for example across file systems. The fallback copies recursively and
        // deletes only afterwards, so a copy that throws leaves the source in place.
        if (!_source.renameTo(_target))
        {
            copy(_source, _target);
            delete(_source);
        }
    }

    public static void delete(File _file) throws IllegalArgumentException, IOException
    {
        if (_file==null)
        {
            throw new IllegalArgumentException("The file is null.");
        }

        // A missing file counts as already deleted, so deleting twice is not an error.
        if (!_file.exists())
        {
            return;
        }

        if (_file.isFile())
        {
            if (!_file.delete())
            {
                throw new IOException("Unable to delete file: " + _file);
            }
        }
        else
        {
            // listFiles returns null when the directory cannot be read; this is reported before
            // any child is touched.
            final File[] children = _file.listFiles();
            if (children == null)
            {
                throw new IOException("Unable to list directory: " + _file);
            }
            for (File f : children)
            {
                delete(f);
            }

            // Children were removed depth-first above, since a directory must be empty before it
            // can be deleted.
            if (!_file.delete())
            {
                throw new IOException("Unable to delete directory: " + _file);
            }
        }
    }

    public static void copy(InputStream _input, File _target) throws IllegalArgumentException, IOException
    {
        if (_target==null)
        {
            throw new IllegalArgumentException("The target file is null.");
        }

        _target.getAbsoluteFile().getParentFile().mkdirs();

        // Try-with-resources closes only the output stream it opens; the caller keeps ownership of
        // _input.
        try (OutputStream output = new FileOutputStream(_target))
        {
            StreamUtils.copy(_input, output);
        }
    }

    public static void copy(File _source, OutputStream _output) throws IllegalArgumentException, IOException
    {
        if (_source==null)
        {
            throw new IllegalArgumentException("The source file is null.");
        }

        try (InputStream input = new FileInputStream(_source))
        {
            StreamUtils.copy(input, _output);
        }
    }

    public static void copy(File _source, File _target) throws IllegalArgumentException, IOException
    {
        if (_source==null)
        {
            throw new IllegalArgumentException("The source file is null.");
        }

        if (_target==null)
        {
            throw new IllegalArgumentException("The target file is null.");
        }

        if (_source.isFile())
        {
            if (_target.isDirectory())
            {
                // A file copied onto a directory keeps its own name, e.g. a.txt onto dir/ becomes
                // dir/a.txt.
                _target = new File(_target, _source.getName());
            }

            try (InputStream input = new FileInputStream(_source))
            {
                copy(input, _target);
            }
        }
        else if (_source.isDirectory())
        {
            if (_target.isFile())
            {
                throw new IOException("Unable to copy directoy '" + _source + "' to file '" + _target + ".");
            }

            _target.mkdirs();

            for (File f : _source.listFiles())
            {
                // Plain files go through the file-into-directory case above; subdirectories get a
                // same-named target path, so the recursion mirrors the source tree.
                if (f.isFile())
                {
                    copy(f, _target);
                }
                else
                {
                    copy(f, new File(_target, f.getName()));
                }
            }
        }
        else
        {
            // Reached when the source is neither a regular file nor a directory, typically because
            // it does not exist.
            throw new FileNotFoundException("File not found: " + _source);
        }
    }

    public static String guessMimeType(String _filename) throws IllegalArgumentException
    {
        if (_filename==null)
        {
            throw new IllegalArgumentException("The file name is null.");
        }

        final String extension;
        int index = _filename.lastIndexOf('.');
        // index>0 skips a leading dot, so ".png" has no extension, while "Photo.PNG" yields "png"
        // after lowercasing.
        if (index>0)
        {
            extension = _filename.substring(index+1).toLowerCase();
        }
        else
        {
            extension = "";
        }

        String type;
        switch (extension)
        {
            case "jpeg":
            case "jpg":
            case "jpe":
                type = "image/jpeg";
                break;
            case "png":
            case "gif":
            case "bmp":
            case "tiff":
                // The subtype is the extension itself, e.g. "gif" gives image/gif.
                type = "image/" + extension;
                break;
            case "js":
                type = "application/javascript";
                break;
            case "css":
                type = "text/css";
                break;
            case "json":
                type = "application/json";
                break;
            case "txt":
            case "props":
            case "conf":
                type = "text/plain";
                break;
            case "pdf":
                type = "application/pdf";
                break;
            default:
                type = "application/octet-stream";
        }

        return type;
    }

    private FileUtils()
    {
    }
}
