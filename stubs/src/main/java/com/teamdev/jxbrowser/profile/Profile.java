// Stand-in for JxBrowser's com.teamdev.jxbrowser.profile.Profile (embedded Chromium SDK, not available here).
// Each browser here has its own HtmlUnit WebClient, so its cookie store and network are its own.
package com.teamdev.jxbrowser.profile;

import com.teamdev.jxbrowser.cookie.CookieStore;
import com.teamdev.jxbrowser.net.Network;
import org.htmlunit.WebClient;

/**
 * 浏览器的 Cookie 存储与网络
 */
public final class Profile {

    private final CookieStore cookieStore;
    private final Network network;

    public Profile(WebClient client) {
        cookieStore = new CookieStore(client);
        network = new Network(client);
    }

    public CookieStore cookieStore() {
        return cookieStore;
    }

    public Network network() {
        return network;
    }
}
