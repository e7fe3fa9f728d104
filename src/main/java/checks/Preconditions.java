package checks;

import kotlin.UninitializedPropertyAccessException;

import java.util.Objects;

/** Null and initialization checks used by the invoke argument classes and the service. */
public final class Preconditions {
    private Preconditions() {
    }

    public static void throwUninitialized(String propertyName) {
        throw new UninitializedPropertyAccessException(
            "lateinit property " + propertyName + " has not been initialized");
    }

    public static void checkParameterNotNull(String parameterName, Object value) {
        if (value == null) {
            throw new NullPointerException(
                "Parameter specified as non-null is null: parameter " + parameterName);
        }
    }

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }
}
