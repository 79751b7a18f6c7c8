package com.obdavex.kedo.gui.frame;

import cn.hutool.core.swing.clipboard.ClipboardUtil;
import cn.hutool.core.util.ReUtil;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.model.SnifferItemModel;
import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.browser.NetworkFilterParam;
import com.obdavex.common.browser.model.GetRequest;
import com.obdavex.common.browser.model.GetResponse;
import com.obdavex.common.browser.model.NetworkFilterItem;
import com.obdavex.common.browser.model.NetworkFilterRequest;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.net.NetService;
import com.obdavex.common.utils.HttpHeaderUtil;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.common.utils.UserAgentUtil;
import com.obdavex.kedo.gui.dialog.SnifferUrlListDialog;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import lombok.SneakyThrows;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class NewBrowserPanel implements Closeable {
    private JComboBox userAgentComboBox;
    private JTextField customUserAgentTextField;
    private JTextField urlTextField;
    private JButton openWebButton;
    private JPanel contentPanel;
    private JPanel mainPanel;
    private JButton getHeaderCookieBtn;
    private JButton getNetScapeCookieButton;
    NetworkFilterParam networkFilterParam;
    List<NetworkFilterItem> networkFilterItemList = new ArrayList<>();
    BrowserInstance browserInstance;
    SnifferUrlListDialog snifferUrlListDialog;

    public JPanel getContentPanel() {
        return mainPanel;
    }

    public NewBrowserPanel() {
        $$$setupUI$$$();
        snifferUrlListDialog = new SnifferUrlListDialog();
        BackGroundUtil.doBackground(() -> {
            //初始化浏览器
            String key = null;
            try {
                key = UserServiceClient.INSTANCE.huoquliulanqimiyao();
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> urlTextField.setText("初始化失败：" + e.getMessage()));
                return;
            }
            SwingUtilities.invokeLater(() -> urlTextField.setEnabled(false));
            SwingUtilities.invokeLater(() -> urlTextField.setText("初始化中"));
            try {
                browserInstance = BrowserHelper.getBrowserInstance(key);
                SwingUtilities.invokeLater(() -> {
                    contentPanel.add(BrowserView.newInstance(browserInstance.getBrowser()), BorderLayout.CENTER);
                    contentPanel.revalidate();
                    contentPanel.repaint();
                });
                SwingUtilities.invokeLater(() -> urlTextField.setText(""));
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> urlTextField.setText("初始化失败：" + e.getMessage()));
            } finally {
                SwingUtilities.invokeLater(() -> urlTextField.setEnabled(true));
            }
        });
        openWebButton.addActionListener(new ActionListener() {
            @SneakyThrows
            @Override
            public void actionPerformed(ActionEvent e) {
                // no browser while it starts or after its start failed
                if (browserInstance == null) {
                    return;
                }
                String url = urlTextField.getText();
                // a custom agent typed into its field is applied when the page is opened
                String customUserAgent = customUserAgentTextField.getText();
                if (userAgentComboBox.getSelectedIndex() == 3 && !customUserAgent.equals(browserInstance.getBrowser().userAgent())) {
                    browserInstance.getBrowser().userAgent(customUserAgent);
                }
                if (networkFilterParam != null) {
                    browserInstance.closeNetworkFilter(networkFilterParam);
                }
                NetworkFilterRequest networkFilterRequest = new NetworkFilterRequest();
                networkFilterRequest.setUrl(url)
                        .setUrlFilterPattern("(\\.m3u8)|(\\.mp4)|(mime_type=video_mp4)|(mime_type=audio_mp4)|(\\.m4s)|(\\.m4a)|(\\.mpd)|(\\.mp3)|(\\.aac)|(proxyhttp)|(getHttpVideoInfo)|(#EXT-X-ENDLIST)|(remote_control.php)|(videoplayback)|(\\/dash)")
                        .setBodyPattern("(#EXT\\-X\\-ENDLIST)|(TSILDNE\\-X\\-TXE#)")
                        .setUrlPassPattern("(\\.jpg)|(\\.gif)|(\\.png)|(\\.tif)|(\\.svg)|(\\.js(?!on))|(\\.css)|(\\.webp)|(\\.m4s)|(\\.ts)|(\\d+_\\d{3}p\\.m3u8)|(api\\/models\\?)|(\\/\\d+_\\d{3}p_.*_\\d+\\.mp4)|(\\/\\d+_\\d{3}p_init_\\w+\\.mp4)|(\\/library\\/\\d+\\/\\w+\\.mp4)|(\\/upload\\/.*\\.mp4)|(preview.mp4)|(empty\\d*\\.mp4)")
                        .setAnyMatch(true).setResourceTypePattern("video|audio|mpeg|dash");
                BackGroundUtil.doBackground(new Runnable() {
                    @SneakyThrows
                    @Override
                    public void run() {
                        networkFilterParam = browserInstance.networkFilter(networkFilterRequest, new Consumer<NetworkFilterItem>() {
                            @Override
                            public void accept(NetworkFilterItem networkFilterItem) {
                                if (networkFilterItem.getHeaders() != null) {
                                    networkFilterItemList.add(networkFilterItem);
                                    SnifferItemModel snifferItemModel = new SnifferItemModel();
                                    Map<String, String> headers = HttpHeaderUtil.parseHeader(networkFilterItem.getHeaders());
                                    if (networkFilterItem.getUrl().contains("https://www.osmosis.org/")) {
                                        if (!headers.containsKey("Origin") && headers.containsKey("Referer")) {
                                            String referer = headers.get("Referer");
                                            headers.put("Origin", MyUrlUtil.getHostUrl(referer));
                                        }

                                        headers = HttpHeaderUtil.filterHeaders(headers, Arrays.asList("referer", "Referer", "user-agent", "User-Agent", "Origin", "origin"));
                                    }
                                    if (ReUtil.contains("\\/dash", networkFilterItem.getUrl())) {
                                        //请求这个URL获取响应报文
                                        String content = null;
                                        try {
                                            content = NetService.getPage(networkFilterItem.getUrl());
                                            snifferItemModel.setHost(VideoHostEnum.iqiyi.name());
                                        } catch (Exception ex) {
                                            return;
                                        }
                                        snifferItemModel.setResponseBody(content);
                                    }
                                    snifferItemModel.setUrl(networkFilterItem.getUrl()).setRequestHeaders(headers).setMediaType(networkFilterItem.getMimeType());
                                    snifferUrlListDialog.addSnifferItem(snifferItemModel);
                                    SwingUtilities.invokeLater(() -> {
                                        if (!snifferUrlListDialog.isVisible()) {
                                            snifferUrlListDialog.setVisible(true);
                                        }
                                    });
                                }
                            }
                        });
                        String destUrl = networkFilterParam.getDestUrl();
                        SwingUtilities.invokeLater(() -> urlTextField.setText(destUrl));
                    }
                });

            }
        });
        userAgentComboBox.setSelectedIndex(0);
        customUserAgentTextField.setText(UserAgentUtil.edge117UserAgent);
        customUserAgentTextField.setEnabled(false);
        userAgentComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (userAgentComboBox.getSelectedIndex() == 3) {
                    customUserAgentTextField.setEnabled(true);
                } else {
                    customUserAgentTextField.setEnabled(false);
                    if (userAgentComboBox.getSelectedIndex() == 0) {
                        customUserAgentTextField.setText(UserAgentUtil.edge117UserAgent);
                    } else if (userAgentComboBox.getSelectedIndex() == 1) {
                        customUserAgentTextField.setText(UserAgentUtil.mobileUserAgent);
                    } else if (userAgentComboBox.getSelectedIndex() == 2) {
                        customUserAgentTextField.setText(UserAgentUtil.wechatUserAgent);
                    }
                }
                String userAgent = customUserAgentTextField.getText();
                if (browserInstance != null && !userAgent.equals(browserInstance.getBrowser().userAgent())) {
                    browserInstance.getBrowser().userAgent(userAgent);
                }
            }
        });
        getHeaderCookieBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (browserInstance == null) {
                    return;
                }
                GetRequest getRequest = new GetRequest();
                getRequest.setUrl(urlTextField.getText());
                try {
                    GetResponse getResponse = browserInstance.getCookie(getRequest);
                    ClipboardUtil.setStr(getResponse.getCookie());
                    JOptionPane.showMessageDialog(contentPanel, "cookie已保存在剪切板");
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (MalformedURLException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
        getNetScapeCookieButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (browserInstance == null) {
                    return;
                }
                GetRequest getRequest = new GetRequest();
                getRequest.setUrl(urlTextField.getText());
                try {
                    GetResponse getResponse = browserInstance.getCookie(getRequest);
                    ClipboardUtil.setStr(getResponse.getNetscapeCookie());
                    JOptionPane.showMessageDialog(contentPanel, "cookie已保存在剪切板");
                } catch (InterruptedException ex) {
                    throw new RuntimeException(ex);
                } catch (MalformedURLException ex) {
                    throw new RuntimeException(ex);
                }
            }
        });
    }

    @Override
    public void close() throws IOException {
        if (browserInstance != null) {
            browserInstance.close();
        }
    }

    static {
        UIManager.put("ComboBox.isFileList", Boolean.TRUE);
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(0, 0));
        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, BorderLayout.NORTH);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        userAgentComboBox = new JComboBox();
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        defaultComboBoxModel1.addElement("桌面模式");
        defaultComboBoxModel1.addElement("手机模式");
        defaultComboBoxModel1.addElement("微信小程序模式");
        defaultComboBoxModel1.addElement("自定义用户agent");
        userAgentComboBox.setModel(defaultComboBoxModel1);
        panel2.add(userAgentComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customUserAgentTextField = new JTextField();
        panel2.add(customUserAgentTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel2.add(spacer1, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        getHeaderCookieBtn = new JButton();
        getHeaderCookieBtn.setText("获取普通Cookie");
        panel2.add(getHeaderCookieBtn, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        getNetScapeCookieButton = new JButton();
        getNetScapeCookieButton.setText("获取网景类型Cookie");
        panel2.add(getNetScapeCookieButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        urlTextField = new JTextField();
        panel3.add(urlTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        openWebButton = new JButton();
        openWebButton.setText("打开网页");
        panel3.add(openWebButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel3.add(spacer2, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }

}
