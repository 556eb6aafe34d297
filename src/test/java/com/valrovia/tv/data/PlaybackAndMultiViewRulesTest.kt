/*
 * Exercises the rule objects behind the player, the split screen and resume points directly,
 * without starting any screen. Most checks pass small indices, counts or codes and compare the
 * result, so each assertion pins down one case of a rule, including the order in which refusals
 * are reported. The split-screen state is driven through sequences of add, replace, select, remove
 * and restore calls, with the audio tile tracked at each step. Only the resume test needs a
 * Context, because positions are stored per application.
 */
package com.valrovia.tv.data

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules under the player and the split screen that their screens don't reach. */
@RunWith(RobolectricTestRunner::class)
class PlaybackAndMultiViewRulesTest {

    @Test
    fun describeNamesEachFailure() {
        // d fixes the error name, so only the code and the optional HTTP status vary. With code
        // 2004 the status picks the message, and an unknown code falls back to quoting the name.
        val d = { code: Int, status: Int? -> PlaybackRules.describe(code, status, "ERROR_X") }
        assertEquals("Acceso denegado (401). Comprueba la cuenta del proveedor.", d(2004, 401))
        assertEquals("Demasiadas solicitudes (429). Espera y reintenta.", d(2004, 429))
        assertEquals("El servidor de emisión falla temporalmente (503).", d(2004, 503))
        // A status without its own message still appears in parentheses; with no status the
        // parentheses are dropped.
        assertEquals("El servidor rechazó la emisión (418).", d(2004, 418))
        assertEquals("El servidor rechazó la emisión.", d(2004, null))
        assertEquals("Emisión no encontrada.", d(2005, null))
        assertEquals("Error de red.", d(2002, null))
        assertEquals("La emisión en directo se ha retrasado demasiado.", d(1002, null))
        assertEquals("Formato no compatible.", d(3003, null))
        assertEquals("No hay un decodificador libre para otra emisión. Quita un mosaico y reintenta.", d(4001, null))
        assertEquals("Códec no compatible con este dispositivo.", d(4005, null))
        assertEquals("Contenido protegido con DRM: no compatible.", d(6000, null))
        assertEquals("No se pudo reproducir (ERROR_X).", d(7000, null))
    }

    @Test
    fun fallbackAndFormatRulesLookAtThePathOnly() {
        val live = "http://h/live/u/p/7.m3u8?t=1"
        // The TS fallback applies to a live path ending in .m3u8 with code 3003 or 2004, but not
        // with 2001. It never applies to a movie path or where .m3u8 appears only in the query.
        assertTrue(PlaybackRules.canTryTsFallback(live, 3003))
        assertFalse(PlaybackRules.canTryTsFallback(live, 2001))
        assertFalse(PlaybackRules.canTryTsFallback("http://h/movie/u/p/7.m3u8", 2004))
        assertFalse(PlaybackRules.canTryTsFallback("http://h/live/u/p/7.ts?f=.m3u8", 2004))
        // Only a final .m3u8 in the path is swapped for .ts, and the query is kept; a directory
        // named a.m3u8x stays as it is.
        assertEquals("http://h/live/u/p/7.ts?t=1", PlaybackRules.tsFallbackUrl(live))
        assertEquals("http://h/a.m3u8x/7.ts", PlaybackRules.tsFallbackUrl("http://h/a.m3u8x/7.m3u8"))
        // The MIME type comes from the path's extension regardless of case. The fragment and query
        // are ignored, an unknown path gives null, and m4v maps to mp4.
        assertEquals("application/x-mpegURL", PlaybackRules.mimeFor("HTTP://H/LIVE/7.M3U8#x"))
        assertNull(PlaybackRules.mimeFor("http://h/play?f=.ts"))
        assertEquals("video/mp4", PlaybackRules.mimeFor("h/v/film.m4v"))
        // The compat user-agent retry happens at most once, and a 404 doesn't trigger it.
        assertFalse(PlaybackRules.shouldRetryWithCompatAgent(403, alreadyTried = true))
        assertFalse(PlaybackRules.shouldRetryWithCompatAgent(404, alreadyTried = false))
        assertTrue(PlaybackRules.isBehindLiveWindow(1002))
    }

