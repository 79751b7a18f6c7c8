/*
 * Scans a page body once for each resource kind to fill a ResourceParserInfo, then walks the tree
 * recursively to render Markdown-like text. Each map keeps first-seen order, and only the first
 * URL recorded under a given title survives. Anchors are sorted into video, file or plain link by
 * the extension of the href after the fragment and query are cut off.
 */
package com.obdavex.extractor.extract;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import lombok.Data;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * 页面资源提取：正文转成 Markdown 文本，并收集图片、链接、视频和文件。地址保持页面里的原样（可能是相对地址），由调用方补全。
 */
public class ResourceParserHelper {

    /**
     * Link extensions that send an anchor into the video map rather than the file or link map.
     */
    private static final Set<String> VIDEO_EXT = Set.of("mp4", "m4v", "webm", "mkv", "mov", "flv", "avi", "wmv", "m3u8");
    /**
     * Audio formats count as files here, not as video.
     */
    private static final Set<String> FILE_EXT = Set.of("pdf", "zip", "rar", "7z", "tar", "gz", "doc", "docx", "xls", "xlsx",
            "ppt", "pptx", "txt", "csv", "epub", "apk", "exe", "msi", "dmg", "iso", "torrent", "mp3", "m4a", "wav", "flac");
    /**
     * These subtrees are left out of the text output entirely, text included.
     */
    private static final Set<String> SKIP_TAGS = Set.of("script", "style", "noscript", "template", "svg", "iframe", "head");
    /**
     * Wrapped in blank lines in the output so each one starts a separate paragraph.
     */
    private static final Set<String> BLOCK_TAGS = Set.of("p", "div", "section", "article", "header", "footer", "main", "nav",
            "aside", "blockquote", "ul", "ol", "table", "tr", "pre", "figure", "form", "dl", "dt", "dd");

    private ResourceParserHelper() {
    }

    @Data
    public static class ResourceParserInfo {
        /** 页面地址 */
        private String srcUrl;
        /** 图片：alt/title → src；没有说明文字的图片 key 与 value 相同 */
        private Map<String, String> picMap = new LinkedHashMap<>();
        /** 链接文字 → href */
        private Map<String, String> title2LinkMap = new LinkedHashMap<>();
        /** 视频标题 → 视频地址 */
        private Map<String, String> title2VideoMap = new LinkedHashMap<>();
        /** 文件标题 → 文件地址 */
        private Map<String, String> title2SourceMap = new LinkedHashMap<>();
    }

    /**
     * body 的正文（Markdown），同时把图片、链接、视频、文件填进 info
     */
    public static String getPageAndImg(Element body, ResourceParserInfo info) {
        if (body == null) {
            return "";
        }
        for (Element img : body.select("img[src]")) {
            String src = img.attr("src").trim();
            String title = StrUtil.blankToDefault(img.attr("alt"), img.attr("title")).trim();
            // The key is alt, then title, else the src itself; two images sharing an alt keep only
            // the first src.
            info.getPicMap().putIfAbsent(title.isEmpty() ? src : title, src);
        }
        for (Element video : body.select("video[src], video source[src]")) {
            String src = video.attr("src").trim();
            // For a source element the title is read from its parent, normally the enclosing
            // video.
            Element owner = "video".equals(video.tagName()) ? video : video.parent();
            String title = owner == null ? "" : owner.attr("title").trim();
            // Element videos are inserted before anchors, so an anchor with the same title cannot
            // replace them.
            info.getTitle2VideoMap().putIfAbsent(title.isEmpty() ? src : title, src);
        }
        for (Element a : body.select("a[href]")) {
            String href = a.attr("href").trim();
            // Fragment-only, javascript:, mailto: and tel: hrefs are dropped from every map and
            // from the link syntax in the text.
            if (!isLink(href)) {
                continue;
            }
            String title = StrUtil.blankToDefault(a.text(), a.attr("title")).trim();
            String key = title.isEmpty() ? href : title;
            // Example: "files/report.PDF?dl=1#top" is cut to "files/report.PDF", which gives "pdf"
            // and so a file entry; a separator that is absent leaves the string unchanged.
            String ext = FileUtil.extName(StrUtil.subBefore(StrUtil.subBefore(href, "#", false), "?", false)).toLowerCase();
            if (VIDEO_EXT.contains(ext)) {
                info.getTitle2VideoMap().putIfAbsent(key, href);
            } else if (FILE_EXT.contains(ext)) {
                info.getTitle2SourceMap().putIfAbsent(key, href);
            } else {
                info.getTitle2LinkMap().putIfAbsent(key, href);
            }
        }
        StringBuilder sb = new StringBuilder();
        appendMarkdown(body, sb);
        // Spaces and tabs around newlines are removed, and runs of three or more newlines shrink
        // to one blank line. For example "a \n\n\n\n b" becomes "a\n\nb".
        return sb.toString().replaceAll("[ \\t]*\\n[ \\t]*", "\n").replaceAll("\\n{3,}", "\n\n").trim();
    }

    private static boolean isLink(String href) {
        String h = href.trim();
        return !h.isEmpty() && !h.startsWith("#") && !StrUtil.startWithAnyIgnoreCase(h, "javascript:", "mailto:", "tel:");
    }

    private static void appendMarkdown(Node node, StringBuilder sb) {
        for (Node child : node.childNodes()) {
            if (child instanceof TextNode textNode) {
                // Whitespace runs collapse to one space. A whitespace-only node adds a single
                // separating space, but only when the output is non-empty and does not already end
                // in whitespace.
                String text = textNode.text().replaceAll("\\s+", " ");
                if (!text.isBlank()) {
                    sb.append(text);
                } else if (!sb.isEmpty() && !Character.isWhitespace(sb.charAt(sb.length() - 1))) {
                    sb.append(' ');
                }
            } else if (child instanceof Element e) {
                String tag = e.tagName();
                if (SKIP_TAGS.contains(tag)) {
                    continue;
                }
                if (tag.matches("h[1-6]")) {
                    // The level comes from the tag's digit, so h3 gives "### ". e.text() is used,
                    // so links or images inside a heading are output as plain text.
                    sb.append("\n\n").append("#".repeat(tag.charAt(1) - '0')).append(' ').append(e.text()).append("\n\n");
                } else if ("li".equals(tag)) {
                    // li is not a block tag, so the item's content follows the "- " on the same
                    // line.
                    sb.append("\n- ");
                    appendMarkdown(e, sb);
                } else if ("br".equals(tag)) {
                    sb.append('\n');
                } else if ("img".equals(tag)) {
                    if (e.hasAttr("src")) {
                        // An empty alt still gives "![](src)".
                        sb.append("![").append(e.attr("alt")).append("](").append(e.attr("src")).append(')');
                    }
                } else if ("a".equals(tag) && isLink(e.attr("href")) && StrUtil.isNotBlank(e.text())) {
                    // Anchors that fail this test fall through to plain recursion, so an
                    // image-only anchor still outputs its image.
                    sb.append('[').append(e.text()).append("](").append(e.attr("href")).append(')');
                } else if (BLOCK_TAGS.contains(tag)) {
                    sb.append("\n\n");
                    appendMarkdown(e, sb);
                    sb.append("\n\n");
                } else {
                    // Inline tags such as span or strong add their children's text with no markup.
                    appendMarkdown(e, sb);
                }
            }
        }
    }
}
