/*
 * Copies an object's fields to and from a Parcel by reflection, and builds Parcelable creators
 * from lambdas. writeFields and readFields walk the target's class and each superclass except
 * Object. For each field they look up the property's public get or set method by name, then pick
 * Parcel's own writeX or readX method from the simple name of the field's type. Both methods skip
 * the same fields and visit them in the same sequence, so readFields must read a Parcel that
 * writeFields filled for the same class.
 */
package android.os

import com.soldaro.pencillib.extension.readBool
import com.soldaro.pencillib.extension.writeBool
import java.util.Locale

interface KParcelable : Parcelable {
    companion object {
        /**
         * Wraps a lambda as a Parcelable.Creator; newArray returns an array of the requested size
         * with every slot null.
         */
        inline fun <reified T> create(crossinline create: (Parcel) -> T) =
            object : Parcelable.Creator<T> {
                override fun createFromParcel(source: Parcel) = create.invoke(source)
                override fun newArray(size: Int) = Array<T?>(size) { null }
            }

        /**
         * Like create, but the lambda also receives the ClassLoader that Parcel passes in.
         */
        inline fun <reified T> createClassLoader(crossinline create: (Parcel, ClassLoader) -> T) =
            object : Parcelable.ClassLoaderCreator<T> {
                override fun createFromParcel(source: Parcel, loader: ClassLoader) =
                    create.invoke(source, loader)

                // Without a supplied loader, this falls back to T's own class loader; when that is
                // null, as for bootstrap classes, no object is built and null is returned.
                override fun createFromParcel(source: Parcel): T? {
                    val classLoader = T::class.java.classLoader
                    return if (classLoader != null) createFromParcel(source, classLoader) else null
                }

                override fun newArray(size: Int) = Array<T?>(size) { null }
            }
    }

    /**
     * Zero declares that the written data holds no special objects such as file descriptors.
     */
    override fun describeContents() = 0
    override fun writeToParcel(parcel: Parcel, flags: Int)
    fun readFromParcel(parcel: Parcel)


    /**
     * 递归读取类以及父类的属性（跳过 Parcelable 与 List 类型）
     */
    fun readFields(target: Any, parcel: Parcel) {
        var clazz: Class<*>? = target.javaClass
        // The loop stops once clazz is Object, whose superclass is null, so Object's fields are
        // never scanned; the target's own class comes first, then each ancestor in turn.
        while (clazz?.superclass != null) {
            clazz.declaredFields.forEach { field ->
                if (!Parcelable::class.java.isAssignableFrom(field.type) &&
                    !List::class.java.isAssignableFrom(field.type)
                ) {
                    try {
                        // The setter is looked up as a public method on the runtime class, so
                        // inherited public setters are found too; a field without one throws
                        // NoSuchMethodException and is skipped silently.
                        val setterMethod =
                            target.javaClass.getMethod(
                                "set${field.name.capitalize(Locale.getDefault())}",
                                field.type
                            )
                        when {
                            // Only the primitive boolean type matches here; it is read with the
                            // readBool extension to mirror writeBool in writeFields.
                            java.lang.Boolean.TYPE.isAssignableFrom(field.type) ->
                                setterMethod.invoke(target, parcel.readBool())
                            ByteArray::class.java.isAssignableFrom(field.type) ->
                                setterMethod.invoke(target, parcel.createByteArray())
                            else -> {
                                // The unused lookup of the matching write method makes a type that
                                // has a read but no write method fail with NoSuchMethodException,
                                // so such a field is skipped here just as writeFields skips it.
                                // Example: an Int field has simpleName "int", giving writeInt and
                                // readInt; a String field gives writeString and readString.
                                parcel.javaClass.getMethod(
                                    "write${field.type.simpleName.capitalize(Locale.getDefault())}",
                                    field.type
                                )
                                setterMethod.invoke(
                                    target,
                                    parcel.javaClass.getMethod(
                                        "read${field.type.simpleName.capitalize(Locale.getDefault())}"
                                    ).invoke(parcel)
                                )
                            }
                        }
                    } catch (e: Exception) {
                        // A missing method only means the field is not parcelled; any other
                        // failure is printed, and the loop continues with the next field.
                        if (e !is NoSuchMethodException)
                            e.printStackTrace()
                    }
                }
            }
            clazz = clazz.superclass
        }
    }

    /**
     * 递归写入类以及父类的属性（跳过 Parcelable 与 List 类型）
     */
    fun writeFields(target: Any, parcel: Parcel) {
        var clazz: Class<*>? = target.javaClass
        while (clazz?.superclass != null) {
            clazz.declaredFields.forEach { field ->
                if (!Parcelable::class.java.isAssignableFrom(field.type) &&
                    !List::class.java.isAssignableFrom(field.type)
                ) {
                    try {
                        // The setter is looked up but never called, so a field is written only if
                        // readFields could restore it.
                        target.javaClass.getMethod(
                            "set${field.name.capitalize(Locale.getDefault())}",
                            field.type
                        )
                        // The getter name is "get" plus the capitalized field name, e.g. a field
                        // named title needs getTitle(); a missing getter skips the field.
                        val getterMethod =
                            target.javaClass.getMethod("get${field.name.capitalize(Locale.getDefault())}")
                        val data = getterMethod.invoke(target)
                        when {
                            java.lang.Boolean.TYPE.isAssignableFrom(field.type) ->
                                parcel.writeBool(data as Boolean)
                            ByteArray::class.java.isAssignableFrom(field.type) ->
                                parcel.writeByteArray(data as? ByteArray)
                            else -> parcel.javaClass.getMethod(
                                "write${field.type.simpleName.capitalize(Locale.getDefault())}",
                                field.type
                            ).invoke(parcel, data)
                        }
                    } catch (e: Exception) {
                        if (e !is NoSuchMethodException)
                            e.printStackTrace()
                    }
                }
            }
            clazz = clazz.superclass
        }
    }
}
