/*
 * A Swing panel that manages a growing and shrinking list of rows, each holding a selector text
 * field, a name text field and a minus button, inside a scroll area that scrolls only vertically.
 * The plus button and the constructor both go through addNewKeyValuePair, which appends a row
 * panel and a spacer, tracks the row in keyValuePairs and notifies registered listeners.
 * removeKeyValuePair undoes both additions and refuses to drop the last row. getKeyValuePairs
 * reads rows back by finding each label by its text and taking the field right after it. Listeners
 * sit in a copy-on-write list, so a listener may unregister while events are being delivered.
 */
package com.obdavex.kedo.gui.panel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;

/**
 * BrowserExtractItemPanel - 浏览器抓取项面板组件
 * <p>
 * 功能说明：
 * 1. 动态添加/删除键值对输入组
 * 2. 支持多个CSS选择器和对应名称的管理
 * 3. 支持滚动查看（当内容超过窗口高度时）
 * 4. 提供获取所有键值对数据的方法
 */
public class BrowserExtractItemPanel extends JPanel {
    //保存监听器列表
    private final List<KeyValueChangeListener> changeListeners
            = new CopyOnWriteArrayList<>();
    // 存储所有的键值对组件
    private final List<JPanel> keyValuePairs = new ArrayList<>();
    // 主内容面板
    private final JPanel contentPanel;
    // 添加按钮
    private final JButton addButton;
    // 滚动面板
    private JScrollPane scrollPane;

