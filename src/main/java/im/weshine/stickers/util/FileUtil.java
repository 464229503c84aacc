/*
 * Null-checked file helpers that return a flag or null instead of throwing. copyFile removes a
 * partly written target on I/O errors. deleteDir, getDirSize and clearDir walk directories
 * recursively through listFiles, and delete and deleteDir both use clearDir to empty a directory
 * before removing it.
 */
package im.weshine.stickers.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * True when the directory exists afterwards.
     */
    public static boolean mkdirs(String dir) {
        if (dir == null) {
            return false;
        }
        File file = new File(dir);
        return file.isDirectory() || file.mkdirs();
    }

    /**
     * Copies from → to, creating the target's parent directories. A failed copy leaves no partial
     * target behind.
     */
    public static boolean copyFile(String from, String to) {
        // Returns false, and creates nothing, when either path is null or the source is not a
        // regular file, for example a directory or a missing file.
        if (from == null || to == null) {
            return false;
        }
        File source = new File(from);
        File target = new File(to);
        if (!source.isFile()) {
            return false;
        }
        if (target.getParentFile() != null) {
            // The result is ignored. If the parent cannot be made, opening the target throws and
            // the catch block below returns false.
            mkdirs(target.getParent());
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // The output is closed before the delete so the file is no longer held open. Nulling
            // it keeps the finally block from closing it a second time.
            closeQuietly(out);
            out = null;
            target.delete();
            return false;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Deletes a file, or a directory with its contents.
     */
    public static boolean delete(String path) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        if (file.isDirectory()) {
            return deleteDir(path);
        }
        // A missing file counts as deleted.
        return !file.exists() || file.delete();
    }

    public static boolean deleteDir(String dir) {
        if (dir == null) {
            return false;
        }
        File file = new File(dir);
        if (!file.exists()) {
            // A directory that is already gone counts as deleted.
            return true;
        }
        // The directory is emptied first because File.delete removes only empty directories.
        clearDir(file);
        return file.delete();
    }

    /**
     * Makes sure the file exists (parent directories included) and returns it; null when it cannot
     * be created.
     */
    public static File ensureFile(String path) {
        // path must not be null, since new File(null) throws. If the path names a directory, null
        // is returned.
        File file = new File(path);
        if (file.isFile()) {
            return file;
        }
        if (file.getParentFile() != null) {
            mkdirs(file.getParent());
        }
        try {
            // createNewFile returns false when the file already exists, so isFile accepts a file
            // that was already there or was made in the meantime.
            if (file.createNewFile() || file.isFile()) {
                return file;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Total bytes of all files below dir (0 when it does not exist).
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        File[] children = dir.listFiles();
        // listFiles gives null for an unreadable directory, which then counts as 0 bytes.
        if (children != null) {
            for (File child : children) {
                size += getDirSize(child);
            }
        }
        return size;
    }

    /**
     * Removes everything inside dir; dir itself stays.
     */
    public static void clearDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                // Subdirectories are emptied before their own delete, since only an empty
                // directory can be removed.
                clearDir(child);
            }
            child.delete();
        }
    }

    public static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
