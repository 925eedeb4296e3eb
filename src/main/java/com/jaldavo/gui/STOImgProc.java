/*
 * Builds the main window from the configured root dirs: a dir list, a spec picker, buttons that
 * hand selected dirs to ImgProcUtils, and labels for the current image and monitor heartbeat. The
 * public refresh methods take data from any thread, capture it and apply it through
 * SwingUtilities.invokeLater. The window is a lazy singleton; main creates it on the Swing thread,
 * sets the button states and only then shows it.
 */
package com.jaldavo.gui;

import com.jaldavo.data.ProductSpec;
import com.jaldavo.data.SystemConfig;
import com.jaldavo.utils.ImgProcUtils;
import com.jaldavo.utils.TimeUtils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.util.LinkedHashMap;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

/**
 * The main window. ImgProcUtils builds it through getInstance in its static fields, so the
 * constructor must not call ImgProcUtils.
 */
public class STOImgProc extends JFrame {
	private static STOImgProc instance=null;
	/**
	 * Indexed by the heartbeat flag, so only 0 to 2 are valid; any other flag throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] HEARTBEAT_STATES=new String[] {"checking","done","copying"};
	/**
	 * Never null after the constructor, since the dir list and the monitor button both use it.
	 */
	private String[] imgRootDirs=null;
	private JList<String> dirList=null;
	private JComboBox<String> specPick=new JComboBox<String>();
	private JButton runBtn=new JButton("Run");
	private JButton stopBtn=new JButton("Stop");
	private JButton summaryBtn=new JButton("Summary");
	private JButton startMonBtn=new JButton("Start monitor");
	private JButton stopMonBtn=new JButton("Stop monitor");
	private JLabel dirLabel=new JLabel(" ");
	private JLabel sourceLabel=new JLabel(" ");
	private JLabel rsltLabel=new JLabel(" ");
	private JLabel timeLabel=new JLabel(" ");
	private JLabel ngLabel=new JLabel(" ");
	private JLabel okLabel=new JLabel(" ");
	private JLabel heartbeatLabel=new JLabel(" ");
	private JProgressBar progressBar=new JProgressBar(0, 100);

	private STOImgProc() {
		super("Image Re-inspection");
		ProductSpec prodSpec=ProductSpec.getInstance();
		imgRootDirs=prodSpec.getImgRootDirs();
		// getImgRootDirs gives null for a missing or empty key; an empty array keeps the list and
		// loops working with no dirs.
		if (imgRootDirs==null) {
			imgRootDirs=new String[0];
		}
		dirList=new JList<String>(imgRootDirs);
		// An empty pick means each folder's own spec.
		DefaultComboBoxModel<String> specNames=new DefaultComboBoxModel<String>(new String[] {""});
		for (int i=0;i<imgRootDirs.length;i++) {
			// Adds each spec name once: dirs whose specs are SpecA, SpecA, SpecB give {"",
			// "SpecA", "SpecB"}. A dir without a spec name yields "", which is already there.
			if (specNames.getIndexOf(prodSpec.getSpecName(imgRootDirs[i]))<0) {
				specNames.addElement(prodSpec.getSpecName(imgRootDirs[i]));
			}
		}
		specPick.setModel(specNames);
		runBtn.addActionListener(e->runSelectedDirs());
		stopBtn.addActionListener(e->{
			// Acts only on the selected dirs, one call per dir; with nothing selected nothing
			// happens.
			for (String dir:dirList.getSelectedValuesList()) {
				ImgProcUtils.stopImgProcThread(dir);
			}
		});
		summaryBtn.addActionListener(e->{
			for (String dir:dirList.getSelectedValuesList()) {
				// Each selected dir's summary replaces that dir's block in the result panel.
				ProcResult.getInstance().refreshProcResult(dir, ImgProcUtils.summarizeImgProcResult(dir));
			}
		});
		// Both monitor calls block, so they run off the Swing thread.
		startMonBtn.addActionListener(e->new Thread(()->ImgProcUtils.startImgProcDemon(imgRootDirs, SystemConfig.getInstance().getMaxProcQty())).start());
		// The monitor refreshes the buttons itself when it ends.
		stopMonBtn.addActionListener(e->new Thread(()->ImgProcUtils.stopImgProcDemon()).start());

		JPanel btnPanel=new JPanel(new FlowLayout(FlowLayout.LEFT));
		btnPanel.add(new JLabel("Spec:"));
		btnPanel.add(specPick);
		btnPanel.add(runBtn);
		btnPanel.add(stopBtn);
		btnPanel.add(summaryBtn);
		btnPanel.add(startMonBtn);
		btnPanel.add(stopMonBtn);
		JPanel infoPanel=new JPanel(new GridLayout(0, 1));
		infoPanel.add(dirLabel);
		infoPanel.add(sourceLabel);
		infoPanel.add(rsltLabel);
		infoPanel.add(timeLabel);
		infoPanel.add(ngLabel);
		infoPanel.add(okLabel);
		// The bar's range is 0 to 100, so imgProcProgress is shown as a percentage string on the
		// bar.
		progressBar.setStringPainted(true);
		infoPanel.add(progressBar);
		infoPanel.add(heartbeatLabel);
		getContentPane().add(btnPanel, BorderLayout.NORTH);
		getContentPane().add(new JScrollPane(dirList), BorderLayout.WEST);
		// The same singleton receives every refreshProcResult call, so those updates appear here.
		getContentPane().add(ProcResult.getInstance(), BorderLayout.CENTER);
		getContentPane().add(infoPanel, BorderLayout.SOUTH);
		// Closing the window ends the JVM, including any running worker threads.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// Sizes the window to the components' preferred sizes, e.g. the 12 by 60 result area.
		pack();
	}

