/*
 * Turns Gson JSON into OkHttp request bodies by serializing with toString and tagging them as
 * UTF-8 application/json. It also checks JsonArray emptiness through size().
 */
package com.soldaro.pencillib.extension

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

private const val APPLICATION_JSON_CHARSET = "application/json; charset=utf-8"

fun JsonElement.toRequestBody(): RequestBody = this.toString()
    .toRequestBody(APPLICATION_JSON_CHARSET.toMediaTypeOrNull())

fun JsonObject.toRequestBody(): RequestBody = this.toString()
    .toRequestBody(APPLICATION_JSON_CHARSET.toMediaTypeOrNull())

fun JsonArray.isEmpty(): Boolean = this.size() == 0

fun JsonArray.isNotEmpty(): Boolean = this.size() > 0
