/*
 * Runs homepage and playlist extraction sessions for the web UI. start stops the current session,
 * records a new one and runs runExtract on the wait executor. runExtract resolves share links,
 * picks an extractor and fetches the first page, then either keeps paging in startLoadMore on the
 * batch executor or opens the built-in browser host. Sessions sit in a concurrent map keyed by
 * random id, and a blank id from a caller means the one named by currentId. Worker threads write
 * each Session's volatile fields, which toVo reads when the UI polls. download sends chosen items
 * to WebParseQueue, and the history methods pass straight through to UserPageExtractHistoryStore.
 */
package com.obdavex.kedo.web;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.exceptions.NeedLoginException;
import com.obdavex.client.message.MessageManageHelper;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.DownloadService;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.exceptions.HaokanNeedSelectException;
import com.obdavex.common.exceptions.KuaishouLiveNeedSelectException;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.model.VideoListItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.DurationUtil;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.HttpHeaderUtil;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.common.utils.UserAgentUtil;
import com.obdavex.extractor.videolist.BrowserFilterExtractor;
import com.obdavex.extractor.videolist.MatchVideoListExtractor;
import com.obdavex.extractor.videolist.VideoListExtractor;
import com.obdavex.extractor.videolist.VideoListExtractorManager;
import com.obdavex.kedo.history.UserPageExtractHistoryRecord;
import com.obdavex.kedo.history.UserPageExtractHistoryStore;
import com.obdavex.web.model.WebParseJobVO;
import com.obdavex.web.model.WebUserPageBrowserInputVO;
import com.obdavex.web.model.WebUserPageDownloadRequestVO;
import com.obdavex.web.model.WebUserPageExtractRequestVO;
import com.obdavex.web.model.WebUserPageHistoryVO;
import com.obdavex.web.model.WebUserPageItemVO;
import com.obdavex.web.model.WebUserPageSessionVO;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web 端主页/播放列表提取服务。
 *
 * <p>该服务只做提取、加载更多、内置浏览器和勾选后交给全局 WebParseQueue。</p>
 */
public class WebUserPageExtractService {

    private static final Logger log = LoggerFactory.getLogger(WebUserPageExtractService.class);

    /**
     * Built eagerly. Because the constructor is private, getInstance always returns this one
     * object, so all callers share one session map.
     */
    private static final WebUserPageExtractService INSTANCE = new WebUserPageExtractService();

    /**
     * Soft cap on kept sessions. trimSessions removes at most one finished session per start, so
     * the map can stay above this size while sessions are still running.
     */
    private static final int MAX_SESSIONS = 8;

    /**
     * These four share-link prefixes are the only inputs resolveHomepageShareUrl sends over the
     * network to follow a redirect. Any other link passes through unchanged.
     */
    private static final Pattern DOUYIN_SHARE = Pattern.compile("^https?://v\\.douyin\\.com/");
    private static final Pattern XHS_SHARE = Pattern.compile("^https?://(?:www\\.)?xhslink\\.(?:com|cn)/");
    private static final Pattern KUAISHOU_SHARE = Pattern.compile("^https?://v\\.kuaishou\\.com/");
    private static final Pattern BILIBILI_SHARE = Pattern.compile("^https?://(?:www\\.)?b23\\.tv/");

    /**
     * Holds every session by its UUID string. A session is removed only in trimSessions.
     */
    private final ConcurrentHashMap<String, Session> sessions = new ConcurrentHashMap<>();
    /**
     * Id of the session that start created last. require falls back to it when the caller passes a
     * blank id, and trimSessions never removes it.
     */
    private volatile String currentId;
    private final DownloadService downloadService = DownloadService.getInstance();

    private WebUserPageExtractService() {}

    public static WebUserPageExtractService getInstance() {
        return INSTANCE;
    }

    /**
     * Creates a session and starts it in the background. The returned view is taken before
     * runExtract has run, so its status is QUEUED.
     */
    public WebUserPageSessionVO start(WebUserPageExtractRequestVO request) {
        if (request == null || StrUtil.isBlank(request.getUrl())) {
            throw new IllegalArgumentException("请填写主页或播放列表链接");
        }
        // Only the current session is stopped here. It gets its stop flag set, both futures
        // cancelled with interrupt, and its browser closed and dropped. Older sessions in the map
        // are left as they are.
        Session previous = current();
        if (previous != null) {
            previous.stop.set(true);
            cancelFuture(previous.extractFuture);
            cancelFuture(previous.loadMoreFuture);
            if (previous.browserHost != null) {
                previous.browserHost.close();
                previous.browserHost = null;
            }
        }
        Session session = new Session();
        session.id = UUID.randomUUID().toString();
        session.url = request.getUrl().trim();
        session.type = normalizeType(request.getType());
        session.extractMethod = StrUtil.blankToDefault(request.getExtractMethod(), "auto");
        // A null, zero or negative maxCount becomes Integer.MAX_VALUE. For example, maxCount 0
        // leaves paging bounded only by hasMore, the stop flag and the stall counters in
        // startLoadMore.
        session.maxCount = request.getMaxCount() == null || request.getMaxCount() <= 0
                ? Integer.MAX_VALUE : request.getMaxCount();
        session.status = Status.QUEUED;
        session.message = "等待提取";
        sessions.put(session.id, session);
        // currentId is switched before trimSessions runs, so the new session is the one
        // trimSessions skips.
        currentId = session.id;
        trimSessions();
        session.extractFuture = GlobalExecutor.getWaitExecutor().submit(() -> runExtract(session));
        return toVo(session);
    }

