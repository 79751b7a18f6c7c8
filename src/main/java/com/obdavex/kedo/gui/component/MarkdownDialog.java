/*
 * Converts Markdown text to HTML with commonmark and shows it in a read-only JEditorPane, either
 * inside a new dialog or as a standalone pane. createMarkdownEditor scales heading sizes from one
 * base font size, appends size rules to a fixed stylesheet, and renders the styled HTML into the
 * pane. createDialog wraps that pane in a scrolling dialog, and showDialog only makes it visible.
 * main opens two sample dialogs, one after the other.
 */
package com.obdavex.kedo.gui.component;

import java.awt.Component;
import java.awt.Frame;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import org.commonmark.node.Node;
import org.commonmark.parser.Parser;
import org.commonmark.renderer.html.HtmlRenderer;

public class MarkdownDialog {

    // 基础CSS样式模板（不含字体大小）
    private static final String BASE_CSS = """
        body { font-family: 'Segoe UI', Helvetica, Arial, sans-serif; line-height: 1.6; color: #333; }
        h1, h2 { color: #2c3e50; border-bottom: 1px solid #eee; padding-bottom: 0.3em; }
        pre { background: #f6f8fa; padding: 16px; border-radius: 3px; overflow: auto; }
        code { font-family: Consolas, monospace; }
        table { border-collapse: collapse; width: 100%; margin: 16px 0; }
        th, td { border: 1px solid #ddd; padding: 6px 13px; }
        th { background-color: #f6f8fa; }
        tr:nth-child(even) { background-color: #f9f9f9; }
        blockquote { border-left: 4px solid #ddd; padding-left: 16px; color: #666; }
        """;

    /**
     * 显示Markdown对话框
     * @param parent 父组件
     * @param title 对话框标题
     * @param markdown Markdown内容
     * @param fontSize 基础字体大小（h1-h6会自动按比例缩放）
     */
    public static void showDialog(Component parent, String title, String markdown, int fontSize) {
        JDialog dialog = createDialog(parent, title, markdown, fontSize);
        dialog.setVisible(true);
    }

    /**
     * 创建Markdown对话框（不显示）
     * @param parent 父组件
     * @param title 对话框标题
     * @param markdown Markdown内容
     * @param fontSize 基础字体大小
     * @return 创建好的JDialog实例
     */
    public static JDialog createDialog(Component parent, String title, String markdown, int fontSize) {
        // A parent that is not a Frame yields an owner of null; the dialog is modal only when
        // parent is null.
        JDialog dialog = new JDialog(
                parent instanceof Frame ? (Frame) parent : null,
                title,
                parent == null
        );

        JEditorPane editorPane = createMarkdownEditor(markdown, fontSize);
        dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        dialog.getContentPane().add(new JScrollPane(editorPane));
        dialog.pack();
        // setSize after pack fixes the window at 800 by 600, whatever size the content prefers.
        dialog.setSize(800, 600);
        dialog.setLocationRelativeTo(parent);
        return dialog;
    }

    /**
     * 创建Markdown编辑器面板
     * @param markdown Markdown文本
     * @param fontSize 基础字体大小
     * @return 配置好的JEditorPane
     */
    public static JEditorPane createMarkdownEditor(String markdown, int fontSize) {
        // 根据字体大小生成样式表
        Map<String, Integer> headingSizes = calculateHeadingSizes(fontSize);
        String css = generateDynamicCSS(fontSize, headingSizes);

        JEditorPane editorPane = new JEditorPane();
        editorPane.setContentType("text/html");
        editorPane.setEditable(false);
        renderMarkdown(editorPane, markdown, css);
        return editorPane;
    }

    /**
     * 渲染Markdown内容
     */
    private static void renderMarkdown(JEditorPane editorPane, String markdown, String css) {
        Parser parser = Parser.builder().build();
        HtmlRenderer renderer = HtmlRenderer.builder().build();
        // The Markdown is turned into an HTML fragment, which is then wrapped below so the
        // generated style block applies to it.
        Node document = parser.parse(markdown);
        String html = renderer.render(document);

        String styledHtml = "<html><head><style>" + css + "</style></head><body>" +
                html + "</body></html>";
        editorPane.setText(styledHtml);
        // Moving the caret to 0 shows the top of the text after setText.
        editorPane.setCaretPosition(0);
    }

    /**
     * 计算各级标题的字体大小（基于基础字体大小）
     * @param baseSize 基础字体大小
     * @return 包含各级标题字体大小的Map
     */
    private static Map<String, Integer> calculateHeadingSizes(int baseSize) {
        // Each multiplied size is truncated by the int cast: with base 14, h1 is 25 (25.2), h2 21,
        // h3 18 (18.2) and h4 15 (15.4), while h5 and h6 stay 14.
        Map<String, Integer> sizes = new HashMap<>();
        sizes.put("h1", (int)(baseSize * 1.8));  // 大标题
        sizes.put("h2", (int)(baseSize * 1.5));
        sizes.put("h3", (int)(baseSize * 1.3));
        sizes.put("h4", (int)(baseSize * 1.1));
        sizes.put("h5", baseSize);               // 与正文相同
        sizes.put("h6", baseSize);               // 与正文相同
        return sizes;
    }

    /**
     * 生成动态CSS样式
     * @param baseSize 基础字体大小
     * @param headingSizes 标题字体大小计算结果
     * @return 完整的CSS样式字符串
     */
    private static String generateDynamicCSS(int baseSize, Map<String, Integer> headingSizes) {
        // The size rules come after BASE_CSS, so they add font sizes on top of its body and
        // heading rules; code text is 2px smaller, which is 12px at base 14.
        return BASE_CSS +
                "body { font-size: " + baseSize + "px; }\n" +
                "h1 { font-size: " + headingSizes.get("h1") + "px; }\n" +
                "h2 { font-size: " + headingSizes.get("h2") + "px; }\n" +
                "h3 { font-size: " + headingSizes.get("h3") + "px; }\n" +
                "h4 { font-size: " + headingSizes.get("h4") + "px; }\n" +
                "h5 { font-size: " + headingSizes.get("h5") + "px; }\n" +
                "h6 { font-size: " + headingSizes.get("h6") + "px; }\n" +
                "pre, code { font-size: " + (baseSize - 2) + "px; }\n";
    }

    // 示例用法
    public static void main(String[] args) {
        String markdown = """
            # Markdown对话框示例

            ## 功能特点

            - 支持自定义字体大小
            - 响应式布局
            - 代码高亮显示

            ```java
            public class Test {
                public static void main(String[] args) {
                    System.out.println("Hello Markdown!");
                }
            }
            ```

            > 提示：可以调整字体大小获得更好的阅读体验""";

        // 默认字体大小(14)
        showDialog(null, "Markdown对话框 (默认大小)", markdown, 14);

        // 较大字体示例
        showDialog(null, "Markdown对话框 (大字体)", markdown, 18);
    }
}
