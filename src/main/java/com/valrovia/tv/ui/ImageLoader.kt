package com.valrovia.tv.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.LruCache
import android.widget.ImageView
import com.valrovia.tv.data.Favorites
import com.valrovia.tv.data.HttpSupport
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.Collections
import java.util.HashSet
import java.util.concurrent.LinkedBlockingDeque
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Gecersiz URL'de sessiz, bellek (LRU) ve disk cache'li logo/kapak yukleyici.
 *
 * Dis kutuphane yok. Bitmap'ler TARGET_PX boyutuna yakin bir olcege indirilir,
 * sinirli ic-bellekte (LruCache) ve sinirli bir disk cache'inde tutulur.
 *
 * Yuklenemeyen URL'ler bu oturum icin ayrica tutulur ve tekrar denenmez.
 */
object ImageLoader {

    private val main = Handler(Looper.getMainLooper())
    // Basarisiz URL kumesi sinirsiz buyumesin.
    private const val MAX_FAILED = 5_000
    private val failed: MutableSet<String> =
        Collections.synchronizedSet(HashSet())

    // Sabit sayida worker. allowCoreThreadTimeOut ile cekirdek threadler de
    // 30sn bosta kalinca kapanir.
    private const val POOL = 4
    private val executor = ThreadPoolExecutor(
        POOL, POOL, 30, TimeUnit.SECONDS,
        // En son gelen istek basa alinir (LIFO): ekran disina cikmis eski
        // istekler kuyrukta kalip yenileri bekletmesin.
        object : LinkedBlockingDeque<Runnable>() {
            // ThreadPoolExecutor queues work through offer() once all core threads are busy, so
            // routing it to offerFirst makes the newest request run first. With core equal to max
            // and an unbounded deque, offer never fails and execute never rejects.
            override fun offer(e: Runnable): Boolean = offerFirst(e)
        },
    ).apply { allowCoreThreadTimeOut(true) }

    private const val TARGET_PX = 360

    // Disk cache dizini; ilk load cagrisinda bir kez ayarlanir.
    @Volatile private var diskDir: File? = null
    @Volatile private var diskTrimmed = false
    private const val DISK_MAX_BYTES = 60L * 1024 * 1024
    /** Tek bir kapak icin indirilecek ya da diskten okunacak en yuksek boyut. */
    private const val MAX_BYTES = 3 * 1024 * 1024

    /** Decode edilecek goruntunun bir kenari icin en yuksek piksel sayisi
     *  (decompression-bomb korumasi). */
    private const val MAX_DIMENSION = 10_000

    /** Yuklenecek bir URL'nin en yuksek uzunlugu. */
    private const val MAX_URL = 2048

    /** Takip edilecek en fazla yonlendirme sayisi. */
    private const val MAX_REDIRECTS = 3

