/*
 * Runs a Swing window around an embedded browser for six operation types: sniffing media requests,
 * scraping a batch video list, logging in to capture a host cookie, extracting a page's resources,
 * extracting one video, and downloading a site. The constructor, or a later setBrowserFrameParam
 * call, stores the shared browser and dialogs and starts any network filter the type needs; init
 * must then be called to build the window and show it. Filter callbacks, button handlers and
 * windowClosing all share networkFilterParam, which is the handle of the active filter. The
 * video-extract path uses a session counter and a one-shot flag, so that a stale or repeated
 * filter hit cannot complete the BrowserExtractJob twice.
 */
package com.obdavex.kedo.gui.frame;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.model.ExtractResourceItemModel;
import com.obdavex.client.model.SnifferItemModel;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.DownloadService;
import com.obdavex.client.service.HostCookieService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.browser.NetworkFilterParam;
import com.obdavex.common.browser.model.GetRequest;
import com.obdavex.common.browser.model.GetResponse;
import com.obdavex.common.browser.model.NetworkFilterItem;
import com.obdavex.common.browser.model.NetworkFilterRequest;
import com.obdavex.common.enums.BrowserOprType;
import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.net.NetService;
import com.obdavex.common.utils.HttpHeaderUtil;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.common.utils.UserAgentUtil;
import com.obdavex.extractor.cookie.CookieManagerHelper;
import com.obdavex.extractor.extract.BaseDownloadExtractor;
import com.obdavex.extractor.extract.DownloadExtractor;
import com.obdavex.extractor.extract.ExtractorManager;
import com.obdavex.extractor.extract.ResourceParserHelper;
import com.obdavex.extractor.videolist.BrowserFilterExtractor;
import com.obdavex.extractor.videolist.VideoListExtractor;
import com.obdavex.extractor.videolist.VideoListExtractorManager;
import com.obdavex.kedo.App;
import com.obdavex.kedo.browser.BrowserExtractJob;
import com.obdavex.kedo.gui.dialog.BatchVideoListDialog;
import com.obdavex.kedo.gui.dialog.ExtractResourceListDialog;
import com.obdavex.kedo.gui.dialog.SnifferUrlListDialog;
import com.obdavex.kedo.gui.form.MainWindow;
import com.obdavex.kedo.utils.BackGroundUtil;
import com.obdavex.kedo.utils.ComponentUtil;
import com.teamdev.jxbrowser.view.swing.BrowserView;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import lombok.SneakyThrows;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrowserFrame extends JFrame {
    private static final Logger log = LoggerFactory.getLogger(BrowserFrame.class);
    /**
     * Parse request for the video-extract path. videoExtract copies it into a local at start, so a
     * later setBrowserFrameParam does not change what an in-flight callback uses.
     */
    UrlParseParam urlParseParam;
    BrowserInstance browserInstance;
    SnifferUrlListDialog snifferUrlListDialog;
    BrowserOprType browserOprType;
    /**
     * Handle of the network filter currently open on browserInstance, or null when none is open.
     * Every path that opens a new filter first closes the old handle through this field.
     */
    NetworkFilterParam networkFilterParam;
    /**
     * Accumulates every sniffed item that carries headers, and is never cleared. Its size is the
     * count shown in snifferResult.
     */
    List<NetworkFilterItem> networkFilterItemList = new ArrayList<>();
    /**
     * Status line in the URL bar. Depending on the operation type it shows the sniff count, a
     * hint, or the extraction result.
     */
    JLabel snifferResult = new JLabel();
    VideoHostEnum videoHostEnum;
    BatchVideoListDialog batchVideoListDialog;
    ExtractResourceListDialog extractResourceListDialog;
    JTextField urlTextField = new JTextField(50);
    JButton openUrlButton = new JButton(res.getString("openWebPage"));
    JButton extractUrlButton = new JButton(res.getString("extractPageResources"));
    /**
     * Monitor that serializes the list-sniff background tasks, so videoList and the shown-item
     * cursor are updated by one task at a time.
     */
    final Object lock = new Object();
    /**
     * Set to true only at the end of windowClosing, after the browser has been closed. Callers
     * poll it through isClose.
     */
    AtomicBoolean close = new AtomicBoolean(false);
    private BrowserExtractJob browserExtractJob;
    /**
     * Generation counter for video extraction. Each invalidation bumps it, and a filter callback
     * that captured an older value ignores its hits. For example, if extraction starts at session
     * 3 and the user clicks open again, the counter moves to 4 and the old filter's late hits
     * return early.
     */
    private final AtomicInteger videoExtractSession = new AtomicInteger(0);

    /**
     * The UI locale is chosen by using the configured language index as a position in
     * LocaleEnum.values().
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client",
            LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    /**
     * Only stores parameters and may start a filter. The window itself is built when init is
     * called.
     */
    public BrowserFrame(BrowserFrameParam browserFrameParam) {
        setBrowserFrameParam(browserFrameParam);
    }

    /**
     * Rebinds the frame to a new operation. This runs on first construction and can run again
     * later to reuse an existing frame.
     */
    public void setBrowserFrameParam(BrowserFrameParam browserFrameParam) {
        // If either the outgoing or the incoming type is video_extract, the old extract filter is
        // closed and the session is bumped before the fields are overwritten. Otherwise, callbacks
        // from the previous extraction could still act on the new job.
        if (BrowserOprType.video_extract.equals(browserOprType) || BrowserOprType.video_extract.equals(browserFrameParam.getBrowserOprType())) {
            invalidateVideoExtractSession();
        }
        this.browserInstance = browserFrameParam.getBrowserInstance();
        this.browserOprType = browserFrameParam.getBrowserOprType();
        this.videoHostEnum = browserFrameParam.getVideoHostEnum();
        this.batchVideoListDialog = browserFrameParam.getBatchVideoListDialog();
        this.urlParseParam = browserFrameParam.getUrlParseParam();
        browserExtractJob = browserFrameParam.getBrowserExtractJob();
        // Only the first three types are compared with equals called on the field, so
        // browserOprType must already be non-null here.
        if (browserOprType.equals(BrowserOprType.video_sniff)) {
            snifferUrlListDialog = new SnifferUrlListDialog();
            this.setTitle(res.getString("sniffer"));
        } else if (browserOprType.equals(BrowserOprType.list_sniff)) {
            this.setTitle(res.getString("scrapeVideoList"));
            // In list mode the URL comes from the batch dialog and is fixed. Sniffing starts right
            // away, before the window exists.
            urlTextField.setText(batchVideoListDialog.getVideoList().getUrl());
            urlTextField.setEditable(false);
            try {
                listSniff();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            openUrlButton.setVisible(false);
            snifferResult.setText(res.getString("scrollToLoadAllItems"));
            snifferResult.setForeground(Color.red);
            snifferResult.setVisible(true);
        } else if (browserOprType.equals(BrowserOprType.get_page)) {
            this.setTitle(res.getString("getCookieLoginPrompt"));
        } else if (BrowserOprType.extract_page_resource.equals(browserOprType)) {
            this.setTitle(res.getString("extractWebResources"));
            snifferResult.setText(res.getString("enterUrlAndExtract"));
        } else if (BrowserOprType.video_extract.equals(browserOprType)) {
            // The title is a localized template, and the host's description is inserted into it.
            this.setTitle(res.getString("extractResourceOfType").formatted(videoHostEnum.getDesc()));
            try {
                // Starts extraction immediately, using the parse request's URL. The hint text is
                // set afterwards, whether or not extraction started.
                videoExtract(browserFrameParam.getUrlParseParam().getUrl());
            } catch (InterruptedException e) {
            }
            snifferResult.setText(res.getString("ensureVideoPlayable"));
        } else if (browserOprType.equals(BrowserOprType.download_site)) {
            this.setTitle(res.getString("downloadEntireSite"));
            snifferResult.setText(res.getString("enterUrlAndExtract"));
        }
    }

    /**
     * True once the window-closing handler has finished releasing the browser.
     */
    public boolean isClose() {
        return close.get();
    }

    /**
     * Must run after the constructor: it registers the close handler, builds the URL bar around
     * the browser view, and shows the window at 70% of the screen size.
     */
    public void init() throws InterruptedException {

        // The close handler closes any filter the operation opened, does the operation's own
        // finishing work, and then closes the browser instance. This happens both on a user close
        // and on the synthetic close event posted by close().
        addWindowListener(new WindowAdapter() {
            @Override
            @SneakyThrows
            public void windowClosing(WindowEvent e) {
                // When sniffing ends, the list of captured URLs is shown so the user can pick from
                // it.
                if (browserOprType.equals(BrowserOprType.video_sniff)) {
                    if (networkFilterParam != null) {
                        browserInstance.closeNetworkFilter(networkFilterParam);
                    }
                    snifferUrlListDialog.setVisible(true);
                } else if (browserOprType.equals(BrowserOprType.list_sniff)) {
                    if (networkFilterParam != null) {
                        browserInstance.closeNetworkFilter(networkFilterParam);
                    }
                } else if (browserOprType.equals(BrowserOprType.get_page)) {
                    // In login mode, closing the window is the moment the cookie is captured. It
                    // is read for the host's main URL and is kept only if it is non-blank.
                    GetRequest getRequest = new GetRequest();
                    getRequest.setUrl(videoHostEnum.getMainUrl());
                    GetResponse getResponse = browserInstance.getCookie(getRequest);
                    if (StrUtil.isNotBlank(getResponse.getCookie())) {
                        // these hosts store the cookie in Netscape format
                        if (videoHostEnum.name().startsWith("youtube")
                                || videoHostEnum.name().startsWith(VideoHostEnum.leshi.name())) {
                            HostCookieService.INSTANCE.save(videoHostEnum.name(), getResponse.getNetscapeCookie());
                            CookieManagerHelper.setCookie(videoHostEnum, getResponse.getNetscapeCookie());
                        } else {
                            HostCookieService.INSTANCE.save(videoHostEnum.name(), getResponse.getCookie());
                            CookieManagerHelper.setCookie(videoHostEnum, getResponse.getCookie());
                        }
                    }
                } else if (browserOprType.equals(BrowserOprType.video_extract)
                        || browserOprType.equals(BrowserOprType.download_site)) {
                    // The handle is cleared here, unlike in the sniff branches, so a later
                    // invalidation does not try to close the same filter again.
                    if (networkFilterParam != null) {
                        browserInstance.closeNetworkFilter(networkFilterParam);
                        networkFilterParam = null;
                    }
                    // Bumping the session makes any filter hit still in flight return early.
                    videoExtractSession.incrementAndGet();
                    // If extraction had already succeeded, the job is done and this failure is
                    // ignored by completeBrowserExtractJob. So an auto-close after success does
                    // not turn the job into a failure.
                    completeBrowserExtractJob(browserExtractJob,
                            new InterruptedException("浏览器已关闭"));
                }
                browserInstance.close();
                close.set(true);
            }
        });
        this.setLayout(new BorderLayout());
        // The browser view fills the centre of the window. The URL bar is added to the north
        // later, in this same method.
        this.add(BrowserView.newInstance(browserInstance.getBrowser()), BorderLayout.CENTER);
        JPanel urlPanel = new JPanel();
        urlPanel.add(urlTextField);
        openUrlButton.addActionListener(new ActionListener() {
            @Override
            @SneakyThrows
            public void actionPerformed(ActionEvent e) {
                String url = urlTextField.getText();
                if (StrUtil.isNotBlank(url)) {
                    // Each click on open replaces the previous sniff filter with a new one for the
                    // typed URL.
                    if (browserOprType.equals(BrowserOprType.video_sniff)) {
                        if (networkFilterParam != null) {
                            browserInstance.closeNetworkFilter(networkFilterParam);
                        }
                        NetworkFilterRequest networkFilterRequest = new NetworkFilterRequest();
                        // anyMatch is set to true here, while the list and extract paths set it to
                        // false. The URL, body and resource-type patterns, together with the pass
                        // pattern, are handed to the browser's filter, which decides what counts
                        // as a hit.
                        networkFilterRequest.setUrl(url)
                                .setUrlFilterPattern("(\\.m3u8)|(\\.mp4)|(mime_type=video_mp4)|(mime_type=audio_mp4)|(\\.m4s)|(\\.m4a)|(\\.mpd)|(\\.mp3)|(\\.aac)|(proxyhttp)|(getHttpVideoInfo)|(#EXT-X-ENDLIST)|(remote_control.php)|(videoplayback)|(\\/dash)")
                                .setBodyPattern("(#EXT\\-X\\-ENDLIST)|(TSILDNE\\-X\\-TXE#)")
                                .setUrlPassPattern("(\\.jpg)|(\\.gif)|(\\.png)|(\\.tif)|(\\.svg)|(\\.js(?!on))|(\\.css)|(\\.webp)|(\\.m4s)|(\\.ts)|(\\d+_\\d{3}p\\.m3u8)|(api\\/models\\?)|(\\/\\d+_\\d{3}p_.*_\\d+\\.mp4)|(\\/\\d+_\\d{3}p_init_\\w+\\.mp4)|(\\/library\\/\\d+\\/\\w+\\.mp4)|(\\/upload\\/.*\\.mp4)|(preview.mp4)|(empty\\d*\\.mp4)")
                                .setAnyMatch(true)
                                .setResourceTypePattern("video|audio|mpeg|dash");
                        // The callback builds one SnifferItemModel per hit and shows the sniff
                        // dialog as results arrive.
                        networkFilterParam = browserInstance.networkFilter(networkFilterRequest, new Consumer<NetworkFilterItem>() {
                                    @Override
                                    public void accept(NetworkFilterItem networkFilterItem) {
                                        // Hits without request headers are dropped, and they do
                                        // not add to the count.
                                        if (networkFilterItem.getHeaders() != null) {
                                            networkFilterItemList.add(networkFilterItem);
                                            snifferResult.setText(res.getString("sniffedResultsCount").formatted(networkFilterItemList.size()));
                                            SnifferItemModel snifferItemModel = new SnifferItemModel();
                                            Map<String, String> headers = HttpHeaderUtil.parseHeader(networkFilterItem.getHeaders());
                                            // For that one site's URLs, an Origin header is
                                            // derived from the Referer's host when it is missing.
                                            // The headers are then cut down to the referer,
                                            // user-agent and origin keys.
                                            if (networkFilterItem.getUrl().contains("https://www.osmosis.org/")) {
                                                if (!headers.containsKey("Origin")) {
                                                    if (headers.containsKey("Referer")) {
                                                        String referer = headers.get("Referer");
                                                        headers.put("Origin", MyUrlUtil.getHostUrl(referer));
                                                    }
                                                }
                                                headers = HttpHeaderUtil.filterHeaders(headers, Arrays.asList("referer", "Referer", "user-agent", "User-Agent", "Origin", "origin"));
                                            }

                                            // For DASH URLs the manifest body is fetched at once
                                            // and stored on the item. If the fetch fails, the
                                            // whole hit is dropped.
                                            if (ReUtil.contains("\\/dash", networkFilterItem.getUrl())) {
                                                String content = null;
                                                try {
                                                    content = NetService.getPage(networkFilterItem.getUrl());
                                                    snifferItemModel.setHost(VideoHostEnum.iqiyi.name());
                                                } catch (Exception ex) {
                                                    return;
                                                }
                                                snifferItemModel.setResponseBody(content);

                                            }
                                            // The MIME type reported by the filter becomes the
                                            // item's media type.
                                            snifferItemModel.setUrl(networkFilterItem.getUrl()).setRequestHeaders(headers).setMediaType(networkFilterItem.getMimeType());
                                            snifferUrlListDialog.addSnifferItem(snifferItemModel);
                                            // The dialog is opened on the first hit, and opened
                                            // again if the user has closed it.
                                            if (!snifferUrlListDialog.isVisible()) {
                                                snifferUrlListDialog.setVisible(true);
                                            }

                                        }

                                    }
                                }
                        );
                    } else if (browserOprType.equals(BrowserOprType.get_page)
                            || browserOprType.equals(BrowserOprType.extract_page_resource)) {
                        // For these two types, open just navigates. Extraction happens on the
                        // separate extract button.
                        GetRequest getRequest = new GetRequest();
                        getRequest.setUrl(url);
                        browserInstance.getPage(getRequest);
                    } else if (BrowserOprType.video_extract.equals(browserOprType)) {
                        try {
                            videoExtract(url);
                        } catch (InterruptedException ex) {
                        }
                    }
                }

            }
        });
        urlPanel.add(openUrlButton);
        // The cookie is read from the browser for the typed URL and set for the current host.
        // Unlike the close handler, it is not saved through HostCookieService.
        JButton getCookieButton = new JButton(res.getString("getCookie"));
        getCookieButton.addActionListener(new ActionListener() {
            @Override
            @SneakyThrows
            public void actionPerformed(ActionEvent e) {
                String url = urlTextField.getText();
                if (StrUtil.isNotBlank(url)) {
                    GetRequest getRequest = new GetRequest();
                    getRequest.setUrl(url);
                    GetResponse getResponse = browserInstance.getCookie(getRequest);
                    if (StrUtil.isNotBlank(getResponse.getCookie())) {
                        CookieManagerHelper.setCookie(videoHostEnum, getResponse.getCookie());
                        JOptionPane.showConfirmDialog(getContentPane(), res.getString("cookieAcquiredSuccessfully"));
                    } else {
                        JOptionPane.showMessageDialog(getContentPane(), res.getString("getCookieLoginPrompt"));
                    }
                }

            }
        });
        // The extract button exists only in page-resource mode.
        if (browserOprType.equals(BrowserOprType.extract_page_resource)) {
            urlPanel.add(extractUrlButton);
            extractUrlButton.addActionListener(new ActionListener() {
                @Override
                @SneakyThrows
                public void actionPerformed(ActionEvent e) {
                    String url = urlTextField.getText();
                    if (StrUtil.isNotBlank(url)) {
                        GetRequest getRequest = new GetRequest();
                        getRequest.setUrl(url);
                        // getCookie returns the rendered page source along with the cookie, and
                        // only the page source is used here.
                        GetResponse getResponse = browserInstance.getCookie(getRequest);
                        String page = getResponse.getPage();
                        // Only the body element is passed to the parser, which fills the picture,
                        // link, video and source maps on resourceParserInfo and returns the page
                        // text.
                        Document document = Jsoup.parse(page);
                        Element bodyElement = document.selectFirst("body");
                        ResourceParserHelper.ResourceParserInfo resourceParserInfo = new ResourceParserHelper.ResourceParserInfo();
                        resourceParserInfo.setSrcUrl(getRequest.getUrl());
                        String content = ResourceParserHelper.getPageAndImg(bodyElement, resourceParserInfo);
                        Map<String, String> picMap = resourceParserInfo.getPicMap();
                        Map<String, String> title2LinkMap = resourceParserInfo.getTitle2LinkMap();
                        Map<String, String> title2VideoMap = resourceParserInfo.getTitle2VideoMap();
                        Map<String, String> title2SourceMap = resourceParserInfo.getTitle2SourceMap();
                        Map<String, String> headers = new HashMap<>();
                        // One header set is built per click and given to every image, link, video
                        // and file item. The browser page serves as Referer, and its host as
                        // Origin.
                        headers.put("Referer", getRequest.getUrl());
                        headers.put("Origin", MyUrlUtil.getHostUrl(getRequest.getUrl()));
                        headers.put("User-Agent", UserAgentUtil.edge117UserAgent);
                        System.out.println(title2LinkMap);
                        // The dialog is created once and reset on later clicks, so each extraction
                        // replaces the previous list.
                        if (extractResourceListDialog == null) {
                            extractResourceListDialog = new ExtractResourceListDialog();
                        } else {
                            extractResourceListDialog.reset();
                        }
                        if (!extractResourceListDialog.isVisible()) {
                            extractResourceListDialog.setVisible(true);
                        }
                        // The page title groups the items. Titles longer than 60 characters are
                        // cut to their first 60; for example, a 75-character title keeps
                        // characters 0 to 59.
                        String title = ReUtil.getGroup1(BaseDownloadExtractor.publicGetTitlePattern, page);
                        if (title != null && title.length() > 60) {
                            title = title.substring(0, 60);
                        }
                        // The page's text content is always added as the first item, even if no
                        // other resources are found.
                        ExtractResourceItemModel textItemModel =
                                new ExtractResourceItemModel(res.getString("text") + "_" + title, "", FileTypeEnum.text);
                        textItemModel.setContent(content).setGroup(title);
                        extractResourceListDialog.addItem(textItemModel);
                        // Counter for untitled pictures. It counts up from 1 in the order of
                        // picMap.
                        int index = 0;
                        if (picMap != null) {
                            for (Map.Entry<String, String> entry : picMap.entrySet()) {
                                String resourceUrl = entry.getValue();
                                // Relative URLs are resolved against the typed URL. Anything
                                // starting with "http" is kept as is.
                                if (!resourceUrl.startsWith("http")) {
                                    resourceUrl = MyUrlUtil.transToSrcUrl(url, resourceUrl);
                                }
                                String pictureTitle = entry.getKey();
                                // untitled pictures get a numbered name
                                if (pictureTitle.equals(entry.getValue())) {
                                    pictureTitle = res.getString("picture") + (++index);
                                }
                                ExtractResourceItemModel itemModel =
                                        new ExtractResourceItemModel(pictureTitle, resourceUrl, FileTypeEnum.image);
                                itemModel.setHeaders(headers).setGroup(title);
                                extractResourceListDialog.addItem(itemModel);
                            }
                        }
                        // Links, videos and sources follow the same resolve-and-add steps as
                        // pictures, but are not numbered or grouped. Unlike picMap, these maps are
                        // not checked for null.
                        for (Map.Entry<String, String> entry : title2LinkMap.entrySet()) {
                            String resourceUrl = entry.getValue();
                            if (!entry.getValue().startsWith("http")) {
                                resourceUrl = MyUrlUtil.transToSrcUrl(url, resourceUrl);
                            }
                            ExtractResourceItemModel itemModel =
                                    new ExtractResourceItemModel(entry.getKey(), resourceUrl, FileTypeEnum.link);
                            itemModel.setHeaders(headers);
                            extractResourceListDialog.addItem(itemModel);
                        }
                        for (Map.Entry<String, String> entry : title2VideoMap.entrySet()) {
                            String resourceUrl = entry.getValue();
                            if (!entry.getValue().startsWith("http")) {
                                resourceUrl = MyUrlUtil.transToSrcUrl(url, resourceUrl);
                            }
                            ExtractResourceItemModel itemModel =
                                    new ExtractResourceItemModel(entry.getKey(), resourceUrl, FileTypeEnum.video);
                            itemModel.setHeaders(headers);
                            extractResourceListDialog.addItem(itemModel);
                        }
                        for (Map.Entry<String, String> entry : title2SourceMap.entrySet()) {
                            String resourceUrl = entry.getValue();
                            if (!entry.getValue().startsWith("http")) {
                                resourceUrl = MyUrlUtil.transToSrcUrl(url, resourceUrl);
                            }
                            ExtractResourceItemModel itemModel =
                                    new ExtractResourceItemModel(entry.getKey(), resourceUrl, FileTypeEnum.file);
                            itemModel.setHeaders(headers);
                            extractResourceListDialog.addItem(itemModel);
                        }

                    }

                }
            });
        }
        // Login mode opens the host's main page at once, and it does not show the status label.
        if (browserOprType.equals(BrowserOprType.get_page)) {
            GetRequest getRequest = new GetRequest();
            getRequest.setUrl(videoHostEnum.getMainUrl());
            browserInstance.getPage(getRequest);
        } else {
            // Sniff mode starts with an empty status, and the count is filled in by the filter
            // callback.
            if (browserOprType.equals(BrowserOprType.video_sniff)) {
                snifferResult.setText("");
            }
            urlPanel.add(snifferResult);
        }
        this.add(urlPanel, BorderLayout.NORTH);
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.7, 0.7);
        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }

    /**
     * Opens a filter on the list page and, for each hit that carries page data, parses further
     * list items and adds only the new ones to the batch dialog.
     */
    private void listSniff() throws InterruptedException {
        if (networkFilterParam != null) {
            browserInstance.closeNetworkFilter(networkFilterParam);
        }
        String url = batchVideoListDialog.getVideoList().getUrl();
        // The list extractor chosen for the URL must also be a BrowserFilterExtractor, because it
        // supplies the filter request.
        VideoListExtractor videoListExtractor = VideoListExtractorManager.getExtractor(url);
        BrowserFilterExtractor browserFilterExtractor = (BrowserFilterExtractor) videoListExtractor;
        NetworkFilterRequest networkFilterRequest = browserFilterExtractor.getNetworkFilterRequest(url);
        VideoList videoList = batchVideoListDialog.getVideoList();
        networkFilterRequest.setUrl(url)
                .setAnyMatch(false);
        // number of list items already shown in the dialog
        AtomicInteger cur = new AtomicInteger(videoList.getVideoListItemList().size());

        // The browser's filter delivers captured data here. Parsing is moved to a background task
        // so the callback itself returns quickly.
        networkFilterParam = browserInstance.networkFilter(networkFilterRequest, new Consumer<NetworkFilterItem>() {
                    @Override
                    @SneakyThrows
                    public synchronized void accept(NetworkFilterItem networkFilterItem) {
                        BackGroundUtil.doBackground(new Runnable() {
                            @Override
                            public void run() {
                                // Holding lock makes the update of videoList and cur one unit.
                                // Without it, two tasks could send overlapping slices.
                                synchronized (lock) {
                                    try {
                                        if (StrUtil.isNotBlank(networkFilterItem.getData())) {
                                            videoList.setPage(networkFilterItem.getData());
                                            DownloadService.getInstance().extractMoreVideoList(videoList, videoListExtractor);
                                            // Sends only the tail added by this hit. For example,
                                            // with 20 items already shown and 15 parsed now,
                                            // subList(20, 35) is added and cur becomes 35.
                                            batchVideoListDialog.addVideoList(videoList.getVideoListItemList().subList(cur.get(), videoList.getVideoListItemList().size()));
                                            cur.set(videoList.getVideoListItemList().size());
                                        }
                                    } catch (Exception e) {
                                        log.error("浏览器抓取列表失败", e);
                                    }
                                }

                            }
                        });
                    }
                }
        );
    }

    /**
     * Lets an outside caller stop the current extraction. It drops the filter and fails the job
     * with the given reason, or with a default message if the reason is blank.
     */
    public void abortVideoExtract(String reason) {
        invalidateVideoExtractSession();
        completeBrowserExtractJob(browserExtractJob,
                new InterruptedException(StrUtil.blankToDefault(reason, "browser extract aborted")));
    }

    /**
     * Bumps the session first, so callbacks are disabled even if closing the filter throws. The
     * handle is cleared in every case, which prevents a second close.
     */
    private void invalidateVideoExtractSession() {
        videoExtractSession.incrementAndGet();
        if (networkFilterParam != null && browserInstance != null) {
            try {
                browserInstance.closeNetworkFilter(networkFilterParam);
            } catch (Exception e) {
                log.warn("close network filter failed", e);
            }
            networkFilterParam = null;
        }
    }

    /**
     * Starts one extraction run. The filter's page data is passed to the URL's extractor until one
     * hit yields items, and that result is handed to the main window and completes the job.
     */
    private void videoExtract(String url) throws InterruptedException {
        // Invalidating before reading gives this run a fresh session number, which no earlier
        // callback holds.
        invalidateVideoExtractSession();
        int session = videoExtractSession.get();
        // The job and the parse request are copied into locals, so this run stays tied to them
        // even if setBrowserFrameParam rebinds the fields.
        UrlParseParam jobUrlParseParam = urlParseParam;
        BrowserExtractJob job = browserExtractJob;
        // A null URL falls back to the parse request's URL.
        if (url == null && jobUrlParseParam != null) {
            url = jobUrlParseParam.getUrl();
        }
        DownloadExtractor downloadExtractor = ExtractorManager.getExtractor(url);
        BrowserFilterExtractor browserFilterExtractor = (BrowserFilterExtractor) downloadExtractor;
        NetworkFilterRequest networkFilterRequest = browserFilterExtractor.getNetworkFilterRequest(url);
        networkFilterRequest.setUrl(url).setAnyMatch(false);
        // The extractor may ask for a user agent. Otherwise the default Edge string is used, and
        // the browser is only changed when it differs from the current one.
        String userAgent = StrUtil.blankToDefault(networkFilterRequest.getUserAgent(), UserAgentUtil.edgeUserAgent);
        if (!userAgent.equals(browserInstance.getBrowser().userAgent())) {
            browserInstance.getBrowser().userAgent(userAgent);
        }
        // One-shot flag shared by this run's callbacks. Only the first hit that produces items
        // gets to commit.
        AtomicBoolean handled = new AtomicBoolean(false);
        String finalUrl = url;
        networkFilterParam = browserInstance.networkFilter(networkFilterRequest, new Consumer<NetworkFilterItem>() {
            @Override
            @SneakyThrows
            public void accept(NetworkFilterItem networkFilterItem) {
                // ignore results of a superseded extraction or a finished job
                if (handled.get()) {
                    return;
                }
                if (session != videoExtractSession.get()) {
                    return;
                }
                if (job != null && job.isDone()) {
                    return;
                }
                try {
                    // Hits without captured data cannot be parsed and are skipped.
                    if (StrUtil.isBlank(networkFilterItem.getData())) {
                        return;
                    }
                    VideoInfo videoInfo = new VideoInfo();
                    // A display title from the parse request, if one is present, is set on the new
                    // VideoInfo.
                    if (jobUrlParseParam != null && jobUrlParseParam.getVideoInfo() != null) {
                        videoInfo.setTitle(jobUrlParseParam.getVideoInfo().getDisplayTitle());
                    }
                    videoInfo.setUrl(finalUrl)
                            .setNetworkFilterItem(networkFilterItem)
                            .setPage(networkFilterItem.getData());
                    // The extractor fills videoInfo from the captured page. Hits that yield no
                    // items leave the flag unset, so later hits can still try.
                    downloadExtractor.extract(videoInfo);
                    if (!videoInfo.hasItem()) {
                        return;
                    }
                    // compareAndSet lets only one callback pass, even if several hits succeed at
                    // the same time.
                    if (!handled.compareAndSet(false, true)) {
                        return;
                    }
                    // Re-checks after the flag is set, because the session or the job may have
                    // changed while extract ran.
                    if (session != videoExtractSession.get() || (job != null && job.isDone())) {
                        return;
                    }
                    try {
                        // Ending the session and closing the filter before the handoff stops any
                        // further hits from this filter.
                        invalidateVideoExtractSession();
                        MainWindow.getInstance().afterExtractVideo(videoInfo, jobUrlParseParam);
                        snifferResult.setText(res.getString("videoExtractionSuccess"));
                        completeBrowserExtractJob(job, null);
                        // The configured auto-close goes through close(), whose closing handler
                        // then finds the job already done.
                        if (ConfigUtil.getInstance().isBrowserExtractSuccessAutoClose()) {
                            close();
                        }
                    } catch (Exception commitError) {
                        // If the handoff fails, the job fails with that error. The flag stays set,
                        // so this run will not retry.
                        log.warn("浏览器视频入队失败", commitError);
                        completeBrowserExtractJob(job, commitError);
                    }
                } catch (IllegalArgumentException e) {
                    // IllegalArgumentException is logged by its message only. Other exceptions are
                    // logged with their stack trace. In both cases the run waits for the next hit.
                    log.warn("浏览器视频失败:" + e.getMessage());
                } catch (Exception exception) {
                    log.warn("浏览器视频失败", exception);
                }
            }
        });
    }

    /**
     * Finishes a job at most once. A null job or one already done is ignored, a null error means
     * success, and any other value fails the job.
     */
    private void completeBrowserExtractJob(BrowserExtractJob job, Throwable error) {
        if (job == null || job.isDone()) {
            return;
        }
        if (error == null) {
            job.complete();
        } else {
            job.fail(error);
        }
    }

    /**
     * Closes as the user's close does, through the window-closing handler, so the browser is released and the frame
     * marked closed; posted to the event thread so the browser is not closed inside its own filter callback.
     */
    private void close() {
        SwingUtilities.invokeLater(() -> {
            dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
            // dispose runs after the closing event has been dispatched on the event thread, so the
            // handler has already released the browser by then.
            dispose();
        });
    }

}
