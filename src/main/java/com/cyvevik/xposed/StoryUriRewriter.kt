package com.cyvevik.xposed

import java.net.URI
import java.util.Locale

/**
 * 把 `bilibili://story/<id> ...` 等竖屏源重写为普通视频 `bilibili://video/<id>`。
 *
 * 输入示例:
 *   "bilibili://story/BV1f94y1f7h9?from=xxx&story_mode=1"
 *   "https://m.bilibili.com/story/BV1..."
 *
 * 输出例:
 *   "bilibili://video/BV1f94y1f7h9?from=xxx"
 *
 * 重写逻辑:
 *  1) 优先从路径 /story/<id> 或 bilibili://story/<id> 中抽出 id。
 *  2) 路径中没有 id 时依次取 query 中的参数、bvid、fallbackAid。
 *  3) query 中 STRIP_QUERY_KEYS 列出的竖屏专属参数被去掉，其余原样保留。
 *  4) 取不到 id 时返回 null(不重写)。
 */
object StoryUriRewriter {

    /** 判断是否为 bilibili://story 或 bilibili 域名下 /story 路径的链接 */
    fun isStoryUri(raw: String?): Boolean {
        if (raw.isNullOrBlank()) return false
        // bilibili://story... 直接命中。大小写不敏感以兼容大写协议头。
        val trimmed = raw.trim()
        val lowered = trimmed.lowercase()
        if (lowered.startsWith("bilibili://story")) {
            if (lowered.length == 16) return true
            return when (lowered[16]) {
                '/', '?', '#' -> true
                else -> false
            }
        }
        if (!lowered.startsWith("http://") && !lowered.startsWith("https://")) return false
        return runCatching {
            val u = URI(trimmed)
            val host = u.host?.lowercase() ?: ""
            val pathText = u.path?.lowercase() ?: ""
            val onDomain = host == "www.bilibili.com" || host == "m.bilibili.com" || host == "bilibili.com"
            // 仅命中 bilibili 域名下的 /story 路径
            onDomain && (pathText == "/story" || pathText.startsWith("/story/"))
        }.getOrDefault(false)
    }

    /** 仅当 [raw] 是 story URI 且能取得 id 时返回替换后的地址，否则返回 null。 */
    fun rewrite(raw: String?, fallbackAid: String? = null): String? {
        if (!isStoryUri(raw)) return null
        val trimmed = raw!!.trim()
        val queryMark = trimmed.indexOf('?')
        val hashMark = trimmed.indexOf('#')
        val end = listOf(queryMark, hashMark).filter { it >= 0 }.minOrNull() ?: trimmed.length
        val basePart = trimmed.substring(0, end)
        val rawQuery = if (queryMark >= 0) trimmed.substring(queryMark + 1, if (hashMark <= queryMark) trimmed.length else hashMark) else ""
        val pathPart = extractPathId(basePart)
        var bvidFromQuery: String? = null
        var aidFromQuery: String? = null
        // 保留除 STRIP_QUERY_KEYS 中竖屏专属参数外的所有 query
        val keptQuery = mutableListOf<String>()
        if (rawQuery.isNotEmpty()) {
            rawQuery.split('&').forEach { pair ->
                if (pair.isEmpty()) return@forEach
                val eq = pair.indexOf('=')
                val rawKey = if (eq >= 0) pair.substring(0, eq) else pair
                val rawValue = if (eq >= 0) pair.substring(eq + 1) else ""
                val key = rawKey.lowercase()
                when {
                    key == "aid" && rawValue.isNotBlank() -> aidFromQuery = rawValue
                    key == "bvid" && rawValue.isNotBlank() -> bvidFromQuery = rawValue
                }
                if (key !in STRIP_QUERY_KEYS) {
                    keptQuery.add(pair)
                }
            }
        }
        val id = pathPart?.takeIf { it.isNotBlank() }
            ?: aidFromQuery?.takeIf { it.isNotBlank() }
            ?: bvidFromQuery?.takeIf { it.isNotBlank() }
            ?: fallbackAid?.takeIf { it.isNotBlank() }
            ?: return null
        val newUri = StringBuilder("bilibili://video/")
            .append(id)
        if (keptQuery.isNotEmpty()) {
            newUri.append('?').append(keptQuery.joinToString("&"))
        }
        return newUri.toString()
    }

    private fun extractPathId(base: String): String? {
        // 优先从 /story/<id> 提取;再从 bilibili://story/<id> 提取
        val lowered = base.lowercase()
        val httpIdx = lowered.indexOf("/story/")
        if (httpIdx >= 0) {
            val start = httpIdx + "/story/".length
            val tail = base.substring(start).trim('/').substringBefore('/')
            if (tail.isNotBlank()) return tail
        }
        val scheme = "bilibili://story/"
        if (lowered.startsWith(scheme)) {
            val tail = base.substring(scheme.length).trim('/').substringBefore('/')
            if (tail.isNotBlank()) return tail
        }
        return null
    }

    /** 重写时从 query 中去掉的竖屏专属参数(按小写 key 匹配)。 */
    private val STRIP_QUERY_KEYS = setOf(
        "story_mode",
        "story_param",
        "is_story",
        "story_from",
        "need_playback_result",
    )
}
