/*
 * Holds the immutable connection settings for one S3 bucket: access and secret keys, bucket name,
 * location and optional endpoint. The nested builder gathers the values through its with-methods,
 * and build() freezes them. It checks only the bucket name, so every other field may stay null.
 */
package eu.valnevan.alfred.objectstorage.s3;

import org.alfresco.util.PropertyCheck;

public class S3ClientConfiguration {

	private final String accessKey;
	private final String secretKey;
	private final String bucketName;
	private final String bucketLocation;
	private final String endpoint;

	/**
	 * Private, so instances come only from Builder.build(), after the bucket name check has
	 * passed.
	 */
	private S3ClientConfiguration(String accessKey, String secretKey, String bucketName, String bucketLocation,
			String endpoint) {
		this.accessKey = accessKey;
		this.secretKey = secretKey;
		this.bucketName = bucketName;
		this.bucketLocation = bucketLocation;
		this.endpoint = endpoint;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public String getSecretKey() {
		return secretKey;
	}

	public String getBucketName() {
		return bucketName;
	}

	public String getBucketLocation() {
		return bucketLocation;
	}

	public String getEndpoint() {
		return endpoint;
	}

	static class Builder {

		private String bucketName;
		private String accessKey;
		private String secretKey;
		private String bucketLocation;
		private String endpoint;


		/**
		 * Fails when bucketName was never set; keys, location and endpoint pass through unchecked,
		 * even when null or blank.
		 */
		S3ClientConfiguration build() {
			PropertyCheck.mandatory(this, "bucketName", bucketName);

			return new S3ClientConfiguration(accessKey, secretKey, bucketName, bucketLocation, endpoint);
		}

		Builder withBucketName(String bucketName) {
			this.bucketName = bucketName;
			return this;
		}

		Builder withAccessKey(String accessKey) {
			this.accessKey = accessKey;
			return this;
		}

		Builder withSecretKey(String secretKey) {
			this.secretKey = secretKey;
			return this;
		}

		Builder withBucketLocation(String bucketLocation) {
			this.bucketLocation = bucketLocation;
			return this;
		}

		Builder withEndpoint(String endpoint) {
			this.endpoint = endpoint;
			return this;
		}
	}
}
