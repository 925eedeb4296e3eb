/*
 * Holds one read-only text area that shows a block of text per root dir, separated by blank lines.
 * Each refresh replaces that dir's block, rebuilds the whole text under the instance lock and
 * hands it to the Swing thread.
 */
package com.jaldavo.gui;

import java.util.LinkedHashMap;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * The result panel of the main window. Keeps the latest text per root dir and shows them all.
 */
public class ProcResult extends JScrollPane {
	private static ProcResult instance=null;
	private JTextArea rsltText=new JTextArea(12, 60);
	/**
	 * Insertion order fixes where each dir's block appears. Putting an existing dir again replaces
	 * its text but keeps its place.
	 */
	private LinkedHashMap<String,String> procResults=new LinkedHashMap<String,String>();

	private ProcResult() {
		super();
		rsltText.setEditable(false);
		setViewportView(rsltText);
	}

	public static synchronized ProcResult getInstance() {
		if (instance==null) {
			instance=new ProcResult();
		}
		return instance;
	}

	public synchronized void refreshProcResult(String imgProcDir,String procResult) {
		procResults.put(imgProcDir, procResult);
		// The whole text is rebuilt on each call, so the area always shows every dir's latest
		// block.
		String text="";
		for (String key:procResults.keySet()) {
			text+=procResults.get(key)+"\r\n\r\n";
		}
		final String allResults=text;
		// The text is built on the calling thread and only set on the Swing thread, so this may be
		// called from any thread.
		SwingUtilities.invokeLater(()->rsltText.setText(allResults));
	}
}
