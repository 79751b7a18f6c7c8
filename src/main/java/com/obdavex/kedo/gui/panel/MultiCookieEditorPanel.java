/*
 * Builds one scrollable vertical stack of cookie editors, one for each video host listed in
 * initializeComponents, in that fixed order, when the panel is constructed. Each editor is kept in
 * cookieEditors, and its panel goes into editorsPanel with its maximum height capped at its
 * preferred height, so BoxLayout does not stretch it. For one host, the editor's in-browser button
 * gets a new label and an extra listener that opens a tutorial page in the browser.
 * getCookieEditors returns a copy of the list, so callers cannot change which editors the panel
 * holds.
 */
package com.obdavex.kedo.gui.panel;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.kedo.gui.dialog.SingleCookieEditor;
import com.obdavex.kedo.utils.BrowserUtil;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * MultiCookieEditorPanel - 多Cookie编辑面板
 * 包含多个SingleCookieEditor组件
 */
public class MultiCookieEditorPanel extends JPanel {
    // 存储所有的Cookie编辑组件
    private List<SingleCookieEditor> cookieEditors;
    // 主面板，用于放置所有Cookie编辑组件
    private JPanel editorsPanel;

    /**
     * 构造函数，初始化多Cookie编辑面板
     */
    public MultiCookieEditorPanel() {
        cookieEditors = new ArrayList<>();
        // initializeComponents has to run first, because setupLayout wraps editorsPanel, which
        // initializeComponents creates.
        initializeComponents();
        setupLayout();
    }

    /**
     * 初始化所有组件
     */
    private void initializeComponents() {
        editorsPanel = new JPanel();
        editorsPanel.setLayout(new BoxLayout(editorsPanel, BoxLayout.Y_AXIS));
        // 为各平台添加Cookie编辑组件
        addNewCookieEditor(VideoHostEnum.douyin);
        addNewCookieEditor(VideoHostEnum.weibo);
        addNewCookieEditor(VideoHostEnum.kuaishou);
        addNewCookieEditor(VideoHostEnum.bilibili);
        addNewCookieEditor(VideoHostEnum.youtube);
        addNewCookieEditor(VideoHostEnum.instagram);
        addNewCookieEditor(VideoHostEnum.tiktok);
        addNewCookieEditor(VideoHostEnum.twitter);
        addNewCookieEditor(VideoHostEnum.bbcnews);
        addNewCookieEditor(VideoHostEnum.xinpianchang);
        addNewCookieEditor(VideoHostEnum.weixinpub);
        addNewCookieEditor(VideoHostEnum.haokan);
        addNewCookieEditor(VideoHostEnum.xiaohongshu);
        addNewCookieEditor(VideoHostEnum.youku);
        addNewCookieEditor(VideoHostEnum.jimeng);
        addNewCookieEditor(VideoHostEnum.doubao);
        addNewCookieEditor(VideoHostEnum.yuanbao);
    }


    /**
     * 设置布局
     */
    private void setupLayout() {
        setLayout(new BorderLayout());
        // 创建滚动面板，以防编辑器过多时可以滚动
        JScrollPane scrollPane = new JScrollPane(editorsPanel);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        // 添加到主面板
        add(scrollPane, BorderLayout.CENTER);
    }

    /**
     * 添加新的Cookie编辑组件
     */
    private void addNewCookieEditor(VideoHostEnum videoHostEnum) {
        SingleCookieEditor cookieEditor = new SingleCookieEditor(videoHostEnum);
        cookieEditors.add(cookieEditor);
        // 获取Cookie编辑组件的面板
        JPanel cookiePanel = cookieEditor.getCookiePanel();

        if(videoHostEnum.equals(VideoHostEnum.xiaohongshu)){
            // addActionListener adds to the listeners already on the button rather than replacing
            // them, so one click runs those listeners as well.
            cookieEditor.getInnerBrowserGetButton()
                            .setText("获取教程");
            cookieEditor.getInnerBrowserGetButton()
                    .addActionListener(e -> BrowserUtil.openBrowser("https://docs.example/tutorial/2052268505279598594"));
        }


        // 设置最大高度，防止面板无限增长
        cookiePanel.setMaximumSize(new Dimension(Integer.MAX_VALUE, cookiePanel.getPreferredSize().height));
        // LEFT_ALIGNMENT keeps each editor panel flush left in the vertical stack.
        cookiePanel.setAlignmentX(JPanel.LEFT_ALIGNMENT);
        // 添加到主面板
        editorsPanel.add(cookiePanel);
        // 重新验证和绘制面板
        editorsPanel.revalidate();
        // Revalidation runs once for each editor added.
        editorsPanel.repaint();
    }


    /**
     * 删除指定的Cookie编辑组件
     */
    private void removeCookieEditor(JPanel wrapperPanel, SingleCookieEditor editor) {
        // 从面板中移除
        editorsPanel.remove(wrapperPanel);
        // 从列表中移除
        cookieEditors.remove(editor);
        // 重新验证和绘制面板
        editorsPanel.revalidate();
        // The panel and the editor are removed separately, so the caller must pass the wrapper
        // panel that belongs to this editor.
        editorsPanel.repaint();
    }


    /**
     * 获取所有Cookie编辑组件
     *
     * @return 编辑器列表的副本
     */
    public List<SingleCookieEditor> getCookieEditors() {
        // The copy is shallow: callers can change the editors themselves, but not the panel's
        // list.
        return new ArrayList<>(cookieEditors);
    }
}
