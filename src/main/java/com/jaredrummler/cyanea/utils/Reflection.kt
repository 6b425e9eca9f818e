/*
 * Looks up fields and methods by name on an object's class or, when handed a Class, on that class
 * itself. Each lookup walks up the superclass chain, makes the member accessible, and stores hits
 * in a cache keyed by class name, member name and parameter types. getFieldValue and invoke build
 * on these lookups, while setFieldValue writes to a field it is given and clears its final
 * modifier first. Most failures print a stack trace and return null or false.
 */
package com.jaredrummler.cyanea.utils

import java.lang.reflect.AccessibleObject
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.lang.reflect.Modifier

@Suppress("UNCHECKED_CAST")
class Reflection private constructor() {

  /**
   * Even the private constructor fails, so no instance can exist.
   */
  init {
    throw AssertionError("no instances")
  }

  companion object {
    @JvmStatic
    fun getField(obj: Any?, name: String): Field? {
      if (obj == null) return null
      val key = cacheKey(obj, name)
      val cached = CACHE[key] as? Field
      if (cached != null) return cached
      // Passing Foo::class.java starts the search at Foo, which is how static members are reached;
      // any other object starts at its runtime class.
      var cls: Class<in Any>? = obj as? Class<in Any> ?: obj.javaClass
      var field: Field? = null
      do {
        try {
          field = cls?.getDeclaredField(name)
          field?.isAccessible = true
        } catch (e: NoSuchFieldException) {
          // ok
        }
        if (field == null) {
          cls = cls?.superclass
        }
      } while (field == null && cls != null)
      // Misses are not cached, so a repeated miss walks the whole hierarchy again.
      if (field != null) {
        CACHE[key] = field
      }
      return field
    }

    @JvmStatic
    fun getMethod(obj: Any?, name: String, vararg types: Class<*>): Method? {
      if (obj == null) return null
      val key = cacheKey(obj, name, *types)
      val cached = CACHE[key] as? Method
      if (cached != null) return cached
      var cls: Class<in Any>? = obj as? Class<in Any> ?: obj.javaClass
      var method: Method? = null
      while (cls != null) {
        try {
          // Parameter types must match the declaration exactly; no boxing or subtype matching is
          // done.
          method = cls.getDeclaredMethod(name, *types)
          if (method != null) {
            method.isAccessible = true
            break
          }
        } catch (e: NoSuchMethodException) {
          // ok
        }
        cls = cls.superclass
      }
      if (method != null) {
        CACHE[key] = method
      }
      return method
    }

    @JvmStatic
    fun <T> getFieldValue(obj: Any?, name: String): T? {
      val f = getField(obj, name)
      if (f != null) {
        if (!f.isAccessible) {
          f.isAccessible = true
        }
        try {
          // T is erased, so this cast checks nothing here and a wrong type surfaces only where the
          // caller uses the result.
          return f.get(obj) as? T
        } catch (e: IllegalAccessException) {
          e.printStackTrace()
        }
      }
      return null
    }

    @JvmStatic
    @Throws(NoSuchFieldException::class)
    fun setFieldValue(field: Field, obj: Any?, value: Any?): Boolean {
      if (!field.isAccessible) {
        field.isAccessible = true
      }
      try {
        if (Modifier.isFinal(field.modifiers)) {
          // A Field without a "modifiers" field makes this throw NoSuchFieldException, which is
          // declared and not caught.
          val modifiers = Field::class.java.getDeclaredField("modifiers")
          modifiers.isAccessible = true
          modifiers.setInt(field, field.modifiers and Modifier.FINAL.inv())
        }
        field.set(obj, value)
        return true
      } catch (e: IllegalAccessException) {
        e.printStackTrace()
      }
      return false
    }

    /**
     * Invoke a method by name.
     *
     * @param obj   the target object.
     * @param name  the method name to invoke.
     * @param types the types of the method.
     * @param args  the arguments to pass to the method.
     * @return the result of the method.
     */
    @JvmStatic
    fun <T> invoke(
      obj: Any?,
      name: String,
      types: Array<Class<*>> = arrayOf(),
      vararg args: Any
    ): T? {
      try {
        val m = getMethod(obj, name, *types)
        if (m != null) {
          return m.invoke(obj, *args) as? T?
        }
      } catch (e: Exception) {
        e.printStackTrace()
      }
      return null
    }

    private fun cacheKey(obj: Any, name: String, vararg types: Class<*>): String {
      // For example, String::class.java with name "valueOf" and type Int::class.java gives
      // "java.lang.String#valueOf(int)"; without types the key is just "java.lang.String#valueOf".
      val builder = StringBuilder((obj as? Class<*>)?.name ?: obj.javaClass.name)
      builder.append('#').append(name)
      if (types.isNotEmpty()) {
        builder.append('(')
        var sep = ""
        types.forEach { cls ->
          builder.append(sep).append(cls.name)
          sep = ", "
        }
        builder.append(')')
      }
      return builder.toString()
    }

    /**
     * Fields and methods share this one map, and entries are never removed.
     */
    private val CACHE = mutableMapOf<String, AccessibleObject>()
  }
}
