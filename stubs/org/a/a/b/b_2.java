// Thin stand-in under the obfuscated name, handing on to org.apache.commons.io.FileUtils.
package org.a.a.b;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.List;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.IOFileFilter;

public final class b_2 {
    public static void b(File dir) throws IOException { FileUtils.deleteDirectory(dir); }
    public static void b(File src, File dst) throws IOException { FileUtils.copyDirectory(src, dst); }
    public static List<String> e(File f) throws IOException { return FileUtils.readLines(f); }
    public static void a(File f, Collection<?> lines, boolean append) throws IOException { FileUtils.writeLines(f, lines, append); }
    public static void a(File f, CharSequence data) throws IOException { FileUtils.write(f, data); }
    public static String d(File f) throws IOException { return FileUtils.readFileToString(f); }
    public static Collection<File> a(File dir, String[] ext, boolean recursive) { return FileUtils.listFiles(dir, ext, recursive); }
    public static Collection<File> a(File dir, IOFileFilter files, IOFileFilter dirs) { return FileUtils.listFiles(dir, files, dirs); }
    public static boolean a(File f1, File f2) throws IOException { return FileUtils.contentEquals(f1, f2); }
    public static long i(File dir) { return FileUtils.sizeOfDirectory(dir); }
    public static void c(File f, String data) throws IOException { FileUtils.writeStringToFile(f, data); }
    public static f f(File file) throws IOException { return new f(FileUtils.lineIterator(file)); }
}