	public static synchronized STOImgProc getInstance() {
		if (instance==null) {
			instance=new STOImgProc();
		}
		return instance;
	}

	/**
	 * A picked spec is passed for every selected folder, an empty pick passes null.
	 */
	private void runSelectedDirs() {
		List<String> dirs=dirList.getSelectedValuesList();
		String specName=(String) specPick.getSelectedItem();
		// Stays null for the empty pick. Picking SpecB with two dirs selected gives {"SpecB",
		// "SpecB"}.
		String[] specs=null;
		if (specName!=null && !"".equals(specName)) {
			specs=new String[dirs.size()];
			for (int i=0;i<specs.length;i++) {
				specs[i]=specName;
			}
		}
		// maxProcQty is read on each click from the settings loaded once at startup.
		ImgProcUtils.startImgProcThreads(dirs.toArray(new String[0]), specs, false, SystemConfig.getInstance().getMaxProcQty());
	}

	/**
	 * Run and Start monitor while the monitor is not running, Stop monitor while it is, Stop while
	 * any folder runs.
	 */
	public void setRunBtnEnabled() {
		// Both states are read on the calling thread and captured, so the Swing task applies that
		// snapshot; later changes show only on the next call.
		boolean monRunning=ImgProcUtils.imgProcDemonIsRunning();
		boolean procRunning=ImgProcUtils.getRunningThreads().size()>0;
		SwingUtilities.invokeLater(()->{
			runBtn.setEnabled(!monRunning);
			startMonBtn.setEnabled(!monRunning);
			stopMonBtn.setEnabled(monRunning);
			stopBtn.setEnabled(procRunning);
		});
	}

	/**
	 * flag 0: checking, 1: done, 2: copying.
	 */
	public void refreshMonHeartbeat(int flag,String imgRootDir) {
		// Flag 1 for run/Mon gives the current time, then "run/Mon 1 done".
		String text=TimeUtils.getCurrentDate("yyyy-MM-dd HH:mm:ss")+" "+imgRootDir+" "+flag+" "+HEARTBEAT_STATES[flag];
		SwingUtilities.invokeLater(()->heartbeatLabel.setText(text));
	}

	/**
	 * When starting, shows the dir and the source name, else the result of the image just done.
	 */
	public void setImgProcInfo(LinkedHashMap<String,Object> procInfo,boolean starting) {
		// A starting call sets only the dir and source labels; the result labels keep the previous
		// image's values until its finishing call.
		if (starting) {
			// Concatenating with "" turns a missing key into the text "null" instead of throwing.
			String dir=""+procInfo.get("imgProcDir");
			String sourceName=""+procInfo.get("imgProcSourceName");
			SwingUtilities.invokeLater(()->{
				dirLabel.setText(dir);
				sourceLabel.setText(sourceName);
			});
		} else {
			String rsltName=""+procInfo.get("imgProcRsltName");
			String procTime=""+procInfo.get("imgProcTime");
			String ngInfo=""+procInfo.get("imgProcNGInfo");
			String okInfo=""+procInfo.get("imgProcOKInfo");
			// imgProcProgress must be present and an Integer: a missing value throws
			// NullPointerException on unboxing, another type throws ClassCastException.
			int progress=(Integer) procInfo.get("imgProcProgress");
			SwingUtilities.invokeLater(()->{
				rsltLabel.setText(rsltName);
				timeLabel.setText(procTime);
				ngLabel.setText(ngInfo);
				okLabel.setText(okInfo);
				progressBar.setValue(progress);
			});
		}
	}

	public static void main(String[] args) {
		// The window is built and shown on the Swing thread, with its button states set before it
		// becomes visible.
		SwingUtilities.invokeLater(()->{
			STOImgProc imgProcGUI=getInstance();
			imgProcGUI.setRunBtnEnabled();
			imgProcGUI.setVisible(true);
		});
	}
}
