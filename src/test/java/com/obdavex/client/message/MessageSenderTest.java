/*
 * Tests the message senders against a local HttpServer that records each request's raw query and
 * body and answers with whatever JSON the test put in reply. One test checks the DingTalk sender's
 * URL signature and body. The other two check, through MessageManageHelper and the shared
 * ConfigUtil singleton, which download and batch events actually produce a request. The config
 * tests reset the singleton in finally, because its values outlive the test.
 */
package com.obdavex.client.message;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.crypto.digest.HMac;
import cn.hutool.crypto.digest.HmacAlgorithm;
import cn.hutool.http.HttpUtil;
import cn.hutool.json.JSONUtil;
import com.obdavex.client.enums.MessageTypeEnum;
import com.obdavex.client.message.impl.DingtalkMessageSenderImpl;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MessageItem;
import com.obdavex.client.util.ConfigUtil;
import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class MessageSenderTest {

    private HttpServer server;
    /**
     * Each request is queued as {raw query, body}. Tests poll with a timeout because the handler
     * runs on the server's thread. reply is volatile for the same reason: the test thread writes
     * it and the handler thread reads it.
     */
    private final BlockingQueue<String[]> received = new LinkedBlockingQueue<>();
    /** 服务端回的 JSON */
    private volatile String reply;

    @BeforeEach
    void start() throws Exception {
        // Port 0 takes a free ephemeral port, which url() reads back. Backlog 0 leaves the system
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A context on "/" catches every path. Each test sets reply before sending anything,
        // because the handler encodes it for every answer.
        server.createContext("/", ex -> {
            String body = IoUtil.read(ex.getRequestBody(), StandardCharsets.UTF_8);
            received.add(new String[]{ex.getRequestURI().getRawQuery(), body});
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        server.start();
    }

    @AfterEach
    void stop() {
        // Stopping at once after every test means each test gets a new server and port.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    void dingtalkSignsAndSendsToWebhook() throws Exception {
        // errcode 0 is the success answer the DingTalk sender must treat as a successful send.
        reply = "{\"errcode\":0,\"errmsg\":\"ok\"}";
        MessageItem item = new MessageItem().setTitle("标题").setContent("内容").setCreateTime(new Date()).setType(MessageTypeEnum.test);
        assertTrue(new DingtalkMessageSenderImpl(url("/robot/send?access_token=abc"), "SECxyz").send(item));

        String[] req = received.poll(5, TimeUnit.SECONDS);
        assertNotNull(req);
        // The '?' prefix makes decodeParamMap read the raw query as URL parameters. The token from
        // the webhook URL must survive alongside the added timestamp and sign.
        Map<String, String> q = HttpUtil.decodeParamMap("?" + req[0], StandardCharsets.UTF_8);
        assertEquals("abc", q.get("access_token"));
        // The expected signature is HmacSHA256, keyed with the secret, over timestamp + "\n" +
        // secret, Base64 encoded with the URL-safe flag off. It is compared with the decoded sign
        // parameter.
        String expected = new HMac(HmacAlgorithm.HmacSHA256, "SECxyz".getBytes(StandardCharsets.UTF_8))
                .digestBase64(q.get("timestamp") + "\nSECxyz", false);
        assertEquals(expected, q.get("sign"));
        // The text body carries the title and content joined by a newline.
        assertEquals("标题\n内容", JSONUtil.parseObj(req[1]).getByPath("text.content"));

        // 服务返回错误码时 send 为 false
        reply = "{\"errcode\":310000,\"errmsg\":\"sign not match\"}";
        // A nonzero errcode must turn send into false even though the HTTP status is 200.
        assertFalse(new DingtalkMessageSenderImpl(url("/robot/send?access_token=abc"), "SECxyz").send(item));
    }

    @Test
    void downloadFinishHonoursTypeSwitchAndSizeLimit(@TempDir Path dir) throws Exception {
        reply = "{\"errcode\":0,\"errmsg\":\"ok\"}";
        ConfigUtil config = ConfigUtil.getInstance();
        // The WeCom (qiwei) key is pointed at the local server, so a real push ends up in
        // received.
        config.setQiweiKey(url("/cgi-bin/webhook/send?key=k"));
        config.setMessageNotify(true);
        config.setVideoNotify(true);
        config.setAudioNotify(false);
        // A 1 MB limit with 10-byte files means the video is refused for its size until the limit
        // drops to 0.
        config.setNotifyLimitSizeMB(1);
        try {
            // Called after the settings are changed, and again in finally after they are reset, so
            // whatever the helper takes from the config matches each phase of the test.
            MessageManageHelper.updateMessageInfo();
            File audio = FileUtil.writeBytes(new byte[10], dir.resolve("a.mp3").toFile());
            File video = FileUtil.writeBytes(new byte[10], dir.resolve("v.mp4").toFile());
            DownloaderItem audioItem = new DownloaderItem();
            audioItem.setTitle("音频");
            audioItem.setFile(audio);
            DownloaderItem videoItem = new DownloaderItem();
            videoItem.setTitle("视频");
            videoItem.setFile(video);

            // The audio file is stopped by its type switch and the video by the size limit.
            // Neither call sends a request.
            assertFalse(MessageManageHelper.notifyDownloadFinish(audioItem), "音频开关关闭");
            assertFalse(MessageManageHelper.notifyDownloadFinish(videoItem), "小于大小限制");
            config.setNotifyLimitSizeMB(0);
            assertTrue(MessageManageHelper.notifyDownloadFinish(videoItem));

            // Only the third call sends. The empty poll after it confirms that nothing else
            // arrived.
            String[] req = received.poll(5, TimeUnit.SECONDS);
            assertNotNull(req);
            assertTrue(JSONUtil.parseObj(req[1]).getByPath("text.content", String.class).contains("视频"));
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            config.setQiweiKey("");
            config.setMessageNotify(false);
            MessageManageHelper.updateMessageInfo();
        }
    }

    /**
     * 总开关“开启消息通知”关闭时，下载完成和批量解析完成都不推送
     */
    @Test
    void messageNotifyOffSendsNothing() throws Exception {
        // The master messageNotify switch is off while batch-extract notification is on. Both
        // kinds of event must still send nothing.
        reply = "{\"errcode\":0,\"errmsg\":\"ok\"}";
        ConfigUtil config = ConfigUtil.getInstance();
        config.setQiweiKey(url("/cgi-bin/webhook/send?key=k"));
        config.setMessageNotify(false);
        config.setBatchExtractFinishNotify(true);
        try {
            MessageManageHelper.updateMessageInfo();
            DownloaderItem item = new DownloaderItem();
            item.setTitle("视频");
            assertFalse(MessageManageHelper.notifyDownloadFinish(item));
            assertFalse(MessageManageHelper.notifyBatchExtractFinish(false, "共 1 条"));
            assertNull(received.poll(300, TimeUnit.MILLISECONDS));
        } finally {
            config.setQiweiKey("");
            config.setBatchExtractFinishNotify(false);
            MessageManageHelper.updateMessageInfo();
        }
    }
}