    public WebUserPageSessionVO currentSession() {
        Session session = current();
        return session == null ? null : toVo(session);
    }

    public WebUserPageSessionVO getSession(String id) {
        Session session = require(id);
        return toVo(session);
    }

    /**
     * Loads more pages for a session whose first page is done. Browser-mode sessions reopen the
     * browser host instead of paging through the extractor.
     */
    public void loadMore(String id) {
        Session session = require(id);
        if (session.videoList == null) {
            throw new IllegalArgumentException("请先完成提取");
        }
        if (needBrowser(session)) {
            openBrowser(session, true);
            return;
        }
        // An early exit when a paging loop already runs. The compareAndSet in startLoadMore is the
        // guard that holds under races.
        if (session.loadingMore.get()) {
            return;
        }
        startLoadMore(session);
    }

    /**
     * Stops paging at once. The future is cancelled with interrupt, loadingMore is cleared without
     * waiting for the worker's finally block, and the browser's auto mode is turned off.
     */
    public void stopLoadMore(String id) {
        Session session = require(id);
        session.stop.set(true);
        cancelFuture(session.loadMoreFuture);
        session.loadingMore.set(false);
        if (session.browserHost != null) {
            session.browserHost.setAuto(false);
        }
        // A session that already ended in FAIL or CANCELLED keeps that status. Only an in-progress
        // one is marked SUCCESS.
        if (session.status == Status.EXTRACTING || session.status == Status.LOADING_MORE) {
            session.status = Status.SUCCESS;
            session.message = "已停止加载更多";
        }
    }

    /** 清空后重新从头提取。 */
    public void reset(String id) {
        Session session = require(id);
        // Needs both a list and an extractor from an earlier extraction. A browser list made by
        // openBrowser(String) before any extractor was chosen is rejected here.
        if (session.videoList == null || session.extractor == null) {
            throw new IllegalArgumentException("没有可重新提取的列表");
        }
        session.stop.set(true);
        cancelFuture(session.loadMoreFuture);
        if (session.browserHost != null) {
            session.browserHost.close();
            session.browserHost = null;
        }
        // The old flag stays true so the cancelled pass sees the stop. A new false flag is put in
        // its place so the new paging loop is not stopped at its first check.
        session.stop = new AtomicBoolean(false);
        // Submitted indexes and parse states are cleared, so after a reset the same items can be
        // sent to the parse queue again.
        session.parseStates.clear();
        session.submitted.clear();
        session.status = Status.EXTRACTING;
        session.message = "重新提取中";
        session.loadingMore.set(false);

        // The same VideoList object is reused and rewound to cursor "0". Its URL, id, host and
        // maxCount are kept, and the title, page and flags are reset so the first page fills them
        // again.
        VideoList videoList = session.videoList;
        videoList.setStartCursor("0");
        videoList.setTitle(null);
        videoList.setHasMore(true);
        videoList.setCanDirectDownload(false);
        videoList.setPage(null);
        videoList.setUseBrowser(false);
        if (videoList.getVideoListItemList() != null) {
            videoList.getVideoListItemList().clear();
        }
        session.extractFuture = GlobalExecutor.getWaitExecutor().submit(() -> {
            try {
                downloadService.extractMoreVideoList(videoList, session.extractor);
                UserPageExtractHistoryStore.getInstance().updateIfPresent(videoList);
                // An empty first page keeps hasMore true with cursor "0", so startLoadMore still
                // tries from the start instead of treating the list as finished.
                if (CollUtil.isEmpty(videoList.getVideoListItemList())) {
                    videoList.setHasMore(true);
                    videoList.setStartCursor("0");
                }
                session.status = Status.SUCCESS;
                session.message = "已重新提取 " + CollUtil.size(videoList.getVideoListItemList()) + " 条";
                startLoadMore(session);
            } catch (Exception e) {
                session.status = Status.FAIL;
                session.message = resolveMessage(e);
                log.warn("web user page reset fail: {}", session.url, e);
            }
        });
    }

