/*
 * Builds a tab-like panel: a non-floating toolbar of title buttons sits in the NORTH of a
 * BorderLayout holder, and a vertical box body sits in the CENTER.
 */
package org.cef.alvania.detailed;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JToolBar;

public class CefJTabbedPane extends JPanel{
	//used to add new tabs
	private JToolBar toolBar;
	private CefJTabbedPaneTabs tabbedPaneTabs;
	//used to keep the content panels/ tabs so they can be shown or hidden
	private List<JPanel> contentPanels = new ArrayList<JPanel>();
	//main holder 
	private JPanel mainPanel;

	//container holding the content panels; some only visible others not
	private JPanel tabbedPaneBody;

	public CefJTabbedPane() {
		toolBar = new JToolBar();
		toolBar.setFloatable(false);
		toolBar.add(new JButton("..."));
		// The toolbar is handed to CefJTabbedPaneTabs, so buttons added to it later go through
		// that holder.
		tabbedPaneTabs = new CefJTabbedPaneTabs(toolBar);
		mainPanel = new JPanel(new BorderLayout());	
		tabbedPaneBody = new JPanel();
		BoxLayout boxlayout = new BoxLayout(tabbedPaneBody, BoxLayout.Y_AXIS); 
		tabbedPaneBody.setLayout(boxlayout);
		tabbedPaneBody.setBackground(Color.blue);
		contentPanels.add(tabbedPaneBody);
		mainPanel.add(tabbedPaneTabs, BorderLayout.NORTH);	
		mainPanel.add(tabbedPaneBody, BorderLayout.CENTER);
		add(mainPanel);
	}
	
	/**
	 * Adds a button labelled with the title to the toolbar, and adds the panel straight to this
	 * component rather than to the body.
	 */
	public void addTab(String title, JPanel panel) {
		toolBar.add(new JButton(title));
		add(panel);
	}

}
