// Stand-in for the host's UTS runtime (io.dcloud.uts): only the members that the plug-in calls.
package io.dcloud.uts

open class UTSObject

open class UTSJSONObject : UTSObject()

/** A JavaScript array: a list with `push` and `length`. */
class UTSArray<T>() : ArrayList<T>() {
    constructor(items: Collection<T>) : this() {
        addAll(items)
    }

    val length: Int get() = size

    fun push(item: T): Int {
        add(item)
        return size
    }
}

fun <T> _uA(vararg items: T): UTSArray<T> = UTSArray(items.asList())

/** A JavaScript Map, empty or built from `[key, value]` pairs. */
class Map<K, V>() {
    private val entries = LinkedHashMap<K, V>()

    @Suppress("UNCHECKED_CAST")
    constructor(pairs: UTSArray<UTSArray<Any>>) : this() {
        for (pair in pairs) {
            entries[pair[0] as K] = pair[1] as V
        }
    }

    fun get(key: K): V? = entries[key]

    fun set(key: K, value: V): Map<K, V> {
        entries[key] = value
        return this
    }
}

operator fun Number.compareTo(other: Number): Int = toDouble().compareTo(other.toDouble())

fun numberEquals(a: Number, b: Number): Boolean = a.toDouble() == b.toDouble()

/** `n++` keeps an Int an Int. */
operator fun Number.inc(): Number = when (this) {
    is Int -> this + 1
    is Long -> this + 1
    else -> toDouble() + 1
}

object Math {
    fun min(vararg values: Number): Number = values.reduce { a, b -> if (b < a) b else a }
}
