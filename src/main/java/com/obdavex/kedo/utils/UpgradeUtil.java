/*
 * Checks for a newer release by fetching a JSON version summary and comparing its versionIndex
 * with the built-in APP_VERSION_INDEX. fetchVersionSummary tries each update base URL in turn and
 * returns the first parsed answer. A newer index shows a yes/no dialog that can open a download
 * page; otherwise a dialog appears only for manual checks.
 */
package com.obdavex.kedo.utils;

import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.StrUtil;
import cn.hutool.http.HttpRequest;
import cn.hutool.http.HttpResponse;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.UiConsts;

import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.JOptionPane;

import lombok.extern.slf4j.Slf4j;

/**
 * 检查更新：从更新服务器读版本信息 {更新地址}/version_summary.json，与本程序的 APP_VERSION_INDEX 比较后告诉用户。
 * <p>
 * 版本信息：{"versionIndex":"102","version":"v2.2.8","description":"更新内容","downloadUrl":"下载页面（可省略）"}。
 * 更新地址是设置里的 updateBaseUrl（可指向本机），留空时依次试 UiConsts.updateClientList。
 */
@Slf4j
public class UpgradeUtil {

    /**
     * The locale is picked once, at class load, by indexing LocaleEnum with the configured
     * language number, so a later language change does not reach these texts.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    private static final int TIMEOUT_MS = 8000;

    /**
     * @param auto true 为自动检查：已是最新版本时不提示
     * @throws IOException 所有更新地址都连不上、或答复不是版本信息时
     */
    public static void checkUpdate(boolean auto) throws IOException {
        JSONObject summary = fetchVersionSummary();
        // A missing or non-numeric versionIndex converts to -1 and is rejected below, so the
        // comparison only sees a real index.
        int latestIndex = Convert.toInt(summary.getStr("versionIndex"), -1);
        if (latestIndex < 0) {
            throw new IOException("version file has no versionIndex");
        }
        String latestVersion = StrUtil.blankToDefault(summary.getStr("version"), String.valueOf(latestIndex));
        // Compared as integers, not version labels: a remote index of 102 beats a local 101
        // whatever the version strings say.
        if (latestIndex > Integer.parseInt(UiConsts.APP_VERSION_INDEX)) {
            String message = res.getString("upgradeNewVersion")
                    .formatted(latestVersion, UiConsts.APP_VERSION, StrUtil.nullToEmpty(summary.getStr("description")));
            int choice = JOptionPane.showConfirmDialog(App.mainFrame, message, res.getString("checkUpdate"), JOptionPane.YES_NO_OPTION);
            if (choice == JOptionPane.YES_OPTION) {
                // A blank downloadUrl falls back to the download page of the selected backend
                // client.
                BrowserUtil.openBrowser(StrUtil.blankToDefault(summary.getStr("downloadUrl"), downloadPage()));
            }
        } else if (!auto) {
            JOptionPane.showMessageDialog(App.mainFrame, res.getString("upgradeLatest").formatted(UiConsts.APP_VERSION),
                    res.getString("checkUpdate"), JOptionPane.INFORMATION_MESSAGE);
        }
    }

    private static JSONObject fetchVersionSummary() throws IOException {
        String configured = App.config.getUpdateBaseUrl();
        // A configured base URL is used alone, so a failing custom server never falls back to the
        // built-in list.
        List<String> bases = StrUtil.isNotBlank(configured) ? List.of(configured.trim()) : UiConsts.updateClientList;
        IOException last = null;
        for (String base : bases) {
            // The trailing slash is removed so joining the path does not produce a double slash.
            String url = StrUtil.removeSuffix(base, "/") + UiConsts.CHECK_VERSION_URL;
            try (HttpResponse response = HttpRequest.get(url).timeout(TIMEOUT_MS).execute()) {
                if (!response.isOk()) {
                    throw new IOException("HTTP " + response.getStatus() + " " + url);
                }
                return JSONUtil.parseObj(response.body());
            } catch (IOException e) {
                last = e;
            } catch (RuntimeException e) {
                // hutool 把连接失败包成 IORuntimeException，答复不是 JSON 时是 JSONException
                last = new IOException(url + ": " + e.getMessage(), e);
            }
            log.warn("check update fail: {}", last.getMessage());
        }
        // last is null only when the list is empty; otherwise the error from the final URL tried
        // is thrown.
        throw last == null ? new IOException("no update url") : last;
    }

    private static String downloadPage() {
        List<String> clientList = UiConsts.clientList;
        // The stored selection is clamped into the list; e.g. a stored 5 with three clients uses
        // index 2, and -1 uses index 0.
        int index = Math.max(0, Math.min(clientList.size() - 1, App.config.getVisitBackendUrlSelect()));
        return clientList.get(index) + UiConsts.DOWNLOAD_PAGE;
    }
}
