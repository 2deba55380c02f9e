package com.lc.ibps.base.web.util;

import java.io.File;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 文件下载。
 */
public class RequestUtil {

	/**
	 * Streams the file as an attachment and closes the response: what the handler writes after it is dropped. No
	 * content type is set, so that the handler's own answer does not fail on it.
	 */
	public static void downLoadFile(HttpServletRequest request, HttpServletResponse response, String filePath, String fileName)
			throws Exception {
		File file = new File(filePath);
		// Spaces become %20 instead of the + that URLEncoder writes for form encoding.
		response.setHeader("Content-Disposition", "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
		// A missing file reports length 0 here, and the copy below then throws.
		response.setContentLengthLong(file.length());
		// Closing the stream commits the response.
		try (OutputStream out = response.getOutputStream()) {
			Files.copy(file.toPath(), out);
		}
	}
}
