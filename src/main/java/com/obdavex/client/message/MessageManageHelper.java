/*
 * Rebuilds the list of active push channels from the saved notification settings and fans each
 * notification out to every channel on background threads. updateMessageInfo has to run before
 * anything is sent, because the list starts empty and the notify methods return false while it is
 * empty. The download and batch notifications each apply their own switches first. Both then go
 * through sendAll, which also checks the master notification switch. The channel list is an
 * immutable snapshot that is replaced as a whole, so a send already iterating the old list is not
 * affected by a reload.
 */
package com.obdavex.client.message;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.StrUtil;
import com.obdavex.client.enums.MessageTypeEnum;
import com.obdavex.client.message.impl.BarkMessageSenderImpl;
import com.obdavex.client.message.impl.DingtalkMessageSenderImpl;
import com.obdavex.client.message.impl.FeishuMessageSenderImpl;
import com.obdavex.client.message.impl.QiweiMessageSenderImpl;
import com.obdavex.client.message.impl.ServerJiangMessageSenderImpl;
import com.obdavex.client.message.impl.TelegramMessageSenderImpl;
import com.obdavex.client.message.impl.XizhiMessageSenderImpl;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MessageItem;
import com.obdavex.client.util.ConfigUtil;
import lombok.extern.slf4j.Slf4j;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * 消息推送管理：按通知设置生成当前生效的推送渠道，下载完成 / 批量解析完成时在开关和大小限制内推送
 */
@Slf4j
public class MessageManageHelper {

    /**
     * The lower-cased extension decides which per-type switch applies. Any extension not listed
     * here, including a missing one, is treated as video.
     */
    private static final Set<String> AUDIO_EXT = Set.of("mp3", "m4a", "aac", "flac", "wav", "ogg", "opus", "wma", "ape");
    private static final Set<String> IMAGE_EXT = Set.of("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "avif");

    /** 当前生效的推送渠道（只替换整个列表，不在原列表上修改） */
    private static volatile List<MessageSender> senders = List.of();

    private MessageManageHelper() {
    }

    /**
     * 把 ConfigUtil 中的通知设置（各渠道 key/webhook）载入为生效的推送渠道；启动时和保存通知设置后调用
     */
    public static void updateMessageInfo() {
        ConfigUtil config = ConfigUtil.getInstance();
        // Channels are added in a fixed order, and only those with a non-blank key or webhook are
        // included. The DingTalk and Feishu secrets are optional and are passed through even when
        // blank.
        List<MessageSender> list = new ArrayList<>();
        if (StrUtil.isNotBlank(config.getXizhiKey())) {
            list.add(new XizhiMessageSenderImpl(config.getXizhiKey()));
        }
        if (StrUtil.isNotBlank(config.getServerJiangKey())) {
            list.add(new ServerJiangMessageSenderImpl(config.getServerJiangKey()));
        }
        if (StrUtil.isNotBlank(config.getQiweiKey())) {
            list.add(new QiweiMessageSenderImpl(config.getQiweiKey()));
        }
        if (StrUtil.isNotBlank(config.getBarkKey())) {
            list.add(new BarkMessageSenderImpl(config.getBarkKey()));
        }
        if (StrUtil.isNotBlank(config.getDingdingWebhook())) {
            list.add(new DingtalkMessageSenderImpl(config.getDingdingWebhook(), config.getDingdingSecret()));
        }
        if (StrUtil.isNotBlank(config.getFeishuWebhook())) {
            list.add(new FeishuMessageSenderImpl(config.getFeishuWebhook(), config.getFeishuSecret()));
        }
        // Telegram needs both a token and a chat id; if either is blank, the channel is left out.
        if (StrUtil.isNotBlank(config.getTelegramToken()) && StrUtil.isNotBlank(config.getTelegramChatId())) {
            list.add(new TelegramMessageSenderImpl(config.getTelegramToken(), config.getTelegramChatId()));
        }
        // Publishing an immutable copy through the volatile field lets other threads see the whole
        // new list at once, never a half-built one.
        senders = List.copyOf(list);
        log.info("消息推送渠道已更新，共 {} 个", list.size());
    }

    /**
     * 下载完成时调用：按文件类型（视频/音频/图片）开关和大小限制（MB，0 为不限，小于限制的不推送）决定是否推送，
     * 推送在后台线程进行
     *
     * @return 是否发出了推送
     */
    public static boolean notifyDownloadFinish(DownloaderItem item) {
        if (item == null || senders.isEmpty()) {
            return false;
        }
        ConfigUtil config = ConfigUtil.getInstance();
        File file = item.getFile();
        // Lower-casing means a file named CLIP.MP3 still counts as audio. A null file gives an
        // empty extension and so falls to the video switch.
        String ext = file == null ? "" : StrUtil.nullToEmpty(FileUtil.extName(file)).toLowerCase();
        boolean typeOn = AUDIO_EXT.contains(ext) ? config.isAudioNotify()
                : IMAGE_EXT.contains(ext) ? config.isImageNotify()
                : config.isVideoNotify();
        if (!typeOn) {
            return false;
        }
        long limitMb = config.getNotifyLimitSizeMB();
        long size = file != null && file.isFile() ? file.length() : 0L;
        // Example: a limit of 100 MB is 104,857,600 bytes, so a 50 MB file is skipped. A missing
        // or non-regular file counts as size 0 and is skipped whenever any limit is set.
        if (limitMb > 0 && size < limitMb * 1024L * 1024L) {
            return false;
        }
        // The body is the title, followed by the absolute path and a readable size on separate
        // lines; each of these is omitted when the file is absent or has size 0.
        String content = StrUtil.nullToEmpty(item.getTitle())
                + (file == null ? "" : "\n" + file.getAbsolutePath())
                + (size > 0 ? "\n" + FileUtil.readableFileSize(size) : "");
        // A true result only means the message was handed to the channels, not that any service
        // accepted it.
        return sendAll("下载完成", content);
    }

    /**
     * 批量解析完成时调用
     *
     * @param task true 为批量任务解析（受“批量任务解析完成通知”开关控制），false 为批量链接解析（受“批量解析完成通知”开关控制）
     * @return 是否发出了推送
     */
    public static boolean notifyBatchExtractFinish(boolean task, String content) {
        ConfigUtil config = ConfigUtil.getInstance();
        // The task flag picks which of the two batch switches is consulted and which title is
        // used.
        if (!(task ? config.isBatchTaskExtractFinishNotify() : config.isBatchExtractFinishNotify())) {
            return false;
        }
        return sendAll(task ? "批量任务解析完成" : "批量解析完成", content);
    }

    private static boolean sendAll(String title, String content) {
        // Reading the volatile field once keeps the emptiness check and the loop on the same list,
        // even if the settings are reloaded meanwhile.
        List<MessageSender> current = senders;
        // 总开关“开启消息通知”关闭时一律不推送
        if (current.isEmpty() || !ConfigUtil.getInstance().isMessageNotify()) {
            return false;
        }
        MessageItem messageItem = new MessageItem()
                .setTitle(title)
                .setContent(StrUtil.nullToEmpty(content))
                .setCreateTime(new Date())
                .setType(MessageTypeEnum.download);
        // Each channel gets its own task on Hutool's shared executor, so a slow or failing service
        // does not delay the others. The send results are not collected.
        for (MessageSender sender : current) {
            ThreadUtil.execute(() -> sender.send(messageItem));
        }
        return true;
    }
}
