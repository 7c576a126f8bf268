package com.intellij.jupyter.convert

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger

import java.awt.Color
import java.awt.Dimension
import java.awt.RenderingHints
import java.io.StringWriter
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.future.await
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

import org.apache.batik.dom.GenericDOMImplementation
import org.apache.batik.svggen.SVGGeneratorContext
import org.apache.batik.svggen.SVGGraphics2D
import org.scilab.forge.jlatexmath.TeXFormula
import org.scilab.forge.jlatexmath.TeXIcon
import org.w3c.dom.Document

/**
 * Helper logger for the conversion plugin.
 */
private val log: Logger = fileLogger()

/**
 * Returns the body's result; the SVG comes back as a string, or null if the cleanup step yields
 * none. The blocking body runs on its own pool thread, so the timeout ends the wait for it; the
 * abandoned render still runs to its end on that thread.
 */
internal suspend fun renderLatexToSvgWithTimeout(
  timeoutMs: Long,
  latex: String,
  fontSize: Float,
  foreground: Color,
): String? = withTimeout(timeoutMs) {
  CompletableFuture.supplyAsync({ renderLatexToSvgBody(latex, fontSize, foreground) }, Dispatchers.Default.asExecutor())
    .await()
}

private fun renderLatexToSvgBody(latex: String, fontSize: Float, foreground: Color): String? {

  // Blank input is only logged. Rendering still runs, and the size floor below keeps the canvas
  // valid.
  if(latex.isBlank()) {
    log.warn("Empty LaTeX expression provided")
  }

  val formula = TeXFormula(latex)
  val icon: TeXIcon = formula.createTeXIcon(0, fontSize).apply { setForeground(foreground) }

  // Floor of 1 px so the SVG canvas and cleanup never get a 0×0 size. Zero sizes are logged just
  // below.
  val w = icon.iconWidth.coerceAtLeast(1)
  val h = icon.iconHeight.coerceAtLeast(1)

  // Additional debugging for potential rendering issues
  if(icon.iconWidth == 0 || icon.iconHeight == 0) {
    log.warn("LaTeX formula rendered with zero dimensions: width=${icon.iconWidth}, height=${icon.iconHeight}, fontSize=$fontSize, latex='$latex'")
  }

  val domImpl = GenericDOMImplementation.getDOMImplementation()
  val svgNS = "http://www.w3.org/2000/svg"
  val document: Document = domImpl.createDocument(svgNS, "svg", null)
  val ctx = SVGGeneratorContext.createDefault(document)
  // Text is emitted as shapes
  val g2 = SVGGraphics2D(ctx, true)
  g2.svgCanvasSize = Dimension(w, h)

  // High-quality rendering hints
  g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
  g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
  g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY)
  g2.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON)
  g2.color = foreground
  g2.paint = foreground
  g2.background = Color.WHITE

  // Paints at the origin after the hints and colours are set, so they apply to the formula.
  icon.paintIcon(null, g2, 0, 0)

  val writer = StringWriter()
  // false writes styling as SVG presentation attributes rather than CSS style attributes.
  g2.stream(writer, false)
  val svgOutput = writer.toString()
  // Passes the floored w/h, not the raw icon size.
  return LaTexToPdf.cleanSvgForInlineHtml(svgOutput, w, h)
}

/**
 * LaTeX rendering using JLaTeXMath
 */
object LaTexToPdf {

  // Timeout for LaTeX rendering
  const val LATEX_TIMEOUT_MS = 10_000L

  // Base font size for LaTeX rendering
  const val LATEX_FONT_SIZE = 15f

  /**
   * Represents a LaTeX expression found in HTML
   */
  data class LatexExpression(
    val placeholder: String,
    val latex: String,
    val inline: Boolean,
    val tags: List<String> = emptyList()
  )

