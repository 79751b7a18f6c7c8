package com.obdavex.kedo.gui.frame;

import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import lombok.SneakyThrows;

/**
 * Window that hosts an AutoBrowserPanel; the panel is built before the window is sized and shown.
 */
public class AutoBrowserFrame extends JFrame {
    AutoBrowserPanel newBrowserPanel;

    public AutoBrowserFrame() {
        initBrowser();

        setTitle("自动化测试工具");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.8, 0.8);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    public AutoBrowserPanel getAutoBrowserPanel() {
        return newBrowserPanel;
    }

    private void initBrowser(){
        this.newBrowserPanel = new AutoBrowserPanel();

        // 将自定义面板添加到窗口中心
        this.add(newBrowserPanel.getContentPanel());

        // 关闭窗口时清理资源
        this.addWindowListener(new WindowAdapter() {
            // Lets checked exceptions from the panel's close pass through without a throws clause.
            @SneakyThrows
            @Override
            public void windowClosing(WindowEvent e) {
                if (AutoBrowserFrame.this.newBrowserPanel != null) {
                    AutoBrowserFrame.this.newBrowserPanel.close();
                }
                // Disposes after close so the window goes only once the panel has been released.
                dispose();
            }
        });
    }
}
