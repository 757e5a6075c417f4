package com.google.gson

import com.soldaro.pencillib.extension.isNotEmpty
import com.google.gson.stream.JsonReader
import okhttp3.ResponseBody
import java.lang.reflect.Type
import kotlin.reflect.KClass

object GsonUtil {
    /**
     * A new Gson is built on every call, so each helper below applies the JsonExclude rule and
     * none shares state.
     */
    fun build(): Gson {
        return GsonBuilder()
                .setExclusionStrategies(JsonExclusion())
                .create()
    }

    fun toJson(any: Any?): String = build().toJson(any)
    fun toJson(any: Any, clazz: KClass<*>): String = build().toJson(any, clazz.java)
    fun toJson(any: Any, type: Type): String = build().toJson(any, type)

    /**
     * string() reads the whole body once. A null body parses as empty input, which is not an
     * object, so asJsonObject throws.
     */
    fun toJsonObject(body: ResponseBody?): JsonObject = JsonParser()
            .parse((body?.string() ?: ""))
            .asJsonObject

    fun toJsonElement(any: Any?): JsonElement = build().toJsonTree(any)
    fun toJsonElement(any: Any, clazz: KClass<*>): JsonElement = build().toJsonTree(any, clazz.java)

    // The member holds a JSON array encoded as a string
    fun toJsonArray(body: ResponseBody?, memberName: String): JsonArray = JsonParser()
            .parse(toJsonObject(body).get(memberName).asString)
            .asJsonArray

    fun <T : Any> fromJson(json: String?, clazz: KClass<T>): T = build().fromJson(json, clazz.java)
    fun <T : Any> fromJson(json: String?, type: Type): List<T> = build().fromJson(json, type)

    fun <T : Any> fromJson(jsonObject: JsonObject?, clazz: KClass<T>): T = fromJson(jsonObject.toString(), clazz)
    fun <T : Any> fromJson(jsonElement: JsonElement?, clazz: KClass<T>): T = fromJson(jsonElement.toString(), clazz)

    // Parses the first element, or creates an empty instance when the array is empty
    fun <T : Any> fromJson(jsonArray: JsonArray, clazz: KClass<T>): T {
        return if (jsonArray.isNotEmpty()) {
            fromJson(jsonArray[0], clazz)
        } else {
            // This needs a no-argument constructor on the class, or it throws.
            clazz.java.newInstance()
        }
    }


    /**
     * A null array gives null. Each element is turned back into text and parsed again.
     */
    fun <T : Any> fromJson_2(jsonArray: JsonArray?, clazz: KClass<T>): List<T>?
            = jsonArray?.map { build().fromJson(it.toString(), clazz.java) }

    fun <T : Any> fromJson(reader: JsonReader?, clazz: KClass<T>): T = build().fromJson<T>(reader, clazz.java)

    /**
     * Reads the body, then returns only the first array element.
     */
    fun <T : Any> fromJson(body: ResponseBody?, clazz: KClass<T>, memberName: String): T
            = fromJson(toJsonArray(body, memberName), clazz)
}
