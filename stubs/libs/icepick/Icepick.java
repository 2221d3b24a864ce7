/*
 * Stand-in for Icepick, written for this project; not the library itself (which generates code
 * at build time). This one uses reflection: every field annotated with @State, declared in the
 * target's class or any superclass, is written to / read from the Bundle under a key made of the
 * declaring class and field name.
 */
package icepick;

import android.os.Bundle;
import android.os.Parcelable;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public final class Icepick {
    private static final String KEY_PREFIX = "icepick.State:";

    private Icepick() {
    }

    public static <T> void saveInstanceState(T target, Bundle state) {
        if (target == null || state == null) {
            return;
        }
        for (Field field : stateFields(target.getClass())) {
            Object value;
            try {
                value = field.get(target);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot read @State field " + field, e);
            }
            put(state, key(field), field.getType(), value, field);
        }
    }

    @SuppressWarnings("deprecation")
    public static <T> void restoreInstanceState(T target, Bundle state) {
        if (target == null || state == null) {
            return;
        }
        for (Field field : stateFields(target.getClass())) {
            String key = key(field);
            if (!state.containsKey(key)) {
                continue;
            }
            Object value = state.get(key);
            if (value == null && field.getType().isPrimitive()) {
                continue;
            }
            try {
                field.set(target, value);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("Cannot write @State field " + field, e);
            } catch (IllegalArgumentException e) {
                throw new IllegalStateException("Saved value does not fit @State field " + field, e);
            }
        }
    }

    private static List<Field> stateFields(Class<?> type) {
        List<Field> result = new ArrayList<Field>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(State.class)) {
                    int mods = field.getModifiers();
                    // Real Icepick rejects static and private @State fields while the code is
                    // built. This stub fails on a static field only at run time, when state is
                    // saved or restored, and it accepts private fields by making them accessible.
                    if (Modifier.isStatic(mods)) {
                        throw new IllegalStateException("@State field must not be static: " + field);
                    }
                    field.setAccessible(true);
                    result.add(field);
                }
            }
        }
        return result;
    }

    private static String key(Field field) {
        return KEY_PREFIX + field.getDeclaringClass().getName() + "." + field.getName();
    }

    private static void put(Bundle state, String key, Class<?> type, Object value, Field field) {
        if (type == int.class || type == Integer.class) {
            if (value == null) state.putSerializable(key, null); else state.putInt(key, (Integer) value);
        } else if (type == long.class || type == Long.class) {
            if (value == null) state.putSerializable(key, null); else state.putLong(key, (Long) value);
        } else if (type == boolean.class || type == Boolean.class) {
            if (value == null) state.putSerializable(key, null); else state.putBoolean(key, (Boolean) value);
        } else if (type == float.class || type == Float.class) {
            if (value == null) state.putSerializable(key, null); else state.putFloat(key, (Float) value);
        } else if (type == double.class || type == Double.class) {
            if (value == null) state.putSerializable(key, null); else state.putDouble(key, (Double) value);
        } else if (type == short.class || type == Short.class) {
            if (value == null) state.putSerializable(key, null); else state.putShort(key, (Short) value);
        } else if (type == byte.class || type == Byte.class) {
            if (value == null) state.putSerializable(key, null); else state.putByte(key, (Byte) value);
        } else if (type == char.class || type == Character.class) {
            if (value == null) state.putSerializable(key, null); else state.putChar(key, (Character) value);
        } else if (type == String.class) {
            state.putString(key, (String) value);
        } else if (type == Bundle.class) {
            state.putBundle(key, (Bundle) value);
        } else if (value == null) {
            state.putString(key, null);
        } else if (value instanceof ArrayList && isParcelableList((ArrayList<?>) value)) {
            @SuppressWarnings("unchecked")
            ArrayList<Parcelable> list = (ArrayList<Parcelable>) value;
            state.putParcelableArrayList(key, list);
        } else if (value instanceof Parcelable) {
            state.putParcelable(key, (Parcelable) value);
        } else if (value instanceof CharSequence) {
            state.putCharSequence(key, (CharSequence) value);
        } else if (value instanceof Serializable) {
            state.putSerializable(key, (Serializable) value);
        } else {
            throw new IllegalStateException("Unsupported type for @State field " + field + ": " + value.getClass().getName());
        }
    }

    private static boolean isParcelableList(ArrayList<?> list) {
        for (Object item : list) {
            if (!(item instanceof Parcelable)) return false;
        }
        return true;
    }
}