  /**
   * Unescape HTML entities back to regular text for LaTeX processing
   */
  private fun unescapeHtmlEntities(text: String): String {
    /**
     * Only these six entities are decoded. Since &amp; goes first, "&amp;lt;" ends up as "<".
     */
    return text
      .replace("&amp;", "&")
      .replace("&lt;", "<")
      .replace("&gt;", ">")
      .replace("&quot;", "\"")
      .replace("&#39;", "'")
      .replace("&nbsp;", " ")
  }

  /**
   * Extract \tag{...} commands from LaTeX
   * Returns the tag content without braces
   */
  private fun extractTags(latex: String): List<String> {
    // The capture stops at the first '}', so "\tag{a{b}}" yields "a{b".
    val tagRegex = """\\tag\{([^}]*)}""".toRegex()
    return tagRegex.findAll(latex)
      .map { it.groupValues[1] }
      .toList()
  }

  /**
   * Extract LaTeX expressions from HTML and replace with 0-based index placeholders
   * Returns the modified HTML and a list of found LaTeX expressions
   */
  fun extractLatexExpressions(text: String): Pair<String, List<LatexExpression>> {
    val expressions = mutableListOf<LatexExpression>()
    // One counter runs across all three passes, so data-id is the extraction order (block
    // environments, then $$, then $), not the position in the text. It equals the expression's
    // index in the returned list.
    var index = 0

    // Extract block LaTeX: \begin{...}...\end{...}
    // Note: matrix, cases, list and tabular environments are not extracted
    // as standalone formulas and stay in the text unchanged
    var result = Regex("""\\begin\{([^}]+)}(.+?)\\end\{\1}""", RegexOption.DOT_MATCHES_ALL).replace(text) { match ->
      val envName = match.groupValues[1]
      // Skipped environments stay in the text. If they sit inside $...$ or $$...$$, a later pass
      // picks them up as part of that formula.
      val isNotStandaloneMath = envName.endsWith("matrix", ignoreCase = true) ||
                                envName.equals("cases", ignoreCase = true) ||
                                envName.startsWith("enumerate", ignoreCase = true) ||
                                envName.startsWith("itemize", ignoreCase = true) ||
                                envName.equals("description", ignoreCase = true) ||
                                envName.startsWith("tabular", ignoreCase = true)

      // Skip environments that are not standalone formulas
      if (isNotStandaloneMath) {
        match.value
      }
      else {
        // The \1 backreference makes \end match the same name. The lazy body stops at the first
        // such \end, so a nested environment of the same name ends early.
        val latex = "\\begin{$envName}${match.groupValues[2].trim()}\\end{$envName}"
        // Unescape HTML entities in the extracted LaTeX
        val unescapedLatex = unescapeHtmlEntities(latex)
        val tags = extractTags(unescapedLatex)
        // The placeholder holds no '$', so the later $$ and $ passes can never match inside an
        // earlier placeholder.
        val placeholder = """<span class="latex-placeholder" data-id="$index"></span>"""
        expressions.add(LatexExpression(placeholder, unescapedLatex, false, tags))
        index++
        placeholder
      }
    }

    // Extract display LaTeX: $$...$$
    result = result.replace("""\$\$(.+?)\$\$""".toRegex(RegexOption.DOT_MATCHES_ALL)) { match ->
      val latex = unescapeHtmlEntities(match.groupValues[1].trim())
      val tags = extractTags(latex)
      val placeholder = """<span class="latex-placeholder" data-id="$index"></span>"""
      expressions.add(LatexExpression(placeholder, latex, false, tags))
      index++
      placeholder
    }

    // Extract inline LaTeX: $...$
    // More permissive: allow nested braces { } and brackets [ ]
    // This will match LaTeX like $A_{\omega}^{\bot\bot}$
    result = result.replace("""\$([^$]+?)\$""".toRegex()) { match ->
      val latex = unescapeHtmlEntities(match.groupValues[1].trim())
      val placeholder = """<span class="latex-placeholder" data-id="$index"></span>"""
      // Inline expressions never carry tags, even when the text contains \tag.
      expressions.add(LatexExpression(placeholder, latex, true))
      index++
      placeholder
    }

    return result to expressions
  }

