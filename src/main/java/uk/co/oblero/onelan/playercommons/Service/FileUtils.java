package uk.co.oblero.onelan.playercommons.Service;

import java.io.File;

/**
 * Localise FileUtils functions
 */
public class FileUtils {
    /**
     * Each segment is appended as a child of the one before it. With no segments, root itself is
     * returned.
     */
    public static File buildPath(File root, String... paths)
    {
        int i = 0;
        File result = root;
        while(i<paths.length) {
            result = new File(result, paths[i++]);
        }
        return result;
    }

    /**
     * Creates a path functionally equivalent to root + '/' + join(paths, '/')
     * @param root The first directory/file
     * @param otherPaths Subsequent directories and file
     * @return File
     */
    public static File buildPath(String root, String... otherPaths)
    {
        return buildPath(new File(root), otherPaths);
    }
}
