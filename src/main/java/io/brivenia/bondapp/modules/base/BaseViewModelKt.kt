/*
 * Holds the timeout settings used by Completable.reportingOutcome.
 */
@file:JvmName("BaseViewModelKt")

package io.brivenia.bondapp.modules.base

/**
 * After this many minutes, report receives a TimeoutException.
 */
internal const val OUTCOME_TIMEOUT_MINUTES = 2L
internal const val HUNG_REQUEST_MARKER = "(request-hung)"
