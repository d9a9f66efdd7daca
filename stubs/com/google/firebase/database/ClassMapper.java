/*
 * Part of the stand-in for the Firebase Realtime Database client: converts app values to the
 * tree store's form (TreeMaps, String, Boolean, Long, Double) and back, as the client's class
 * mapper does. A value class maps to its properties: public getX()/isX() getters and public
 * fields going in, public setX() setters and public fields coming out.
 */
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class ClassMapper {

    private ClassMapper() {
    }

    /** The tree form of an app value; an empty map or list is no value (null). */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        // Short and Byte values are stored as Long here, where the client's mapper throws for
        // them.
        if (value instanceof Number) return ((Number) value).longValue();
        Map<String, Object> children = new TreeMap<>(FirebaseDatabase.KEY_ORDER);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                // Keys that are not strings are turned into strings here, where the client's
                // mapper rejects such maps.
                putChild(children, String.valueOf(e.getKey()), e.getValue());
            }
        } else if (value instanceof Collection) {
            int i = 0;
            for (Object item : (Collection<?>) value) putChild(children, String.valueOf(i++), item);
        } else {
            try {
                // Annotations such as @Exclude and @PropertyName are ignored here, while the
                // client's mapper honours them when naming or skipping properties.
                for (Method m : value.getClass().getMethods()) {
                    String name = m.getName();
                    int prefix = name.startsWith("get") ? 3 : name.startsWith("is") ? 2 : 0;
                    if (prefix == 0 || name.length() == prefix || m.getParameterTypes().length > 0
                            || Modifier.isStatic(m.getModifiers()) || m.getDeclaringClass() == Object.class
                            || m.getReturnType() == void.class) continue;
                    putChild(children, propertyName(name, prefix), m.invoke(value));
                }
                for (Field f : value.getClass().getFields()) {
                    if (isProperty(f)) putChild(children, f.getName(), f.get(value));
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not serialize " + value.getClass().getName(), e);
            }
        }
        return children.isEmpty() ? null : children;
    }

    private static void putChild(Map<String, Object> children, String key, Object value) {
        Object node = toTree(value);
        if (node != null) children.put(key, node);
    }

    /** Plain Java form of a node: HashMap, ArrayList (keys 0..n, mostly filled) or the leaf. */
    @SuppressWarnings("unchecked")
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> children = (Map<String, Object>) node;
        int max = -1;
        for (String key : children.keySet()) {
            Integer index = FirebaseDatabase.asIndex(key);
            if (index == null || index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * children.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> e : children.entrySet()) {
                list.set(Integer.parseInt(e.getKey()), toPlain(e.getValue()));
            }
            return list;
        }
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : children.entrySet()) map.put(e.getKey(), toPlain(e.getValue()));
        return map;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object node, Class<T> type) {
        return (T) convert(node, type);
    }

    @SuppressWarnings("unchecked")
    private static Object convert(Object node, Type type) {
        Class<?> cls = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        Type[] args = type instanceof ParameterizedType ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (node == null) return null;
        if (cls == Object.class) return toPlain(node);
        if (cls == String.class) return expect(node, String.class);
        if (cls == Boolean.class || cls == boolean.class) return expect(node, Boolean.class);
        if (cls.isPrimitive() || Number.class.isAssignableFrom(cls)) {
            Number n = (Number) expect(node, Number.class);
            // Out-of-range longs are truncated by intValue here, where the client's mapper throws
            // instead.
            if (cls == int.class || cls == Integer.class) return n.intValue();
            if (cls == long.class || cls == Long.class) return n.longValue();
            if (cls == float.class || cls == Float.class) return n.floatValue();
            return n.doubleValue();
        }
        Map<String, Object> children = (Map<String, Object>) expect(node, Map.class);
        if (cls.isAssignableFrom(HashMap.class)) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : children.entrySet()) {
                map.put(e.getKey(), convert(e.getValue(), args != null ? args[1] : Object.class));
            }
            return map;
        }
        if (cls.isAssignableFrom(ArrayList.class)) {
            List<Object> list = new ArrayList<>();
            for (Object child : children.values()) list.add(convert(child, args != null ? args[0] : Object.class));
            return list;
        }
        try {
            Constructor<?> constructor = cls.getDeclaredConstructor();
            constructor.setAccessible(true);
            Object bean = constructor.newInstance();
            for (Map.Entry<String, Object> e : children.entrySet()) {
                Method setter = setterFor(cls, e.getKey());
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getGenericParameterTypes()[0]));
                    continue;
                }
                try {
                    Field f = cls.getField(e.getKey());
                    if (isProperty(f)) f.set(bean, convert(e.getValue(), f.getGenericType()));
                } catch (NoSuchFieldException ignored) {
                    // no such property: skipped, as the client does
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not deserialize to " + cls.getName(), e);
        }
    }

    private static Object expect(Object node, Class<?> type) {
        if (!type.isInstance(node)) {
            throw new IllegalStateException("Failed to convert a value of type "
                    + node.getClass().getName() + " to " + type.getSimpleName());
        }
        return node;
    }

    private static Method setterFor(Class<?> cls, String property) {
        for (Method m : cls.getMethods()) {
            if (m.getName().startsWith("set") && m.getName().length() > 3 && m.getParameterTypes().length == 1
                    && !Modifier.isStatic(m.getModifiers()) && propertyName(m.getName(), 3).equals(property)) {
                return m;
            }
        }
        return null;
    }

    private static boolean isProperty(Field f) {
        int mod = f.getModifiers();
        return !Modifier.isStatic(mod) && !Modifier.isTransient(mod) && !Modifier.isFinal(mod);
    }

    // getURL -> "url", isRead -> "read": the leading capitals after the prefix become lower case
    private static String propertyName(String methodName, int prefix) {
        char[] chars = methodName.substring(prefix).toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) {
            chars[i] = Character.toLowerCase(chars[i]);
        }
        return new String(chars);
    }
}
