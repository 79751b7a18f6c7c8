/*
 * Keeps an in-memory history of URL parse jobs and runs each one asynchronously on the shared wait
 * executor. enqueue stores a job in a map keyed by a random id and pushes that id onto the front
 * of a deque, so list returns the newest job first. run advances the job's status on a worker
 * thread, while cancel, clearFinished, awaitAll and trim read or change the same map and deque
 * from other threads. retry copies the stored parameters into a brand-new job.
 */
package com.obdavex.kedo.web;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.common.exceptions.HostNotSupportException;
import com.obdavex.common.exceptions.NeedCookieException;
import com.obdavex.kedo.gui.form.MainWindow;
import com.obdavex.web.model.WebParseJobVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网页视频解析队列（单例）。
 *
 * <p>任务提交到 {@link GlobalExecutor#getWaitExecutor()} 异步执行，通过
 * {@link MainWindow#parseUrl(UrlParseParam)} 解析，解析时强制 silent=true。</p>
 */
public class WebParseQueue {

    private static final Logger log = LoggerFactory.getLogger(WebParseQueue.class);

    private static final WebParseQueue INSTANCE = new WebParseQueue();
    /**
     * Soft cap on kept ids: trim stops at the first old job still QUEUED or PARSING, so the
     * history can grow past this.
     */
    private static final int MAX_JOBS = 200;

    private final ConcurrentHashMap<String, Job> jobs = new ConcurrentHashMap<>();
    /**
     * Newest id is at the head and oldest at the tail. An id whose map entry is gone is skipped by
     * list and clearFinished.
     */
    private final ConcurrentLinkedDeque<String> order = new ConcurrentLinkedDeque<>();

    private WebParseQueue() {
    }

    public static WebParseQueue getInstance() {
        return INSTANCE;
    }

    public WebParseJobVO enqueue(UrlParseParam param) {
        if (param == null || StrUtil.isBlank(param.getUrl())) {
            throw new IllegalArgumentException("url required");
        }
        Job job = new Job();
        job.id = UUID.randomUUID().toString();
        job.param = param;
        job.url = param.getUrl();
        job.newTitle = param.getNewTitle();
        job.type = param.getType();
        job.language = param.getLanguage();
        job.status = Status.QUEUED;
        job.message = "等待解析";
        job.createTime = new Date();
        jobs.put(job.id, job);
        order.addFirst(job.id);
        trim();

        // The future is set only after submit, so run may start first. cancel therefore also
        // raises the cancelled flag, which run checks.
        job.future = GlobalExecutor.getWaitExecutor().submit(() -> run(job));
        return toVo(job);
    }

    public List<WebParseJobVO> list() {
        List<WebParseJobVO> result = new ArrayList<>();
        for (String id : order) {
            Job job = jobs.get(id);
            if (job != null) {
                result.add(toVo(job));
            }
        }
        return result;
    }

    public void cancel(String id) {
        Job job = jobs.get(id);
        if (job == null) {
            throw new IllegalArgumentException("解析任务不存在");
        }
        // Finished jobs keep their result, so calling cancel again or after completion does
        // nothing.
        if (job.status == Status.SUCCESS || job.status == Status.FAIL || job.status == Status.CANCELLED) {
            return;
        }
        job.cancelled.set(true);
        Future<?> f = job.future;
        if (f != null) {
            // cancel(true) interrupts a running worker, and run's catch treats that interrupt as a
            // cancellation rather than a failure.
            f.cancel(true);
        }
        job.status = Status.CANCELLED;
        job.message = "已取消";
        job.finishTime = new Date();
    }

    public WebParseJobVO retry(String id) {
        Job job = jobs.get(id);
        if (job == null) {
            throw new IllegalArgumentException("解析任务不存在");
        }
        // Works in any status and adds a second job with a new id. The original job stays in the
        // history.
        return enqueue(copyParam(job.param));
    }

    /**
     * 等这些任务都结束（成功、失败或取消）
     */
    void awaitAll(List<WebParseJobVO> list) {
        // Blocks until every listed job's future completes. Jobs already trimmed or cleared are
        // skipped.
        for (WebParseJobVO vo : list) {
            Job job = jobs.get(vo.getId());
            if (job != null) {
                try {
                    job.future.get();
                } catch (Exception ignore) {
                    // 失败或取消也算结束
                }
            }
        }
    }

    public void clearFinished() {
        Iterator<String> it = order.iterator();
        while (it.hasNext()) {
            String id = it.next();
            Job job = jobs.get(id);
            if (job == null) {
                continue;
            }
            // Drops SUCCESS, FAIL and CANCELLED jobs. The deque's weakly consistent iterator
            // allows removal while enqueue adds at the head.
            if (job.status != Status.QUEUED && job.status != Status.PARSING) {
                jobs.remove(id);
                it.remove();
            }
        }
    }

    private void run(Job job) {
        // The job was cancelled before a worker picked it up. cancel already set its status and
        // finish time.
        if (job.cancelled.get()) {
            return;
        }
        job.status = Status.PARSING;
        job.message = "解析中";
        job.startTime = new Date();
        try {
            // Writes to the stored param, so a later retry copy carries silent=true as well.
            job.param.setSilent(true);
            MainWindow.getInstance().parseUrl(job.param);
            // parseUrl may return normally even when cancel ran meanwhile; the flag decides the
            // outcome.
            if (job.cancelled.get()) {
                job.status = Status.CANCELLED;
                job.message = "已取消";
                return;
            }
            job.status = Status.SUCCESS;
            job.message = "解析完成，已加入下载列表";
        } catch (Exception e) {
            if (job.cancelled.get() || Thread.currentThread().isInterrupted()) {
                job.status = Status.CANCELLED;
                job.message = "已取消";
            } else {
                job.status = Status.FAIL;
                job.message = resolveMessage(e);
                log.warn("web parse job fail: {}", job.url, e);
            }
        } finally {
            // Runs on success, failure and the post-parse cancel path, but not on the early return
            // at the top.
            job.finishTime = new Date();
        }
    }

    // 超出上限时从最旧的任务开始移除，遇到仍在排队或解析中的任务则停止
    private void trim() {
        while (order.size() > MAX_JOBS) {
            // Removes from the oldest end. An active job is put back at the tail, and the loop
            // stops so newer finished jobs are kept.
            String oldest = order.pollLast();
            if (oldest == null) {
                break;
            }
            Job oldestJob = jobs.get(oldest);
            if (oldestJob != null && (oldestJob.status == Status.QUEUED || oldestJob.status == Status.PARSING)) {
                order.addLast(oldest);
                break;
            }
            jobs.remove(oldest);
        }
    }

    /**
     * Builds a fresh object so the new job's setSilent never touches the old job's param.
     */
    private static UrlParseParam copyParam(UrlParseParam src) {
        return new UrlParseParam()
                .setUrl(src.getUrl())
                .setNewTitle(src.getNewTitle())
                .setType(src.getType())
                .setLanguage(src.getLanguage())
                .setCookie(src.getCookie())
                .setDestDir(src.getDestDir())
                .setYtdlpParam(src.getYtdlpParam())
                .setAuthor(src.getAuthor())
                .setSelectQuality(src.isSelectQuality())
                .setDownloadYoutubeVR(src.isDownloadYoutubeVR())
                .setMustFileMerge(src.isMustFileMerge())
                .setBilibiliUseNotEncrytLink(src.isBilibiliUseNotEncrytLink())
                .setNotUseCookie(src.isNotUseCookie())
                .setUseFFmpeg(src.isUseFFmpeg())
                .setSilent(src.isSilent())
                .setBatch(src.isBatch());
    }

    private static String resolveMessage(Throwable e) {
        Throwable root = e;
        // Walks to the deepest cause and stops if a throwable names itself as its own cause. For
        // example, a RuntimeException wrapping a NeedCookieException with a blank message yields
        // "需要 Cookie".
        while (root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        if (root instanceof HostNotSupportException) {
            return "该网站暂不支持";
        }
        if (root instanceof NeedCookieException) {
            return StrUtil.blankToDefault(root.getMessage(), "需要 Cookie");
        }
        String msg = root.getMessage();
        // A root message of exactly "403" maps to "没有权限". A null or blank message falls back to
        // the class name, such as "NullPointerException".
        if (StrUtil.equals(msg, "403")) {
            return "没有权限";
        }
        return StrUtil.isBlank(msg) ? root.getClass().getSimpleName() : msg;
    }

    private static WebParseJobVO toVo(Job job) {
        // Takes a snapshot: status becomes both the enum name and its display text, and unset
        // times become empty strings.
        return new WebParseJobVO()
                .setId(job.id)
                .setUrl(job.url)
                .setNewTitle(job.newTitle)
                .setType(job.type)
                .setLanguage(job.language)
                .setStatus(job.status.name())
                .setStatusText(job.status.text)
                .setMessage(job.message)
                .setCreateTime(format(job.createTime))
                .setStartTime(format(job.startTime))
                .setFinishTime(format(job.finishTime));
    }

    private static String format(Date date) {
        return date == null ? "" : DateUtil.formatDateTime(date);
    }

    private enum Status {
        QUEUED("排队中"),
        PARSING("解析中"),
        SUCCESS("成功"),
        FAIL("失败"),
        CANCELLED("已取消");

        final String text;

        Status(String text) {
            this.text = text;
        }
    }

    private static class Job {
        private String id;
        private UrlParseParam param;
        private String url;
        private String newTitle;
        private String type;
        private String language;
        /**
         * Volatile because the worker writes these fields while list and cancel read them from
         * other threads.
         */
        private volatile Status status;
        private volatile String message;
        private Date createTime;
        private volatile Date startTime;
        private volatile Date finishTime;
        private volatile Future<?> future;
        /**
         * Set by cancel and read by run before and after parsing, so cancellation works even
         * before the future is assigned.
         */
        private final AtomicBoolean cancelled = new AtomicBoolean(false);
    }
}