    /**
     * Sends the selected items, or all items when request.all is true, to WebParseQueue and
     * returns the jobs made by this call. With a null request nothing is selected, so the call
     * throws.
     */
    public List<WebParseJobVO> download(String id, WebUserPageDownloadRequestVO request) {
        Session session = require(id);
        if (session.videoList == null || CollUtil.isEmpty(session.videoList.getVideoListItemList())) {
            throw new IllegalArgumentException("当前没有可下载的条目");
        }
        boolean all = request != null && Boolean.TRUE.equals(request.getAll());
        Set<Integer> indexes = new HashSet<>();
        if (request != null && request.getIndexes() != null) {
            indexes.addAll(request.getIndexes());
        }
        if (!all && indexes.isEmpty()) {
            throw new IllegalArgumentException("请先选择要下载的条目");
        }
        String type = request == null ? "single" : StrUtil.blankToDefault(request.getType(), "single");
        String language = request == null ? "cn" : StrUtil.blankToDefault(request.getLanguage(), "cn");
        List<WebParseJobVO> jobs = new ArrayList<>();
        List<VideoListItem> items = session.videoList.getVideoListItemList();
        for (int i = 0; i < items.size(); i++) {
            VideoListItem item = items.get(i);
            // The same index rule as toVo, so parseStates keys match the indexes the UI shows. For
            // example, the third item with a null index gets 3.
            int index = item.getIndex() == null ? i + 1 : item.getIndex();
            if (!all && !indexes.contains(index)) {
                continue;
            }
            // Items already sent by an earlier call are skipped and only relabelled. This keeps
            // repeated download calls from queueing duplicates.
            if (session.submitted.contains(index)) {
                session.parseStates.put(index, "已提交");
                continue;
            }
            if (StrUtil.isBlank(item.getPlayUrl())) {
                session.parseStates.put(index, "无播放链接");
                continue;
            }
            UrlParseParam param = buildDownloadParam(session, item, index, type, language, request);
            jobs.add(WebParseQueue.getInstance().enqueue(param));
            session.submitted.add(index);
            session.parseStates.put(index, "已提交解析");
        }
        if (jobs.isEmpty()) {
            session.message = "没有新的可提交条目";
        } else {
            session.message = "已提交 " + jobs.size() + " 条到解析队列";
            // 这批条目都解析结束后，按“批量任务解析完成通知”推送
            List<WebParseJobVO> batch = List.copyOf(jobs);
            // Text for the notification, such as "<list title> 共 12 条". The session URL stands in
            // when the list has no title.
            String content = StrUtil.blankToDefault(session.videoList.getTitle(), session.url) + " 共 " + batch.size() + " 条";
            GlobalExecutor.getWaitExecutor().submit(() -> {
                WebParseQueue.getInstance().awaitAll(batch);
                MessageManageHelper.notifyBatchExtractFinish(true, content);
            });
        }
        return jobs;
    }

    /**
     * Maps each stored record to a view. A null date becomes an empty string through format.
     */
    public List<WebUserPageHistoryVO> listHistory() {
        List<WebUserPageHistoryVO> result = new ArrayList<>();
        for (UserPageExtractHistoryRecord record : UserPageExtractHistoryStore.getInstance().listRecords()) {
            result.add(new WebUserPageHistoryVO()
                    .setUrl(record.getUrl())
                    .setTitle(record.getTitle())
                    .setType(record.getType())
                    .setHost(record.getHost())
                    .setRemark(record.getRemark())
                    .setCreateTime(format(record.getCreateTime()))
                    .setLastUsedTime(format(record.getLastUsedTime()))
                    .setLastItemCount(record.getLastItemCount())
                    .setLastItemUpdateTime(format(record.getLastItemUpdateTime())));
        }
        return result;
    }

    public void updateRemark(String url, String remark) {
        if (StrUtil.isBlank(url)) {
            throw new IllegalArgumentException("缺少历史链接");
        }
        UserPageExtractHistoryStore.getInstance().updateRemark(url, remark);
    }

    public void deleteHistory(String url) {
        if (StrUtil.isBlank(url)) {
            throw new IllegalArgumentException("缺少历史链接");
        }
        UserPageExtractHistoryStore.getInstance().remove(url);
    }

    public void clearHistory() {
        UserPageExtractHistoryStore.getInstance().clear();
    }

    /**
     * Opens the built-in browser even when extraction failed or has not produced a list. In that
     * case it first builds an empty browser list from the session URL. That list has no host or id
     * if no extractor was picked yet.
     */
    public void openBrowser(String id) {
        Session session = require(id);
        if (session.videoList == null && StrUtil.isNotBlank(session.url)) {
            session.videoList = createBrowserVideoList(session, session.url, session.extractor);
        }
        openBrowser(session, true);
    }

    /**
     * Closes the browser but keeps the host reference, so a later openBrowser calls open() again
     * on the same host instead of building a new one. The session is marked SUCCESS whatever its
     * status was before.
     */
    public void closeBrowser(String id) {
        Session session = require(id);
        if (session.browserHost != null) {
            session.browserHost.close();
        }
        session.loadingMore.set(false);
        session.status = Status.SUCCESS;
        session.message = "已关闭浏览器";
    }

    /**
     * collapseBrowser, autoBrowser, refreshBrowser and browserInput all need a host that is
     * currently open, and throw otherwise.
     */
    public void collapseBrowser(String id, boolean collapsed) {
        Session session = require(id);
        if (session.browserHost == null || !session.browserHost.isOpen()) {
            throw new IllegalArgumentException("浏览器未打开");
        }
        session.browserHost.setCollapsed(collapsed);
    }

