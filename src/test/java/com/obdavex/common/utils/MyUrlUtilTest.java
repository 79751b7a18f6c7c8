/*
 * Tests that extractUrl pulls the link out of share text, giving an empty string when there is
 * none. Also tests that transToSrcUrl resolves relative, root-relative and protocol-relative paths
 * against a page URL.
 */
package com.obdavex.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MyUrlUtilTest {

    @Test
    void shareTextGivesItsLinkAndRelativeLinksBecomeAbsolute() {
        assertEquals("https://v.example.com/AbC12/",
                MyUrlUtil.extractUrl("7.94 复制打开看看，https://v.example.com/AbC12/ 这个视频太好看了"));
        // The link ends before the full-width comma.
        assertEquals("https://www.example.com/v?id=3", MyUrlUtil.extractUrl("【标题】https://www.example.com/v?id=3，快来看"));
        assertEquals("", MyUrlUtil.extractUrl("没有链接"));

        String page = "https://www.example.com/a/b/page.html";
        assertEquals("https://www.example.com/a/b/img/1.png", MyUrlUtil.transToSrcUrl(page, "img/1.png"));
        assertEquals("https://www.example.com/root.js", MyUrlUtil.transToSrcUrl(page, "/root.js"));
        assertEquals("https://cdn.example.com/x.css", MyUrlUtil.transToSrcUrl(page, "//cdn.example.com/x.css"));
    }
}
