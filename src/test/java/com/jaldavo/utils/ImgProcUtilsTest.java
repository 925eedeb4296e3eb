/*
 * Exercises ImgProcUtils end to end on real files. Each test writes images or empty result files
 * under its own root in run/, starts a run, a summary or the monitor, and polls until files move
 * or the thread stops. It then checks the sorted folders, the result images and the record count
 * in the spec's text log. run/ is deleted once before all tests so leftovers cannot skew the
 * counts.
 */
package com.jaldavo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs in target/test-classes, whose config/ProductSpec.xml sets one root under run/ per test:
 * SpecA (grey below 100 is a defect, at most 5 defects) for each root, and SpecB (below 50).
 */
public class ImgProcUtilsTest {
	/**
	 * The paths are walked in reverse order, so files and deeper folders are deleted before their
	 * parents, which are then empty.
	 */
	@BeforeClass
	public static void clearRunFolder() throws Exception {
		if (new File("run").exists()) {
			Files.walk(Paths.get("run")).sorted(Comparator.reverseOrder()).forEach(p->p.toFile().delete());
		}
	}

	/**
	 * A white 200x200 image, with a 4x4 spot of grey 80 when spotted, stored as PNG whatever the
	 * name says.
	 */
	private static void drawImage(String dir,String name,boolean spotted) throws Exception {
		// The 4x4 spot is 16 pixels of grey 80. Under SpecA (below 100, at most 5) 16 defects make
		// the image NG; under SpecB (below 50) it has 0 defects and passes.
		drawImage(dir, name, spotted, BufferedImage.TYPE_INT_RGB);
	}