    public void autoBrowser(String id, boolean auto) {
        Session session = require(id);
        if (session.browserHost == null || !session.browserHost.isOpen()) {
            throw new IllegalArgumentException("浏览器未打开");
        }
        session.browserHost.setAuto(auto);
    }

    public void refreshBrowser(String id) {
        Session session = require(id);
        if (session.browserHost == null || !session.browserHost.isOpen()) {
            throw new IllegalArgumentException("浏览器未打开");
        }
        session.browserHost.refresh();
    }

    /**
     * Returns an empty array rather than throwing when no host was ever made. A closed but kept
     * host is still asked for a snapshot.
     */
    public byte[] browserSnapshot(String id) {
        Session session = require(id);
        if (session.browserHost == null) {
            return new byte[0];
        }
        return session.browserHost.snapshotJpeg();
    }

    public void browserInput(String id, WebUserPageBrowserInputVO input) {
        Session session = require(id);
        if (session.browserHost == null || !session.browserHost.isOpen()) {
            throw new IllegalArgumentException("浏览器未打开");
        }
        session.browserHost.handleInput(input);
    }

    /**
     * Browser mode applies when the user chose "browser", when the picked extractor is a
     * BrowserFilterExtractor, or when the list itself is flagged useBrowser.
     */
    private boolean needBrowser(Session session) {
        if ("browser".equalsIgnoreCase(session.extractMethod)) {
            return true;
        }
        if (session.extractor instanceof BrowserFilterExtractor) {
            return true;
        }
        return session.videoList != null && session.videoList.isUseBrowser();
    }

    /**
     * Marks the session as loading before the host opens, so polling shows LOADING_MORE at once.
     * loadingMore stays true after a successful open and is cleared only on failure, by
     * closeBrowser or by stopLoadMore. runExtract passes async=false because it already runs on a
     * worker thread.
     */
    private void openBrowser(Session session, boolean async) {
        if (session.videoList == null) {
            throw new IllegalArgumentException("请先完成提取");
        }
        session.stop.set(false);
        session.loadingMore.set(true);
        session.status = Status.LOADING_MORE;
        session.message = "正在打开内置浏览器";
        if (!async) {
            doOpenBrowser(session);
        } else {
            GlobalExecutor.getWaitExecutor().submit(() -> doOpenBrowser(session));
        }
    }

    /**
     * Builds the host once per session and then opens it. Its callback reads session.videoList and
     * maxCount on every call, so it always works on the session's current list.
     */
    private void doOpenBrowser(Session session) {
        try {
            if (session.browserHost == null) {
                session.browserHost = new WebUserPageBrowserHost(new WebUserPageBrowserHost.Callback() {
                    @Override
                    public VideoList videoList() {
                        return session.videoList;
                    }

                    @Override
                    public int maxCount() {
                        return session.maxCount;
                    }

                    // Runs when the browser adds items. It saves the list to history if a record
                    // exists and reports the total list size, not the size of this batch.
                    @Override
                    public void onItems(List<VideoListItem> items) {
                        UserPageExtractHistoryStore.getInstance().updateIfPresent(session.videoList);
                        session.message = "浏览器已抓取 " + CollUtil.size(session.videoList.getVideoListItemList()) + " 条";
                    }

                    @Override
                    public void onMessage(String message) {
                        session.message = message;
                    }
                });
            }
            session.browserHost.open();
        } catch (Exception e) {
            session.status = Status.FAIL;
            session.message = "打开浏览器失败：" + resolveMessage(e);
            session.loadingMore.set(false);
            log.warn("open web user page browser fail", e);
        }
    }

    /**
     * An empty list ready for the browser to fill: hasMore true, cursor "0", useBrowser true and a
     * new mutable item list. Host and id come from the extractor when one is given.
     */
    private VideoList createBrowserVideoList(Session session, String url, VideoListExtractor extractor) {
        VideoList videoList = new VideoList();
        videoList.setUrl(url)
                .setMaxCount(session.maxCount)
                .setHasMore(true)
                .setStartCursor("0")
                .setUseBrowser(true)
                .setVideoListItemList(new ArrayList<>());
        if (extractor != null) {
            videoList.setVideoHostEnum(extractor.getVideoHostEnum());
            try {
                // If extractId throws, the list is left without an id and the browser still opens.
                videoList.setId(extractor.extractId(url));
            } catch (Exception ignore) {
                // id 提取失败时不设置 id
            }
        }
        return videoList;
    }

