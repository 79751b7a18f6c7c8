/*
 * Holds all user settings in one lazily created singleton. The first getInstance call loads the
 * JSON file into a fresh object, tees System.err into the log file, and then publishes the object.
 * Lombok gives every field a getter and setter unless a field is marked otherwise. Plain setters
 * change only memory, and save writes the whole object, while the setters for the login token,
 * user info and last select path save at once. Derived getters carry PropIgnore so they stay out
 * of the JSON.
 */
package com.obdavex.client.util;

import cn.hutool.core.annotation.PropIgnore;
import cn.hutool.core.bean.BeanUtil;
import cn.hutool.core.bean.copier.CopyOptions;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.extern.slf4j.Slf4j;

import org.apache.commons.io.output.TeeOutputStream;

/**
 * 用户设置：一个设置一个字段，整个对象以 JSON 保存在 ~/.kedou/setting.json。
 * App.config 与 getInstance() 是同一个对象。
 */
@Slf4j
@Getter
@Setter
public class ConfigUtil {

    /**
     * volatile lets the double-checked getInstance publish a fully loaded object to other threads.
     */
    private static volatile ConfigUtil instance;

    /** 读取文件期间为 false，自动保存的 setter 此时不写文件 */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private transient boolean ready;

    // ===== 启动与界面 =====
    private Map<String, String> props = new HashMap<>();
    private String font = "Dialog";
    private int fontSize = 13;
    private String theme = "Flat Light";
    private boolean unifiedBackground = true;
    private int languageSelected = 0;

    // ===== 登录与免责声明 =====
    @Setter(AccessLevel.NONE)
    private String loginToken;
    @Setter(AccessLevel.NONE)
    private String userInfo;
    /**
     * agree has no Lombok accessors: getAgree reads it, and the public setAgree can only turn it
     * on.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private boolean agree;

    // ===== 路径 =====
    private String saveFilePath = home() + File.separator + "kedou";
    /**
     * Both path defaults are built from user.home when the object is constructed, and load creates
     * the folders if they are missing.
     */
    private String tempFileDir = kedouDir() + File.separator + "download-temp";
    @Setter(AccessLevel.NONE)
    private String lastSelectPath = home();

    // ===== 下载设置 =====
    private boolean autoCheckUpdate = true;
    /** 空表示使用 UiConsts.updateClientList；可指向本机的版本服务 */
    private String updateBaseUrl = "";
    private int downloadConcurrent = 2;
    private int downloadQuality = 0;
    private int downloadSpeedLimitSelected = 0;
    private int downloadMaxLimitTask = 2;
    private boolean audioOpen;
    private boolean defaultDownloadCover;
    private boolean defaultDownloadImg;
    private boolean defaultDownloadAudio;
    private boolean defaultDownloadText;
    private boolean defaultDownloadVideo = true;
    private boolean useNewFileNameSanitize = true;
    private boolean audioFirstDownload;
    private boolean allDownloadOneDir;
    private boolean batchUseSingleExtractTitle;
    private int extractTypeSelect = 0;
    private boolean browserExtractSuccessAutoClose = true;
    private boolean browserExtractAutoPop = true;
    private boolean tsMergeFailAutoFileMerge = true;
    private int visitBackendUrlSelect = 0;
    private boolean tencentLocalExtract;
    private boolean messageNotify;
    private String fileNameFormat = "";
    private String filePathFormat = "";
    private boolean openFileNameFormat;
    private boolean openFilePathFormat;
    private boolean autoRetryExtract;
    private String preferCodec = "";
    private boolean monitorStatusColorful = true;
    private boolean m3u8UseNM3u8DL;
    private boolean aiyoutenPreferUseNm3u8Dl;
    private boolean youtubePreferUseYtDlp;
    private boolean xiaohongshuUseNewParser;

    // ===== 消息通知 =====
    private String xizhiKey = "";
    /**
     * The Lombok setter is suppressed; outside code sets this value through setServerJiang.
     */
    @Setter(AccessLevel.NONE)
    private String serverJiangKey = "";
    private String qiweiKey = "";
    private String barkKey = "";
    private String dingdingWebhook = "";
    private String dingdingSecret = "";
    private String feishuWebhook = "";
    private String feishuSecret = "";
    private String telegramToken = "";
    private String telegramChatId = "";
    private boolean videoNotify = true;
    private boolean audioNotify;
    private boolean imageNotify;
    private int notifyLimitSizeMB = 0;
    private boolean batchExtractFinishNotify;
    private boolean batchTaskExtractFinishNotify;

    // ===== 视频列表监控回调 =====
    private boolean videoListMonitorServerEnabled;
    private String videoListMonitorServerHost = "127.0.0.1";
    private int videoListMonitorServerPort = 18889;
    private String videoListMonitorCallbackPath = "/api/monitor/video-list/callback";
    private String videoListMonitorCallbackSecret = "";
    private String videoListMonitorAuthHeader = "";
    private boolean videoListMonitorAutoDownload = true;

    // ===== 网页版下载器 =====
    private boolean webServerEnabled;
    private boolean webServerLanAccess;
    private String webServerHost = "127.0.0.1";
    private int webServerPort = 18890;
    private String webServerPasswordHash = "";

    private ConfigUtil() {
    }

    public static ConfigUtil getInstance() {
        if (instance == null) {
            synchronized (ConfigUtil.class) {
                if (instance == null) {
                    // The object is fully loaded and the log file attached before the assignment,
                    // so no thread sees a half-read instance, and attachLogFile runs only on this
                    // first call.
                    ConfigUtil config = load();
                    attachLogFile(config.getLogFilePath());
                    instance = config;
                }
            }
        }
        return instance;
    }

