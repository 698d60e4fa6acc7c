/*
 * Orders elements by the supplied comparator first; on a tie it casts both to String and orders
 * them naturally, with nulls first.
 */
package top.drararen.blackbox.core.system

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class ThenByComparator<T>(
    private val thenBy: Comparator<T>,
) : Comparator<T> {
    @Suppress("UNCHECKED_CAST")
    override fun compare(o1: T, o2: T): Int {
        val result = thenBy.compare(o1, o2)
        return if (result != 0) result else compareValues(o1 as String?, o2 as String?)
    }
}
