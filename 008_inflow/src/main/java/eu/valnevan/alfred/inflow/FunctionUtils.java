/*
 * Supplies a generic consumer that accepts any value and does nothing.
 */
package eu.valnevan.alfred.inflow;

import java.util.function.Consumer;

public class FunctionUtils {

    public static <T> Consumer<T> noopConsumer() {
        return (x) -> {
            // noop
        };
    }

}
