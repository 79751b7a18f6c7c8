/*
 * Runs browser extraction requests one at a time on a single daemon worker thread, so only one job
 * drives the embedded browser window at once. enqueue lets callers for the same page share one
 * future and submits new jobs to process. process asks for consent, then opens or reuses the
 * browser window on the Swing event thread, passing it the job. It then blocks on the job's future
 * until it completes or the timeout passes. After a failed or cancelled job, the browser
 * extraction is aborted before the worker moves on, and pendingCount and currentJob are updated in
 * the finally block.
 */
package com.obdavex.kedo.browser;

import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.form.MainWindow;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 浏览器解析串行队列：同一时刻只允许一个解析任务占用浏览器，
 * 其余任务排队等待前一个任务完成后再依次进入。
 * <p>
 * 设计要点：
 * 1. 单线程 executor 保证任意时刻仅有一个任务执行；
 * 2. 队列中任务不会被丢弃，按提交顺序串行执行；
 * 3. 单任务设有超时兜底，避免某一任务无限卡住整个队列。
 */
public class BrowserExtractQueue {

    private static final Logger log = LoggerFactory.getLogger(BrowserExtractQueue.class);

    private static final BrowserExtractQueue INSTANCE = new BrowserExtractQueue();

    /**
     * 单任务超时（分钟）：浏览器解析卡死时释放队列，避免后续任务永久排队。
     */
    private static final long JOB_TIMEOUT_MINUTES = 10;

    /**
     * The true flag makes the thread a daemon, so waiting jobs do not keep the JVM from exiting.
     * The single thread is what runs jobs strictly in submission order.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(
            new NamedThreadFactory("browser-extract-queue", true));

    /**
     * Incremented before submission and decremented in process's finally block, so it counts the
     * running job plus waiting ones. Callers that join an existing job for the same URL do not add
     * to it.
     */
    private final AtomicInteger pendingCount = new AtomicInteger(0);

    /**
     * 相同页面地址（忽略#片段）的解析任务复用同一解析作业。
     */
    private final ConcurrentHashMap<String, CompletableFuture<Void>> inflightByUrl = new ConcurrentHashMap<>();

    /**
     * Volatile because the worker thread writes it while other threads read it through
     * getCurrentJob. It is null between jobs.
     */
    private volatile BrowserExtractJob currentJob;

    private BrowserExtractQueue() {
    }

    public static BrowserExtractQueue getInstance() {
        return INSTANCE;
    }

    public int getPendingCount() {
        return pendingCount.get();
    }

    public BrowserExtractJob getCurrentJob() {
        return currentJob;
    }

    /**
     * 入队一个浏览器解析任务，立即返回 future，调用方可在后台线程上阻塞等待。
     */
    public CompletableFuture<Void> enqueue(UrlParseParam urlParseParam) {
        String urlKey = normalizeUrl(urlParseParam != null ? urlParseParam.getUrl() : null);
        if (StrUtil.isNotBlank(urlKey)) {
            CompletableFuture<Void> existing = inflightByUrl.get(urlKey);
            // A future that has already finished is ignored, so a repeat request after completion
            // starts a fresh job instead of reusing the old result.
            if (existing != null && !existing.isDone()) {
                log.info("browser extract join existing job for url={}", urlKey);
                return existing;
            }
        }

        BrowserExtractJob job = new BrowserExtractJob(urlParseParam);
        CompletableFuture<Void> future = job.getFuture();
        if (StrUtil.isNotBlank(urlKey)) {
            inflightByUrl.put(urlKey, future);
            // remove(key, value) only deletes the entry while it still maps to this future, so an
            // older job finishing does not evict a newer job registered for the same URL.
            future.whenComplete((result, error) -> inflightByUrl.remove(urlKey, future));
        }
        pendingCount.incrementAndGet();
        worker.execute(() -> process(job));
        return future;
    }

