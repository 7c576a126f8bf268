package com.intellij.jupyter.convert

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger

import java.awt.Color
import java.io.StringWriter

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
 * none.
 */
internal suspend fun renderLatexToSvgWithTimeout(
  timeoutMs: Long,
  latex: String,
  fontSize: Float,
  foreground: Color,
): String? = kotlinx.coroutines.withTimeout(timeoutMs) {
  renderLatexToSvgBody(latex, fontSize, foreground)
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

  val domImpl = org.apache.batik.dom.GenericDOMImplementation.getDOMImplementation()
  val svgNS = "http://www.w3.org/2000/svg"
  val document: Document = domImpl.createDocument(svgNS, "svg", null)
  val ctx = SVGGeneratorContext.createDefault(document)
  // Text is emitted as shapes
  val g2 = SVGGraphics2D(ctx, true)
  g2.svgCanvasSize = java.awt.Dimension(w, h)

  // High-quality rendering hints
  g2.setRenderingHint(java.awt.RenderingHints.KEY_ANTIALIASING, java.awt.RenderingHints.VALUE_ANTIALIAS_ON)
  g2.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
  g2.setRenderingHint(java.awt.RenderingHints.KEY_RENDERING, java.awt.RenderingHints.VALUE_RENDER_QUALITY)
  g2.setRenderingHint(java.awt.RenderingHints.KEY_FRACTIONALMETRICS, java.awt.RenderingHints.VALUE_FRACTIONALMETRICS_ON)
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
