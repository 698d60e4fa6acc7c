package io.nortevo.arlinux

// Groups instance names by the name itself.
private class InstancesGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()

    /**
     * The key is the element itself, so eachCount() on [a, a, b] gives {a=2, b=1}.
     */
    override fun keyOf(element: String): String = element
}
