// Stand-in for androidx.compose.runtime.Immutable (Compose runtime): the one annotation the app uses, without Compose.
package androidx.compose.runtime

@Target(AnnotationTarget.CLASS)
annotation class Immutable
