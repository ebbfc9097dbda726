/*
 * The strip of a CefJTabbedPane that carries its toolbar of tab buttons.
 */
package org.cef.alvania.detailed;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JToolBar;

public class CefJTabbedPaneTabs extends JPanel{
	public CefJTabbedPaneTabs(JToolBar toolBar) {
		super(new BorderLayout());
		add(toolBar, BorderLayout.CENTER);
	}
}
