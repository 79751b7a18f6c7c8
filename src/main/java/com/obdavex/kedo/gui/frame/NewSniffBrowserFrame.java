/*
 * Opens a window that holds the video-sniffing browser panel, and closes that panel's browser
 * before disposing the frame when the window is closed.
 */
package com.obdavex.kedo.gui.frame;

import com.obdavex.kedo.utils.ComponentUtil;

import lombok.SneakyThrows;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.WindowConstants;

public class NewSniffBrowserFrame extends JFrame {
    NewBrowserPanel newBrowserPanel;
    /**
     * Set to true once closing has released the panel; AtomicBoolean makes the change visible to
     * other threads.
     */
    AtomicBoolean close = new AtomicBoolean(false);

    public NewSniffBrowserFrame() {
        // Adds the panel before the frame is shown.
        initBrowser();
        setTitle("视频嗅探工具");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.8, 0.8);
        setLocationRelativeTo(null);
        setVisible(true);
    }

    private void initBrowser() {
        newBrowserPanel = new NewBrowserPanel();
        add(newBrowserPanel.getContentPanel());
        this.addWindowListener(new WindowAdapter() {
            @SneakyThrows
            @Override
            public void windowClosing(WindowEvent evt) {
                if (newBrowserPanel != null) {
                    // Releases the panel's browser if it has started. SneakyThrows lets its
                    // IOException escape this listener.
                    newBrowserPanel.close();
                }
                close.set(true);
                dispose();
            }
        });
    }
}
