package com.jaldavo.utils;

import java.io.File;
import java.io.FileWriter;

public class LogUtils {
	/**
	 * Appends the text and a line end to dir/fileName.
	 */
	public static void imgProcLog(String dir,String fileName,String text) {
		try (FileWriter writer=new FileWriter(new File(dir,fileName),true)) {
			writer.write(text+"\r\n");
		} catch (Exception e) {
		}
	}
}
