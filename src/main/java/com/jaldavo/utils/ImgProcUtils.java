/*
 * Processes folders of raw inspection images and compares each new verdict with the verdict
 * carried in the file name. A monitoring loop visits each configured root and sends its source
 * folders to MyFileUtils.copyMissedFiles. It then starts a processing job for the root, asks a
 * stalled job to stop, or starts a background copy job. A processing job judges each image with
 * ImageUtils, keeps per-image and per-product counters and sends progress to the GUI and
 * ProcResult, then sorts each image into a result folder and writes a CSV log row. The loops are
 * started and stopped only through the shared flag values, which they poll.
 */
package com.jaldavo.utils;

import com.jaldavo.data.ProductSpec;
import com.jaldavo.data.SystemConfig;
import com.jaldavo.gui.ProcResult;
import com.jaldavo.gui.STOImgProc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static coordinator for per-folder processing jobs, one monitoring loop and one copy job. All
 * state lives in static fields shared by those threads and the GUI, so the maps are synchronized
 * and the flags volatile.
 */
public class ImgProcUtils {
	/**
	 * These values go into runningThreads and the two volatile flags. The flags start at 0,
	 * meaning never started, and the IsRunning checks treat 0 the same as THREAD_STOP.
	 */
	private static final int THREAD_START=-1;
	private static final int THREAD_STOP=1;
	private static final int THREAD_FORCE_STOP=2;

	/**
	 * The cached pool creates threads on demand, so processing jobs, the monitor and the copy job
	 * all run at the same time with no fixed thread limit.
	 */
	private static ExecutorService executor = Executors.newCachedThreadPool();
	/**
	 * Holds the latest flag for each root folder's processing job. An entry is created the first
	 * time a job runs for a folder and is overwritten afterwards, never removed.
	 */
	private static Map<String,Integer> runningThreads = Collections.synchronizedMap(new LinkedHashMap<String,Integer>());
	/**
	 * Holds the progress map for each root folder that is passed to the GUI. At the start of each
	 * job the existing map is cleared and reused.
	 */
	private static Map<String,LinkedHashMap<String,Object>> imgProcResult = Collections.synchronizedMap(new LinkedHashMap<String,LinkedHashMap<String,Object>>());
	/**
	 * Keyed by root folder plus "_imgsQty" or "_prodsQty". Each value holds the four counts NG_NG,
	 * OK_NG, NG_OK and OK_OK; the first half of a name is the verdict from the file name and the
	 * second half is the new one.
	 */
	private static Map<String,LinkedHashMap<String,Long>> imgProcRslts = Collections.synchronizedMap(new LinkedHashMap<String,LinkedHashMap<String,Long>>());
	/**
	 * Formatted times shown at the end of the summary text, one per root folder.
	 */
	private static Map<String,String> lastImgProcTime = Collections.synchronizedMap(new LinkedHashMap<String,String>());
	private static Map<String,String> firstImgProcTime = Collections.synchronizedMap(new LinkedHashMap<String,String>());
	/**
	 * Holds, per root, the product key of the last image counted, so that consecutive images of
	 * one product raise the product counts only once.
	 */
	private static Map<String,String> lastImgName = Collections.synchronizedMap(new LinkedHashMap<String,String>());
	private static SystemConfig sysConfig=SystemConfig.getInstance();
	private static ProductSpec prodSpec=ProductSpec.getInstance();
	private static STOImgProc imgProcGUI=STOImgProc.getInstance();
	
	/**
	 * The loop sets THREAD_START itself, stopImgProcDemon sets THREAD_FORCE_STOP, and the loop's
	 * finally block sets THREAD_STOP.
	 */
	private static volatile int imgMonThreadFlag=0;
	/**
	 * Written only inside CopyFiles.run, on entry and when it finishes.
	 */
	private static volatile int copyFileThreadFlag=0;

	/**
	 * Runs one processing pass over a single root folder on the pool.
	 */
	static class ImageProcessing implements Runnable {
		private String imgRootDir="";
		private String specifiedSpec="";
		private boolean monitoringMode=false;
		private int maxProcQty=600;
		
		public ImageProcessing(String imgFolder,String specID,boolean keepChecking,int procQty) {
			super();
			this.imgRootDir = imgFolder;
			this.monitoringMode=keepChecking;
			this.specifiedSpec=specID;
			// A zero or negative quantity falls back to 600 files per pass.
			this.maxProcQty=procQty<=0?600:procQty;
		}

		@Override
		public void run() {
			// The entry must exist before startImgProcessing runs, because it unboxes
			// runningThreads.get(imgRootDir) before every image. Checked and set in one put, so of
			// two requests for one folder only the first runs.
			if (!Integer.valueOf(THREAD_START).equals(runningThreads.put(this.imgRootDir, THREAD_START))) {
				MyFileUtils.makeFolder(this.imgRootDir);
				// Called after the flag has changed, so the GUI shows the new running state.
				imgProcGUI.setRunBtnEnabled();
				try {
					// Any exception ends the pass quietly, and execution still reaches the
					// THREAD_STOP put below, so the folder can be started again later.
					startImgProcessing(this.imgRootDir,this.specifiedSpec, this.monitoringMode, this.maxProcQty);
				} catch (Exception e) {
				}
				runningThreads.put(this.imgRootDir, THREAD_STOP);
				imgProcGUI.setRunBtnEnabled();				
			}
		}		
	}
	
