package com.intellij.jupyter.convert

// Regex helpers for HTML post-processing
private val TABLE_REGEX = Regex("(<table\\b[^>]*>)([\\s\\S]*?)(</table>)", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
/**
 * Only the first row of the first thead is measured. Tables without a thead get no class.
 */
private val THEAD_ROW_REGEX = Regex("<thead[^>]*>[\\s\\S]*?<tr[^>]*>([\\s\\S]*?)</tr>[\\s\\S]*?</thead>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
private val TH_CONTENT_REGEX = Regex("<th[^>]*>([\\s\\S]*?)</th>", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
private val THEAD_BLOCK_REGEX = Regex("(<thead[^>]*>[\\s\\S]*?</thead>)", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
private val TR_BLOCK_REGEX = Regex("(<tr[^>]*>)([\\s\\S]*?)(</tr>)", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
private val TH_BLOCK_REGEX = Regex("(<th[^>]*>)([\\s\\S]*?)(</th>)", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
/**
 * Letters, digits and dots only. The split check below also rejects leading, trailing or doubled
 * dots.
 */
private val DOT_SEP_ALNUM_REGEX = Regex("^[A-Za-z0-9.]+$")
private val CLASS_ATTR_REGEX = Regex("class\\s*=\\s*([\"'])([^\"']*)([\"'])", setOf(RegexOption.IGNORE_CASE))

// Heuristics and constants for layout decision
private const val SHORT_NOWRAP_MAX_PX = 120.0      // Short headers (e.g., "p.value") should not wrap
/**
 * Counted on both sides, so each header adds 16 px to its text width.
 */
private const val DATAFRAME_HPAD_PX   = 8           // dataframe th/td horizontal padding (approx.)
private const val BODY_MARGIN_IN      = 0.25        // body margin (approx. in)
private const val HEADER_FONT_SIZE_PT = 9.0         // This heuristic assumes 9pt header font.

/**
 * Annotates likely DataFrame tables in the HTML output with classes controlling header wrapping.
 * - Adds class="nowrap-headers" if estimated header widths fit within the page body width
 * - Adds class="wrap-headers" otherwise to allow natural wrapping
 * - Additionally, for very short dot-separated tokens like "p.value", add class="th-nobr" on the specific cell
 *   to prevent breaking within the token (only in the wrap-headers case)
 *
 * On any failure the original HTML is returned unchanged.
 */
fun annotateTablesForSmartHeaders(html: String, pageSize: PageSize): String {
    // Any Throwable yields the input unchanged, so a formatting hint never stops conversion.
    return try {
        val availableWidthPx = computeAvailablePageWidthPx(pageSize)
        val sb = StringBuilder()
        var lastIdx = 0
        for (m in TABLE_REGEX.findAll(html)) {
            // Append content before table
            sb.append(html, lastIdx, m.range.first)
            val openTag = m.groupValues[1]
            val inner = m.groupValues[2]
            val closeTag = m.groupValues[3]

            val className = decideHeaderClass(inner, availableWidthPx)
            // Fine-grained per-header cell annotation for short tokens when using wrap-headers
            val annotatedInner = if (className == "wrap-headers") {
                maybeAnnotateShortHeaderNoWrap(inner)
            } else inner
            // Null means no thead row or no th cells, and the table tag is left as is.
            val newOpen = if (className != null) addClassToOpeningTag(openTag, className) else openTag

            sb.append(newOpen).append(annotatedInner).append(closeTag)
            // range.last is inclusive, hence +1.
            lastIdx = m.range.last + 1
        }
        // No table matched, so the original string is returned without rebuilding.
        if (lastIdx == 0) return html
        sb.append(html, lastIdx, html.length)
        sb.toString()
    } catch (_: Throwable) {
        // Best-effort only; never fail conversion because of a formatting hint
        html
    }
}

/**
 * Decides class for the table inner HTML. Returns a class name or null if no change is needed.
 */
private fun decideHeaderClass(tableInnerHtml: String, availableWidthPx: Double): String? {
    // First <thead><tr>...</tr></thead>
    val theadRowMatch = THEAD_ROW_REGEX.find(tableInnerHtml) ?: return null
    val rowHtml = theadRowMatch.groupValues[1]

    // Extract header cells contents (inner HTML). Decide only if present.
    val headers = TH_CONTENT_REGEX
        .findAll(rowHtml)
        .map { stripTagsAndDecode(it.groupValues[1]) }
        .toList()
    if (headers.isEmpty()) return null

    // Estimate widths by simple heuristic, including horizontal padding on both sides
    val sumPx = headers.sumOf { h -> measureHeaderTextPx(h) + DATAFRAME_HPAD_PX * 2.0 }
    // A4 gives 210/25.4×96 − 2×24 ≈ 745.7 px, and Letter gives 816 − 48 = 768 px. At 6.72 px per
    // char, ten 10-char headers need 10×(67.2+16) = 832 px and get "wrap-headers".
    return if (sumPx <= availableWidthPx) "nowrap-headers" else "wrap-headers"
}

/**
 * For the given table inner HTML, add class="th-nobr" (or merge) to specific header cells with short dot-separated tokens
 * like "p.value". This keeps wrapping off only for those tiny tokens, while others may wrap.
 */
private fun maybeAnnotateShortHeaderNoWrap(tableInnerHtml: String): String {
    val theadMatch = THEAD_BLOCK_REGEX.find(tableInnerHtml) ?: return tableInnerHtml
    val thead = theadMatch.value
    val rowMatch = TR_BLOCK_REGEX.find(thead) ?: return tableInnerHtml
    val rowOpen = rowMatch.groupValues[1]
    val rowInner = rowMatch.groupValues[2]
    val rowClose = rowMatch.groupValues[3]

    // Walk through each <th> and, if token matches, add class="th-nobr" into its opening tag
    val newRowInner = StringBuilder()
    var last = 0
    for (thMatch in TH_BLOCK_REGEX.findAll(rowInner)) {
        newRowInner.append(rowInner, last, thMatch.range.first)
        val thOpen = thMatch.groupValues[1]
        val thContent = thMatch.groupValues[2]
        val thClose = thMatch.groupValues[3]

        val plain = stripTagsAndDecode(thContent)
        val width = measureHeaderTextPx(plain) + DATAFRAME_HPAD_PX * 2.0
        // The 120 px cap allows at most 15 chars, since (120−16)/6.72 ≈ 15.5. For example,
        // "p.value" is 7×6.72+16 ≈ 63 px.
        val isShortDotSeparated = width <= SHORT_NOWRAP_MAX_PX && plain.contains('.') && plain.matches(DOT_SEP_ALNUM_REGEX) && plain.split('.').all { it.isNotEmpty() }
        val newOpen = if (isShortDotSeparated) addClassToOpeningTag(thOpen, "th-nobr") else thOpen
        newRowInner.append(newOpen).append(thContent).append(thClose)
        last = thMatch.range.last + 1
    }
    // No th cells were found, so the inner HTML is returned unchanged.
    if (last == 0) return tableInnerHtml
    newRowInner.append(rowInner, last, rowInner.length)

    val newRow = rowOpen + newRowInner + rowClose
    // Replace only this thead and its row block
    // We recreate by replacing the row range within the thead string
    val newThead = thead.replaceRange(rowMatch.range, newRow)
    // Then replace the thead range in tableInnerHtml
    return tableInnerHtml.replaceRange(theadMatch.range, newThead)
}

/**
 * Adds or merges a class attribute into an opening tag string.
 */
private fun addClassToOpeningTag(openTag: String, newClass: String): String {
    val m = CLASS_ATTR_REGEX.find(openTag)
    return if (m != null) {
        val quote = m.groupValues[1]
        val existing = m.groupValues[2]
        // Keeps the original quote character and appends with a space. For example,
        // class="dataframe" becomes class="dataframe wrap-headers".
        openTag.replaceRange(m.range, "class=${quote}${existing} ${newClass}${quote}")
    } else {
        // Inserts before the last '>'. A tag without '>' is returned unchanged.
        val idx = openTag.lastIndexOf('>')
        if (idx >= 0) {
            val left = openTag.substring(0, idx)
            val right = openTag.substring(idx)
            left + " class=\"" + newClass + "\"" + right
        } else openTag
    }
}

// Compute the available body width in px based on configured PageSize and default DPI (96).
private fun computeAvailablePageWidthPx(pageSize: PageSize): Double {
    val pageWidthIn = when (pageSize) {
        PageSize.A4 -> 210.0 / 25.4    // ≈ 8.27 in
        PageSize.Letter -> 8.5         // universally 8.5 in
    }
    val pxPerIn = 96.0
    val pagePx = pageWidthIn * pxPerIn
    val bodyMarginPx = BODY_MARGIN_IN * pxPerIn
    // just approximate what CSS does
    return (pagePx - 2.0 * bodyMarginPx).coerceAtLeast(100.0)
}

// Measure header text width in px using the heuristic estimation.
private fun measureHeaderTextPx(text: String): Double {
    return heuristicWidthPx(text, HEADER_FONT_SIZE_PT)
}

// Simple estimation: approximate average glyph advance (~0.56×em) at the specified point size,
// then convert from points to CSS px (1pt = 96/72 px).
private fun heuristicWidthPx(text: String, fontSizePt: Double): Double {
    val avgCharEm = 0.56
    val pxPerPt = 96.0 / 72.0
    // For 9 pt, 0.56 × 9 × 96/72 = 6.72 px per character. Width depends only on length, not on
    // which glyphs are used.
    return text.length * avgCharEm * (fontSizePt * pxPerPt)
}

private fun stripTagsAndDecode(s: String): String {
    // Header width is measured on the tag-free, decoded text, so "&amp;" counts as one character.
    val noTags = s.replace(Regex("<[^>]+>"), "")
    // Decode the most common entities minimal set (keep transparent/lightweight)
    return noTags
        .replace("&nbsp;", " ")
        .replace("&lt;", "<")
        .replace("&gt;", ">")
        .replace("&quot;", "\"")
        .replace("&#39;", "'")
        .replace("&amp;", "&") // last to avoid double-unescape
        .trim()
}
