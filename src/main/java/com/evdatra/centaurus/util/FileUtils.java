/*
 * File helpers built on java.io: copying by streaming, recursive delete, and writing UTF-8 text.
 * Copy and write create missing parent directories first. copyFile reports errors by returning
 * false, while the other two throw IOException.
 */
package com.evdatra.centaurus.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件操作
 */
public class FileUtils {

	/**
	 * 复制文件,目标文件已存在时覆盖
	 * @return 复制成功返回true
	 */
	public static boolean copyFile(File srcFile, File destFile) {
		// A missing source or a directory both return false before anything is created.
		if (!srcFile.isFile()) {
			return false;
		}
		File parent = destFile.getParentFile();
		if (parent != null && !parent.exists()) {
			// The mkdirs result is ignored. If it fails, opening the output stream throws and the
			// copy returns false.
			parent.mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(srcFile);
			out = new FileOutputStream(destFile);
			byte[] buffer = new byte[8192];
			int len;
			// read returns -1 only at end of file. Writing exactly len bytes handles a last chunk
			// shorter than the 8 KB buffer.
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			try {
				if (in != null) in.close();
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 删除目录下的全部文件和子目录
	 * @param filePath 目录或文件路径
	 * @param deleteThisPath 是否连同此目录(文件)本身一起删除
	 */
	public static void deleteFolderFile(String filePath, boolean deleteThisPath) throws IOException {
		File file = new File(filePath);
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if (files != null) {
				for (File child : files) {
					// Children are deleted with deleteThisPath true, so the tree is emptied
					// bottom-up. A directory can only be deleted once it is empty, which is why
					// the parent's own delete runs after this loop.
					deleteFolderFile(child.getAbsolutePath(), true);
				}
			}
		}
		// A path that does not exist is silently skipped. The first delete that fails throws,
		// which stops the walk over any remaining siblings.
		if (deleteThisPath && file.exists() && !file.delete()) {
			throw new IOException("无法删除: " + filePath);
		}
	}

	/**
	 * 写文本文件,所在目录不存在时创建
	 */
	public static void writeFile(String filePath, String content) throws IOException {
		File file = new File(filePath);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = new FileOutputStream(file);
		try {
			// This replaces the whole file content. The encoding is fixed to UTF-8 rather than the
			// platform default.
			out.write(content.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
