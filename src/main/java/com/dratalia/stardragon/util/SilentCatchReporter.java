/*
 * Rate-limits warning logs for caught exceptions, keyed by owner name plus method name in one
 * static HashMap. The first report for a key logs with its stack trace. Later reports within 60
 * seconds of the last logged one only increment a counter. The next report after that window logs
 * the count and resets it.
 */
package com.dratalia.stardragon.util;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 异常统一上报，使用 (owner, method) key 限流：
 * 首次异常立即记录；
 * 同一 key 在限流窗口内只计数、不重复日志。
 */
public final class SilentCatchReporter {
	private static final Logger LOGGER = LoggerFactory.getLogger("star_dragon.SilentCatchReporter");
	/** 同一位置异常多久内不再重复输出，单位毫秒 */
	private static final long REPEAT_LOG_MILLIS = 60_000L;
	private static final Map<String, Entry> SEEN = new HashMap<>();

	private SilentCatchReporter() {}

	private static final class Entry {
		long lastLoggedAt;
		int suppressed;
	}

	/** 报告异常；同一 key（SimpleName#method）限流：首次或距上次日志超过 60 秒才输出总日志。 */
	public static void report(Class<?> owner, String method, Throwable throwable) {
		report(owner.getSimpleName(), method, throwable);
	}

	/** 报告异常；同一 key（owner#method）限流：首次或距上次日志超过 60 秒才输出总日志。 */
	public static void report(String owner, String method, Throwable throwable) {
		if (throwable == null) return;
		long now = System.currentTimeMillis();
		String key = owner + "#" + method;
		Entry entry = SEEN.get(key);
		if (entry == null) {
			entry = new Entry();
			entry.lastLoggedAt = now;
			SEEN.put(key, entry);
			LOGGER.warn("[StarDragon] {}.{} 查询失败（首次，后续同类异常会限流上报）", owner, method, throwable);
			return;
		}
		// Example: a key is logged at 0 s, then reported at 10 s and 30 s, so suppressed becomes
		// 2. A report at 61 s logs "2" and restarts the window at 61 s.
		if (now - entry.lastLoggedAt < REPEAT_LOG_MILLIS) {
			entry.suppressed++;
			return;
		}
		int suppressed = entry.suppressed;
		entry.suppressed = 0;
		entry.lastLoggedAt = now;
		LOGGER.warn("[StarDragon] {}.{} 查询持续失败（距上次日志已抑制 {} 次）", owner, method, suppressed, throwable);
	}

	/** 当前同类异常距上次日志的冷却是否允许输出。 */
	public static boolean shouldLogNow(String owner, String method) {
		Entry entry = SEEN.get(owner + "#" + method);
		// Reads the table without changing it. An unseen key is always allowed to log.
		return entry == null || System.currentTimeMillis() - entry.lastLoggedAt >= REPEAT_LOG_MILLIS;
	}

	/** 已经追踪过多少个异常位置。 */
	public static int trackedCount() {
		return SEEN.size();
	}

	/** 清空去重表。 */
	public static void reset() {
		SEEN.clear();
	}
}
