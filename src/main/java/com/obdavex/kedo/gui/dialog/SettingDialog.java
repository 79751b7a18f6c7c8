/*
 * Edits the general settings in the ConfigUtil singleton: language, theme, font size, two
 * directories, download options chosen by list index, two format strings and a list of on/off
 * switches. The constructor fills the combo boxes, registers each switch as a checkbox with its
 * getter and setter, builds the form from those lists and then calls loadConfig. saveConfig checks
 * both directories first and writes nothing if a check fails. Otherwise it stores every value,
 * applies a changed task limit to the running main window at once, and persists App.config.
 */
package com.obdavex.kedo.gui.dialog;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.enums.ThemeEnum;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.utils.MyPathUtil;
import com.obdavex.kedo.App;
import com.obdavex.kedo.gui.form.MainWindow;
import com.obdavex.kedo.utils.ComponentUtil;
import com.obdavex.kedo.utils.OpenDirectoryUtil;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

/**
 * 常规设置（F4）：与网页版的 get/updateSharedSettings 同一组设置、同样的范围和路径检查
 */
public class SettingDialog extends JDialog {

    /**
     * Fixed once at class initialization from the language setting then in effect.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    private final ConfigUtil configUtil = ConfigUtil.getInstance();

    final JComboBox<String> languageComboBox = new JComboBox<>();
    final JComboBox<String> themeComboBox = new JComboBox<>();
    /**
     * Starts at 13, range 8 to 40 in steps of 1; loadConfig clamps the stored size to the same
     * range.
     */
    final JSpinner fontSizeSpinner = new JSpinner(new SpinnerNumberModel(13, 8, 40, 1));
    final JTextField saveFilePathTextField = new JTextField(28);
    final JTextField tempFileDirTextField = new JTextField(28);
    /** 下标 0..4 */
    final JComboBox<String> concurrentComboBox = new JComboBox<>(new String[]{"1", "2", "4", "8", "16"});
    /** 下标 0..7，即 VideoQualityEnum 中 QDEFAULT 之前的清晰度 */
    final JComboBox<String> qualityComboBox = new JComboBox<>();
    /** 下标 0..5 */
    final JComboBox<String> speedLimitComboBox = new JComboBox<>();
    /** 下标 0..6，任务数为 1<<下标 */
    final JComboBox<String> maxLimitTaskComboBox = new JComboBox<>();
    final JTextField fileNameFormatTextField = new JTextField(28);
    final JTextField filePathFormatTextField = new JTextField(28);
    final JButton saveButton = new JButton(res.getString("save"));

    /** 开关：界面上的勾选框和它对应的设置 */
    record Switch(JCheckBox checkBox, Supplier<Boolean> getter, Consumer<Boolean> setter) {
    }

    /**
     * Registration order is the display order and the order in which loadConfig and saveConfig
     * walk the switches.
     */
    final List<Switch> switches = new ArrayList<>();

