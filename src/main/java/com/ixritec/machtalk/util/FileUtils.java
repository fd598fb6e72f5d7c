/*
 * Reads, deletes, renames and counts files, resolving folder and file names under Config2.basePath
 * through one helper, and unpacks zip archives. Most failures come back as false or null rather
 * than as exceptions; unzip instead throws IOException.
 */
package com.ixritec.machtalk.util;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File helpers. Folder names are taken under Config2.basePath; a null folder means basePath itself.
 */
public class FileUtils {

    /**
     * A null name yields the folder itself, so exists(dir, null) tests the folder and delete(dir,
     * null) removes it whole.
     */
    private static File file(String dir, String name) {
        File base = dir == null ? new File(Config2.basePath) : new File(Config2.basePath, dir);
        return name == null ? base : new File(base, name);
    }

    public static boolean exists(String dir, String name) {
        return file(dir, name).exists();
    }

    /**
     * 统计目录下的文件数
     *
     * @param recursive 是否包含子目录中的文件
     */
    public static long countFiles(File dir, boolean recursive) {
        long count = 0;
        // listFiles returns null for a non-folder or an unreadable folder, so such input counts as
        // 0; folders themselves are never counted.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    if (recursive) {
                        count += countFiles(f, true);
                    }
                } else {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * 解压zip文件到目标目录
     */
    public static void unzip(String zipPath, String targetFolder) throws IOException {
        File target = new File(targetFolder);
        target.mkdirs();
        ZipInputStream zis = new ZipInputStream(new FileInputStream(zipPath));
        try {
            byte[] buffer = new byte[4096];
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                // Entry names such as "../x" resolve outside the target and are skipped by the
                // check below. Appending the separator also rejects a sibling folder like
                // "target2" and an entry that resolves to the target itself.
                File out = new File(target, entry.getName());
                // 不允许条目写到目标目录之外
                if (!out.getCanonicalPath().startsWith(target.getCanonicalPath() + File.separator)) {
                    continue;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                    continue;
                }
                // Entries may arrive without their folder entries, so parent folders are created
                // before each file is written.
                out.getParentFile().mkdirs();
                OutputStream os = new BufferedOutputStream(new FileOutputStream(out));
                try {
                    int len;
                    // Reads only from the current entry; read returns -1 at the entry's end, which
                    // ends this loop before getNextEntry moves on.
                    while ((len = zis.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                } finally {
                    os.close();
                }
            }
        } finally {
            zis.close();
        }
    }

    /**
     * 删除文件或目录(含内容)
     */
    public static boolean delete(String dir, String name) {
        return deleteFile(file(dir, name));
    }

    /**
     * Children are removed first because File.delete fails on a non-empty folder; only the
     * top-level result is returned, and a failed child leaves the parent undeleted, which shows up
     * as false.
     */
    private static boolean deleteFile(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteFile(c);
            }
        }
        return f.delete();
    }

    public static boolean rename(String dir, String from, String to) {
        // Both names resolve in the same folder, so this renames within it; renameTo reports
        // failure as false.
        return file(dir, from).renameTo(file(dir, to));
    }

    /**
     * 读取文本文件, 不存在时返回null
     */
    public static String readText(String dir, String name) {
        File f = file(dir, name);
        // Missing paths and folders both return null before any stream is opened.
        if (!f.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(f);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            // The bytes are gathered whole and decoded once as UTF-8, so multi-byte characters
            // split across buffer reads stay intact.
            return bos.toString("UTF-8");
        } catch (IOException e) {
            Logger.error("FileUtils", "read " + f + " failed: " + e.getMessage());
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