    @Test
    fun stateAddsReplacesAndReportsWhyNot() {
        val s = MultiViewState(2)
        // -1 marks that no tile holds the audio.
        assertEquals(-1, s.active)
        // add takes an entry index and the entry count, so 5 of 5 is out of range.
        assertEquals(MultiViewChange.INVALID, s.add(5, 5))
        // The first tile added takes the audio; later adds leave it on tile 0.
        assertEquals(MultiViewChange.OK, s.add(3, 5))
        assertEquals(0, s.active)
        assertEquals(MultiViewChange.DUPLICATE, s.add(3, 5))
        assertEquals(MultiViewChange.OK, s.add(1, 5))
        assertEquals(0, s.active)
        // Out of range and repeated entries are named before a full grid.
        assertEquals(MultiViewChange.INVALID, s.add(-1, 5))
        assertEquals(MultiViewChange.DUPLICATE, s.add(1, 5))
        // Only a valid, new entry in a full grid gets FULL.
        assertEquals(MultiViewChange.FULL, s.add(4, 5))
        // Replacing a tile with the entry it already holds is OK, but an entry held by another
        // tile is DUPLICATE. Tile 2 doesn't exist in a grid of 2, so that replace is INVALID.
        assertEquals(MultiViewChange.OK, s.replace(0, 3, 5))
        assertEquals(MultiViewChange.DUPLICATE, s.replace(0, 1, 5))
        assertEquals(MultiViewChange.INVALID, s.replace(2, 4, 5))
        assertEquals(MultiViewChange.OK, s.replace(1, 4, 5))
        assertEquals(listOf(3, 4), s.entries())
        assertFalse(s.select(2))
        // Selecting a missing tile returns false, and a capacity above MAX_TILES makes the
        // constructor throw.
        assertTrue(runCatching { MultiViewState(MultiViewState.MAX_TILES + 1) }.isFailure)
    }

    @Test
    fun removeKeepsTheAudioOnTheSameChannel() {
        // Tiles hold 10, 11, 12, with the audio on tile 2 (entry 12).
        val s = MultiViewState(4).apply { listOf(10, 11, 12).forEach { add(it, 20) }; select(2) }
        // Removing tile 0 shifts the rest down, and the audio follows 12 to tile 1.
        assertTrue(s.remove(0))
        assertEquals(12, s.entryAt(s.active))
        // Removing the audio tile itself moves the audio to tile 0, leaving [11].
        assertTrue(s.remove(1))
        assertEquals(0, s.active)
        assertEquals(listOf(11), s.entries())
        // A missing tile can't be removed; removing the last one leaves no audio tile.
        assertFalse(s.remove(3))
        assertTrue(s.remove(0))
        assertEquals(-1, s.active)
    }

    @Test
    fun neighborSkipsOnScreenChannelsAndWraps() {
        // Entries 0, 1 and 3 of 4 are on screen.
        val s = MultiViewState(4).apply { add(0, 4); add(1, 4); add(3, 4) }
        // neighbor(from, step, count) steps and wraps, skipping entries on screen. From 0
        // backwards: 3 is shown, so 2. From 2 forwards: 3, 0 and 1 are shown, so it wraps back to
        // 2.
        assertEquals(2, s.neighbor(1, 1, 4))
        assertEquals(2, s.neighbor(0, -1, 4))
        assertEquals(2, s.neighbor(2, 1, 4))
        // A step of 0 gives null, and once all four entries are shown no neighbour exists.
        assertNull(s.neighbor(0, 0, 4))
        s.add(2, 4)
        assertNull(s.neighbor(0, 1, 4))
    }

    @Test
    fun restoreDropsWhatNoLongerFitsAndClampsTheAudio() {
        val s = MultiViewState(3)
        // Capacity 3 and 6 entries: 9 is out of range, the second 2 is a duplicate, and 4 no
        // longer fits. That leaves [2, 0, 1], and the audio index 5 is clamped to the last tile,
        // 2.
        s.restore(intArrayOf(2, 9, 2, 0, 1, 4), 5, 6)
        assertEquals(listOf(2, 0, 1), s.entries())
        assertEquals(2, s.active)
        // With every entry dropped, even an audio index of 0 becomes -1.
        s.restore(intArrayOf(9), 0, 6)
        assertEquals(0, s.size)
        assertEquals(-1, s.active)
    }

