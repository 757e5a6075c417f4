package com.google.gson.annotations

/**
 * Runtime retention lets getAnnotation see it by reflection. Its only target is the backing field.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FIELD)
annotation class JsonExclude
