package com.obdavex.kedo.gui.frame;

import cn.hutool.core.util.StrUtil;

import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.browser.model.GetRequest;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.BatchUrlItem;
import com.obdavex.extractor.extract.DownloadExtractor;
import com.obdavex.extractor.extract.ExtractorManager;
import com.obdavex.kedo.gui.dialog.BatchUrlListDialog;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserLinkExtractPanel {
    private static final Logger log = LoggerFactory.getLogger(BrowserLinkExtractPanel.class);

    private JPanel contentPanel;
    private JTextField urlTextField;
    private JButton openPageButton;
    private JButton extractButton;
    private JPanel browserInstancePanel;
    private JList siteList;
    private JTextField siteFilterField;
    private JTextField areaSelectorField;
    private JButton pickAreaButton;
    private JButton clearAreaButton;
    private JList linkList;
    private JButton selectAllButton;
    private JButton bottomExtractButton;
    private JButton toBatchDownloadButton;
    private JLabel statusLabel;
    private final BrowserInstance browserInstance;
    private final List<VideoHostEnum> allHosts = new ArrayList<>();
    private final DefaultListModel<VideoHostEnum> siteModel = new DefaultListModel<>();
    private final DefaultListModel<LinkItem> linkModel = new DefaultListModel<>();
    /** Selected sites that the site filter currently hides; they stay selected */
    private final Set<VideoHostEnum> hiddenSelectedHosts = new LinkedHashSet<>();
    private Timer pickTimer;
    private BatchUrlListDialog batchUrlListDialog;

    public BrowserLinkExtractPanel(BrowserInstance browserInstance) {
        // 初始化Swing
        setupUI();
        this.browserInstance = browserInstance;
        browserInstancePanel.setLayout(new BorderLayout());
        browserInstancePanel.add(BrowserView.newInstance(browserInstance.getBrowser()), BorderLayout.CENTER);
        // 初始化各个组件
        for (VideoHostEnum host : ExtractorManager.supportedHosts()) {
            allHosts.add(host);
            siteModel.addElement(host);
        }
        siteList.setModel(siteModel);
        siteList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        siteList.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof VideoHostEnum host) {
                    String desc = StrUtil.blankToDefault(host.getDesc(), host.name());
                    setText(desc + " (" + host.name() + ")");
                }
                return this;
            }
        });
        linkList.setModel(linkModel);
        linkList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        // 添加各个组件的事件监听
        openPageButton.addActionListener(e -> openPage());
        extractButton.addActionListener(e -> extractLinks());
        bottomExtractButton.addActionListener(e -> extractLinks());
        pickAreaButton.addActionListener(e -> startPickArea());
        clearAreaButton.addActionListener(e -> {
            stopPickArea();
            areaSelectorField.setText("");
        });
        selectAllButton.addActionListener(e -> {
            if (!linkModel.isEmpty()) {
                linkList.setSelectionInterval(0, linkModel.getSize() - 1);
            }
        });
        toBatchDownloadButton.addActionListener(e -> transferToBatchDownload());
        siteFilterField.setToolTipText($$$getMessageFromBundle$$$("client", "siteFilterKeyword"));
        // 添加文档监听器,过滤输入框中的内容变化时,调用applySiteFilter()方法
        siteFilterField.getDocument().addDocumentListener(new DocumentListener() {
            @Override
            public void insertUpdate(DocumentEvent e) {
                applySiteFilter();
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                applySiteFilter();
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                applySiteFilter();
            }
        });
        // 设置状态标签
        statusLabel.setText("打开页面后提取链接。不选网站时保留解析器支持的链接");
    }

    public JPanel getContentPanel() {
        return contentPanel;
    }

    public void close() throws IOException {
        stopPickArea();
        if (browserInstance != null) {
            browserInstance.close();
        }
    }

    private void openPage() {
        // 打开指定URL的页面
        String url = StrUtil.trim(urlTextField.getText());
        if (StrUtil.isBlank(url)) {
            statusLabel.setText("请输入要打开的链接");
            return;
        }
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "https://" + url;
            urlTextField.setText(url);
        }
        String target = url;
        statusLabel.setText("正在打开页面");
        BackGroundUtil.doBackground(() -> {
            try {
                browserInstance.getPage(new GetRequest().setUrl(target));
                SwingUtilities.invokeLater(() -> statusLabel.setText("页面已打开，可以提取链接或点选区域"));
            } catch (Exception e) {
                log.warn("open page fail", e);
                SwingUtilities.invokeLater(() -> statusLabel.setText("打开页面失败：" + e.getMessage()));
            }
        });
    }

    private void extractLinks() {
        // 提取页面链接
        statusLabel.setText("正在提取链接");
        String selector = StrUtil.trim(areaSelectorField.getText());
        Set<VideoHostEnum> selectedHosts = selectedHosts();
        BackGroundUtil.doBackground(() -> {
            try {
                String raw = readLinks(selector);
                SwingUtilities.invokeLater(() -> fillLinks(raw, selectedHosts));
            } catch (Exception e) {
                log.warn("extract links fail", e);
                SwingUtilities.invokeLater(() -> statusLabel.setText("提取失败：" + e.getMessage()));
            }
        });
    }

    private void fillLinks(String raw, Set<VideoHostEnum> selectedHosts) {
        linkModel.clear();
        if ("__AREA_MISSING__".equals(raw)) {
            statusLabel.setText("页面区域未找到，请修改选择器或重新点选");
            return;
        }
        if (StrUtil.isBlank(raw)) {
            statusLabel.setText("当前范围没有链接");
            return;
        }
        int skipped = 0;
        for (String line : raw.split("\\n")) {
            String url = line.trim();
            if (StrUtil.isBlank(url) || "__AREA_MISSING__".equals(url)) {
                continue;
            }
            DownloadExtractor extractor = ExtractorManager.getExtractor(url);
            if (extractor == null || extractor.getVideoHostEnum() == null) {
                skipped++;
                continue;
            }
            VideoHostEnum host = extractor.getVideoHostEnum();
            if (!selectedHosts.isEmpty() && !selectedHosts.contains(host)) {
                skipped++;
                continue;
            }
            linkModel.addElement(new LinkItem(url));
        }
        statusLabel.setText("提取到 " + linkModel.getSize() + " 条可解析链接，已跳过 " + skipped + " 条");
    }

    private void applySiteFilter() {
        // 根据用户输入的关键词过滤站点列表，并恢复已选中的站点
        String keyword = StrUtil.trim(siteFilterField.getText()).toLowerCase();
        Set<VideoHostEnum> selected = selectedHosts();
        siteModel.clear();
        for (VideoHostEnum host : allHosts) {
            String desc = StrUtil.blankToDefault(host.getDesc(), host.name());
            String text = (desc + " " + host.name()).toLowerCase();
            if (!StrUtil.isBlank(keyword) && !text.contains(keyword)) {
                continue;
            }
            siteModel.addElement(host);
        }
        for (int i = 0; i < siteModel.size(); i++) {
            if (selected.contains(siteModel.get(i))) {
                siteList.addSelectionInterval(i, i);
            }
        }
        hiddenSelectedHosts.clear();
        selected.stream().filter(host -> !siteModel.contains(host)).forEach(hiddenSelectedHosts::add);
    }

    private void transferToBatchDownload() {
        // 将提取到的链接添加到批量下载列表中
        List<LinkItem> items = new ArrayList<>();
        for (Object value : linkList.getSelectedValuesList()) {
            if (value instanceof LinkItem item) {
                items.add(item);
            }
        }
        if (items.isEmpty()) {
            for (int i = 0; i < linkModel.size(); i++) {
                items.add(linkModel.get(i));
            }
        }
        if (items.isEmpty()) {
            statusLabel.setText("没有可转移的链接");
            return;
        }

        List<BatchUrlItem> batchItems = new ArrayList<>();
        for (LinkItem item : items) {
            batchItems.add(new BatchUrlItem().setUrl(item.url));
        }
        if (batchUrlListDialog != null && batchUrlListDialog.isDisplayable()) {
            batchUrlListDialog.addVideoList(batchItems);
        } else {
            batchUrlListDialog = new BatchUrlListDialog(batchItems);
            batchUrlListDialog.pack();
        }
        batchUrlListDialog.setVisible(true);
        batchUrlListDialog.toFront();
        statusLabel.setText("已添加 " + batchItems.size() + " 条链接到批量下载");
    }

    private Set<VideoHostEnum> selectedHosts() {
        // 获取用户选择的站点列表，包括被过滤隐藏的
        Set<VideoHostEnum> hosts = new LinkedHashSet<>();
        for (Object value : siteList.getSelectedValuesList()) {
            if (value instanceof VideoHostEnum host) {
                hosts.add(host);
            }
        }
        hosts.addAll(hiddenSelectedHosts);
        return hosts;
    }

    private String readLinks(String selector) {
        // 从当前页面读取链接
        Frame frame = browserInstance.getBrowser().mainFrame().orElse(null);
        if (frame == null) {
            throw new IllegalStateException("页面尚未打开");
        }
        // language=JS
        String js = """
                (() => {
                  const selector = %s;
                  let root = document;
                  if (selector) {
                    root = document.querySelector(selector);
                    if (!root) return '__AREA_MISSING__';
                  }
                  const nodes = root.querySelectorAll('a[href]');
                  const seen = new Set();
                  const lines = [];
                  for (let i = 0; i < nodes.length && lines.length < 2000; i++) {
                    const a = nodes[i];
                    const href = a.href || '';
                    if (!href || href.startsWith('javascript:') || href.startsWith('mailto:')) continue;
                    if (seen.has(href)) continue;
                    seen.add(href);
                    lines.push(href);
                  }
                  return lines.join('\\n');
                })()
                """.formatted(jsString(StrUtil.nullToEmpty(selector)));
        Object value = frame.executeJavaScript(js);
        return value == null ? "" : String.valueOf(value);
    }

    private static String jsString(String value) {
        // 将字符串转换为JS字符串
        return "'" + value.replace("\\", "\\\\")
                .replace("'", "\\'")
                .replace("\r", "")
                .replace("\n", "\\n") + "'";
    }

    private void startPickArea() {
        // 开始点选区域
        Frame frame = browserInstance.getBrowser().mainFrame().orElse(null);
        if (frame == null) {
            statusLabel.setText("请先打开页面");
            return;
        }
        stopPickArea();
        // language=JS
        frame.executeJavaScript("""
                (() => {
                  if (window.__obdavexStopAreaPicker) return;
                  window.__obdavexAreaSelector = '';
                  let last = null;
                  function path(el) {
                    if (!el || el.nodeType !== 1) return '';
                    const parts = [];
                    while (el && el.nodeType === 1 && el !== document.body && el !== document.documentElement) {
                      let part = el.nodeName.toLowerCase();
                      if (el.id) {
                        part += '#' + CSS.escape(el.id);
                        parts.unshift(part);
                        break;
                      }
                      const parent = el.parentElement;
                      if (parent) {
                        const same = Array.prototype.filter.call(parent.children, c => c.nodeName === el.nodeName);
                        if (same.length > 1) {
                          part += ':nth-of-type(' + (Array.prototype.indexOf.call(same, el) + 1) + ')';
                        }
                      }
                      parts.unshift(part);
                      el = parent;
                    }
                    return parts.join(' > ');
                  }
                  function onOver(e) {
                    if (last && last !== e.target) last.style.outline = last.__obdavexOldOutline || '';
                    last = e.target;
                    if (last.__obdavexOldOutline === undefined) last.__obdavexOldOutline = last.style.outline;
                    last.style.outline = '2px solid #e67e22';
                  }
                  function cleanup() {
                    document.removeEventListener('mouseover', onOver, true);
                    document.removeEventListener('click', onClick, true);
                    if (last) last.style.outline = last.__obdavexOldOutline || '';
                    window.__obdavexStopAreaPicker = null;
                  }
                  function onClick(e) {
                    e.preventDefault();
                    e.stopPropagation();
                    window.__obdavexAreaSelector = path(e.target);
                    cleanup();
                  }
                  window.__obdavexStopAreaPicker = cleanup;
                  document.addEventListener('mouseover', onOver, true);
                  document.addEventListener('click', onClick, true);
                })();
                """);
        statusLabel.setText("请在页面中点击要提取的区域");
        pickTimer = new Timer(300, new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Frame current = browserInstance.getBrowser().mainFrame().orElse(null);
                if (current == null) {
                    stopPickArea();
                    return;
                }
                // language=JS
                Object value = current.executeJavaScript("window.__obdavexAreaSelector || ''");
                String selector = value == null ? "" : String.valueOf(value);
                if (StrUtil.isNotBlank(selector)) {
                    areaSelectorField.setText(selector);
                    statusLabel.setText("已限定页面区域");
                    stopPickArea();
                }
            }
        });
        pickTimer.start();
    }

    private void stopPickArea() {
        // 取消点选区域
        if (pickTimer != null) {
            pickTimer.stop();
            pickTimer = null;
        }
        Frame frame = browserInstance.getBrowser().mainFrame().orElse(null);
        if (frame != null) {
            try {
                // language=JS
                frame.executeJavaScript("if (window.__obdavexStopAreaPicker) { window.__obdavexStopAreaPicker(); }");
            } catch (Exception ignore) {
            }
        }
    }

    private static final class LinkItem {
        private final String url;

        private LinkItem(String url) {
            this.url = url;
        }

        @Override
        public String toString() {
            return url;
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void setupUI() {
        contentPanel = new JPanel();
        contentPanel.setLayout(new GridLayoutManager(3, 1, new Insets(8, 8, 8, 8), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        contentPanel.add(panel1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        urlTextField = new JTextField();
        panel1.add(urlTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(420, -1), null, 0, false));
        openPageButton = new JButton();
        this.$$$loadButtonText$$$(openPageButton, this.$$$getMessageFromBundle$$$("client", "openBrowserPage"));
        panel1.add(openPageButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        extractButton = new JButton();
        this.$$$loadButtonText$$$(extractButton, this.$$$getMessageFromBundle$$$("client", "extractPageLinks"));
        panel1.add(extractButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        browserInstancePanel = new JPanel();
        browserInstancePanel.setLayout(new BorderLayout(0, 0));
        contentPanel.add(browserInstancePanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(6, 4, new Insets(0, 0, 0, 0), -1, -1));
        contentPanel.add(panel2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(-1, 250), null, 0, false));
        final JLabel label1 = new JLabel();
        this.$$$loadLabelText$$$(label1, this.$$$getMessageFromBundle$$$("client", "siteFilter"));
        panel2.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        siteFilterField = new JTextField();
        panel2.add(siteFilterField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(220, -1), null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel2.add(scrollPane1, new GridConstraints(2, 0, 3, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, new Dimension(220, 120), null, 0, false));
        siteList = new JList();
        scrollPane1.setViewportView(siteList);
        final JLabel label2 = new JLabel();
        this.$$$loadLabelText$$$(label2, this.$$$getMessageFromBundle$$$("client", "siteFilterEmptyMeansAll"));
        panel2.add(label2, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label3 = new JLabel();
        this.$$$loadLabelText$$$(label3, this.$$$getMessageFromBundle$$$("client", "pageArea"));
        panel2.add(label3, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        areaSelectorField = new JTextField();
        panel2.add(areaSelectorField, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(260, -1), null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(panel3, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        pickAreaButton = new JButton();
        this.$$$loadButtonText$$$(pickAreaButton, this.$$$getMessageFromBundle$$$("client", "pickPageArea"));
        panel3.add(pickAreaButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clearAreaButton = new JButton();
        this.$$$loadButtonText$$$(clearAreaButton, this.$$$getMessageFromBundle$$$("client", "clearPageArea"));
        panel3.add(clearAreaButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JScrollPane scrollPane2 = new JScrollPane();
        panel2.add(scrollPane2, new GridConstraints(1, 1, 4, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        linkList = new JList();
        scrollPane2.setViewportView(linkList);
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(panel4, new GridConstraints(5, 1, 1, 3, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        bottomExtractButton = new JButton();
        this.$$$loadButtonText$$$(bottomExtractButton, this.$$$getMessageFromBundle$$$("client", "extractPageLinks"));
        panel4.add(bottomExtractButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        selectAllButton = new JButton();
        this.$$$loadButtonText$$$(selectAllButton, this.$$$getMessageFromBundle$$$("client", "selectAllLinks"));
        panel4.add(selectAllButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        toBatchDownloadButton = new JButton();
        this.$$$loadButtonText$$$(toBatchDownloadButton, this.$$$getMessageFromBundle$$$("client", "toBatchDownload"));
        panel4.add(toBatchDownloadButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        statusLabel = new JLabel();
        statusLabel.setText("");
        panel4.add(statusLabel, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    private String $$$getMessageFromBundle$$$(String path, String key) {
        ResourceBundle bundle;
        try {
            Class<?> thisClass = this.getClass();
            if (cachedGetBundleMethod == null) {
                Class<?> dynamicBundleClass = thisClass.getClassLoader().loadClass("com.intellij.DynamicBundle");
                cachedGetBundleMethod = dynamicBundleClass.getMethod("getBundle", String.class, Class.class);
            }
            bundle = (ResourceBundle) cachedGetBundleMethod.invoke(null, path, thisClass);
        } catch (Exception e) {
            bundle = ResourceBundle.getBundle(path);
        }
        return bundle.getString(key);
    }

    /**
     * @noinspection ALL
     */
    private static Method cachedGetBundleMethod = null;

    /**
     * @noinspection ALL
     */
    private void $$$loadLabelText$$$(JLabel component, String text) {
        component.setText(text);
    }

    /**
     * @noinspection ALL
     */
    private void $$$loadButtonText$$$(AbstractButton component, String text) {
        component.setText(text);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPanel;
    }

}
