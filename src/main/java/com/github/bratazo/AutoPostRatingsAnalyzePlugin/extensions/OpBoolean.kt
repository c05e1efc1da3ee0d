/*
 * Joins a nullable Exposed condition with another by AND, otherwise returns the other alone.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.extensions

import org.jetbrains.exposed.sql.Op
import org.jetbrains.exposed.sql.and

fun Op<Boolean>?.safeAnd(op: Op<Boolean>): Op<Boolean> {
    return this?.and(op) ?: op
}
