/*
 * Builds derived LiveData streams on top of MediatorLiveData: map transforms each value of one
 * source, the two-argument combine pairs the latest values of two sources, and updateWith and
 * update feed a mediator from another source. The infix combine wraps the two-argument combine and
 * drops any pair with a null side. As with any MediatorLiveData, the sources are only observed
 * while the returned object has an active observer.
 */
package com.motorola.ptt.util

import androidx.lifecycle.LiveData
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

import kotlin.Pair

fun <S, T> LiveData<S>.map(function: (input: S) -> T): MutableLiveData<T> {
    val supervisor = this
    return MediatorLiveData<T>().also { map ->
        map.addSource(supervisor, object : Observer<S> {
            override fun onChanged(t: S) {
                map.value = function(t)
            }
        })
    }
}

/**
 * Emits on every change of either source, so a pair holds null for a side that has not emitted
 * yet.
 */
fun <A, B> combine(a: LiveData<A>, b: LiveData<B>): LiveData<Pair<A?, B?>> {
    var lastA: A? = null
    var lastB: B? = null
    val data = MediatorLiveData<Pair<A?, B?>>()

    fun update() = Pair(lastA, lastB).let { (first, second) -> data.value = Pair(first, second) }

    data.addSource(a) { lastA = it;update() }
    data.addSource(b) { lastB = it;update(); }

    return data
}

/**
 * While the mediator's value is null, f is never called and the value stays null.
 */
fun <A, B> MediatorLiveData<A>.updateWith(other: LiveData<B>, f: (A, B) -> A) =
        addSource(other) { value = (value?.let { v -> f(v, it) }) }

fun <A> MediatorLiveData<A>.updateWith(source: LiveData<A>) = addSource(source) { value = it }

fun <A> LiveData<A>.update(target: MediatorLiveData<A>) = target.updateWith(this)

/**
 * The pair form of combine: it emits once both sources have a value, so neither side is null.
 */
@JvmName("combineWith")
infix fun <A, B> LiveData<A>.combine(other: LiveData<B>): LiveData<Pair<A, B>> =
    MediatorLiveData<Pair<A, B>>().also { result ->
        result.addSource(combine(this, other)) { (a, b) -> if (a != null && b != null) result.value = Pair(a, b) }
    }