    public SettingDialog() {
        super(App.mainFrame, res.getString("generalSettings"));
        ComponentUtil.setPreferSizeAndLocateToCenter(this, 0.5, 0.8);
        setModal(true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        ComponentUtil.setESCKey(this);
        // Each language's name is shown in its own locale; entries follow LocaleEnum order, so the
        // selected index is the stored language value.
        for (LocaleEnum localeEnum : LocaleEnum.values()) {
            languageComboBox.addItem(localeEnum.getLocale().getDisplayName(localeEnum.getLocale()));
        }
        // Theme entries follow ThemeEnum order; saveConfig maps the index back with
        // ThemeEnum.values().
        for (ThemeEnum themeEnum : ThemeEnum.values()) {
            themeComboBox.addItem(themeEnum.getName());
        }
        // Adds the first eight VideoQualityEnum values, indexes 0 to 7, matching the clamp in
        // loadConfig.
        for (int i = 0; i <= 7; i++) {
            qualityComboBox.addItem(VideoQualityEnum.values()[i].getDescription());
        }
        // Index 0 means no limit; indexes 1 to 5 are the listed speeds.
        speedLimitComboBox.addItem(res.getString("settingSpeedUnlimited"));
        for (String speed : new String[]{"1 MB/s", "2 MB/s", "5 MB/s", "10 MB/s", "20 MB/s"}) {
            speedLimitComboBox.addItem(speed);
        }
        // Shows 1, 2, 4, 8, 16, 32 and 64; the index, not the count, is what gets stored.
        for (int i = 0; i <= 6; i++) {
            maxLimitTaskComboBox.addItem(String.valueOf(1 << i));
        }
        ConfigUtil c = configUtil;
        // Switches must be registered before buildContentPanel, which only lays out the checkboxes
        // already in the list.
        addSwitch("settingAutoCheckUpdate", c::isAutoCheckUpdate, c::setAutoCheckUpdate);
        addSwitch("settingAudioOpen", c::isAudioOpen, c::setAudioOpen);
        addSwitch("settingDefaultDownloadVideo", c::isDefaultDownloadVideo, c::setDefaultDownloadVideo);
        addSwitch("settingDefaultDownloadAudio", c::isDefaultDownloadAudio, c::setDefaultDownloadAudio);
        addSwitch("settingDefaultDownloadCover", c::isDefaultDownloadCover, c::setDefaultDownloadCover);
        addSwitch("settingDefaultDownloadImg", c::isDefaultDownloadImg, c::setDefaultDownloadImg);
        addSwitch("settingDefaultDownloadText", c::isDefaultDownloadText, c::setDefaultDownloadText);
        addSwitch("settingUseNewFileNameSanitize", c::isUseNewFileNameSanitize, c::setUseNewFileNameSanitize);
        addSwitch("settingAudioFirstDownload", c::isAudioFirstDownload, c::setAudioFirstDownload);
        addSwitch("settingAllDownloadOneDir", c::isAllDownloadOneDir, c::setAllDownloadOneDir);
        addSwitch("settingBatchUseSingleExtractTitle", c::isBatchUseSingleExtractTitle, c::setBatchUseSingleExtractTitle);
        addSwitch("settingBrowserExtractSuccessAutoClose", c::isBrowserExtractSuccessAutoClose, c::setBrowserExtractSuccessAutoClose);
        addSwitch("settingBrowserExtractAutoPop", c::isBrowserExtractAutoPop, c::setBrowserExtractAutoPop);
        addSwitch("settingTsMergeFailAutoFileMerge", c::isTsMergeFailAutoFileMerge, c::setTsMergeFailAutoFileMerge);
        addSwitch("settingTencentLocalExtract", c::isTencentLocalExtract, c::setTencentLocalExtract);
        addSwitch("settingMessageNotify", c::isMessageNotify, c::setMessageNotify);
        addSwitch("settingOpenFileNameFormat", c::isOpenFileNameFormat, c::setOpenFileNameFormat);
        addSwitch("settingOpenFilePathFormat", c::isOpenFilePathFormat, c::setOpenFilePathFormat);
        addSwitch("settingAutoRetryExtract", c::isAutoRetryExtract, c::setAutoRetryExtract);
        addSwitch("settingMonitorStatusColorful", c::isMonitorStatusColorful, c::setMonitorStatusColorful);
        addSwitch("settingM3u8UseNM3u8DL", c::isM3u8UseNM3u8DL, c::setM3u8UseNM3u8DL);
        addSwitch("settingAiyoutenPreferUseNm3u8Dl", c::isAiyoutenPreferUseNm3u8Dl, c::setAiyoutenPreferUseNm3u8Dl);
        addSwitch("settingYoutubePreferUseYtDlp", c::isYoutubePreferUseYtDlp, c::setYoutubePreferUseYtDlp);
        addSwitch("settingXiaohongshuUseNewParser", c::isXiaohongshuUseNewParser, c::setXiaohongshuUseNewParser);

        setLayout(new BorderLayout(8, 8));
        add(new JScrollPane(buildContentPanel()), BorderLayout.CENTER);
        add(buildButtonPanel(), BorderLayout.SOUTH);
        // Runs last so every combo box already has its items; setSelectedIndex on an empty box
        // would be out of range.
        loadConfig();
    }

    private void addSwitch(String key, Supplier<Boolean> getter, Consumer<Boolean> setter) {
        switches.add(new Switch(new JCheckBox(res.getString(key)), getter, setter));
    }

    private JPanel buildContentPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(BorderFactory.createEmptyBorder(12, 12, 4, 12));
        GridBagConstraints c = new GridBagConstraints();
        c.insets = new Insets(4, 4, 4, 4);
        c.anchor = GridBagConstraints.WEST;
        c.fill = GridBagConstraints.HORIZONTAL;
        int row = 0;
        addRow(panel, c, row++, res.getString("settingLanguage"), languageComboBox);
        addRow(panel, c, row++, res.getString("settingTheme"), themeComboBox);
        addRow(panel, c, row++, res.getString("settingFontSize"), fontSizeSpinner);
        addRow(panel, c, row++, res.getString("settingSaveFilePath"), dirChooser(saveFilePathTextField));
        addRow(panel, c, row++, res.getString("settingTempFileDir"), dirChooser(tempFileDirTextField));
        addRow(panel, c, row++, res.getString("settingDownloadConcurrent"), concurrentComboBox);
        addRow(panel, c, row++, res.getString("settingDownloadQuality"), qualityComboBox);
        addRow(panel, c, row++, res.getString("settingDownloadSpeedLimit"), speedLimitComboBox);
        addRow(panel, c, row++, res.getString("settingDownloadMaxLimitTask"), maxLimitTaskComboBox);
        addRow(panel, c, row++, res.getString("settingFileNameFormat"), fileNameFormatTextField);
        addRow(panel, c, row++, res.getString("settingFilePathFormat"), filePathFormatTextField);
        // An empty label keeps the format hint aligned under the format fields in column 1.
        addRow(panel, c, row++, "", new JLabel(res.getString("settingFormatHint")));

        // Zero rows means rows grow as needed: the 24 switches fill 12 rows of two.
        JPanel switchPanel = new JPanel(new GridLayout(0, 2, 8, 2));
        for (Switch s : switches) {
            switchPanel.add(s.checkBox());
        }
        // gridwidth 2 spans both columns; it is left at 2 for the restart hint row below.
        c.gridx = 0;
        c.gridy = row++;
        c.gridwidth = 2;
        panel.add(switchPanel, c);
        c.gridy = row;
        panel.add(new JLabel(res.getString("settingRestartHint")), c);
        return panel;
    }

