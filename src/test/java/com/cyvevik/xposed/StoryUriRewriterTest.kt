package com.cyvevik.xposed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class StoryUriRewriterTest {
    private fun rewrite(raw: String?, fallbackAid: String? = null) = StoryUriRewriter.rewrite(raw, fallbackAid)

    @Test
    fun storyPageOnTheMainHostBecomesAVideoLink() {
        assertEquals("bilibili://video/BV1xx411c7mD?from=feed",
            rewrite("https://www.bilibili.com/story/BV1xx411c7mD?story_mode=1&from=feed"))
    }

    @Test
    fun idComesFromPathThenAidThenBvidThenFallback() {
        // An id in the path wins over aid, and the aid query key itself is kept.
        assertEquals("bilibili://video/170001?aid=170002", rewrite("bilibili://story/170001?aid=170002"))
        // Without a path id, aid is chosen even though bvid comes first in the query.
        assertEquals("bilibili://video/170002?bvid=BV1xx&aid=170002", rewrite("bilibili://story?bvid=BV1xx&aid=170002"))
        // bvid is taken before the fallback id 170003.
        assertEquals("bilibili://video/BV1xx?bvid=BV1xx", rewrite("bilibili://story?bvid=BV1xx", "170003"))
        assertEquals("bilibili://video/170003", rewrite("https://m.bilibili.com/story", "170003"))
    }

    @Test
    fun storyOnlyQueryKeysAreDroppedAndTheRestKept() {
        // Story keys are matched without regard to case (IS_STORY is dropped), and a key with no
        // value, such as x, is kept.
        assertEquals("bilibili://video/1?from=b&x",
            rewrite("bilibili://story/1?story_mode=1&story_param=p&from=b&IS_STORY=1&story_from=a&need_playback_result=1&x"))
    }

    @Test
    fun noRewriteForOtherLinksOrWithoutId() {
        assertNull(rewrite("bilibili://video/1"))
        // storyline is not treated as story, and a story path on another host is not rewritten
        // either.
        assertNull(rewrite("bilibili://storyline/1"))
        assertNull(rewrite("https://example.com/story/1"))
        assertNull(rewrite("bilibili://story?story_mode=1"))
        assertNull(rewrite(null, "1"))
    }
}