    @Test
    fun layoutAndDeviceLimit() {
        // The add cell appears for an empty grid and for 3 tiles in the 2×2 grid, but not for 2
        // tiles, which fill 1×2. It never appears at the limit.
        assertTrue(MultiViewLayout.showAddCell(0, 4))
        assertFalse(MultiViewLayout.showAddCell(2, 4))
        assertTrue(MultiViewLayout.showAddCell(3, 4))
        assertFalse(MultiViewLayout.showAddCell(4, 4))
        assertFalse(MultiViewLayout.showAddCell(1, 1))
        // The per-tile video cap drops from 1920×1080 at 2 tiles to 1280×720 at 3.
        assertEquals(1920 to 1080, MultiViewLayout.maxVideoSize(2))
        assertEquals(1280 to 720, MultiViewLayout.maxVideoSize(3))
        assertEquals(1 to 2, MultiViewLayout.grid(2))
        assertEquals(2 to 2, MultiViewLayout.grid(3))
        // true caps the limit at 2. Otherwise the second number lowers the default 4 (8 gives 4, 3
        // gives 3) but never below 2, and 0 or null give 4.
        assertEquals(2, MultiViewLayout.deviceLimit(true, 8))
        assertEquals(4, MultiViewLayout.deviceLimit(false, 8))
        assertEquals(3, MultiViewLayout.deviceLimit(false, 3))
        assertEquals(2, MultiViewLayout.deviceLimit(false, 1))
        assertEquals(4, MultiViewLayout.deviceLimit(false, 0))
        assertEquals(4, MultiViewLayout.deviceLimit(false, null))
    }

    @Test
    fun searchMatchesNameOrGroupLiterallyAndSkipsOnScreen() {
        val entries = listOf(
            MultiViewEntry("Valle Noticias", "Noticias") { error("unused") },
            MultiViewEntry("Canal 1.0", null) { error("unused") },
            MultiViewEntry("Valle Deportes", "Deportes") { error("unused") },
            MultiViewEntry("Canal 100", "Noticias") { error("unused") },
        )
        // The query is trimmed and matched without case against name or group, so both Noticias
        // entries match.
        assertArrayEquals(intArrayOf(0, 3), MultiViewSearch.filter(entries, "  NOTICIAS ", emptySet()))
        // The dot is literal, so 1.0 doesn't match Canal 100.
        assertArrayEquals(intArrayOf(1), MultiViewSearch.filter(entries, "1.0", emptySet()))
        // An empty query returns every entry not on screen, and an on-screen entry is skipped even
        // when it matches.
        assertArrayEquals(intArrayOf(1, 2), MultiViewSearch.filter(entries, "", setOf(0, 3)))
        assertArrayEquals(intArrayOf(), MultiViewSearch.filter(entries, "deportes", setOf(2)))
        // resolve returns null when the entry's loader throws, instead of passing the exception
        // on.
        assertNull(MultiViewEntry("Roto", null) { throw IllegalStateException() }.resolve())
    }

    @Test
    fun resumePointsKeepOnlyWhatIsWorthResuming() {
        val ctx = RuntimeEnvironment.getApplication()
        val film = ResumePolicy.key("pl-a", ResumePolicy.Kind.MOVIE, "301")
        val episode = ResumePolicy.key("pl-a", ResumePolicy.Kind.EPISODE, "301")
        val other = ResumePolicy.key("pl-b", ResumePolicy.Kind.MOVIE, "301")
        // With no duration, 29 s is too early to keep, while 90 s is kept below.
        ResumePositions.save(ctx, film, 29_000, 0)
        assertNull(ResumePositions.resumeFrom(ctx, film))
        ResumePositions.save(ctx, film, 90_000, 0)
        assertEquals(90_000L, ResumePositions.resumeFrom(ctx, film))
        // Near the end the film counts as seen and its point goes.
        ResumePositions.save(ctx, film, 550_000, 600_000)
        assertNull(ResumePositions.resumeFrom(ctx, film))
        // 500 s of 600 s is not near enough to the end, so it is kept. A film and an episode with
        // the same id 301 get separate keys, as does the same film in another list.
        ResumePositions.save(ctx, film, 500_000, 600_000)
        ResumePositions.save(ctx, episode, 40_000, 0)
        ResumePositions.save(ctx, other, 50_000, 0)
        assertEquals(500_000L, ResumePositions.resumeFrom(ctx, film))
        // Removing list pl-a drops both of its points and leaves pl-b's.
        ResumePositions.removePlaylist(ctx, "pl-a")
        assertNull(ResumePositions.resumeFrom(ctx, film))
        assertNull(ResumePositions.resumeFrom(ctx, episode))
        assertEquals(50_000L, ResumePositions.resumeFrom(ctx, other))
    }

    @Test
    fun formatTime() {
        // Negative times show as zero.
        assertEquals("0:00", ResumePolicy.formatTime(-5))
        // Milliseconds are truncated: 95 999 ms is 95 s, so 1:35.
        assertEquals("1:35", ResumePolicy.formatTime(95_999))
        // Under an hour, there are no hours field and no padding on the minutes.
        assertEquals("59:59", ResumePolicy.formatTime(3_599_000))
        // 3 723 s is 1 h 2 min 3 s, and minutes and seconds are padded to two digits.
        assertEquals("1:02:03", ResumePolicy.formatTime(3_723_000))
    }
}
