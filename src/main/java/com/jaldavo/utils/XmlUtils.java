package com.jaldavo.utils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

/**
 * Reads Java Properties XML files. The profile keeps one entry per root dir, written by several
 * folder threads, so its access is synchronized.
 */
public class XmlUtils {
	private static final String PROFILE_PATH="config/Profile.xml";

	/**
	 * A missing or unreadable file gives empty properties.
	 */
	public static Properties loadProperties(String path) {
		Properties props=new Properties();
		try (FileInputStream in=new FileInputStream(path)) {
			props.loadFromXML(in);
		} catch (Exception e) {
		}
		return props;
	}

	public static synchronized String readProfileString(String key) {
		return loadProperties(PROFILE_PATH).getProperty(key,"");
	}

	public static synchronized void writeProfileString(String key,String value) {
		Properties props=loadProperties(PROFILE_PATH);
		props.setProperty(key, value);
		try (FileOutputStream out=new FileOutputStream(PROFILE_PATH)) {
			props.storeToXML(out, null);
		} catch (Exception e) {
		}
	}
}
