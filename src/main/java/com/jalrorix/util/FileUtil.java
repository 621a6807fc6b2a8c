/*
 * Maps download URLs to files in a cache folder, and copies files. getCachedFile hashes the URL
 * with md5 and places the name in getFileCacheDir, which creates the folder when needed. The same
 * URL always yields the same path, whether or not it was downloaded. copyFile writes through a
 * sibling .tmp file and renames it, throwing IOException when a step fails.
 */
package com.jalrorix.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files of the app: the cache of downloaded resources (one file per URL, named by the URL's MD5)
 * and copying.
 */
public class FileUtil {

    private static final String CACHE_DIR = "file_cache";

    /** The directory of cached downloads (external cache when there is one). */
    public static File getFileCacheDir(Context context) {
        File base = context.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is not available, so the internal
        // cache is used.
        if (base == null) {
            base = context.getCacheDir();
        }
        File dir = new File(base, CACHE_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Where the download of url is (or will be) kept; the file exists only once downloaded. The
     * name is the MD5 of the URL plus the URL's extension, so the same URL maps to the same file.
     */
    public static File getCachedFile(Context context, String url) {
        // A null URL is hashed like an empty one.
        String key = url == null ? "" : url;
        String name = md5(key);
        String path = key;
        // The query is dropped only for finding the extension. The hash above still covers the
        // full URL, so URLs that differ only in their query get different files.
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        int dot = path.lastIndexOf('.');
        int slash = path.lastIndexOf('/');
        // The dot must follow the last slash, and the extension, dot included, must be at most
        // five characters. Example: a URL ending in "/x/pic.jpg?w=1" gets ".jpg". One ending in
        // "/v", whose only dot is in the host, gets none.
        if (dot > slash && dot > 0 && path.length() - dot <= 5) {
            name += path.substring(dot);
        }
        return new File(getFileCacheDir(context), name);
    }

    /** Copies src into dir as name, replacing a file already there. */
    public static void copyFile(File src, File dir, String name) throws IOException {
        copyFile(src, dir, name, true);
    }

    /**
     * Copies src into dir as name. Without overwrite an existing target is left as it is. The copy
     * goes to a temporary file first, so the target is never half written.
     */
    public static void copyFile(File src, File dir, String name, boolean overwrite) throws IOException {
        if (src == null || !src.isFile()) {
            throw new IOException("No file to copy: " + src);
        }
        if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
            throw new IOException("Cannot create " + dir);
        }
        File target = new File(dir, name);
        if (target.exists() && !overwrite) {
            return;
        }
        // Copying a file onto itself is skipped, since the delete below would otherwise remove the
        // source.
        if (target.getCanonicalPath().equals(src.getCanonicalPath())) {
            return;
        }
        File tmp = new File(dir, name + ".tmp");
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(tmp);
            try {
                byte[] buffer = new byte[16 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        // The old target is removed before the rename. If that fails, the temporary copy is
        // discarded and the target keeps its old content.
        if (target.exists() && !target.delete()) {
            tmp.delete();
            throw new IOException("Cannot replace " + target);
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("Cannot write " + target);
        }
    }

    /** Lower-case hex MD5 of text. */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff stops negative bytes from being sign-extended, so each byte gives
                // exactly two hex digits.
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | IOException e) {
            // If MD5 or UTF-8 is unavailable, the name falls back to the string's hash code in
            // hex, which is shorter and not unique.
            return Integer.toHexString(text.hashCode());
        }
    }
}
