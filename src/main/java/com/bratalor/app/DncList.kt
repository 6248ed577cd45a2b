package com.bratalor.app

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.time.LocalDate
import java.util.HashMap
import java.util.Properties

/**
 * Do-not-call lists, imported from your own downloads and kept on-phone.
 *
 * Storage is simple: one file per area code holding the sorted
 * last-7-digits of every listed number as raw 4-byte ints. Lookups are a
 * binary search with no database.
 */
class DncList(private val dir: File) {

    private val meta = File(dir, "meta.properties")

    /**
     * One file per area code, named by the area string, so the area code itself never needs to be
     * stored in each record.
     */
    private fun file(area: String) = File(dir, "$area.bin")

    /** Area codes that have a list loaded, sorted. */
    fun areas(): List<String> =
        (dir.listFiles() ?: return emptyList())
            .map { it.name }
            .filter { it.endsWith(".bin") }
            .map { it.removeSuffix(".bin") }
            .sorted()

    fun has(area: String): Boolean = file(area).exists()

    fun importedOn(): LocalDate? = runCatching {
        val p = Properties()
        meta.inputStream().use { p.load(it) }
        LocalDate.parse(p.getProperty("imported"))
    }.getOrNull()

    /**
     * Imports a list. Merges with anything already stored for the same
     * area code.
     */
    fun import(lines: Sequence<String>, today: LocalDate = LocalDate.now()): Map<String, Int> {
        dir.mkdirs()
        val buffers = HashMap<String, IntArrayBuilder>()
        for (line in lines) {
            val e164 = Engine.normalizePhone(line) ?: continue
            val b = buffers.getOrPut(e164.substring(0, 3)) { IntArrayBuilder() }
            // Only the characters after the first three are kept, as an int. Leading zeros are
            // dropped, but contains() parses the same way, so lookups still match.
            b.add(e164.substring(3).toInt()) // same area code by construction
        }
        val imported = HashMap<String, Int>()
        for ((area, b) in buffers) {
            var merged = b.toArray()
            // Old and new numbers are merged, sorted and de-duplicated on every import, so each
            // file stays sorted and unique. The binary search in contains() depends on this.
            if (has(area)) merged = read(area) + merged
            merged.sort()
            merged = dedupSorted(merged)
            write(area, merged)
            // Reports how many numbers were read for this area in this call, before merging with
            // the stored list and before de-duplication.
            imported[area] = b.size
        }
        // The import date changes only when at least one line gave a usable number.
        if (imported.isNotEmpty()) {
            val p = Properties().apply { setProperty("imported", today.toString()) }
            meta.outputStream().use { p.store(it, null) }
        }
        return imported
    }

    /** True if a 10-digit phone is on any imported list. */
    fun contains(phone10: String): Boolean {
        val f = file(phone10.substring(0, 3))
        if (!f.exists()) return false
        val suffix = phone10.substring(3).toInt()
        RandomAccessFile(f, "r").use { raf ->
            var lo = 0L
            // Each record is 4 bytes. An empty file gives hi = -1, so the loop is skipped and the
            // result is false.
            var hi = raf.length() / 4 - 1
            while (lo <= hi) {
                val mid = (lo + hi) ushr 1
                raf.seek(mid * 4)
                val v = raf.readInt()
                when {
                    v < suffix -> lo = mid + 1
                    v > suffix -> hi = mid - 1
                    else -> return true
                }
            }
            return false
        }
    }

    fun clear() {
        dir.deleteRecursively()
    }

    private fun read(area: String): IntArray {
        val f = file(area)
        val out = IntArray((f.length() / 4).toInt())
        DataInputStream(f.inputStream().buffered()).use { s -> for (i in out.indices) out[i] = s.readInt() }
        return out
    }

    private fun write(area: String, a: IntArray) {
        val tmp = File(dir, "$area.tmp") // write-then-rename so a crash can't leave it half a list
        DataOutputStream(tmp.outputStream().buffered()).use { s -> for (v in a) s.writeInt(v) }
        tmp.renameTo(file(area))
    }

    private fun dedupSorted(a: IntArray): IntArray {
        // Without this early return, an empty array would come back as copyOf(1), a single zero.
        if (a.isEmpty()) return a
        var j = 0
        // j marks the last unique slot; for example, [1,1,2,3,3] becomes [1,2,3].
        for (i in 1 until a.size) if (a[i] != a[j]) a[++j] = a[i]
        return a.copyOf(j + 1)
    }
}
