/*
 * Pairs a bond id with its token, which may be null.
 */
package io.brivenia.bonddatabase.room

data class TokenDBEntity(var bondID: String, var token: String?)
