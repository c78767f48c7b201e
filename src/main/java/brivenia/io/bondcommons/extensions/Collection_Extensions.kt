package brivenia.io.bondcommons.extensions

/**
 * Read-only receiver to [ArrayList] extension. Returns the contents of `this` as an [ArrayList].
 */
fun <E> Collection<E>.toArrayList(): ArrayList<E> = ArrayList<E>(this)

/**
 * Returns `true` if all the items in the [Collection] are equal in the context [select],
 * or if the [Collection] is empty
 */
inline fun <E, T> Collection<E>.allSame(select: (E) -> T): Boolean {
  val iterator = iterator()

  // Empty collection, they're equal :D
  if (!iterator.hasNext()) return true
  // Only the first element's key is kept, and every later key is compared to it with equals, so
  // the loop stops at the first mismatch.
  val first = select(iterator.next())

  while (iterator.hasNext()) {
    if (first != select(iterator.next())) {
      return false
    }
  }
  return true
}

/**
 * Similar to [Collection.containsAll] but uses the [selector]
 */
inline fun <T : Any, E : Any> Collection<T>.containsAll(
  elements: Collection<T>,
  selector: (T) -> E,
): Boolean {
  val elementsSelected: List<E> = mutableListOf<E>().apply {
    this@containsAll.forEach { element ->
      this.add(selector(element))
    }
  }
  // Keys are compared as lists, so duplicates are not counted: keys [a] contain all of [a, a].
  return elementsSelected.containsAll(
    mutableListOf<E>().apply {
      elements.forEach { element ->
        this.add(selector(element))
      }
    }
  )
}

/**
 * [Collection] filtering based on existence in [elements], uses the [selector]
 */
inline fun <T : Any, E : Any> Collection<T>.filterContainedIn(
  elements: Collection<E>,
  selector: (T) -> E?,
): Collection<T> {
  val collection = mutableListOf<T>()
  this.forEach { element ->
    if (elements.contains(selector(element))) {
      collection.add(element)
    }
  }
  return collection
}

/**
 * Sorts the [Collection] in natural order of the [String]'s given by the [selectors],
 * using each following selector only to break ties of the previous ones.
 */
fun <T> Collection<T>.sortedNaturalOrderBy(vararg selectors: (T) -> String?): List<T> {
  return sortedWith { o1: T, o2: T ->
    var comparisonResult = 0
    for (selector in selectors) {
      // A later selector runs only when all earlier ones tied. With no selectors every pair
      // compares equal, and the stable sort keeps the input order.
      comparisonResult = selector(o1).compareNaturalOrder(selector(o2))
      if (comparisonResult != 0) {
        break
      }
    }
    comparisonResult
  }
}

/**
 * Sorts the [Collection] in natural order of the [String]'s given by the [selector].
 */
fun <T> Collection<T>.sortedNaturalOrderBy(selector: (T) -> String?): List<T> {
  return sortedNaturalOrderBy(selectors = arrayOf(selector))
}
