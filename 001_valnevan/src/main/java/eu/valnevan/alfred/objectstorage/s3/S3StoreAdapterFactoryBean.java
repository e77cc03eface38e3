/*
 * Builds the S3StoreAdapter for a Spring context: property setters fill a configuration builder,
 * and createInstance freezes it, builds an AmazonS3 client from it and passes both to the adapter.
 * The client uses static keys when either is given and otherwise the default provider chain. It
 * targets either a custom endpoint or a parsed region, and is handed to the telemetry service with
 * a bucket tag before it is built. destroyInstance shuts the adapter down.
 */
package eu.valnevan.alfred.objectstorage.s3;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;

import eu.valnevan.alfred.objectstorage.telemetry.TelemetryServiceFactory;
import eu.valnevan.alfred.objectstorage.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AbstractFactoryBean;

public class S3StoreAdapterFactoryBean extends AbstractFactoryBean<S3StoreAdapter> {

	private static final Logger logger = LoggerFactory.getLogger(S3StoreAdapterFactoryBean.class);

	/**
	 * Shared by all setters, so every property must be set before Spring calls createInstance;
	 * setter calls made later do not change an adapter already built.
	 */
	private final S3ClientConfiguration.Builder configBuilder = new S3ClientConfiguration.Builder();

	@Override
	public Class<?> getObjectType() {
		return S3StoreAdapter.class;
	}

	@Override
	protected S3StoreAdapter createInstance() {
		S3ClientConfiguration config = configBuilder.build();

		return new S3StoreAdapter(config, createS3Client(config));
	}

	@Override
	protected void destroyInstance(S3StoreAdapter instance) {
		instance.destroy();
	}

	private static AmazonS3 createS3Client(S3ClientConfiguration config) {

		final Regions region = getRegion(config);

		final AmazonS3ClientBuilder builder = AmazonS3ClientBuilder.standard();

		final String accessKey = config.getAccessKey();
		final String secretKey = config.getSecretKey();
		// Static credentials are used as soon as either key has text; only when both are blank
		// does the SDK fall back to its default provider chain.
		if (!StringUtil.hasText(accessKey) && !StringUtil.hasText(secretKey)) {
			logger.info("No accessKey or secretKey configured, using default credentials provider chain");
		} else {
			builder.withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(accessKey, secretKey)));
		}

		final String endpoint = config.getEndpoint();
		if (StringUtil.hasText(endpoint)) {
			// A custom endpoint still needs a signing region, so the parsed (or default) region is passed along.
			builder.withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(endpoint, region.getName()));
		} else {
			builder.withRegion(region);
		}

		Map<String, String> commonMetricTags = new HashMap<>();
		commonMetricTags.put("bucket", config.getBucketName());

		// Called before build() so whatever the telemetry service sets on the builder becomes part
		// of the client.
		TelemetryServiceFactory.getInstance().createTelemetryService(commonMetricTags).monitor(builder);

		return builder.build();
	}

	private static Regions getRegion(S3ClientConfiguration config) {

		try {
			// For example eu-central-1 maps to EU_CENTRAL_1, while an unrecognised name such as
			// nowhere is logged and replaced by EU_WEST_3.
			return Regions.fromName(config.getBucketLocation());
		} catch (IllegalArgumentException e) {
			logger.error("Failed to parse bucketLocation '{}' into a valid Amazon S3 region. Defaulting to random EU region",
					config.getBucketLocation(), e);
			return Regions.EU_WEST_3;
		}
	}

	public void setAccessKey(String accessKey) {
		configBuilder.withAccessKey(accessKey);
	}

	public void setSecretKey(String secretKey) {
		configBuilder.withSecretKey(secretKey);
	}

	public void setBucketName(String bucketName) {
		configBuilder.withBucketName(bucketName);
	}

	public void setBucketLocation(String bucketLocation) {
		configBuilder.withBucketLocation(bucketLocation);
	}

	public void setEndpoint(String endpoint) {
		configBuilder.withEndpoint(endpoint);
	}
}
