/*
 * Part of the stand-in for the Firebase Firestore SDK (com.google.firebase.firestore, not served by
 * the registry), a client of the project's stand-in server (stubs/server): DocumentSnapshot.toObject.
 * Each field of the document goes to the object's public setter (setName for "name") or, lacking
 * one, its public field of that name; fields the class lacks are skipped. Whole numbers fit int,
 * long, short, byte, float and double properties; a Timestamp fits a Timestamp or Date property;
 * maps fit nested objects; lists fit List properties (elements converted by the list's type).
 */
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class StubMapper {

    private StubMapper() {
    }

    static <T> T toObject(Map<String, Object> data, Class<T> type, String where) {
        return type.cast(convert(data, type, where));
    }

    private static Object newInstance(Class<?> type, String where) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException("Could not deserialize object. Class " + type.getName()
                    + " does not define a no-argument constructor (found in " + where + ")");
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not deserialize object. Could not create " + type.getName()
                    + " (found in " + where + ")", e);
        }
    }

    private static Object toBean(Map<?, ?> data, Class<?> type, String where) {
        Object bean = newInstance(type, where);
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            String name = String.valueOf(entry.getKey());
            if (name.isEmpty()) continue;
            String at = where + "." + name;
            try {
                Method setter = setter(type, name);
                if (setter != null) {
                    Object value = convert(entry.getValue(), setter.getGenericParameterTypes()[0], at);
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.setAccessible(true);
                        setter.invoke(bean, value);
                    }
                    continue;
                }
                Field field = field(type, name);
                // A document field with neither a setter nor a public field of its name is dropped
                // without notice here, whereas the SDK logs a warning for it, or throws when the
                // class is marked ThrowOnExtraProperties.
                if (field != null) {
                    Object value = convert(entry.getValue(), field.getGenericType(), at);
                    if (value != null || !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        field.set(bean, value);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not set " + at + " on " + type.getName(), e);
            }
        }
        return bean;
    }

    private static Method setter(Class<?> type, String property) {
        String name = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }

    private static Field field(Class<?> type, String name) {
        for (Field field : type.getFields()) {
            if (field.getName().equals(name) && !Modifier.isStatic(field.getModifiers())
                    && !Modifier.isFinal(field.getModifiers())) {
                return field;
            }
        }
        return null;
    }

    private static Object convert(Object value, Type target, String where) {
        if (value == null) return null;
        Class<?> raw = rawClass(target);
        if (raw == Object.class) return value;
        if (raw == String.class) {
            if (value instanceof String) return value;
            throw mismatch(value, raw, where);
        }
        if (raw == boolean.class || raw == Boolean.class) {
            if (value instanceof Boolean) return value;
            throw mismatch(value, raw, where);
        }
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            if (!(value instanceof Number)) throw mismatch(value, raw, where);
            return number((Number) value, raw, where);
        }
        if (raw == Date.class) {
            if (value instanceof Timestamp) return ((Timestamp) value).toDate();
            throw mismatch(value, raw, where);
        }
        if (raw == Timestamp.class || raw == DocumentReference.class) {
            if (raw.isInstance(value)) return value;
            throw mismatch(value, raw, where);
        }
        if (raw.isEnum()) {
            if (value instanceof String) {
                for (Object constant : raw.getEnumConstants()) {
                    if (((Enum<?>) constant).name().equals(value)) return constant;
                }
            }
            throw mismatch(value, raw, where);
        }
        if (Collection.class.isAssignableFrom(raw) || raw == Iterable.class) {
            if (!(value instanceof List)) throw mismatch(value, raw, where);
            Type element = typeArgument(target, 0);
            Collection<Object> out = Set.class.isAssignableFrom(raw) ? new HashSet<>() : new ArrayList<>();
            if (!raw.isInstance(out)) throw mismatch(value, raw, where);
            int i = 0;
            for (Object item : (List<?>) value) {
                out.add(convert(item, element, where + "[" + (i++) + "]"));
            }
            return out;
        }
        if (Map.class.isAssignableFrom(raw)) {
            if (!(value instanceof Map)) throw mismatch(value, raw, where);
            Type element = typeArgument(target, 1);
            HashMap<String, Object> out = new HashMap<>();
            if (!raw.isInstance(out)) throw mismatch(value, raw, where);
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                String key = String.valueOf(entry.getKey());
                out.put(key, convert(entry.getValue(), element, where + "." + key));
            }
            return out;
        }
        if (raw.isInstance(value)) return value;
        if (value instanceof Map && !raw.isArray() && !raw.isInterface() && !Modifier.isAbstract(raw.getModifiers())) {
            return toBean((Map<?, ?>) value, raw, where);
        }
        throw mismatch(value, raw, where);
    }

    private static Object number(Number value, Class<?> raw, String where) {
        boolean whole = value instanceof Long || value instanceof Integer || value instanceof Short
                || value instanceof Byte;
        if (raw == double.class || raw == Double.class) return value.doubleValue();
        if (raw == float.class || raw == Float.class) return value.floatValue();
        if (raw == Number.class) return value;
        // A decimal stored for an int or long property throws here, whereas the SDK truncates it
        // to a whole number when it is in range.
        if (!whole) {
            throw new RuntimeException("Could not convert " + value + " (a decimal number) to "
                    + raw.getName() + " at " + where);
        }
        long l = value.longValue();
        if (raw == long.class || raw == Long.class) return l;
        if (raw == int.class || raw == Integer.class) {
            if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
                throw new RuntimeException("Number " + l + " does not fit an int at " + where);
            }
            return (int) l;
        }
        // A short or byte property takes only the low bits of the number here, so 70000 becomes
        // 4464 as a short (70000 - 65536), whereas the SDK refuses to deserialize short and byte
        // properties at all.
        if (raw == short.class || raw == Short.class) return (short) l;
        if (raw == byte.class || raw == Byte.class) return (byte) l;
        throw mismatch(value, raw, where);
    }

    private static RuntimeException mismatch(Object value, Class<?> raw, String where) {
        return new RuntimeException("Could not deserialize object. Failed to convert value of type "
                + value.getClass().getName() + " to " + raw.getName() + " (found in field " + where + ")");
    }

    private static Class<?> rawClass(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return rawClass(((ParameterizedType) type).getRawType());
        if (type instanceof WildcardType) return rawClass(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int index) {
        if (type instanceof ParameterizedType) {
            Type[] arguments = ((ParameterizedType) type).getActualTypeArguments();
            if (index < arguments.length) return arguments[index];
        }
        return Object.class;
    }
}
