/*
 * Guesses CSS selectors for repeated list items in a jsoup Document, in two passes. The first pass
 * finds ul, ol, menu or dir elements with at least 6 li children. The second pass checks div,
 * section, article, span, a and p containers with at least 8 children, whose most common child tag
 * appears at least 6 times, and where at least 6 of those children share a class signature and
 * hold a link plus readable text. Each selector is a path to the container, then " > ", then the
 * item tag with one class when one is found. Results are de-duplicated and standard lists come
 * first.
 */
package com.obdavex.kedo.utils;

import cn.hutool.core.io.IoUtil;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class SmartListSelectorExtractor {

  // 常见容器标签（作为“潜在列表容器”）
  private static final Set<String> LIST_TAGS = Set.of("ul", "ol", "menu", "dir");
  /**
   * Only li children count toward the MIN_ITEMS threshold of a standard list.
   */
  private static final Set<String> ITEM_TAGS = Set.of("li");

  // 潜在容器（div/section 等）
  private static final Set<String> CANDIDATE_CONTAINER_TAGS = Set.of("div", "section", "article", "span", "a", "p");


  // 最少几个子元素才算列表
  private static final int MIN_ITEMS = 6;

  /**
   * Reads HTML from a local file and prints each detected selector on its own line.
   */
  public static void main(String[] args) throws Exception {
    String html = "<html><body>"
        + "<ul class='news'><li>新闻1</li><li>新闻2</li><li>新闻3</li></ul>"
        + "<div class='product-list'>"
        + "  <div class='item product'>商品A</div>"
        + "  <div class='item'>商品B</div>"
        + "  <div class='item highlight'>商品C</div>"
        + "</div>"
        + "<div class='sidebar'>"
        + "  <div class='box'>广告1</div>"
        + "  <div class='notice'>公告</div>"
        + "  <div class='link'>友情链接</div>"
        + "</div>"
        + "</body></html>";
    html = IoUtil.readUtf8(new FileInputStream("/Users/demo/data/bing2.html"));


    Document doc = Jsoup.parse(html);
    List<String> selectors = extractListSelectors(doc);

    System.out.println("Detected list containers:");
    selectors.forEach(System.out::println);
  }

  /**
   * The LinkedHashSet drops a selector that both passes produce and keeps the order in which
   * selectors were found.
   */
  public static List<String> extractListSelectors(Document doc) {
    Set<String> selectors = new LinkedHashSet<>();

    // 方法1：标准列表容器（ul, ol, dir, menu）
    selectors.addAll(extractStandardListSelectors(doc));

    // 方法2：伪列表容器（div/section）
    selectors.addAll(extractPseudoListSelectors(doc));

    return new ArrayList<>(selectors);
  }

  // 提取标准列表容器
  private static List<String> extractStandardListSelectors(Document doc) {
    List<String> result = new ArrayList<>();

    // Set.of has no defined iteration order, so results for ul, ol, menu and dir may come out in a
    // different order from run to run.
    for (String listTag : LIST_TAGS) {
      Elements lists = doc.select(listTag);
      for (Element list : lists) {
        Elements items = list.children().stream()
            .filter(child -> ITEM_TAGS.contains(child.tagName()))
            .collect(Collectors.toCollection(Elements::new));

        if (items.size() >= MIN_ITEMS) {
          String cssSelector = generateCssSelector(list);
          // The shared classes are computed over all children, li or not, so one child with no
          // class leaves the set empty.
          Set<String> classSet = getCommonClasses(list.children());

          // Takes the tag of the first child, which is not necessarily an li.
          String tagName = list.children().get(0).tagName();

          if (!classSet.isEmpty()) {
            // classSet is a HashSet, so when children share several classes, which one is used
            // depends on hash order, not on markup order.
            String firstClass = classSet.iterator().next();
            tagName += "." + firstClass;
          }

          // For example, a list under body gives "body > ul.news > li.item".
          cssSelector += " > " + tagName;

          result.add(cssSelector);
        }
      }
    }
    return result;
  }

  // 提取伪列表容器
  private static List<String> extractPseudoListSelectors(Document doc) {
    List<String> result = new ArrayList<>();

    // 查找候选容器：div, section, article 等
    Elements containers = doc.select(String.join(",", CANDIDATE_CONTAINER_TAGS));
    for (Element container : containers) {
      Elements children = container.children();

      // 必须有足够多子元素
      if (children.size() < MIN_ITEMS) continue;

      // 过滤掉空文本节点后仍需足够多子元素
      List<Element> validChildren = children.stream()
          .filter(el -> !el.tagName().equals("#text") || !el.ownText().trim().isEmpty())
          .collect(Collectors.toList());
      if (validChildren.size() < MIN_ITEMS) continue;

      String pseudoSelector = isLikelyPseudoListWithFullSelector(container);
      if (pseudoSelector != null) {
        result.add(pseudoSelector);
      }
    }

    return result;
  }

  // 取所有元素共有的类名
  private static Set<String> getCommonClasses(List<Element> elements) {
    // An empty list gives an empty set. Otherwise the set is the intersection of every element's
    // classes.
    if (elements.isEmpty()) return Set.of();
    Set<String> common = new HashSet<>(elements.get(0).classNames());
    for (int i = 1; i < elements.size(); i++) {
      Set<String> current = new HashSet<>(elements.get(i).classNames());
      common.retainAll(current);
    }
    return common;
  }


  // 判断是否有相似的类名
  private static boolean hasSimilarClasses(List<Element> elements) {
    // 常见列表项关键字
    List<String> keywords = Arrays.asList("item", "entry", "post", "product", "card", "row", "list-item");

    for (String kw : keywords) {
      long matchCount = elements.stream()
          .filter(el -> el.classNames().stream()
              .anyMatch(cls -> cls.toLowerCase().contains(kw)))
          .count();

      if (matchCount >= MIN_ITEMS) return true;
    }

    return false;
  }

  // 生成 CSS 选择器路径
  private static String generateCssSelector(Element el) {
    if (el.tagName().equals("body")) return "body";
    if (el.tagName().equals("html")) return "html";

    List<String> parts = new ArrayList<>();
    Element current = el;

    while (current != null && !current.tagName().equals("html")) {
      String part = current.tagName();
      if (current.hasAttr("id")) {
        part += "#" + current.attr("id");
      }
      if (!current.classNames().isEmpty()) {
        part += "." + current.classNames().toArray()[0];
      }
      parts.add(0, part);
      current = current.parent();
    }

    return String.join(" > ", parts);
  }




  /**
   * Returns the container's full selector plus " > " and the item tag, or null when any check
   * fails.
   */
  public static String isLikelyPseudoListWithFullSelector(Element element) {
    // 1. 子元素至少 8 个
    if (element.children().size() < 8) {
      return null;
    }

    // 2. 按 tag 分组，找到最多的 tag 类型及其数量
    Map<String, List<Element>> tagGroups = new HashMap<>();
    for (Element child : element.children()) {
      tagGroups.computeIfAbsent(child.tagName(), k -> new ArrayList<>()).add(child);
    }

    // 找到子元素最多的 tag 类型
    List<Element> largestGroup = null;
    int maxCount = 0;
    for (List<Element> group : tagGroups.values()) {
      if (group.size() > maxCount) {
        maxCount = group.size();
        largestGroup = group;
      }
    }

    if (largestGroup == null || maxCount < MIN_ITEMS) {
      return null;
    }

    // 3. 在最大 tag 类型中，统计 class 签名
    Map<String, Integer> classSignatureCount = new HashMap<>();
    String firstClass = null;
    for (Element el : largestGroup) {
      // 排序 class，形成唯一签名
      Set<String> sortedClasses = new TreeSet<>(el.classNames());
      // Children without both a link and readable text are not counted at all.
      if (!hasLinkAndValidText(el)) continue;
      String sig = String.join(" ", sortedClasses);
      // The class comes from a signature that reaches MIN_ITEMS, so an odd child (an ad) does not
      // give it.
      if (classSignatureCount.merge(sig, 1, Integer::sum) >= MIN_ITEMS && !sortedClasses.isEmpty()){
        firstClass = sortedClasses.iterator().next();
      }
    }

    // 4. 检查是否有 class 组合至少包含 MIN_ITEMS 次
    boolean hasFrequentClass = classSignatureCount.values().stream()
        .anyMatch(count -> count >= MIN_ITEMS);

    if (!hasFrequentClass) {
      return null;
    }

    // 5. 构造选择器：容器选择器 + tag 选择器
    String tagName = largestGroup.get(0).tagName();
    if (firstClass != null) {
      tagName = tagName + "." + firstClass;
    }

    String fullSelector = generateFullCssSelector(element);
    fullSelector = fullSelector + " > " + tagName;

    return fullSelector;
  }

  /**
   * 生成完整的 CSS 选择器路径
   */
  public static String generateFullCssSelector(Element element) {
    List<String> parts = new ArrayList<>();
    Element curr = element;

    // 向上遍历父元素，直到 html 或无父元素
    while (curr != null && !curr.tagName().equals("html")) {
      // Each level comes from getSimpleSelector, so an ancestor with an id still has its own
      // ancestors before it, for example "body #main div.list".
      parts.add(0, getSimpleSelector(curr)); // 插入到开头
      curr = curr.parent();
      if (curr == null) break;
    }

    // 拼接所有层级，用空格连接（后代选择器）
    return String.join(" ", parts);
  }

  /**
   * An id wins and is returned alone, as "#" plus the escaped id. Otherwise the lowercased tag is
   * followed by every class in sorted order, so <div class="z a"> gives "div.a.z".
   */
  private static String getSimpleSelector(Element el) {
    StringBuilder part = new StringBuilder();

    // 优先使用 id
    String id = el.id();
    if (id != null && !id.trim().isEmpty()) {
      return "#" + cssEscape(id);
    }

    // 否则使用 tagName + class
    String tagName = el.tagName();

    part.append(tagName.toLowerCase());

    // 添加 class
    List<String> classes = new ArrayList<>(el.classNames());
    if (!classes.isEmpty()) {
      Collections.sort(classes);
      for (String cls : classes) {
        part.append(".").append(cssEscape(cls));
      }
      return part.toString();
    }

    return part.toString();
  }

  // CSS 转义（简化版）
  private static String cssEscape(String selector) {
    // Puts a backslash before each . # : [ ] { } ( ) or \, for example "col:md" becomes "col\:md".
    return selector.replaceAll("([.#:\\[\\]{}()\\\\])", "\\\\$1");
  }

  /**
   * Requires at least one a element and at least one span or p element, found by jsoup select
   * within the element. The element's text must then have at least 2 characters after trimming and
   * must not be only whitespace and ASCII punctuation.
   */
  public static boolean hasLinkAndValidText(Element element) {
    // 1. 检查是否包含 <a> 标签
    Elements links = element.select("a");
    if (links.isEmpty()) {
      return false;
    }
    Elements textTags = element.select("span,p");
    if (textTags.isEmpty()) {
      return false;
    }
    // 2. 获取纯文本（已自动去除 HTML 标签）
    String text = element.text();

    // 3. 去除首尾空白字符
    String trimmed = text.trim();

    // 4. 判断：非空 + 不只是空白和标点 + 长度 >= 2（防误判单字符）
    if (trimmed.isEmpty()) {
      return false;
    }

    // 排除只有空白和标点的文本
    if (trimmed.matches("[\\s\\p{Punct}]+")) {
      return false;
    }

    // A single character such as "x" is rejected.
    if (trimmed.length() < 2) {
      return false;
    }

    return true;
  }
}
