/*
 * Embeds a JxBrowser view beside a control column and pulls list data out of the loaded page. The
 * constructor builds the Swing layout, creates the browser on a background task and wires every
 * button. Extraction parses the frame's HTML with jsoup: a list selector picks the rows, and the
 * name/selector pairs from BrowserExtractItemPanel read each row into a JSONObject for
 * SpiderResultPanel, with a text log shown alongside. The automation loop alternates extraction
 * with clicking a next-page selector or scrolling, and the shared AtomicBoolean autoStatus lets
 * the start button stop it. A config or network filter set before the browser is ready is applied
 * by the browser-ready step.
 */
package com.obdavex.kedo.gui.frame;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.swing.clipboard.ClipboardUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.browser.NetworkFilterParam;
import com.obdavex.common.browser.model.GetRequest;
import com.obdavex.common.browser.model.GetResponse;
import com.obdavex.common.browser.model.NetworkFilterItem;
import com.obdavex.common.browser.model.NetworkFilterRequest;
import com.obdavex.common.enums.ListExtractTypeEnum;
import com.obdavex.common.model.AutoExtractConfig;
import com.obdavex.common.utils.UserAgentUtil;
import com.obdavex.extractor.spider.SpiderContentExtractor;
import com.obdavex.kedo.gui.dialog.SnifferUrlListDialog;
import com.obdavex.kedo.gui.panel.BrowserExtractItemPanel;
import com.obdavex.kedo.gui.panel.SpiderResultPanel;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.obdavex.kedo.utils.SmartListSelectorExtractor;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.dom.Node;
import com.teamdev.jxbrowser.event.Subscription;
import com.teamdev.jxbrowser.frame.Frame;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.Closeable;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

import lombok.SneakyThrows;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Closing the panel releases the browser instance if the background task managed to create one;
 * nothing else is torn down.
 */