    /**
     * The first-page pipeline: pull a URL out of the input, resolve short share links, pick an
     * extractor, then open the browser or fetch page one and continue paging. Each failure becomes
     * status FAIL with a message for the user.
     */
    private void runExtract(Session session) {
        session.status = Status.EXTRACTING;
        session.message = "提取中";
        try {
            String content = MyUrlUtil.extractUrl(session.url);
            if (StrUtil.isBlank(content)) {
                throw new IllegalArgumentException("链接格式错误");
            }
            content = resolveHomepageShareUrl(content);
            // The session keeps the resolved URL, so views, history and later browser opens use
            // the full homepage link rather than the share link.
            session.url = content;
            UrlParseParam urlParseParam = new UrlParseParam().setUrl(content)
                    .setMaxCount(session.maxCount)
                    .setType(session.type)
                    .setSilent(true);
            MatchVideoListExtractor match = VideoListExtractorManager.getMatchExtractor(content);
            // A link that no extractor matches is rejected here, so pickExtractor always gets at
            // least one candidate and returns a non-null extractor.
            if (match.getBrowserExtractor() == null && match.getNormalExtractor() == null) {
                throw new UnsupportedOperationException("不支持的主页/播放列表链接");
            }
            session.extractor = pickExtractor(match, session.extractMethod);
            if (session.extractor != null && VideoHostEnum.youtube_batch.equals(session.extractor.getVideoHostEnum())) {
                // This hint is shown only while the first page loads. The success message replaces
                // it afterwards.
                session.message = "油管大型播放列表提取较慢，请耐心等待";
            }
            // Browser-only sessions skip the network fetch. An empty browser list is saved to
            // history, then the browser opens on this same worker thread.
            if (shouldOpenBrowserImmediately(session)) {
                session.videoList = createBrowserVideoList(session, content, session.extractor);
                UserPageExtractHistoryStore.getInstance().saveOrUpdate(session.videoList, session.type);
                openBrowser(session, false);
                return;
            }
            VideoList videoList = downloadService.extractVideoList(urlParseParam, session.extractor);
            // start cancels the old future with interrupt, so a set interrupt flag here means a
            // newer session replaced this one. The result is dropped instead of being stored.
            if (Thread.currentThread().isInterrupted()) {
                // a new extraction cancelled this one while its page was read
                session.status = Status.CANCELLED;
                session.message = Status.CANCELLED.text;
                return;
            }
            session.videoList = videoList;
            if (videoList != null) {
                UserPageExtractHistoryStore.getInstance().saveOrUpdate(videoList, urlParseParam.getType());
                // An empty first page is kept open at cursor "0" so paging retries from the start,
                // the same as in reset.
                if (CollUtil.isEmpty(videoList.getVideoListItemList())) {
                    videoList.setHasMore(true);
                    videoList.setStartCursor("0");
                }
                session.status = Status.SUCCESS;
                session.message = "已提取 " + CollUtil.size(videoList.getVideoListItemList()) + " 条";
                if (needBrowser(session)) {
                    openBrowser(session, true);
                } else {
                    startLoadMore(session);
                }
            } else {
                session.status = Status.FAIL;
                session.message = "未解析到列表数据";
            }
        } catch (NeedLoginException e) {
            session.status = Status.FAIL;
            String host = e.getVideoHostEnum() == null ? "" : e.getVideoHostEnum().getDesc();
            session.message = (StrUtil.isBlank(host) ? "" : host + " ") + "需要 Cookie，请到设置中填写后再提取";
        } catch (KuaishouLiveNeedSelectException e) {
            session.status = Status.FAIL;
            session.message = "快手主页请选择类型：主页作品 或 直播回放";
        } catch (HaokanNeedSelectException e) {
            session.status = Status.FAIL;
            session.message = "好看主页请选择类型：主页作品 或 短视频";
        } catch (UnsupportedOperationException e) {
            session.status = Status.FAIL;
            session.message = StrUtil.blankToDefault(e.getMessage(), "不支持的主页/播放列表链接");
        } catch (Exception e) {
            session.status = Status.FAIL;
            session.message = resolveMessage(e);
            log.warn("web user page extract fail: {}", session.url, e);
        }
    }

    /**
     * The same test as needBrowser without the list's useBrowser flag, because no list exists yet
     * when runExtract asks.
     */
    private boolean shouldOpenBrowserImmediately(Session session) {
        if ("browser".equalsIgnoreCase(session.extractMethod)) {
            return true;
        }
        return session.extractor instanceof BrowserFilterExtractor;
    }

