/*
 * Standalone Swing viewer that turns Markdown into HTML with the CommonMark library and shows it
 * in a read-only JEditorPane. main builds the window on the event thread, renders built-in sample
 * text, and wires a button that reads a chosen local file whole and re-renders it into the same
 * pane. renderMarkdown parses, renders, wraps the result in an HTML page with inline styles, and
 * scrolls the view back to the top.
 */
package com.obdavex.kedo.gui.component;

import java.awt.BorderLayout;
import java.io.IOException;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

/**
 * 基于CommonMark库和JEditorPane实现的美观文章阅读器
 */
public class CommonMarkArticleViewer {

    // 美观的CSS样式模板
    private static final String CSS_STYLE = """
            <style>
              body {
                font-family: 'Segoe UI', 'Helvetica Neue', Arial, sans-serif;
                line-height: 1.6;
                color: #333;
                max-width: 800px;
                margin: 0 auto;
                padding: 20px;
                background-color: #fafafa;
              }
             \s
              h1, h2, h3, h4, h5, h6 {
                color: #2c3e50;
                margin-top: 24px;
                margin-bottom: 16px;
                font-weight: 600;
                line-height: 1.25;
              }
             \s
              h1 {
                font-size: 2em;
                border-bottom: 1px solid #eaecef;
                padding-bottom: 0.3em;
              }
             \s
              h2 {
                font-size: 1.5em;
                border-bottom: 1px solid #eaecef;
                padding-bottom: 0.3em;
              }
             \s
              p {
                margin-top: 0;
                margin-bottom: 16px;
              }
             \s
              a {
                color: #0366d6;
                text-decoration: none;
              }
             \s
              a:hover {
                text-decoration: underline;
              }
             \s
              ul, ol {
                padding-left: 2em;
                margin-top: 0;
                margin-bottom: 16px;
              }
             \s
              li {
                margin-bottom: 0.5em;
              }
             \s
              blockquote {
                border-left: 4px solid #dfe2e5;
                color: #6a737d;
                padding: 0 1em;
                margin: 0 0 16px 0;
              }
             \s
              pre {
                background-color: #f6f8fa;
                border-radius: 6px;
                padding: 16px;
                overflow: auto;
                line-height: 1.45;
                margin-bottom: 16px;
              }
             \s
              code {
                font-family: 'SFMono-Regular', Consolas, 'Liberation Mono', Menlo, monospace;
                background-color: rgba(27, 31, 35, 0.05);
                border-radius: 3px;
                padding: 0.2em 0.4em;
                font-size: 85%;
              }
             \s
              pre > code {
                background-color: transparent;
                padding: 0;
                border-radius: 0;
              }
             \s
              table {
                border-collapse: collapse;
                width: 100%;
                margin-bottom: 16px;
                display: block;
                overflow: auto;
              }
             \s
              th, td {
                border: 1px solid #dfe2e5;
                padding: 6px 13px;
              }
             \s
              th {
                background-color: #f6f8fa;
                font-weight: 600;
              }
             \s
              tr:nth-child(even) {
                background-color: #f6f8fa;
              }
             \s
              img {
                max-width: 100%;
                box-sizing: content-box;
                background-color: #fff;
              }
             \s
              hr {
                border: 0;
                height: 1px;
                background-color: #e1e4e8;
                margin: 24px 0;
              }
            </style>""";