    /**
     * 构造函数 - 初始化浏览器抓取项面板
     */
    public BrowserExtractItemPanel() {
        // 设置面板布局为BorderLayout
        setLayout(new BorderLayout());
        // 创建顶部面板，包含添加按钮
        JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        addButton = new JButton("+");
        addButton.setPreferredSize(new Dimension(30, 25));
        // A click goes through the private no-argument overload, so rows added by the button start
        // with a blank selector and a blank name.
        addButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                addNewKeyValuePair();
            }
        });
        topPanel.add(new JLabel("添加选择器: "));
        topPanel.add(addButton);
        // 创建内容面板（用于放置键值对组）
        contentPanel = new JPanel();
        // The Y_AXIS BoxLayout keeps rows and spacers in insertion order, and removeKeyValuePair
        // relies on that to find a row's spacer at the next index.
        contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));
        // 创建滚动面板
        scrollPane = new JScrollPane(contentPanel);
        scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
        // No horizontal scrollbar is ever shown; a scrollbar appears only vertically, once the
        // rows are taller than the viewport.
        scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        // 添加到主面板
        add(topPanel, BorderLayout.NORTH);
        add(scrollPane, BorderLayout.CENTER);
        // 添加默认的一个键值对组
        addNewKeyValuePair();
    }

    /**
     * 添加新的键值对输入组
     */
    private void addNewKeyValuePair() {
        // Both fields start empty, so getKeyValuePairs skips this row until the user fills in
        // both.
        addNewKeyValuePair("", "");
    }

    /**
     * 添加新的键值对输入组
     *
     * @param key   名称
     * @param value CSS选择器
     */
    public void addNewKeyValuePair(String key, String value) {
        // Each call builds a fresh row; the remove button's listener captures this pairPanel, so
        // it always removes its own row.
        JPanel pairPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 5));
        // LEFT_ALIGNMENT keeps every row flush left in the vertical BoxLayout.
        pairPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
        // 创建CSS选择器输入框
        JTextField selectorField = new JTextField();
        selectorField.setPreferredSize(new Dimension(200, 25));
        selectorField.setToolTipText("输入CSS选择器");
        // Note the crossed parameters: value fills the selector field and key fills the name
        // field.
        selectorField.setText(value);
        // 创建名称输入框
        JTextField nameField = new JTextField();
        nameField.setPreferredSize(new Dimension(150, 25));
        nameField.setToolTipText("输入名称");
        nameField.setText(key);
        // 创建减号按钮（用于删除此键值对）
        JButton removeButton = new JButton("-");
        removeButton.setPreferredSize(new Dimension(30, 25));
        removeButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                removeKeyValuePair(pairPanel);
            }
        });
        // 添加组件到键值对面板
        pairPanel.add(new JLabel("选择器: "));
        pairPanel.add(selectorField);
        pairPanel.add(Box.createHorizontalStrut(10));
        // getKeyValuePairs matches on these exact label texts and expects each field directly
        // after its label; renaming a label or inserting a component between a label and its field
        // makes the row read back as empty.
        pairPanel.add(new JLabel("名称: "));
        pairPanel.add(nameField);
        pairPanel.add(Box.createHorizontalStrut(10));
        pairPanel.add(removeButton);
        // 添加到内容面板
        contentPanel.add(pairPanel);
        // A 5-pixel spacer follows every row; removeKeyValuePair takes it out with the row panel.
        contentPanel.add(Box.createVerticalStrut(5));
        // keyValuePairs holds only row panels, not spacers, so its size is the row count that
        // removeKeyValuePair checks.
        keyValuePairs.add(pairPanel);
        // 重新验证和绘制
        contentPanel.revalidate();
        contentPanel.repaint();
        // 滚动到底部（如果需要）
        JScrollBar verticalScrollBar = scrollPane.getVerticalScrollBar();
        // Jumps the vertical scrollbar to its maximum so the bottom of the list, where the new row
        // went, is in view.
        verticalScrollBar.setValue(verticalScrollBar.getMaximum());
        // 获取焦点到新添加的选择器输入框
        selectorField.requestFocusInWindow();
        // Listeners get ADD for every row, including the empty default row made in the
        // constructor; at that point no listener can be registered yet. Removal fires REMOVE.
        fireKeyValueChanged(new KeyValueChangeEvent(this, KeyValueChangeEvent.Type.ADD));
    }

    /**
     * 删除指定的键值对组
     *
     * @param pairPanel 要删除的键值对面板
     */
    private void removeKeyValuePair(JPanel pairPanel) {
        // 确保至少保留一个键值对
        if (keyValuePairs.size() <= 1) {
            // With one row or fewer left, the click only shows an information dialog; nothing is
            // removed and no REMOVE event fires.
            JOptionPane.showMessageDialog(this, "至少需要保留一个选择器",
                    "提示", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // 从列表中移除
        keyValuePairs.remove(pairPanel);
        // 从内容面板中移除（连同其后的间隔）
        contentPanel.remove(contentPanel.getComponentZOrder(pairPanel) + 1);
        // Order matters: the spacer at the row's index + 1 goes first, because removing the row
        // first would shift the spacer down to the row's old index and the + 1 would then hit the
        // next row.
        contentPanel.remove(pairPanel);
        // 重新验证和绘制
        contentPanel.revalidate();
        contentPanel.repaint();
        // The event carries only this panel as its source and the change type; it does not say
        // which row was added or removed.
        fireKeyValueChanged(new KeyValueChangeEvent(this, KeyValueChangeEvent.Type.REMOVE));
    }

    /**
     * 添加键值变化事件监听器
     */
    public void addKeyValueChangeListener(KeyValueChangeListener listener) {
        // Null and already-registered listeners are ignored, so each listener gets at most one
        // call per event.
        if (listener != null && !changeListeners.contains(listener)) {
            changeListeners.add(listener);
        }
    }

    /**
     * 移除键值变化事件监听器
     */
    public void removeKeyValueChangeListener(KeyValueChangeListener listener) {
        if (listener != null) {
            changeListeners.remove(listener);
        }
    }

    /**
     * 触发键值变化事件
     */
    private void fireKeyValueChanged(KeyValueChangeEvent event) {
        // Listeners run synchronously, in registration order; if one throws, the rest are skipped
        // and the exception propagates out of addNewKeyValuePair or removeKeyValuePair.
        for (KeyValueChangeListener listener : changeListeners) {
            listener.keyValueChanged(event);
        }
    }

    /**
     * 获取所有键值对数据
     *
     * @return 包含所有键值对的列表
     */
    public List<KeyValuePair> getKeyValuePairs() {
        // The result follows the display order of the rows, and rows with a blank selector or a
        // blank name are left out, so the list can be shorter than the row count or empty.
        List<KeyValuePair> result = new ArrayList<>();
        for (JPanel pairPanel : keyValuePairs) {
            Component[] components = pairPanel.getComponents();
            // 查找选择器输入框和名称输入框
            for (int i = 0; i < components.length; i++) {
                // Example: a row's components are [selector label, selector field, strut, name
                // label, name field, strut, button]; i = 0 matches and the selector is read from
                // index 1, then j scans from 1, matches the name label at 3 and reads the name
                // from index 4.
                if (components[i] instanceof JLabel
                        && "选择器: ".equals(((JLabel) components[i]).getText())
                        && i + 1 < components.length && components[i + 1] instanceof JTextField) {
                    String selector = ((JTextField) components[i + 1]).getText().trim();
                    // 查找名称输入框
                    for (int j = i + 1; j < components.length; j++) {
                        if (components[j] instanceof JLabel
                                && "名称: ".equals(((JLabel) components[j]).getText())
                                && j + 1 < components.length && components[j + 1] instanceof JTextField) {
                            String name = ((JTextField) components[j + 1]).getText().trim();
                            // 只添加非空的数据
                            if (!selector.isEmpty() && !name.isEmpty()) {
                                // KeyValuePair takes (selector, name), the reverse of the (key,
                                // value) order of addNewKeyValuePair.
                                result.add(new KeyValuePair(selector, name));
                            }
                            // Only the first name label after the selector is used.
                            break;
                        }
                    }
                    // Stops at the first selector label, so each row yields at most one pair.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * 键值对数据类
     */
    public static class KeyValuePair {
        /**
         * Both fields are final and have only getters; values coming from getKeyValuePairs are
         * already trimmed and non-empty.
         */
        private final String selector;
        private final String name;

        public KeyValuePair(String selector, String name) {
            this.selector = selector;
            this.name = name;
        }

        public String getSelector() {
            return selector;
        }

        public String getName() {
            return name;
        }

        @Override
        public String toString() {
            return "KeyValuePair{" +
                    "selector='" + selector + '\'' +
                    ", name='" + name + '\'' +
                    '}';
        }
    }


    /**
     * 键值对变化事件
     */
    public static class KeyValueChangeEvent extends EventObject {
        /**
         * ADD is fired for each appended row and REMOVE for each deleted row.
         */
        public enum Type {ADD, REMOVE}

        private final Type type;

        public KeyValueChangeEvent(Object source, Type type) {
            super(source);
            this.type = type;
        }

        public Type getType() {
            return type;
        }
    }

    /**
     * 键值对变化监听器
     */
    public interface KeyValueChangeListener extends EventListener {
        /**
         * Called synchronously on the thread that added or removed the row, once per change.
         */
        void keyValueChanged(KeyValueChangeEvent event);
    }
}
