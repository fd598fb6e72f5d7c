/*
 * Lists, extracts and builds zip archives on the local file system. unzipFile first scans entry
 * names to decide whether extracted file names get the prefix treatment, then reopens the file and
 * hands it to unzip. unzip writes each entry under the output folder, skipping names that contain
 * spaces and entries that would resolve outside that folder. zipDirectory walks a file or
 * directory tree through the recursive addEntry and names entries relative to the source's parent.
 */
package com.garrevan.base.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {
	private static final String LOG_TAG = ZipUtil.class.getSimpleName();

    /**
     * 列出zip包的条目
     */
    public static List<File> listZipEntries(String zipFileName, boolean listDirs, boolean listFiles) throws Exception {
        List<File> fileList = new ArrayList<File>();
        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFileName));
        ZipEntry entry;
        try {
        while ((entry = in.getNextEntry()) != null) {
            String entryName = entry.getName();
            if (entry.isDirectory()) {
            	String subFile = entryName.substring(0, entryName.length() - 1);
            	File file = new File(subFile);
            	if (listDirs) {
            		fileList.add(file);
            	}
            } else {
            	File file = new File(entryName);
                if (listFiles) {
            		fileList.add(file);
            	}
            }
        }
        } finally {
            in.close();
        }
        return fileList;
    }

    /**
     * 解压文件
     */
    public static void unzipFile(String zipFileName, String outputFolder) throws IOException {
    	Logger.info(LOG_TAG, "unzip file:" + zipFileName);
    	// Stays true unless an index.html outside help/ appears before any design.xml; the first
    	// match of either name ends the scan. If neither name occurs, it stays true.
    	boolean hasPrefix = true;
    	InputStream is = new FileInputStream(zipFileName);
    	ZipInputStream zis = new ZipInputStream(is);
		ZipEntry entry;
		try {
		while ((entry = zis.getNextEntry()) != null) {
			String fileName = entry.getName();
			if (fileName == null) {
				continue;
			}else if (fileName.contains("design.xml")) {
		    	is.close();
		    	break;
		    }else if (fileName.contains("index.html") && !fileName.contains("help/")) {
		    	hasPrefix = false;
		    	is.close();
		    	break;
			}
		}
		} finally {
			zis.close();
		}
       // The archive is opened again because the scan above consumed the first stream; unzip
       // closes this new stream when it closes its ZipInputStream.
       unzip(new FileInputStream(zipFileName), outputFolder, hasPrefix);
    }

    /**
     * 扩展的解压，解压后的文件可以带前缀
     */
    public static void unzip(InputStream is, String outputFolder) throws IOException {
    	unzip(is, outputFolder, true);
    }

    /**
     * 扩展的解压，解压后的文件可以带前缀
     */
    public static void unzip(InputStream is, String outputFolder, boolean hasPrefix) throws IOException {
        long startTime = System.currentTimeMillis();
        File file = new File(outputFolder);
        FileOutputStream fileOutputStream = null;
        if (!file.exists()) {
            // A failed mkdirs is only logged; extraction still goes ahead.
            boolean mkdirs = file.mkdirs();
            Logger.error(LOG_TAG, "create zip output folder[" + outputFolder + "]:" + mkdirs);
        }
        ZipInputStream zipdr = null;
        try {
            zipdr = new ZipInputStream(is);
            ZipEntry entry;
            while ((entry = zipdr.getNextEntry()) != null) {
                String fileName = entry.getName();
                // An entry with a space anywhere in its name is skipped, not extracted.
                if (fileName.contains(" ")) {
                    Logger.error(LOG_TAG,fileName+" is forbidden for file name. White space should not in file name.");
                    continue;
                }
                if (fileName.contains(File.separator)) {
                    // Only the first path segment is created here; deeper parent folders come from
                    // the getParentFile().mkdirs() call before each file is written.
                    String sub = fileName.substring(0, fileName.indexOf(File.separator));
                    File subFile = new File(outputFolder + File.separator + sub);
                    subFile.mkdirs();
                }
                if (entry.isDirectory()) {
                    String subFileName = fileName.substring(0, fileName.length() - 1);
                    File subFile = new File(outputFolder + File.separator + subFileName);
                    subFile.mkdirs();
                } else {
                	if(hasPrefix) {
                		// With hasPrefix, the name goes through CommonUtils.stripImageExtension
                		// before the target path is built.
                		fileName = CommonUtils.stripImageExtension(fileName);
                	}
                    File unzipFile = new File(outputFolder + File.separator + fileName);
                    // 不允许条目写到输出目录之外
                    if (!unzipFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                        Logger.error(LOG_TAG, fileName + " is outside of the output folder.");
                        continue;
                    }
                    try {
                        unzipFile.getParentFile().mkdirs();
                        // An existing file is deleted and recreated so the entry replaces it. An
                        // IOException here skips only this entry.
                        boolean newFile = unzipFile.createNewFile();
                        if (!newFile) {
                            unzipFile.delete();
                            unzipFile.createNewFile();
                        }
                    } catch (IOException e) {
                        Logger.error(LOG_TAG,fileName+" can not unzip from zip file, please check!");
                        continue;
                    }
                    fileOutputStream = new FileOutputStream(unzipFile);
                    int count;
                    byte[] data = new byte[1024];
                    // ZipInputStream.read returns only the current entry's bytes and stops at that
                    // entry's end.
                    while ((count = zipdr.read(data)) > 0) {
                        fileOutputStream.write(data, 0, count);
                        fileOutputStream.flush();
                    }
                    fileOutputStream.close();
                }
            }

            long endTime = System.currentTimeMillis();
            Logger.info(LOG_TAG, "unzip consume time:" + (endTime - startTime) + "ms");
        } catch (FileNotFoundException e) {
            Logger.error(LOG_TAG, "file unzip failure:file not found");
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            Logger.error(LOG_TAG, "file unzip failure:file io exception");
            e.printStackTrace();
            throw e;
        } finally {
            // Closes the last output file if an exception interrupted a copy.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zipdr != null) {
                try {
                    zipdr.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 压缩文件/目录
     */
    public static void zipDirectory(String sourcePath, String zipPath) throws Exception {
        ZipOutputStream zos = new ZipOutputStream((new FileOutputStream(zipPath)));
        File file = new File(sourcePath);
        try {
            // Entry names are relative to the source's parent, so zipping /a/b gives entries that
            // start with b.
            addEntry(file.getParent() + File.separator, file.getName(), zos);
            zos.finish();
        } finally {
            zos.close();
        }
    }

    private static void addEntry(String dirName, String entryName, ZipOutputStream zos) throws Exception {
        if (zos != null) {
            File file = new File(dirName + entryName);
            // A regular file becomes one entry and is copied in 4096-byte chunks.
            if (file.isFile()) {
                ZipEntry zipEntry = new ZipEntry(entryName);
                FileInputStream in = new FileInputStream(file);
                try {
                    zos.putNextEntry(zipEntry);
                    byte[] buffer = new byte[4096];
                    int numRead;
                    while ((numRead = in.read(buffer)) != -1) {
                        zos.write(buffer, 0, numRead);
                    }
                } finally {
                    in.close();
                }
                zos.closeEntry();
            } else {
                String fileList[] = file.list();
                // An empty directory gets its own entry ending in a separator so that it survives
                // extraction; a non-empty directory gets no entry of its own, only entries for its
                // children.
                if (fileList.length <= 0) {
                    zos.putNextEntry(new ZipEntry(entryName + File.separator));
                    zos.closeEntry();
                }
                for (int i = 0; i < fileList.length; i++) {
                    addEntry(dirName, entryName + File.separator + fileList[i], zos);
                }
            }
        }
    }
}
