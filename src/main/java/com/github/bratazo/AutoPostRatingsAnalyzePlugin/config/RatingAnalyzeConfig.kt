/*
 * Plugin settings: the cleanup schedule plus any number of rating-sending settings, all defaulted.
 */
package com.github.bratazo.AutoPostRatingsAnalyzePlugin.config

data class RatingAnalyzeConfig(
    val cleanSettings: RatingAnalyzeCleanDBSettings = RatingAnalyzeCleanDBSettings(),
    val ratingsSending: List<RatingAnalyzeSendSettings> = emptyList()
)