	/**
	 * Runs the monitoring loop over all given roots until it is told to stop.
	 */
	static class ImageMonitoring implements Runnable {
		private String[] imgRootDirs=null;
		private int maxProcQty=600;

		public ImageMonitoring(String[] imgFolders,int procQty) {
			super();
			this.imgRootDirs = imgFolders;
			this.maxProcQty=procQty<=0?600:procQty;
		}

		@Override
		public void run() {
			String[] sourceDirs=null;
			String[] imgSuffixes=null;
			// The interval is read once, so a changed setting only takes effect when the loop is
			// restarted.
			int procInterval=sysConfig.getImgProcInterval();
			if (this.imgRootDirs!=null && this.imgRootDirs.length>0) {
				System.out.println("Image Processing Demon Starts");
				imgMonThreadFlag=THREAD_START;
				imgProcGUI.setRunBtnEnabled();
				try {
					// The flag is checked only after a full pass over every root, including each
					// sleep. A stop request can therefore wait up to roughly the number of roots
					// times the interval.
					while (THREAD_START==imgMonThreadFlag) {
						for (int i=0;i<this.imgRootDirs.length;i++) {
							try {
								// A root with no raw folders is skipped, but the sleep below still
								// runs for it.
								sourceDirs=prodSpec.getRawImgFolders(this.imgRootDirs[i]);
								if (sourceDirs!=null && sourceDirs.length>0) {
									imgSuffixes=prodSpec.getRawImgSuffix(this.imgRootDirs[i]);
									// Only the first suffix selects raw images. The other two
									// suffixes mark the verdict already carried by the name.
									procNewImg(sourceDirs, this.imgRootDirs[i], imgSuffixes[0],this.maxProcQty);
								}
								Thread.sleep(procInterval*1000);
							} catch (InterruptedException e) {
							}
						}
					}
				} finally {
					// stopImgProcDemon polls until it sees this value, so it is set even when a pass
					// throws.
					imgMonThreadFlag=THREAD_STOP;
					imgProcGUI.setRunBtnEnabled();
					System.out.println("Image Processing Demon Stops");
				}
			} else {
				System.out.println("Product Spec is not configured yet");
			}
		}		
	}	
	
	/**
	 * Copies matching files from each source folder into the target folder, unless a file of the
	 * same name is already in one of the four sorted folders.
	 */
	static class CopyFiles implements Runnable {
		private String[] sourceDirs=null;
		private String targetDir="";
		private String sourceNameEndsWith="";
		private int maxCopyQty=600;
		
		public CopyFiles(String[] scDirs,String tgDir,String scNameEndsWith,int copyQty) {
			super();
			this.sourceDirs=scDirs;
			this.targetDir=tgDir;
			this.sourceNameEndsWith=scNameEndsWith;
			this.maxCopyQty=copyQty<=0?600:copyQty;
		}		
		@Override
		public void run() {
			int i,j;
			copyFileThreadFlag=THREAD_START;
			if (this.sourceDirs!=null && this.sourceDirs.length>0) {
				for (int k=0;k<this.sourceDirs.length;k++) {
					// Takes at most maxCopyQty names from each source folder.
					ArrayList<String> sourceNames=MyFileUtils.getFileNames(this.sourceDirs[k], this.sourceNameEndsWith,this.maxCopyQty);
					if (sourceNames!=null && sourceNames.size()>0) {
						// The target folder is created only when a source folder actually has
						// matching files.
						MyFileUtils.makeFolder(this.targetDir);
						File fileObj=null;
						String[] cmpDirs=new String[] {this.targetDir+File.separator+"NG_NG",
												       this.targetDir+File.separator+"NG_OK",
												       this.targetDir+File.separator+"OK_NG",
												       this.targetDir+File.separator+"OK_OK"
						};
						for (i=0;i<sourceNames.size();i++) {
							fileObj=null;
							// The search stops at the first sorted folder that holds the name. A
							// null after the loop means the file has not been sorted yet.
							for (j=0;j<cmpDirs.length;j++) {
								fileObj=MyFileUtils.getFileObject(cmpDirs[j]+File.separator+sourceNames.get(i));
								if (fileObj!=null) {
									break;
								} 
							}
							if (fileObj==null) {
								try {
									// A failed copy is ignored, so the remaining files are still
									// tried.
									MyFileUtils.copyFile(this.sourceDirs[k]+File.separator+sourceNames.get(i), this.targetDir+File.separator+sourceNames.get(i));
								} catch (IOException e) {
								}
							} 
						}
					}
				}
			}
			copyFileThreadFlag=THREAD_STOP;
		}
	}	
	
	public static void startCopyFileThread(String[] sourceDirs,String targetDir,String nameEndsWith,int copyQty) {
		// Heartbeat stage 2 is reported even when a copy job is already running and no new one is
		// queued.
		imgProcGUI.refreshMonHeartbeat(2, targetDir);
		if (!copyFileThreadIsRunning()) {
			executor.execute(new CopyFiles(sourceDirs,targetDir,nameEndsWith,copyQty));		
		} 
	}
	
	/**
	 * Because the stop call blocks, the old loop has already set THREAD_STOP before the new one is
	 * queued.
	 */
	public static void startImgProcDemon(String[] imgRootDirs,int maxProcQty) {
		if (imgRootDirs!=null && imgRootDirs.length>0) {
			stopImgProcDemon();
			executor.execute(new ImageMonitoring(imgRootDirs,maxProcQty));
		}
	}

