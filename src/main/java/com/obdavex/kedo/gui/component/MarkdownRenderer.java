/*
 * Turns Markdown text into styled HTML and shows it in a read-only Swing editor pane, either in
 * its own window or in a panel that can be embedded elsewhere. Both entry points build a
 * JEditorPane with the HTML content type and then hand it to renderMarkdown. renderMarkdown parses
 * the Markdown with commonmark, renders it to an HTML fragment, and wraps that fragment in a full
 * page whose head carries the article stylesheet. The window variant does this work on the event
 * dispatch thread, and the panel variant does it on the calling thread.
 */
package com.obdavex.kedo.gui.component;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownRenderer {

    // CSS样式定义
    private static final String CSS_STYLE = """
        <style>
          body { font-family: 'Segoe UI', Helvetica, Arial, sans-serif; line-height: 1.6; color: #333; }
          h1, h2 { color: #2c3e50; border-bottom: 1px solid #eee; padding-bottom: 0.3em; }
          h1 { font-size: 1.8em; }
          h2 { font-size: 1.5em; }
          pre { background: #f6f8fa; padding: 16px; border-radius: 3px; overflow: auto; }
          code { font-family: Consolas, monospace; }
          table { border-collapse: collapse; width: 100%; margin: 16px 0; }
          th, td { border: 1px solid #ddd; padding: 6px 13px; }
          th { background-color: #f6f8fa; }
          tr:nth-child(even) { background-color: #f9f9f9; }
        </style>""";


    /**
     * Stylesheet placed in the head of every rendered page. Lines holding only \s are text-block
     * escapes for one space, which keep that space because plain trailing spaces in a text block
     * are stripped.
     */
    private static final String ARTICLE_CSS_STYLE = """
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

    /**
     * Opens a new 800 by 600 window titled title that shows content as rendered Markdown, placed
     * relative to component, or centred on screen when component is null. The work is queued with
     * invokeLater, so this returns before the window exists and can be called from any thread.
     */
    public static void showMarkdownWindow(String title, String content, Component component) {
        SwingUtilities.invokeLater(() -> {
            JFrame frame = new JFrame(title);
            // Closing disposes only this frame and leaves the rest of the application running.
            frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            frame.setSize(800, 600);
            frame.setLocationRelativeTo(component);

            JEditorPane editorPane = new JEditorPane();
            editorPane.setContentType("text/html");
            editorPane.setEditable(false);

            // 渲染 Markdown
            renderMarkdown(editorPane, content);

            frame.getContentPane().add(new JScrollPane(editorPane));
            frame.setVisible(true);
        });
    }

    /**
     * Replaces the pane's whole text with HTML rendered from markdown. The pane must already have
     * the text/html content type, as both callers set it, or the tags would show as literal text.
     * A fresh parser and renderer are built on each call, so nothing carries over between calls.
     */
    public static void renderMarkdown(JEditorPane editorPane, String markdown) {
        Parser parser = Parser.builder().build();
        HtmlRenderer renderer = HtmlRenderer.builder().build();
        Node document = parser.parse(markdown);
        String html = renderer.render(document);

        // 添加基本 CSS 样式
        String styledHtml = "<html><head>" + ARTICLE_CSS_STYLE + "</head>" +
            "<body>" + html + "</body></html>";

        editorPane.setText(styledHtml);
        // Putting the caret at offset 0 makes the enclosing scroll pane show the start of the
        // document instead of wherever setText left the caret.
        editorPane.setCaretPosition(0); // 滚动到顶部
    }

    /**
     * Builds the same read-only HTML pane as the window variant and returns it inside a scrolling
     * panel, doing all its work on the calling thread.
     */
    public static JPanel createMarkdownPanel(String markdown) {
        JEditorPane editorPane = new JEditorPane();
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);
        renderMarkdown(editorPane, markdown);

        JPanel panel = new JPanel(new BorderLayout());
        // The centre slot of BorderLayout makes the scroll pane fill the panel as the panel is
        // resized.
        panel.add(new JScrollPane(editorPane), BorderLayout.CENTER);
        return panel;
    }
}
