/*
 * Builds a window with a form for a URL, a save folder and three resource-type checkboxes, shown
 * above an embedded browser view. The form values go to the browser instance's site download,
 * which runs on a background thread. The constructor runs initUI first, which lays out the north
 * panel and wires the listeners. It then runs initBrowser, which fetches a key, gets a
 * BrowserInstance and puts its view in the center. If initBrowser fails, an error dialog is shown
 * and the frame still opens, with browserInstance left null. startDownload checks the inputs,
 * creates the folder, snapshots the form into a DownloadSiteParam and disables the start button
 * until the task ends.
 */
package com.obdavex.kedo.gui.frame;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.model.DownloadSiteParam;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.obdavex.kedo.utils.ComponentUtil;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 整站资源下载界面
 */
public class DownloadSiteFrame extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(DownloadSiteFrame.class);

    /**
     * Set by initBrowser and left null when fetching the key or creating the browser throws; the
     * window-closing handler checks for that null.
     */
    private BrowserInstance browserInstance;

    // UI组件
    private JTextField urlTextField = new JTextField(40);
    /**
     * Prefilled by initUI, opens the chooser in browseSavePath and is read as the target folder by
     * startDownload.
     */
    private JTextField savePathTextField = new JTextField(30);
    private JCheckBox downloadImageCheckBox = new JCheckBox("下载图片");
    private JCheckBox downloadJsCheckBox = new JCheckBox("下载JS");
    private JCheckBox downloadCssCheckBox = new JCheckBox("下载CSS");
    private JButton browseSavePathButton = new JButton("浏览...");
    private JButton startDownloadButton = new JButton("开始下载");
    private JLabel statusLabel = new JLabel("请输入网址和保存路径，选择要下载的资源类型");
    /**
     * One chooser is kept for the frame's life, so each browse starts from the current text or the
     * last chosen folder; initUI limits it to directories.
     */
    private JFileChooser fileChooser = new JFileChooser();

    /**
     * Filled from UserServiceClient.huoquliulanqimiyao in initBrowser and passed straight on to
     * BrowserHelper.getBrowserInstance.
     */
    private String browserKey; // 浏览器密钥

    /**
     * initUI must run first because it sets the BorderLayout that initBrowser's CENTER add relies
     * on; setVisible comes last so the frame is shown already sized and filled.
     */
    public DownloadSiteFrame() {
        initUI();
        initBrowser();
        setTitle("整站资源下载器");
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.8, 0.8);
        // Centers on screen after the size from the 0.8 factors has been set, so the centering
        // uses the final size.
        setLocationRelativeTo(null); // 居中显示
        setVisible(true);
    }

    /**
     * 初始化UI组件
     */
    private void initUI() {
        // The control panel goes NORTH and the browser view CENTER, so the view takes all the
        // height the form leaves.
        setLayout(new BorderLayout());

        // 控制面板
        JPanel controlPanel = new JPanel();
        // Stacks the four FlowLayout rows vertically; each row keeps its fields left-aligned.
        controlPanel.setLayout(new BoxLayout(controlPanel, BoxLayout.Y_AXIS));
        controlPanel.setBorder(new EmptyBorder(10, 10, 10, 10));

        // URL输入行
        JPanel urlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        urlPanel.add(new JLabel("网址："));
        urlPanel.add(urlTextField);
        controlPanel.add(urlPanel);

        // 保存路径行
        JPanel savePathPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        savePathPanel.add(new JLabel("保存路径："));
        // With a home folder of /home/u the default becomes /home/u/Downloads; it is not created
        // here, only later by startDownload if missing.
        savePathTextField.setText(FileUtils.getUserDirectoryPath() + File.separator + "Downloads");
        savePathPanel.add(savePathTextField);
        savePathPanel.add(browseSavePathButton);
        controlPanel.add(savePathPanel);

        // 资源类型选择
        JPanel resourceTypePanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        resourceTypePanel.add(new JLabel("资源类型："));
        // All three resource types start selected, so a download with untouched boxes asks for
        // images, JS and CSS.
        downloadImageCheckBox.setSelected(true);
        downloadJsCheckBox.setSelected(true);
        downloadCssCheckBox.setSelected(true);
        resourceTypePanel.add(downloadImageCheckBox);
        resourceTypePanel.add(downloadJsCheckBox);
        resourceTypePanel.add(downloadCssCheckBox);
        controlPanel.add(resourceTypePanel);

        // 开始下载按钮和状态标签
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        buttonPanel.add(startDownloadButton);
        buttonPanel.add(statusLabel);
        controlPanel.add(buttonPanel);

        // 添加控制面板到窗口
        add(controlPanel, BorderLayout.NORTH);

        // 配置文件选择器
        fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

        // 添加事件监听器
        browseSavePathButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                browseSavePath();
            }
        });

        // Runs on the event thread; startDownload only checks and prepares there, and the long
        // download goes to a background task.
        startDownloadButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                startDownload();
            }
        });

        // 窗口关闭事件
        addWindowListener(new WindowAdapter() {
            // SneakyThrows lets browserInstance.close throw checked exceptions without a throws
            // clause; if it throws, dispose on the next lines is not reached.
            @SneakyThrows
            @Override
            public void windowClosing(WindowEvent e) {
                // Null here means initBrowser failed, so there is nothing to close.
                if (browserInstance != null) {
                    browserInstance.close();
                }
                dispose();
            }
        });
    }

    /**
     * 初始化浏览器
     */
    private void initBrowser() {
        // Any failure is caught here, so the constructor still finishes and shows the form without
        // a browser view.
        try {
            //加载浏览器
            browserKey = UserServiceClient.INSTANCE.huoquliulanqimiyao();
            browserInstance = BrowserHelper.getBrowserInstance(browserKey);

            // 添加浏览器视图到窗口
            add(BrowserView.newInstance(browserInstance.getBrowser()), BorderLayout.CENTER);
        } catch (Exception e) {
            log.error("初始化浏览器失败", e);
            JOptionPane.showMessageDialog(this, "初始化浏览器失败：" + e.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * 浏览保存路径
     */
    private void browseSavePath() {
        // A blank field leaves the chooser at its own default directory instead of pointing it at
        // an empty path.
        if (StrUtil.isNotBlank(savePathTextField.getText())){
            fileChooser.setCurrentDirectory(new File(savePathTextField.getText()));
        }
        // Modal; on cancel or error the result is not APPROVE_OPTION and the field keeps its old
        // text.
        int result = fileChooser.showOpenDialog(this);
        if (result == JFileChooser.APPROVE_OPTION) {
            savePathTextField.setText(fileChooser.getSelectedFile().getAbsolutePath());
        }
    }

    /**
     * 开始下载整站资源
     */
    private void startDownload() {
        // Both values are read on the event thread before the task starts, so edits made during a
        // download do not affect it.
        String url = urlTextField.getText();
        String savePath = savePathTextField.getText();

        // 验证输入
        if (StrUtil.isBlank(url)){
            JOptionPane.showMessageDialog(this, "请输入网址", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }
        if (StrUtil.isBlank(savePath)){
            JOptionPane.showMessageDialog(this, "请选择保存路径", "提示", JOptionPane.WARNING_MESSAGE);
            return;
        }

        // 创建保存目录
        File saveDir = new File(savePath);
        // mkdirs also creates missing parents; when it returns false the download is not started
        // and no state has changed yet.
        if (!saveDir.exists()){
            boolean created = saveDir.mkdirs();
            if (!created){
                JOptionPane.showMessageDialog(this, "无法创建保存目录", "错误", JOptionPane.ERROR_MESSAGE);
                return;
            }
        }

        // The checkbox states are copied now, so toggling them while a download runs changes
        // nothing for that run.
        DownloadSiteParam downloadSiteParam = new DownloadSiteParam();
        downloadSiteParam.setUrl(url)
                .setSavePath(savePath)
                .setDownloadImage(downloadImageCheckBox.isSelected())
                .setDownloadJs(downloadJsCheckBox.isSelected())
                .setDownloadCss(downloadCssCheckBox.isSelected());

        // 更新UI状态
        statusLabel.setText("正在准备下载...");
        // Disabled to block a second start while this one runs; both the inner catch and finally
        // below re-enable it.
        startDownloadButton.setEnabled(false);

        // The download blocks this background thread rather than the event thread, which keeps the
        // window responsive.
        BackGroundUtil.doBackground(()->{
            try {
                // The download runs on this background thread, so the window stays responsive; the
                // label and the button are updated on the Swing event thread.
                try {
                    // Posted, not set directly, because Swing components may only be touched on
                    // the event thread.
                    SwingUtilities.invokeLater(()->statusLabel.setText("正在下载资源，请等待..."));
                    // 执行下载
                    browserInstance.downloadSite(downloadSiteParam);
                    // 下载完成后更新UI
                    SwingUtilities.invokeLater(()->statusLabel.setText("下载完成"));
                } catch (Exception e1) {
                    // On failure the label shows the exception message; the button is re-enabled
                    // here and again by finally, which is harmless.
                    log.error("下载失败", e1);
                    SwingUtilities.invokeLater(()->{
                        statusLabel.setText("下载失败：" + e1.getMessage());
                        startDownloadButton.setEnabled(true);
                    });
                }finally {
                    // Runs after both success and failure, so a finished download leaves the
                    // button usable for the next one.
                    SwingUtilities.invokeLater(()->startDownloadButton.setEnabled(true));
                }
            } catch (Exception e) {
                // This handler covers failures in posting the UI updates; its UI changes are posted
                // back to the event thread.
                log.error("下载失败", e);
                // 下载失败后更新UI
                SwingUtilities.invokeLater(()->{
                    // e is effectively final inside the catch, so the lambda can capture it for
                    // the label text.
                    statusLabel.setText("下载失败：" + e.getMessage());
                    startDownloadButton.setEnabled(true);
                });
            }
        });

    }
}