    /**
     * The size is in bytes via sizeOf. For example, a 256 MiB heap gives 32 MiB, and a 1 GiB heap
     * gives 128 MiB, capped to 64 MiB.
     */
    private val memory = object : LruCache<String, Bitmap>(
        ((Runtime.getRuntime().maxMemory() / 8).coerceAtMost(64L * 1024 * 1024)).toInt()
    ) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }

    /**
     * Yalnizca HTTP/HTTPS olan, MAX_URL uzunlugunu asmayan ve bosluk ya da
     * kontrol karakteri icermeyen URL'ler yuklenebilir.
     */
    fun isLoadable(url: String?): Boolean =
        url != null && url.length in 1..MAX_URL &&
            (url.startsWith("https://", ignoreCase = true) ||
                url.startsWith("http://", ignoreCase = true)) &&
            url.none { it.isWhitespace() || it.isISOControl() }

    fun load(view: ImageView, url: String?, placeholder: Drawable) {
        val trimmed = url?.trim()
        // Clearing the tag makes any in-flight result for the previous URL miss the tag check.
        if (trimmed.isNullOrEmpty() || !isLoadable(trimmed) || trimmed in failed) {
            view.tag = null
            view.setImageDrawable(placeholder)
            return
        }
        // Skip only when this URL's real image is already shown. A placeholder or initials still
        // showing means the earlier load has not landed, so it is started again.
        if (view.tag == trimmed && view.drawable != placeholder &&
            view.drawable !is InitialsDrawable
        ) {
            return
        }
        // The tag is set before any cache lookup. Workers still queued for this view's previous
        // URL then see a mismatch and drop their result.
        view.tag = trimmed

        memory.get(trimmed)?.let {
            view.setImageBitmap(it)
            return
        }
        view.setImageDrawable(placeholder)

        // Disk cache dizini bir kez ayarlanir.
        if (diskDir == null) {
            diskDir = File(view.context.applicationContext.cacheDir, "valrovia-img")
        }

        // A queued task does not keep the view alive.
        val ref = WeakReference(view)
        executor.execute {
            val v = ref.get() ?: return@execute
            // The view was rebound to another URL before this task ran, so the fetch is skipped.
            if (v.tag != trimmed) return@execute
            // Any Throwable, including OutOfMemoryError, counts as a failure for this URL.
            val bmp = try { fetch(trimmed) } catch (_: Throwable) { null }
            if (bmp == null) {
                // Bu oturumda tekrar denenmesin. Kume sinirli: doluysa yeni
                // basarisiz URL eklenmez.
                if (failed.size < MAX_FAILED) failed.add(trimmed)
                return@execute
            }
            memory.put(trimmed, bmp)
            main.post {
                val image = ref.get() ?: return@post
                // The view may have been rebound during the fetch, so the tag is checked again on
                // the main thread.
                if (image.tag == trimmed) image.setImageBitmap(bmp)
            }
        }
    }

    /**
     * Bellek cache'ini bosaltir; disk cache'ine dokunmaz.
     */
    fun clearMemory() = memory.evictAll()

    private fun fetch(url: String): Bitmap? {
        // Once disk cache'ine bakilir (dosya adi URL'nin fingerprint'i).
        val dir = diskDir
        val disk =
            dir?.let { File(it, Favorites.fingerprint(url).take(40) + ".img") }
        if (disk != null && disk.isFile) {
            val len = disk.length()
            if (len in 1..MAX_BYTES) {
                decode(disk.readBytes())?.let {
                    // Touching the file on a hit makes the trim evict the least recently used
                    // files, not the oldest written.
                    disk.setLastModified(System.currentTimeMillis())
                    return it
                }
                // Cozulemeyen disk dosyasi silinir; kapak yeniden indirilir.
                disk.delete()
            }
        }
        val bytes = download(url) ?: return null
        val bmp = decode(bytes) ?: return null
        if (dir != null && disk != null) {
            try {
                dir.mkdirs()
                // Once tmp dosyaya yazilir, sonra tasinir; boylece yarim bir
                // .img dosyasi kalmaz.
                val tmp = File(dir, disk.name + ".tmp")
                tmp.writeBytes(bytes)
                if (!tmp.renameTo(disk)) tmp.delete()
                // This runs only after a successful write, and at most once per process.
                trimDiskOnce(dir)
            } catch (_: IOException) {
                // Diske yazilamasa da bitmap yine de dondurulur.
            }
        }
        return bmp
    }

    /**
     * Yonlendirmeleri el ile takip ederek indirir; her adimda yalnizca
     * http/https kabul edilir ve yanit MAX_BYTES ile sinirlidir.
     */
    private fun download(start: String): ByteArray? {
        var current = start
        var hops = 0
        while (true) {
            val u = try { URL(current) } catch (_: IOException) { return null }
            if (!(u.protocol.equals("https", true) || u.protocol.equals("http", true))) return null
            val conn = (u.openConnection() as? HttpURLConnection) ?: return null
            try {
                conn.connectTimeout = 8000
                conn.readTimeout = 12000
                // Yonlendirmeler el ile takip edilir (her adimda sema denetimi icin).
                conn.instanceFollowRedirects = false
                conn.setRequestProperty("User-Agent", HttpSupport.USER_AGENT)
                conn.setRequestProperty("Accept", "image/*")
                val code = conn.responseCode
                if (code in 300..399) {
                    val loc = conn.getHeaderField("Location") ?: return null
                    // The Location header is checked first. Hops 1 to 3 are followed, and a fourth
                    // redirect returns null.
                    if (++hops > MAX_REDIRECTS) return null
                    // Location mevcut URL'ye gore cozulur.
                    current = URL(u, loc).toString()
                    continue
                }
                if (code !in 200..299) return null
                // A contentLength of -1 (unknown) passes here; readLimited then enforces the cap.
                if (conn.contentLength > MAX_BYTES) return null
                // HTML/metin yanitlari (hata sayfalari vb.) atlanir.
                val ct = conn.contentType?.lowercase()
                // A missing Content-Type is accepted.
                if (ct != null && ct.startsWith("text/")) return null
                return try {
                    conn.inputStream.use { readLimited(it) }
                } catch (_: IOException) {
                    null
                }
            } catch (_: IOException) {
                return null
            } finally {
                // This also runs on continue, so each redirect's connection is closed before the
                // next one opens.
                conn.disconnect()
            }
        }
    }

    private fun readLimited(input: InputStream): ByteArray? {
        val out = ByteArrayOutputStream(64 * 1024)
        val buf = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            total += n
            if (total > MAX_BYTES) return null
            out.write(buf, 0, n)
        }
        // An empty body is treated as a failure.
        return out.toByteArray().takeIf { it.isNotEmpty() }
    }

    private fun decode(bytes: ByteArray): Bitmap? {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode allocates no pixels. On unreadable data outWidth and outHeight stay
        // non-positive.
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        val w = bounds.outWidth
        val h = bounds.outHeight
        // Cozulemeyen ya da asiri buyuk kenarli (decompression bomb olabilecek)
        // goruntuler reddedilir.
        if (w <= 0 || h <= 0 || w > MAX_DIMENSION || h > MAX_DIMENSION) return null
        var sample = 1
        // Halve while both sides stay at least TARGET_PX. For 1920x1080, sample 2 gives 960x540;
        // sample 4 would give a height of 270, so it stops at 2.
        while (w / (sample * 2) >= TARGET_PX && h / (sample * 2) >= TARGET_PX) {
            sample *= 2
        }
        val opts = BitmapFactory.Options().apply { inSampleSize = sample }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
    }

    // Disk cache'ini sinirlar: oturum basina bir kez, DISK_MAX_BYTES asilmissa
    // en eski dosyalar toplam 3/4'une inene kadar silinir.
    @Synchronized
    private fun trimDiskOnce(dir: File) {
        if (diskTrimmed) return
        // The flag is set before listing, so a failed listing is not retried this session.
        diskTrimmed = true
        val files = dir.listFiles()?.filter { it.isFile } ?: return
        var total = files.sumOf { it.length() }
        if (total <= DISK_MAX_BYTES) return
        files.sortedBy { it.lastModified() }.forEach { f ->
            if (total <= DISK_MAX_BYTES * 3 / 4) return
            total -= f.length()
            f.delete()
        }
    }
}