  /**
   * Restore LaTeX expressions in HTML and render them as SVG
   */
  suspend fun restoreAndRenderLatex(
    html: String,
    expressions: List<LatexExpression>,
    onImageEncoded: ((Int) -> Unit)? = null,
  ): String {
    var result = html

    // Each expression is rendered one after another. Because ids are unique, each replace hits
    // only its own placeholder.
    expressions.forEach { expr ->
      val rendered = convertLatexToSvg(
        latex = expr.latex,
        inline = expr.inline,
        tags = expr.tags,
        onSvgRendered = onImageEncoded
      )
      result = result.replace(expr.placeholder, rendered)
    }

    return result
  }

  /**
   * Convert a LaTeX expression to an inline SVG wrapped in a div
   */
  suspend fun convertLatexToSvg(
    latex: String,
    inline: Boolean,
    tags: List<String> = emptyList(),
    onSvgRendered: ((Int) -> Unit)? = null,
  ): String {
    return try {
      // Convert modern LaTeX to JLaTeXMath-compatible form
      val compatibleLatex = convertToJLatexMathCompatible(latex)

      val foreground = Color.BLACK

      val svgContent = renderLatexToSvg(
        latex = compatibleLatex,
        fontSize = LATEX_FONT_SIZE,
        foreground = foreground,
      )

      // The callback gets the length of the raw SVG, before tags are added and before cleaning.
      onSvgRendered?.invoke(svgContent.length)

      // Extract SVG dimensions for proper embedding
      val (svgWidth, svgHeight) = extractSvgDimensions(svgContent)

      // Add tags to SVG if present
      val (svgWithTags, tagWidth) = if (tags.isNotEmpty()) {
        // Tag text starts at x = width + 10, past the formula's own width. The div and the svg
        // width are widened to make room for it.
        val taggedSvg = addTagsToSvg(svgContent, svgWidth, svgHeight, tags)
        // Add space for the tags to the right of the formula
        val tagSpace = 60  // ~60px for tag "(1.1)" plus padding
        // For example, a 200px formula with tags gets a 260px box.
        Pair(taggedSvg, svgWidth + tagSpace)
      }
      else {
        Pair(svgContent, svgWidth)
      }

      // Calculate vertical alignment for inline formulas
      // Simple formulas are positioned lower relative to the text baseline
      val verticalAlign = if (inline) {
        // The check uses the source LaTeX, not the converted form.
        if (isSimpleFormula(latex)) "-0.35em"  // Lower position for simple formulas
        else "-0.20em"                          // Standard lower position for complex
      }
      else {
        "unset"
      }
      val displayStyle = if (inline) "inline-block" else "block"
      val marginStyle = if (inline) "0" else "10px auto"

      // Clean SVG by removing unnecessary elements but keep it inline (not base64)
      val cleanedSvg = cleanSvgForInlineHtml(svgWithTags, tagWidth, svgHeight)

      // If there are tags, replace the width in SVG
      val finalSvg = if (tags.isNotEmpty()) {
        // This rewrites every width attribute whose value is exactly the integer formula width.
        cleanedSvg.replace("""width="$svgWidth"""", """width="$tagWidth"""")
      }
      else {
        cleanedSvg
      }

      // Wrap SVG in a div with explicit dimensions
      // For block formulas, add margin for spacing
      """<div style="width: ${tagWidth}px; height: ${svgHeight}px; vertical-align: $verticalAlign; display: $displayStyle; margin: $marginStyle;">$finalSvg</div>"""
    }
    catch (e: Exception) {
      // Any Exception lands here, so a failed formula becomes a visible warning box instead of
      // failing the whole document.
      log.warn("Failed to render LaTeX formula: ${e.javaClass.simpleName}: ${e.message}")
      log.warn("Problematic LaTeX: $latex")
      // Show warning with original LaTeX so users can see and fix it
      // Escape HTML to prevent rendering issues
      val escapedLatex = latex
        .replace("&", "&amp;")
        .replace("<", "&lt;")
        .replace(">", "&gt;")
        .replace("\"", "&quot;")

      // The warning box uses the same display and margin as a rendered formula, so the layout
      // around it stays the same.
      val displayStyle = if (inline) "inline-block" else "block"
      val marginStyle = if (inline) "0" else "10px auto"
      val warningBg = "#fff3cd"
      val warningBorder = "#ffc107"
      val errorColor = "#856404"
      val padding = if (inline) "2px 4px" else "8px"

      """<div style="display: $displayStyle; margin: $marginStyle; padding: $padding; background-color: $warningBg; border: 1px solid $warningBorder; border-radius: 3px; font-family: monospace; font-size: 0.9em; color: $errorColor;">
        <span style="font-weight: bold;">⚠ LaTeX Rendering Error:</span> $escapedLatex
      </div>"""
    }
  }

  /**
   * Check if a formula is "simple" (e.g., contains math fonts but no complex math structures)
   * Simple formulas should be positioned lower for better visual consistency
   */
  private fun isSimpleFormula(latex: String): Boolean {
    // Check if has math font commands but no complex mathematical structures
    val hasMathFont = latex.contains("\\mathbb{") ||
                      latex.contains("\\mathcal{") ||
                      latex.contains("\\mathfrak{") ||
                      latex.contains("\\mathscr{")

    // No complex structures
    val noComplexStructures = !latex.contains("\\begin{") &&
                              !latex.contains("\\\\") &&
                              !latex.contains("\\sum") &&
                              !latex.contains("\\int") &&
                              !latex.contains("\\frac") &&
                              !latex.contains("_") &&
                              !latex.contains("^")

    // For example, "\mathbb{R}" is simple, but "\mathbb{R}^n" is not, because of '^'.
    return hasMathFont && noComplexStructures
  }

  /**
   * Extract width and height from SVG content
   */
  private fun extractSvgDimensions(svgContent: String): Pair<Int, Int> {
    // This takes the first width=/height= anywhere in the SVG, not only on the root element.
    // Decimals are truncated, so "12.7" becomes 12. If nothing is found, the size is 100x50.
    val widthMatch = """width="(\d+(?:\.\d+)?)"[^>]*""".toRegex().find(svgContent)
    val heightMatch = """height="(\d+(?:\.\d+)?)"[^>]*""".toRegex().find(svgContent)

    val width = widthMatch?.groupValues?.get(1)?.toDoubleOrNull()?.toInt() ?: 100
    val height = heightMatch?.groupValues?.get(1)?.toDoubleOrNull()?.toInt() ?: 50

    return width to height
  }

  /**
   * Clean SVG for inline HTML embedding
   * Removes unnecessary elements and attributes and compacts whitespace
   */
  fun cleanSvgForInlineHtml(svgContent: String, width: Int, height: Int): String {
    var cleaned = svgContent

    // Remove XML declaration (not needed in inline SVG)
    cleaned = cleaned.replace("""<\?xml[^>]*\?>\s*""".toRegex(), "")

    // Remove DOCTYPE (not needed in inline SVG)
    cleaned = cleaned.replace("""<!DOCTYPE\s+[^>]+>\s*""".toRegex(RegexOption.DOT_MATCHES_ALL), "")

    // Remove empty defs element
    cleaned = cleaned.replace("""<defs>\s*</defs>""".toRegex(), "")
    cleaned = cleaned.replace("""<defs/?>""".toRegex(), "")

    // Remove xmlns:xlink attribute (not needed for simple inline SVG)
    cleaned = cleaned.replace("""\s*xmlns:xlink="[^"]*"""".toRegex(), "")

    // Remove redundant "fill-opacity:1" and "stroke-opacity:1" (default values)
    cleaned = cleaned.replace("""\s*fill-opacity:1;?""".toRegex(), "")
    cleaned = cleaned.replace("""\s*stroke-opacity:1;?""".toRegex(), "")

    // Remove redundant "stroke:none;" (stroke:none is often default)
    cleaned = cleaned.replace("""\s*stroke:none;?""".toRegex(), "")

    // Remove empty style attributes
    cleaned = cleaned.replace("""\s+style="\s*"""".toRegex(), "")
    cleaned = cleaned.replace("""\s+style=";\s*"""".toRegex(), "")

    // Simplify rgb colors to hex where possible
    cleaned = cleaned.replace("rgb(0,0,0)", "#000")
    cleaned = cleaned.replace("rgb(255,255,255)", "#fff")

    // Normalize whitespace (replace multiple spaces/newlines with single space)
    cleaned = cleaned.replace("""\s+""".toRegex(), " ")

    // Remove spaces around > and < (not needed in HTML)
    cleaned = cleaned.replace(""">\s+<""".toRegex(), "><")
    cleaned = cleaned.replace("""\s+/>""".toRegex(), "/>")
    cleaned = cleaned.replace("""<\s+""".toRegex(), "<")
    cleaned = cleaned.replace("""\s+>""".toRegex(), ">")

    // Trim leading/trailing whitespace
    cleaned = cleaned.trim()

    // Ensure xmlns is present
    if (!cleaned.contains("xmlns=")) {
      cleaned = cleaned.replace("<svg", """<svg xmlns="http://www.w3.org/2000/svg"""")
    }

    // Ensure proper width/height attributes exist
    if (!cleaned.contains("width=")) {
      // The check looks at the whole document, so a width= on any child element stops the root
      // from getting one.
      cleaned = cleaned.replace("<svg", """<svg width="$width"""")
    }
    if (!cleaned.contains("height=")) {
      cleaned = cleaned.replace("<svg", """<svg height="$height"""")
    }

    return cleaned
  }

  /**
   * Calculate tag Y positions within an SVG based on its height and number of tags
   * Tags are evenly spaced vertically within the formula height
   */
  private fun calculateTagPositions(height: Int, numTags: Int): List<Int> {
    if (numTags == 0) return emptyList()
    // This gives the same result as the general formula, which also returns height/2 for one tag.
    if (numTags == 1) return listOf(height / 2)  // Center single tag

    // Evenly distribute tags vertically
    val spacing = height.toDouble() / (numTags + 1)
    // For example, height 90 with 2 tags gives spacing 30, so the tags sit at y = 30 and 60.
    return (1..numTags).map { (spacing * it).toInt() }
  }

  /**
   * Add tag text elements to SVG content
   * Tags should be positioned vertically centered based on their position among multiple tags
   */
  private fun addTagsToSvg(svgContent: String, width: Int, height: Int, tags: List<String>): String {
    if (tags.isEmpty()) return svgContent

    val tagPositions = calculateTagPositions(height, tags.size)

    // Create tag elements - each on its own line, normal weight
    // Use font-weight="400" to ensure tags are not bold
    val tagElements = buildString {
      tags.forEachIndexed { index, tag ->
        val yPos = tagPositions.getOrElse(index) { height / 2 }
        // Escape tag text so it cannot inject markup into the SVG
        val escapedTag = tag
          .replace("&", "&amp;")
          .replace("<", "&lt;")
          .replace(">", "&gt;")
        append("""<text x="${width + 10}" y="$yPos" font-size="14" font-family="Times New Roman, serif" font-weight="400" stroke="none" fill="black" text-anchor="start" dominant-baseline="middle">($escapedTag)</text>""")
      }
    }

    // Insert tag elements before the last closing </svg> tag
    val closingRegex = """</svg\s*>""".toRegex()
    // The tags go before the last closing tag, so they land in the outermost svg even if it
    // contains nested ones.
    val closingMatch = closingRegex.findAll(svgContent).lastOrNull()

    return if (closingMatch != null) {
      val closingIndex = closingMatch.range.first
      val closingTag = closingMatch.value
      // Anything after the closing tag is dropped.
      svgContent.substring(0, closingIndex) + tagElements + closingTag
    }
    else {
      // Fallback: just return original if we can't find closing tag
      svgContent
    }
  }

  /**
   * Convert LaTeX expressions to be compatible with JLaTeXMath while preserving structure.
   *
   * Strategy:
   * - For align environments: convert to array equivalent
   * - For equation environments: keep only the content
   * - Remove \tag{...} commands not supported by JLaTeXMath
   * - Convert cases to an array with a left brace
   */
  private fun convertToJLatexMathCompatible(latex: String): String {
    var result = latex

    // Step 1: Convert align environment to array, removing \tag{...}
    result = result.replace(
      Regex("""\\begin\{align\*?}(.+?)\\end\{align\*?}""", RegexOption.DOT_MATCHES_ALL)
    ) { match ->
      val content = match.groupValues[1].trim()
      // Remove \tag{...} commands (e.g., \tag{1.1})
      val withoutTags = content.replace(
        Regex("""\\tag\{[^}]*}"""),
        ""
      )
      // Convert to array environment (keeping alignment)
      "\\begin{array}{r@{\\quad}l}$withoutTags\\end{array}"
    }

    // Step 2: Convert equation environment (for display math)
    result = result.replace(
      Regex("""\\begin\{equation\*?}(.+?)\\end\{equation\*?}""", RegexOption.DOT_MATCHES_ALL)
    ) { match ->
      val content = match.groupValues[1].trim()
      // Remove \tag{...} commands
      content.replace(
        Regex("""\\tag\{[^}]*}"""),
        ""
      )
    }

    // Step 3: Convert cases environments
    // Keep processing until no more changes occur
    var previousResult: String
    // This repeats until a pass changes nothing. Each change removes one \begin{cases}, so the
    // loop ends.
    do {
      previousResult = result
      result = result.replace(
        Regex("""\\begin\{cases}(.+?)\\end\{cases}""", RegexOption.DOT_MATCHES_ALL)
      ) { match ->
        val content = match.groupValues[1].trim()
        // Leave blocks that contain nested cases unchanged
        if (content.contains("\\begin{cases}")) {
          // A lazy match that reaches a nested \begin{cases} is left as it is.
          return@replace match.value
        }
        // Convert to array environment
        "\\left\\{\\begin{array}{l@{\\quad}l}$content\\end{array}\\right."
      }
    } while (result != previousResult)

    // Step 4: Remove the \tag{...} left outside align and equation, as in a $$...$$ formula
    result = result.replace(Regex("""\\tag\{[^}]*}"""), "")

    return result
  }

  /**
   * Strip LaTeX alt text from HTML img tags
   *
   * Removes alt texts starting with "LaTeX:" to reduce output file size.
   *
   * Example:
   *   Before: &lt;img alt="LaTeX: f \, : \, x &#124;&#45;&gt; x&#94;2..." /&gt;
   *   After:  &lt;img alt="" /&gt;
   */
  fun stripLatexAltText(html: String): String {
    // Pattern to match: alt="LaTeX:..." (everything until the closing quote)
    val altPattern = Regex(
      """(<img[^>]*alt=")LaTeX:[^"]*("[^>]*>)""",
      setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
    )

    // Group 1 ends at the opening quote and group 2 starts at the closing quote, so the alt
    // attribute stays but is empty.
    return altPattern.replace(html) { match -> "${match.groupValues[1]}${match.groupValues[2]}" }
  }

  suspend fun renderLatexToSvg(
    latex: String,
    fontSize: Float,
    foreground: Color,
  ): String {
    // This keeps the timeout at 1 ms or more, even if the constant is changed to zero or a
    // negative value.
    val timeoutMs = LATEX_TIMEOUT_MS.coerceAtLeast(1L)
    // Rendering runs on the Default dispatcher, not on the caller's thread.
    return withContext(Dispatchers.Default) {
      renderLatexToSvgWithTimeout(timeoutMs, latex, fontSize, foreground)
        ?: throw IllegalStateException("LaTeX rendering produced no SVG")
    }
  }
}
