package eu.valnevan.alfred.objectstorage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.alfresco.repo.content.ContentStore;
import org.alfresco.stub.RepositoryHost;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;

import com.adobe.testing.s3mock.junit5.S3MockExtension;
import com.amazonaws.services.s3.AmazonS3;

class S3StoreTest {

	@RegisterExtension
	static final S3MockExtension S3 = S3MockExtension.builder().silent().withSecureConnection(false)
			.withProperty("server.address", "127.0.0.1")
			.withProperty("spring.main.sources", LoopbackConnectors.class.getName()).build();

	@Test
	void writesReadsAndDeletesThroughS3() throws Exception {
		AmazonS3 s3 = S3.createS3Client();
		// The bucket is absent before the host starts, so the check after the start shows that
		// starting the host created it.
		assertFalse(s3.doesBucketExist("content"));
		Properties settings = new Properties();
		settings.setProperty("stub.port", "0");
		settings.setProperty("object-storage.store-adapter", "s3");
		settings.setProperty("object-storage.s3.endpoint", "http://127.0.0.1:" + S3.getHttpPort());
		settings.setProperty("object-storage.s3.bucket-name", "content");
		settings.setProperty("object-storage.s3.bucket-location", "us-west-2");
		settings.setProperty("object-storage.s3.access-key", "foo");
		settings.setProperty("object-storage.s3.secret-key", "bar");
		RepositoryHost host = RepositoryHost.start(settings);
		try {
			assertTrue(s3.doesBucketExist("content"));
			String url = SwarmStoreTest.write(host, "hello world");
			assertTrue(url.startsWith("s3://"), url);
			assertTrue(s3.doesObjectExist("content", url.substring("s3://".length())));

			ContentStore store = SwarmStoreTest.store(host);
			SwarmStoreTest.assertReadsHelloWorld(store.getReader(url));

			assertTrue(store.delete(url));
			assertFalse(store.exists(url));
		} finally {
			host.stop();
		}
	}
}
