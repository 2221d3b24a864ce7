/*
 * Reified wrappers supply the Class argument; readAll gathers every object of a type into a fresh
 * list.
 */
@file:JvmName("StoreKt")

package com.prilato.android.gamecenter

inline fun <reified T> Store.read(typeId: Long, objId: Long): T? = read(typeId, objId, T::class.java)

inline fun <reified T> Store.readAll(typeId: Long): List<T> {
    val r = ArrayList<T>()
    Store.readInto(r, typeId)
    return r
}

inline fun <reified T> Store.readInto(list: MutableList<T>, typeId: Long) = readInto(list, typeId, T::class.java)
