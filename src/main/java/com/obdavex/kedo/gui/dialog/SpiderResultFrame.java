/*
 * Opens a standalone window that shows the content pane of a given SpiderResultPanel under a title
 * chosen by the caller. It applies the app icon, is sized and centred through ComponentUtil with
 * factors 0.65 and 0.8, and is disposed when closed.
 */
package com.obdavex.kedo.gui.dialog;

import com.obdavex.kedo.UiConsts;
import com.obdavex.kedo.gui.panel.SpiderResultPanel;
import com.obdavex.kedo.utils.ComponentUtil;
import com.obdavex.kedo.utils.FrameUtil;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

public class SpiderResultFrame extends JFrame {

	public SpiderResultFrame(SpiderResultPanel spiderResultPanel, String title) {
		setName(UiConsts.APP_NAME);
		setTitle(title);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		FrameUtil.setFrameIcon(this);
		ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.65, 0.8);

		setContentPane(spiderResultPanel.getContentPane());

		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				super.windowClosing(e);
			}
		});
	}
}
