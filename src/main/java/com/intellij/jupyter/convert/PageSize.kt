package com.intellij.jupyter.convert

/**
 * Controls the target PDF page size for export.
 */
enum class PageSize {
    /**
     * Each constant needs a width in computeAvailablePageWidthPx, whose when has no else branch.
     */
    A4,
    Letter,
}
