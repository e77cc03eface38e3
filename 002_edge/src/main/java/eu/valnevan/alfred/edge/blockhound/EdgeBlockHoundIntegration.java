/*
 * Tells BlockHound to tolerate blocking I/O inside certain template, resource, error-view and
 * hosts-file methods, and to log detected blocking instead of failing. The static block runs once
 * at class load, before applyTo, and applyTo chains every allowance on the builder it is given.
 */
package eu.valnevan.alfred.edge.blockhound;

import io.netty.resolver.DefaultHostsFileEntriesResolver;

import java.io.RandomAccessFile;

import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.autoconfigure.web.reactive.error.DefaultErrorWebExceptionHandler;
import org.springframework.http.MediaTypeFactory;
import org.springframework.web.reactive.resource.PathResourceResolver;
import org.springframework.web.util.HtmlUtils;
import org.thymeleaf.TemplateEngine;
import org.thymeleaf.spring5.view.reactive.ThymeleafReactiveViewResolver;

import reactor.blockhound.BlockHound;
import reactor.blockhound.BlockingOperationError;
import reactor.blockhound.integration.BlockHoundIntegration;

@Slf4j
public class EdgeBlockHoundIntegration implements BlockHoundIntegration {

    // Initialise these utilities eagerly so their lazy loading does not happen later on a non-blocking thread
    static {
        // The file name only triggers the lookup, and the returned media types are discarded.
        MediaTypeFactory.getMediaTypes("dummy.png");
        HtmlUtils.htmlEscape("dummy");
    }

    /**
     * BlockHound's default callback throws the error on the offending thread, while the callback
     * set at the end of this chain only logs it with a stack trace, so the request carries on.
     */
    @Override
    public void applyTo(BlockHound.Builder builder) {
        // Each rule exempts blocking anywhere beneath that one method of the class, matched by its
        // name string, and calls from elsewhere are still checked.
        builder.allowBlockingCallsInside(
                TemplateEngine.class.getCanonicalName(), "process")
                .allowBlockingCallsInside(
                        TemplateEngine.class.getCanonicalName(), "getConfiguration")
                // Renders templates, so allow blocking IO
                .allowBlockingCallsInside(
                        ThymeleafReactiveViewResolver.class.getCanonicalName(), "loadView")
                .allowBlockingCallsInside(
                        DefaultHostsFileEntriesResolver.class.getCanonicalName(), "parseEntries")
                // Loads assets lazily => can do lots of file I/O
                .allowBlockingCallsInside(
                        PathResourceResolver.class.getCanonicalName(),"getResource")
                // Contains getFileName usage !
                .allowBlockingCallsInside(
                        org.springframework.web.reactive.resource.ResourceWebHandler.class.getCanonicalName(), "setHeaders")
                // Same thing. Renders templates. Blocking is ok
                .allowBlockingCallsInside(
                        DefaultErrorWebExceptionHandler.class.getCanonicalName(), "renderErrorView")
                // File logic used by getFileName
                .allowBlockingCallsInside(
                        RandomAccessFile.class.getCanonicalName(), "read")
        .blockingMethodCallback(
                        blockingMethod -> log.error("Blocking call detected", new BlockingOperationError(blockingMethod))
        );
    }
}
