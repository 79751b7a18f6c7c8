/*
 * Builds the main window: a singleton top menu bar is initialised, stored in the static topMenuBar
 * field and installed, and the singleton main form's content pane becomes the frame's content.
 */
package com.obdavex.kedo.gui.frame;

import com.obdavex.kedo.App;
import com.obdavex.kedo.Init;
import com.obdavex.kedo.UiConsts;
import com.obdavex.kedo.gui.component.TopMenuBar;
import com.obdavex.kedo.gui.form.MainWindow;
import com.obdavex.kedo.utils.ComponentUtil;
import com.obdavex.kedo.utils.FrameUtil;

import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

/**
 * 主窗口：顶部菜单与主界面。关闭时有托盘就藏到托盘，没有托盘就退出程序。
 */
public class MainFrame extends JFrame {

    public static Component topMenuBar;

    public MainFrame() {
        setTitle(UiConsts.APP_NAME + " " + UiConsts.APP_VERSION);
        FrameUtil.setFrameIcon(this);
        TopMenuBar menuBar = TopMenuBar.getInstance();
        menuBar.init();
        topMenuBar = menuBar;
        setJMenuBar(menuBar);
        setContentPane(MainWindow.getInstance().getContentPane());
        // Closing is left to the listener below, so the frame neither disposes itself nor exits on
        // its own.
        setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // When App.tray is set the window is only hidden and the program keeps running;
                // otherwise Init.shutdown() runs.
                if (App.tray != null) {
                    setVisible(false);
                } else {
                    Init.shutdown();
                }
            }
        });
        // The preferred size is set before pack(), so pack() sizes the frame to it, and
        // setLocationRelativeTo(null) then centres it on screen.
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.7, 0.7);
        pack();
        setLocationRelativeTo(null);
    }
}
