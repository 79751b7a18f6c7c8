/*
 * Shows a window for batch extraction that wraps a VideoListBrowserPanel built from the given
 * parameters. It is sized to 80% and centred. When the window is closing, the panel is closed
 * first and the window then disposed.
 */
package com.obdavex.kedo.gui.frame;

import com.obdavex.kedo.utils.ComponentUtil;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

import lombok.SneakyThrows;

public class VideoListBrowserFrame extends JFrame {

    VideoListBrowserPanel videoListBrowserPanel;


    public VideoListBrowserFrame(BrowserFrameParam browserFrameParam) {

        // 初始化浏览器引擎
        initBrowser(browserFrameParam);

        setTitle("浏览器批量提取");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.8D, 0.8D);
        setLocationRelativeTo(null);
        setVisible(true);

    }

    public VideoListBrowserPanel getVideoListBrowserPanel() {
        return videoListBrowserPanel;
    }

    private void initBrowser(BrowserFrameParam browserFrameParam) {

        videoListBrowserPanel = new VideoListBrowserPanel(browserFrameParam);

        // 将浏览器视图添加到 Swing 界面
        add(videoListBrowserPanel.getContentPanel());

        // 窗口关闭时释放资源
        addWindowListener(new WindowAdapter() {
            @SneakyThrows
            @Override
            public void windowClosing(WindowEvent e) {

                // Runs before the DISPOSE_ON_CLOSE operation, so the panel is released before the
                // frame goes away.
                if (videoListBrowserPanel != null) {
                    videoListBrowserPanel.close();
                }
                dispose();

            }
        });
    }


}