	private static void drawImage(String dir,String name,boolean spotted,int imgType) throws Exception {
		BufferedImage img=new BufferedImage(200, 200, imgType);
		Graphics2D g=img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 200, 200);
		if (spotted) {
			g.setColor(new Color(80, 80, 80));
			g.fillRect(8, 8, 4, 4);
		}
		g.dispose();
		new File(dir).mkdirs();
		// ImageIO.read picks its reader by content, so a PNG stored under a .jpg name is still
		// read.
		ImageIO.write(img, "png", new File(dir,name));
	}

	private static void waitUntil(BooleanSupplier condition) throws Exception {
		// A 30 s deadline; the final assert turns a timeout into a failure instead of a hang.
		long endT=System.currentTimeMillis()+30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis()<endT) {
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static boolean exists(String path) {
		return new File(path).exists();
	}

	private static int countRecords(String logPath) throws Exception {
		// Counts occurrences of this header, which the tests treat as the record count: seven
		// headers split into eight pieces.
		return new String(Files.readAllBytes(Paths.get(logPath))).split("SN,oriResult,newResult,").length-1;
	}

	@Test
	public void runSortsEachImageByOriginalAndNewVerdict() throws Exception {
		String root="run/Run";
		drawImage(root, "A1_1_OK.jpg", false);
		drawImage(root, "A2_1_OK.jpg", true);
		drawImage(root, "A3_1_NG.jpg", false);
		// A grey image is judged by its own grey values.
		drawImage(root, "A4_1_NG.jpg", true, BufferedImage.TYPE_BYTE_GRAY);
		drawImage(root, "A5_1_OK.jpg", false);
		drawImage(root, "A5_2_OK.jpg", true);
		Files.write(Paths.get(root,"A0_1_OK.jpg"), "not an image".getBytes());
		// null specs means each root's own spec, and maxQty 0 sets no limit of the test's own.
		ImgProcUtils.startImgProcThreads(new String[] {root}, null, false, 0);
		// A5_2_OK.jpg comes last in name order, so its leaving the root together with the thread
		// stopping marks the end of the run.
		waitUntil(()->!exists(root+"/A5_2_OK.jpg") && !ImgProcUtils.imgProcThreadIsRunning(root));
		// The folder reads original verdict, then new verdict: A2 is named OK but has 16 defects
		// against a maximum of 5, so it goes to OK_NG with a .NG.png copy.
		assertTrue(exists(root+"/OK_OK/A1_1_OK.jpg") && exists(root+"/OK_OK/A1_1_OK.jpg.OK.png"));
		assertTrue(exists(root+"/OK_NG/A2_1_OK.jpg") && exists(root+"/OK_NG/A2_1_OK.jpg.NG.png"));
		assertTrue(exists(root+"/NG_OK/A3_1_NG.jpg") && exists(root+"/NG_OK/A3_1_NG.jpg.OK.png"));
		// The grey image is read as raw samples of 80, below 100, so its 16 defect pixels make it
		// NG.
		assertTrue(exists(root+"/NG_NG/A4_1_NG.jpg") && exists(root+"/NG_NG/A4_1_NG.jpg.NG.png"));
		// One spotted image makes the whole product NG, so its clean image is sorted as NG too.
		assertTrue(exists(root+"/OK_NG/A5_1_OK.jpg.OK.png") && exists(root+"/OK_NG/A5_2_OK.jpg.NG.png"));
		// An unreadable file gets no result image and stays, and the run goes on past it.
		assertTrue(exists(root+"/A0_1_OK.jpg"));
		assertFalse(exists(root+"/A0_1_OK.jpg.NG.png"));
		// All seven files, the unreadable one included, give seven records.
		assertEquals(7, countRecords(root+"/SpecA.txt"));
		// Original PASS, new FAIL, spec SpecA, 16 defect pixels, maximum 5.
		assertTrue(new String(Files.readAllBytes(Paths.get(root,"SpecA.txt"))).contains("A2_1_OK.jpg,PASS,FAIL,SpecA,16,5"));
	}

	@Test
	public void runWithChosenSpecJudgesByThatSpec() throws Exception {
		String root="run/Spec";
		drawImage(root, "B1_1_OK.jpg", true);
		// SpecB's threshold of 50 does not count grey 80, so the spotted image passes.
		ImgProcUtils.startImgProcThreads(new String[] {root}, new String[] {"SpecB"}, false, 0);
		waitUntil(()->!exists(root+"/B1_1_OK.jpg") && !ImgProcUtils.imgProcThreadIsRunning(root));
		assertTrue(exists(root+"/OK_OK/B1_1_OK.jpg.OK.png"));
	}

	@Test
	public void stopLeavesTheRestUnprocessed() throws Exception {
		String root="run/Stop";
		// 300 images keep the run going long enough to be stopped partway through.
		for (int i=0;i<300;i++) {
			drawImage(root, "C"+(1000+i)+"_1_OK.jpg", false);
		}
		ImgProcUtils.startImgProcThreads(new String[] {root}, null, false, 0);
		waitUntil(()->ImgProcUtils.imgProcThreadIsRunning(root));
		ImgProcUtils.stopImgProcThread(root);
		waitUntil(()->!ImgProcUtils.imgProcThreadIsRunning(root));
		// Result images are .png in subfolders, so any .jpg left in the root shows the stop cut
		// the run short.
		assertTrue(MyFileUtils.getFileNames(root, ".jpg", 0).size()>0);
	}

	@Test
	public void summaryCountsImagesAndProductsFromResultFolders() throws Exception {
		String root="run/Sum";
		// Empty files are enough, since the summary is taken from folder and file names. S1 has
		// two images, so the 11 images make 10 products.
		String[] rsltImgs=new String[] {"NG_NG/S1_1_NG.jpg.NG.png","NG_NG/S1_2_NG.jpg.NG.png","NG_NG/S2_1_NG.jpg.NG.png",
										"NG_OK/S3_1_NG.jpg.OK.png","OK_NG/S4_1_OK.jpg.NG.png"};
		for (int i=0;i<rsltImgs.length;i++) {
			new File(root,rsltImgs[i]).getParentFile().mkdirs();
			new File(root,rsltImgs[i]).createNewFile();
		}
		for (int i=5;i<=10;i++) {
			new File(root,"OK_OK").mkdirs();
			new File(root,"OK_OK/S"+i+"_1_OK.jpg.OK.png").createNewFile();
		}
		String summary=ImgProcUtils.summarizeImgProcResult(root);
		assertTrue(summary, summary.contains("SpecA(run/Sum) - 11 images"));
		// By name, S4 to S10 are OK (7) and S1 to S3 are NG (3): 7/10 is 70.0%.
		assertTrue(summary, summary.contains("Ori OK:70.0%(7/10) / NG:30.0%(3/10)"));
		// By result, S3 and S5 to S10 are OK (7), and S1, S2 and S4 are NG (3).
		assertTrue(summary, summary.contains("New OK:70.0%(7/10) / NG:30.0%(3/10)"));
		assertTrue(summary, summary.contains("NG_OK:10.0%(1/10) / OK_NG:10.0%(1/10)"));
	}

	@Test(timeout=60000)
	public void monitorCopiesNewImagesSortsThemOnceAndStops() throws Exception {
		String root="run/Mon";
		drawImage("run/camera", "M1_1_OK.jpg", false);
		drawImage("run/camera", "M2_1_NG.jpg", true);
		// run/camera is the source folder configured for run/Mon; the monitor copies from it into
		// the root and sorts the copies there.
		ImgProcUtils.startImgProcDemon(new String[] {root}, 0);
		waitUntil(()->exists(root+"/OK_OK/M1_1_OK.jpg.OK.png") && exists(root+"/NG_NG/M2_1_NG.jpg.NG.png"));
		// Later passes at the 1 s interval find both sorted and copy neither again.
		Thread.sleep(3000);
		// The assert that follows relies on this call returning only after the monitor has ended.
		ImgProcUtils.stopImgProcDemon();
		assertFalse(ImgProcUtils.imgProcDemonIsRunning());
		// Two records show that neither image was processed twice.
		assertEquals(2, countRecords(root+"/SpecA.txt"));
	}

	@Test(timeout=60000)
	public void monitorWhosePassFailsCanStillBeStopped() throws Exception {
		// run/NoSuffix has a source folder but no raw suffix, so its pass throws.
		ImgProcUtils.startImgProcDemon(new String[] {"run/NoSuffix"}, 0);
		// The pause gives the failing pass time to run before the stop is requested; the test
		// timeout turns a hang into a failure.
		Thread.sleep(1000);
		ImgProcUtils.stopImgProcDemon();
		assertFalse(ImgProcUtils.imgProcDemonIsRunning());
	}
}
