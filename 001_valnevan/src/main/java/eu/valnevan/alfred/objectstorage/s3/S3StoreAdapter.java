package eu.valnevan.alfred.objectstorage.s3;

import static java.lang.String.format;

import com.amazonaws.AmazonClientException;
import com.amazonaws.SdkClientException;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;

import eu.valnevan.alfred.objectstorage.util.StringUtil;
import eu.valnevan.alfresco.customstore.StoreAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.function.Supplier;

import org.alfresco.service.cmr.repository.ContentIOException;
import org.alfresco.util.GUID;
import org.alfresco.util.PropertyCheck;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;

public class S3StoreAdapter implements StoreAdapter, DisposableBean {

	private static final Logger LOG = LoggerFactory.getLogger(S3StoreAdapter.class);

	private static final String S3_STORE_PROTOCOL = "s3";
	private static final String S3V2_STORE_PROTOCOL = "s3v2";

	private final String bucketName;
	private final S3ClientConfiguration configuration;
	private final AmazonS3 client;
	private final TransferManager transferManager;

	public S3StoreAdapter(S3ClientConfiguration configuration,
						  AmazonS3 client) {

		PropertyCheck.mandatory(this, "configuration", configuration);
		PropertyCheck.mandatory(this, "client", client);

		this.bucketName = configuration.getBucketName();
        this.configuration = configuration;
		this.client = client;
		// Built on the same client so uploads share its credentials, endpoint and metrics;
		// shutdownNow in destroy() by default also shuts that client down.
		this.transferManager = TransferManagerBuilder.standard().withS3Client(client).build();

		// Runs last, after every field is set; an SDK exception here escapes the constructor and
		// no adapter is created.
		createBucketIfNotExists();
	}

	@Override
	public void destroy() {
		if (transferManager != null) {
		  transferManager.shutdownNow();
		}
	}

	@Override
	public boolean isUrlSupported(String url) {
		if (url == null) {
			throw new IllegalArgumentException("contentUrl");
		}

		// Matches the prefix anywhere in the string, not only at the start; URLs from createNewUrl
		// always use the plain s3 form.
		int s3index = url.indexOf(S3_STORE_PROTOCOL + "://");
		int s3v2index = url.indexOf(S3V2_STORE_PROTOCOL + "://");
		return s3index >= 0 || s3v2index >= 0;
	}

	@Override
	public String createNewUrl() {
		return S3_STORE_PROTOCOL + "://" + GUID.generate() + ".bin";
	}

	@Override
	public GetResult getObject(String contentUrl) throws ContentIOException {
		final String s3Path = contentUrlToS3Path(contentUrl);
		final S3Object object;
		try {
			object = client.getObject(bucketName, s3Path);
		} catch (SdkClientException e) {
			throw loggedContentIoException("getObject", contentUrl, s3Path, e);
		}

		GetResult result = new GetResult();
		// The S3Object is handed back in toBeClosed instead of being closed here, since closing it
		// ends the content stream the caller still has to read.
		result.inputStream = object.getObjectContent();
		result.toBeClosed = object;

		return result;
	}

	@Override
	public byte[] getPartialObject(String url, long start, long end) throws ContentIOException {
		final String s3Path = contentUrlToS3Path(url);
		// The S3 range is inclusive at both ends, so start 0 and end 99 return 100 bytes;
		// try-with-resources closes the object once the bytes are copied.
		try (S3Object object = client.getObject(new GetObjectRequest(bucketName, s3Path).withRange(start, end))) {
			return IOUtils.toByteArray(object.getObjectContent());
		} catch (SdkClientException | IOException e) {
			throw loggedContentIoException("getPartialObject", url, s3Path, e);
		}
	}

	@Override
	public String storeObject(final String contentUrl, final Supplier<InputStream> inputStreamSupplier,
							  final long size, final String mimeType) throws ContentIOException {

		final String s3Path = contentUrlToS3Path(contentUrl);
		final InputStream is = inputStreamSupplier.get();
		final ObjectMetadata metadata = new ObjectMetadata();
		metadata.setContentLength(size);
		if (StringUtil.hasText(mimeType)) {
			metadata.setContentType(mimeType);
		}
		try {
			Upload upload = transferManager.upload(new PutObjectRequest(bucketName, s3Path, is, metadata));
			// Blocks until the upload finishes or fails, so the method returns only after the
			// object is stored; the URL returned is the one passed in.
			upload.waitForCompletion();
			return contentUrl;
		} catch (AmazonClientException | InterruptedException e) {
			throw loggedContentIoException("storeObject", contentUrl, s3Path, e);
		}
	}

	@Override
	public boolean deleteObject(String contentUrl) throws ContentIOException {
		final String s3Path = contentUrlToS3Path(contentUrl);
		try {
			// Existence is checked first so a missing object yields false instead of an error, at
			// the cost of one extra request per delete.
			if (!client.doesObjectExist(bucketName, s3Path)) {
				return false;
			}
			client.deleteObject(bucketName, s3Path);
			return true;
		} catch (SdkClientException e) {
			throw loggedContentIoException("deleteObject", contentUrl, s3Path, e);
		}
	}

	@Override
	public long getObjectSize(String contentUrl) throws ContentIOException {
		final String s3Path = contentUrlToS3Path(contentUrl);
		try {
			ObjectMetadata metadata = client.getObjectMetadata(bucketName, s3Path);
			return metadata.getContentLength();
		} catch (SdkClientException e) {
			throw loggedContentIoException("getObjectSize", contentUrl, s3Path, e);
		}
	}

	@Override
	public boolean isObjectAvailable(String contentUrl) throws ContentIOException {
		final String s3Path = contentUrlToS3Path(contentUrl);
		try {
			return client.doesObjectExist(bucketName, s3Path);
		} catch (SdkClientException e) {
			throw loggedContentIoException("isObjectAvailable", contentUrl, s3Path, e);
		}
	}

	private void createBucketIfNotExists() {

		if (client.doesBucketExist(bucketName)) {
			LOG.debug("Bucket '{}' already exists", bucketName);
			return;
		}

		LOG.info("Bucket '{}' does not exist, will try to create", bucketName);
		final Bucket createdBucket = client.createBucket(bucketName);
		LOG.info("Bucket '{}' successfully created ", createdBucket.getName());
	}

	private ContentIOException loggedContentIoException(final String operation,
														final String contentUrl,
														final String s3Path,
														final Throwable cause) {
		final String message = format(
				"S3 %s failed. ContentUrl: '%s', S3 Path: '%s'", operation, contentUrl, s3Path);
		LOG.error(message, cause);
		return new ContentIOException(message, cause);
	}

	private static String contentUrlToS3Path(String contentUrl) {
		if (contentUrl == null || contentUrl.isEmpty()) {
			return contentUrl;
		}
		return contentUrl.replaceAll(S3_STORE_PROTOCOL + "://", "").replaceAll(S3V2_STORE_PROTOCOL + "://", "");
	}

	public AmazonS3 getClient() {
		return client;
	}

	public String getBucketName() {
		return bucketName;
	}

	public S3ClientConfiguration getConfiguration() {
		return configuration;
	}
}
