/*
 * Names a function that turns a Reactor Flux of T into a Publisher of R.
 */
package eu.valnevan.alfred.inflow.rx;

import java.util.function.Function;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;

@FunctionalInterface
public interface RxTransformer<T, R> extends Function<Flux<T>, Publisher<R>> {

}
