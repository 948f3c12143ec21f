package app.cache;

import android.net.Uri;

import androidx.core.content.FileProvider;

import util.Logger;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

/** Resolves content URIs against the roots configured for one provider. */
public final class FileRootResolver {
    public final String authority;
    public final HashMap roots = new HashMap();

    /** Creates a resolver for the given provider authority. */
    public FileRootResolver(String authority) {
        this.authority = authority;
    }

    /**
     * Reconstructs the canonical file represented by a provider-produced content URI,
     * or returns null when it cannot be resolved.
     */
    public final File getFileForUri(Uri uri) {
        String encodedPath = uri.getEncodedPath();
        // Expects the form /tag/path; a path with no second slash makes substring throw instead of
        // returning null.
        int slash = encodedPath.indexOf('/', 1);
        // Tag and path are decoded after splitting, so an encoded slash stays inside its own part.
        String tag = Uri.decode(encodedPath.substring(1, slash));
        String path = Uri.decode(encodedPath.substring(slash + 1));
        File root = (File) this.roots.get(tag);
        if (root == null) {
            Logger.log(uri, "Unable to find configured root for ");
            return null;
        }
        File file = new File(root, path);
        try {
            // Canonical form resolves ".." and symbolic links, so the prefix check below sees the
            // real location.
            file = file.getCanonicalFile();
        } catch (IOException e) {
            Logger.log(file, "Failed to resolve canonical path for ");
            return null;
        }
        String filePath = removeTrailingSlash(file.getPath());
        // The root is compared as stored, so roots must hold canonical paths or files under them
        // fail the check.
        String rootPath = removeTrailingSlash(root.getPath());
        // The file must be the root itself or lie below it.
        if (!filePath.equals(rootPath) && !filePath.startsWith(rootPath.concat("/"))) {
            // Escaping the root throws, unlike the other failures, which return null.
            throw new SecurityException("Resolved path jumped beyond configured root");
        }
        return file;
    }

    /** Drops one trailing slash, as androidx FileProvider does (its own copy is private). */
    private static String removeTrailingSlash(String path) {
        return path.length() > 0 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
    }
}
