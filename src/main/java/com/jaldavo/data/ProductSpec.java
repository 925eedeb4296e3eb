package com.jaldavo.data;

import com.jaldavo.utils.XmlUtils;

import java.util.Properties;

/**
 * Root dirs and product specs of config/ProductSpec.xml, loaded once. Root keys are the root dir
 * plus ".specName", ".rawImgFolders" or ".rawImgSuffix". Spec keys are the spec name plus
 * ".greyThreshold" or ".maxDefectPixels".
 */
public class ProductSpec {
	private static ProductSpec instance=null;
	private Properties props=XmlUtils.loadProperties("config/ProductSpec.xml");

	public static synchronized ProductSpec getInstance() {
		if (instance==null) {
			instance=new ProductSpec();
		}
		return instance;
	}

	public String[] getImgRootDirs() {
		return getList("imgRootDirs");
	}

	public String[] getRawImgFolders(String imgRootDir) {
		return getList(imgRootDir+".rawImgFolders");
	}

	/**
	 * Raw suffix, OK suffix and NG suffix, e.g. ".jpg", "_OK.jpg", "_NG.jpg".
	 */
	public String[] getRawImgSuffix(String imgRootDir) {
		return getList(imgRootDir+".rawImgSuffix");
	}

	public String getSpecName(String imgRootDir) {
		return props.getProperty(imgRootDir+".specName","").trim();
	}

	/**
	 * A pixel whose grey value (r+g+b)/3 is below this is a defect pixel.
	 */
	public int getGreyThreshold(String specName) {
		return getInt(props,specName+".greyThreshold");
	}

	/**
	 * An image passes when it has at most this many defect pixels.
	 */
	public int getMaxDefectPixels(String specName) {
		return getInt(props,specName+".maxDefectPixels");
	}

	/**
	 * A comma list, or null when the key is missing or empty.
	 */
	private String[] getList(String key) {
		String value=props.getProperty(key,"").trim();
		if ("".equals(value)) {
			return null;
		}
		String[] items=value.split(",");
		for (int i=0;i<items.length;i++) {
			items[i]=items[i].trim();
		}
		return items;
	}

	/**
	 * A missing or malformed value gives 0.
	 */
	static int getInt(Properties props,String key) {
		int value=0;
		try {
			value=Integer.parseInt(props.getProperty(key,"0").trim());
		} catch (Exception e) {
		}
		return value;
	}
}
