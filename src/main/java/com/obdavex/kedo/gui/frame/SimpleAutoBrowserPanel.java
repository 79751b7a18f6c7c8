/*
 * Builds a Swing panel with a URL field, an open button and an embedded JxBrowser view, then turns
 * rows of a listed page into JSON rows for a SpiderResultPanel. The constructor fetches a key and
 * creates the browser on a background thread, then adds the view on the EDT and sets initFlag. If
 * a config was set by then, it runs the stored network-filter task, loads the start URL and calls
 * autoStart. autoStart repeats catchFieldContent with either page scrolling or clicking a
 * selector. setSpiderResultPanel and setAutoExtractConfig must be called before initialisation
 * ends for automatic extraction to start.
 */
package com.obdavex.kedo.gui.frame;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.browser.NetworkFilterParam;
import com.obdavex.common.browser.model.NetworkFilterItem;
import com.obdavex.common.browser.model.NetworkFilterRequest;
import com.obdavex.common.enums.ListExtractTypeEnum;
import com.obdavex.common.model.AutoExtractConfig;
import com.obdavex.extractor.spider.SpiderContentExtractor;
import com.obdavex.kedo.gui.dialog.SnifferUrlListDialog;
import com.obdavex.kedo.gui.panel.SpiderResultPanel;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;
import org.jsoup.Jsoup;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Swing panel that hosts an embedded JxBrowser view and pulls list rows from the loaded page into
 * a SpiderResultPanel. The browser is created in the background, so every use of browserInstance
 * but the open button assumes initialisation has already finished.
 */
public class SimpleAutoBrowserPanel implements Closeable {
    private static final Logger log = LoggerFactory.getLogger(SimpleAutoBrowserPanel.class);

    private JTextField urlTextField;
    private JButton openWebButton;
    private JPanel contentPanel;
    private JPanel mainPanel;

    public JPanel getContentPanel() {
        return mainPanel;
    }

    /**
     * Handle returned by browserInstance.networkFilter; it is assigned only when initRunnable
     * runs.
     */
    NetworkFilterParam networkFilterParam;
    BrowserInstance browserInstance;
    SnifferUrlListDialog snifferUrlListDialog;
    //用于存放操作状态
    AutoExtractConfig autoExtractConfig;
    SpiderResultPanel spiderResultPanel;
    /**
     * Set by setNetworkFilterParam. It is run by the init task on the EDT when a config is
     * present, or at once in the background if the browser is already initialised.
     */
    Runnable initRunnable = null;

    /**
     * Written only on the EDT once the browser view is in place; setNetworkFilterParam reads it to
     * decide whether to run its task now or leave it to the init task.
     */
    private boolean initFlag = false;
    private boolean highlightEnabled = false;
    private boolean mouseSelectEnabled = false;

    private String originalButtonText = "鼠标选择列表";

