/*
 * Builds a "ClassName [name=value, ...]" string from an object's member properties using Kotlin
 * reflection. Names in exclude are dropped, and names in mask show ****.
 */
package com.soldaro.pencillib.extension

import kotlin.reflect.full.memberProperties
import kotlin.reflect.jvm.isAccessible

inline fun Any.toStringByReflection(
    mask: List<String> = listOf(),
    exclude: List<String> = listOf(),
): String = this::class.memberProperties
    .filter { if (exclude.isNotEmpty()) !exclude.contains(it.name) else true }
    .joinToString(", ") { property ->
        val name = property.name

        // Getters are made accessible so private properties are read too; for example, mask
        // listOf("pin") gives User [name=Ann, pin=****].
        val propertyValue =
            if (mask.isNotEmpty() && mask.contains(name)) "****" else property.getter.apply { isAccessible = true }.call(this)

        "$name=$propertyValue"
    }
    .let { "${this::class.simpleName} [$it]" }