    /**
     * 从设置文件读出一个新对象；文件不存在或损坏时用默认值。保存与临时目录不存在时建好。
     */
    static ConfigUtil load() {
        ConfigUtil config = new ConfigUtil();
        File file = new File(config.getSettingFilePath());
        if (file.isFile()) {
            try {
                // ignoreError skips values that fail to convert, so one bad entry does not stop
                // the other settings from loading; a failure to read or parse the file at all
                // leaves the defaults.
                BeanUtil.copyProperties(JSONUtil.parseObj(FileUtil.readUtf8String(file)), config, CopyOptions.create().ignoreError());
            } catch (Exception e) {
                log.error("read setting file fail: {}", file, e);
            }
        }
        // The folders are created after copying, so a path from the file takes the place of the
        // default.
        FileUtil.mkdir(config.saveFilePath);
        FileUtil.mkdir(config.tempFileDir);
        // A "props": null in the file replaces the default map, so an empty map is put back;
        // getProps depends on props not being null.
        if (config.props == null) {
            config.props = new HashMap<>();
        }
        // Only from here on can save write; setters that call save while the file is being copied
        // return without touching it.
        config.ready = true;
        return config;
    }

    public synchronized void save() {
        // Calls made before load finishes write nothing, so a partly filled object never
        // overwrites the file.
        if (!ready) {
            return;
        }
        try {
            FileUtil.writeUtf8String(JSONUtil.toJsonPrettyStr(this), getSettingFilePath());
        } catch (Exception e) {
            log.error("save setting file fail", e);
        }
    }

    /**
     * slf4j-simple 默认写 System.err（每次写时取当前的 System.err），这里把它同时写进日志文件。
     */
    private static void attachLogFile(String logFilePath) {
        try {
            // touch creates the file and any missing parent folders; the stream appends, and the
            // PrintStream flushes automatically and encodes in UTF-8.
            File logFile = FileUtil.touch(logFilePath);
            // TeeOutputStream writes everything to both the previous System.err and the file, so
            // console output keeps working.
            System.setErr(new PrintStream(new TeeOutputStream(System.err, new FileOutputStream(logFile, true)), true, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // If opening fails, System.err is left as it was, and only a warning is logged.
            log.warn("open log file fail: {}", logFilePath, e);
        }
    }

    // ===== 派生值与特殊的 getter/setter =====

    public String getProps(String key) {
        // Missing keys, and keys mapped to null, both give an empty string.
        return StrUtil.nullToEmpty(props.get(key));
    }

    @PropIgnore
    public boolean isLogin() {
        // Logged in means a non-blank token, so setLoginToken(null) logs out.
        return StrUtil.isNotBlank(loginToken);
    }

    /** null 表示退出登录；自动保存 */
    public void setLoginToken(String loginToken) {
        this.loginToken = loginToken;
        save();
    }

    /** 登录用户 JSON：{"username","password"}；自动保存 */
    public void setUserInfo(String userInfo) {
        this.userInfo = userInfo;
        save();
    }

    public boolean getAgree() {
        return agree;
    }

    /** 同意免责声明 */
    public void setAgree() {
        // This setter does not call save, so the change reaches the file with the next save.
        this.agree = true;
    }

    /**
     * Being private, this setter cannot be used by outside callers to turn agreement off.
     */
    private void setAgree(boolean agree) {
        this.agree = agree;
    }

    public String getLastSelectPath() {
        // A blank stored value, including one read from the file, falls back to the home folder.
        return StrUtil.blankToDefault(lastSelectPath, home());
    }

    /** 文件选择器上次选中的路径；自动保存 */
    public void setLastSelectPath(String lastSelectPath) {
        this.lastSelectPath = lastSelectPath;
        save();
    }

    /** Server酱 key：setServerJiang 与 getServerJiangKey 是同一个值 */
    public void setServerJiang(String serverJiangKey) {
        this.serverJiangKey = serverJiangKey;
    }

    private void setServerJiangKey(String serverJiangKey) {
        this.serverJiangKey = serverJiangKey;
    }

    @PropIgnore
    public boolean isWebServerPasswordSet() {
        return StrUtil.isNotBlank(webServerPasswordHash);
    }

    public String buildVideoListMonitorCallbackUrl() {
        // A blank path falls back to the default, and a missing leading slash is added, so path
        // "hook" ends the URL as ":" plus the port plus "/hook".
        String path = StrUtil.blankToDefault(videoListMonitorCallbackPath, "/api/monitor/video-list/callback");
        return "http://" + videoListMonitorServerHost + ":" + videoListMonitorServerPort + StrUtil.addPrefixIfNot(path, "/");
    }

    /** 浏览器里打开的地址；监听所有网卡时用本机地址 */
    public String buildWebServerUrl() {
        String host = StrUtil.blankToDefault(webServerHost, "127.0.0.1");
        if ("0.0.0.0".equals(host)) {
            host = "127.0.0.1";
        }
        return "http://" + host + ":" + webServerPort + "/";
    }

    @PropIgnore
    public String getSettingFilePath() {
        // All file paths sit under the .kedou folder in user.home; PropIgnore keeps these derived
        // paths out of the saved JSON.
        return kedouDir() + File.separator + "setting.json";
    }

    @PropIgnore
    public String getLogFilePath() {
        return kedouDir() + File.separator + "logs" + File.separator + "kedou.log";
    }

    /** 内置浏览器的数据目录（清空缓存时整个删除） */
    @PropIgnore
    public String getBrowserPath() {
        return kedouDir() + File.separator + "browser";
    }

    private static String home() {
        return System.getProperty("user.home");
    }

    private static String kedouDir() {
        return home() + File.separator + ".kedou";
    }
}
