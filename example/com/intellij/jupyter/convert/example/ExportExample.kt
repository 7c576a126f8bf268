/*
 * Runs the export steps on one HTML file in a fixed order. LaTeX alt texts are emptied first,
 * formulas are then swapped for placeholders, tables get header classes for the page size, and
 * only after that are the placeholders rendered back as SVGs.
 */
package com.intellij.jupyter.convert.example

import com.intellij.jupyter.convert.LaTexToPdf
import com.intellij.jupyter.convert.PageSize
import com.intellij.jupyter.convert.annotateTablesForSmartHeaders
import java.io.File
import kotlinx.coroutines.runBlocking

/**
 * The exporting caller's part on a notebook's HTML: `ExportExample FILE.html [A4|Letter]`.
 * Prints the converted HTML; each rendered SVG's size goes to stderr.
 */
fun main(args: Array<String>) = runBlocking {
  require(args.isNotEmpty()) { "usage: ExportExample FILE.html [A4|Letter]" }
  // Enum valueOf matches names exactly and throws IllegalArgumentException otherwise, so only A4
  // or Letter is accepted, spelt as shown.
  val pageSize = PageSize.valueOf(args.getOrElse(1) { "A4" })
  val html = LaTexToPdf.stripLatexAltText(File(args[0]).readText())
  val (withPlaceholders, expressions) = LaTexToPdf.extractLatexExpressions(html)
  val annotated = annotateTablesForSmartHeaders(withPlaceholders, pageSize)
  val result = LaTexToPdf.restoreAndRenderLatex(annotated, expressions) { length ->
    System.err.println("SVG rendered: $length chars")
  }
  println(result)
}
