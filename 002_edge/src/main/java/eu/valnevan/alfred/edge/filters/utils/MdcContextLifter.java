/*
 * Wraps a Reactor subscriber so that, just before each element is passed on, the SLF4J MDC user
 * entry is set from the principal attribute of the exchange stored in the subscriber's context.
 * All other signals, and the context itself, go straight to the wrapped subscriber.
 */
package eu.valnevan.alfred.edge.filters.utils;

import eu.valnevan.alfred.edge.filters.LogFilter;

import java.util.Optional;

import lombok.extern.slf4j.Slf4j;

import org.reactivestreams.Subscription;
import org.slf4j.MDC;
import org.springframework.util.StringUtils;
import org.springframework.web.server.ServerWebExchange;

import reactor.core.CoreSubscriber;
import reactor.util.context.Context;

@Slf4j
public class MdcContextLifter<T> implements CoreSubscriber<T> {

    private final CoreSubscriber<T> coreSubscriber;

    public MdcContextLifter(CoreSubscriber<T> coreSubscriber) {
        this.coreSubscriber = coreSubscriber;
    }

    /**
     * MDC is thread-bound. Removing the entry when no exchange or no non-blank username is found
     * keeps a user set for an earlier element on this thread from appearing in these logs.
     */
    private static void lift(Context context) {
        Optional<ServerWebExchange> exchangeOptional = context.getOrEmpty(LogFilter.EXCHANGE_KEY);
        if (exchangeOptional.isPresent()) {
            String username = exchangeOptional.get().getAttribute(LogFilter.PRINCIPAL_ATTRIBUTE);
            if (StringUtils.hasText(username)) {
                MDC.put(LogFilter.USER_MDC_ENTRY, username);
                log.debug("Lifted user {}", username);
                return;
            }
        }
        MDC.remove(LogFilter.USER_MDC_ENTRY);
    }

    @Override
    public void onSubscribe(Subscription s) {
        coreSubscriber.onSubscribe(s);
    }

    @Override
    public void onNext(T t) {
        lift(currentContext());
        coreSubscriber.onNext(t);
    }

    @Override
    public void onError(Throwable throwable) {
        coreSubscriber.onError(throwable);
    }


    @Override
    public void onComplete() {
        coreSubscriber.onComplete();
    }

    @Override
    public Context currentContext() {
        return coreSubscriber.currentContext();
    }
}
