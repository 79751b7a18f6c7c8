package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.swing.clipboard.ClipboardUtil;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.model.ExtractResourceItemListTable;
import com.obdavex.client.model.ExtractResourceItemModel;
import com.obdavex.client.service.DownloadService;
import com.obdavex.client.util.JTableUtil;
import com.obdavex.common.component.Result;
import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.utils.FontUtil;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.downloader.donwloader.DownloadHelper;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.form.MainWindow;
import com.obdavex.kedo.utils.ComponentUtil;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExtractResourceListDialog extends JFrame {

    private static final Logger log = LoggerFactory.getLogger(ExtractResourceListDialog.class);
    private JPanel contentPane;
    private JButton allDownloadBtn;
    private JButton selectDownloadBtn;
    private JTable videoListTable;
    private JButton clearTableBtn;
    private JCheckBox textCheckBox;
    private JCheckBox picCheckBox;
    private JCheckBox videoCheckBox;
    private JCheckBox linkCheckBox;
    private DefaultTableModel tableModel;
    private final UserServiceClient userServiceClient = UserServiceClient.INSTANCE;
    private final static ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    private final Set<String> hadPutDownloadIndexSet = ConcurrentHashMap.newKeySet();
    private final AtomicInteger putDownloadCount = new AtomicInteger(0);
    private static final String putDownloadMessageFormat = "您已成功提交%s个解析任务，只有解析成功才会出现在下载列表，请勿重复提交！";


    public ExtractResourceListDialog() {
        setContentPane(contentPane);
        setTitle("嗅探结果");
        getRootPane().setDefaultButton(allDownloadBtn);
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.4, 0.7);
        allDownloadBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int taskCount = putDownloadTask(false);
                JOptionPane.showConfirmDialog(contentPane, putDownloadMessageFormat.formatted(taskCount), "任务提交", JOptionPane.DEFAULT_OPTION);
            }
        });
        selectDownloadBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                int taskCount = putDownloadTask(true);
                JOptionPane.showConfirmDialog(contentPane, putDownloadMessageFormat.formatted(taskCount), "任务提交", JOptionPane.DEFAULT_OPTION);
            }
        });
        init();

        JPopupMenu popupMenu = new JPopupMenu();
        JMenuItem miCopyVideoTitle = new JMenuItem(res.getString("copyVideoTitle"));
        popupMenu.add(miCopyVideoTitle);
        miCopyVideoTitle.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyVideoTitleAction();
            }
        });

        JMenuItem miCopyVideoLink = new JMenuItem(res.getString("copyVideoLink"));
        popupMenu.add(miCopyVideoLink);
        miCopyVideoLink.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                copyVideoLinkAction();
            }
        });
        JMenuItem miSelect = new JMenuItem("选择");
        popupMenu.add(miSelect);
        miSelect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                selectAction();
            }
        });
        JMenuItem miReverseSelect = new JMenuItem("反选");
        popupMenu.add(miReverseSelect);
        miReverseSelect.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                reverseSelectAction();
            }
        });
        videoListTable.setComponentPopupMenu(popupMenu);
        clearTableBtn.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                url2SniffMap.clear();
                for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
                    tableModel.removeRow(i);
                }
            }
        });
        textCheckBox.setSelected(true);
        picCheckBox.setSelected(true);
        linkCheckBox.setSelected(true);
        videoCheckBox.setSelected(true);
        textCheckBox.addActionListener(e -> refreshDataDisplay());
        picCheckBox.addActionListener(e -> refreshDataDisplay());
        linkCheckBox.addActionListener(e -> refreshDataDisplay());
        videoCheckBox.addActionListener(e -> refreshDataDisplay());
    }

    Map<String, ExtractResourceItemModel> url2SniffMap = new LinkedHashMap<>();

    private void refreshDataDisplay() {
        for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
            tableModel.removeRow(i);
        }
        for (ExtractResourceItemModel extractResourceItemModel : url2SniffMap.values()) {
            if (!FileTypeEnum.image.equals(extractResourceItemModel.getResourceType()) || picCheckBox.isSelected()) {
                if (!FileTypeEnum.video.equals(extractResourceItemModel.getResourceType()) || videoCheckBox.isSelected()) {
                    if (!FileTypeEnum.link.equals(extractResourceItemModel.getResourceType()) || linkCheckBox.isSelected()) {
                        if (!FileTypeEnum.text.equals(extractResourceItemModel.getResourceType()) || textCheckBox.isSelected()) {
                            Object[] data = {extractResourceItemModel.getTitle(), extractResourceItemModel.getUrl(), extractResourceItemModel.getResourceType(), false, "", extractResourceItemModel};
                            tableModel.addRow(data);
                        }
                    }
                }
            }
        }

    }

    public void addItem(ExtractResourceItemModel extractResourceItemModel) {
        if (url2SniffMap.containsKey(extractResourceItemModel.getUrl())) {
            return;
        }
        url2SniffMap.put(extractResourceItemModel.getUrl(), extractResourceItemModel);
        Object[] data = {
                extractResourceItemModel.getTitle(),
                extractResourceItemModel.getUrl(),
                extractResourceItemModel.getResourceType(),
                false,
                "",
                extractResourceItemModel
        };
        tableModel.addRow(data);
        updateUI();
    }


    private int getSelectIndex() {
        int index = videoListTable.getSelectedRow();
        if (index < 0) {
            return index;
        }
        return videoListTable.convertRowIndexToModel(index);
    }

    private void copyVideoLinkAction() {
        int[] index = videoListTable.getSelectedRows();
        StringBuilder sb = new StringBuilder();
        for (int i : index) {
            int destIndex = videoListTable.convertRowIndexToModel(i);
            ExtractResourceItemModel videoListItem = (ExtractResourceItemModel) tableModel.getValueAt(destIndex, ExtractResourceItemListTable.header.self.ordinal());
            String content = videoListItem.getUrl();
            sb.append(content).append("\n");
        }
        ClipboardUtil.setStr(sb.toString());
    }

    private void selectAction() {
        int[] index = videoListTable.getSelectedRows();
        for (int i : index) {
            int destIndex = videoListTable.convertRowIndexToModel(i);
            tableModel.setValueAt(true, destIndex, ExtractResourceItemListTable.header.selectState.ordinal());
        }
    }

    private void reverseSelectAction() {
        int[] index = videoListTable.getSelectedRows();
        for (int i : index) {
            int destIndex = videoListTable.convertRowIndexToModel(i);
            tableModel.setValueAt(false, destIndex, ExtractResourceItemListTable.header.selectState.ordinal());
        }
    }

    private void copyVideoTitleAction() {
        int[] index = videoListTable.getSelectedRows();
        StringBuilder sb = new StringBuilder();
        for (int i : index) {
            int destIndex = videoListTable.convertRowIndexToModel(i);
            ExtractResourceItemModel videoListItem = (ExtractResourceItemModel) tableModel.getValueAt(destIndex, ExtractResourceItemListTable.header.self.ordinal());
            String content = videoListItem.getTitle();
            sb.append(content).append("\n");
        }
        ClipboardUtil.setStr(sb.toString());
    }

    private void updateParseState(int index, String state) {
        if (index < 0) {
            return;
        }
        tableModel.getDataVector().get(index).set(ExtractResourceItemListTable.header.extractState.ordinal(), state);
        updateUI();
    }

    public void updateUI() {
        if (videoListTable != null) {
            SwingUtilities.invokeLater(() -> {
                videoListTable.updateUI();
            });
        }
    }

    void init() {
        tableModel = ExtractResourceItemListTable.prepareTableModel();
        videoListTable.setModel(tableModel);
        videoListTable.setIntercellSpacing(new Dimension(1, 1));
        videoListTable.setShowHorizontalLines(true);
        videoListTable.setRowSelectionAllowed(true);
        videoListTable.setAutoCreateRowSorter(true);
        videoListTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        videoListTable.getColumnModel().getColumn(0).setPreferredWidth(400);
        JTableUtil.hideColumn(videoListTable, ExtractResourceItemListTable.header.self.ordinal());
        if (OSinfo.isWindows() && FontUtil.checkFontInstalled(FontUtil.SUPPORT_KOREA_JAPAN_FONT)) {
            Font font = new Font(FontUtil.SUPPORT_KOREA_JAPAN_FONT, Font.PLAIN, 12);
            videoListTable.setFont(font);
        }
    }

    public void reset() {
        hadPutDownloadIndexSet.clear();
        url2SniffMap.clear();
        for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
            tableModel.removeRow(i);
        }
    }

    private int putDownloadTask(boolean selectFlag) {
        try {
            Result<Boolean> result = userServiceClient.checkIfCanExtract();
            if (!result.getData()) {
                JOptionPane.showConfirmDialog(contentPane, res.getString("pleaseShareToGetScore"), "任务提交", JOptionPane.OK_CANCEL_OPTION);
            }
        } catch (Exception e) {
            JOptionPane.showConfirmDialog(contentPane, res.getString("checkExtractScoreFail"), "任务提交", JOptionPane.OK_CANCEL_OPTION);
            throw new RuntimeException(e);
        }

        ThreadPoolExecutor batchExecutor = GlobalExecutor.getBatchExecutor();
        int taskCount = 0;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            boolean selected = (boolean) tableModel.getValueAt(i, ExtractResourceItemListTable.header.selectState.ordinal());
            if (!selected && selectFlag) {
                continue;
            }
            final ExtractResourceItemModel extractResourceItemModel = (ExtractResourceItemModel) tableModel.getValueAt(i, ExtractResourceItemListTable.header.self.ordinal());
            if (hadPutDownloadIndexSet.contains(extractResourceItemModel.getUrl())) {
                log.warn("视频[{}]已提交过。", extractResourceItemModel.getUrl());
            }
            taskCount++;
            updateParseState(i, "准备提交");
            int finalI = i;
            batchExecutor.submit(new Runnable() {
                @Override
                public void run() {
                    VideoInfo videoInfo = null;
                    try {
                        if (extractResourceItemModel.getResourceType().equals(FileTypeEnum.text)) {
                            videoInfo = DownloadHelper.createVideoInfoByUrl(extractResourceItemModel.getUrl(), null);
                            videoInfo.setTitle(extractResourceItemModel.getTitle());
                            videoInfo.getSelectedVideoInfoItem().setVideoQualityEnum(VideoQualityEnum.MARKDOWN).setFileExt("md").setTextContent(extractResourceItemModel.getContent());
                            videoInfo.getDownloadConfig().setGroupName(extractResourceItemModel.getGroup());
                        } else if (extractResourceItemModel.getResourceType().equals(FileTypeEnum.image)) {
                            videoInfo = DownloadHelper.createVideoInfoByUrl(extractResourceItemModel.getUrl(), null);
                            videoInfo.getDownloadConfig().setHeaders(extractResourceItemModel.getHeaders());
                            videoInfo.getSelectedVideoInfoItem().setFileExt("jpg");
                            videoInfo.setTitle(extractResourceItemModel.getTitle());
                            videoInfo.getDownloadConfig().setGroupName(extractResourceItemModel.getGroup());

                        } else {
                            videoInfo = DownloadService.getInstance().extractVideo(extractResourceItemModel.getUrl());
                        }
                        MainWindow.getInstance().putVideoInfoIntoDownload(videoInfo, null);
                        putDownloadCount.incrementAndGet();
                        updateParseState(finalI, "提交成功");
                        hadPutDownloadIndexSet.add(extractResourceItemModel.getUrl());
                    } catch (Exception e) {
                        log.error("download{} fail", extractResourceItemModel.getUrl(), e);
                        updateParseState(finalI, "解析失败:" + e.getMessage());
                    }


                }
            });
        }
        return taskCount;
    }


    {
// GUI initializer generated by IntelliJ IDEA GUI Designer
// >>> IMPORTANT!! <<<
// DO NOT EDIT OR ADD ANY CODE HERE!
        $$$setupUI$$$();
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void $$$setupUI$$$() {
        contentPane = new JPanel();
        contentPane.setLayout(new GridLayoutManager(2, 1, new Insets(10, 10, 10, 10), -1, -1));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1));
        contentPane.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK, null, null, null, 0, false));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel2, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        selectDownloadBtn = new JButton();
        selectDownloadBtn.setText("选择下载");
        panel2.add(selectDownloadBtn, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        allDownloadBtn = new JButton();
        allDownloadBtn.setText("全选下载");
        panel2.add(allDownloadBtn, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        clearTableBtn = new JButton();
        clearTableBtn.setText("清空列表");
        panel2.add(clearTableBtn, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(1, 5, new Insets(0, 0, 0, 0), -1, -1));
        panel1.add(panel3, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        textCheckBox = new JCheckBox();
        textCheckBox.setText("文本");
        panel3.add(textCheckBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final Spacer spacer1 = new Spacer();
        panel3.add(spacer1, new GridConstraints(0, 4, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
        picCheckBox = new JCheckBox();
        picCheckBox.setText("图片");
        panel3.add(picCheckBox, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        videoCheckBox = new JCheckBox();
        videoCheckBox.setText("视频");
        panel3.add(videoCheckBox, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        linkCheckBox = new JCheckBox();
        linkCheckBox.setText("链接");
        panel3.add(linkCheckBox, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
        final JPanel panel4 = new JPanel();
        panel4.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1));
        contentPane.add(panel4, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
        final JScrollPane scrollPane1 = new JScrollPane();
        panel4.add(scrollPane1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
        videoListTable = new JTable();
        scrollPane1.setViewportView(videoListTable);
    }

    /**
     * @noinspection ALL
     */
    public JComponent $$$getRootComponent$$$() {
        return contentPane;
    }

}
