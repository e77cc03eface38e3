package eu.valnevan.alfred.inflow.rx;

import java.util.List;
import java.util.function.Function;

import org.slf4j.Logger;

import reactor.core.publisher.Flux;

public class RxUtils {

    private RxUtils() {
        // This is an util class, utilities don't need to be instantiated
    }

    /**
     * Creates an operator that logs the signals passing through it.
     *
     * @param logger The target {@link Logger}
     * @param context A log "scope"-like String
     * @return The transformed {@link Flux}
     * @param <T> Anything
     */
    public static <T> RxUnaryTransformer<T> trace(Logger logger, String context) {
        // Only hooks are added, so every signal passes through unchanged. Errors are logged at
        // error level and completion at info level, so both still show when trace logging is off.
        return o -> o
                .doOnRequest(l -> logger.trace("{} - Received request: {}", context, l))
                .doOnNext(i -> logger.trace("{} - Send OnNext: {}", context, i))
                .doOnError(e -> logger.error("{} - Send OnError: ", context, e))
                .doOnComplete(() -> logger.info("{} - OnComplete", context))
                .doOnTerminate(() -> logger.debug("{} - OnTerminate", context))
                .doOnSubscribe(cont -> logger.debug("{} - Subscribe", context))
                .doFinally(st -> logger.debug("{} - Finally", context));
    }

    /**
     * Debuffers a {@link Flux} of {@link List} into a {@link Flux} of its elements.
     * <b>Note:</b> This operation is very similar to {@link Flux#flatMap(Function)}, but differs from it
     * for the fact that this one retains the order of the elements.
     */
    public static <T> RxTransformer<List<T>, T> debuffer() {
        // A prefetch of 1 asks upstream for one list at a time. Elements come out in list order
        // and then in element order, and an empty list emits nothing.
        return flux -> flux.concatMapIterable(i -> i, 1);
    }
}