    /**
     * The UI is built first so the background task can safely post updates to urlTextField. If
     * fetching the key throws, the task shows the error in the URL field and returns, leaving no
     * browser and the field still enabled.
     */
    public SimpleAutoBrowserPanel() {
        setupUI();
        snifferUrlListDialog = new SnifferUrlListDialog();
        BackGroundUtil.doBackground(() -> {
            String key = null;
            try {
                // Blocking remote call, kept off the EDT; the key is passed to BrowserHelper
                // below.
                key = UserServiceClient.INSTANCE.huoquliulanqimiyao();
            } catch (Exception e) {
                SwingUtilities.invokeLater(() -> {
                    urlTextField.setText("初始化失败：" + e.getMessage());
                });
                return;
            }


            // The EDT runs queued tasks in order, so the field is disabled before its text changes
            // and re-enabled by the finally block afterwards.
            SwingUtilities.invokeLater(() -> {
                urlTextField.setEnabled(false);
            });
            SwingUtilities.invokeLater(() -> {
                urlTextField.setText("初始化中");
            });
            try {


                // Browser creation blocks this background thread; browserInstance stays null until
                // it returns, which is what the open button checks.
                browserInstance = BrowserHelper.getBrowserInstance(key);

                //先创建浏览器实例，再把浏览器视图加到界面上
                SwingUtilities.invokeLater(() -> {
                    contentPanel.add(BrowserView.newInstance(browserInstance.getBrowser()), BorderLayout.CENTER);

                    // 刷新界面
                    contentPanel.revalidate();
                    contentPanel.repaint();
                    initFlag = true;
                    // Auto extraction starts only if setAutoExtractConfig was called before this
                    // EDT task runs; a later call only updates the URL field.
                    if(autoExtractConfig!=null) {

                        if(initRunnable!=null) {
                            // Runs before the start URL is loaded, so the network filter is
                            // registered before the page sends its requests.
                            initRunnable.run();
                        }

                        urlTextField.setText(autoExtractConfig.getStartUrl());
                        // 起始页打开后按配置自动抓取
                        BackGroundUtil.doBackground(() -> {
                            // loadUrlAndWait blocks a fresh background thread until the page
                            // loads; autoStart then starts its own background loop.
                            browserInstance.getBrowser().navigation().loadUrlAndWait(autoExtractConfig.getStartUrl());
                            autoStart();
                        });
                    }


                });
            } catch (Exception e) {

                SwingUtilities.invokeLater(() -> {
                    urlTextField.setText("初始化失败：" + e.getMessage());
                });
                return;

            } finally {
                SwingUtilities.invokeLater(() -> {
                    urlTextField.setEnabled(true);
                });
            }
        });


        openWebButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                String url = urlTextField.getText();
                // Before initialisation succeeds browserInstance is still null, and the click does
                // nothing.
                if (browserInstance == null) {
                    return;
                }
                Browser browser = browserInstance.getBrowser();
                browser.navigation().loadUrl(url);
            }
        });
    }

    //初始化网络过滤参数
    public void setNetworkFilterParam(AutoExtractConfig autoExtractConfig, SpiderContentExtractor spiderContentExtractor) {
        // The request is built once, from the start URL as it is at call time.
        NetworkFilterRequest networkFilterRequest = spiderContentExtractor.getNetworkFilterRequest(autoExtractConfig.getStartUrl());

        initRunnable = new Runnable() {
                    @Override
                    public void run() {
                        // One set is shared by every callback of this filter, so an ID repeated
                        // across several network responses is added only once.
                        Set<String> idSet = new HashSet<>();
                        networkFilterParam = browserInstance.networkFilter(networkFilterRequest, new Consumer<NetworkFilterItem>() {
                            @Override
                            public void accept(NetworkFilterItem networkFilterItem) {

                                // Responses with blank data are skipped without calling the
                                // extractor.
                                if(StrUtil.isNotBlank(networkFilterItem.getData())) {
                                    List<JSONObject> list = spiderContentExtractor.extractContent(autoExtractConfig.getStartUrl(), networkFilterItem);
                                    if(list!=null) {
                                        for (JSONObject jsonObject : list) {
                                          String id = jsonObject.getStr("ID");
                                            // A null ID is never stored, so rows without an "ID"
                                            // field always reach the result panel. For example,
                                            // IDs a, a, null, null add three rows: a, null, null.
                                            if(idSet.contains(id)) {
                                                continue;
                                            }
                                            if(id!=null) {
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

        // Before initialisation the task is only stored, and the init task runs it later on the
        // EDT.
        if (initFlag) {
            BackGroundUtil.doBackground(initRunnable);

        }

    }


    public void setAutoExtractConfig(AutoExtractConfig autoExtractConfig) {
        this.autoExtractConfig = autoExtractConfig;
        if (autoExtractConfig.getExtractFieldSelectorJson() != null) {
            JSONObject jsonObject = autoExtractConfig.getExtractFieldSelectorJson();
            for (Map.Entry<String, Object> entry : jsonObject.entrySet()) {
            }
        }
        // While the init task is still running, its "初始化中" text can replace this URL. The init
        // task sets the start URL again once the browser is ready.
        urlTextField.setText(autoExtractConfig.getStartUrl());

    }


    public void setSpiderResultPanel(SpiderResultPanel spiderResultPanel) {
        this.spiderResultPanel = spiderResultPanel;
    }


    /**
     * Scrolls the main frame down by 300 pixels through JavaScript. If there is no main frame,
     * nothing happens.
     */
    private void scrollDownAction() {
        Browser browser = browserInstance.getBrowser();
        browser.mainFrame().ifPresent(frame -> {
            frame.executeJavaScript("window.scrollBy(0, 300);");  // JxBrowser 模拟滚动
        });
    }

    /**
     * A selector may end in "=>op". For example, "a.title=>attr[href]" splits at the last "=>"
     * into selector "a.title" and op "attr[href]", which reads attribute href. With no "=>" the op
     * is text, and any other op gives "". The selector must match, because the Optional is read
     * with get().
     */
    private String getDataByCssSelector(Document document, String cssSelector) {
        String opr;
        if (cssSelector.contains("=>")) {
            opr = cssSelector.substring(cssSelector.lastIndexOf("=>") + 2);
            cssSelector = cssSelector.substring(0, cssSelector.lastIndexOf("=>"));
        } else {
            opr = "text";
        }
//查找元素
        Element element = document.findElementByCssSelector(cssSelector).get();
        String result = "";
        if (opr.startsWith("attr")) {
            //如果是获取属性值就判断有没有括号，取出括号的属性
            String key = ReUtil.getGroup1("\\[(.*)\\]", opr);
            result = element.attributeValue(key);
        } else if (opr.startsWith("text")) {
            result = element.textContent();
        }

        return result;

    }

    /**
     * Works like the JxBrowser overload but on a jsoup row. A blank selector means the row itself,
     * so "=>ownText" reads the row's own text without its children. The op is trimmed, and ownText
     * is also accepted. It returns null when nothing matches, which catchFieldContent uses to stop
     * filling that row.
     */
    private String getDataByCssSelector(org.jsoup.nodes.Element document, String cssSelector) {
        String opr;
        if (cssSelector.contains("=>")) {
            opr = cssSelector.substring(cssSelector.lastIndexOf("=>") + 2);
            cssSelector = cssSelector.substring(0, cssSelector.lastIndexOf("=>"));


        } else {
            opr = "text";
        }
        opr = StrUtil.trim(opr);
        org.jsoup.nodes.Element element ;
        if (StrUtil.isBlank(cssSelector)) {

            element = document;
        }else {
//查找元素
            element =  document.selectFirst(cssSelector);
        }
        if(element==null) {
            return null;
        }
        String result = "";
        if (opr.startsWith("attr")) {
            //如果是获取属性值就判断有没有括号，取出括号的属性
            String key = ReUtil.getGroup1("\\[(.*)\\]", opr);
            result = element.attr(key);
        } else if (opr.startsWith("text")) {
            result = element.text();
        } else if (opr.startsWith("ownText")) {
            result = element.ownText();
        }
        return result;

    }

    /**
     * Runs up to limitPageCount rounds on a background thread, with a pause of stopSecond seconds
     * between rounds. In slide mode the rounds end after more than 5 rounds with no new rows; in
     * click mode they end after more than 3 empty extractions.
     */
    public void autoStart() {
        // Both values are read once, when autoStart is called. A later change to the config does
        // not affect a loop that is already running.
        int limitCount = autoExtractConfig.getLimitPageCount();
        int sleepSecond = autoExtractConfig.getStopSecond();
        BackGroundUtil.doBackground(new Runnable() {
            @SneakyThrows
            @Override
            public void run() {
                Browser browser = browserInstance.getBrowser();

                // With a limit of 0 or less, the loop runs no rounds.
                int time = limitCount;
                int offset = 0;
                int lastOffset = 0;
                int nullContentTime = 0;
                while (time-- > 0){
                    if(autoExtractConfig != null) {
                        //页面滑动模式，到底部就退出;与点击模式不同的是，点击到一定次数就退出
                        if(autoExtractConfig.isSlideType()) {
                            // In slide mode the offset is the previous total row count, so each
                            // round adds only the rows that appeared after scrolling. Example:
                            // totals 20 then 35 add rows 1–20 and then 21–35.
                            lastOffset = offset;
                            //页面滑动模式只有分页类型能用
                            if(autoExtractConfig.getType().equals(ListExtractTypeEnum.page)) {
                                offset = catchFieldContent(offset);
                                // nullContentTime is never reset, so it counts unchanged rounds in
                                // total, not in a row. The sixth unchanged round ends the loop.
                                if (offset==lastOffset) {
                                    //没有变化的次数超过5次就结束
                                    nullContentTime++;
                                    if(nullContentTime>5) {
                                        break;
                                    }

                                }


                                // 15 scrolls of 300 pixels with 200 ms between them move the page
                                // down about 4500 pixels over roughly 3 seconds.
                                for (int i = 0; i < 15; i++) {
                                    scrollDownAction();
                                    Thread.sleep(200);

                                }
                            }

                        }
                        //点击模式
                        else {

                            //抓取完一直点击按钮
                            int count = catchFieldContent(0);
                            // Offset 0 means every row on the current page is added again each
                            // round. Only a page with no rows counts as empty, and the fourth
                            // empty round ends the loop.
                            if (count==0) {
                                nullContentTime++;
                                if(nullContentTime>3) {
                                    break;
                                }

                            }

                            // Blocks until the page reports a finished load or 30 seconds pass.
                            clickTestActionAndWait();
                        }

                    }else{
                        //抓取完一直点击按钮
                        int count = catchFieldContent(0);
                        if (count==0) {
                            nullContentTime++;
                            if(nullContentTime>3) {
                                break;
                            }

                        }
                        clickTestActionAndWait();


                    }
                    // Pauses stopSecond seconds between rounds; for example, 3 gives 3000 ms.
                    Thread.sleep(1000L*sleepSecond);
                    // The URL is read here, off the EDT, and shown on the EDT.
                    String url = browser.url();
                    SwingUtilities.invokeLater(() -> urlTextField.setText(url));
                }
            }

        });

    }


    /**
     * Parses the current main-frame HTML with jsoup and adds each row from index offset onward. It
     * returns the total row count, not the count of new rows, and returns 0 when there is no frame
     * or no list selector. The message dialogs are shown on the EDT without waiting for them.
     */
    private int catchFieldContent(int offset) {
        // Runs on the autoStart thread and parses a snapshot of the main-frame HTML, not the live
        // DOM.
        Browser browser = browserInstance.getBrowser();
        int size = 0;
        if (browser.mainFrame().isPresent()) {
            StringBuilder stringBuilder = new StringBuilder();
            Frame frame = browser.mainFrame().get();
            //普通抓取页面的方式
            String page = frame.html();
            //解析html
            org.jsoup.nodes.Document document = Jsoup.parse(page);
            String listCssSelector = autoExtractConfig.getListSelector();
            if (StrUtil.isNotBlank(listCssSelector)) {
                Elements elements = document.select(listCssSelector);
                if (elements.isEmpty()) {
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(contentPanel, "列表选择不对"));
                    return 0;
                }
                // A selector that matches one non-li container is widened to every li inside it,
                // at any depth. For example, a "ul.list" match with 10 li items gives 10 rows.
                if (elements.size() == 1 && !elements.get(0).tagName().equals("li")) {
                    elements = elements.select("li");
                    if (elements.isEmpty()) {
                        SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(contentPanel, "列表选择器不对, 找不到列表内容"));
                        return 0;
                    }
                    listCssSelector = listCssSelector + " > li";


                }
                stringBuilder.append("列表选择器：" + listCssSelector).append("\n");


                stringBuilder.append("当前共获取到数据%s行\n".formatted(elements.size()));

                size = elements.size();
                // If offset is at or past the row count, no rows are added, but the full size is
                // still returned.
                for (int i = offset; i < elements.size(); i++) {
                    org.jsoup.nodes.Element element = elements.get(i);
                    stringBuilder.append("---------------%s----------------\n".formatted(i + 1));
                    JSONObject rspJson = new JSONObject();

                    // Fields are filled in key order. The first field whose selector matches
                    // nothing stops the row, and the fields found before it are still added at the
                    // next step.
                    for (String key : autoExtractConfig.getExtractFieldSelectorJson().keySet()) {
                        String rsp = getDataByCssSelector(element,autoExtractConfig.getExtractFieldSelectorJson().getStr(key));
                        if(rsp==null) {
                            break;
                        }

                        rspJson.set(key, rsp);
                    }
                    spiderResultPanel.addData(rspJson);
                }
            }

        }
        return size;
    }

    /**
     * Clicks the first element matching the click selector and blocks until the next LoadFinished
     * or 30 seconds have passed. If there is no frame, document or match, it returns at once
     * without waiting.
     */
    private void clickTestActionAndWait() {
        Browser browser = browserInstance.getBrowser();
        browser.mainFrame().ifPresent(frame -> {
            frame.document().ifPresent(document -> {
                // Only the first element that matches the click selector is clicked.
                String cssSelector = autoExtractConfig.getClickSelector();
                //查找元素
                document.findElementByCssSelector(cssSelector).ifPresent(element -> {
                    //模拟点击，并等待页面加载完成以响应下一步
                    // 监听页面加载完成事件

                    CountDownLatch latch = new CountDownLatch(1);

                    // The listener is removed once the wait ends, so listeners do not pile up over
                    // the rounds.
                    Subscription subscription = browser.navigation().on(LoadFinished.class, event -> {
                        latch.countDown(); // 页面加载结束
                    });


                    // 触发点击操作
                    element.click();

                    try {
                        // 最长等待 30 秒
                        boolean loaded = latch.await(30, TimeUnit.SECONDS);
                        if (!loaded) {
                            log.warn("等待页面加载超时");
                        }
                    } catch (InterruptedException e) {
                        log.warn("等待页面加载时被中断", e);
                        // Restores the interrupt flag that await cleared, so the thread running
                        // autoStart can still see the interrupt.
                        Thread.currentThread().interrupt();
                    } finally {
                        subscription.unsubscribe();
                    }

                });

            });

        });


    }

    @Override
    public void close() throws IOException {
        // Before initialisation finishes, or after it fails, there is no browser to release.
        if (browserInstance != null) {
            browserInstance.close();
        }
    }


    /**
     * mainPanel holds contentPanel in the centre, where the init task adds the browser view. The
     * toolbar with the URL field and button sits along the top. The URL field grows with the width
     * and prefers 150 pixels.
     */
    private void setupUI() {
        mainPanel = new JPanel();
        mainPanel.setLayout(new BorderLayout(0, 0));
        contentPanel = new JPanel();
        contentPanel.setLayout(new BorderLayout(0, 0));
        mainPanel.add(contentPanel, BorderLayout.CENTER);
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1));
        mainPanel.add(panel1, BorderLayout.NORTH);
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        urlTextField = new JTextField();
        panel2.add(urlTextField, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(150, -1), null, 0, false));
        openWebButton = new JButton();
        openWebButton.setText("打开网页");
        panel2.add(openWebButton, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        // Returns the same root panel as getContentPanel.
        return mainPanel;
    }
}
