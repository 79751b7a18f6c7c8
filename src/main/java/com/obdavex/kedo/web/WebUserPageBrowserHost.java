/*
 * Hosts an embedded JxBrowser page inside a Swing window so that a remote front end can watch it
 * through JPEG snapshots and control it through forwarded mouse, keyboard and text input. open()
 * gets a browser instance, builds the frame, loads the list URL and then starts sniffing, which
 * feeds captured items to the Callback and the history store. An optional background loop scrolls
 * or pages the site until a maximum count or an idle limit is reached. close() stops that loop,
 * resets the network listener and disposes the window. Threads share state through volatile fields
 * and two flags: opened gates isOpen and the auto loop, and auto keeps a second loop from
 * starting.
 */
package com.obdavex.kedo.web;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.model.VideoListBrowserInstance;
import com.obdavex.common.browser.BrowserHelper;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.model.VideoListItem;
import com.obdavex.extractor.videolist.VideoListExtractorManager;
import com.obdavex.kedo.history.UserPageExtractHistoryStore;
import com.obdavex.kedo.utils.ComponentUtil;
import com.obdavex.web.model.WebUserPageBrowserInputVO;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.ui.Bitmap;
import com.teamdev.jxbrowser.ui.KeyCode;
import com.teamdev.jxbrowser.ui.KeyModifiers;
import com.teamdev.jxbrowser.ui.MouseButton;
import com.teamdev.jxbrowser.ui.MouseModifiers;
import com.teamdev.jxbrowser.ui.Point;
import com.teamdev.jxbrowser.ui.ScrollType;
import com.teamdev.jxbrowser.ui.event.KeyPressed;
import com.teamdev.jxbrowser.ui.event.KeyReleased;
import com.teamdev.jxbrowser.ui.event.KeyTyped;
import com.teamdev.jxbrowser.ui.event.MouseDragged;
import com.teamdev.jxbrowser.ui.event.MouseEntered;
import com.teamdev.jxbrowser.ui.event.MouseExited;
import com.teamdev.jxbrowser.ui.event.MouseMoved;
import com.teamdev.jxbrowser.ui.event.MousePressed;
import com.teamdev.jxbrowser.ui.event.MouseReleased;
import com.teamdev.jxbrowser.ui.event.MouseWheel;
import com.teamdev.jxbrowser.view.swing.BrowserView;
import com.teamdev.jxbrowser.view.swing.graphics.BitmapImage;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 后台网页：内置浏览器（jxbrowser Swing 窗口）+ 自动滚动抓取 + 截图与输入转发。
 * <p>
 * 截图由 {@link #snapshotJpeg()} 提供，远端输入由 {@link #handleInput} 转发给浏览器。
 */
public class WebUserPageBrowserHost {

    private static final Logger log = LoggerFactory.getLogger(WebUserPageBrowserHost.class);

    /**
     * Supplies the target list and receives results. videoList() is called again at each use
     * (open, sniff start, every auto turn, the final message) rather than being cached here.
     */
    public interface Callback {
        VideoList videoList();

        /**
         * The auto loop stops as soon as the list's item count is greater than or equal to this
         * value.
         */
        int maxCount();

        /**
         * Called with each batch that listSniff delivers, before the history store is updated and
         * the running count is reported.
         */
        void onItems(List<VideoListItem> items);

        /**
         * Receives status text for the user. It is called from the calling thread, the sniff
         * callback and the auto worker thread.
         */
        void onMessage(String message);
    }

    private final Callback callback;

    /**
     * Set in createFrame and not cleared by close(), because close() keeps the underlying browser
     * alive.
     */
    private volatile BrowserInstance browserInstance;

    /**
     * Non-null only after startSniff finds a browser extractor for the URL. While it is null,
     * refresh() falls back to a plain reload and bilibili auto turns do nothing.
     */
    private volatile VideoListBrowserInstance listInstance;

    /**
     * Volatile because it is read from request threads as well as the Swing event thread. close()
     * sets it to null before disposing the window.
     */
    private volatile JFrame frame;

    private volatile JPanel browserWrap;

    private volatile BrowserView browserView;

    /**
     * True only hides the window. The frame and browser are not disposed, so snapshots and input
     * keep working.
     */
    private volatile boolean collapsed;

    /**
     * True while an auto loop is running or about to run. startAuto's compare-and-set lets only
     * one loop start, and the loop exits when the flag turns false.
     */
    private final AtomicBoolean auto = new AtomicBoolean(false);

    /**
     * Set only after createFrame succeeds. It is cleared by close(), by a failed open and by the
     * window's windowClosed event.
     */
    private final AtomicBoolean opened = new AtomicBoolean(false);

    /**
     * Kept so that cancelAuto can interrupt the worker while it sleeps.
     */
    private volatile Future<?> autoFuture;

    /**
     * 窗口尺寸计算失败时使用的尺寸
     */
    private volatile Dimension expandedSize = new Dimension(920, 640);

    /** 最近一次成功捕获的画面（截屏为空或过小时返回） */
    private volatile byte[] lastJpeg = new byte[0];

    public WebUserPageBrowserHost(Callback callback) {
        this.callback = callback;
    }

    /**
     * All three checks are needed because the user can close the window directly. DISPOSE_ON_CLOSE
     * makes it non-displayable even before close() runs. The field is copied to a local so another
     * thread cannot null it between the checks.
     */
    public boolean isOpen() {
        JFrame current = frame;
        return opened.get() && current != null && current.isDisplayable();
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public boolean isAuto() {
        return auto.get();
    }

    /**
     * 当前页面 URL；浏览器未就绪时返回列表的 URL
     */
    public String currentUrl() {
        // Any failure yields an empty string, so callers never receive null.
        try {
            if (browserInstance == null || browserInstance.getBrowser() == null) {
                // Before a browser exists, this reports the URL that will be loaded.
                VideoList vl = callback.videoList();
                return vl == null ? "" : StrUtil.nullToEmpty(vl.getUrl());
            }
            return StrUtil.nullToEmpty(browserInstance.getBrowser().url());
        } catch (Exception e) {
            return "";
        }
    }

    public void open() {
        // Opening an already open window only brings it back to the front on the event thread. No
        // new browser instance is created.
        if (isOpen()) {
            SwingUtilities.invokeLater(this::showFrame);
            callback.onMessage("\u6d4f\u89c8\u5668\u7a97\u53e3\u5df2\u6253\u5f00\uff0c\u53ef\u5728\u684c\u9762\u7a97\u53e3\u4e2d\u767b\u5f55\u3001\u6eda\u52a8\u3001\u70b9\u51fb");
            return;
        }
        try {
            callback.onMessage("\u6b63\u5728\u542f\u52a8\u5185\u7f6e\u6d4f\u89c8\u5668\uff0c\u9996\u6b21\u6253\u5f00\u53ef\u80fd\u9700\u8981\u51e0\u79d2");
            // The key is passed unchanged to BrowserHelper and is not inspected here.
            String key = UserServiceClient.INSTANCE.huoquliulanqimiyao();
            BrowserInstance instance = BrowserHelper.getBrowserInstance(key);
            // createFrame runs on the calling thread. opened is set only after it returns, so an
            // exception leaves the host marked closed.
            createFrame(instance);
            opened.set(true);
            callback.onMessage("\u6d4f\u89c8\u5668\u5df2\u6253\u5f00\uff1a\u8bf7\u5728\u684c\u9762\u7a97\u53e3\u4e2d\u64cd\u4f5c\u9875\u9762\uff0c\u6293\u5230\u7684\u6761\u76ee\u4f1a\u540c\u6b65\u5230\u5217\u8868");
            // Sniffing starts only after opened is true. It runs independently of the auto-scroll
            // loop.
            startSniff();
        } catch (Exception e) {
            opened.set(false);
            // The failure is rethrown as an unchecked exception whose message carries the cause's
            // message, so callers do not need checked handling.
            throw new IllegalStateException("\u6253\u5f00\u5185\u7f6e\u6d4f\u89c8\u5668\u5931\u8d25\uff1a" + e.getMessage(), e);
        }
    }

    public void close() {
        // auto is cleared before the future is cancelled, so the loop condition is already false
        // if the interrupt lands outside the sleep.
        auto.set(false);
        cancelAuto();
        opened.set(false);
        try {
            if (listInstance != null) {
                // 只复位网络监听，不关闭底层浏览器实例
                listInstance.closeNetworkFilterOnly();
            }
        } catch (Exception e) {
            log.warn("close browser filter fail", e);
        }
        // The fields are nulled first so concurrent readers see the closed state at once. Disposal
        // then works on the captured reference.
        JFrame current = frame;
        frame = null;
        browserWrap = null;
        browserView = null;
        // Drops the cached frame so a later snapshot cannot return the last image from this
        // session.
        lastJpeg = new byte[0];
        if (current != null) {
            Runnable dispose = () -> {
                current.setVisible(false);
                current.dispose();
            };
            // invokeAndWait throws if called on the event thread itself, so the disposal runs
            // inline in that case.
            if (SwingUtilities.isEventDispatchThread()) {
                dispose.run();
            } else {
                try {
                    SwingUtilities.invokeAndWait(dispose);
                } catch (Exception e) {
                    // If waiting fails, for example through an interrupt, the disposal is still
                    // queued to run asynchronously.
                    SwingUtilities.invokeLater(dispose);
                }
            }
        }
    }

    /**
     * The flag changes immediately, while the window change is deferred to the event thread. frame
     * is re-read inside the task because close() may have nulled it in the meantime.
     */
    public void setCollapsed(boolean value) {
        this.collapsed = value;
        SwingUtilities.invokeLater(() -> {
            JFrame current = frame;
            if (current == null) {
                return;
            }
            if (value) {
                current.setVisible(false);
            } else {
                showFrame();
            }
        });
    }

    /**
     * Passing true does nothing if a loop is already running. Passing false only clears the flag,
     * and the loop exits at its next check after the current 2-second sleep.
     */
    public void setAuto(boolean value) {
        if (value) {
            startAuto();
        } else {
            auto.set(false);
            callback.onMessage("\u5df2\u505c\u6b62\u81ea\u52a8\u5316\u6eda\u52a8");
        }
    }

    /**
     * Prefers the list instance's own refresh. Without either instance this does nothing.
     */
    public void refresh() {
        if (listInstance != null) {
            listInstance.refresh();
        } else if (browserInstance != null) {
            browserInstance.getBrowser().navigation().reload();
        }
    }

    // ==================== 截图与输入转发 ====================

    /**
     * 当前浏览器画面编码为 JPEG；失败或画面过小时返回上一帧
     */
    public byte[] snapshotJpeg() {
        // The cached frame is replaced only by a successful, large enough encoding. Every failure
        // path returns the previous frame, or an empty array before any frame has been captured.
        try {
            if (browserInstance == null || browserInstance.getBrowser() == null) {
                return lastJpeg;
            }
            BufferedImage screenshot = BitmapImage.toToolkit(browserInstance.getBrowser().bitmap());
            // A bitmap narrower or shorter than 16 pixels is treated as not yet rendered.
            if (screenshot == null || screenshot.getWidth() < 16 || screenshot.getHeight() < 16) {
                return lastJpeg;
            }
            byte[] jpeg = encodeJpeg(screenshot);
            // An encoding under 1500 bytes is discarded, so the remote view keeps showing the last
            // accepted frame.
            if (jpeg.length >= 1500) {
                lastJpeg = jpeg;
                return jpeg;
            }
            return lastJpeg;
        } catch (Exception e) {
            log.debug("browser snapshot fail", e);
            return lastJpeg;
        }
    }

    /**
     * Silently ignores input when no browser exists. Only mouse actions get a mapped point, and a
     * null, zero or negative clickCount becomes 1 (for example, -3 gives 1, 2 stays 2).
     */
    public void handleInput(WebUserPageBrowserInputVO input) {
        if (input == null || browserInstance == null || browserInstance.getBrowser() == null) {
            return;
        }
        String action = StrUtil.blankToDefault(input.getAction(), "");
        Browser browser = browserInstance.getBrowser();
        Point browserPoint = needsPoint(action) ? mapPoint(input) : null;
        MouseButton button = mapButton(input);
        KeyModifiers keyModifiers = keyModifiers(input);
        MouseModifiers mouseModifiers = mouseModifiers(input);
        int clickCount = input.getClickCount() == null || input.getClickCount() <= 0 ? 1 : input.getClickCount();
        try {
            // An unknown action falls through and does nothing. Any exception from dispatching is
            // logged at debug level and not rethrown.
            switch (action) {
                case "enter":
                    browser.dispatch(MouseEntered.newBuilder(browserPoint).build());
                    break;
                case "leave":
                    browser.dispatch(MouseExited.newBuilder(browserPoint).build());
                    break;
                case "move":
                    // Any non-zero buttons bitmask turns a move into a drag, using the button from
                    // mapButton.
                    if (isPressed(input)) {
                        browser.dispatch(MouseDragged.newBuilder(browserPoint)
                                .button(button).mouseModifiers(mouseModifiers).keyModifiers(keyModifiers).build());
                    } else {
                        browser.dispatch(MouseMoved.newBuilder(browserPoint)
                                .mouseModifiers(mouseModifiers).keyModifiers(keyModifiers).build());
                    }
                    break;
                case "down":
                    // A move is sent before the press so the page sees the pointer at the press
                    // location first.
                    browser.dispatch(MouseMoved.newBuilder(browserPoint).mouseModifiers(mouseModifiers).keyModifiers(keyModifiers).build());
                    browser.dispatch(MousePressed.newBuilder(browserPoint)
                            .button(button).clickCount(clickCount).mouseModifiers(mouseModifiers).keyModifiers(keyModifiers).build());
                    break;
                case "up":
                    browser.dispatch(MouseReleased.newBuilder(browserPoint)
                            .button(button).clickCount(clickCount).mouseModifiers(mouseModifiers).keyModifiers(keyModifiers).build());
                    break;
                case "click":
                    // Always uses clickCount 1, whatever the input's clickCount is.
                    browser.dispatch(MouseMoved.newBuilder(browserPoint).mouseModifiers(mouseModifiers).keyModifiers(keyModifiers).build());
                    browser.dispatch(MousePressed.newBuilder(browserPoint)
                            .button(button).clickCount(1).mouseModifiers(mouseModifiers).keyModifiers(keyModifiers).build());
                    browser.dispatch(MouseReleased.newBuilder(browserPoint)
                            .button(button).clickCount(1).mouseModifiers(mouseModifiers).keyModifiers(keyModifiers).build());
                    break;
                case "dblclick":
                    // 双击不先发 MouseMoved
                    browser.dispatch(MousePressed.newBuilder(browserPoint)
                            .button(button).clickCount(2).mouseModifiers(mouseModifiers).keyModifiers(keyModifiers).build());
                    browser.dispatch(MouseReleased.newBuilder(browserPoint)
                            .button(button).clickCount(2).mouseModifiers(mouseModifiers).keyModifiers(keyModifiers).build());
                    break;
                case "wheel":
                    dispatchWheel(browser, browserPoint, input);
                    break;
                case "keydown":
                    dispatchKey(browser, input, true);
                    break;
                case "keyup":
                    dispatchKey(browser, input, false);
                    break;
                case "type":
                    dispatchType(input);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            log.debug("browser input fail action={}", action, e);
        }
    }

    private void dispatchWheel(Browser browser, Point browserPoint, WebUserPageBrowserInputVO input) {
        // 先发原生 MouseWheel 事件；放在独立 try 里（连 Error 也捕获），出错也不影响后面的 JS 滚动
        float deltaHorizontal = input.getDeltaX() == null ? 0 : input.getDeltaX();
        // A missing deltaY defaults to 120, that is, one downward wheel notch.
        float deltaVertical = input.getDeltaY() == null ? 120 : input.getDeltaY();
        // Magnitudes above 8 are treated as pixels and divided by 40 to get scroll units. For
        // example, deltaY 120 becomes 3 units, while deltaY 5 is passed through unchanged as 5
        // units.
        float unitWheelX = Math.abs(deltaHorizontal) > 8 ? (deltaHorizontal / 40f) : deltaHorizontal;
        float unitWheelY = Math.abs(deltaVertical) > 8 ? (deltaVertical / 40f) : deltaVertical;
        if (browserPoint != null) {
            try {
                browser.dispatch(MouseWheel.newBuilder(browserPoint)
                        .scrollType(ScrollType.UNIT_SCROLL)
                        .deltaX(unitWheelX).deltaY(unitWheelY).build());
            } catch (Throwable ignore) {
                // 跳过本次原生滚轮，交给 JS 滚动
            }
        }
        // JS 滚动：从该点向上找实际可滚动的容器，找到就只滚它，否则滚 window
        int jsDeltaX = Math.round(deltaHorizontal);
        int jsDeltaY = Math.round(deltaVertical);
        // Without a point, the JS lookup starts at (10,10), the same default that mapPoint uses.
        int locX = browserPoint == null ? 10 : browserPoint.x();
        int locY = browserPoint == null ? 10 : browserPoint.y();
        // Checks each ancestor vertically first and then horizontally, allowing 4px of slack, and
        // scrolls only the first match. A container matched for vertical scrolling therefore
        // ignores dx. The JS step uses the raw rounded pixel deltas, not the unit values.
        executeJs("(function(x,y,dx,dy){"
                + "var el=document.elementFromPoint(x,y);"
                + "while(el&&el!==document.body&&el!==document.documentElement){"
                + "var oy=window.getComputedStyle(el).overflowY;"
                + "if((oy==='auto'||oy==='scroll'||oy==='hidden')&&el.scrollHeight>el.clientHeight+4){el.scrollTop+=dy;return;}"
                + "var ox=window.getComputedStyle(el).overflowX;"
                + "if((ox==='auto'||ox==='scroll'||ox==='hidden')&&el.scrollWidth>el.clientWidth+4){el.scrollLeft+=dx;return;}"
                + "el=el.parentElement;"
                + "}"
                + "window.scrollBy(dx,dy);"
                + "})(" + locX + "," + locY + "," + jsDeltaX + "," + jsDeltaY + ");");
    }

    private void dispatchKey(Browser browser, WebUserPageBrowserInputVO input, boolean down) {
        // The physical code is preferred, and the key name is used only when the code is blank.
        KeyCode keyCode = mapKeyCode(input.getCode(), input.getKey());
        KeyModifiers keyModifiers = keyModifiers(input);
        char keyChar = keyChar(input);
        if (down) {
            browser.dispatch(KeyPressed.newBuilder(keyCode).keyChar(keyChar).keyModifiers(keyModifiers).build());
            // 有字符且未按 Ctrl/Alt/Meta 时再发 KeyTyped
            if (keyChar != (char) 0 && !(input.getCtrl() != null && input.getCtrl())
                    && !(input.getAlt() != null && input.getAlt()) && !(input.getMeta() != null && input.getMeta())) {
                browser.dispatch(KeyTyped.newBuilder(keyCode).keyChar(keyChar).keyModifiers(keyModifiers).build());
            }
        } else {
            // The release carries no character. It reuses the same key code so the press and
            // release pair up.
            browser.dispatch(KeyReleased.newBuilder(keyCode).keyModifiers(keyModifiers).build());
        }
    }

    /**
     * For non-empty text, the selected range is replaced and the caret is placed after the
     * inserted text. Elements without a value property are left untouched.
     */
    private void dispatchType(WebUserPageBrowserInputVO input) {
        // Empty text is handled as a backspace: with a collapsed caret it deletes one character
        // before it, otherwise it deletes the selection.
        if (StrUtil.isEmpty(input.getText())) {
            // 退格
            executeJs("(function(){var el=document.activeElement;if(!el)return;"
                    + "if(el.isContentEditable){document.execCommand('delete');return;}"
                    + "if(el.value==null)return;var s=el.selectionStart!=null?el.selectionStart:el.value.length;"
                    + "var e=el.selectionEnd||s;if(s===e&&s>0)s--;"
                    + "el.value=el.value.slice(0,s)+el.value.slice(e);"
                    + "if(el.selectionStart!=null){el.selectionStart=el.selectionEnd=s;}})();");
            return;
        }
        // Backslash is escaped first so the escapes added for quotes and line breaks are not
        // doubled. The text is then embedded in a single-quoted JS literal.
        String safe = input.getText().replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n")
                .replace("\r", "\\r").replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        // For example, value "abc" with the caret at 1 and t "X" gives "aXbc" with the caret at 2.
        // If selectionEnd is 0 or null, the end falls back to the start.
        executeJs("(function(t){var el=document.activeElement;if(!el)return;"
                + "if(el.isContentEditable){document.execCommand('insertText',false,t);return;}"
                + "if(el.value==null)return;var s=el.selectionStart!=null?el.selectionStart:el.value.length;"
                + "var e=el.selectionEnd||s;el.value=el.value.slice(0,s)+t+el.value.slice(e);"
                + "if(el.selectionStart!=null){el.selectionStart=el.selectionEnd=s+t.length;}"
                + "})('" + safe + "');");
    }

    /**
     * Every other action string, including unknown ones, gets a mapped point.
     */
    private static boolean needsPoint(String action) {
        return !"keydown".equals(action) && !"keyup".equals(action) && !"type".equals(action);
    }

    /**
     * Uses the DOM-style buttons bitmask, where any set bit counts as pressed.
     */
    private static boolean isPressed(WebUserPageBrowserInputVO input) {
        return input.getButtons() != null && input.getButtons() > 0;
    }

    /**
     * Accepts names or DOM button numbers: "2" or right/secondary means SECONDARY, and "1" or
     * middle means MIDDLE. Anything else, including "0" and blank, is PRIMARY.
     */
    private static MouseButton mapButton(WebUserPageBrowserInputVO input) {
        String button = input == null ? "" : StrUtil.blankToDefault(input.getButton(), "");
        if ("secondary".equalsIgnoreCase(button) || "right".equalsIgnoreCase(button) || "2".equals(button)) {
            return MouseButton.SECONDARY;
        }
        if ("middle".equalsIgnoreCase(button) || "1".equals(button)) {
            return MouseButton.MIDDLE;
        }
        return MouseButton.PRIMARY;
    }

    /**
     * Bit 1 means primary, bit 2 secondary and bit 4 middle. For example, buttons 3 marks primary
     * and secondary as down.
     */
    private static MouseModifiers mouseModifiers(WebUserPageBrowserInputVO input) {
        int bits = input.getButtons() == null ? 0 : input.getButtons();
        return MouseModifiers.newBuilder()
                .primaryButtonDown((bits & 1) != 0)
                .middleButtonDown((bits & 4) != 0)
                .secondaryButtonDown((bits & 2) != 0)
                .build();
    }

    /**
     * A null flag counts as not pressed.
     */
    private static KeyModifiers keyModifiers(WebUserPageBrowserInputVO input) {
        return KeyModifiers.newBuilder()
                .shiftDown(Boolean.TRUE.equals(input.getShift()))
                .controlDown(Boolean.TRUE.equals(input.getCtrl()))
                .altDown(Boolean.TRUE.equals(input.getAlt()))
                .metaDown(Boolean.TRUE.equals(input.getMeta()))
                .build();
    }

    /**
     * The typed text wins, then a single-character key, then Enter, Tab and Space. For example,
     * key "a" gives 'a', and key "Shift" gives 0, which suppresses KeyTyped in dispatchKey.
     */
    private static char keyChar(WebUserPageBrowserInputVO input) {
        if (StrUtil.isNotBlank(input.getText())) {
            return input.getText().charAt(0);
        }
        String key = StrUtil.nullToEmpty(input.getKey());
        if (key.length() == 1) {
            return key.charAt(0);
        }
        if ("Enter".equals(key)) {
            return '\n';
        }
        if ("Tab".equals(key)) {
            return '\t';
        }
        if ("Space".equals(key) || " ".equals(key)) {
            return ' ';
        }
        return (char) 0;
    }

    /**
     * Named keys map through the switch. Other values map by pattern: "KeyA" becomes KEY_CODE_A,
     * "Digit5" becomes KEY_CODE_5, and a single "q" becomes KEY_CODE_Q. Anything else is
     * KEY_CODE_UNSPECIFIED.
     */
    private static KeyCode mapKeyCode(String code, String key) {
        String src = StrUtil.blankToDefault(code, key);
        if (StrUtil.isBlank(src)) {
            return KeyCode.KEY_CODE_UNSPECIFIED;
        }
        switch (src) {
            case "Enter":
            case "NumpadEnter":
                return KeyCode.KEY_CODE_RETURN;
            case "Backspace":
                return KeyCode.KEY_CODE_BACK;
            case "Tab":
                return KeyCode.KEY_CODE_TAB;
            case "Escape":
                return KeyCode.KEY_CODE_ESCAPE;
            case "Space":
            case " ":
                return KeyCode.KEY_CODE_SPACE;
            case "ArrowLeft":
                return KeyCode.KEY_CODE_LEFT;
            case "ArrowUp":
                return KeyCode.KEY_CODE_UP;
            case "ArrowRight":
                return KeyCode.KEY_CODE_RIGHT;
            case "ArrowDown":
                return KeyCode.KEY_CODE_DOWN;
            case "Delete":
                return KeyCode.KEY_CODE_DELETE;
            case "Home":
                return KeyCode.KEY_CODE_HOME;
            case "End":
                return KeyCode.KEY_CODE_END;
            case "PageUp":
                return KeyCode.KEY_CODE_PRIOR;
            case "PageDown":
                return KeyCode.KEY_CODE_NEXT;
            case "Insert":
                return KeyCode.KEY_CODE_INSERT;
            default:
                break;
        }
        try {
            // Only "Key" followed by exactly one character is accepted, so "KeyAB" falls through
            // to UNSPECIFIED.
            if (src.startsWith("Key") && src.length() == 4) {
                return KeyCode.valueOf("KEY_CODE_" + src.substring(3).toUpperCase());
            }
            if (src.startsWith("Digit") && src.length() == 6) {
                return KeyCode.valueOf("KEY_CODE_" + src.substring(5));
            }
            // isLetterOrDigit also accepts non-Latin letters. For those, valueOf throws, the catch
            // handles it, and the result is UNSPECIFIED.
            if (src.length() == 1 && Character.isLetterOrDigit(src.charAt(0))) {
                return KeyCode.valueOf("KEY_CODE_" + Character.toUpperCase(src.charAt(0)));
            }
        } catch (Exception ignore) {
            // 未知 enum
        }
        return KeyCode.KEY_CODE_UNSPECIFIED;
    }

    // ==================== 桌面原生窗口 ====================

    private void createFrame(BrowserInstance instance) {
        // Assigned before the window is built, so snapshots and input reach the browser as soon as
        // it exists.
        this.browserInstance = instance;
        VideoList videoList = callback.videoList();
        JFrame win = new JFrame("\u4e3b\u9875\u63d0\u53d6\u6d4f\u89c8\u5668");
        // With DISPOSE_ON_CLOSE, closing the window disposes it and fires windowClosed, which
        // clears opened and auto below.
        win.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        win.setLayout(new BorderLayout());

        JPanel bar = new JPanel(new FlowLayout(FlowLayout.LEFT, 8, 6));
        JButton collapseBtn = new JButton("\u6536\u8d77");
        // The toolbar buttons go through the same public methods that remote callers use, so both
        // paths share one state.
        collapseBtn.addActionListener(e -> setCollapsed(!collapsed));
        JButton autoBtn = new JButton("\u81ea\u52a8\u5316\u6eda\u52a8");
        autoBtn.addActionListener(e -> setAuto(!auto.get()));
        JButton refreshBtn = new JButton("\u5237\u65b0");
        refreshBtn.addActionListener(e -> refresh());
        JLabel hint = new JLabel("\u53ef\u767b\u5f55\u3001\u6eda\u52a8\uff1b\u7f51\u9875\u5f39\u51fa\u6846\u4e5f\u80fd\u64cd\u4f5c");
        bar.add(collapseBtn);
        bar.add(autoBtn);
        bar.add(refreshBtn);
        bar.add(hint);

        JPanel viewWrap = new JPanel(new BorderLayout());
        browserView = BrowserView.newInstance(instance.getBrowser());
        viewWrap.add(browserView, BorderLayout.CENTER);
        // Kept so that showFrame can make the view visible again.
        browserWrap = viewWrap;

        win.add(bar, BorderLayout.NORTH);
        win.add(viewWrap, BorderLayout.CENTER);
        try {
            // Sizes the window to 70% of the screen. If that fails, the fixed 920x640 fallback is
            // used.
            ComponentUtil.setPreferSizeAndLocateToCenter(win, 0.7, 0.7);
        } catch (Exception e) {
            win.setSize(expandedSize);
        }
        win.setLocationRelativeTo(null);
        win.addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosed(WindowEvent e) {
                opened.set(false);
                auto.set(false);
            }
        });
        // frame is published before the window is shown so isOpen and setCollapsed can see it.
        frame = win;
        win.setVisible(true);
        win.toFront();

        // The URL is loaded after the window is visible. Without a URL the browser stays on its
        // current page.
        if (videoList != null && StrUtil.isNotBlank(videoList.getUrl())) {
            instance.getBrowser().navigation().loadUrl(videoList.getUrl());
        }
    }

    /**
     * Must run on the event thread, and callers invoke it through invokeLater. setState(NORMAL)
     * also restores a minimized window.
     */
    private void showFrame() {
        if (frame == null) {
            return;
        }
        // 恢复时让浏览器视图可见
        if (browserWrap != null) {
            browserWrap.setVisible(true);
        }
        frame.setState(JFrame.NORMAL);
        frame.setVisible(true);
        frame.toFront();
        frame.requestFocus();
    }

    /**
     * 转为 RGB 后按固定质量编码为 JPEG 字节
     */
    private static byte[] encodeJpeg(BufferedImage source) throws Exception {
        // JPEG has no alpha channel, so a non-RGB image is drawn onto a white background first.
        // Transparent areas therefore come out white.
        int w = source.getWidth();
        int h = source.getHeight();
        BufferedImage rgb = source;
        if (source.getType() != BufferedImage.TYPE_INT_RGB) {
            rgb = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = rgb.createGraphics();
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, w, h);
            g.drawImage(source, 0, 0, null);
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpeg");
        // If no JPEG writer is registered, ImageIO.write is used with its default settings.
        if (!writers.hasNext()) {
            ImageIO.write(rgb, "jpg", out);
            return out.toByteArray();
        }
        ImageWriter writer = writers.next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if (param.canWriteCompressed()) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // The fixed quality of 0.58 applies only when the writer supports explicit
            // compression.
            param.setCompressionQuality(0.58f);
        }
        try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
            // If no output stream can be created, the image is encoded with default settings
            // instead.
            if (ios == null) {
                ImageIO.write(rgb, "jpg", out);
                return out.toByteArray();
            }
            writer.setOutput(ios);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            // The writer is released on every path, including the early return inside the try.
            writer.dispose();
        }
        return out.toByteArray();
    }

    // ==================== 抓取与自动化滚动 ====================

    private void startSniff() {
        // Needs both a list and a browser. Otherwise this does nothing.
        VideoList videoList = callback.videoList();
        if (videoList == null || browserInstance == null) {
            return;
        }
        // Makes sure the list exists before sniffing starts, so item counts and appends have a
        // target.
        if (videoList.getVideoListItemList() == null) {
            videoList.setVideoListItemList(new ArrayList<>());
        }
        try {
            // Without a browser extractor, the window stays usable for manual browsing but nothing
            // is captured. Any exception here or below is reported through onMessage.
            if (VideoListExtractorManager.getMatchExtractor(videoList.getUrl()).getBrowserExtractor() == null) {
                callback.onMessage("\u8be5\u9875\u9762\u6ca1\u6709\u6d4f\u89c8\u5668\u63d0\u53d6\u5668\uff0c\u7a97\u53e3\u5df2\u6253\u5f00\uff0c\u53ef\u624b\u52a8\u6d4f\u89c8");
                return;
            }
            listInstance = new VideoListBrowserInstance();
            listInstance.setBrowserInstance(browserInstance);
            if (videoList.getVideoHostEnum() != null) {
                listInstance.setVideoHostEnum(videoList.getVideoHostEnum());
            }
            // The count in the message is read from the list held by videoList, not from the batch
            // size.
            listInstance.listSniff(videoList, items -> {
                callback.onItems(items);
                UserPageExtractHistoryStore.getInstance().updateIfPresent(videoList);
                callback.onMessage("\u6d4f\u89c8\u5668\u5df2\u6293\u53d6 " + CollUtil.size(videoList.getVideoListItemList()) + " \u6761");
            });
        } catch (Exception e) {
            log.warn("web user page list sniff fail", e);
            callback.onMessage("\u6d4f\u89c8\u5668\u6293\u53d6\u542f\u52a8\u5931\u8d25\uff1a" + e.getMessage());
        }
    }

    /**
     * The compare-and-set makes a second call a no-op while a loop is active.
     */
    private void startAuto() {
        if (!auto.compareAndSet(false, true)) {
            return;
        }
        callback.onMessage("\u6b63\u5728\u81ea\u52a8\u6eda\u52a8\u6293\u53d6");
        VideoList videoList = callback.videoList();
        // The host is captured once, so each turn uses the strategy that was chosen at start.
        VideoHostEnum host = videoList == null ? null : videoList.getVideoHostEnum();
        autoFuture = GlobalExecutor.getBatchExecutor().submit(() -> {
            AtomicInteger idleTurns = new AtomicInteger(0);
            // The baseline count is taken before the first turn, so the first growth resets the
            // idle counter.
            int lastCount = CollUtil.size(videoList == null ? null : videoList.getVideoListItemList());
            try {
                while (auto.get() && opened.get()) {
                    // Douyin, Kuaishou and TikTok scroll every scrollable container. Bilibili
                    // clicks the last pagination button. Other sites scroll the window to the
                    // bottom.
                    if (host != null && Arrays.asList(VideoHostEnum.douyin, VideoHostEnum.kuaishou, VideoHostEnum.tiktok).contains(host)) {
                        executeJs(DOUYIN_SCROLL_JS);
                    } else if (VideoHostEnum.bilibili.equals(host)) {
                        if (listInstance != null) {
                            listInstance.clickTestActionAndWait("div.vui_pagenation--btns > button:last-child");
                        }
                    } else {
                        executeJs("window.scrollTo(0, document.body.scrollHeight || document.documentElement.scrollHeight);");
                    }
                    // Waits 2 seconds each turn so the page can load more items before the count
                    // is checked.
                    Thread.sleep(2000L);
                    int count = CollUtil.size(callback.videoList() == null ? null : callback.videoList().getVideoListItemList());
                    if (count >= callback.maxCount()) {
                        break;
                    }
                    if (count == lastCount) {
                        // The loop stops once 12 consecutive turns have passed without growth,
                        // that is, on the 13th unchanged check, about 26 seconds after the last
                        // growth.
                        if (idleTurns.incrementAndGet() > 12) {
                            break;
                        }
                    } else {
                        idleTurns.set(0);
                        lastCount = count;
                    }
                }
            } catch (InterruptedException e) {
                // cancel(true) interrupts the sleep, and the interrupt flag is restored on the
                // pooled thread.
                Thread.currentThread().interrupt();
            } finally {
                // The flag is always cleared so a later startAuto can succeed, and the final count
                // is reported even when the loop was cancelled.
                auto.set(false);
                callback.onMessage("\u6d4f\u89c8\u5668\u6293\u53d6\u7ed3\u675f\uff0c\u5171 "
                        + CollUtil.size(callback.videoList() == null ? null : callback.videoList().getVideoListItemList()) + " \u6761");
            }
        });
    }

    /**
     * Does nothing if the loop was never started. Cancelling a future that has already finished
     * has no effect.
     */
    private void cancelAuto() {
        if (autoFuture != null) {
            autoFuture.cancel(true);
        }
    }

    /**
     * 把前端画面上的坐标按比例换算到浏览器截图尺寸
     */
    private Point mapPoint(WebUserPageBrowserInputVO input) {
        // Missing coordinates fall back to (10,10). Scaling uses integer math, multiplying first
        // and then dividing, and clamps the result to the bitmap. For example, x 100 on a 460-wide
        // view with a 920-wide bitmap becomes 200. If the bitmap cannot be read, the raw
        // coordinates are used.
        if (input.getX() == null || input.getY() == null) {
            return Point.of(10, 10);
        }
        int x = input.getX();
        int y = input.getY();
        try {
            Bitmap bitmap = browserInstance.getBrowser().bitmap();
            int bw = bitmap.size().width();
            int bh = bitmap.size().height();
            int vw = (input.getViewWidth() != null && input.getViewWidth() > 0) ? input.getViewWidth() : bw;
            int vh = (input.getViewHeight() != null && input.getViewHeight() > 0) ? input.getViewHeight() : bh;
            x = Math.max(0, Math.min(bw - 1, x * bw / vw));
            y = Math.max(0, Math.min(bh - 1, y * bh / vh));
        } catch (Exception ignore) {
            // 使用原始坐标
        }
        return Point.of(x, y);
    }

    /**
     * Fire-and-forget: the script's result is ignored. It does nothing when there is no browser or
     * no main frame.
     */
    private void executeJs(String js) {
        if (browserInstance == null) {
            return;
        }
        browserInstance.getBrowser().mainFrame().ifPresent(frame -> frame.executeJavaScript(js));
    }

    /**
     * 把页面及所有可滚动容器滚到底部（抖音、快手、TikTok 自动滚动用）。
     */
    private static final String DOUYIN_SCROLL_JS =
            "(() => {\n"
                    + "  const containers = [document.body, document.documentElement, ...document.querySelectorAll('*')];\n"
                    + "  containers.forEach(container => {\n"
                    + "    try {\n"
                    + "      if (container.scrollHeight > container.clientHeight) {\n"
                    + "        const overflowY = window.getComputedStyle(container).overflowY;\n"
                    + "        if (['auto', 'scroll', 'hidden'].includes(overflowY)) {\n"
                    + "          if (container.scrollTo) container.scrollTo({ top: container.scrollHeight });\n"
                    + "          else container.scrollTop = container.scrollHeight;\n"
                    + "        }\n"
                    + "      }\n"
                    + "    } catch (e) {}\n"
                    + "  });\n"
                    + "})();\n";
}
