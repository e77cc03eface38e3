package eu.valnevan.alfred.inflow.rx;

/**
 * A transformer between Rx operators that does not alter the type of transformed source/output {@link Flux}.
 */
@FunctionalInterface
public interface RxUnaryTransformer<T> extends RxTransformer<T, T> {

}
