/*
 * Holds only a private logger that fileLogger binds to this file.
 */
package com.intellij.jupyter.convert

import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.fileLogger

private val log: Logger = fileLogger()
