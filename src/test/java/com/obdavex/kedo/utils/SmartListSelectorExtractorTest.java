/*
 * Checks SmartListSelectorExtractor.extractListSelectors on pages built in memory and parsed with
 * Jsoup. Each test takes the first selector returned and counts what it matches in the same
 * document, so a test passes only if the best candidate comes first.
 */
package com.obdavex.kedo.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

class SmartListSelectorExtractorTest {

    @Test
    void aListOfSixItemsGivesItsSelector() {
        StringBuilder html = new StringBuilder("<html><body><div class='head'><p>标题</p></div><ul class='videos'>");
        for (int i = 1; i <= 6; i++) {
            html.append("<li class='video-item'><a href='/v/").append(i).append("'>视频").append(i).append("</a></li>");
        }
        // The two-item list is a decoy: the last assertion fails if any returned selector mentions
        // its class.
        html.append("</ul><ul class='short'><li>a</li><li>b</li></ul></body></html>");
        Document doc = Jsoup.parse(html.toString());

        List<String> selectors = SmartListSelectorExtractor.extractListSelectors(doc);

        assertFalse(selectors.isEmpty());
        String selector = selectors.get(0);
        // The selector is passed as the assertion message so a wrong count shows it. 6 is exactly
        // the generated items, without the heading paragraph or the decoy's two li elements.
        assertEquals(6, doc.select(selector).size(), selector);
        assertTrue(doc.select(selector).first().parent().hasClass("videos"), selector);
        assertTrue(selectors.stream().noneMatch(s -> s.contains("short")), selectors.toString());
    }

    @Test
    void anOddLastChildDoesNotGiveTheItemClass() {
        StringBuilder html = new StringBuilder("<html><body><div class='grid'>");
        for (int i = 1; i <= 8; i++) {
            html.append("<div class='card'><a href='/v/").append(i).append("'><span>视频").append(i).append("</span></a></div>");
        }
        // Eight cards, then one ad div. Expecting 8 leaves out the ad, so a selector that also
        // matched it (9) or matched only it (1) fails.
        html.append("<div class='ad'><span>广告</span></div></div></body></html>");
        Document doc = Jsoup.parse(html.toString());

        String selector = SmartListSelectorExtractor.extractListSelectors(doc).get(0);

        assertEquals(8, doc.select(selector).size(), selector);
    }
}
