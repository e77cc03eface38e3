/*
 * Wraps another unary transformer of pipeline packages and counts packages and documents on both
 * sides of it. The constructor builds four counters once, each from a base name plus a fixed
 * suffix. The apply method then increments the input pair for each package entering the inner
 * transformer and the output pair for each package it emits. Comparing the two pairs shows how
 * many packages or documents the inner stage dropped or added.
 */
package eu.valnevan.alfred.inflow.rx.telemetry;

import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.rx.RxUnaryTransformer;

import io.micrometer.core.instrument.Counter;

import java.util.function.Function;

import org.reactivestreams.Publisher;

import reactor.core.publisher.Flux;

public class InOutMetricsDecoratorTransformer implements RxUnaryTransformer<PipelinePackage> {

    private static final String COUNTER_SUFFIX_DOCUMENTS_IN = ".documents.in.counter";
    private static final String COUNTER_SUFFIX_DOCUMENTS_OUT = ".documents.out.counter";
    private static final String COUNTER_SUFFIX_PACKAGES_IN = ".packages.in.counter";
    private static final String COUNTER_SUFFIX_PACKAGES_OUT = ".packages.out.counter";

    private final RxUnaryTransformer<PipelinePackage> innerTransformer;

    private final Counter documentsInCounter;
    private final Counter documentsOutCounter;
    private final Counter packagesInCounter;
    private final Counter packagesOutCounter;

    public InOutMetricsDecoratorTransformer(RxUnaryTransformer<PipelinePackage> innerTransformer,
            String countersBaseName, Function<String, Counter> createCounterFunction) {
        this.innerTransformer = innerTransformer;

        // The counter factory is called once per suffix, so a base name "x" yields counters named
        // "x.documents.in.counter", "x.documents.out.counter" and so on.
        this.documentsInCounter = createCounterFunction.apply(countersBaseName + COUNTER_SUFFIX_DOCUMENTS_IN);
        this.documentsOutCounter = createCounterFunction.apply(countersBaseName + COUNTER_SUFFIX_DOCUMENTS_OUT);
        this.packagesInCounter = createCounterFunction.apply(countersBaseName + COUNTER_SUFFIX_PACKAGES_IN);
        this.packagesOutCounter = createCounterFunction.apply(countersBaseName + COUNTER_SUFFIX_PACKAGES_OUT);
    }

    @Override
    public Publisher<PipelinePackage> apply(Flux<PipelinePackage> pipelinePackageFlux) {
        // Counting happens only on onNext signals, so errors and completion are not counted, and
        // every subscription to the returned publisher increments the same four counters.
        return pipelinePackageFlux
                .doOnNext(this::measureIncomingPackage)
                .transform(this.innerTransformer)
                .doOnNext(this::measureOutgoingPackage);
    }

    private void measureIncomingPackage(PipelinePackage pack) {
        this.packagesInCounter.increment();
        // The document counter rises by the list size, so a package holding three documents adds 1
        // to the package counter and 3 to the document counter.
        this.documentsInCounter.increment(pack.getDocuments().size());
    }

    private void measureOutgoingPackage(PipelinePackage pack) {
        this.packagesOutCounter.increment();
        this.documentsOutCounter.increment(pack.getDocuments().size());
    }

}
