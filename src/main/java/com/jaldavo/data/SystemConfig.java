package com.jaldavo.data;

import com.jaldavo.utils.XmlUtils;

import java.util.Properties;

/**
 * Settings of config/SystemConfig.xml, loaded once.
 */
public class SystemConfig {
	private static SystemConfig instance=null;
	private Properties props=XmlUtils.loadProperties("config/SystemConfig.xml");

	public static synchronized SystemConfig getInstance() {
		if (instance==null) {
			instance=new SystemConfig();
		}
		return instance;
	}

	/**
	 * Seconds the monitoring loop sleeps after each root dir.
	 */
	public int getImgProcInterval() {
		return ProductSpec.getInt(props,"imgProcInterval");
	}

	/**
	 * Images per run. 0 or less means 600 to ImgProcUtils.
	 */
	public int getMaxProcQty() {
		return ProductSpec.getInt(props,"maxProcQty");
	}
}
