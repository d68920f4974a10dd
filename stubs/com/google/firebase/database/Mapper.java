// Part of the Firebase Realtime Database stand-in: turns objects into tree values (bean getters
// and public fields) and tree values back into plain data or objects (setters and fields).
package com.google.firebase.database;

import android.util.Log;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class Mapper {
    /** Child order: integer keys by value first, then the other keys as text. */
    static final Comparator<String> KEY_ORDER = (a, b) -> {
        Integer x = index(a), y = index(b);
        if (x != null && y != null) return x.compareTo(y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    };

    private Mapper() {
    }

    private static Integer index(String key) {
        // Only keys of up to 9 digits count as integers here, so a 10-digit key such as
        // "2147483647" sorts as text, while Firebase sorts any 32-bit integer key by its value.
        return key.matches("0|-?[1-9][0-9]{0,8}") ? Integer.valueOf(key) : null;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    // ---- writing ----

    @SuppressWarnings("unchecked")
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        // Characters are stored here as one-letter strings, while Firebase rejects them with a
        // DatabaseException.
        if (value instanceof Character) return value.toString();
        if (value instanceof Enum) return ((Enum<?>) value).name();
        Map<String, Object> map = new TreeMap<>(KEY_ORDER);
        if (value instanceof Map) {
            // Keys of any type pass through String.valueOf here, while Firebase rejects maps whose
            // keys are not strings.
            for (Map.Entry<Object, Object> e : ((Map<Object, Object>) value).entrySet()) putTree(map, String.valueOf(e.getKey()), e.getValue());
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) putTree(map, String.valueOf(i), list.get(i));
        } else {
            // An array has no getters or public fields here, so it is stored as nothing, while
            // Firebase rejects arrays with a DatabaseException.
            for (Method m : value.getClass().getMethods()) {
                String property = getterProperty(m);
                if (property != null) putTree(map, property, invoke(m, value));
            }
            for (Field f : value.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) continue;
                try {
                    putTree(map, f.getName(), f.get(value));
                } catch (IllegalAccessException e) {
                    throw new DatabaseException("Failed to read field " + f.getName(), e);
                }
            }
        }
        return map.isEmpty() ? null : map;
    }

    private static void putTree(Map<String, Object> map, String key, Object value) {
        Object node = toTree(value);
        if (node != null) map.put(key, node);
    }

    /** getX -> "x", isX (boolean) -> "x"; null if m is not a bean getter. */
    private static String getterProperty(Method m) {
        if (Modifier.isStatic(m.getModifiers()) || m.getParameterCount() > 0 || m.isBridge()
                || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = m.getName();
        String property = null;
        if (name.startsWith("get") && name.length() > 3 && m.getReturnType() != void.class) property = decapitalize(name.substring(3));
        if (name.startsWith("is") && name.length() > 2 && box(m.getReturnType()) == Boolean.class) property = decapitalize(name.substring(2));
        return property != null && m.isAnnotationPresent(PropertyName.class) ? m.getAnnotation(PropertyName.class).value() : property;
    }

    private static String decapitalize(String s) {
        return Character.toLowerCase(s.charAt(0)) + s.substring(1);
    }

    private static Object invoke(Method m, Object target, Object... args) {
        try {
            m.setAccessible(true);
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw new DatabaseException("Failed to call " + m.getName() + " on " + target.getClass().getName(), e.getCause());
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Failed to call " + m.getName() + " on " + target.getClass().getName(), e);
        }
    }

    // ---- reading ----

    /** Tree value as plain data; children keyed 0..n (few gaps) become a List. */
    @SuppressWarnings("unchecked")
    static Object plain(Object node) {
        if (!(node instanceof Map)) return node;
        List<Object> items = asList((Map<String, Object>) node);
        if (items != null) {
            List<Object> out = new ArrayList<>();
            for (Object item : items) out.add(plain(item));
            return out;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) out.put(e.getKey(), plain(e.getValue()));
        return out;
    }

    private static List<Object> asList(Map<String, Object> map) {
        int max = -1;
        for (String key : map.keySet()) {
            Integer i = index(key);
            if (i == null || i < 0) return null;
            max = Math.max(max, i);
        }
        if (max >= 2 * map.size()) return null;
        List<Object> items = new ArrayList<>(Collections.nCopies(max + 1, null));
        for (Map.Entry<String, Object> e : map.entrySet()) items.set(index(e.getKey()), e.getValue());
        return items;
    }

    /** Tree value as the given type: plain data, a number of the declared type, a List, Map or bean. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Object convert(Object node, Type type) {
        if (node == null) return null;
        Class<?> c = raw(type);
        if (c == Object.class) return plain(node);
        if (c == String.class || box(c) == Boolean.class) {
            if (box(c).isInstance(node)) return node;
        } else if (c.isPrimitive() || Number.class.isAssignableFrom(c)) {
            if (node instanceof Number) return number((Number) node, box(c));
        } else if (c.isEnum()) {
            // An unknown name throws Enum.valueOf's IllegalArgumentException here, while Firebase
            // reports it as a DatabaseException.
            if (node instanceof String) return Enum.valueOf((Class) c, (String) node);
        } else if (node instanceof Map) {
            Map<String, Object> map = (Map<String, Object>) node;
            if (c.isAssignableFrom(ArrayList.class)) {
                List<Object> items = asList(map);
                if (items != null) {
                    List<Object> out = new ArrayList<>();
                    for (Object item : items) out.add(convert(item, typeArgument(type, 0)));
                    return out;
                }
            } else if (c.isAssignableFrom(HashMap.class)) {
                Map<String, Object> out = new HashMap<>();
                for (Map.Entry<String, Object> e : map.entrySet()) out.put(e.getKey(), convert(e.getValue(), typeArgument(type, 1)));
                return out;
            } else {
                return toBean(map, c);
            }
        }
        throw new DatabaseException("Failed to convert a value of type " + plain(node).getClass().getName() + " to " + c.getName());
    }

    private static Object number(Number n, Class<?> type) {
        // Narrowing uses intValue and the like with no range check, so a Long beyond int range
        // wraps silently, while Firebase throws for it; Short and Byte targets are filled here,
        // while Firebase refuses to deserialize to them.
        if (type == Integer.class) return n.intValue();
        if (type == Long.class) return n.longValue();
        if (type == Double.class) return n.doubleValue();
        if (type == Float.class) return n.floatValue();
        if (type == Short.class) return n.shortValue();
        if (type == Byte.class) return n.byteValue();
        return n;
    }

    private static Object toBean(Map<String, Object> map, Class<?> c) {
        Object bean;
        try {
            Constructor<?> constructor = c.getDeclaredConstructor();
            constructor.setAccessible(true);
            bean = constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Class " + c.getName() + " does not define a no-argument constructor", e);
        }
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (!setProperty(bean, e.getKey(), e.getValue()) && !c.isAnnotationPresent(IgnoreExtraProperties.class)) {
                Log.w("FirebaseDatabase", "No setter/field for " + e.getKey() + " found on class " + c.getName());
            }
        }
        return bean;
    }

    /** Sets the property by its setter, else by its field when the field is public or has a getter. */
    private static boolean setProperty(Object bean, String key, Object node) {
        Class<?> c = bean.getClass();
        String setterName = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        // First a setter that @PropertyName names for the key, then one named after it ("Address" vs "address").
        for (int pass = 0; pass < 2; pass++) for (Method m : c.getMethods()) {
            PropertyName named = m.getAnnotation(PropertyName.class);
            if ((pass == 1 ? named == null && m.getName().equals(setterName) : named != null && named.value().equals(key))
                    && m.getName().startsWith("set") && m.getParameterCount() == 1 && !Modifier.isStatic(m.getModifiers())) {
                Object value = convert(node, m.getGenericParameterTypes()[0]);
                if (value != null || !m.getParameterTypes()[0].isPrimitive()) invoke(m, bean, value);
                return true;
            }
        }
        Field f = field(c, key);
        if (f == null || !(Modifier.isPublic(f.getModifiers()) || hasGetter(c, key))) return false;
        Object value = convert(node, f.getGenericType());
        try {
            f.setAccessible(true);
            if (value != null || !f.getType().isPrimitive()) f.set(bean, value);
        } catch (IllegalAccessException e) {
            throw new DatabaseException("Failed to set field " + key + " on " + c.getName(), e);
        }
        return true;
    }

    private static Field field(Class<?> c, String name) {
        for (; c != null && c != Object.class; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                if (!Modifier.isStatic(f.getModifiers())) return f;
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            }
        }
        return null;
    }

    private static boolean hasGetter(Class<?> c, String property) {
        for (Method m : c.getMethods()) {
            if (property.equals(getterProperty(m))) return true;
        }
        return false;
    }

    private static Class<?> raw(Type type) {
        if (type instanceof Class) return (Class<?>) type;
        if (type instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) type).getRawType();
        if (type instanceof WildcardType) return raw(((WildcardType) type).getUpperBounds()[0]);
        return Object.class;
    }

    private static Type typeArgument(Type type, int i) {
        return type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments()[i] : Object.class;
    }

    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c;
        if (c == int.class) return Integer.class;
        if (c == long.class) return Long.class;
        if (c == double.class) return Double.class;
        if (c == float.class) return Float.class;
        if (c == boolean.class) return Boolean.class;
        if (c == short.class) return Short.class;
        if (c == byte.class) return Byte.class;
        return c == char.class ? Character.class : Void.class;
    }
}
