/*
 * Turns each finished S3 SDK request into Micrometer meters: a timer of request duration and a
 * counter of bytes processed. Both are tagged with the common tags, HTTP method and status, plus a
 * target tag when route export is on. Meters are looked up or created in the registry on every
 * call, so requests with the same tag set keep adding to one meter.
 */
package eu.valnevan.alfred.objectstorage.s3.telemetry.micrometer;

import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.metrics.RequestMetricCollector;
import com.amazonaws.util.AWSRequestMetrics;
import com.amazonaws.util.TimingInfo;

import io.micrometer.core.instrument.Counter;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;
import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.Timer;

import java.net.URI;
import java.util.concurrent.TimeUnit;

public class S3HttpClientMetricCollector extends RequestMetricCollector {

	private static final String UNKNOWN = "UNKNOWN";
	private static final Tag STATUS_UNKNOWN = Tag.of("status", UNKNOWN);

	/**
	 * False by default, so no per-host tag is added unless the setter turns it on.
	 */
	private boolean exportTagsForRoute;

	private Iterable<Tag> commonTags;
	private MeterRegistry registry;

	public S3HttpClientMetricCollector(Iterable<Tag> commonTags, MeterRegistry registry) {

		this.commonTags = commonTags;
		this.registry = registry;
	}

	public void setExportTagsForRoute(boolean exportTagsForRoute) {
		this.exportTagsForRoute = exportTagsForRoute;
	}

	@Override
	public void collectMetrics(Request<?> request, Response<?> response) {

		// A missing response, or one without an HTTP response, gives the status tag UNKNOWN.
		Tag status = (response != null && response.getHttpResponse() != null) ?
				Tag.of("status", Integer.toString(response.getHttpResponse().getStatusCode())) : STATUS_UNKNOWN;

		Tag method = Tag.of("method", request.getHttpMethod().name());

		Tags routeTags = exportTagsForRoute ? generateTagsForRoute(request.getEndpoint()) : Tags.empty();
		Iterable<Tag> tags = Tags.of(commonTags).and(routeTags).and(method, status);

		AWSRequestMetrics requestMetrics = request.getAWSRequestMetrics();

		Double timeTakenMillisIfKnown = requestMetrics.getTimingInfo().getTimeTakenMillisIfKnown();

		if (timeTakenMillisIfKnown != null) {
			// Skipped when the duration is unknown; the fractional milliseconds are truncated, so
			// 12.7 is recorded as 12.
			Timer.builder("object-storage.http.client.request")
					.description("Duration of Apache HttpClient request execution")
					.tags(tags)
					.register(registry)
					.record(timeTakenMillisIfKnown.longValue(), TimeUnit.MILLISECONDS);
		}

		TimingInfo timingInfo = requestMetrics.getTimingInfo();
		Number bytesProcessedCounter = timingInfo.getCounter(AWSRequestMetrics.Field.BytesProcessed.name());

		// Recorded only when the SDK filled the BytesProcessed counter for this request.
		if(bytesProcessedCounter != null) {
			Counter.builder("object-storage.http.client.request.size")
					.description("Number of bytes sent by the HttpClient")
					.baseUnit("bytes")
					.tags(tags)
					.register(registry).increment(bytesProcessedCounter.longValue());
		}
	}

	private Tags generateTagsForRoute(URI requestUri) {

		String targetScheme = UNKNOWN;
		String targetHost = UNKNOWN;
		String targetPort = UNKNOWN;
		if (requestUri != null) {
			targetScheme = requestUri.getScheme();
			targetHost = requestUri.getHost();
			if (requestUri.getPort() != -1) {
				targetPort = Integer.toString(requestUri.getPort());
			}
		}
		return Tags.of("target", targetScheme + "_" + targetHost + "_" + targetPort);
	}
}
