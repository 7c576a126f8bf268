/*
 * Tests the LaTeX pass of the export: extraction into placeholders and LatexExpression records,
 * rendering back to sized inline SVG divs or warning boxes, the render timeout, SVG compaction and
 * alt-text stripping. Most tests go through render, which chains extraction and restoration as an
 * exporter does and records every SVG length the callback reports.
 */
package com.intellij.jupyter.convert

import java.awt.Color
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class LaTexToPdfTest {
  private fun placeholder(id: Int) = """<span class="latex-placeholder" data-id="$id"></span>"""

  /**
   * The callback fires once for each SVG actually rendered, so the list counts successful formulas
   * only; the warning-box test relies on that.
   */
  private fun render(html: String): Pair<String, List<Int>> = runBlocking {
    val (text, expressions) = LaTexToPdf.extractLatexExpressions(html)
    val lengths = mutableListOf<Int>()
    LaTexToPdf.restoreAndRenderLatex(text, expressions) { lengths.add(it) } to lengths
  }

  @Test
  fun `extracts environments, then display, then inline formulas`() {
    val (text, expressions) = LaTexToPdf.extractLatexExpressions(
      "a \$x^2\$ b \$\$y \\tag{1}\$\$ c \\begin{equation}z\\end{equation}"
    )
    // Ids follow extraction order, environments first, then display, then inline, so here they run
    // backwards through the text: the equation is 0, the $$ formula 1 and the inline one 2.
    assertEquals("a ${placeholder(2)} b ${placeholder(1)} c ${placeholder(0)}", text)
    assertEquals(listOf("\\begin{equation}z\\end{equation}", "y \\tag{1}", "x^2"), expressions.map { it.latex })
    assertEquals(listOf(false, false, true), expressions.map { it.inline })
    assertEquals(listOf("1"), expressions[1].tags)
  }

  @Test
  fun `leaves matrix, cases, list and tabular environments in the text`() {
    val html = listOf("pmatrix", "cases", "enumerate", "itemize", "description", "tabular")
      .joinToString(" ") { "\\begin{$it}a\\end{$it}" }
    // None of these environments is taken out as a formula, so the text comes back unchanged with
    // no expressions.
    assertEquals(html to emptyList<LaTexToPdf.LatexExpression>(), LaTexToPdf.extractLatexExpressions(html))
  }

  @Test
  fun `unescapes entities and keeps tags of display formulas only`() {
    val (_, expressions) = LaTexToPdf.extractLatexExpressions(
      "\$a &lt; b &amp;&amp; c\$ \$\$d \\tag{A}\$\$ \\begin{align}e \\tag{B}\\end{align}"
    )
    assertEquals("a < b && c", expressions[2].latex)
    // Tags follow extraction order: B from align, A from $$, and none for the inline formula. The
    // last check shows that a \tag inside single dollars also yields an empty list.
    assertEquals(listOf(listOf("B"), listOf("A"), emptyList()), expressions.map { it.tags })
    assertEquals(emptyList<String>(), LaTexToPdf.extractLatexExpressions("\$x \\tag{1}\$").second.single().tags)
  }

  @Test
  fun `renders each formula as a sized inline svg and reports its length`() {
    val (html, lengths) = render("<p>\$a^2\$</p>\n\$\$\\frac{1}{2}\$\$")
    // groupValues[0] is the whole match, so drop(3) discards it together with width and height,
    // leaving vertical-align, display and margin.
    val divs = Regex("""<div style="width: (\d+)px; height: (\d+)px; vertical-align: ([^;]+); display: ([^;]+); margin: ([^;]+);"><svg """)
      .findAll(html).map { it.groupValues.drop(3) }.toList()
    // The inline formula sits on the text line shifted down 0.20em. The display formula becomes a
    // block with 10px above and below and auto side margins.
    assertEquals(listOf(listOf("-0.20em", "inline-block", "0"), listOf("unset", "block", "10px auto")), divs)
    assertEquals(2, Regex("</svg></div>").findAll(html).count())
    assertFalse(html.contains("latex-placeholder"))
    assertEquals(2, lengths.size)
    assertTrue(lengths.all { it > 0 })
  }

  @Test
  fun `draws tags beside align and display formulas and renders cases`() {
    val (html, _) = render(
      "\\begin{align}a &= b \\tag{2}\\end{align} \$\$\\int_0^1 f(x)\\,dx \\tag{1.1}\$\$ " +
        "\$\$f = \\begin{cases} 1 & x \\\\ 0 & y \\end{cases}\$\$"
    )
    assertFalse(html.contains("LaTeX Rendering Error"), html)
    val divs = html.split("<div ").drop(1)
    assertEquals(3, divs.count { it.contains("<svg ") })
    // zip stops at the shorter list, so only the align and $$ divs, the two with tags, are
    // checked; the cases div has none.
    divs.zip(listOf("2", "1.1")).forEach { (div, tag) ->
      val width = Regex("""width: (\d+)px""").find(div)!!.groupValues[1].toInt()
      // The tag is drawn in parentheses inside the SVG at x = width − 50, so its position depends
      // on the div's own width.
      assertTrue(div.contains(Regex("""<text x="${width - 50}" [^>]*>\($tag\)</text></svg>""")), div)
    }
  }

  @Test
  fun `a formula JLaTeXMath rejects becomes a warning box and the rest still renders`() {
    val (html, lengths) = render("\$\\foobarcmd{a<b}\$ \$\$x+1\$\$")
    // The rejected source is shown HTML-escaped, with a<b as a&lt;b, and yields no SVG, so only
    // x+1 reaches the length callback.
    assertTrue(html.contains("⚠ LaTeX Rendering Error:</span> \\foobarcmd{a&lt;b}"), html)
    assertEquals(1, Regex("<svg ").findAll(html).count())
    assertEquals(1, lengths.size)
  }

  @Test
  fun `stops waiting for a render at the timeout`() {
    // 500 chained fractions make the render long enough for the timeout to cut it off.
    val latex = (1..500).joinToString("+") { "\\frac{x_{$it}}{y^{$it}}" }
    val start = System.nanoTime()
    assertThrows<TimeoutCancellationException> { runBlocking { renderLatexToSvgWithTimeout(1, latex, LaTexToPdf.LATEX_FONT_SIZE, Color.BLACK) } }
    // The whole attempt must end within 0.5 s (500,000,000 ns), so the caller gives up instead of
    // waiting for the render to finish.
    assertTrue(System.nanoTime() - start < 500_000_000)
  }

  @Test
  fun `compacts an svg for inline html`() {
    val svg = """<?xml version="1.0"?>
      <!DOCTYPE svg PUBLIC "-//W3C//DTD SVG 1.0//EN" "x.dtd">
      <svg xmlns:xlink="http://www.w3.org/1999/xlink">
        <defs>  </defs>
        <path style="fill-opacity:1; stroke:none;" fill="rgb(0,0,0)"  />
      </svg>"""
    // The prolog, DOCTYPE, xlink namespace, empty defs and style attribute are dropped. The SVG
    // namespace and the given width 30 and height 20 are set, and rgb(0,0,0) becomes #000.
    assertEquals(
      """<svg height="20" width="30" xmlns="http://www.w3.org/2000/svg"><path fill="#000"/></svg>""",
      LaTexToPdf.cleanSvgForInlineHtml(svg, 30, 20)
    )
  }

  @Test
  fun `empties LaTeX alt texts only`() {
    // Only alt values beginning with "LaTeX:" are emptied; the other attributes and alt="plot"
    // stay as they were.
    assertEquals(
      """<img src="a.png" alt="" class="x"> <img alt="plot">""",
      LaTexToPdf.stripLatexAltText("""<img src="a.png" alt="LaTeX: f \, : \, x &#124;&#45;&gt; x" class="x"> <img alt="plot">""")
    )
  }
}
