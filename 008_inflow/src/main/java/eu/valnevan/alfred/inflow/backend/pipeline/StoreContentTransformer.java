/*
 * Uploads each document's content stream to Alfresco and records the content data string that
 * comes back, along with an MD5 hash of the bytes read. apply spreads packages over the configured
 * number of store-content threads, and each package's documents are stored one after another. A
 * document with no input stream is returned unchanged. Otherwise its content is read through a
 * DigestInputStream into facade.storeContent, timed by telemetry. On success, the hash and the
 * content data string are set. On failure, only an error is added.
 */
package eu.valnevan.alfred.inflow.backend.pipeline;

import eu.valnevan.alfred.inflow.backend.pipeline.alfresco.model.AlfrescoRepositoryFacade;
import eu.valnevan.alfred.inflow.backend.server.PipelineUtils;
import eu.valnevan.alfred.inflow.backend.server.telemetry.TelemetryService;
import eu.valnevan.alfred.inflow.model.InflowBackendJobConfig;
import eu.valnevan.alfred.inflow.model.InflowError;
import eu.valnevan.alfred.inflow.model.PipelineDocument;
import eu.valnevan.alfred.inflow.model.PipelinePackage;
import eu.valnevan.alfred.inflow.rx.RxUnaryTransformer;

import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.reactivestreams.Publisher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.publisher.Flux;

public class StoreContentTransformer implements RxUnaryTransformer<PipelinePackage> {

    private static final Logger logger = LoggerFactory.getLogger(StoreContentTransformer.class);

    private final InflowBackendJobConfig backendJobConfig;
    private final AlfrescoRepositoryFacade facade;
    private final TelemetryService telemetryService;

    StoreContentTransformer(InflowBackendJobConfig backendJobConfig,
            AlfrescoRepositoryFacade facade,
            TelemetryService telemetryService) {

        this.backendJobConfig = backendJobConfig;
        this.facade = facade;
        this.telemetryService = telemetryService;
    }

    @Override
    public Publisher<PipelinePackage> apply(Flux<PipelinePackage> pipelinePackageFlux) {
        // @formatter:off
        return pipelinePackageFlux
                .transform(PipelineUtils.createLoadBalance(
                        backendJobConfig.getStoreContentThreads(),
                        this::storeContent));
        // @formatter:on
    }

    /**
     * The package is rebuilt from the processed documents alone, in their original order.
     */
    private PipelinePackage storeContent(PipelinePackage pack) {
        List<PipelineDocument> uploadedDocs = new ArrayList<>();
        for (PipelineDocument doc : pack.getDocuments()) {
            uploadedDocs.add(storeContent(doc));
        }
        return PipelinePackage.Builder.createFromDocuments(uploadedDocs).build();
    }

    /**
     * Every stored document results in a new document. A failure in one document does not stop the
     * others in the package.
     */
    private PipelineDocument storeContent(PipelineDocument doc) {
        if (doc.getContent().getInputStream().isEmpty()) {
            logger.debug("PipelineDocument doesn't contain input steam, skipping content upload: '{}'", doc);
            return doc;
        }

        InputStream is = doc.getContent().getInputStream().get();

        PipelineDocument.Builder retBuilder = PipelineDocument.Builder.from(doc);
        // The stream is cleared before the upload, so the returned document no longer holds the
        // stream, whether the upload succeeds or fails.
        retBuilder.getContentBuilder().setNullableInputStream(null);

        // Try-with-resources closes the DigestInputStream, and that also closes the document's own
        // stream. A missing MD5 algorithm would land in the catch block below.
        try (DigestInputStream digestInputStream
                     = new DigestInputStream(is, MessageDigest.getInstance("MD5"))) {

            String contentDataString = doStoreContentMeasured(doc.getMetadata().getName(), digestInputStream,
                    doc.getContent().getMimetype().orElse(null),
                    doc.getContent().getEncoding().orElse(null));

            // The hash covers only the bytes the facade actually read through the stream. digest()
            // also resets the MessageDigest.
            retBuilder.getContentBuilder().setContentDataString(contentDataString)
                    .setHash(digestInputStream.getMessageDigest().digest());

            return retBuilder.build();

        } catch (Exception ex) {
            // On failure the content data string and hash are not set, and the document's status
            // is not changed here.
            return retBuilder.addError(new InflowError("Error storing content to alfresco", ex))
                    .build();
        }
    }

    /**
     * Wraps the upload in the telemetry timer, so the measured time includes reading the stream.
     */
    private String doStoreContentMeasured(String name, InputStream is, String mimeType, String encoding) {
        return telemetryService.measureStoreContent(() -> doStoreContent(
                name,
                is,
                mimeType,
                encoding));
    }

    private String doStoreContent(String name, InputStream is, String mimeType, String encoding) {
        return facade.storeContent(name, is, mimeType, encoding);
    }


}
