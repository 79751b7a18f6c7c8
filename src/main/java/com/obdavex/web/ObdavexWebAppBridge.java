/*
 * Contract between the web routes and the desktop application: ObdavexWebService maps each JSON
 * route onto one of these methods and sends the return value back as the data field, or a void
 * method's success as null data. Download items are addressed by Integer ids, while parse jobs and
 * user-page sessions use String ids taken from one path segment. Any exception other than
 * IllegalArgumentException reaches the page as a 500 carrying the root cause's message.
 */
package com.obdavex.web;

import com.obdavex.web.model.WebAccountVO;
import com.obdavex.web.model.WebCookieItemVO;
import com.obdavex.web.model.WebDownloadItemVO;
import com.obdavex.web.model.WebMonitorHistoryVO;
import com.obdavex.web.model.WebMonitorSettingsVO;
import com.obdavex.web.model.WebNotifySettingsVO;
import com.obdavex.web.model.WebParseJobVO;
import com.obdavex.web.model.WebParseRequestVO;
import com.obdavex.web.model.WebSharedSettingsVO;
import com.obdavex.web.model.WebStatusVO;
import com.obdavex.web.model.WebUserPageBrowserInputVO;
import com.obdavex.web.model.WebUserPageDownloadRequestVO;
import com.obdavex.web.model.WebUserPageExtractRequestVO;
import com.obdavex.web.model.WebUserPageHistoryVO;
import com.obdavex.web.model.WebUserPageSessionVO;

import java.util.Collection;
import java.util.List;

/**
 * Web 下载器与桌面程序之间的桥：ObdavexWebService 的每个 JSON 路由调用其中一个方法。
 * 面向用户的失败以 IllegalArgumentException 抛出（路由返回 400）。方法在服务器的工作线程上被调用。
 */
public interface ObdavexWebAppBridge {

    List<WebDownloadItemVO> listDownloads();
    /**
     * Three overloads: the single URL and the URL list return nothing, while the request-form
     * variant returns the parse jobs it created so the page can list them.
     */
    void parseAndDownload(String url);
    void parseAndDownload(Collection<String> urls);
    List<WebParseJobVO> parseAndDownload(WebParseRequestVO request, Collection<String> urls);
    List<WebParseJobVO> listParseJobs();
    void cancelParseJob(String id);
    void retryParseJob(String id);
    void clearParseJobs();
    void pause(Integer id);
    void cancel(Integer id);
    void retry(Integer id);
    void delete(Integer id);
    void retryExtract(Integer id);
    void openFile(Integer id);
    void pauseAll();
    void cancelAll();
    void retryAll();
    void clearFinished();
    void clearFailed();
    void clearAllExceptDownloading();
    void openSaveDir();
    void openTempDir();
    WebSharedSettingsVO getSharedSettings();
    void updateSharedSettings(WebSharedSettingsVO settings);
    WebNotifySettingsVO getNotifySettings();
    void updateNotifySettings(WebNotifySettingsVO settings);
    /**
     * settings is null when the test request arrives with an empty body; channel comes from the
     * query string and may be null too. The returned flag becomes the response data.
     */
    boolean testNotify(String channel, WebNotifySettingsVO settings);
    List<WebCookieItemVO> listCookies();
    void saveCookie(String host, String content);
    void deleteCookie(String host);
    void clearAllCookies();
    WebMonitorSettingsVO getMonitorSettings();
    void updateMonitorSettings(WebMonitorSettingsVO settings);
    List<WebMonitorHistoryVO> listMonitorHistory();
    void clearMonitorHistory();
    WebStatusVO getWebSettings();
    void updateWebSettings(WebStatusVO settings);
    void startWebServer();
    void stopWebServer();
    WebAccountVO getAccount();
    /**
     * Checked exceptions from the account methods are reported to the page as 500 errors, not 400.
     */
    void loginAccount(String username, String password) throws Exception;
    void logoutAccount() throws Exception;
    void sendAccountVerCode(String username) throws Exception;
    void changeAccountPassword(String username, String newPassword, String verCode) throws Exception;
    WebUserPageSessionVO startUserPageExtract(WebUserPageExtractRequestVO request);
    WebUserPageSessionVO currentUserPageSession();
    WebUserPageSessionVO getUserPageSession(String id);
    void loadMoreUserPage(String id);
    void stopUserPageLoadMore(String id);
    void resetUserPageExtract(String id);
    List<WebParseJobVO> downloadUserPageItems(String id, WebUserPageDownloadRequestVO request);
    List<WebUserPageHistoryVO> listUserPageHistory();
    /**
     * History entries are addressed by their page URL, both for remark edits and for deletion.
     */
    void updateUserPageHistoryRemark(String url, String remark);
    void deleteUserPageHistory(String url);
    void clearUserPageHistory();
    void openUserPageBrowser(String id);
    void closeUserPageBrowser(String id);
    void collapseUserPageBrowser(String id, boolean collapsed);
    void autoUserPageBrowser(String id, boolean auto);
    void refreshUserPageBrowser(String id);
    /**
     * Returns JPEG bytes; the service turns a null or empty result into a 204 response with no
     * body.
     */
    byte[] snapshotUserPageBrowser(String id);
    void inputUserPageBrowser(String id, WebUserPageBrowserInputVO input);
}
