/*
 * Opens the toolbox's media-info menu item three times against a started app. Cancelling the file
 * chooser, even with a file highlighted, must show nothing. Approving a small generated h264 MP4
 * must open a `ShowTextDialog` titled with the file name and listing the video stream. Approving a
 * plain text file must raise the localized metadata-failure message.
 */
package com.obdavex.kedo.gui.dialog;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.kedo.App;
import com.obdavex.kedo.AppStartTest;
import com.obdavex.kedo.gui.component.TopMenuBar;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ToolBoxMediaInfoTest {

    /**
     * A temporary folder managed by JUnit, holding the generated MP4 and the text file.
     */
    @TempDir
    File dir;

    /**
     * 工具箱菜单“查看媒体文件信息”：选文件 → ffprobe → ShowTextDialog 显示出流信息
     */
    @Test
    void menuShowsMediaInfoOfChosenFile() throws Exception {
        // 主窗口在时，提示以它为父窗口
        AppStartTest.startApp();
        // Encodes one second of a 160x120, 10 fps test pattern with libx264, so the probed info
        // should report an h264 video stream.
        File media = ToolBoxTestMedia.make(new File(dir, "info.mp4"), "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10:duration=1",
                "-c:v", "libx264");
        ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());
        String label = res.getString("getMediaFileInfo");
        AtomicReference<JMenuItem> item = new AtomicReference<>();
        SwingUtilities.invokeAndWait(() -> {
            TopMenuBar bar = TopMenuBar.getInstance();
            // The bar is built only when it has no menus yet, since an earlier test or the app
            // start may already have built it.
            if (bar.getMenuCount() == 0) {
                bar.init();
            }
            for (int i = 0; i < bar.getMenuCount(); i++) {
                JMenu menu = bar.getMenu(i);
                for (int j = 0; j < menu.getItemCount(); j++) {
                    // The last item whose text matches the localized label wins; null entries are
                    // skipped.
                    if (menu.getItem(j) != null && label.equals(menu.getItem(j).getText())) {
                        item.set(menu.getItem(j));
                    }
                }
            }
        });
        // 点菜单后会弹出模态的文件选择框，所以放到之后的事件里点
        SwingUtilities.invokeLater(() -> item.get().doClick());
        // A null window type means any showing window may hold the chooser.
        JFileChooser cancelled = waitFor(JFileChooser.class, null);
        // 高亮了文件再按取消：不算选择，不显示媒体信息
        SwingUtilities.invokeAndWait(() -> {
            cancelled.setSelectedFile(media);
            cancelled.cancelSelection();
        });
        AtomicReference<Boolean> shown = new AtomicReference<>();
        // Checked on the EDT right after the cancel; no `ShowTextDialog` may be showing.
        SwingUtilities.invokeAndWait(() -> shown.set(Arrays.stream(Window.getWindows()).anyMatch(w -> w instanceof ShowTextDialog && w.isShowing())));
        assertFalse(shown.get());
        SwingUtilities.invokeLater(() -> item.get().doClick());
        JFileChooser chooser = waitFor(JFileChooser.class, null);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(media);
            chooser.approveSelection();
        });
        // The dialog is found through its text area, limited to `ShowTextDialog` windows, and then
        // taken from the area's top-level ancestor.
        ShowTextDialog dialog = (ShowTextDialog) waitFor(JTextArea.class, ShowTextDialog.class).getTopLevelAncestor();
        try {
            assertEquals("info.mp4", dialog.getTitle());
            // An empty string stands in when no text area is found, and the text becomes the
            // assertion message on failure.
            String text = find(dialog, JTextArea.class).map(JTextArea::getText).orElse("");
            assertTrue(text.contains("Video: h264"), text);
        } finally {
            SwingUtilities.invokeAndWait(dialog::dispose);
        }
        // 不是媒体的文件：读取失败时提示用户
        File note = new File(dir, "note.txt");
        Files.writeString(note.toPath(), "not media");
        SwingUtilities.invokeLater(() -> item.get().doClick());
        JFileChooser failing = waitFor(JFileChooser.class, null);
        SwingUtilities.invokeAndWait(() -> {
            failing.setSelectedFile(note);
            failing.approveSelection();
        });
        // Waits up to 10000 for a message pane with the localized failure text, then disposes the
        // window holding it.
        JOptionPane failed = AppStartTest.waitMessage(res.getString("metadataCheckFailed"), 10000);
        SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(failed).dispose());
    }

    /**
     * 等到某个显示中的窗口（可限定窗口类型）里出现 type 的组件
     */
    private static <T extends Component> T waitFor(Class<T> type, Class<? extends Window> windowType) throws Exception {
        // Polls up to 200 times at 50 ms, looking only in showing windows, and only in those of
        // `windowType` when it is not null; the first matching component wins.
        for (int i = 0; i < 200; i++) {
            for (Window window : Window.getWindows()) {
                if (window.isShowing() && (windowType == null || windowType.isInstance(window))) {
                    Optional<T> found = find(window, type);
                    if (found.isPresent()) {
                        return found.get();
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError(type.getSimpleName() + " not shown");
    }

    private static <T extends Component> Optional<T> find(Component component, Class<T> type) {
        // The component itself is checked before its children, then children are searched depth
        // first in order.
        if (type.isInstance(component)) {
            return Optional.of(type.cast(component));
        }
        if (component instanceof Container container) {
            return Arrays.stream(container.getComponents()).map(c -> find(c, type)).flatMap(Optional::stream).findFirst();
        }
        return Optional.empty();
    }
}
