/*
 * Checks the two client bundles against the source. A regex scan of every .java file under the
 * main kedo package collects the keys the code reads, adds keys that are built at run time, and
 * asserts that both properties files define them all, with a placeholder wherever the call chains
 * .formatted. A second test checks that bundle lookup for the first two LocaleEnum locales is not
 * steered by the JVM default locale.
 */
package com.obdavex.kedo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.kedo.monitor.VideoListCallbackParseStatus;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class BundleKeysTest {

    /**
     * Group 1 is the key, and group 2 is set only when .formatted follows the closing parenthesis.
     * So getString("a").formatted(x) yields key a and marks it as a format key, while
     * getMessageFromBundle$$$("client", "b") yields plain b.
     */
    private static final Pattern KEY = Pattern.compile("(?:getString\\(|getMessageFromBundle\\$\\$\\$\\(\"client\", )\"([^\"]+)\"\\)(\\.formatted)?");

    @Test
    void everyKeyTheCodeReadsIsInBothBundles() throws Exception {
        TreeSet<String> keys = new TreeSet<>();
        TreeSet<String> formatKeys = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java/com/obdavex/kedo"))) {
            for (Path file : files.filter(p -> p.toString().endsWith(".java")).toList()) {
                Matcher m = KEY.matcher(Files.readString(file));
                while (m.find()) {
                    keys.add(m.group(1));
                    if (m.group(2) != null) {
                        formatKeys.add(m.group(1));
                    }
                }
            }
        }
        // A wrong working directory, or a pattern that no longer matches, would find nothing and
        // let every later check pass, so a floor on the count is asserted first.
        assertTrue(keys.size() > 150, "keys found: " + keys.size());
        for (VideoListCallbackParseStatus status : VideoListCallbackParseStatus.values()) {
            // These keys are joined from a prefix and an enum name at run time, so the source scan
            // cannot see them.
            keys.add("videoListMonitorParseStatus." + status.name());
        }
        keys.addAll(List.of("videoListMonitorParseMsg.noUpdate", "videoListMonitorParseMsg.noPlayUrl", "videoListMonitorParseMsg.autoDownloadOff"));

        for (String file : List.of("/client.properties", "/client_en.properties")) {
            Properties props = new Properties();
            try (InputStream in = getClass().getResourceAsStream(file)) {
                props.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            }
            List<String> missing = new ArrayList<>(keys);
            missing.removeIf(props::containsKey);
            assertTrue(missing.isEmpty(), file + " misses " + missing);
            for (String key : formatKeys) {
                // Every format key is also in keys, and the missing check above has passed, so
                // getProperty is not null here.
                assertTrue(props.getProperty(key).contains("%"), file + " " + key + " takes no argument");
            }
        }
    }

    @Test
    void chineseIsNotReplacedByTheSystemLanguage() {
        Locale before = Locale.getDefault();
        try {
            Locale.setDefault(Locale.ENGLISH);
            // Without this, cached bundles from earlier lookups would be returned without a new
            // lookup under the English default.
            ResourceBundle.clearCache();
            // getBundle tries the default locale's candidates before the base bundle, so a locale
            // with no file of its own would get English values; the first entry must still resolve
            // to the Chinese name.
            assertEquals("蝌蚪下载器", ResourceBundle.getBundle("client", LocaleEnum.values()[0].getLocale()).getString("downloaderName"));
            assertEquals("Kedou Downloader", ResourceBundle.getBundle("client", LocaleEnum.values()[1].getLocale()).getString("downloaderName"));
        } finally {
            Locale.setDefault(before);
        }
    }
}
