package com.lc.ibps.base.web.util;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.springframework.web.multipart.MultipartFile;

import com.lc.ibps.base.framework.id.UniqueIdUtil;

import cn.hutool.core.util.ZipUtil;

/**
 * 服务的文件目录（系统临时目录下的 bpm-files）与上传文件的解压。
 */
public class AppFileUtil {
	public static final String TEMP_PATH = "temp";
	/**
	 * Fixed once at class load from java.io.tmpdir.
	 */
	private static final String ROOT = new File(System.getProperty("java.io.tmpdir"), "bpm-files").getPath();

	/** The absolute path of a path under the service's file folder. */
	public static String getRealPath(String path) {
		return new File(ROOT, path).getPath();
	}

	/** Extracts the uploaded zip into a new temporary folder and returns the folder's path. */
	public static String unZipFile(MultipartFile file) throws Exception {
		// A new id per call keeps concurrent uploads in separate folders; nothing here removes the
		// folder.
		File dir = new File(getRealPath(TEMP_PATH), UniqueIdUtil.getId());
		// Entry names are read as UTF-8.
		ZipUtil.unzip(file.getInputStream(), dir, StandardCharsets.UTF_8);
		return dir.getPath();
	}
}