    /**
     * 提交并阻塞等待本次浏览器解析完成。调用方应在后台线程执行。
     */
    public void enqueueAndWait(UrlParseParam urlParseParam) throws Exception {
        try {
            // The 10-minute limit counts from enqueue, including time spent queued behind other
            // jobs. A timeout here only stops this caller waiting and does not fail or cancel the
            // job.
            enqueue(urlParseParam).get(JOB_TIMEOUT_MINUTES, TimeUnit.MINUTES);
        } catch (java.util.concurrent.TimeoutException e) {
            throw new Exception("浏览器解析超时", e);
        } catch (java.util.concurrent.ExecutionException e) {
            // The ExecutionException is unwrapped so callers see the original failure, such as the
            // InterruptedException from a declined consent. Non-Exception throwables are wrapped.
            // A cancelled job surfaces as an unchecked CancellationException that passes through
            // uncaught.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            if (cause instanceof Exception) {
                throw (Exception) cause;
            }
            throw new Exception(cause);
        }
    }

    private void process(BrowserExtractJob job) {
        // Set first so getCurrentJob reports this job even while the consent dialog is open.
        currentJob = job;
        String url = job.getUrlParseParam() != null ? job.getUrlParseParam().getUrl() : null;
        try {
            log.info("browser extract queue start, pending={}, url={}", pendingCount.get(), url);

            // 询问是否使用内置浏览器（自动弹窗开启或已有浏览器窗口时跳过）
            if (!ensureConsent(job.getUrlParseParam())) {
                // Failing the job here means the finally block sees an exceptional completion and
                // aborts any browser extraction.
                job.fail(new InterruptedException("用户取消浏览器解析"));
                return;
            }

            // 在EDT上开启或复用浏览器窗口
            java.util.concurrent.atomic.AtomicReference<Exception> startError = new java.util.concurrent.atomic.AtomicReference<>();
            // invokeAndWait blocks the worker until the EDT has run the block. Exceptions are
            // caught on the EDT and carried back through the AtomicReference, because a lambda
            // cannot assign a local variable.
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                try {
                    MainWindow.getInstance().openOrReuseBrowserForExtract(job);
                } catch (Exception ex) {
                    startError.set(ex);
                }
            });
            if (startError.get() != null) {
                job.fail(startError.get());
                return;
            }

            // 阻塞等待浏览器解析结束
            try {
                // This holds the only worker thread until the job's future completes, which keeps
                // all later jobs queued. The window was given the job object above, so it has the
                // means to complete it.
                job.getFuture().get(JOB_TIMEOUT_MINUTES, TimeUnit.MINUTES);
                log.info("browser extract queue success, url={}", url);
            } catch (java.util.concurrent.TimeoutException e) {
                // On timeout the job is failed explicitly, which releases every waiter and lets
                // the finally block abort the stuck extraction.
                job.fail(new Exception("浏览器解析超时: " + StrUtil.blankToDefault(url, "")));
                log.warn("browser extract queue timeout, url={}", url);
            } catch (java.util.concurrent.ExecutionException e) {
                // An ExecutionException means the job was already failed elsewhere, so it is only
                // logged here.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                log.warn("browser extract queue ended, url={}, reason={}", url, cause.getMessage());
            } catch (java.util.concurrent.CancellationException e) {
                log.info("browser extract queue cancelled, url={}", url);
            }

        } catch (InterruptedException e) {
            // Restores the interrupt flag. The interrupt can come from invokeAndWait, from the
            // wait above, or from shutdownNow interrupting the worker.
            Thread.currentThread().interrupt();
            job.fail(e);
        } catch (Exception e) {
            job.fail(e);
            log.error("browser extract queue failed, url={}", url, e);
        } finally {
            // A CompletableFuture cancelled via cancel also reports isCompletedExceptionally.
            // Normal completion leaves the browser window untouched.
            if (job.getFuture().isCompletedExceptionally() || job.getFuture().isCancelled()) {
                abortBrowserExtractQuietly("previous browser extract failed");
            }
            if (currentJob == job) {
                currentJob = null;
            }
            // Running in finally keeps the count correct on every path, including the early
            // returns after declined consent or a failed window start.
            pendingCount.decrementAndGet();
        }
    }

    /**
     * Every error is logged and swallowed so the caller's finally block always reaches the
     * currentJob reset and the count decrement.
     */
    private void abortBrowserExtractQuietly(String reason) {
        try {
            javax.swing.SwingUtilities.invokeAndWait(() -> {
                try {
                    MainWindow.getInstance().abortBrowserExtract(reason);
                } catch (Exception e) {
                    log.warn("abort browser extract failed", e);
                }
            });
        } catch (Exception e) {
            log.warn("abort browser extract invoke failed", e);
        }
    }

    private static String normalizeUrl(String url) {
        if (StrUtil.isBlank(url)) {
            return null;
        }
        String normalized = url.trim();
        int hashIndex = normalized.indexOf('#');
        if (hashIndex >= 0) {
            normalized = normalized.substring(0, hashIndex);
        }
        return normalized;
    }

    /**
     * 队列级别的浏览器使用确认：自动弹窗开启或参数要求跳过时直接放行；
     * 否则在EDT上询问一次，确认后才允许浏览器嗅探。
     */
    private boolean ensureConsent(UrlParseParam param) throws Exception {
        if (param != null && param.skipDesktopDialog()) {
            return true;
        }
        ConfigUtil config = ConfigUtil.getInstance();
        if (config.isBrowserExtractAutoPop()) {
            return true;
        }
        // 已有解析窗口（含用户开启的浏览器窗口）时，沿用快速路径放行
        java.util.concurrent.atomic.AtomicBoolean allowed = new java.util.concurrent.atomic.AtomicBoolean(true);
        javax.swing.SwingUtilities.invokeAndWait(() -> {
            MainWindow mainWindow = MainWindow.getInstance();
            if (mainWindow.getBrowserFrame() == null || mainWindow.getBrowserFrame().isClose()) {
                java.util.ResourceBundle res = java.util.ResourceBundle.getBundle("client",
                        LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());
                Object[] options = {res.getString("agree"), res.getString("cancel")};
                int rsp = javax.swing.JOptionPane.showOptionDialog(mainWindow.getContentPane(),
                        res.getString("allowEmbeddedBrowserForVideo"),
                        res.getString("browserResourceScraping"),
                        javax.swing.JOptionPane.YES_NO_OPTION,
                        javax.swing.JOptionPane.QUESTION_MESSAGE,
                        null, options, options[1]);
                // Only the first option (agree) returns 0, which equals OK_OPTION. Choosing cancel
                // or closing the dialog (-1) denies the request. Cancel is the preselected option.
                allowed.set(rsp == javax.swing.JOptionPane.OK_OPTION);
            }
        });
        return allowed.get();
    }

    public void shutdown() {
        // Interrupts the running job's wait, which the InterruptedException branch turns into a
        // failed job. Tasks still queued are dropped without running.
        worker.shutdownNow();
    }
}