    /**
     * Starts the background paging loop unless there is no list or extractor, browser mode
     * applies, or hasMore is false. compareAndSet lets only one loop run per session at a time.
     */
    private void startLoadMore(Session session) {
        VideoList videoList = session.videoList;
        if (videoList == null || session.extractor == null) {
            return;
        }
        if (needBrowser(session) || videoList.isUseBrowser()) {
            openBrowser(session, true);
            return;
        }
        if (!Boolean.TRUE.equals(videoList.getHasMore())) {
            return;
        }
        if (!session.loadingMore.compareAndSet(false, true)) {
            return;
        }
        session.stop.set(false);
        session.status = Status.LOADING_MORE;
        // Paging runs on the batch executor and keeps calling extractMoreVideoList on the shared
        // list. It ends on no more pages, a stop or interrupt, reaching maxCount items, or a
        // stall.
        session.loadMoreFuture = GlobalExecutor.getBatchExecutor().submit(() -> {
            try {
                String startCursor = videoList.getStartCursor();
                int sameCursorCount = 0;
                int currentCount = CollUtil.size(videoList.getVideoListItemList());
                int sameCountTime = 0;
                session.message = "正在加载更多";
                while (Boolean.TRUE.equals(videoList.getHasMore())
                        && !session.stop.get()
                        && !Thread.currentThread().isInterrupted()
                        && CollUtil.size(videoList.getVideoListItemList()) < session.maxCount) {
                    downloadService.extractMoreVideoList(videoList, session.extractor);
                    UserPageExtractHistoryStore.getInstance().updateIfPresent(videoList);
                    // A null cursor after a page is replaced by the previous one. That keeps the
                    // comparison below working and the list resumable.
                    if (videoList.getStartCursor() == null) {
                        videoList.setStartCursor(startCursor);
                    }
                    // Stall guard. The loop breaks once the cursor comes back unchanged five times
                    // in a row. For example, if the cursor stays "20" over five calls the counter
                    // goes 1 to 5, and 5 > 4 breaks. Any change of cursor resets the count.
                    if (StrUtil.equals(startCursor, videoList.getStartCursor())) {
                        sameCursorCount++;
                        if (sameCursorCount > 4) {
                            break;
                        }
                    } else {
                        startCursor = videoList.getStartCursor();
                        sameCursorCount = 0;
                    }
                    int size = CollUtil.size(videoList.getVideoListItemList());
                    // A second stall guard on item count. Five pages in a row that add no items
                    // also end the loop, even if the cursor keeps changing.
                    if (currentCount == size) {
                        sameCountTime++;
                        if (sameCountTime > 4) {
                            break;
                        }
                    } else {
                        sameCountTime = 0;
                        currentCount = size;
                    }
                    session.message = "已提取 " + size + " 条";
                }
                if (session.stop.get()) {
                    session.message = "已停止加载更多，当前 " + CollUtil.size(videoList.getVideoListItemList()) + " 条";
                } else {
                    session.message = "提取完成，共 " + CollUtil.size(videoList.getVideoListItemList()) + " 条";
                }
                // A stall break also ends as SUCCESS, with the "提取完成" message and whatever count
                // was reached.
                session.status = Status.SUCCESS;
            } catch (Exception e) {
                session.status = Status.FAIL;
                session.message = "加载更多失败：" + resolveMessage(e);
                log.warn("web user page load more fail: {}", session.url, e);
            } finally {
                // Always clears loadingMore, so a failure or break never leaves the session
                // blocked for the next loadMore.
                session.loadingMore.set(false);
            }
        });
    }

    /**
     * Builds one silent batch parse request for an item. The title is sanitized and cut to 100
     * characters, and quality selection is turned off.
     */
    private UrlParseParam buildDownloadParam(Session session, VideoListItem item, int index, String type,
                                             String language, WebUserPageDownloadRequestVO request) {
        String title = StrUtil.blankToDefault(item.getTitle(), "未命名");
        String display = FileUtil.sanitizeName(title, false);
        if (display.length() > 100) {
            display = display.substring(0, 100);
        }
        boolean addIndex = request != null && Boolean.TRUE.equals(request.getAddIndex());
        // The index is put in front with no separator. For example, index 7 and title "abc" give
        // "7abc".
        String newTitle = addIndex ? index + display : display;
        UrlParseParam param = new UrlParseParam().setUrl(item.getPlayUrl())
                .setBatch(true)
                .setSilent(true)
                .setType(type)
                .setLanguage(language)
                .setNewTitle(newTitle)
                .setAuthor(item.getAuthor())
                .setSelectQuality(false);
        if (request != null) {
            param.setDownloadYoutubeVR(Boolean.TRUE.equals(request.getDownloadYoutubeVR()))
                    .setMustFileMerge(Boolean.TRUE.equals(request.getMustFileMerge()))
                    .setUseFFmpeg(Boolean.TRUE.equals(request.getUseFFmpeg()));
            // An existing path is used as the download directory. Any other text is sanitized and
            // used as a group name instead.
            if (StrUtil.isNotBlank(request.getDestDir())) {
                File dest = new File(request.getDestDir());
                if (dest.exists()) {
                    param.setDestDir(request.getDestDir());
                } else {
                    param.setGroupName(FileUtil.sanitizeName(request.getDestDir(), false));
                }
            }
        }
        return param;
    }

    /**
     * "browser" needs a browser extractor and fails otherwise. "normal" and any other value,
     * including "auto", prefer the normal extractor and fall back to the browser one.
     */
    private static VideoListExtractor pickExtractor(MatchVideoListExtractor match, String method) {
        if ("browser".equalsIgnoreCase(method)) {
            if (match.getBrowserExtractor() == null) {
                throw new UnsupportedOperationException("该链接不支持浏览器提取，请改用普通提取或自动");
            }
            return match.getBrowserExtractor();
        }
        if ("normal".equalsIgnoreCase(method)) {
            if (match.getNormalExtractor() != null) {
                return match.getNormalExtractor();
            }
        }
        if (match.getNormalExtractor() != null) {
            return match.getNormalExtractor();
        }
        return match.getBrowserExtractor();
    }

