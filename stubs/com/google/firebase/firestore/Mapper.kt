// Stand-in for Cloud Firestore (not served): the value encoder and the reflection mapper of the in-memory
// replacement. Writes store Long/Double/String/Boolean/Timestamp/List/Map (objects become maps of their fields);
// reads fill a class through its no-argument constructor and its backing fields (@DocumentId, @PropertyName,
// @ServerTimestamp honoured; numbers converted to the field's type; maps to nested classes; missing keys keep the
// defaults; extra keys are skipped).
package com.google.firebase.firestore

import com.google.firebase.Timestamp
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

internal object Mapper {
    /** Marks an absent field (a stored null is a present field). */
    val MISSING = Any()

    private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

    fun encodeDocument(data: Any): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return encode(data, Timestamp.now()) as? Map<String, Any?>
            ?: throw IllegalArgumentException("Invalid data. Data must be a Map<String, Object> or a custom object, but it was ${data.javaClass.name}")
    }

    fun encodeFields(data: Map<String, Any?>): Map<String, Any?> {
        val now = Timestamp.now()
        return data.mapValues { encode(it.value, now) }
    }

    /**
     * Chars become Strings, arrays become lists and non-String map keys are turned into Strings
     * here. The real mapper throws for each of these: it rejects characters and arrays and
     * requires maps to have String keys.
     */
    fun encode(value: Any?, now: Timestamp = Timestamp.now()): Any? = when (value) {
        null, is String, is Boolean, is Long, is Double, is Timestamp, is DocumentReference, is ByteArray -> value
        is FieldValue.Increment -> value
        is FieldValue -> now
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Number -> value.toDouble()
        is Char -> value.toString()
        is Date -> Timestamp(value)
        is Enum<*> -> value.name
        is Map<*, *> -> LinkedHashMap<String, Any?>().also { m -> value.forEach { (k, v) -> m[k.toString()] = encode(v, now) } }
        is Iterable<*> -> value.map { encode(it, now) }
        is Array<*> -> value.map { encode(it, now) }
        else -> LinkedHashMap<String, Any?>().also { m ->
            for (f in fields(value.javaClass)) {
                // Declared fields are read directly, private ones included. The real mapper reads
                // public getters and public fields, so a private field without a getter is left
                // out there.
                if (f.isAnnotationPresent(DocumentId::class.java)) continue
                val v = f.get(value) ?: if (f.isAnnotationPresent(ServerTimestamp::class.java)) now else null
                m[key(f)] = encode(v, now)
            }
        }
    }

    fun fieldAt(data: Map<String, Any?>, path: String): Any? {
        var current: Any? = data
        for (part in path.split('.')) {
            val map = current as? Map<*, *> ?: return MISSING
            if (!map.containsKey(part)) return MISSING
            current = map[part]
        }
        return current
    }

    fun same(a: Any?, b: Any?): Boolean = a == b || (a is Number && b is Number && a.toDouble() == b.toDouble())

    /** Orders two stored values of one field: numbers by value, other comparable values (timestamps, strings) as they compare. */
    @Suppress("UNCHECKED_CAST")
    fun compare(a: Any?, b: Any?): Int =
        if (a is Number && b is Number) a.toDouble().compareTo(b.toDouble()) else compareValues(a as? Comparable<Any>, b as? Comparable<Any>)

    fun <T> toObject(data: Map<String, Any?>, type: Class<T>, reference: DocumentReference?): T {
        val constructor = try {
            type.getDeclaredConstructor().apply { isAccessible = true }
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${type.name} does not define a no-argument constructor.")
        }
        val target = constructor.newInstance()
        for (f in fields(type)) {
            if (f.isAnnotationPresent(DocumentId::class.java)) {
                when {
                    reference == null -> {}
                    f.type == String::class.java -> f.set(target, reference.id)
                    f.type == DocumentReference::class.java -> f.set(target, reference)
                }
                continue
            }
            val name = key(f)
            // A Kotlin `isX` Boolean property is also found under "x", the name Firestore gives its getter.
            val stored = when {
                data.containsKey(name) -> name
                name.startsWith("is") && name.length > 2 && isBoolean(f.type) ->
                    name.substring(2).replaceFirstChar { it.lowercase() }.takeIf { data.containsKey(it) }
                else -> null
            } ?: continue
            val value = convert(data[stored], f.genericType, name)
            if (value != null || !f.type.isPrimitive) f.set(target, value)
        }
        return target
    }

    private fun isBoolean(c: Class<*>) = c == Boolean::class.javaPrimitiveType || c == Boolean::class.javaObjectType

    private fun key(f: Field) = f.getAnnotation(PropertyName::class.java)?.value ?: f.name

    private fun fields(type: Class<*>): List<Field> = fieldCache.getOrPut(type) {
        generateSequence<Class<*>>(type) { it.superclass }.takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic && '$' !in it.name }
            .onEach { it.isAccessible = true }
            .toList()
    }

    private fun convert(value: Any?, type: Type, field: String): Any? {
        if (value == null) return null
        return when (type) {
            is WildcardType -> convert(value, type.upperBounds[0], field)
            is ParameterizedType -> {
                val raw = type.rawType as Class<*>
                val args = type.actualTypeArguments
                when {
                    Map::class.java.isAssignableFrom(raw) -> (value as? Map<*, *> ?: fail(value, raw, field))
                        .entries.associate { (k, v) -> k.toString() to convert(v, args[1], field) }
                    Collection::class.java.isAssignableFrom(raw) || raw == Iterable::class.java -> {
                        val items = (value as? List<*> ?: fail(value, raw, field)).map { convert(it, args[0], field) }
                        if (Set::class.java.isAssignableFrom(raw)) items.toSet() else items
                    }
                    else -> convert(value, raw, field)
                }
            }
            is Class<*> -> convertClass(value, type, field)
            else -> value
        }
    }

    private fun convertClass(value: Any, c: Class<*>, field: String): Any = when {
        c == Any::class.java || c.isInstance(value) && !c.isPrimitive -> value
        // Out-of-range numbers wrap silently through toInt() here, while the real mapper throws
        // when a value falls outside the 32-bit integer range.
        c == Int::class.javaPrimitiveType || c == Int::class.javaObjectType -> (value as? Number ?: fail(value, c, field)).toInt()
        c == Long::class.javaPrimitiveType || c == Long::class.javaObjectType -> (value as? Number ?: fail(value, c, field)).toLong()
        c == Double::class.javaPrimitiveType || c == Double::class.javaObjectType -> (value as? Number ?: fail(value, c, field)).toDouble()
        c == Float::class.javaPrimitiveType || c == Float::class.javaObjectType -> (value as? Number ?: fail(value, c, field)).toFloat()
        // Short and Byte fields are filled here, whereas the real mapper throws that deserializing
        // values to short or byte is not supported.
        c == Short::class.javaPrimitiveType || c == Short::class.javaObjectType -> (value as? Number ?: fail(value, c, field)).toShort()
        c == Byte::class.javaPrimitiveType || c == Byte::class.javaObjectType -> (value as? Number ?: fail(value, c, field)).toByte()
        isBoolean(c) -> value as? Boolean ?: fail(value, c, field)
        c == Date::class.java && value is Timestamp -> value.toDate()
        c.isEnum && value is String -> c.enumConstants.firstOrNull { (it as Enum<*>).name == value } ?: fail(value, c, field)
        value is Map<*, *> && !c.isInterface -> {
            @Suppress("UNCHECKED_CAST")
            toObject(value as Map<String, Any?>, c, null) as Any
        }
        else -> fail(value, c, field)
    }

    private fun fail(value: Any, c: Class<*>, field: String): Nothing =
        throw RuntimeException("Could not deserialize object. Failed to convert value of type ${value.javaClass.name} to ${c.simpleName} (found in field '$field')")
}
