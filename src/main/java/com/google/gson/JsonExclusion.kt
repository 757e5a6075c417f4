package com.google.gson

import com.google.gson.annotations.JsonExclude

class JsonExclusion : ExclusionStrategy {
    /**
     * Whole classes are never skipped. Only annotated fields are.
     */
    override fun shouldSkipClass(clazz: Class<*>): Boolean = false

    override fun shouldSkipField(attributes: FieldAttributes): Boolean {
        return attributes.getAnnotation(JsonExclude::class.java) != null
    }
}