    /**
     * Maps blank or "public" to "public" and the three short-video spellings to
     * "&append=shortvideo". Any other value is returned unchanged, with its case kept.
     */
    private static String normalizeType(String type) {
        if (StrUtil.isBlank(type) || "public".equalsIgnoreCase(type)) {
            return "public";
        }
        if ("playback".equalsIgnoreCase(type)) {
            return "playback";
        }
        if ("short".equalsIgnoreCase(type)
                || "shortvideo".equalsIgnoreCase(type)
                || "&append=shortvideo".equalsIgnoreCase(type)) {
            return "&append=shortvideo";
        }
        return type;
    }

    /**
     * Follows the redirect of a short share link to find the real homepage URL. On any problem it
     * returns the input.
     */
    private static String resolveHomepageShareUrl(String url) {
        boolean douyinShare = ReUtil.contains(DOUYIN_SHARE, url);
        boolean xiaohongshuShare = ReUtil.contains(XHS_SHARE, url);
        boolean kuaishouShare = ReUtil.contains(KUAISHOU_SHARE, url);
        boolean bilibiliShare = ReUtil.contains(BILIBILI_SHARE, url);
        if (!douyinShare && !xiaohongshuShare && !kuaishouShare && !bilibiliShare) {
            return url;
        }
        try {
            RequestParam requestParam = RequestParam.newInstance(url);
            // Douyin and Kuaishou links get a fixed set of browser-like headers with the link as
            // Referer. Xiaohongshu and Bilibili use the default headers for the URL.
            if (douyinShare || kuaishouShare) {
                Map<String, String> headers = new HashMap<>();
                headers.put("Referer", url);
                headers.put("User-Agent", UserAgentUtil.edgeUserAgent);
                headers.put("Accept", "*/*");
                headers.put("Accept-Encoding", "gzip, deflate, br");
                requestParam.setHeaders(headers);
            } else {
                requestParam.setHeaders(HttpHeaderUtil.getDefaultHeaderMap(url));
            }
            String destUrl = NetService.getDestUrl(requestParam);
            if (bilibiliShare && destUrl != null && destUrl.contains("m.bilibili.com")) {
                destUrl = destUrl.replace("m.bilibili.com", "www.bilibili.com");
            }
            // An empty result, an unchanged URL or a bare site root holds no homepage path, so the
            // original share link is kept.
            if (StrUtil.isBlank(destUrl)
                    || destUrl.equals(url)
                    || destUrl.equals("https://www.douyin.com/")
                    || destUrl.equals("https://www.douyin.com")
                    || destUrl.equals("https://www.kuaishou.com/")
                    || destUrl.equals("https://www.bilibili.com/")) {
                return url;
            }
            return destUrl;
        } catch (Exception e) {
            log.warn("resolve homepage share url fail", e);
            return url;
        }
    }

    private Session current() {
        return currentId == null ? null : sessions.get(currentId);
    }

    /**
     * A blank id means the current session. An unknown id, or a blank id when no session is
     * current, throws.
     */
    private Session require(String id) {
        Session session = StrUtil.isBlank(id) ? current() : sessions.get(id);
        if (session == null) {
            throw new IllegalArgumentException("提取任务不存在");
        }
        return session;
    }

