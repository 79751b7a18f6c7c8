/*
 * Shows a modal, step-by-step onboarding dialog in which each GuideCard (a title, an optional
 * description and an optional classpath image) becomes one page of a CardLayout. Previous and Next
 * buttons move a shared currentIndex through that list. The constructor builds every page up
 * front, keyed by card title, then wires up navigation. updateButtonStates runs after each move to
 * keep the buttons in step with the index. Next on the last page, the Skip button and the window
 * close each dispose the dialog, while showAppGuide builds the application's localized card list
 * and opens the wizard on the event thread.
 */
package com.obdavex.kedo.gui.component;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.kedo.App;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class UserGuideWizard {
    private JDialog guideDialog;
    /**
     * Copied from the caller's list in the constructor, so later changes to that list do not alter
     * the pages; its order is the page order.
     */
    private List<GuideCard> guideCards = new ArrayList<>();
    /**
     * Index of the page being shown; NavigationListener moves it by one step at a time, and
     * reaching size() closes the dialog.
     */
    private int currentIndex = 0;
    private JPanel cardPanel;
    private JButton prevButton;
    private JButton nextButton;
    private JButton skipButton;
    /**
     * Resolved once, when the class loads, by indexing LocaleEnum with the configured language; an
     * index outside that enum's range makes class initialization fail. Button labels, the
     * showAppGuide titles and the image-failure text in createImageLabel all come from this
     * bundle.
     */
    private final static ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[App.config.getLanguageSelected()].getLocale());

    public UserGuideWizard(JFrame parentFrame, String title, List<GuideCard> cards) {
        this.guideCards = new ArrayList<>(cards);
        this.guideDialog = new JDialog(parentFrame, title, true);
        guideDialog.setSize(700, 550);
        guideDialog.setLocationRelativeTo(parentFrame);
        guideDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        JPanel mainPanel = new JPanel(new BorderLayout());
        mainPanel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
        this.cardPanel = new JPanel(new CardLayout());
        for (GuideCard card : guideCards) {
            // The card title doubles as the CardLayout name that NavigationListener later passes
            // to show(); CardLayout initially displays the first page added, which matches
            // currentIndex 0.
            cardPanel.add(createScaledCardComponent(card), card.getTitle());
        }
        mainPanel.add(cardPanel, BorderLayout.CENTER);
        JPanel controlPanel = new JPanel(new BorderLayout());
        skipButton = new JButton(res.getString("skipGuide"));
        // Skipping only disposes the dialog; currentIndex is left unchanged.
        skipButton.addActionListener(e -> guideDialog.dispose());
        controlPanel.add(skipButton, BorderLayout.WEST);
        JPanel navPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 10));
        prevButton = new JButton(res.getString("previousStep"));
        nextButton = new JButton(res.getString("nextStep"));
        prevButton.addActionListener(new NavigationListener(-1));
        nextButton.addActionListener(new NavigationListener(1));
        navPanel.add(prevButton);
        navPanel.add(nextButton);
        controlPanel.add(navPanel, BorderLayout.CENTER);

        mainPanel.add(controlPanel, BorderLayout.SOUTH);

        // Must run after both buttons exist. With an empty list, Previous stays disabled, Next
        // reads nextStep, and one click moves the index to 1, which is at least size() 0, so the
        // dialog is disposed.
        updateButtonStates();
        guideDialog.add(mainPanel);
    }

    /**
     * Builds one page with the title on top, the width-capped image in the middle and the
     * description below it in a read-only wrapping text area, which is added only when the
     * description is non-empty.
     */
    private JPanel createScaledCardComponent(GuideCard card) {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200), 2),
                BorderFactory.createEmptyBorder(15, 15, 15, 15)
        ));
        panel.setBackground(Color.WHITE);

        JLabel titleLabel = new JLabel(card.getTitle(), SwingConstants.CENTER);
        titleLabel.setFont(new Font("微软雅黑", Font.BOLD, 22));
        panel.add(titleLabel, BorderLayout.NORTH);

        JPanel contentPanel = new JPanel(new BorderLayout(10, 10));

        contentPanel.add(createImageLabel(card), BorderLayout.CENTER);

        if (card.getDescription() != null && !card.getDescription().isEmpty()) {
            JTextArea descArea = new JTextArea(card.getDescription());
            descArea.setEditable(false);
            descArea.setLineWrap(true);
            descArea.setWrapStyleWord(true);
            descArea.setFont(new Font("微软雅黑", Font.PLAIN, 14));
            // Uses the white card background so the text area blends into the page.
            descArea.setBackground(panel.getBackground());
            contentPanel.add(new JScrollPane(descArea), BorderLayout.SOUTH);
        }

        panel.add(contentPanel, BorderLayout.CENTER);
        return panel;
    }

    private JLabel createImageLabel(GuideCard card) {
        // Without a path, an empty centered label still fills the center slot, so the page layout
        // stays the same.
        if (card.getImagePath() == null || card.getImagePath().isEmpty()) {
            return new JLabel("", SwingConstants.CENTER);
        }

        try {
            // The path is resolved on the classpath relative to this class; any exception while
            // loading, such as one caused by a missing resource, falls through to the text label
            // in the catch.
            ImageIcon originalIcon = new ImageIcon(getClass().getResource(card.getImagePath()));
            Image originalImage = originalIcon.getImage();

            int maxWidth = 500;
            int originalWidth = originalIcon.getIconWidth();
            int originalHeight = originalIcon.getIconHeight();

            int newWidth, newHeight;

            // Only wider images shrink, and they keep their aspect ratio: a 1000x600 image becomes
            // 500 wide and 600 / 1000 * 500 = 300 high, while a 400x300 image keeps its size.
            // Height is never capped.
            if (originalWidth > maxWidth) {
                newWidth = maxWidth;
                // 根据原宽高比计算高度
                newHeight = (int) ((double) originalHeight / originalWidth * newWidth);
            } else {
                newWidth = originalWidth;
                newHeight = originalHeight;
            }

            Image scaledImage = originalImage.getScaledInstance(newWidth, newHeight, Image.SCALE_SMOOTH);
            ImageIcon scaledIcon = new ImageIcon(scaledImage);

            JLabel imageLabel = new JLabel(scaledIcon, SwingConstants.CENTER);
            imageLabel.setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));

            return imageLabel;
        } catch (Exception e) {
            return new JLabel(res.getString("imageLoadFailed") + ": " + card.getImagePath(), SwingConstants.CENTER);
        }
    }

    /**
     * Draws the image itself at paint time instead of pre-scaling it, capping the width at
     * maxWidth and centering it horizontally.
     */
    private JPanel createImagePanel(GuideCard card) {
        return new JPanel() {
            private Image image;
            private int maxWidth = 500;

            {
                // The image loads once, when the panel is created; a failure leaves image null,
                // which makes painting show a fixed error string and sets the preferred size to
                // maxWidth x 100.
                try {
                    ImageIcon icon = new ImageIcon(getClass().getResource(card.getImagePath()));
                    image = icon.getImage();
                } catch (Exception e) {
                    image = null;
                }
                setBorder(BorderFactory.createEmptyBorder(10, 0, 10, 0));
                setBackground(Color.WHITE);
            }

            @Override
            protected void paintComponent(Graphics g) {
                super.paintComponent(g);
                if (image != null) {
                    int width = image.getWidth(this);
                    int height = image.getHeight(this);

                    // 限制最大宽度
                    if (width > maxWidth) {
                        // Example: an 800x400 image gives a ratio of 0.625 and is drawn at
                        // 500x250.
                        double ratio = (double) maxWidth / width;
                        width = maxWidth;
                        height = (int) (height * ratio);
                    }

                    // 水平居中
                    int x = (getWidth() - width) / 2;
                    // x is based on the panel's current width, so when the panel is narrower than
                    // the image, x goes negative and both sides are clipped.
                    g.drawImage(image, x, 0, width, height, this);
                } else {
                    g.drawString("图片加载失败", 10, 20);
                }
            }

            @Override
            public Dimension getPreferredSize() {
                if (image == null) {
                    return new Dimension(maxWidth, 100);
                }

                // Applies the same width cap as paintComponent, so the layout reserves exactly the
                // drawn size.
                int width = image.getWidth(this);
                int height = image.getHeight(this);

                if (width > maxWidth) {
                    double ratio = (double) maxWidth / width;
                    width = maxWidth;
                    height = (int) (height * ratio);
                }

                return new Dimension(width, height);
            }
        };
    }

    /**
     * Unscaled page builder: the image label shows the icon at full size, and without an image
     * path the center area is left empty rather than filled with a blank label.
     */
    private JPanel createCardComponent(GuideCard card) {
        JPanel panel = new JPanel(new BorderLayout(10, 10));
        panel.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createLineBorder(new Color(200, 200, 200), 2),
                BorderFactory.createEmptyBorder(15, 15, 15, 15)
        ));
        panel.setBackground(Color.WHITE);

        JLabel titleLabel = new JLabel(card.getTitle(), SwingConstants.CENTER);
        titleLabel.setFont(new Font("微软雅黑", Font.BOLD, 22));
        panel.add(titleLabel, BorderLayout.NORTH);

        JPanel contentPanel = new JPanel(new BorderLayout(10, 10));

        if (card.getImagePath() != null && !card.getImagePath().isEmpty()) {
            try {
                ImageIcon icon = new ImageIcon(getClass().getResource(card.getImagePath()));
                JLabel imageLabel = new JLabel(icon);
                imageLabel.setHorizontalAlignment(SwingConstants.CENTER);
                contentPanel.add(imageLabel, BorderLayout.CENTER);
            } catch (Exception e) {
                // The failure text here is a literal string, not the bundle's imageLoadFailed
                // entry.
                JLabel errorLabel = new JLabel("图片加载失败: " + card.getImagePath(), SwingConstants.CENTER);
                contentPanel.add(errorLabel, BorderLayout.CENTER);
            }
        }

        if (card.getDescription() != null && !card.getDescription().isEmpty()) {
            JTextArea descArea = new JTextArea(card.getDescription());
            descArea.setEditable(false);
            descArea.setLineWrap(true);
            descArea.setWrapStyleWord(true);
            descArea.setFont(new Font("微软雅黑", Font.PLAIN, 14));
            descArea.setBackground(panel.getBackground());
            contentPanel.add(new JScrollPane(descArea), BorderLayout.SOUTH);
        }

        panel.add(contentPanel, BorderLayout.CENTER);

        return panel;
    }

    private void updateButtonStates() {
        // Previous is disabled only on the first page, so currentIndex cannot go below 0.
        prevButton.setEnabled(currentIndex > 0);
        // 最后一页按钮变为"完成"，仍需可点击以关闭引导
        nextButton.setEnabled(currentIndex < guideCards.size());

        // With 8 cards, index 7 shows the complete label and every other index shows nextStep;
        // Next stays enabled for any index inside the list, because the click past the end is what
        // closes the dialog.
        nextButton.setText(currentIndex == guideCards.size() - 1 ? res.getString("complete") : res.getString("nextStep"));
    }

    /**
     * One instance per button, with direction -1 for Previous and +1 for Next; both change the
     * wizard's shared currentIndex.
     */
    private class NavigationListener implements ActionListener {
        private int direction;

        public NavigationListener(int direction) {
            this.direction = direction;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            currentIndex += direction;

            // Only Next can reach size(): with 8 cards, index 7 + 1 = 8 disposes the dialog
            // without touching the layout or the buttons.
            if (currentIndex >= guideCards.size()) {
                guideDialog.dispose();
                return;
            }

            ((CardLayout) cardPanel.getLayout()).show(cardPanel, guideCards.get(currentIndex).getTitle());
            // Refreshed after every move so the buttons match the new page.
            updateButtonStates();
        }
    }

    public void showGuide() {
        // Blocks the caller until the dialog is disposed, because the dialog is modal.
        guideDialog.setVisible(true);
    }

    /**
     * Value holder for one page; a null or empty description leaves out the text area, and a null
     * or empty imagePath leaves an empty image slot.
     */
    public static class GuideCard {
        private String title;
        private String description;
        private String imagePath;

        public GuideCard(String title, String description, String imagePath) {
            this.title = title;
            this.description = description;
            this.imagePath = imagePath;
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }

        public String getImagePath() {
            return imagePath;
        }
    }

    /**
     * Builds the fixed eight-page application guide on the Swing event thread and opens it over
     * App.mainFrame; titles come from the bundle, while descriptions are literal strings and image
     * paths point into the classpath folder /assets/guideImage.
     */
    public static void showAppGuide() {
        SwingUtilities.invokeLater(() -> {
            List<GuideCard> cards = new ArrayList<>();
            cards.add(new GuideCard(
                    res.getString("startLogin"),
                    "欢迎使用本应用程序\n第一步当然是先登录账号啦！",
                    "/assets/guideImage/登录.png"
            ));
            cards.add(new GuideCard(
                    res.getString("parseVideo"),
                    "点击这个按钮就能解析单个视频啦！",
                    "/assets/guideImage/解析按钮.png"
            ));
            cards.add(new GuideCard(
                    res.getString("batchParse"),
                    "点击这个按钮就能批量提取用户主页、播放列表、用户收藏、搜索等\nVery Very 强大",
                    "/assets/guideImage/批量解析按钮.png"
            ));
            cards.add(new GuideCard(
                    res.getString("dropdownList"),
                    "这里有一些不那么重要的功能，比如内置嗅探，外置嗅探等",
                    "/assets/guideImage/下拉列表.png"
            ));
            cards.add(new GuideCard(
                    res.getString("snifferFeature"),
                    "遇到冷门无法解析的视频可以使用嗅探功能来抓取",
                    "/assets/guideImage/嗅探功能.png"
            ));
            cards.add(new GuideCard(
                    res.getString("toolbox"),
                    "这里有一些常用工具，比如音视频合并、视频片段合并等",
                    "/assets/guideImage/常用工具箱.png"
            ));
            // Both tutorial pages share one bundle key, so the numeric suffix keeps their titles,
            // and therefore their CardLayout names, distinct.
            cards.add(new GuideCard(
                    res.getString("practicalTutorials") + "1",
                    "抖音1080p视频需要cookie，如果不会用调试或者插件获取，可以直接点击从内置浏览器获取，\n" +
                            "其他网站的cookie获取方式也可以这样操作",
                    "/assets/guideImage/获取Cookie.png"
            ));
            cards.add(new GuideCard(
                    res.getString("practicalTutorials") + "2",
                    "当下载的爱奇艺等视频播放时有卡顿的情况，可以勾选文件合并",
                    "/assets/guideImage/勾选文件合并.png"
            ));

            UserGuideWizard wizard = new UserGuideWizard(App.mainFrame, res.getString("userOnboardingGuide"), cards);
            wizard.showGuide();
        });
    }

    /**
     * Standalone launcher that opens its own frame with one button showing a four-card guide built
     * from literal titles.
     */
    public static void main(String[] args) {

        SwingUtilities.invokeLater(() -> {
            try {
                // A look-and-feel failure is only printed, and the launcher continues with the
                // default look.
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                e.printStackTrace();
            }

            JFrame mainFrame = new JFrame("我的应用程序");
            mainFrame.setSize(800, 600);
            mainFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            mainFrame.setLocationRelativeTo(null);

            JButton showGuideBtn = new JButton("显示用户引导");
            showGuideBtn.addActionListener(e -> {

                List<GuideCard> cards = new ArrayList<>();
                cards.add(new GuideCard(
                        "开始登录",
                        "欢迎使用本应用程序\n第一步当然是先登录账号啦！",
                        "/assets/guideImage/登录.png"
                ));
                cards.add(new GuideCard(
                        "解析视频",
                        "点击这个按钮就能解析单个视频啦！",
                        "/assets/guideImage/解析按钮.png"
                ));
                cards.add(new GuideCard(
                        "批量解析",
                        "点击这个按钮就能批量提取用户主页、播放列表、用户收藏、搜索等\nVery Very 强大",
                        "/assets/guideImage/批量解析按钮.png"
                ));
                cards.add(new GuideCard(
                        "下拉列表",
                        "这里有一些不那么重要的功能，比如内置嗅探，外置嗅探等",
                        "/assets/guideImage/下拉列表.png"
                ));
                UserGuideWizard wizard = new UserGuideWizard(mainFrame, "用户入门引导", cards);
                wizard.showGuide();
            });
            mainFrame.add(showGuideBtn);

            mainFrame.setVisible(true);
        });
    }
}
