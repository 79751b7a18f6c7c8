/*
 * Wraps one browser extraction request together with its creation time and a completion future.
 * The job is finished by calling complete, fail or cancel, and anyone holding the future sees that
 * outcome.
 */
package com.obdavex.kedo.browser;

import com.obdavex.client.model.UrlParseParam;

import java.util.concurrent.CompletableFuture;

/**
 * 一个浏览器解析任务，创建时刻已记录，完成由 future 通知。
 */
public class BrowserExtractJob {

    private final UrlParseParam urlParseParam;
    private final CompletableFuture<Void> future = new CompletableFuture<>();
    private final long createdAt = System.currentTimeMillis();

    public BrowserExtractJob(UrlParseParam urlParseParam) {
        this.urlParseParam = urlParseParam;
    }

    public boolean isDone() {
        return future.isDone();
    }

    public void complete() {
        future.complete(null);
    }

    public void fail(Throwable error) {
        // A null error is replaced by a generic InterruptedException so the future still completes
        // exceptionally.
        if (error == null) {
            future.completeExceptionally(new InterruptedException("browser extract failed"));
            return;
        }
        future.completeExceptionally(error);
    }

    public void cancel() {
        // CompletableFuture ignores the interrupt flag. Cancelling completes the future with a
        // CancellationException, which the queue's cleanup treats like a failure.
        future.cancel(true);
    }

    public UrlParseParam getUrlParseParam() {
        return urlParseParam;
    }

    public CompletableFuture<Void> getFuture() {
        return future;
    }

    public long getCreatedAt() {
        return createdAt;
    }
}
