/*
 * Top-level helpers for pairs, iterables, lists, maps, doubles and booleans, plus one Android
 * helper that loads a notification large icon through Glide. Most functions stand alone, with a
 * few exceptions: the lambda form of times builds on the cartesian * operator, transpose uses
 * argMax to size its rows, and also delegates to the pair let. forEachParallel and
 * getLargeIconForDrawable block the calling thread until their work ends.
 */
package com.motorola.ptt.util

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.signature.ObjectKey
import com.motorola.ptt.frameworks.logger.OLog
import java.util.concurrent.ExecutionException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlin.math.roundToLong

const val TAG = "KotlinUtils"

/*
    * Pair operations
 */

@Suppress("unused")
infix fun <A, B, C> Pair<A?, B?>.let  (action: (A, B) -> C): C? =
    this.first?.let { a -> this.second?.let { b -> action(a, b) } }
infix fun <A, B> Pair<A?, B?>.also  (action: (A, B) -> Unit): Unit? =
    this.let(action)

/**
 * Cartesian product with this as the outer loop, so [1,2] * [a,b] gives (1,a),(1,b),(2,a),(2,b);
 * an empty side gives an empty result.
 */
infix operator fun <A : Any, B : Any> Iterable<A>.times(other: Iterable<B>): Iterable<Pair<A, B>> {
    val res: MutableList<Pair<A, B>> = mutableListOf()
    for (i in this) {
        val list: MutableList<Pair<A, B>> = mutableListOf()
        for (j in other) {
            list.add(Pair(i, j))
        }
        res.addAll(list)
    }
    return res
}

inline fun <A : Any, B : Any, C : Any> Iterable<A>.times(
    other: Iterable<B>,
    on: (A, B) -> C
): List<C> = (this * other).map { (a, b) -> on(a, b) }

/**
 * Returns null both when nothing matches and when the matching element is itself null.
 */
inline fun <T> Iterable<T>.firstOrNull(predicate: (T) -> Boolean): T?  {
    for (i in this)
        if (predicate(i))
            return i
    return null
}

inline fun <T, R, S> Iterable<T>.zipWith(other: Iterable<R>, block: (T, R) -> S): List<S> =
    this.zip(other).map { (a, b) -> block(a, b) }


inline fun <K, V>Map<out K, V>.forEach(action: (K, V) -> Unit): Unit {
    for ((key, value) in this) action(key, value)
}

inline infix fun <A, B> Iterable<A>.runForEach  (block: A.()-> B): List<B> =
    this.map { a -> block(a) }


inline infix fun <A, B, C> List<Pair<A, B>>.mapPairs  (transform: (A, B) -> C): List<C> =
    this.map { (a, b) -> transform(a, b) }

inline infix fun <A, B> List<Pair<A, B>>.filterPairs  (crossinline transform: (A, B) -> Boolean): List<Pair<A, B>> =
    this.filter { (a, b) -> transform(a, b) }

/**
 * A null on either side yields 0: a null receiver short-circuits to 0, and a null other is
 * replaced by this, which compares equal to itself.
 */
infix operator fun <T: Comparable<T>> T?.compareTo(other: T?): Int = this?.compareTo(other?:this) ?: 0

// Yields -1, 0 or 1; the first components weigh more than the second ones.
infix fun <A: Comparable<A>, B: Comparable<B>> Pair<A?, B?>.compareTo(other: Pair<A?, B?>): Int {
    // Arguments are reversed and negated through 0.compareTo, so the sign follows this minus
    // other. For example, this=(2,1) and other=(1,5) gives -1*2 + 1 = -1, and 0.compareTo(-1) = 1,
    // because the first component outweighs the second.
    return 0.compareTo(Integer.signum(other.first compareTo this.first) * 2 + Integer.signum(other.second compareTo this.second))
}

fun<A> Collection<A>.forEachParallel(f: suspend (A) -> Unit): Unit = runBlocking {
    // Each element gets its own async, and the deferreds are awaited in collection order inside
    // runBlocking, so the caller waits for all of them.
    this@forEachParallel.map { async(GlobalScope.coroutineContext) { f(it) } }.forEach { it.await() }
}

/**
 * Groups both inputs by key in first-seen order. Each key of this emits other's group if present,
 * else its own; other's remaining keys follow. Keyed by letter, this=[a1,b1] and other=[b2,c2]
 * give [a1,b2,c2].
 */
