package com.lc.ibps.base.core.util;

/**
 * 压缩工具。
 */
public class ZipUtil {

	/** Zips the folder into a file of the same path plus ".zip"; withSrcDir keeps the folder itself as the entries' root. */
	public static void zip(String dirPath, boolean withSrcDir) {
		// Example: the folder /data/out is zipped into /data/out.zip beside it.
		cn.hutool.core.util.ZipUtil.zip(dirPath, dirPath + ".zip", withSrcDir);
	}
}
