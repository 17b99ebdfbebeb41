/*
 * Stand-in for a Firebase Realtime Database snapshot (see FirebaseDatabase). getValue(Class)
 * builds the bean with its no-argument constructor and fills it through its setters and public
 * fields only, as the real mapper does.
 */
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference mRef;
    private final Object mValue;

    DataSnapshot(DatabaseReference ref, Object value) {
        mRef = ref;
        mValue = value;
    }

    public DatabaseReference getRef() {
        return mRef;
    }

    public <T> T getValue(Class<T> type) {
        // A scalar of another type gives null here, where the SDK throws a DatabaseException for a
        // value it cannot convert.
        if (!(mValue instanceof Map))
            return type.isInstance(mValue) ? type.cast(mValue) : null;
        try {
            T bean = type.getConstructor().newInstance();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) mValue).entrySet()) {
                String key = (String) e.getKey();
                String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
                for (Method m : type.getMethods()) {
                    if (m.getName().equals(setter) && m.getParameterCount() == 1)
                        m.invoke(bean, convert(e.getValue(), m.getParameterTypes()[0]));
                }
                for (Field f : type.getFields()) {
                    if (f.getName().equals(key) && !Modifier.isStatic(f.getModifiers()))
                        f.set(bean, convert(e.getValue(), f.getType()));
                }
            }
            return bean;
        } catch (Exception e) {
            throw new DatabaseException(e.toString());
        }
    }

    private static Object convert(Object value, Class<?> type) {
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == long.class || type == Long.class) return n.longValue();
            if (type == int.class || type == Integer.class) return n.intValue();
            if (type == double.class || type == Double.class) return n.doubleValue();
        }
        // Nested maps are passed on as they are, not mapped into beans as the SDK does.
        return value;
    }
}
