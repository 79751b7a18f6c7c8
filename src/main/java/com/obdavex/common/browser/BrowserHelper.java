/*
 * Static factory that wraps a fresh browser, whose data directory is the configured browser path,
 * in a BrowserInstance; it also holds a process-wide key supplier set through
 * setLicenseKeyProvider.
 */
package com.obdavex.common.browser;

import com.obdavex.client.util.ConfigUtil;
import com.teamdev.jxbrowser.browser.Browser;

import java.io.IOException;
import java.nio.file.Path;
import java.util.function.Supplier;

/**
 * 内置浏览器的入口：每次调用创建一个独立的浏览器实例
 */
public class BrowserHelper {

    /** 浏览器密钥的来源（进程内共享，按需读取） */
    private static volatile Supplier<String> licenseKeyProvider;

    private BrowserHelper() {
    }

    public static void setLicenseKeyProvider(Supplier<String> provider) {
        licenseKeyProvider = provider;
    }

    /**
     * 新建一个浏览器实例，数据目录为 ConfigUtil.getBrowserPath()
     *
     * @param key 调用方取得的浏览器密钥；这里不检查也不生成密钥
     */
    public static BrowserInstance getBrowserInstance(String key) throws IOException {
        // Each call creates a separate Browser on the same data directory path; the returned
        // instance's close releases it.
        return new BrowserInstance(new Browser(Path.of(ConfigUtil.getInstance().getBrowserPath())));
    }
}
