/*
 * Keeps parse history records in one in-memory list that the constructor loads once; each change
 * rewrites the whole file at once. save assigns ids and replaces records by id, getById returns
 * the stored object itself, and listing filters with matches, sorts by newest id first, and then
 * cuts out the requested page.
 */
package com.obdavex.client.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.client.model.ParseHistoryQuery;

import java.io.File;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import lombok.extern.slf4j.Slf4j;

/**
 * 解析历史（~/.kedou/parse-history.json）：启动时读入，保存在内存，每次改动写整个文件。
 * 记录由解析流程写入（save），下载流程之后补上下载状态。
 */
@Slf4j
public class ParseHistoryService {

    private static final File STORE_FILE = new File(System.getProperty("user.home"), ".kedou" + File.separator + "parse-history.json");

    @Getter
    private static final ParseHistoryService INSTANCE = new ParseHistoryService();

    private final List<ParseHistoryEntity> records = new ArrayList<>();

    private ParseHistoryService() {
        try {
            if (STORE_FILE.exists()) {
                records.addAll(JSONUtil.toList(FileUtil.readUtf8String(STORE_FILE), ParseHistoryEntity.class));
            }
        } catch (Exception e) {
            log.warn("load parse history failed: {}", STORE_FILE, e);
        }
    }

    /**
     * 新记录（id 为空）分配 id 后加入，已有记录按 id 替换。
     */
    public synchronized ParseHistoryEntity save(ParseHistoryEntity entity) {
        if (entity.getId() == null) {
            // A new id is one above the largest id, so ids 3 and 7 give 8, and an empty history
            // gives 1.
            long maxId = records.stream().mapToLong(ParseHistoryEntity::getId).max().orElse(0L);
            entity.setId(maxId + 1);
            records.add(entity);
        } else {
            // A record with a known id is removed and added again, which moves it to the end of
            // the list; an id not in the list is simply added.
            records.removeIf(r -> entity.getId().equals(r.getId()));
            records.add(entity);
        }
        persist();
        return entity;
    }

    public synchronized ParseHistoryEntity getById(Long id) {
        // The stored object is returned, not a copy, so changes made to it show in later reads
        // even before save is called.
        return records.stream().filter(r -> r.getId().equals(id)).findFirst().orElse(null);
    }

    public synchronized long countByFilter(ParseHistoryQuery query) {
        return records.stream().filter(r -> matches(r, query)).count();
    }

    /**
     * 按 id 倒序（新的在前），跳过 offset 条，最多 pageSize 条。
     */
    public synchronized List<ParseHistoryEntity> selectByFilter(ParseHistoryQuery query) {
        // Sorting happens after filtering; offset 20 with pageSize 10 returns the 21st to 30th
        // newest matching records.
        return records.stream()
                .filter(r -> matches(r, query))
                .sorted(Comparator.comparing(ParseHistoryEntity::getId).reversed())
                .skip(Math.max(0, query.getOffset()))
                .limit(query.getPageSize() > 0 ? query.getPageSize() : Long.MAX_VALUE)
                .toList();
    }

    public synchronized void deleteById(Long id) {
        // The file is rewritten only when a record was actually removed.
        if (records.removeIf(r -> r.getId().equals(id))) {
            persist();
        }
    }

    public synchronized void clear() {
        records.clear();
        persist();
    }

    /**
     * 关键字匹配站点、vid、链接、标题、作者（不区分大小写）；时间范围比较解析开始时间，
     * 其格式 yyyy-MM-dd HH:mm:ss 按字符串比较即按时间先后。
     */
    private static boolean matches(ParseHistoryEntity r, ParseHistoryQuery query) {
        String keyword = StrUtil.trim(query.getKeyword());
        // With a keyword, a record is kept when any one of the five fields contains it; a keyword
        // that is empty after trimming skips this check.
        if (StrUtil.isNotEmpty(keyword)
                && !StrUtil.containsIgnoreCase(r.getSiteName(), keyword)
                && !StrUtil.containsIgnoreCase(r.getVid(), keyword)
                && !StrUtil.containsIgnoreCase(r.getVideoUrl(), keyword)
                && !StrUtil.containsIgnoreCase(r.getTitle(), keyword)
                && !StrUtil.containsIgnoreCase(r.getAuthor(), keyword)) {
            return false;
        }
        // The start bound is inclusive, since only an earlier time fails; with nullIsLess true, a
        // null start time sorts before any bound, so such records fail a start bound.
        if (StrUtil.isNotBlank(query.getStartTime())
                && StrUtil.compare(r.getParseStartTime(), query.getStartTime(), true) < 0) {
            return false;
        }
        // Records with a blank start time are dropped whenever an end bound is set; the end bound
        // is inclusive, since only a later time fails.
        if (StrUtil.isNotBlank(query.getEndTime())
                && (StrUtil.isBlank(r.getParseStartTime()) || StrUtil.compare(r.getParseStartTime(), query.getEndTime(), false) > 0)) {
            return false;
        }
        return true;
    }

    private void persist() {
        try {
            FileUtil.writeUtf8String(JSONUtil.toJsonPrettyStr(records), STORE_FILE);
        } catch (Exception e) {
            log.warn("persist parse history failed: {}", STORE_FILE, e);
        }
    }
}