public class AutoBrowserPanel implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(AutoBrowserPanel.class);
    /**
     * This and every Swing component down to mouseSelectListButton are created and placed by
     * $$$setupUI$$$, which the constructor calls before anything else, so these fields are
     * non-null once construction proceeds past that call.
     */
    private JComboBox userAgentComboBox;
    private JTextField customUserAgentTextField;
    private JTextField urlTextField;
    private JButton openWebButton;
    private JPanel contentPanel;
    private JPanel mainPanel;

    private JButton getHeaderCookieBtn;
    private JButton getNetScapeCookieButton;
    private JTextField clickCssSelectorTextField;
    private JButton clickCssSelectorButton;
    private JTextField listCssSelectorTextField;
    private JButton startAutoButton;
    private JTextArea catchLogTextArea;
    private JPanel catchFieldPanel;
    private JButton testCatchContentButton;
    private JButton getPageButton;
    private JButton scrollDownButton;
    private JButton scrollUpButton;
    private JButton importJsonButton;
    private JButton exportJsonButton;
    private JTextField limitCountTextField;
    private JTextField stopSecondTextField;
    private JCheckBox pageTypeCheckBox;
    private JButton openHighLightButton;
    private JComboBox listCssSelectorComboBox;
    private JButton getListCssSelectorButton;
    private JButton mouseSelectListButton;


    /**
     * Holds whatever browserInstance.networkFilter returned when initRunnable registered the
     * network filter; it stays null until that runnable has run.
     */
    NetworkFilterParam networkFilterParam;
    List<NetworkFilterItem> networkFilterItemList = new ArrayList<>();

    /**
     * Null until the constructor's background task creates it, and stays null if fetching the key
     * or creating the browser fails; the open-page handler and close() check it for null before
     * use.
     */
    BrowserInstance browserInstance;
    SnifferUrlListDialog snifferUrlListDialog;

    /**
     * Editable list of name/selector pairs; catchFieldContent reads it on every extraction, and
     * import, export and setAutoExtractConfig read or append to it.
     */
    private BrowserExtractItemPanel browserExtractItemPanel;

    /**
     * True while the automation loop runs. The start button clears it to request a stop, the loop
     * checks it at the start of each round, and the loop's finally block clears it again on any
     * exit.
     */
    AtomicBoolean autoStatus = new AtomicBoolean(false);

    /**
     * Full selector strings, index-aligned with listCssSelectorComboBox, whose items may be cut to
     * 20 characters; the combo box listener maps a selected index back to the full text through
     * this list.
     */
    List<String> listCssSelectorComboBoxList = new ArrayList<>();

    /**
     * Set only by setAutoExtractConfig. When non-null at browser-ready time the start URL is
     * loaded, and during automation its slide flag and type pick between scrolling and clicking.
     */
    AutoExtractConfig autoExtractConfig;
    /**
     * Target for every extracted row, from the list extraction and from the network filter
     * callback; it is set only through setSpiderResultPanel.
     */
    SpiderResultPanel spiderResultPanel;

    /**
     * Built by setNetworkFilterParam. The browser-ready block runs it on the event thread when
     * autoExtractConfig is also set; if the browser is already ready, setNetworkFilterParam runs
     * it at once in the background instead.
     */
    Runnable initRunnable = null;
    /**
     * Becomes true on the event thread right after the browser view is mounted, and only then;
     * setNetworkFilterParam uses it to choose between running the filter now and leaving it to the
     * browser-ready block.
     */
    private boolean initFlag = false;
    /**
     * Toggled by the highlight button and read by the LoadFinished listener, so the highlight is
     * applied again after every page load while it is on.
     */
    private boolean highlightEnabled = false;
    private boolean mouseSelectEnabled = false;
    private String originalButtonText = "鼠标选择列表";

    /**
     * Returns the outer mainPanel, which carries the user-agent and URL bars at the top and
     * contentPanel in the centre, so a host gets the whole UI rather than the inner contentPanel.
     */
    public JPanel getContentPanel() {
        return mainPanel;
    }

    static {
        // This static block runs once when the class is loaded and changes UIManager and
        // JPopupMenu defaults for the whole application, not just for this panel.
        UIManager.put("ComboBox.isFileList", Boolean.TRUE);

        // 配置 JPopupMenu 不使用轻量级渲染
        JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    }

    /**
     * The layout must exist before any listener is attached, so $$$setupUI$$$ comes first. Browser
     * creation continues on a background thread after the constructor returns, so handlers
     * registered here can be invoked while browserInstance is still null.
     */
    public AutoBrowserPanel() {
        $$$setupUI$$$();

        snifferUrlListDialog = new SnifferUrlListDialog();


        // The background task runs in this order: fetch the key, disable and relabel the URL
        // field, create the browser, mount its view and replay any pending config on the event
        // thread, then register the page-load listener.
        BackGroundUtil.doBackground(() -> {
            String key = null;
            try {
                // If fetching the key throws, the task shows the error in the URL field and
                // returns: the field is never disabled, browserInstance stays null, and every
                // action but opening a page that calls browserInstance.getBrowser() will fail.
                key = UserServiceClient.INSTANCE.huoquliulanqimiyao();
            } catch (Exception exception) {
                SwingUtilities.invokeLater(() -> {
                    urlTextField.setText("初始化失败：" + exception.getMessage());
                });
                return;
            }

            // The two invokeLater calls run on the event thread in the order they are queued, so
            // the field is disabled before its text changes; the finally block below queues the
            // re-enable after both.
            SwingUtilities.invokeLater(() -> {
                urlTextField.setEnabled(false);
            });
            SwingUtilities.invokeLater(() -> {
                urlTextField.setText("初始化中");
            });
            try {
                // Any exception from creating the browser or registering the load listener lands
                // in the catch below and is shown in the URL field instead of propagating.
                browserInstance = BrowserHelper.getBrowserInstance(key);
                SwingUtilities.invokeLater(() -> {
                    // The view goes into the CENTER of contentPanel, whose EAST slot already holds
                    // the control column; revalidate and repaint make Swing lay out and draw the
                    // newly added component.
                    contentPanel.add(BrowserView.newInstance(browserInstance.getBrowser()), BorderLayout.CENTER);
                    contentPanel.revalidate();
                    contentPanel.repaint();

                    initFlag = true;

                    // Running initRunnable before loadUrl registers the network filter before the
                    // start page begins loading. With no config set, neither the filter nor the
                    // start URL runs here, even if setNetworkFilterParam was called.
                    if (autoExtractConfig != null) {
                        if (initRunnable != null) {
                            // 需要初始化嗅探器
                            initRunnable.run();
                        }
                        urlTextField.setText(autoExtractConfig.getStartUrl());
                        browserInstance.getBrowser().navigation().loadUrl(autoExtractConfig.getStartUrl());
                    }
                });


                // Registered once on the background thread and never unsubscribed, so it fires for
                // every finished load for the browser's whole life; a newly loaded page has none
                // of the injected style, so the highlight is rebuilt here when it is switched on.
                browserInstance.getBrowser().navigation()
                        .on(LoadFinished.class, event -> {
                            if (highlightEnabled) {
                                // 获取当前选择器
                                String listCssSelector = listCssSelectorTextField.getText();
                                if (StrUtil.isNotBlank(listCssSelector)) {
                                    // The selector is read from the text field each time a page
                                    // finishes loading, so editing the field changes what the next
                                    // load highlights without toggling the button.
                                    String selector = listCssSelector;

                                    // 加载完成后执行高亮脚本
                                    browserInstance.getBrowser().mainFrame().ifPresent(frame -> {
                                        // This script must stay the same as the one in
                                        // openHighLightButton. The selector goes into both the CSS
                                        // rule and a single-quoted querySelectorAll argument, so
                                        // single quotes are escaped for the JavaScript string. An
                                        // existing 'highlight-style' element is removed first, so
                                        // repeated runs do not stack style tags. Each script runs in
                                        // its own function, so its constants do not stay in the
                                        // page's global scope, where the next run would declare them
                                        // again and fail.
                                        String script = """
                                                (function() {
                                                // 为指定元素添加高亮样式
                                                function addHighlight() {
                                                    // 定义高亮样式
                                                    const style = document.createElement('style');
                                                    style.id = 'highlight-style';
                                                    style.textContent = `
                                                        %s {
                                                            transition: all 0.3s ease;
                                                        }
                                                       \s
                                                        /* 默认高亮样式 */
                                                        .highlight-element {
                                                            outline: 2px solid rgba(255, 165, 0, 0.7) !important;
                                                            background-color: rgba(255, 165, 0, 0.1) !important;
                                                        }
                                                       \s
                                                        /* 鼠标悬停高亮样式（更亮） */
                                                        .highlight-element:hover {
                                                            outline: 3px solid rgba(255, 165, 0, 0.9) !important;
                                                            background-color: rgba(255, 165, 0, 0.3) !important;
                                                            transform: scale(1.01);
                                                            z-index: 9999 !important;
                                                        }
                                                       \s
                                                        /* 鼠标点击高亮样式（最亮） */
                                                        .highlight-element:active {
                                                            outline: 4px solid rgba(255, 165, 0, 1) !important;
                                                            background-color: rgba(255, 165, 0, 0.5) !important;
                                                        }
                                                    `;
                                                    document.head.appendChild(style);

                                                    // 获取需要高亮的元素
                                                    const elements = document.querySelectorAll('%s');
                                                    elements.forEach(el => {
                                                        el.classList.add('highlight-element');
                                                    });
                                                };

                                                // 检查是否已有高亮样式，有则移除
                                                const existingStyle = document.getElementById('highlight-style');
                                                if (existingStyle) {
                                                    existingStyle.remove();
                                                }

                                                // 添加高亮
                                                addHighlight();
                                                })();""".formatted(selector.replace("'", "\\'"), selector.replace("'", "\\'"));

                                        frame.executeJavaScript(script);
                                    });
                                }
                            }
                        });
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    urlTextField.setText("初始化失败：" + e.getMessage());
                });
            } finally {
                // Runs after both success and failure of browser creation, so the URL field is
                // always re-enabled once the task passes the key fetch.
                SwingUtilities.invokeLater(() -> {
                    urlTextField.setEnabled(true);
                });
            }
        });
        openWebButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                // Whatever text is in the field is passed to loadUrl as is; there is no prefixing
                // or validation. Before the browser exists the click does nothing.
                String url = urlTextField.getText();
                if (browserInstance == null) {
                    return;
                }
                Browser browser = browserInstance.getBrowser();
                browser.navigation().loadUrl(url);
            }
        });
        // Selecting index 0 before the listener below is attached means this initial choice does
        // not run that listener, which reads browserInstance and would fail while it is still
        // null.
        userAgentComboBox.setSelectedIndex(0);
        customUserAgentTextField.setText(UserAgentUtil.edge117UserAgent);
        customUserAgentTextField.setEnabled(false);

        // Indexes follow the model order set in $$$setupUI$$$: 0 desktop, 1 mobile, 2 WeChat mini
        // program, 3 custom. Choosing custom enables the field and applies its current text at
        // once; later typing takes effect only when the combo box fires again, for example by
        // reselecting the custom entry.
        userAgentComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (userAgentComboBox.getSelectedIndex() == 3) {
                    customUserAgentTextField.setEnabled(true);
                    // 自定义输入按钮
                } else {
                    // 自定义输入按钮
                    customUserAgentTextField.setEnabled(false);
                    if (userAgentComboBox.getSelectedIndex() == 0) {
                        // 桌面版
                        customUserAgentTextField.setText(UserAgentUtil.edge117UserAgent);
                    } else if (userAgentComboBox.getSelectedIndex() == 1) {
                        //手机版
                        customUserAgentTextField.setText(UserAgentUtil.mobileUserAgent);
                    } else if (userAgentComboBox.getSelectedIndex() == 2) {
                        // 微信小程序
                        customUserAgentTextField.setText(UserAgentUtil.wechatUserAgent);
                    }
                }

                // Setting the user agent only when it differs avoids a redundant change; the new
                // value applies to requests made after this call, such as the next loadUrl.
                String userAgent = customUserAgentTextField.getText();
                if (!userAgent.equals(browserInstance.getBrowser().userAgent())) {
                    browserInstance.getBrowser().userAgent(userAgent);
                }
            }
        });


        // Asks the browser instance for the cookies of the URL typed in the field, not of the page
        // currently shown, and puts the header-style cookie string on the clipboard. Checked
        // exceptions are rethrown unchecked from the event thread, so the confirmation dialog is
        // skipped.
        getHeaderCookieBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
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
        // Same flow as the header-cookie button, but copies the Netscape cookie-file form from the
        // same response.
        getNetScapeCookieButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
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


        // A one-off manual click on the first element matching the click selector, with no wait
        // for any navigation it causes.
        clickCssSelectorButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                clickTestAction();
            }
        });

        // Created after the layout exists. Each change to the pairs queues reRenderPanel on the
        // event thread, because added or removed rows change the panel's preferred size.
        browserExtractItemPanel = new BrowserExtractItemPanel();
        browserExtractItemPanel.addKeyValueChangeListener(new BrowserExtractItemPanel.KeyValueChangeListener() {
            @Override
            public void keyValueChanged(BrowserExtractItemPanel.KeyValueChangeEvent event) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        reRenderPanel();
                    }
                });
            }
        });

        catchFieldPanel.add(browserExtractItemPanel, BorderLayout.CENTER);
        catchFieldPanel.revalidate();
        catchFieldPanel.repaint();


        // Extraction runs on a background worker so parsing does not block the UI; the button is
        // disabled for the duration and any exception is only logged.
        testCatchContentButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                BackGroundUtil.doBackground(new Runnable() {
                    @Override
                    public void run() {
                        testCatchContentButton.setEnabled(false);
                        try {
                            // An offset of 0 extracts every matched row, so each test run sends
                            // all rows of the page to the result panel again.
                            catchFieldContent(0);
                        } catch (Exception exception) {
                            log.error("抓取数据失败", exception);
                        } finally {
                            testCatchContentButton.setEnabled(true);
                        }
                    }
                });

            }
        });

        // The frame's presence is checked on the event thread, then its HTML is fetched on a
        // worker and placed in the log area in full.
        getPageButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Browser browser = browserInstance.getBrowser();
                if (browser.mainFrame().isPresent()) {
                    BackGroundUtil.doBackground(new Runnable() {
                        @Override
                        public void run() {
                            Frame frame = browser.mainFrame().get();
                            String page = frame.html();
                            catchLogTextArea.setText(page);
                        }
                    });
                }
            }
        });


        // One button both starts and stops automation. A stop only clears autoStatus; the running
        // loop notices at its next round check or early return, and its finally block restores the
        // button label.
        startAutoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String clickCssSelector = clickCssSelectorTextField.getText();
                // The click selector is required only when the slide checkbox is off. Example:
                // checkbox off and click selector blank shows the warning and nothing starts;
                // checkbox on with a blank selector starts the loop.
                if (!pageTypeCheckBox.isSelected() && StrUtil.isBlank(clickCssSelector)) {
                    JOptionPane.showMessageDialog(contentPanel, "点击选择器为空，无法自动化");
                    return;
                }
                if (autoStatus.get()) {
                    autoStatus.set(false);
                } else {
                    // Both numbers are parsed on the event thread before the running state is
                    // set, so a field that is not a whole number leaves the panel idle.
                    // limitCount is the maximum number of loop rounds, and sleepSecond is the
                    // pause after each round.
                    int limitCount = Integer.parseInt(limitCountTextField.getText());
                    int sleepSecond = Integer.parseInt(stopSecondTextField.getText());
                    startAutoButton.setText("自动化中");
                    autoStatus.set(true);
                    BackGroundUtil.doBackground(new Runnable() {
                        @SneakyThrows
                        @Override
                        public void run() {
                            try {
                                Browser browser = browserInstance.getBrowser();
                                // time counts rounds down; with the default limit of 15 the
                                // condition holds for 15 rounds, and a limit of 0 or less runs
                                // none.
                                int time = limitCount;
                                // In slide mode offset is the number of rows already handed on.
                                // catchFieldContent returns the total matched count, so the next
                                // call starts after rows already sent; example: 12 rows found,
                                // then 20 after scrolling, sends rows 13 to 20.
                                int offset = 0;
                                int lastOffset = 0;
                                // Counts rounds that produced no new rows (slide mode) or no rows
                                // at all (click mode). It is never reset, so the limits below
                                // count such rounds over the whole run, not only consecutive ones.
                                int nullContentTime = 0;
                                while (time-- > 0 && autoStatus.get()) {
                                    catchLogTextArea.setText("抓取中");
                                    if (autoExtractConfig != null) {
                                        // The loop picks its mode from the loaded config, not from
                                        // the checkbox; without a config it always takes the
                                        // extract-then-click path.
                                        if (autoExtractConfig.isSlideType()) {
                                            lastOffset = offset;
                                            // Slide configs of any other type skip both extraction
                                            // and scrolling, so such a round only waits out the
                                            // pause and updates the URL.
                                            if (autoExtractConfig.getType().equals(ListExtractTypeEnum.page)) {
                                                offset = catchFieldContent(offset);
                                                // An unchanged offset means the scroll loaded no
                                                // further rows; on the sixth such round
                                                // nullContentTime exceeds 5 and the run ends through
                                                // the finally block.
                                                if (offset == lastOffset) {
                                                    nullContentTime++;
                                                    if (nullContentTime > 5) {
                                                        return;
                                                    }
                                                }

                                                // Fifteen scroll steps of 300 pixels each with 200
                                                // ms between them move the page 4,500 pixels over
                                                // about three seconds, giving lazily loaded content
                                                // time to appear.
                                                for (int i = 0; i < 15; i++) {
                                                    scrollDownAction();
                                                    Thread.sleep(200);
                                                }
                                            }


                                        } else {
                                            // Click mode re-extracts the whole page from the first
                                            // row each round; a count of 0 on the fourth such
                                            // round exceeds 3 and ends the run.
                                            int count = catchFieldContent(0);
                                            if (count == 0) {
                                                nullContentTime++;
                                                if (nullContentTime > 3) {
                                                    return;
                                                }
                                            }
                                            // Blocks this worker until the clicked page finishes
                                            // loading, up to 30 seconds; if nothing matches the
                                            // click selector it returns at once and the next round
                                            // reads the same page.
                                            clickTestActionAndWait();
                                        }
                                    } else {
                                        int count = catchFieldContent(0);
                                        if (count == 0) {
                                            nullContentTime++;
                                            if (nullContentTime > 3) {
                                                return;
                                            }
                                        }
                                        clickTestActionAndWait();
                                    }
                                    // The pause is whole seconds from the field; the default 3
                                    // gives 3,000 ms, and a negative value makes Thread.sleep
                                    // throw, ending the run.
                                    Thread.sleep(1000L * sleepSecond);
                                    // The browser's current URL is read on the worker and written
                                    // to the field on the event thread, so the field tracks pages
                                    // reached by clicking.
                                    String url = browser.url();
                                    SwingUtilities.invokeLater(() -> urlTextField.setText(url));
                                }
                            } finally {
                                // Runs on every exit, including the early returns for empty
                                // content and exceptions let through by @SneakyThrows, so the
                                // label and the running flag are always reset.
                                startAutoButton.setText("启用自动化");
                                autoStatus.set(false);
                            }
                        }
                    });
                }
            }
        });


        scrollDownButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                scrollDownAction();
            }
        });

        scrollUpButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Browser browser = browserInstance.getBrowser();
                browser.mainFrame().ifPresent(frame -> {
                    frame.executeJavaScript("window.scrollBy(0, -300);"); // 每次向上滚动300px
                });
            }
        });


        // Reads a config as JSON from the clipboard and fills the form. The parsed config is a
        // local variable, so the panel's autoExtractConfig field, start URL and loop mode stay
        // unchanged. Field pairs are appended, so existing rows remain and duplicates can appear.
        importJsonButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String str = ClipboardUtil.getStr();
                AutoExtractConfig autoExtractConfig = JSONUtil.toBean(str, AutoExtractConfig.class);
                clickCssSelectorTextField.setText(autoExtractConfig.getClickSelector());
                listCssSelectorTextField.setText(autoExtractConfig.getListSelector());
                limitCountTextField.setText(String.valueOf(autoExtractConfig.getLimitPageCount()));
                stopSecondTextField.setText(String.valueOf(autoExtractConfig.getStopSecond()));

                // Each JSON entry becomes one pair: the key is the field name, and the value's
                // toString is the selector, including any "=>" operation suffix.
                if (autoExtractConfig.getExtractFieldSelectorJson() != null) {
                    JSONObject jsonObject = autoExtractConfig.getExtractFieldSelectorJson();
                    for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                        browserExtractItemPanel.addNewKeyValuePair(entry.getKey(), entry.getValue().toString());
                    }
                }
            }
        });

        exportJsonButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only non-blank, whole-number entries are written. Anything else is left at the
                // config's default value.
                AutoExtractConfig autoExtractConfig = new AutoExtractConfig();

                // 字段点击
                String clickSelector = clickCssSelectorTextField.getText();
                if (StrUtil.isNotBlank(clickSelector)) {
                    autoExtractConfig.setClickSelector(StrUtil.trim(clickSelector));
                }
                // 列表选择器
                String liSelector = listCssSelectorTextField.getText();
                if (StrUtil.isNotBlank(liSelector)) {
                    autoExtractConfig.setListSelector(StrUtil.trim(liSelector));
                }

                // 限制点击次数
                String limitCount = limitCountTextField.getText();
                if (StrUtil.isNotBlank(limitCount) && NumberUtil.isInteger(limitCount)) {
                    autoExtractConfig.setLimitPageCount(Integer.parseInt(limitCount));
                }

                // 间隔时间
                String stopTime = stopSecondTextField.getText();
                if (StrUtil.isNotBlank(stopTime) && NumberUtil.isInteger(stopTime)) {
                    autoExtractConfig.setStopSecond(Integer.parseInt(stopTime));
                }

                List<BrowserExtractItemPanel.KeyValuePair> keyValuePairList = browserExtractItemPanel.getKeyValuePairs();
                if (CollUtil.isNotEmpty(keyValuePairList)) {
                    // The ordered JSONObject keeps the field order of the panel rows, so import
                    // recreates rows in the same order; a name that appears twice keeps only its
                    // last selector.
                    JSONObject jsonObject = new JSONObject(true);
                    for (BrowserExtractItemPanel.KeyValuePair keyValuePair : keyValuePairList) {
                        jsonObject.set(keyValuePair.getName(), keyValuePair.getSelector());
                    }
                    autoExtractConfig.setExtractFieldSelectorJson(jsonObject);
                }

                // Export writes the same five settings that import reads back, so copying an
                // export and importing it restores the selectors, limits and field pairs.
                String json = JSONUtil.toJsonPrettyStr(autoExtractConfig);
                ClipboardUtil.setStr(json);
            }
        });
        // The toggle needs a main frame; without one the click changes nothing. With a blank
        // selector the state still flips on and the label changes, but no script runs until a
        // later load finds a selector.
        openHighLightButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Browser browser = browserInstance.getBrowser();
                if (browser.mainFrame().isPresent()) {

                    // 切换高亮状态
                    highlightEnabled = !highlightEnabled;

                    if (highlightEnabled) {
                        openHighLightButton.setText("关闭高亮");
                        // 获取当前选择器
                        String listCssSelector = listCssSelectorTextField.getText();
                        if (StrUtil.isBlank(listCssSelector)) {
                            return;
                        }
                        String selector = listCssSelector;

                        // 执行高亮脚本
                        browser.mainFrame().ifPresent(frame -> {
                            // Example: a selector ul li[data-x='1'] is inserted as ul
                            // li[data-x=\'1\'], which the JavaScript reads back as the original
                            // text in both the template literal and the quoted querySelectorAll
                            // argument.
                            String script = """
                                    (function() {
                                    // 为指定元素添加高亮样式
                                    function addHighlight() {
                                        // 定义高亮样式
                                        const style = document.createElement('style');
                                        style.id = 'highlight-style';
                                        style.textContent = `
                                            %s {
                                                transition: all 0.3s ease;
                                            }
                                           \s
                                            /* 默认高亮样式 */
                                            .highlight-element {
                                                outline: 2px solid rgba(255, 165, 0, 0.7) !important;
                                                background-color: rgba(255, 165, 0, 0.1) !important;
                                            }
                                           \s
                                            /* 鼠标悬停高亮样式（更亮） */
                                            .highlight-element:hover {
                                                outline: 3px solid rgba(255, 165, 0, 0.9) !important;
                                                background-color: rgba(255, 165, 0, 0.3) !important;
                                                transform: scale(1.01);
                                                z-index: 9999 !important;
                                            }
                                           \s
                                            /* 鼠标点击高亮样式（最亮） */
                                            .highlight-element:active {
                                                outline: 4px solid rgba(255, 165, 0, 1) !important;
                                                background-color: rgba(255, 165, 0, 0.5) !important;
                                            }
                                        `;
                                        document.head.appendChild(style);

                                        // 获取需要高亮的元素
                                        const elements = document.querySelectorAll('%s');
                                        elements.forEach(el => {
                                            el.classList.add('highlight-element');
                                        });
                                    };

                                    // 检查是否已有高亮样式，有则移除
                                    const existingStyle = document.getElementById('highlight-style');
                                    if (existingStyle) {
                                        existingStyle.remove();
                                    }

                                    // 添加高亮
                                    addHighlight();
                                    })();""".formatted(selector.replace("'", "\\'"), selector.replace("'", "\\'"));
                            frame.executeJavaScript(script);
                        });
                    } else {
                        // Switching off clears the style element and the class from the current
                        // page; because highlightEnabled is now false, the load listener stops
                        // reapplying them on later pages.
                        openHighLightButton.setText("开启高亮");
                        // 移除高亮效果
                        browser.mainFrame().ifPresent(frame -> {
                            String script = """
                                    (function() {
                                    // 移除高亮样式
                                    const style = document.getElementById('highlight-style');
                                    if (style) {
                                        style.remove();
                                    }
                                    
                                    // 移除高亮类
                                    const elements = document.querySelectorAll('.highlight-element');
                                    elements.forEach(el => {
                                        el.classList.remove('highlight-element');
                                    });
                                    })();""";
                            frame.executeJavaScript(script);
                        });
                    }
                }
            }
        });
        // Suggests list selectors for the current page by handing a jsoup parse of its HTML to
        // SmartListSelectorExtractor.
        getListCssSelectorButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                Browser browser = browserInstance.getBrowser();
                if (browser.mainFrame().isPresent()) {
                    // The page is parsed with jsoup off the event thread. The combo box is
                    // refilled on the event thread.
                    BackGroundUtil.doBackground(new Runnable() {
                        @Override
                        public void run() {
                            Frame frame = browser.mainFrame().get();
                            String page = frame.html();
                            Document doc = Jsoup.parse(page);
                            List<String> list = SmartListSelectorExtractor.extractListSelectors(doc);
                            SwingUtilities.invokeLater(() -> {
                                // The combo box is emptied before the backing list is replaced;
                                // clearing fires its listener with no selection, which the index
                                // guard ignores. Adding the first item to the empty box selects
                                // it, and because the full list is already filled, the first
                                // suggestion is copied into the list selector field.
                                listCssSelectorComboBox.removeAllItems();
                                listCssSelectorComboBoxList.clear();
                                listCssSelectorComboBoxList.addAll(list);
                                for (String s : list) {
                                    // Only the displayed text is shortened: a 25-character
                                    // selector shows as its first 20 characters plus "...", while
                                    // the full text stays in listCssSelectorComboBoxList at the
                                    // same index.
                                    if (s.length() > 20) {
                                        s = s.substring(0, 20) + "...";
                                    }
                                    listCssSelectorComboBox.addItem(s);
                                }
                            });
                        }
                    });
                }
            }
        });
        // Copies the full selector for the chosen display item into the list selector field, which
        // extraction and highlighting read.
        listCssSelectorComboBox.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int index = listCssSelectorComboBox.getSelectedIndex();
                // 清空下拉框时没有选中项
                if (index < 0 || index >= listCssSelectorComboBoxList.size()) {
                    return;
                }
                listCssSelectorTextField.setText(listCssSelectorComboBoxList.get(index));
            }
        });

        mouseSelectListButton.addActionListener(new ActionListener() {
            // The toggle state for this button lives in the listener itself, separate from the
            // same-named fields of the panel. The original text is the button's own.
            private boolean mouseSelectEnabled = false;
            private String originalButtonText = mouseSelectListButton.getText();

            @Override
            public void actionPerformed(ActionEvent e) {
                Browser browser = browserInstance.getBrowser();
                if (browser.mainFrame().isPresent()) {
                    // 切换鼠标选择状态
                    mouseSelectEnabled = !mouseSelectEnabled;

                    if (mouseSelectEnabled) {
                        mouseSelectListButton.setText("关闭鼠标选择");
                        // 添加鼠标选择列表功能
                        browser.mainFrame().ifPresent(frame -> {
                            // On each mouseover the script marks every child of the hovered
                            // element's parent, that is the element and all its siblings, with the
                            // green class, after clearing the previous marks. The handlers are
                            // kept on window so the off script can remove the same function
                            // objects.
                            String script = """
                                    (function() {
                                        // 创建或更新样式
                                        let highlightStyle = document.getElementById('mouse-select-highlight');
                                        if (!highlightStyle) {
                                            highlightStyle = document.createElement('style');
                                            highlightStyle.id = 'mouse-select-highlight';
                                            highlightStyle.textContent = `
                                                .mouse-select-sibling {
                                                    outline: 2px solid #00ff00 !important;
                                                    background-color: rgba(0, 255, 0, 0.2) !important;
                                                    transition: all 0.2s ease;
                                                }
                                            `;
                                            document.head.appendChild(highlightStyle);
                                        }
                    
                                        // 添加鼠标移动事件监听器
                                        document.addEventListener('mouseover', window.mouseSelectHandler = function(e) {
                                            // 清除之前高亮的元素
                                            document.querySelectorAll('.mouse-select-sibling').forEach(el => {
                                                el.classList.remove('mouse-select-sibling');
                                            });
                    
                                            // 获取当前元素的父元素及其兄弟元素
                                            const target = e.target;
                                            const parent = target.parentElement;
                    
                                            if (parent) {
                                                // 高亮所有兄弟元素
                                                Array.from(parent.children).forEach(sibling => {
                                                    sibling.classList.add('mouse-select-sibling');
                                                });
                                            }
                                        }, true);
                    
                                        // 添加鼠标离开文档时清除高亮的事件
                                        document.addEventListener('mouseleave', window.mouseLeaveHandler = function() {
                                            document.querySelectorAll('.mouse-select-sibling').forEach(el => {
                                                el.classList.remove('mouse-select-sibling');
                                            });
                                        });
                                    })();""";

                            frame.executeJavaScript(script);
                        });
                    } else {
                        // Restores the label captured when this listener was created, which is the
                        // text $$$setupUI$$$ gave the button.
                        mouseSelectListButton.setText(originalButtonText);
                        // 移除鼠标选择功能
                        browser.mainFrame().ifPresent(frame -> {
                            // Detaches both handlers, clears the marks and removes the style.
                            // After a navigation the new page never had them, so this script then
                            // finds nothing to remove.
                            String script = """
                                    (function() {
                                        // 移除事件监听器
                                        if (window.mouseSelectHandler) {
                                            document.removeEventListener('mouseover', window.mouseSelectHandler, true);
                                        }
                                        if (window.mouseLeaveHandler) {
                                            document.removeEventListener('mouseleave', window.mouseLeaveHandler);
                                        }
                    
                                        // 清除所有高亮
                                        document.querySelectorAll('.mouse-select-sibling').forEach(el => {
                                            el.classList.remove('mouse-select-sibling');
                                        });
                    
                                        // 移除样式
                                        const highlightStyle = document.getElementById('mouse-select-highlight');
                                        if (highlightStyle) {
                                            highlightStyle.remove();
                                        }
                                    })();""";

                            frame.executeJavaScript(script);
                        });
                    }
                }
            }
        });
    }


    /**
     * The filter request is built from the start URL immediately, but registration waits in
     * initRunnable for a live browser. When the browser is not yet ready, the browser-ready block
     * runs it only if setAutoExtractConfig has also been called, since it checks the field rather
     * than this parameter.
     */
    public void setNetworkFilterParam(AutoExtractConfig autoExtractConfig, SpiderContentExtractor spiderContentExtractor) {
        NetworkFilterRequest networkFilterRequest = spiderContentExtractor.getNetworkFilterRequest(autoExtractConfig.getStartUrl());
        initRunnable = new Runnable() {
            @Override
            public void run() {
                  // The ID set lives as long as this filter callback, so rows are de-duplicated
                  // across every captured response; running initRunnable again starts a fresh set.
                  Set<String> idSet = new HashSet<>();
                networkFilterParam = browserInstance.networkFilter(networkFilterRequest, new Consumer<NetworkFilterItem>() {
                    @Override
                    public void accept(NetworkFilterItem networkFilterItem) {
                        if (StrUtil.isNotBlank(networkFilterItem.getData())) {
                            List<JSONObject> list = spiderContentExtractor.extractContent(autoExtractConfig.getStartUrl(), networkFilterItem);
                            if (list != null) {
                                for (JSONObject jsonObject : list) {
                                    // Rows are de-duplicated on their "ID" value. Example: two
                                    // responses each carrying ID "7" add that row once. Rows
                                    // without an ID are never put in the set, so all of them are
                                    // added.
                                    String id = jsonObject.getStr("ID");
                                    if (idSet.contains(id)) {
                                        continue;
                                    }
                                    if (id != null) {
                                        idSet.add(id);
                                    }
                                    spiderResultPanel.addData(jsonObject);
                                }
                            }
                        }
                    }
                });
            }
        };
        // If the browser is already up, the filter is registered at once on a worker; otherwise
        // this call only stores the runnable.
        if (initFlag) {
            BackGroundUtil.doBackground(initRunnable);
        }
    }

    /**
     * Fills the form from the config and keeps it for the browser-ready block and the loop. Field
     * pairs are appended to existing rows. Navigation to the start URL happens only in the
     * browser-ready block, so calling this after the browser is ready fills the URL field without
     * loading it.
     */
    public void setAutoExtractConfig(AutoExtractConfig autoExtractConfig) {
        this.autoExtractConfig = autoExtractConfig;
        clickCssSelectorTextField.setText(autoExtractConfig.getClickSelector());
        listCssSelectorTextField.setText(autoExtractConfig.getListSelector());
        limitCountTextField.setText(String.valueOf(autoExtractConfig.getLimitPageCount()));
        stopSecondTextField.setText(String.valueOf(autoExtractConfig.getStopSecond()));

        if (autoExtractConfig.getExtractFieldSelectorJson() != null) {
            JSONObject jsonObject = autoExtractConfig.getExtractFieldSelectorJson();
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
                browserExtractItemPanel.addNewKeyValuePair(entry.getKey(), entry.getValue().toString());
            }
        }
        urlTextField.setText(autoExtractConfig.getStartUrl());
        // The checkbox only mirrors the config here; the automation loop reads the slide flag from
        // the config itself.
        pageTypeCheckBox.setSelected(autoExtractConfig.isSlideType());
    }

    public void setSpiderResultPanel(SpiderResultPanel spiderResultPanel) {
        this.spiderResultPanel = spiderResultPanel;
    }

    /**
     * Scrolls the main frame down 300 pixels per call; the automation loop calls it repeatedly to
     * trigger loading of more list rows.
     */
    private void scrollDownAction() {
        Browser browser = browserInstance.getBrowser();
        browser.mainFrame().ifPresent(frame -> {
            frame.executeJavaScript("window.scrollBy(0, 300);"); // 每次向下滚动300px
        });
    }

    /**
     * Clicks only the first element matching the click selector, read from the field at call time;
     * with no main frame, no document or no match it does nothing.
     */
    private void clickTestAction() {
        Browser browser = browserInstance.getBrowser();
        browser.mainFrame().ifPresent(frame -> {
            frame.document().ifPresent(document -> {
                String cssSelector = clickCssSelectorTextField.getText();
                document.findElementByCssSelector(cssSelector).ifPresent(Node::click);
            });
        });
    }

    /**
     * The load listener is registered before the click so a fast load cannot finish unseen, and
     * removed once the wait ends. If nothing matches the selector, this returns at once without
     * waiting.
     */
    private void clickTestActionAndWait() {
        Browser browser = browserInstance.getBrowser();
        browser.mainFrame().ifPresent(frame -> {
            frame.document().ifPresent(document -> {
                String cssSelector = clickCssSelectorTextField.getText();
                document.findElementByCssSelector(cssSelector).ifPresent(element -> {
                    // 创建一个计数器，用于等待页面加载
                    CountDownLatch latch = new CountDownLatch(1);

                    // 监听页面加载完成事件
                    Subscription subscription = browser.navigation().on(LoadFinished.class, event -> {
                        latch.countDown();
                    });

                    // 执行点击操作
                    element.click();

                    // 等待页面加载完成，设置30秒超时
                    try {
                        // The latch counts down only on LoadFinished, so a click that does not
                        // start a page load makes this wait the full 30 seconds before the loop
                        // continues.
                        if (!latch.await(30, TimeUnit.SECONDS)) {
                            log.warn("等待页面加载超时");
                        }
                    } catch (InterruptedException e) {
                        log.warn("等待页面加载时被中断", e);
                        // Restoring the interrupt flag makes the caller's next Thread.sleep throw
                        // at once, which ends the automation loop through its finally block.
                        Thread.currentThread().interrupt();
                    } finally {
                        subscription.unsubscribe();
                    }
                });
            });
        });
    }

    /**
     * Parses a snapshot of the live DOM, taken with frame.html(), using jsoup. It returns the
     * total number of matched rows, not the number sent, and hands on only rows from offset
     * onward. Example: 30 rows with offset 20 logs and sends rows 21 to 30 and returns 30.
     */
    private int catchFieldContent(int offset) {
        List<BrowserExtractItemPanel.KeyValuePair> keyValuePairList = browserExtractItemPanel.getKeyValuePairs();
        Browser browser = browserInstance.getBrowser();
        int size = 0;
        if (browser.mainFrame().isPresent()) {
            StringBuilder stringBuilder = new StringBuilder();
            Frame frame = browser.mainFrame().get();
            String page = frame.html();
            Document document = Jsoup.parse(page);
            String listCssSelector = listCssSelectorTextField.getText();
            // With a blank list selector nothing is extracted, the log is set to an empty string
            // and 0 is returned.
            if (StrUtil.isNotBlank(listCssSelector)) {
                Elements elements = document.select(listCssSelector);
                // The message dialog is shown on the event thread without waiting for it, since
                // this is usually called from a background worker.
                if (elements.isEmpty()) {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(contentPanel, "列表选择不对"));
                    return 0;
                }
                // A single match that is not an li is treated as a list container and replaced by
                // all li elements inside it. Example: "ul.news" matching one ul yields its li
                // items, and the log shows "ul.news > li".
                if (elements.size() == 1 && !elements.get(0).tagName().equals("li")) {
                    elements = elements.select("li");
                    if(elements.isEmpty()){
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(contentPanel, "列表选择器不对, 找不到列表内容"));
                        return 0;
                    }
                    listCssSelector = listCssSelector + " > li";
                }

                stringBuilder.append("列表选择器：" + listCssSelector).append("\n");
                stringBuilder.append("当前共获取到数据%s行\n".formatted(elements.size()));
                size = elements.size();
                // An offset at or past the row count skips the loop entirely, so no rows are sent
                // in that call.
                for (int i = offset; i < elements.size(); i++) {
                    org.jsoup.nodes.Element element = elements.get(i);
                    stringBuilder.append("---------------%s----------------\n".formatted((i + 1)));
                    JSONObject rspJson = new JSONObject();
                    for (BrowserExtractItemPanel.KeyValuePair keyValuePair : keyValuePairList) {
                        String rsp = getDataByCssSelector(element, keyValuePair.getSelector());
                        // When a field selector finds nothing in a row, the remaining fields of
                        // that row are skipped, but the partly filled object is still added below.
                        if (rsp == null) {
                            break;
                        }
                        stringBuilder.append(keyValuePair.getName()).append(": ").append(rsp).append("\n");
                        rspJson.set(keyValuePair.getName(), rsp);
                    }

                    // Every row from offset onward is sent, even when its first field was missing
                    // and the object is empty.
                    spiderResultPanel.addData(rspJson);
                }
            }
            catchLogTextArea.setText(stringBuilder.toString());
        } else {
            catchLogTextArea.setText("没人加载的内容");
        }
        return size;
    }

    /**
     * Variant over the browser's live DOM. The field syntax is "selector=>operation", split at the
     * last "=>"; without it the operation is text. The operation is not trimmed here, so "=> text"
     * matches neither branch and returns an empty string. Optional.get throws
     * NoSuchElementException when nothing matches.
     */
    private String getDataByCssSelector(com.teamdev.jxbrowser.dom.Document document, String cssSelector) {
        String opr;
        if (cssSelector.contains("=>")) {
            opr = cssSelector.substring(cssSelector.lastIndexOf("=>") + 2);
            cssSelector = cssSelector.substring(0, cssSelector.lastIndexOf("=>"));
        } else {
            opr = "text";
        }


        Element element = document.findElementByCssSelector(cssSelector).get();

        String result = "";
        if (opr.startsWith("attr")) {
            // The greedy group takes everything between the first "[" and the last "]":
            // "attr[href]" gives the key href.
            String key = ReUtil.getGroup1("\\[(.*)\\]", opr);
            result = element.attributeValue(key);
        } else if (opr.startsWith("text")) {
            result = element.textContent();
        }
        return result;
    }

    /**
     * jsoup variant used by catchFieldContent. Example: "a.title=>attr[href]" selects the first
     * a.title in the row and returns its href; "=>ownText" with a blank selector reads the row
     * element itself. Unknown operations return an empty string; null means no element matched,
     * which ends that row's fields.
     */
    private String getDataByCssSelector(org.jsoup.nodes.Element document, String cssSelector) {
        String opr;
        if (cssSelector.contains("=>")) {
            opr = cssSelector.substring(cssSelector.lastIndexOf("=>") + 2);
            cssSelector = cssSelector.substring(0, cssSelector.lastIndexOf("=>"));
        } else {
            opr = "text";
        }
        // Trimming lets "a.title => text" work, since the operation becomes "text" after the
        // spaces are dropped.
        opr = StrUtil.trim(opr);

        org.jsoup.nodes.Element element;
        if (StrUtil.isBlank(cssSelector)) {
            element = document;
        } else {
            element = document.selectFirst(cssSelector);
        }
        if (element == null) {
            return null;
        }
        String result = "";
        if (opr.startsWith("attr")) {
            String key = ReUtil.getGroup1("\\[(.*)\\]", opr);
            result = element.attr(key);
        } else if (opr.startsWith("text")) {
            result = element.text();
        } else if (opr.startsWith("ownText")) {
            result = element.ownText();
        }
        return result;
    }

    public BrowserExtractItemPanel getBrowserExtractItemPanel() {
        return browserExtractItemPanel;
    }

    /**
     * Revalidates from the innermost field panel outwards, so size changes from added or removed
     * field rows propagate to every enclosing container.
     */
    public void reRenderPanel() {
        if (browserExtractItemPanel != null) {
            browserExtractItemPanel.revalidate();
            browserExtractItemPanel.repaint();
        }
        catchFieldPanel.revalidate();
        catchFieldPanel.repaint();

        contentPanel.revalidate();
        contentPanel.repaint();

        mainPanel.revalidate();
        mainPanel.repaint();
    }

    @Override
    public void close() throws IOException {
        if (browserInstance != null) {
            browserInstance.close();
        }

    }

    /**
     * mainPanel holds a two-row top bar in NORTH, with the user-agent, cookie, page and selector
     * buttons over the URL field, and contentPanel in CENTER. contentPanel's EAST holds the
     * control column of buttons, field panel and log, and its CENTER receives the browser view
     * later.
     */
    private void $$$setupUI$$$() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(0, 0));
        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(4, 1, new Insets(0, 0, 0, 0), -1, -1));
        contentPanel.add(panel1, BorderLayout.EAST);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(4, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        startAutoButton = new JButton();
        startAutoButton.setText("启用自动化");
        panel2.add(startAutoButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        scrollDownButton = new JButton();
        scrollDownButton.setText("向下滑动");
        panel2.add(scrollDownButton, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        scrollUpButton = new JButton();
        scrollUpButton.setText("向上滑动");
        panel2.add(scrollUpButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(6, 2, new Insets(0, 0, 0, 0), -1, -1));
        panel2.add(panel3, new GridConstraints(3, 0, 1, 2, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        panel3.setBorder(BorderFactory.createTitledBorder(null, "抓取操作", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("列表css选择器");
        panel3.add(label1, new GridConstraints(4, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        listCssSelectorTextField = new JTextField();
        panel3.add(listCssSelectorTextField, new GridConstraints(4, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        testCatchContentButton = new JButton();
        testCatchContentButton.setText("测试抓取内容");
        panel3.add(testCatchContentButton, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clickCssSelectorButton = new JButton();
        clickCssSelectorButton.setText("点击测试");
        panel3.add(clickCssSelectorButton, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clickCssSelectorTextField = new JTextField();
        panel3.add(clickCssSelectorTextField, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        limitCountTextField = new JTextField();
        // Default automation limit of 15 rounds; the loop and export parse this text as a whole
        // number.
        limitCountTextField.setText("15");
        panel3.add(limitCountTextField, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final JLabel label2 = new JLabel();
        label2.setText("限制点击数量");
        panel3.add(label2, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label3 = new JLabel();
        label3.setText("间隔时间(秒)");
        panel3.add(label3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        stopSecondTextField = new JTextField();
        // Default pause of 3 seconds between automation rounds.
        stopSecondTextField.setText("3");
        panel3.add(stopSecondTextField, new GridConstraints(3, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        openHighLightButton = new JButton();
        openHighLightButton.setText("开启高亮");
        panel3.add(openHighLightButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JLabel label4 = new JLabel();
        label4.setText("自动检查的选择");
        panel3.add(label4, new GridConstraints(5, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        listCssSelectorComboBox = new JComboBox();
        panel3.add(listCssSelectorComboBox, new GridConstraints(5, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        importJsonButton = new JButton();
        importJsonButton.setText("导入抓取信息");
        panel2.add(importJsonButton, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        exportJsonButton = new JButton();
        exportJsonButton.setText("导出为json");
        panel2.add(exportJsonButton, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        pageTypeCheckBox = new JCheckBox();
        pageTypeCheckBox.setText("滑动类型");
        panel2.add(pageTypeCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel1.add(spacer1, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        catchFieldPanel = new JPanel();
        catchFieldPanel.setLayout(new BorderLayout(0, 0));
        panel1.add(catchFieldPanel, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        catchFieldPanel.setBorder(BorderFactory.createTitledBorder(null, "抓取字段", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel4, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel4.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        scrollPane1.setBorder(BorderFactory.createTitledBorder(null, "抓取日志", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
        catchLogTextArea = new JTextArea();
        catchLogTextArea.setLineWrap(true);
        catchLogTextArea.setRows(30);
        scrollPane1.setViewportView(catchLogTextArea);
        final JPanel panel5 = new JPanel();
        panel5.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel5, BorderLayout.NORTH);
        final JPanel panel6 = new JPanel();
        panel6.setLayout(new GridLayoutManager(1, 8, new Insets(0, 0, 0, 0), -1, -1));
        panel5.add(panel6, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        userAgentComboBox = new JComboBox();
        // The order of these four entries defines indexes 0 to 3 in the user-agent listener;
        // reordering them changes which preset each index applies.
        final DefaultComboBoxModel defaultComboBoxModel1 = new DefaultComboBoxModel();
        defaultComboBoxModel1.addElement("桌面模式");
        defaultComboBoxModel1.addElement("手机模式");
        defaultComboBoxModel1.addElement("微信小程序模式");
        defaultComboBoxModel1.addElement("自定义用户agent");
        userAgentComboBox.setModel(defaultComboBoxModel1);
        panel6.add(userAgentComboBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        customUserAgentTextField = new JTextField();
        panel6.add(customUserAgentTextField, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        final Spacer spacer2 = new Spacer();
        panel6.add(spacer2, new GridConstraints(0, 7, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        getHeaderCookieBtn = new JButton();
        getHeaderCookieBtn.setText("获取普通Cookie");
        panel6.add(getHeaderCookieBtn, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        getNetScapeCookieButton = new JButton();
        getNetScapeCookieButton.setText("获取网景类型Cookie");
        panel6.add(getNetScapeCookieButton, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        getPageButton = new JButton();
        getPageButton.setText("获取页面");
        panel6.add(getPageButton, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        getListCssSelectorButton = new JButton();
        getListCssSelectorButton.setText("获取列表css选择器");
        panel6.add(getListCssSelectorButton, new GridConstraints(0, 5, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        mouseSelectListButton = new JButton();
        // This label is what the mouse-select listener captures as its original text, because the
        // listener is created after this method runs.
        mouseSelectListButton.setText("鼠标挑选列表高亮");
        panel6.add(mouseSelectListButton, new GridConstraints(0, 6, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel7 = new JPanel();
        panel7.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel5.add(panel7, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        urlTextField = new JTextField();
        panel7.add(urlTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        openWebButton = new JButton();
        openWebButton.setText("打开网页");
        panel7.add(openWebButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * Returns the same mainPanel as getContentPanel.
     */
    public JComponent $$$getRootComponent$$$() {
        return mainPanel;
    }


}
