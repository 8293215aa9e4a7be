/*
 * Reads, writes, lists, renames and deletes objects in an S3-compatible store for one path, using
 * one AmazonS3Client and TransferManager built in the static block and shared by every instance.
 * The constructor splits the path into a bucket and a key, and each operation works on that pair.
 * Uploads, downloads and listings retry on SdkClientException by spending a retry budget and
 * asking onRetry whether to go again, while mayRetry refuses 403 and 404 answers. Listings follow
 * truncated pages to the last one.
 */
package io.lornelix.file;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.SdkClientException;
import com.amazonaws.retry.RetryPolicy;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.AmazonS3Exception;
import com.amazonaws.services.s3.model.CopyObjectRequest;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.services.s3.transfer.Copy;
import com.amazonaws.services.s3.transfer.TransferManager;

import io.lornelix.conf.ConfBaseOptions;
import io.lornelix.conf.ConfSecurityOptions;
import io.lornelix.conf.WarehouseConfiguration;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class S3File extends CloudStorage {

   private static final Logger LOGGER = LogManager.getLogger(S3File.class);

   private static final String S3_TEMP_PREFIX = "indxmaws";
   private static final String S3_TEMP_SUFFIX = ".tmp";

   /**
    * Retry count given to the SDK client itself, apart from the CloudStorage.RETRY budget of the
    * retry loops below; timeouts are in milliseconds.
    */
   private static final int S3_RETRY = 50;
   private static final int S3_CONNECT_TIMEOUT = 30000;
   private static final int S3_SOCKET_TIMEOUT = 300000;

   static AmazonS3Client s3;

   static {
      if (!ConfBaseOptions.S3_CERT_CHECK.getBoolean()) {
         // Disable Certificate checking
         System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
      }

      // Access data
      String s3AccessKey = ConfSecurityOptions.S3_ACCESS_KEY.getString();
      // Credentials go into system properties only when an access key is configured; otherwise the
      // SDK default credential chain applies.
      if (s3AccessKey != null) {
         System.setProperty("AWS_ACCESS_KEY_ID", s3AccessKey);
         System.setProperty("AWS_SECRET_KEY", ConfSecurityOptions.S3_SECRET_KEY.getString());
      }

      // Client conf
      ClientConfiguration conf = new ClientConfiguration();
      // Retry
      RetryPolicy retryPolicy = conf.getRetryPolicy();
      LOGGER.info("Default Retry Policy : " + retryPolicy.getRetryCondition().getClass().getName()
                  + ", max-retry=" + retryPolicy.getMaxErrorRetry()
                  + ", honored=" + retryPolicy.isMaxErrorRetryInClientConfigHonored());
      LOGGER.info("Default Retry Count : " + conf.getMaxErrorRetry()
                  + " backoffPolicy: " + retryPolicy.getBackoffStrategy());
      conf.setMaxErrorRetry(S3_RETRY);
      // Max connection
      conf.setMaxConnections(ConfBaseOptions.S3_MAX_CONNECTIONS.getInt());
      // Connection timeout
      conf.setConnectionTimeout(S3_CONNECT_TIMEOUT);
      conf.setMaxConnections(ConfBaseOptions.S3_MAX_CONNECTIONS.getInt());
      conf.setSocketTimeout(S3_SOCKET_TIMEOUT);
      conf.setValidateAfterInactivityMillis(500);
      conf.setUseTcpKeepAlive(true);
      if (ConfBaseOptions.S3_HTTPS.getBoolean()) {
         conf.setProtocol(Protocol.HTTPS);
      } else {
         conf.setProtocol(Protocol.HTTP);
      }
      // Client
      s3 = new AmazonS3Client(conf);

      // Endpoint
      String endPoint = WarehouseConfiguration.getInstance().getS3EndPoint();
      // A non-empty endpoint replaces the default; S3_COMPATIBLE switches to path-style URLs, with
      // the bucket in the path instead of the host name.
      if (StringUtils.isNoneEmpty(endPoint)) {
         s3.setEndpoint(endPoint);
      }
      if (ConfBaseOptions.S3_COMPATIBLE.getBoolean()) {
         S3ClientOptions options = new S3ClientOptions().withPathStyleAccess(true);
         s3.setS3ClientOptions(options);
      }

      TRANSFERS = new TransferManager(s3);
   }

   /**
    * Declared after the static block but without an initializer, so the TransferManager assigned
    * there is kept.
    */
   private static TransferManager TRANSFERS;

   public S3File(String fullPath) {
      super(fullPath);

      // Path
      int idx = fullPath.indexOf(':');
      if (idx > 0 && fullPath.substring(0, idx).equalsIgnoreCase("S3A")) {
         String path = fullPath.substring(idx + 3);
         int ibucket = path.indexOf('/');
         bucket = ibucket > 0 ? path.substring(0, ibucket) : path;
         key = ibucket > 0 ? path.substring(ibucket + 1) : "";
      } else {
         bucket = WarehouseConfiguration.getInstance().getS3Bucket();
         key = fullPath;
      }

   }

   @Override
   public void rename(String path) throws IOException {
      rename(new S3File(path));
   }

   /**
    * Copies to dstKey's key inside this object's bucket, waits for the copy to finish and only
    * then deletes the source, so a failed copy leaves the source in place; dstKey's bucket is not
    * used.
    */
   public void rename(S3File dstKey) throws IOException {
      CopyObjectRequest request = new CopyObjectRequest(bucket, key,
                                                        bucket, dstKey.key);
      Copy copy = TRANSFERS.copy(request);
      try {
         copy.waitForCopyResult();
         s3.deleteObject(bucket, key);
      } catch (AmazonClientException | InterruptedException ex) {
         throw new IOException("Rename fail", ex);
      }
   }

   @Override
   public boolean exists() {
      // Also true for a prefix that has no object of its own but has something listed under it.
      return s3.doesObjectExist(bucket, key) || isDirectory();
   }

   @Override
   public boolean isDirectory() {
      String keyDir = maybeAddTrailingSlash(key);
      ListObjectsRequest req = createListObjectsRequest(keyDir, "/");
      ObjectListing listing = listFolder(req);
      return !listing.getObjectSummaries().isEmpty()
             || !listing.getCommonPrefixes().isEmpty();
   }

   @Override
   public void deleteRecursively() {
      String dirKey = (key.endsWith("/") ? key : key + "/");
      for (ObjectListing objectListing = listFolder(bucket, dirKey); objectListing != null;
           objectListing = (objectListing.isTruncated()
                            ? s3.listNextBatchOfObjects(objectListing) : null)) {
         Iterator<S3ObjectSummary> objIter = objectListing.getObjectSummaries().iterator();
         while (objIter.hasNext()) {
            s3.deleteObject(bucket, objIter.next().getKey());
         }
      }
      s3.deleteObject(bucket, key);
   }

   @Override
   public void putObject(int retry) {
      try {
         s3.putObject(bucket, key, local);
      } catch (SdkClientException e) {
         retry--;
         if (onRetry(retry, key, e)) {
            putObject(retry);
            return;
         }
         throw e;
      }
   }

   @Override
   protected InputStream open(int retry) {
      try {
         return new CloudStorage.CloudStorageInputStream(
                                                         s3.getObject(bucket, key).getObjectContent());
      } catch (SdkClientException e) {
         retry--;
         if (onRetry(retry, key, e)) {
            return open(retry);
         }
         throw e;
      }
   }

   /**
    * Returns how many files matched the temporary prefix and suffix, whether or not each delete
    * succeeded, and 0 when the directory cannot be listed.
    */
   public static int cleanUpOldFiles() {
      File tmpDir = new File(System.getProperty("java.io.tmpdir"));
      File[] tmpFiles = tmpDir.listFiles((File file) -> {
         return file.getName().startsWith(S3_TEMP_PREFIX)
                && file.getName()
                   .endsWith(S3_TEMP_SUFFIX);
      });
      if (tmpFiles == null) {
         return 0;
      }
      LOGGER.info("Cleaning " + tmpFiles.length + " temporary files from AWS upload / download");
      for (File tmpFile : tmpFiles) {
         tmpFile.delete();
      }
      return tmpFiles.length;
   }

   @Override
   public OutputStream doAppend() throws IOException {
      if (s3.doesObjectExist(bucket, key)) {
         try (InputStream input = s3.getObject(bucket, key).getObjectContent()) {
            FileUtils.copyInputStreamToFile(input, local);
         }
      }
      return new CloudStorage.CloudStorageOutputStream(this, local, true);
   }

   @Override
   public void deleteObject() {
      s3.deleteObject(bucket, key);
   }

   @Override
   public void listFiles(final IO.Listing type, final List<IO.FileSpec> files) throws IOException {
      String keyDir = maybeAddTrailingSlash(key);
      // Counts the segments of the folder key, e.g. 2 for a/b/, and 0 for the bucket root.
      int keyLength = keyDir.isEmpty() ? 0 : keyDir.split("/").length;
      IO.FileSpec fs;
      boolean isDir;
      final ListObjectsRequest req = createListObjectsRequest(keyDir, "/");
      ObjectListing listing = listFolder(req);

      while (listing != null) {

         for (S3ObjectSummary summary : listing.getObjectSummaries()) {
            // A key ending in '/' with size 0 counts as a folder marker; the folder's own marker,
            // a/b/ for folder a/b, has only 2 segments and fails isDirectChildren, so it is not
            // listed.
            isDir = isDirectory(summary.getKey(), summary.getSize());

            if (isDir && type == IO.Listing.FILES
                || (!isDir && type == IO.Listing.DIRECTORIES)
                || !isDirectChildren(summary.getKey(), keyDir)) {
               continue;
            }

            fs = new IO.FileSpec(getName(summary.getKey(), keyLength));
            fs.setLastModification(summary.getLastModified().getTime());
            fs.setSize(summary.getSize());
            fs.setDirectory(isDir);
            files.add(fs);
         }

         // With the '/' delimiter, subfolders come back as common prefixes rather than summaries,
         // so they are added here unless only files were asked for; they carry no size or time.
         if (type != IO.Listing.FILES) {
            for (String prefix : listing.getCommonPrefixes()) {
               if (isDirectChildren(prefix, keyDir)) {
                  fs = new IO.FileSpec(getName(prefix, keyLength));
                  fs.setDirectory(true);
                  files.add(fs);
               }
            }
         }

         if (listing.isTruncated()) {
            listing = s3.listNextBatchOfObjects(listing);
         } else {
            listing = null;
         }
      }
   }

   @Override
   public String getTempPrefix() {
      return S3_TEMP_PREFIX;
   }

   @Override
   public String getTempSuffix() {
      return S3_TEMP_SUFFIX;
   }

   private ObjectListing listFolder(ListObjectsRequest request) {
      return retryListFolder(request, CloudStorage.RETRY);
   }

   private ObjectListing retryListFolder(ListObjectsRequest request, int retry) {
      try {
         return s3.listObjects(request);
      } catch (SdkClientException e) {
         retry--;
         if (onRetry(retry, request.getPrefix(), e)) {
            return retryListFolder(request, retry);
         }
         throw e;
      }
   }

   private ObjectListing listFolder(String bucket, String key) {
      return retryListFolder(bucket, key, CloudStorage.RETRY);
   }

   private ObjectListing retryListFolder(String bucket, String key, int retry) {
      try {
         return s3.listObjects(bucket, key);
      } catch (SdkClientException e) {
         retry--;
         if (onRetry(retry, key, e)) {
            return retryListFolder(bucket, key, retry);
         }
         throw e;
      }
   }

   @Override
   protected boolean mayRetry(Exception exception) {
      if (exception instanceof AmazonS3Exception) {
         AmazonS3Exception amazonS3Exception = (AmazonS3Exception) exception;
         int statusCode = amazonS3Exception.getStatusCode();
         return statusCode != 404 && statusCode != 403;
      }
      return true;
   }

   /**
    * Under root a/b/, both a/b/c.csv and a/b/d/ split into 3 pieces, since split drops the
    * trailing empty piece, so both count as direct children.
    */
   private boolean isDirectChildren(String name, String root) {
      String[] roots = (root.isEmpty() ? new String[0] : root.split("/"));
      String[] names = name.split("/");
      return names.length == roots.length + 1;
   }

   private static boolean isDirectory(String name, long size) {
      return (!name.isEmpty() && name.charAt(name.length() - 1) == '/') && size == 0L;
   }

   /**
    * Pages hold at most 5000 keys; callers follow isTruncated for the rest.
    */
   private ListObjectsRequest createListObjectsRequest(String key, String delimiter) {
      final ListObjectsRequest request = new ListObjectsRequest();
      request.setBucketName(bucket);
      request.setMaxKeys(5000);
      request.setPrefix(key);
      if (delimiter != null) {
         request.setDelimiter(delimiter);
      }

      return request;
   }
}