    public static void main(String[] args) {
        // All component creation happens on the event dispatch thread, as Swing requires.
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame("CommonMark 文章阅读器");
            // Closing this window exits the whole JVM.
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(800, 600);
            // A null reference centers the frame on the screen.
            frame.setLocationRelativeTo(null);

            // 创建主面板
            JPanel mainPanel = new JPanel(new BorderLayout());

            // 创建工具栏
            JToolBar toolBar = new JToolBar();
            JButton openButton = new JButton("打开文件");
            toolBar.add(openButton);

            // 创建JEditorPane用于显示HTML内容
            JEditorPane editorPane = new JEditorPane();
            // The content type must be HTML before setText so the rendered markup is laid out
            // rather than shown as raw tags.
            editorPane.setContentType("text/html");
            editorPane.setEditable(false);

            // 添加示例Markdown内容用于测试
            String sampleMarkdown = """
                    # CommonMark 示例

                    这是一个使用CommonMark库渲染Markdown文章的示例程序。

                    ## 功能特点

                    - 支持标准Markdown语法
                    - 渲染为HTML并在Swing中显示
                    - 可以打开本地Markdown文件

                    ## 代码块示例

                    ```java
                    public class HelloWorld {
                        public static void main(String[] args) {
                            System.out.println("Hello, Markdown!");
                        }
                    }
                    ```

                    ## 表格示例

                    | 功能 | 支持情况 |
                    |------|----------|
                    | 标题 | ✓ |
                    | 列表 | ✓ |
                    | 代码块 | ✓ |
                    | 表格 | ✓ |""";

            // The sample is rendered before the frame becomes visible, so the first paint already
            // shows formatted content.
            renderMarkdown(editorPane, sampleMarkdown);

            // 添加打开文件功能
            openButton.addActionListener(e -> {
                // A new chooser is created on each click, so the previously browsed directory is
                // not remembered between opens.
                JFileChooser fileChooser = new JFileChooser();
                int returnValue = fileChooser.showOpenDialog(frame);
                // Cancelling or closing the dialog leaves the current content unchanged.
                if (returnValue == JFileChooser.APPROVE_OPTION) {
                    try {
                        // The file is loaded fully into memory and decoded with the platform
                        // default charset. This read runs on the event thread.
                        String content = new String(Files.readAllBytes(fileChooser.getSelectedFile().toPath()));
                        renderMarkdown(editorPane, content);
                    } catch (IOException ex) {
                        // Only read failures are reported. The previous document stays displayed.
                        JOptionPane.showMessageDialog(frame, "无法读取文件: " + ex.getMessage(), "错误", JOptionPane.ERROR_MESSAGE);
                    }
                }
            });

            // 将组件添加到面板
            mainPanel.add(toolBar, BorderLayout.NORTH);
            // Wrapping in a scroll pane lets documents longer than the window scroll.
            mainPanel.add(new JScrollPane(editorPane), BorderLayout.CENTER);

            frame.add(mainPanel);
            // The frame is shown only after all components are added, so it appears complete.
            frame.setVisible(true);
        });
    }

    /**
     * 渲染Markdown内容到JEditorPane
     */
    private static void renderMarkdown(JEditorPane editorPane, String markdown) {
        // 使用CommonMark库解析Markdown
        Parser parser = Parser.builder().build();
        // A new parser and renderer with default settings are built on every call, so only core
        // CommonMark syntax is recognized and raw HTML in the Markdown passes through unescaped.
        HtmlRenderer renderer = HtmlRenderer.builder().build();

        // CommonMark accepts any input text, so parsing produces a document even for malformed
        // Markdown.
        Node document = parser.parse(markdown);
        String html = renderer.render(document);

        // 添加HTML基本结构和样式
        String styledHtml = "<html><head>" +
                "<style>" +
                "body { font-family: Arial, sans-serif; padding: 10px; }" +
                "h1 { color: #0066cc; border-bottom: 1px solid #eee; }" +
                "h2 { color: #0099cc; }" +
                "pre { background: #f5f5f5; padding: 10px; border-radius: 3px; }" +
                "code { font-family: Consolas, monospace; }" +
                "table { border-collapse: collapse; }" +
                "td, th { border: 1px solid #ddd; padding: 6px 12px; }" +
                "</style>" +
                "</head><body>" + html + "</body></html>";

        // setText replaces the whole document. Swing's HTML support covers only a subset of CSS,
        // so some of these style rules may have no visible effect.
        editorPane.setText(styledHtml);
        // Moving the caret to the start makes the scroll pane show the top of the newly loaded
        // document.
        editorPane.setCaretPosition(0);
    }
}