inline fun <T, R> Iterable<T>.mergeWith(other: Iterable<T>,
        selector: (T) -> R): List<T> {
    val mergedLists = mutableListOf<T>()
    val otherMapped = LinkedHashMap<R, ArrayList<T>>()
    for (elem in other) {
        val key = selector(elem)
        val list = otherMapped.getOrPut(key) { ArrayList() }
        list.add(elem)
    }

    val thisMapped = LinkedHashMap<R, ArrayList<T>>()
    for (elem in this) {
        val key = selector(elem)
        val list = thisMapped.getOrPut(key) { ArrayList() }
        list.add(elem)
    }

    for( (key, list) in thisMapped.entries)
        mergedLists.addAll(otherMapped.getOrElse(key) {list})

    for (key in otherMapped.keys.toSet().minus(thisMapped.keys.toSet())) {
        otherMapped[key]?.let { mergedLists.addAll(it) }
    }
    return mergedLists.toList()
}
/**
 * True when both values reduce to equal results under simplify.
 */
inline fun <T> T.similar(other: T, simplify: T.() -> Any?): Boolean =
    simplify() == other.simplify()

fun<T> getLargeIconForDrawable(context: Context, source: T): Bitmap? {
    val w = context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_width)
    val h = context.resources.getDimensionPixelSize(android.R.dimen.notification_large_icon_height)
    try {
        // A time-based signature gives each call a fresh cache key, so an earlier cached bitmap is
        // not reused; circle cropping is added only on Lollipop and later.
        var requestOptions = RequestOptions()
                .signature(ObjectKey(System.currentTimeMillis()))
                .centerCrop()
                .override(w, h)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestOptions = requestOptions.circleCrop()
        }
        // submit().get() waits synchronously for the load; interruption or a failed load is logged
        // and falls through to null.
        return Glide.with(context)
                .asBitmap()
                .load(source)
                .apply(requestOptions)
                .submit().get()
    } catch (ie : InterruptedException) {
        OLog.e(TAG, "Error to load bitmap", ie)

    } catch (ie : ExecutionException) {
        OLog.e(TAG, "Error to load bitmap", ie)
    }

    return null
}

/**
 * Returns a new list with e appended only when e is absent, otherwise the same list.
 */
fun <E> List<E>.plusAssign(e: E): List<E> =
    if (!this.contains(e)) this + e else this

/**
 * Returns the largest op value rather than its element, and null for an empty list.
 */
fun <E, R: Comparable<R>> List<E>.argMax(op: E.() -> R): R? {
    return this.map(op).max()
}

/**
 * Row count equals the longest inner list; shorter lists pad with null, so [[1,2],[3]] becomes
 * [[1,3],[2,null]].
 */
fun <E> List<List<E>>.transpose(): List<List<E?>> {
    val len = this.argMax{size} ?: 0
    val res = mutableListOf<MutableList<E?>>()
    for (i in 0 until len) {
        val lst = mutableListOf<E?>()
        for (j in 0 until size) {
            lst.add(this.getOrNull(j)?.getOrNull(i))
        }
        res.add(lst)
    }
    return res
}

fun <T> List<T>.enumerate(): List<Pair<Int, T>> {
    val res = mutableListOf<Pair<Int, T>>()
    var cnt = 0
    for (i in this) {
        res.add(Pair(cnt++, i))
    }
    return res
}

/**
 * Most frequent element; on a tie maxBy keeps the first entry found, which is the value that
 * appeared first. Empty gives null.
 */
fun <E> List<E>.mode(): E? =
    this.groupingBy{it}.eachCount().entries.maxBy {it.value}?.key

fun List<Double>.averageOrNull(): Double? {
    return if (this.size == 0)
        null
    else
        this.average()
}

fun Double.format(digits: Int = 2, round: Boolean = true): String {
    if (this.isNaN()) return ""
    val longRound = this.roundToLong()
    // Since Double.MIN_VALUE is the smallest positive double, this holds only for exact whole
    // numbers, so 3.0 gives "3" while 3.14159 gives "3.14".
    if (round && Math.abs(this - longRound.toDouble()) < Double.MIN_VALUE) return longRound.toString()
    return "%.${digits}f".format(this)
}

fun Boolean.toInt(): Int {
    return if (this) 1 else 0
}
