/*
 * Exposes the SDK's HTTP connection pool as three gauges that share one name and differ by a state
 * tag of leased, available or pending. Each finished request overwrites three AtomicLong holders
 * with the pool counts it carried. The gauges read those holders whenever the registry samples
 * them, so they show the values from the latest request.
 */
package eu.valnevan.alfred.objectstorage.s3.telemetry.micrometer;

import com.amazonaws.Request;
import com.amazonaws.Response;
import com.amazonaws.metrics.RequestMetricCollector;
import com.amazonaws.util.AWSRequestMetrics;

import io.micrometer.core.instrument.Gauge;
import io.micrometer.core.instrument.MeterRegistry;
import io.micrometer.core.instrument.Tag;

import java.util.concurrent.atomic.AtomicLong;

public class S3HttpPoolMetricCollector extends RequestMetricCollector {

	private AtomicLong httpClientPoolLeasedCount = new AtomicLong();
	private AtomicLong httpClientPoolAvailableCount = new AtomicLong();
	private AtomicLong httpClientPoolPendingCount = new AtomicLong();

	private Iterable<Tag> commonTags;

	public S3HttpPoolMetricCollector(Iterable<Tag> commonTags, MeterRegistry registry) {

		this.commonTags = commonTags;

		// Must run after commonTags is assigned, since the gauges take those tags when they are
		// registered.
		registerGlobalPoolStats(registry);
	}

	@Override
	public void collectMetrics(Request<?> request, Response<?> response) {

		AWSRequestMetrics metrics = request.getAWSRequestMetrics();
		httpClientPoolLeasedCount.set(
				extractCounterValue(metrics, AWSRequestMetrics.Field.HttpClientPoolLeasedCount));
		httpClientPoolAvailableCount.set(
				extractCounterValue(metrics, AWSRequestMetrics.Field.HttpClientPoolAvailableCount));
		httpClientPoolPendingCount.set(
				extractCounterValue(metrics, AWSRequestMetrics.Field.HttpClientPoolPendingCount));
	}

	/**
	 * Returns -1 when the request has no metrics or lacks this counter, so a gauge then reads -1
	 * instead of keeping an older count.
	 */
	private static long extractCounterValue(AWSRequestMetrics awsMetrics, AWSRequestMetrics.Field field) {
		if (awsMetrics == null) {
			return -1;
		}

		Number counter = awsMetrics.getTimingInfo().getCounter(field.name());

		return counter == null ? -1 : counter.longValue();
	}

	private void registerGlobalPoolStats(MeterRegistry registry) {

		// The collector's own fields keep the holders strongly reachable, which matters because
		// Micrometer gauges track their state object only weakly.
		Gauge.builder("object-storage.http.pool.total.count", httpClientPoolLeasedCount, AtomicLong::get)
				.tags(commonTags)
				.tag("state", "leased")
				.description("The number of available, leased and pending connections.")
				.register(registry);

		Gauge.builder("object-storage.http.pool.total.count", httpClientPoolAvailableCount, AtomicLong::get)
				.tags(commonTags)
				.tag("state", "available")
				.description("The number of available, leased and pending connections.")
				.register(registry);

		Gauge.builder("object-storage.http.pool.total.count", httpClientPoolPendingCount, AtomicLong::get)
				.tags(commonTags)
				.tag("state", "pending")
				.description("The number of available, leased and pending connections.")
				.register(registry);
	}
}
