// Stand-in for the BlackReflection library (top.drararen.blackreflection), which no registry serves.
// create(X.class, target, staticOnly) returns a proxy of the reflector interface X (annotated with
// @BClassName) whose methods reach the hidden class's members by name:
//   @BField x()            reads field x          _set_x(v)  writes field x
//   _check_x()             the Field x, or null when the class has no such field
//   @BMethod x(args)       calls method x         @BConstructor _new(args)  calls a constructor
// A null target (or staticOnly) reaches static members only.
package top.drararen.blackreflection;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;

public final class BlackReflection {
    private BlackReflection() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(Class<T> reflector, Object target, boolean staticOnly) {
        BClassName name = reflector.getAnnotation(BClassName.class);
        if (name == null) {
            throw new IllegalArgumentException(reflector.getName() + " names no hidden class");
        }
        Object receiver = staticOnly ? null : target;
        return (T) Proxy.newProxyInstance(reflector.getClassLoader(), new Class<?>[]{reflector},
                (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        switch (method.getName()) {
                            case "equals": return proxy == args[0];
                            case "hashCode": return System.identityHashCode(proxy);
                            default: return reflector.getName() + "(" + receiver + ")";
                        }
                    }
                    Class<?> type = Class.forName(name.value(), false, reflector.getClassLoader());
                    return invoke(type, receiver, method, args == null ? new Object[0] : args);
                });
    }

    private static Object invoke(Class<?> type, Object receiver, Method method, Object[] args)
            throws Throwable {
        String member = method.getName();
        if (member.startsWith("_check_")) {
            return findField(type, member.substring(7));
        }
        if (member.startsWith("_set_")) {
            field(type, member.substring(5), receiver).set(receiver, args[0]);
            return null;
        }
        if (method.isAnnotationPresent(BField.class)) {
            return field(type, member, receiver).get(receiver);
        }
        try {
            if (method.isAnnotationPresent(BConstructor.class)) {
                Constructor<?> constructor = (Constructor<?>) find(type.getDeclaredConstructors(), args, null);
                if (constructor == null) throw new NoSuchMethodException(type.getName() + ".<init>");
                constructor.setAccessible(true);
                return constructor.newInstance(args);
            }
            if (method.isAnnotationPresent(BMethod.class)) {
                for (Class<?> c = type; c != null; c = c.getSuperclass()) {
                    Method found = (Method) find(c.getDeclaredMethods(), args, member);
                    if (found != null && (receiver != null || Modifier.isStatic(found.getModifiers()))) {
                        found.setAccessible(true);
                        return found.invoke(receiver, args);
                    }
                }
                throw new NoSuchMethodException(type.getName() + "." + member);
            }
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
        throw new UnsupportedOperationException(method + " is neither field, method nor constructor");
    }

    private static Field field(Class<?> type, String name, Object receiver) throws NoSuchFieldException {
        Field field = findField(type, name);
        if (field == null || (receiver == null && !Modifier.isStatic(field.getModifiers()))) {
            throw new NoSuchFieldException(type.getName() + "." + name);
        }
        return field;
    }

    private static Field findField(Class<?> type, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
            }
        }
        return null;
    }

    // The first member of that name whose parameters take the given arguments.
    private static Executable find(Executable[] candidates, Object[] args, String name) {
        for (Executable candidate : candidates) {
            if (name != null && !candidate.getName().equals(name)) continue;
            Class<?>[] params = candidate.getParameterTypes();
            if (params.length != args.length) continue;
            boolean fits = true;
            for (int i = 0; i < params.length && fits; i++) {
                fits = args[i] == null ? !params[i].isPrimitive() : box(params[i]).isInstance(args[i]);
            }
            if (fits) return candidate;
        }
        return null;
    }

    private static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) return type;
        if (type == int.class) return Integer.class;
        if (type == long.class) return Long.class;
        if (type == boolean.class) return Boolean.class;
        if (type == float.class) return Float.class;
        if (type == double.class) return Double.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }
}
