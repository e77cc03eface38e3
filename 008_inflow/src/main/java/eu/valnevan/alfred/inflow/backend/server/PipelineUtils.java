/*
 * Static helpers for Reactor pipelines of PipelinePackage and for batch mapping inside repository
 * transactions. The flux helpers build transformers that run work in parallel, route packages
 * carrying document messages around a stage, or wrap a stage with signal logging. The mapping
 * helpers run a function over a whole list in one read or write transaction. When that transaction
 * throws, they rebuild the list with a failure mapper instead of throwing.
 */
package eu.valnevan.alfred.inflow.backend.server;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.AlfrescoRepositoryFacade;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.rx.RxTransformer;
import eu.valnevan.alfred.inflow.rx.RxUnaryTransformer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import org.slf4j.Logger;

import reactor.core.Disposable;
import reactor.core.publisher.Flux;
import reactor.core.scheduler.Schedulers;

public class PipelineUtils {

    /**
     * Each element gets its own single-item Flux subscribed on the bounded elastic scheduler, and
     * flatMap keeps at most numThreads of them in flight, so func runs on up to numThreads threads
     * at once; results come out in completion order, not input order, and numThreads must be
     * positive for flatMap.
     */
    public static <T, R> RxTransformer<T, R> createLoadBalance(int numThreads, Function<T, R> func) {
        return flux -> flux.flatMap(
                t -> Flux
                        .just(t)
                        .map(func)
                        .subscribeOn(Schedulers.boundedElastic()),

                numThreads);
    }

    /**
     * Packages with any document message bypass the given transformer while the rest pass through
     * it, and both branches are merged back; the one-slot Disposable array holds the upstream
     * connection so it can be disposed when the merged flux ends.
     */
    public static RxUnaryTransformer<PipelinePackage> whenNoErrors(RxUnaryTransformer<PipelinePackage> transformer) {
        Disposable[] subs = new Disposable[1];
        return addPackageCommandObservable -> {
            /*
            Because the second filter is populated by the onSubscribe method of its upstream transformation,
            we need to make sure we connect two observers.
             */
            Flux<PipelinePackage> in = addPackageCommandObservable.publish().autoConnect(2, s -> subs[0] = s);
            // merge subscribes to both filtered branches, giving autoConnect the two subscribers
            // it waits for before connecting upstream; the branches interleave, so an error
            // package can overtake earlier packages still inside the transformer, and doFinally
            // disposes the shared connection on completion, error or cancel.
            return Flux
                    .merge(
                            in
                                    .filter(createIsErrorPackageFilter()),
                            in
                                    .filter(createIsNonErrorPackageFilter())
                                    .transform(transformer)
                    )
                    .doFinally(ig -> subs[0].dispose());
        };
    }

    /**
     * One document with at least one message is enough, e.g. documents with 0 and 2 messages make
     * the package an error package; a package with no documents does not match, as anyMatch is
     * false on an empty stream.
     */
    public static Predicate<PipelinePackage> createIsErrorPackageFilter() {
        return (pack) -> pack.getDocuments().stream().anyMatch(d -> d.getMessages().size() > 0);
    }

    /**
     * Exact complement of the error filter, so every package goes down exactly one branch of
     * whenNoErrors; a package with no documents lands here because noneMatch is true on an empty
     * stream.
     */
    public static Predicate<PipelinePackage> createIsNonErrorPackageFilter() {
        return (pack) -> pack.getDocuments().stream().noneMatch(d -> d.getMessages().size() > 0);
    }

