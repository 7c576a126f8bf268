/*
 * Checks annotateTablesForSmartHeaders, which adds nowrap-headers or wrap-headers to a table's
 * class depending on whether its header row fits the page width. In a wrapped row, dotted header
 * names also get th-nobr.
 */
package com.intellij.jupyter.convert

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class SmartTableHeadersTest {
  private fun table(vararg headers: String) =
    """<table class="dataframe"><thead><tr>${headers.joinToString("") { "<th>$it</th>" }}</tr></thead><tbody><tr><td>1</td></tr></tbody></table>"""

  @Test
  fun `marks a short header row nowrap and a long one wrap with th-nobr on dot-separated tokens`() {
    val short = table("name", "p.value")
    // Fourteen headers overflow A4, so this table wraps. Its p.value gets th-nobr but .x, whose
    // dot comes first, does not. The short table's p.value stays plain because its row does not
    // wrap.
    val long = table(*Array(12) { "column_$it" }, "p.value", ".x")
    val result = annotateTablesForSmartHeaders("<p>a</p>$short$long", PageSize.A4)
    assertEquals(
      "<p>a</p>" + short.replace("\"dataframe\"", "\"dataframe nowrap-headers\"") +
        long.replace("\"dataframe\"", "\"dataframe wrap-headers\"").replace("<th>p.value", "<th class=\"th-nobr\">p.value"),
      result
    )
  }

  @Test
  fun `leaves a table without a thead alone`() {
    val html = "<table><tr><th>a</th></tr></table>"
    // A table with no thead gets no class at all, even though its header row would fit Letter.
    assertEquals(html, annotateTablesForSmartHeaders(html, PageSize.Letter))
  }

  @Test
  fun `a header row can fit Letter but not A4`() {
    // Ten 9-character headers: 10 × (9 × 6.72 + 16) = 764.8 px, between A4's 745.7 and Letter's 768.
    val html = table(*Array(10) { "header_$it$it" })
    assertEquals("nowrap-headers", Regex("dataframe (\\S+)\"").find(annotateTablesForSmartHeaders(html, PageSize.Letter))!!.groupValues[1])
    assertEquals("wrap-headers", Regex("dataframe (\\S+)\"").find(annotateTablesForSmartHeaders(html, PageSize.A4))!!.groupValues[1])
  }
}
