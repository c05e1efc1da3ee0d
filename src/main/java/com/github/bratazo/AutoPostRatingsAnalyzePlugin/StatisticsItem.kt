/*
 * One rating change of a post, where a null rating marks a removed post.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin

import org.joda.time.DateTime

data class StatisticsItem(
    val dateTime: DateTime,
    val postId: Int,
    val rating: Int?
)