    /**
     * The log level is checked once, when the transformer is built; if neither debug nor trace is
     * enabled the stage is returned unwrapped, and enabling the level later adds no logging to it.
     */
    public static <T, R> RxTransformer<T, R> named(Logger logger, String name, RxTransformer<T, R> transformer) {
        if (logger.isDebugEnabled() || logger.isTraceEnabled()) {
            // Hooks before transform log signals entering the wrapped stage and the demand it
            // sends upstream; hooks after it log what the stage emits and the demand it gets from
            // downstream, with per-element and request events at trace level only.
            return flux -> flux
                    .doOnSubscribe(e -> {
                        logger.debug("{} - Subscribing", name);
                    })
                    .doOnComplete(() -> {
                        logger.debug("{} - Received OnComplete", name);
                    })
                    .doOnError((t) -> {
                        logger.debug("{} - Received OnError", name, t);
                    })
                    .doOnNext((t) -> {
                        logger.trace("{} - Received OnNext", name);
                    })
                    .doOnRequest((t) -> {
                        logger.trace("{} - Requesting {}", name, t);
                    })
                    .doFinally(st -> {
                        logger.debug("{} - Finally", name);
                    })
                    .transform(transformer)
                    .doOnSubscribe(e -> {
                        logger.debug("{} - Receiving subscriber", name);
                    })
                    .doOnComplete(() -> {
                        logger.debug("{} - Sending OnComplete", name);
                    })
                    .doOnError((t) -> {
                        logger.debug("{} - Sending OnError", name, t);
                    })
                    .doOnNext((t) -> {
                        logger.trace("{} - Sending OnNext", name);
                    })
                    .doOnRequest((t) -> {
                        logger.trace("{} - Received request {}", name, t);
                    })
                    .doFinally(st -> {
                        logger.debug("{} - Downstream has unsubscribed. SignalType: '{}'", name, st);
                    })
                    ;
        } else {
            return transformer;
        }
    }

    public static <T> List<T> mapInWriteTransaction(
            AlfrescoRepositoryFacade alfrescoFacade,
            List<T> data,
            Function<T, T> mapFunction,
            Consumer<Exception> exceptionConsumer,
            BiFunction<T, Exception, T> mapOnFailure
            ) {

        // Passes 0 as maxRetries to the facade.
        return mapInRetryingWriteTransaction(alfrescoFacade, 0, data, mapFunction, exceptionConsumer, mapOnFailure);
    }

    public static <T> List<T> mapInRetryingWriteTransaction(
            AlfrescoRepositoryFacade alfrescoFacade,
            List<T> data,
            Function<T, T> mapFunction,
            Consumer<Exception> exceptionConsumer,
            BiFunction<T, Exception, T> mapOnFailure
    ) {

        // Identical to the plain write variant except that 5 is passed as maxRetries.
        return mapInRetryingWriteTransaction(alfrescoFacade, 5, data, mapFunction, exceptionConsumer, mapOnFailure);
    }

    private static <T> List<T> mapInRetryingWriteTransaction(
            AlfrescoRepositoryFacade alfrescoFacade,
            int maxRetries,
            List<T> data,
            Function<T, T> mapFunction,
            Consumer<Exception> exceptionConsumer,
            BiFunction<T, Exception, T> mapOnFailure
            ) {
        try {
            // The whole list is mapped inside one doInWriteTransaction call, so an exception from
            // mapFunction or from the transaction itself ends up in the catch.
            return alfrescoFacade.doInWriteTransaction(() -> {
                ArrayList<T> ret = new ArrayList<>(data.size());
                for (T t : data) {
                    ret.add(mapFunction.apply(t));
                }
                return ret;
            }, maxRetries);
        } catch (Exception ex) {
            // exceptionConsumer sees the exception first; then mapOnFailure is applied to every
            // original input and any results already mapped are discarded, e.g. inputs a, b, c
            // with b throwing give mapOnFailure(a, ex), mapOnFailure(b, ex), mapOnFailure(c, ex).
            exceptionConsumer.accept(ex);
            ArrayList<T> ret = new ArrayList<>(data.size());
            for (T t : data) {
                ret.add(mapOnFailure.apply(t, ex));
            }
            return ret;
        }
    }

    /**
     * Read-only counterpart with no retry count and no exception consumer, so callers see the
     * exception only through mapOnFailure; the same whole-list fallback applies.
     */
    public static <T> List<T> mapInReadTransaction(
            AlfrescoRepositoryFacade alfrescoFacade,
            List<T> data,
            Function<T, T> mapFunction,
            BiFunction<T, Exception, T> mapOnFailure
    ) {
        try {
            return alfrescoFacade.doInReadTransaction(() -> {
                ArrayList<T> ret = new ArrayList<>(data.size());
                for (T t : data) {
                    ret.add(mapFunction.apply(t));
                }
                return ret;
            });
        } catch (Exception ex) {
            ArrayList<T> ret = new ArrayList<>(data.size());
            for (T t : data) {
                ret.add(mapOnFailure.apply(t, ex));
            }
            return ret;
        }
    }


}