	/**
	 * Blocks the caller and polls every 2 seconds. It returns at once if the loop was never
	 * started or has already stopped. The THREAD_FORCE_STOP case lets a second caller wait as
	 * well.
	 */
	public static void stopImgProcDemon() {
		if (THREAD_START==imgMonThreadFlag || THREAD_FORCE_STOP==imgMonThreadFlag) {
			imgMonThreadFlag=THREAD_FORCE_STOP;
			while (THREAD_STOP !=imgMonThreadFlag) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}					
		}
	}

	/**
	 * Specs are matched to folders by index, and a missing entry gives a null spec. Folders that
	 * are already running are skipped; run() repeats this check atomically.
	 */
	public static void startImgProcThreads(String[] imgRootDirs,String[] specificSpec,boolean keepChecking,int maxProcQty) {
		if (imgRootDirs!=null && imgRootDirs.length>0) {
			String specID=null;
			for (int i=0;i<imgRootDirs.length;i++) {
				specID=null;
				if (specificSpec!=null && i<specificSpec.length) {
					specID=specificSpec[i];
				}
				if (!imgProcThreadIsRunning(imgRootDirs[i])) {
					executor.execute(new ImageProcessing(imgRootDirs[i],specID,keepChecking,maxProcQty));
				}				
			}
		}
	}
	
	/**
	 * Only requests the stop. The job sees the flag before its next image and then sorts only the
	 * files it has done so far. Unknown or stopped folders are left unchanged.
	 */
	public static void stopImgProcThread(String imgRootDir) {
		if (runningThreads.get(imgRootDir)!=null && THREAD_STOP!=runningThreads.get(imgRootDir)) {
			runningThreads.put(imgRootDir, THREAD_FORCE_STOP);
		}		
	}

	public static ArrayList<String> getRunningThreads() {
		ArrayList<String> runningThrs=new ArrayList<String>();
		try {
			// The keys are copied under the map's lock, as iterating the map itself is not safe.
			for (String key:runningThreads.keySet().toArray(new String[0])) {
				// Picks the folders whose flag is THREAD_START at the moment of the call.
				if (THREAD_START==runningThreads.get(key)) {
					runningThrs.add(key);
				}				
			}		
		} catch (Exception e) {
		}
		return runningThrs;
	}	
	
	public static boolean imgProcThreadIsRunning(String imgRootDir) {
		boolean isRunning=false;
		// A folder without an entry has never run, so it counts as not running.
		if (runningThreads.get(imgRootDir)!=null && THREAD_START==runningThreads.get(imgRootDir)) {
			isRunning=true;	
		}
		return isRunning;
	}

	public static boolean imgProcDemonIsRunning() {
		boolean isRunning=true;
		// THREAD_FORCE_STOP still counts as running, because the loop has not reached its finally
		// block yet.
		if (THREAD_STOP==imgMonThreadFlag || imgMonThreadFlag==0) {
			isRunning=false;
		}
		return isRunning;
	}

	public static boolean copyFileThreadIsRunning() {
		boolean isRunning=true;
		if (THREAD_STOP==copyFileThreadFlag || copyFileThreadFlag==0) {
			isRunning=false;
		}
		return isRunning;
	}	
	
	/**
	 * Handles one monitor visit to a root. It copies new files, then chooses between a copy job, a
	 * new processing job and a stall check, and reports heartbeat stages 0 and 1 around this.
	 */
	private static void procNewImg(String[] sourceDirs,String targetDir,String sourceNameEndsWith,int maxProcQty) {
		long copiedQty=0;
		long dirsWithNewFiles=0;
		int i;
		if (sourceDirs!=null && sourceDirs.length>0) {
			imgProcGUI.refreshMonHeartbeat(0, targetDir);
			for (i=0;i<sourceDirs.length;i++) {
				// Built anew for each source, so copyMissedFiles can compare against the four
				// sorted folders.
				String[] cmpDirs=new String[] {targetDir+File.separator+"NG_NG",
						   	                   targetDir+File.separator+"NG_OK",
						   	                   targetDir+File.separator+"OK_NG",
						   	                   targetDir+File.separator+"OK_OK"
		        };
		        // Up to 1000 files per source.
		        copiedQty=MyFileUtils.copyMissedFiles(sourceDirs[i], targetDir, cmpDirs, sourceNameEndsWith, 1000);
		        if (copiedQty>0) {
		        	dirsWithNewFiles++;
		        }
			}
			// If nothing was copied and the root has no raw files, a background copy job takes
			// over. The method returns without reporting heartbeat stage 1.
			if (dirsWithNewFiles<=0 && !MyFileUtils.thereIsFileInDir(targetDir, sourceNameEndsWith)) {
				startCopyFileThread(sourceDirs,targetDir,sourceNameEndsWith,maxProcQty);
				return;
			} else {
				if (!imgProcThreadIsRunning(targetDir)) {
					// Started in monitoring mode, so every processed file is moved into a result
					// folder.
					startImgProcThreads(new String[] {targetDir},null,true,maxProcQty);
				} else {
					// The profile value is the time in milliseconds of the last image processed,
					// written by startImgProcessing after each image.
					String lastT=XmlUtils.readProfileString(targetDir);
					long lastProcT=Long.parseLong("".equals(lastT)?"-1":lastT);
					// Integer minutes. A write 2 min 59 s ago gives 2 and is left alone; a write 3
					// min 10 s ago gives 3 and the job is asked to stop, so a later visit can
					// start a fresh one.
					long timeDiff=(System.currentTimeMillis()-lastProcT)/(60*1000);
					if (lastProcT>0 && timeDiff>2) {
						stopImgProcThread(targetDir);
					}
					// An empty profile gives -1, so the current time is written and the stall
					// timer starts from this visit.
					if (lastProcT<0) {
						XmlUtils.writeProfileString(targetDir, ""+System.currentTimeMillis());
					}
				}
			}
			imgProcGUI.refreshMonHeartbeat(1, targetDir);
		}
	}
	private static void setLastImgProcTime(String imgRootDir,String t) {
		lastImgProcTime.put(imgRootDir, t);
	}

	/**
	 * Fills in the current time on first use, so the summary line never shows null.
	 */
	private static String getLastImgProcTime(String imgRootDir) {
		String lastTime = lastImgProcTime.get(imgRootDir);
		if (lastTime==null) {
			lastTime=TimeUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
			setLastImgProcTime(imgRootDir, lastTime);
		}
		return lastTime;
	}
	
	private static void setFirstImgProcTime(String imgRootDir,String t) {
		firstImgProcTime.put(imgRootDir, t);
	}

	/**
	 * Like getLastImgProcTime, this fills in the current time the first time it is asked.
	 */
	private static String getFirstImgProcTime(String imgRootDir) {
		String firstTime = firstImgProcTime.get(imgRootDir);
		if (firstTime==null) {
			firstTime=TimeUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss");
			setFirstImgProcTime(imgRootDir, firstTime);
		}
		return firstTime;
	}	
	/**
	 * Does one pass over a root: it judges each image, updates the counters and the GUI after
	 * every image, then sorts and logs the processed files and publishes a summary built from the
	 * folders.
	 */
	private static void startImgProcessing(String imgRootDir,String specificSpec,boolean monitoringMode,int maxProcQty) {
		int i,passCnt=0,ngCnt=0;
		double passRate=0,imgProcTime=0,imgStoreT=0;
		String imgKey="",rsltName="";
		ProcResult imgProcRslt=ProcResult.getInstance();
		
		// The existing map is cleared and kept rather than replaced, so anyone already holding it
		// sees the new pass.
		LinkedHashMap<String,Object> procRslt=imgProcResult.get(imgRootDir);
		if (procRslt==null) {
			procRslt = new LinkedHashMap<String,Object>();
			imgProcResult.put(imgRootDir, procRslt);			
		} else {
			procRslt.clear();
			imgProcResult.replace(imgRootDir, procRslt);
		}
		procRslt.put("imgProcDir", imgRootDir);
	
		ImageUtils imageUtils=new ImageUtils();
		imageUtils.setLogEnabled(false);
		// Removes copies and result pictures of the current raw files from the root and the sort
		// folders, so a rerun does not leave stale results behind.
		clearRsltImgs(imgRootDir);
		String[] imgSuffixes=prodSpec.getRawImgSuffix(imgRootDir);
		// This pass handles at most maxProcQty files.
		ArrayList<String> imgFiles=MyFileUtils.getFileNames(imgRootDir, imgSuffixes[0],maxProcQty);
		LinkedHashMap<String,Boolean> results=new LinkedHashMap<String,Boolean>();
		if (imgFiles!=null && imgFiles.size()>0) {
			for (i=0;i<imgFiles.size();i++) {
				// After a break only the files processed so far go to moveAllFiles, so unprocessed
				// files are neither moved nor logged.
				if (THREAD_FORCE_STOP==runningThreads.get(imgRootDir)) {
					break;
				}
				// Views of one product share a key, so results counts products, not images.
				imgKey=getImageKey(imgRootDir,imgFiles.get(i));
				procRslt.put("imgProcSourceName", imgFiles.get(i));
				imgProcGUI.setImgProcInfo(procRslt,true);
				if (imageUtils.procImage(imgRootDir, imgFiles.get(i), true,specificSpec)) {
					// A passing image does not overwrite an earlier false, while a failing image
					// always writes false. A product passes only if all its views passed; for
					// example, _1 pass, _2 fail, _3 pass gives false.
					if (results.get(imgKey)==null) {
						results.put(imgKey, true);
					}
					rsltName=imgFiles.get(i)+".OK.png";
					storeImgProcResult(imgRootDir,imgFiles.get(i),true);
				} else {
					results.put(imgKey, false);
					rsltName=imgFiles.get(i)+".NG.png";
					storeImgProcResult(imgRootDir,imgFiles.get(i),false);
				}
				// Running mean of the processing time. A mean of 40 ms over 2 images followed by
				// 70 ms gives (40*2+70)/3 = 50.
				imgProcTime=(imgProcTime*i+imageUtils.getImgProcTime())/(i+1);
				// Save time is measured from the moment ImageUtils started saving until now.
				imgStoreT=(imgStoreT*i+(System.currentTimeMillis()-imageUtils.getImgStartSavingTime()))/(i+1);
				passCnt=getOKQty(results);
				ngCnt=results.size()-passCnt;
				// results.size() is at least 1 here because an entry was just written, so the
				// division cannot be by zero.
				passRate=(double) passCnt/results.size();
				procRslt.put("imgProcRsltName", rsltName);
				procRslt.put("imgProcTime","ProcT:"+imageUtils.getImgProcTime()+" ms/("+((int)imgProcTime)+","+((int)imgStoreT)+")");
				procRslt.put("imgProcNGInfo","NG:"+ngCnt+"/"+results.size()+"("+MathUtils.dblFormat((1-passRate)*100,2)+"%)");
				procRslt.put("imgProcOKInfo","OK:"+passCnt+"/"+results.size()+"("+MathUtils.dblFormat(passRate*100,2)+"%)");
				// Integer percent: after 3 of 8 files this is 300/8 = 37.
				procRslt.put("imgProcProgress", (i+1)*100/imgFiles.size());
				imgProcGUI.setImgProcInfo(procRslt,false);
				// This timestamp is what the stall check in procNewImg reads.
				XmlUtils.writeProfileString(imgRootDir, ""+System.currentTimeMillis());
				imgProcRslt.refreshProcResult(imgRootDir, imgProcResultToStr(imgRootDir, getImgProcResult(imgRootDir,0), getImgProcResult(imgRootDir,1)));
			}
			// i equals the number of files handled, whether the loop ended or broke, so only those
			// files are sorted.
			moveAllFiles(imageUtils,imgRootDir,new ArrayList<String>(imgFiles.subList(0, i)),monitoringMode,results);
			// The summary is rebuilt by scanning the sorted folders, which replaces the counters
			// built up during the pass.
			imgProcRslt.refreshProcResult(imgRootDir, summarizeImgProcResult(imgRootDir));
		}
	}
	
	private static void clearRsltImgs(String imgRootDir) {
		String[] imgSuffixes=prodSpec.getRawImgSuffix(imgRootDir);
		// Lists the current raw files of the root and deletes, for each name, the raw copy and the
		// result picture in every result folder.
		ArrayList<String> imgFiles=MyFileUtils.getFileNames(imgRootDir, imgSuffixes[0],0);
		String fName="";
		if (imgFiles!=null && imgFiles.size()>0) {
			for (int i=0;i<imgFiles.size();i++) {
				fName=imgFiles.get(i);
				MyFileUtils.deleteFile(imgRootDir+File.separator+fName+".OK.png");
				MyFileUtils.deleteFile(imgRootDir+File.separator+fName+".NG.png");
				MyFileUtils.deleteFile(imgRootDir+File.separator+"OK_RSLT"+File.separator+fName);
				MyFileUtils.deleteFile(imgRootDir+File.separator+"NG_RSLT"+File.separator+fName);
				MyFileUtils.deleteFile(imgRootDir+File.separator+"OK_RSLT"+File.separator+ fName+".OK.png");
				MyFileUtils.deleteFile(imgRootDir+File.separator+"NG_RSLT"+File.separator+ fName+".NG.png");
				MyFileUtils.deleteFile(imgRootDir+File.separator+"OK_OK"+File.separator+fName);
				MyFileUtils.deleteFile(imgRootDir+File.separator+"OK_NG"+File.separator+fName);
				MyFileUtils.deleteFile(imgRootDir+File.separator+"OK_OK"+File.separator+ fName+".OK.png");
				MyFileUtils.deleteFile(imgRootDir+File.separator+"OK_NG"+File.separator+ fName+".NG.png");
				MyFileUtils.deleteFile(imgRootDir+File.separator+"NG_OK"+File.separator+fName);
				MyFileUtils.deleteFile(imgRootDir+File.separator+"NG_NG"+File.separator+fName);
				MyFileUtils.deleteFile(imgRootDir+File.separator+"NG_OK"+File.separator+ fName+".OK.png");
				MyFileUtils.deleteFile(imgRootDir+File.separator+"NG_NG"+File.separator+ fName+".NG.png");
			}
		}		
	}
	
	private static boolean resultPassed(LinkedHashMap<String,Boolean> results,String imgKey) {
		boolean passed=false;
		try {
			// A key missing from results makes the unboxing throw. The throw is caught, so the
			// image counts as failed.
			if (results!=null && results.get(imgKey)) {
				passed=true;			
			}
		} catch (Exception e) {
		}		
		return passed;
	}
	
	/**
	 * Each file's original verdict comes from its suffix: suffixes[1] gives 1 and suffixes[2]
	 * gives -1. The folder name pairs that verdict with the product's new one. When moveFile is
	 * false, only files with an original verdict are sorted and logged.
	 */
	private static void moveAllFiles(ImageUtils imageUtils,String imgRootDir,ArrayList<String> fileNames,boolean moveFile,LinkedHashMap<String,Boolean> results) {
		if (fileNames!=null) {
			String targetFolder="";
			String rsltImgName="";
			String imgKey="";
			String[] imgSuffixes=prodSpec.getRawImgSuffix(imgRootDir);
			String[] procRsltStr=null;
			boolean rsltPass=false;
			int rsltFlag=0;
			for (int i=0;i<fileNames.size();i++) {
				rsltFlag=0;
				if (fileNames.get(i).endsWith(imgSuffixes[1])) {
					rsltFlag=1;
				} else if (fileNames.get(i).endsWith(imgSuffixes[2])) {
					rsltFlag=-1;
				}	
				imgKey=getImageKey(imgRootDir,fileNames.get(i));				
				if (moveFile || rsltFlag!=0) {
					rsltPass=resultPassed(results,imgKey);
					// Files with no verdict in their name go to OK_RSLT or NG_RSLT instead of the
					// four comparison folders.
					if (rsltFlag==0) {
						if (rsltPass) {
							targetFolder=imgRootDir+File.separator+"OK_RSLT";
						} else {
							targetFolder=imgRootDir+File.separator+"NG_RSLT";
						}
					} else if (-1==rsltFlag) {
						if (rsltPass) {
							targetFolder=imgRootDir+File.separator+"NG_OK";
						} else {
							targetFolder=imgRootDir+File.separator+"NG_NG";
						}						
					} else if (1==rsltFlag) {
						if (rsltPass) {
							targetFolder=imgRootDir+File.separator+"OK_OK";
						} else {
							targetFolder=imgRootDir+File.separator+"OK_NG";
						}							
					}
					rsltImgName="";
					// The raw file is moved only together with a result picture found in the root.
					// Without one, both stay in place, but the log row is still written.
					if (MyFileUtils.fileExists(imgRootDir+File.separator+fileNames.get(i)+".OK.png")) {
						rsltImgName=fileNames.get(i)+".OK.png";
					} else if (MyFileUtils.fileExists(imgRootDir+File.separator+fileNames.get(i)+".NG.png")) {
						rsltImgName=fileNames.get(i)+".NG.png";
					} 
					if (!"".equals(rsltImgName)) {
						MyFileUtils.moveFile(imgRootDir+File.separator+fileNames.get(i), targetFolder);
						MyFileUtils.moveFile(imgRootDir+File.separator+rsltImgName, targetFolder);
					}	
					// Expects a header at index 0 and a data row at index 1. Three columns for the
					// name, the original verdict and the new verdict are put in front of each.
					procRsltStr=imageUtils.getImgProcRsltData(fileNames.get(i));			
					procRsltStr[0]="SN,oriResult,newResult,"+procRsltStr[0];
					procRsltStr[1]=fileNames.get(i)+","+(1==rsltFlag?"PASS":(-1==rsltFlag?"FAIL":"UNKOWN"))+","+(rsltPass?"PASS":"FAIL")+","+procRsltStr[1];					
					
					LogUtils.imgProcLog(imgRootDir, prodSpec.getSpecName(imgRootDir)+".txt",procRsltStr[0]+"\r\n"+procRsltStr[1]);
				}
				// The stored data for the file is cleared whether or not it was logged.
				imageUtils.clearImgProcRsltData(fileNames.get(i));
			}			
		}
	}

	/**
	 * Returns 1 for a name ending with suffixes[1], -1 for suffixes[2] and 0 otherwise.
	 * suffixes[1] is tested first.
	 */
	private static int getImageProcOriRslt(String imgRootDir,String imgFileName) {
		int rsltFlag=0;
		String[] imgSuffixes=prodSpec.getRawImgSuffix(imgRootDir);
		if (imgFileName.endsWith(imgSuffixes[1])) {
			rsltFlag=1;
		} else if (imgFileName.endsWith(imgSuffixes[2])) {
			rsltFlag=-1;
		}	
		return rsltFlag;
	}
	
	/**
	 * Removes a view index _1 to _4 together with the matching suffix. For example, "P7_2"
	 * followed by the suffix becomes "P7", so all views share one key. Other names are returned
	 * unchanged and count as their own product.
	 */
	private static String getImageKey(String imgRootDir,String imgFileName) {
		String imgKey="";
		int rsltFlag=getImageProcOriRslt(imgRootDir,imgFileName);
		String[] imgSuffixes=prodSpec.getRawImgSuffix(imgRootDir);
		if (rsltFlag==0) {
			imgKey=imgFileName.replace("_1"+imgSuffixes[0], "").replace("_2"+imgSuffixes[0], "");
			imgKey=imgKey.replace("_3"+imgSuffixes[0], "").replace("_4"+imgSuffixes[0], "");
		} else if (1==rsltFlag) {
			imgKey=imgFileName.replace("_1"+imgSuffixes[1], "").replace("_2"+imgSuffixes[1], "");
			imgKey=imgKey.replace("_3"+imgSuffixes[1], "").replace("_4"+imgSuffixes[1], "");
		} else if (-1==rsltFlag) {
			imgKey=imgFileName.replace("_1"+imgSuffixes[2], "").replace("_2"+imgSuffixes[2], "");
			imgKey=imgKey.replace("_3"+imgSuffixes[2], "").replace("_4"+imgSuffixes[2], "");
		}
		return imgKey;
	}	
	
	private static int getOKQty(LinkedHashMap<String,Boolean> results) {
		int okQty=0;
		for (String key:results.keySet()) {
			if (results.get(key)) {
				okQty++;
			}
		}
		return okQty;
	}
	
	/**
	 * Every rate is taken over products. The original OK rate is (OK_NG+OK_OK)/total and the new
	 * one is (NG_OK+OK_OK)/total. With counts of 2, 1, 1 and 6 for NG_NG, NG_OK, OK_NG and OK_OK
	 * the total is 10: both OK rates are 70%, NG_OK is 10% and OK_NG is 10%. With a total of 0
	 * every rate stays 0.
	 */
	private static String imgProcResultToStr(String imgProcDir,LinkedHashMap<String,Long> imgsQty,LinkedHashMap<String,Long> prodsQty) {
		String procResult="";
		long prodQty=0;
		long imgQty=0;
		
		double passRate=0,failRate=0,overkill=0,underkill=0,oriPassRate=0,oriFailRate=0;
		// All four keys must be present, otherwise unboxing throws. Both of this method's callers
		// supply all four.
		imgQty=imgsQty.get("NG_NG")+imgsQty.get("NG_OK")+imgsQty.get("OK_NG")+imgsQty.get("OK_OK");
		
		prodQty=prodsQty.get("NG_NG")+prodsQty.get("NG_OK")+prodsQty.get("OK_NG")+prodsQty.get("OK_OK");
		if (prodQty>0) {
			passRate=(double)(prodsQty.get("NG_OK")+prodsQty.get("OK_OK"))/prodQty;
			failRate=1-passRate;
			overkill=(double)prodsQty.get("NG_OK")/prodQty;
			underkill=(double)prodsQty.get("OK_NG")/prodQty;
			oriPassRate=(double)(prodsQty.get("OK_NG")+prodsQty.get("OK_OK"))/prodQty;
			oriFailRate=1-oriPassRate;			
		}
		procResult=prodSpec.getSpecName(imgProcDir)+"("+imgProcDir+") - "+imgQty+" images";
		procResult+="\r\nOri OK:"+MathUtils.roundFloat((float) oriPassRate*100,2)+"%("+(prodsQty.get("OK_NG")+prodsQty.get("OK_OK"))+"/"+prodQty+") / NG:"+MathUtils.roundFloat((float) oriFailRate*100,2)+"%("+(prodsQty.get("NG_NG")+prodsQty.get("NG_OK"))+"/"+prodQty+")";
		procResult+="\r\nNew OK:"+MathUtils.roundFloat((float) passRate*100,2)+"%("+(prodsQty.get("NG_OK")+prodsQty.get("OK_OK"))+"/"+prodQty+") / NG:"+MathUtils.roundFloat((float) failRate*100,2)+"%("+(prodsQty.get("NG_NG")+prodsQty.get("OK_NG"))+"/"+prodQty+")";
		procResult+="\r\nNG_OK:"+MathUtils.roundFloat((float) overkill*100,2)+"%("+prodsQty.get("NG_OK")+"/"+prodQty+") / OK_NG:"+MathUtils.roundFloat((float) underkill*100,2)+"%("+prodsQty.get("OK_NG")+"/"+prodQty+")";
		procResult+="\r\n====== "+getFirstImgProcTime(imgProcDir)+" ~ "+getLastImgProcTime(imgProcDir)+" ======";
		
		return procResult;
	}
	
	/**
	 * Missing maps are created with zero counts but not stored here; storeImgProcResult stores
	 * them. When the product map is missing, the last key is also reset so the next image starts a
	 * new product.
	 */
	private static LinkedHashMap<String,Long> getImgProcResult(String imgRootDir,int dataFlag) {
		LinkedHashMap<String,Long> imgsQty=imgProcRslts.get(imgRootDir+"_imgsQty");
		LinkedHashMap<String,Long> prodsQty=imgProcRslts.get(imgRootDir+"_prodsQty");
		if (imgsQty==null) {
			imgsQty=new LinkedHashMap<String,Long>();
			imgsQty.put("NG_NG", 0L);
			imgsQty.put("OK_NG", 0L);
			imgsQty.put("NG_OK", 0L);
			imgsQty.put("OK_OK", 0L);
		}
		if (prodsQty==null) {
			prodsQty=new LinkedHashMap<String,Long>();
			prodsQty.put("NG_NG", 0L);
			prodsQty.put("OK_NG", 0L);
			prodsQty.put("NG_OK", 0L);
			prodsQty.put("OK_OK", 0L);			
			lastImgName.put(imgRootDir, "");
		}
		if (dataFlag==0) {
			return imgsQty;
		} else {
			return prodsQty;
		}
	}	
	
	private static void setImgProcResult(String imgRootDir,LinkedHashMap<String,Long> imgsQty,LinkedHashMap<String,Long> prodsQty) {
		imgProcRslts.put(imgRootDir+"_imgsQty", imgsQty);
		imgProcRslts.put(imgRootDir+"_prodsQty", prodsQty);
	}	
	
	/**
	 * Images whose name carries no verdict are counted in the OK_ rows. A product is counted only
	 * when its key differs from the previous image's key, so views must arrive next to each other;
	 * the order A_1, B_1, A_2 counts A twice. The product's row comes from its first image.
	 */
	private static void storeImgProcResult(String imgRootDir,String imgFileName,boolean imgOK) {
		String imgKey="";
		LinkedHashMap<String,Long> imgsQty=getImgProcResult(imgRootDir,0);
		LinkedHashMap<String,Long> prodsQty=getImgProcResult(imgRootDir,1);
		
		imgKey=getImageKey(imgRootDir,imgFileName);
		
		if (-1==getImageProcOriRslt(imgRootDir, imgFileName)) {
			if (imgOK) { // fail->pass cnt
				imgsQty.put("NG_OK", imgsQty.get("NG_OK")+1);
				if (!imgKey.equals(lastImgName.get(imgRootDir))) {
					prodsQty.put("NG_OK", prodsQty.get("NG_OK")+1);
				}
			} else { // fail->fail cnt
				imgsQty.put("NG_NG", imgsQty.get("NG_NG")+1);
				if (!imgKey.equals(lastImgName.get(imgRootDir))) {
					prodsQty.put("NG_NG", prodsQty.get("NG_NG")+1);
				}
			}			
		} else {
			if (imgOK) { // pass->pass cnt
				imgsQty.put("OK_OK", imgsQty.get("OK_OK")+1);
				if (!imgKey.equals(lastImgName.get(imgRootDir))) {
					prodsQty.put("OK_OK", prodsQty.get("OK_OK")+1);
				}				
			} else {   //pass->fail cnt
				imgsQty.put("OK_NG", imgsQty.get("OK_NG")+1);
				if (!imgKey.equals(lastImgName.get(imgRootDir))) {
					prodsQty.put("OK_NG", prodsQty.get("OK_NG")+1);
				}				
			}			
		}
		lastImgName.put(imgRootDir, imgKey);
		
		// The raw file's last-modified time is turned into an offset from now and formatted as the
		// latest processing time.
		setLastImgProcTime(imgRootDir,
				           TimeUtils.getStringDate(TimeUtils.getTime(TimeUtils.getSecondsOffsetTillNow(MyFileUtils.getFileLastModifiedTime(imgRootDir+File.separator+imgFileName))), "yyyy-MM-dd HH:mm:ss"));
		
		setImgProcResult(imgRootDir,imgsQty,prodsQty);
	}	
	
	/**
	 * Rebuilds the counters from the four sorted folders. Each .png there counts as an image, and
	 * runs of equal keys in the listing count as one product. The time range comes from the raw
	 * files that belong to those pictures. The result overwrites the stored counters.
	 */
	public static String summarizeImgProcResult(String imgProcDir) {
		// The minimum starts at the current time, so any earlier file lowers it. With no files the
		// first time stays about now.
		long minModifiedT=System.currentTimeMillis(),maxModifiedT=0,curModifiedT=0;
		int j,k;
		LinkedHashMap<String,Long> imgsQty=new LinkedHashMap<String,Long>();
		LinkedHashMap<String,Long> prodsQty=new LinkedHashMap<String,Long>();
		imgsQty.put("NG_NG", 0L);
		prodsQty.put("NG_NG", 0L);
		imgsQty.put("NG_OK", 0L);
		prodsQty.put("NG_OK", 0L);
		imgsQty.put("OK_NG", 0L);
		prodsQty.put("OK_NG", 0L);
		imgsQty.put("OK_OK", 0L);
		prodsQty.put("OK_OK", 0L);
		
		if (imgProcDir!=null && !"".equals(imgProcDir.trim())) {
			String[] rsltDirs=new String[] {imgProcDir+File.separator+"NG_NG",
					                        imgProcDir+File.separator+"NG_OK",
					                        imgProcDir+File.separator+"OK_NG",
					                        imgProcDir+File.separator+"OK_OK"};
			ArrayList<String> fileNames;
			String lastKey="",currKey="";
			long prodQty=0;
			for (j=0;j<rsltDirs.length;j++) {
				fileNames=MyFileUtils.getFileNames(rsltDirs[j], ".png", 0);
				if (fileNames!=null && fileNames.size()>0) {
					lastKey="";
					prodQty=0;
					for (k=0;k<fileNames.size();k++) {
						// Removing the result-picture ending gives the raw file name, from which
						// the product key is taken.
						currKey=getImageKey(imgProcDir,fileNames.get(k).replace(".OK.png", "").replace(".NG.png",""));
						if (!lastKey.equals(currKey)) {
							prodQty++;
							lastKey=currKey;
						}
						curModifiedT=MyFileUtils.getFileLastModifiedTime(rsltDirs[j]+File.separator+fileNames.get(k).replace(".OK.png", "").replace(".NG.png",""));
						if (minModifiedT>curModifiedT) {
							minModifiedT=curModifiedT;
						}
						if (maxModifiedT<curModifiedT) {
							maxModifiedT=curModifiedT;
						}
					}	
					switch (j) {
					case 0:imgsQty.put("NG_NG", (long)fileNames.size());prodsQty.put("NG_NG", prodQty);break;
					case 1:imgsQty.put("NG_OK", (long)fileNames.size());prodsQty.put("NG_OK", prodQty);break;
					case 2:imgsQty.put("OK_NG", (long)fileNames.size());prodsQty.put("OK_NG", prodQty);break;
					case 3:imgsQty.put("OK_OK", (long)fileNames.size());prodsQty.put("OK_OK", prodQty);break;
					}
				}
			}
		}
		// Stored even when the folder is blank, in which case all counts are zero.
		setImgProcResult(imgProcDir,imgsQty,prodsQty);	

		if (minModifiedT>0) {
			setFirstImgProcTime(imgProcDir,
					            TimeUtils.getStringDate(TimeUtils.getTime(TimeUtils.getSecondsOffsetTillNow(minModifiedT)), "yyyy-MM-dd HH:mm:ss"));
		}
		if (maxModifiedT>0) {
			setLastImgProcTime(imgProcDir,
					            TimeUtils.getStringDate(TimeUtils.getTime(TimeUtils.getSecondsOffsetTillNow(maxModifiedT)), "yyyy-MM-dd HH:mm:ss"));
		}		
		
		return imgProcResultToStr(imgProcDir, imgsQty, prodsQty);
	}
	
}
