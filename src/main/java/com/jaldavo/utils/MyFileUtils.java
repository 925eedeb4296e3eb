package com.jaldavo.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;

public class MyFileUtils {
	public static void makeFolder(String path) {
		new File(path).mkdirs();
	}

	/**
	 * Plain file names in dir ending with endsWith, sorted by name. At most maxQty names, all when
	 * maxQty is 0 or less. A missing dir gives an empty list.
	 */
	public static ArrayList<String> getFileNames(String dir,String endsWith,int maxQty) {
		ArrayList<String> fileNames=new ArrayList<String>();
		String[] names=new File(dir).list();
		if (names!=null) {
			Arrays.sort(names);
			for (int i=0;i<names.length;i++) {
				if (maxQty>0 && fileNames.size()>=maxQty) {
					break;
				}
				if (names[i].endsWith(endsWith) && new File(dir,names[i]).isFile()) {
					fileNames.add(names[i]);
				}
			}
		}
		return fileNames;
	}

	/**
	 * null when nothing exists at path.
	 */
	public static File getFileObject(String path) {
		File fileObj=new File(path);
		return fileObj.exists()?fileObj:null;
	}

	public static boolean fileExists(String path) {
		return new File(path).exists();
	}

	public static void deleteFile(String path) {
		new File(path).delete();
	}

	/**
	 * Replaces dst and keeps the modified time of src.
	 */
	public static void copyFile(String src,String dst) throws IOException {
		Files.copy(new File(src).toPath(), new File(dst).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
	}

	/**
	 * Moves the file into targetFolder, creating it and replacing a file of the same name.
	 */
	public static void moveFile(String path,String targetFolder) {
		File fileObj=new File(path);
		makeFolder(targetFolder);
		try {
			Files.move(fileObj.toPath(), new File(targetFolder,fileObj.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
		}
	}

	/**
	 * Copies up to maxQty files of srcDir ending with endsWith that are found neither in targetDir
	 * nor in any of cmpDirs. Returns how many were copied.
	 */
	public static long copyMissedFiles(String srcDir,String targetDir,String[] cmpDirs,String endsWith,int maxQty) {
		long copied=0;
		ArrayList<String> fileNames=getFileNames(srcDir,endsWith,0);
		String fName="";
		boolean found=false;
		for (int i=0;i<fileNames.size() && copied<maxQty;i++) {
			fName=fileNames.get(i);
			found=fileExists(targetDir+File.separator+fName);
			for (int j=0;!found && cmpDirs!=null && j<cmpDirs.length;j++) {
				found=fileExists(cmpDirs[j]+File.separator+fName);
			}
			if (!found) {
				try {
					makeFolder(targetDir);
					copyFile(srcDir+File.separator+fName, targetDir+File.separator+fName);
					copied++;
				} catch (IOException e) {
				}
			}
		}
		return copied;
	}

	public static boolean thereIsFileInDir(String dir,String endsWith) {
		return getFileNames(dir,endsWith,1).size()>0;
	}

	/**
	 * Epoch ms, 0 when the file is missing.
	 */
	public static long getFileLastModifiedTime(String path) {
		return new File(path).lastModified();
	}
}
