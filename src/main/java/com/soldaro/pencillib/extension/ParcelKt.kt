/*
 * Reads and writes nullable values on a Parcel. Each value is preceded by an int flag, 1 for
 * present and 0 for null, so a null costs one int and the value itself is skipped. Reads must
 * mirror writes in the same order, because a Parcel is a single sequential stream without field
 * names.
 */
package com.soldaro.pencillib.extension

import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal
import java.math.BigInteger
import java.util.Date

inline fun Parcel.readBool(): Boolean = readInt() != 0

inline fun Parcel.readDate(): Date? = if (readInt() != 0) Date(readLong()) else null

inline fun Parcel.readBigInteger(): BigInteger? =
    if (readInt() != 0) BigInteger(createByteArray()) else null

/**
 * The scale follows the unscaled bytes, so 12.34 is written as flag 1, the bytes of 1234, then 2,
 * and is read back in that order.
 */
inline fun Parcel.readBigDecimal(): BigDecimal? =
    if (readInt() != 0) BigDecimal(BigInteger(createByteArray()), readInt()) else null

inline fun <reified T : Parcelable> Parcel.readObject(creator: Parcelable.Creator<T>): T? =
    if (readInt() != 0) creator.createFromParcel(this) else null

/**
 * Enums carry no flag: the write side stores the ordinal, or -1 for null, so any negative int
 * reads back as null. Reordering the enum constants changes which value a stored ordinal maps to.
 */
inline fun <reified T : Enum<T>> Parcel.readEnum(): T? =
    readInt().takeIf { it >= 0 }?.let { enumValues<T>()[it] }

inline fun <reified T : Any> Parcel.readNullable(reader: () -> T): T? =
    if (readInt() != 0) reader() else null

inline fun Parcel.writeBool(value: Boolean) {
    writeInt((if (value) 1 else 0))
}

inline fun Parcel.writeDate(value: Date?) {
    writeInt(if (value != null) 1 else 0)
    value?.let { writeLong(it.time) }
}

inline fun Parcel.writeBigInteger(value: BigInteger?) {
    writeInt(if (value != null) 1 else 0)
    value?.let { writeByteArray(it.toByteArray()) }
}

inline fun Parcel.writeBigDecimal(value: BigDecimal?) {
    writeInt(if (value != null) 1 else 0)
    value?.let {
        writeByteArray(it.unscaledValue().toByteArray())
        writeInt(it.scale())
    }
}

inline fun <T : Parcelable> Parcel.writeObject(value: T?, parcelableFlags: Int) {
    writeInt(if (value != null) 1 else 0)
    value?.writeToParcel(this, parcelableFlags)
}

inline fun <reified T : Enum<T>> Parcel.writeEnum(value: T?) {
    writeInt(value?.ordinal ?: -1)
}

inline fun <reified T : Any> Parcel.writeNullable(value: T?, writer: (T) -> Unit) {
    writeInt(if (value != null) 1 else 0)
    value?.let { writer(it) }
}