    /** 路径输入框加一个“选择”按钮（OpenDirectoryUtil 选目录） */
    private JPanel dirChooser(JTextField textField) {
        JPanel panel = new JPanel(new BorderLayout(4, 0));
        JButton chooseButton = new JButton(res.getString("settingChooseDir"));
        chooseButton.addActionListener(e -> {
            // The text field changes only when openDir returns a directory; a null leaves the
            // current path in place.
            File dir = OpenDirectoryUtil.openDir(this);
            if (dir != null) {
                textField.setText(dir.getAbsolutePath());
            }
        });
        panel.add(textField, BorderLayout.CENTER);
        panel.add(chooseButton, BorderLayout.EAST);
        return panel;
    }

    private JPanel buildButtonPanel() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        // Closes only when saveConfig accepts both paths; otherwise the dialog stays open with the
        // edits.
        saveButton.addActionListener(e -> {
            if (saveConfig()) {
                dispose();
            }
        });
        JButton cancelButton = new JButton(res.getString("cancel"));
        cancelButton.addActionListener(e -> dispose());
        panel.add(saveButton);
        panel.add(cancelButton);
        return panel;
    }

    /**
     * Label in column 0 without extra width and field in column 1 with weightx 1, so fields take
     * the spare width; c is shared, so each varying value is reset.
     */
    private void addRow(JPanel panel, GridBagConstraints c, int row, String label, JComponent field) {
        c.gridx = 0;
        c.gridy = row;
        c.gridwidth = 1;
        c.weightx = 0;
        panel.add(new JLabel(label), c);
        c.gridx = 1;
        c.weightx = 1;
        panel.add(field, c);
    }

    private void loadConfig() {
        // Stored indexes are clamped into each list's range before selection, e.g. a stored
        // concurrency of 9 selects index 4 and -1 selects index 0, so a bad config value cannot
        // throw here.
        languageComboBox.setSelectedIndex(clamp(configUtil.getLanguageSelected(), 0, LocaleEnum.values().length - 1));
        // getMatch turns the stored theme name into an enum constant whose ordinal is its combo
        // index.
        themeComboBox.setSelectedIndex(ThemeEnum.getMatch(configUtil.getTheme()).ordinal());
        fontSizeSpinner.setValue(clamp(configUtil.getFontSize(), 8, 40));
        saveFilePathTextField.setText(configUtil.getSaveFilePath());
        tempFileDirTextField.setText(configUtil.getTempFileDir());
        concurrentComboBox.setSelectedIndex(clamp(configUtil.getDownloadConcurrent(), 0, 4));
        qualityComboBox.setSelectedIndex(clamp(configUtil.getDownloadQuality(), 0, 7));
        speedLimitComboBox.setSelectedIndex(clamp(configUtil.getDownloadSpeedLimitSelected(), 0, 5));
        maxLimitTaskComboBox.setSelectedIndex(clamp(configUtil.getDownloadMaxLimitTask(), 0, 6));
        fileNameFormatTextField.setText(configUtil.getFileNameFormat());
        filePathFormatTextField.setText(configUtil.getFilePathFormat());
        // Each checkbox takes its state from the getter registered with it.
        for (Switch s : switches) {
            s.checkBox().setSelected(s.getter().get());
        }
    }

    /**
     * 检查两个路径（存在、字符合法、互不相同）后写入设置并保存；检查不过时提示并返回 false，设置不变
     */
    private boolean saveConfig() {
        // Paths are trimmed before checking and are stored trimmed.
        String saveFilePath = StrUtil.trim(saveFilePathTextField.getText());
        String tempFileDir = StrUtil.trim(tempFileDirTextField.getText());
        // The save path is checked first and the temp path only if it passes, so at most one
        // message is shown.
        String error = checkPath(saveFilePath, res.getString("settingSaveFilePath"), false);
        if (error == null) {
            error = checkPath(tempFileDir, res.getString("settingTempFileDir"), true);
        }
        // Plain string comparison of the trimmed paths, run only once both paths are valid.
        if (error == null && saveFilePath.equals(tempFileDir)) {
            error = res.getString("settingPathSame");
        }
        if (error != null) {
            JOptionPane.showMessageDialog(this, error, res.getString("message"), JOptionPane.WARNING_MESSAGE);
            return false;
        }
        configUtil.setSaveFilePath(saveFilePath);
        configUtil.setTempFileDir(tempFileDir);
        // Each combo setting below is stored as the selected index, not the shown text; choosing
        // "4" for concurrency stores 2.
        configUtil.setLanguageSelected(languageComboBox.getSelectedIndex());
        configUtil.setTheme(ThemeEnum.values()[themeComboBox.getSelectedIndex()].getName());
        // A SpinnerNumberModel built from int arguments holds Integer values, which makes this
        // cast hold.
        configUtil.setFontSize((Integer) fontSizeSpinner.getValue());
        configUtil.setDownloadConcurrent(concurrentComboBox.getSelectedIndex());
        configUtil.setDownloadQuality(qualityComboBox.getSelectedIndex());
        configUtil.setDownloadSpeedLimitSelected(speedLimitComboBox.getSelectedIndex());
        // Compared with the stored index before it is overwritten below, so the running limit is
        // only refreshed on a change; index 3, for example, sets 1 << 3 = 8 tasks.
        int maxTaskIndex = maxLimitTaskComboBox.getSelectedIndex();
        if (maxTaskIndex != configUtil.getDownloadMaxLimitTask()) {
            // 同时下载任务数立即生效
            MainWindow mainWindow = MainWindow.getInstance();
            // Null checks skip the live update when the main window or its limiter does not exist;
            // the new value is still saved.
            if (mainWindow != null && mainWindow.getDownloadTaskConcurrentLimit() != null) {
                mainWindow.getDownloadTaskConcurrentLimit().refreshMaxCount(1 << maxTaskIndex);
            }
        }
        configUtil.setDownloadMaxLimitTask(maxTaskIndex);
        // Format strings are stored untrimmed, unlike the paths; nullToEmpty maps a null to an
        // empty string.
        configUtil.setFileNameFormat(StrUtil.nullToEmpty(fileNameFormatTextField.getText()));
        configUtil.setFilePathFormat(StrUtil.nullToEmpty(filePathFormatTextField.getText()));
        // Each switch's setter receives its checkbox state, in registration order.
        for (Switch s : switches) {
            s.setter().accept(s.checkBox().isSelected());
        }
        // Runs after every setter, so the saved config holds all the values above.
        App.config.save();
        return true;
    }

    /**
     * 与网页版同样的检查：不能为空、必须存在、不含非法字符（临时目录另有限制）；通过时返回 null
     */
    private static String checkPath(String path, String name, boolean temp) {
        // The first failing check ends the method, so a path missing on disk never reaches the
        // MyPathUtil character rules; temp picks which of the two rules applies.
        if (StrUtil.isBlank(path)) {
            return res.getString("settingPathEmpty").formatted(name);
        }
        if (!new File(path).exists()) {
            return res.getString("settingPathNotExist").formatted(name);
        }
        boolean valid = temp ? MyPathUtil.isTempValidPath(path) : MyPathUtil.isValidPath(path);
        return valid ? null : res.getString("settingPathIllegal").formatted(name);
    }

    /**
     * Limits value to min..max, e.g. clamp(9, 0, 4) is 4 and clamp(-1, 0, 4) is 0.
     */
    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
