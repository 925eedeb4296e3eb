package com.jaldavo.utils;

import com.jaldavo.data.ProductSpec;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedHashMap;

import javax.imageio.ImageIO;

/**
 * Inspects one raw image at a time against a product spec. One instance serves one run.
 */
public class ImageUtils {
	private static final int DEFECT_COLOR=0xFF0000;
	private boolean logEnabled=false;
	private long imgProcTime=0;
	private long imgStartSavingTime=0;
	/**
	 * File name to {CSV header, CSV record}.
	 */
	private LinkedHashMap<String,String[]> imgProcRsltData=new LinkedHashMap<String,String[]>();

	public void setLogEnabled(boolean enabled) {
		this.logEnabled=enabled;
	}

	/**
	 * Counts the pixels of dir/fileName whose grey value (r+g+b)/3 is below the spec's threshold.
	 * The image passes when the count is at most the spec's maximum. specID null means the root's
	 * own spec. When saveRslt is set, a copy with the defect pixels painted red is written as
	 * fileName.OK.png or fileName.NG.png. A file ImageIO cannot read fails and writes nothing.
	 */
	public boolean procImage(String dir,String fileName,boolean saveRslt,String specID) {
		long startT=System.currentTimeMillis();
		ProductSpec prodSpec=ProductSpec.getInstance();
		String specName=specID==null?prodSpec.getSpecName(dir):specID;
		int greyThreshold=prodSpec.getGreyThreshold(specName);
		int maxDefectPixels=prodSpec.getMaxDefectPixels(specName);
		BufferedImage img=null;
		try {
			img=ImageIO.read(new File(dir,fileName));
		} catch (Exception e) {
		}
		if (img==null) {
			imgProcTime=System.currentTimeMillis()-startT;
			imgStartSavingTime=System.currentTimeMillis();
			return false;
		}
		BufferedImage rsltImg=new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
		int x,y,rgb,defectPixels=0;
		for (y=0;y<img.getHeight();y++) {
			for (x=0;x<img.getWidth();x++) {
				// getRGB converts grey samples to sRGB and lightens them, so grey images are read raw.
				if (BufferedImage.TYPE_BYTE_GRAY==img.getType()) {
					rgb=img.getRaster().getSample(x, y, 0)*0x010101;
				} else {
					rgb=img.getRGB(x, y);
				}
				if ((((rgb>>16)&0xFF)+((rgb>>8)&0xFF)+(rgb&0xFF))/3<greyThreshold) {
					defectPixels++;
					rgb=DEFECT_COLOR;
				}
				rsltImg.setRGB(x, y, rgb);
			}
		}
		boolean passed=defectPixels<=maxDefectPixels;
		imgProcTime=System.currentTimeMillis()-startT;
		imgStartSavingTime=System.currentTimeMillis();
		if (saveRslt) {
			try {
				ImageIO.write(rsltImg, "png", new File(dir,fileName+(passed?".OK.png":".NG.png")));
			} catch (Exception e) {
			}
		}
		imgProcRsltData.put(fileName, new String[] {"Spec,DefectPixels,MaxDefectPixels",specName+","+defectPixels+","+maxDefectPixels});
		if (logEnabled) {
			System.out.println(dir+File.separator+fileName+": "+defectPixels+" defect pixels, "+(passed?"OK":"NG")+" ("+imgProcTime+" ms)");
		}
		return passed;
	}

	/**
	 * Ms the last procImage took to read and inspect its image.
	 */
	public long getImgProcTime() {
		return imgProcTime;
	}

	/**
	 * Epoch ms at which the last procImage began saving its result image.
	 */
	public long getImgStartSavingTime() {
		return imgStartSavingTime;
	}

	/**
	 * {CSV header, CSV record} of the file, {"",""} when there is none.
	 */
	public String[] getImgProcRsltData(String fileName) {
		String[] rsltData=imgProcRsltData.get(fileName);
		return rsltData==null?new String[] {"",""}:rsltData;
	}

	public void clearImgProcRsltData(String fileName) {
		imgProcRsltData.remove(fileName);
	}
}
