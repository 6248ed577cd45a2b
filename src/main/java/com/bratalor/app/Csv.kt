/*
 * Turns CSV text into rows keyed by header: splitRecords walks the text once with an in-quotes
 * flag, and parse treats its first record as header names and maps each later non-blank record
 * onto them.
 */
package com.bratalor.app

/** A small CSV parser (RFC-4180-ish). */
object Csv {
    /** → list of rows, each a map from the normalised header field name to its value. */
    fun parse(text: String): List<Map<String, String?>> {
        val records = splitRecords(text)
        if (records.isEmpty()) return emptyList()
        // Example: "Mail-Zip#" becomes "mail_zip_" and then "mail_zip" once edge underscores are
        // trimmed.
        val header = records[0].map { it.trim().lowercase().replace(Regex("[^a-z0-9]+"), "_").trim('_') }
        // A row shorter than the header gets null for the missing columns, and cells past the
        // header are dropped.
        return records.drop(1).filter { it.any(String::isNotBlank) }.map { row ->
            header.indices.associate { i -> header[i] to row.getOrNull(i)?.trim() }
        }
    }

    /** Split into records, honouring quoted fields that contain commas and newlines. */
    fun splitRecords(text: String): List<List<String>> {
        val out = mutableListOf<List<String>>()
        var row = mutableListOf<String>()
        val f = StringBuilder()
        var q = false
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                q -> when {
                    // Inside quotes, a doubled quote adds one literal quote and skips the second.
                    c == '"' && i + 1 < text.length && text[i + 1] == '"' -> { f.append('"'); i++ }
                    c == '"' -> q = false
                    else -> f.append(c)
                }
                c == '"' -> q = true
                c == ',' -> { row += f.toString(); f.setLength(0) }
                // Carriage returns outside quotes are dropped, so CRLF line endings split records
                // like LF.
                c == '\r' -> Unit
                c == '\n' -> { row += f.toString(); f.setLength(0); out += row; row = mutableListOf() }
                else -> f.append(c)
            }
            i++
        }
        // Keeps a last record that has no trailing newline.
        if (f.isNotEmpty() || row.isNotEmpty()) { row += f.toString(); out += row }
        return out
    }

    /**
     * For example, a"b,c becomes "a""b,c".
     */
    fun escape(s: String) =
        if (s.any { it == ',' || it == '"' || it == '\n' }) "\"${s.replace("\"", "\"\"")}\"" else s
}
