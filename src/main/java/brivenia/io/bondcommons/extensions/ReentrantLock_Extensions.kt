/*
 * Runs block while holding the lock, releasing it even if block throws.
 */
package brivenia.io.bondcommons.extensions

import java.util.concurrent.locks.ReentrantLock

fun <T> ReentrantLock.guard(block: () -> T): T { lock(); return try { block() } finally { unlock() } }
