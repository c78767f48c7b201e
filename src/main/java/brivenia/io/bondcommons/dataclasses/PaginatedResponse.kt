package brivenia.io.bondcommons.dataclasses

import com.google.gson.annotations.Expose

/**
 * One page of a paginated backend list. next and previous are the page URLs, null at either end.
 */
data class PaginatedResponse<T>(
    @Expose val count: Int,
    @Expose val next: String?,
    @Expose val previous: String?,
    @Expose val results: List<T>
)
