/*
 * Deletes a directory tree or a single path through Hutool's recursive delete.
 */
package com.lc.ibps.base.core.util;

import java.io.File;

/**
 * 文件工具。
 */
public class FileUtil {

	public static void deleteDir(File dir) {
		cn.hutool.core.io.FileUtil.del(dir);
	}

	public static void deleteFile(String path) {
		cn.hutool.core.io.FileUtil.del(path);
	}
}
