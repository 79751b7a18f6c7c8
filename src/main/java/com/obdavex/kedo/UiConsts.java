/*
 * Holds UI constants fixed at class load: the localized application name from the "client"
 * resource bundle, version strings, two lists of base addresses, logo images in several sizes, the
 * table row height and relative path strings. The static initializer reads App.config, so the
 * config has to be loaded before UiConsts is first used.
 */
package com.obdavex.kedo;

import com.obdavex.client.enums.LocaleEnum;

import java.awt.Image;
import java.awt.Toolkit;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

/**
 * 界面上用到的一些常量
 **/
public class UiConsts {
    /**
     * The saved language setting is an index into LocaleEnum.values(), so reordering the enum
     * constants changes which locale it selects. The bundle is resolved once, so APP_NAME keeps
     * the language of the first use until restart.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());
    public static final String APP_NAME = res.getString("downloaderName");
    public static final String APP_VERSION = "v2.2.7";
    public static final String APP_VERSION_INDEX = "101";
    public static final String APP_EN_NAME = "kedou";
    /**
     * The path constants further down begin with "/" or "?", so they are relative strings rather
     * than full addresses.
     */
    public static final List<String> clientList = Arrays.asList("https://www.mirror-a.example","https://www.mirror-b.example", "https://www.mirror-c.example");
    public static final List<String> updateClientList = Arrays.asList("https://client.mirror-b.example/update", "https://client.mirror-c.example/update","https://client.mirror-a.example/update");
    public static final int TABLE_ROW_HEIGHT = 36;
    /**
     * Toolkit.getImage returns at once and loads pixels lazily. Constant names give target sizes,
     * and several reuse a nearby file, such as 32x32@2x for both 96 and 64; the tray icon uses
     * IMAGE_LOGO_64 with auto-sizing.
     */
    public static final Image IMAGE_LOGO_1024 = Toolkit.getDefaultToolkit().getImage(UiConsts.class.getResource("/icon/logo/512x512@2x.png"));
    public static final Image IMAGE_LOGO_512 = Toolkit.getDefaultToolkit().getImage(UiConsts.class.getResource("/icon/logo/512x512.png"));
    public static final Image IMAGE_LOGO_256 = Toolkit.getDefaultToolkit().getImage(UiConsts.class.getResource("/icon/logo/256x256.png"));
    public static final Image IMAGE_LOGO_128 = Toolkit.getDefaultToolkit().getImage(UiConsts.class.getResource("/icon/logo/128x128.png"));
    public static final Image IMAGE_LOGO_96 = Toolkit.getDefaultToolkit().getImage(UiConsts.class.getResource("/icon/logo/32x32@2x.png"));
    public static final Image IMAGE_LOGO_64 = Toolkit.getDefaultToolkit().getImage(UiConsts.class.getResource("/icon/logo/32x32@2x.png"));
    public static final Image IMAGE_LOGO_32 = Toolkit.getDefaultToolkit().getImage(UiConsts.class.getResource("/icon/logo/32x32.png"));
    public static final Image IMAGE_LOGO_24 = Toolkit.getDefaultToolkit().getImage(UiConsts.class.getResource("/icon/logo/32x32.png"));
    public static final Image IMAGE_LOGO_16 = Toolkit.getDefaultToolkit().getImage(UiConsts.class.getResource("/icon/logo/16x16.png"));

    public static final String CHECK_VERSION_URL = "/version_summary.json";
    public static final String DOWNLOAD_LINK_INFO_URL = "/download_link.json";

    public static final String DOWNLOAD_PAGE = "/downloader";
    public static final String MESSAGE_PAGE = "/message";

    public static final String GET_COOKIE = "/article/getCookie/";
    public static final String REDIRECT_REGISTER = "?sign=0";
    public static final String TUTORIAL_PAGE = "/article/pc-client-tutorial/";
    public static final String HOST_LIST_PAGE = "/?website=1";

    /**
     * Unlike the other constants, this field is not final, so any code can reassign it at runtime.
     */
    public static String SEPARATE_FLAG = "->";

}