    /**
     * When the map is over the cap, removes the first session the iterator reaches that is not
     * current, not QUEUED or EXTRACTING, and not loading more. At most one session is removed per
     * call, and ConcurrentHashMap gives no age order.
     */
    private void trimSessions() {
        if (sessions.size() <= MAX_SESSIONS) {
            return;
        }
        Iterator<Map.Entry<String, Session>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Session> entry = it.next();
            if (entry.getKey().equals(currentId)) {
                continue;
            }
            Session old = entry.getValue();
            if (old.status != Status.QUEUED && old.status != Status.EXTRACTING && !old.loadingMore.get()) {
                it.remove();
                return;
            }
        }
    }

    /**
     * Builds the polled view from the live session. Each item's index matches the one used by
     * download, so its parse state can be looked up.
     */
    private WebUserPageSessionVO toVo(Session session) {
        List<WebUserPageItemVO> items = new ArrayList<>();
        if (session.videoList != null && session.videoList.getVideoListItemList() != null) {
            List<VideoListItem> list = session.videoList.getVideoListItemList();
            for (int i = 0; i < list.size(); i++) {
                VideoListItem item = list.get(i);
                int index = item.getIndex() == null ? i + 1 : item.getIndex();
                String time = "";
                // A Date creation time is formatted. Otherwise the raw creation-time text is used,
                // or an empty string if there is neither.
                if (item.getCreateTime() != null) {
                    time = DateUtil.formatDateTime(item.getCreateTime());
                } else if (StrUtil.isNotBlank(item.getCreateTimeStr())) {
                    time = item.getCreateTimeStr();
                }
                String duration = "";
                if (item.getDuration() != null) {
                    duration = DurationUtil.formatSeconds(item.getDuration());
                }
                items.add(new WebUserPageItemVO()
                        .setIndex(index)
                        .setTitle(item.getTitle())
                        .setAuthor(item.getAuthor())
                        .setDuration(duration)
                        .setCreateTime(time)
                        .setPlayUrl(item.getPlayUrl())
                        .setParseState(session.parseStates.getOrDefault(index, "")));
            }
        }
        VideoList videoList = session.videoList;
        return new WebUserPageSessionVO()
                .setId(session.id)
                .setUrl(videoList == null || StrUtil.isBlank(videoList.getUrl()) ? session.url : videoList.getUrl())
                .setTitle(videoList == null ? "" : videoList.getTitle())
                .setHost(videoList == null || videoList.getVideoHostEnum() == null ? "" : videoList.getVideoHostEnum().name())
                .setType(session.type)
                .setStatus(session.status.name())
                .setStatusText(session.status.text)
                .setMessage(session.message)
                .setHasMore(videoList != null && Boolean.TRUE.equals(videoList.getHasMore()))
                .setLoadingMore(session.loadingMore.get())
                .setMaxCount(session.maxCount)
                .setItemCount(items.size())
                .setExtractMethod(session.extractMethod)
                .setBrowserOpen(session.browserHost != null && session.browserHost.isOpen())
                .setBrowserOpening(isBrowserOpening(session))
                .setBrowserCollapsed(session.browserHost != null && session.browserHost.isCollapsed())
                .setBrowserAuto(session.browserHost != null && session.browserHost.isAuto())
                .setBrowserUrl(session.browserHost == null ? "" : session.browserHost.currentUrl())
                .setItems(items);
    }

    /**
     * True while a browser session is still in progress but its host is not open yet. The UI can
     * show this as opening.
     */
    private boolean isBrowserOpening(Session session) {
        if (session.browserHost != null && session.browserHost.isOpen()) {
            return false;
        }
        if (session.status == Status.QUEUED || session.status == Status.EXTRACTING || session.status == Status.LOADING_MORE) {
            return needBrowser(session);
        }
        return false;
    }

    /**
     * Cancels with interrupt, which is what runExtract's interrupt check and the paging loop's
     * condition react to.
     */
    private static void cancelFuture(Future<?> future) {
        if (future != null) {
            future.cancel(true);
        }
    }

    /**
     * Walks to the root cause and stops if a cause points to itself. For example, a
     * RuntimeException wrapping an IOException("timeout") gives "timeout". A root with a blank
     * message gives its simple class name, and NeedLoginException gives a Cookie hint that names
     * the host when known.
     */
    private static String resolveMessage(Throwable e) {
        Throwable current = e;
        while (current.getCause() != null && current.getCause() != current) {
            current = current.getCause();
        }
        if (current instanceof NeedLoginException) {
            NeedLoginException needLogin = (NeedLoginException) current;
            String host = needLogin.getVideoHostEnum() == null ? "" : needLogin.getVideoHostEnum().getDesc();
            return (StrUtil.isBlank(host) ? "" : host + " ") + "需要 Cookie";
        }
        String message = current.getMessage();
        if (StrUtil.isBlank(message)) {
            message = current.getClass().getSimpleName();
        }
        return message;
    }

    private static String format(Date date) {
        return date == null ? "" : DateUtil.formatDateTime(date);
    }

    /**
     * Lifecycle states. name() goes to the view as status and text as the Chinese label.
     */
    private enum Status {
        QUEUED("排队中"),
        EXTRACTING("提取中"),
        LOADING_MORE("加载更多"),
        SUCCESS("成功"),
        FAIL("失败"),
        CANCELLED("已取消");

        final String text;

        Status(String text) {
            this.text = text;
        }
    }

    /**
     * Mutable state of one extraction, shared by the request threads, the extract task, the paging
     * task and the browser callback. Fields written across threads are volatile or concurrent.
     */
    private static class Session {
        private String id;
        private String url;
        private String type;
        private String extractMethod;
        private int maxCount;
        private volatile Status status;
        private volatile String message;
        private volatile VideoList videoList;
        private volatile VideoListExtractor extractor;
        private volatile Future<?> extractFuture;
        private volatile Future<?> loadMoreFuture;
        private volatile WebUserPageBrowserHost browserHost;
        /**
         * Not final because reset puts in a new flag. Readers must fetch session.stop each time
         * rather than keep a reference.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);
        private final AtomicBoolean loadingMore = new AtomicBoolean(false);
        /**
         * Per-item labels keyed by the item index, filled by download and read by toVo.
         */
        private final ConcurrentHashMap<Integer, String> parseStates = new ConcurrentHashMap<>();
        /**
         * Indexes already queued for parsing. It makes download skip them on later calls and is
         * cleared only by reset.
         */
        private final Set<Integer> submitted = ConcurrentHashMap.newKeySet();
    }
}
