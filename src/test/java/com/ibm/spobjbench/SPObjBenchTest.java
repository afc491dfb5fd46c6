/*
 * Runs SPObjBench's main class in a child JVM on this JVM's class path and collects its exit
 * status and combined printout. It then checks what reached the servers through the S3 SDK,
 * through the Azure storage SDK, or by reading the Google data folder directly. Server settings
 * come from environment variables through env, which skips a test rather than failing it when one
 * is missing. RUN makes each bucket name unique to the run. A run can also watch one file and
 * record the most descriptors the child held open on it at once.
 */
package com.ibm.spobjbench;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.iterable.S3Objects;
import com.amazonaws.services.s3.model.S3ObjectSummary;
import com.amazonaws.util.IOUtils;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlockListingFilter;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Assume;
import org.junit.Test;

/**
 * Runs the program as a user does, in a child JVM, against the local servers that stubs/start.sh
 * starts (their settings come from stubs/local.env), and checks what reached the servers.
 */
public class SPObjBenchTest {
  /** Makes the buckets of this run new on servers that keep those of earlier runs. */
  private static final String RUN = String.valueOf(System.currentTimeMillis());

  /**
   * The exit status and printout of one run of the program, and the most descriptors that it held
   * open at once on a watched file.
   */
  private static class Result {
    final int status;
    final String output;
    /**
     * Stays 0 when no file is watched, since the polling loop in run then never executes.
     */
    final int mostOpen;

    Result(int status, String output, int mostOpen) {
      this.status = status;
      this.output = output;
      this.mostOpen = mostOpen;
    }

    /**
     * The whole printout is the assertion message, so a failure shows everything the program
     * wrote.
     */
    void assertSucceeded() {
      assertEquals(output, 0, status);
      assertTrue(output, !output.contains("ERROR") && !output.contains("Exception"));
    }

    void assertContains(String text) {
      assertTrue("expected \"" + text + "\" in:\n" + output, output.contains(text));
    }
  }

  private static Result run(String javaOptions, String... args) throws Exception {
    // A null watched file turns off descriptor polling, and run simply waits for the process.
    return run(null, javaOptions, args);
  }

  private static Result run(File watched, String javaOptions, String... args) throws Exception {
    List<String> command = new ArrayList<String>();
    command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
    if (!javaOptions.isEmpty()) {
      // Options are split on single spaces, so an option containing a space cannot be passed. An
      // empty string is skipped because splitting it would give one empty argument.
      command.addAll(Arrays.asList(javaOptions.split(" ")));
    }
    command.add("-cp");
    command.add(System.getProperty("java.class.path"));
    command.add(SPObjBench.class.getName());
    command.addAll(Arrays.asList(args));
    File output = File.createTempFile("spobjbench", ".out");
    output.deleteOnExit();
    // Stderr is merged into stdout and sent to a file rather than a pipe, so the child cannot
    // block on a full pipe while this thread is busy polling.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
    int mostOpen = 0;
    // Every 20 ms the loop lists /proc/<pid>/fd, which exists only on Linux. It counts the entries
    // whose link target equals the watched path and keeps the highest count seen, so an open
    // shorter than one sample can go unseen.
    while (watched != null && process.isAlive()) {
      // Process.pid() is called by name, as the tests are compiled for Java 8
      File[] descriptors = new File("/proc/" + Process.class.getMethod("pid").invoke(process) + "/fd").listFiles();
      int open = 0;
      // listFiles gives null when the folder is gone, for example because the process exited after
      // isAlive was checked; that sample then counts zero.
      for (File descriptor : descriptors == null ? new File[0] : descriptors) {
        try {
          open += watched.toPath().equals(Files.readSymbolicLink(descriptor.toPath())) ? 1 : 0;
        } catch (IOException closedMeanwhile) {
          // the descriptor was closed after the listing
        }
      }
      mostOpen = Math.max(mostOpen, open);
      Thread.sleep(20);
    }
    // This is the only wait for the child when no file is watched.
    int status = process.waitFor();
    return new Result(status, new String(Files.readAllBytes(output.toPath()), "UTF-8"), mostOpen);
  }

  private static String env(String name) {
    String value = System.getenv(name);
    // The Assume call makes a test skipped, not failed, when the servers' settings are absent.
    // helpAndBadSettingsEndTheProgram never calls env, so it runs without servers.
    Assume.assumeTrue(name + " is not set: run the tests after stubs/start.sh and stubs/local.env", value != null);
    return value;
  }

  private static File sourceFile(int size) throws Exception {
    byte[] data = new byte[size];
    // Seeding with the size gives the same bytes for the same size on every run.
    new Random(size).nextBytes(data);
    File file = File.createTempFile("spobjbench", ".bin");
    file.deleteOnExit();
    try (FileOutputStream out = new FileOutputStream(file)) {
      out.write(data);
    }
    return file;
  }

  private static AmazonS3 s3() {
    // Path-style access puts the bucket in the URL path rather than the host name, which a local
    // endpoint needs. The region is fixed at us-east-1.
    return AmazonS3ClientBuilder.standard()
        .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration(env("S3_ENDPOINT"), "us-east-1"))
        .withPathStyleAccessEnabled(true)
        .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials(env("S3_USER"), env("S3_PASS"))))
        .build();
  }

  private static List<S3ObjectSummary> s3Objects(String bucket) {
    List<S3ObjectSummary> objects = new ArrayList<S3ObjectSummary>();
    // S3Objects pages through the whole listing, so buckets with many objects are counted in full.
    for (S3ObjectSummary summary : S3Objects.inBucket(s3(), bucket)) {
      objects.add(summary);
    }
    return objects;
  }

  private static String[] s3Args(String type, String bucket, String... more) {
    List<String> args = new ArrayList<String>(Arrays.asList(
        "-c", type, "-e", env("S3_ENDPOINT"), "-u", env("S3_USER"), "-p", env("S3_PASS"), "-b", bucket));
    // The extra arguments come after the bucket, so a test can give an option such as -e a second
    // time.
    args.addAll(Arrays.asList(more));
    return args.toArray(new String[0]);
  }

  private static List<CloudBlockBlob> azureBlobs(String container) throws Exception {
    CloudBlobContainer blobs = CloudStorageAccount.parse("BlobEndpoint=" + env("AZURE_ENDPOINT")
        + ";SharedAccessSignature=" + env("AZURE_SAS")).createCloudBlobClient().getContainerReference(container);
    List<CloudBlockBlob> found = new ArrayList<CloudBlockBlob>();
    for (ListBlobItem item : blobs.listBlobs()) {
      // Each listed item is cast to a block blob, so the container's top level must hold only
      // block blobs.
      found.add((CloudBlockBlob) item);
    }
    return found;
  }

  private static File[] googleObjects(String bucket) {
    // Objects are read straight from the Google server's data folder, one file per object. A
    // missing folder gives an empty array, so count checks fail with a clear number rather than a
    // NullPointerException.
    File[] files = new File(env("GOOGLE_DATA_DIR"), bucket).listFiles();
    return files == null ? new File[0] : files;
  }

  @Test
  public void helpAndBadSettingsEndTheProgram() throws Exception {
    Result help = run("", "-h");
    assertEquals(1, help.status);
    help.assertContains("Usage:");

    // Entries come in pairs: the arguments at an even index, then at the next index the error text
    // expected for them.
    String[][] bad = {
        {"-c", "dropbox", "-s", "10", "-o", "1"}, {"ERROR: Cloud type not valid"},
        {"-c", "openstack-swift", "-s", "10", "-o", "1"}, {"ERROR: Cloud type openstack-swift is not available"},
        {"-c", "s3", "-s", "0", "-o", "1"}, {"ERROR: Object size not valid (must be >0)"},
        {"-c", "s3", "-s", "10", "-o", "1", "-R", "random"}, {"ERROR: Malformed restore test"},
        {"-c", "s3", "-s", "10", "-o", "1", "-R", "random:3"}, {"ERROR: Restore range size must be <= size and evenly divide it"},
        {"-c", "s3", "-s", "10", "-o", "1", "-R", "backwards:5"}, {"ERROR: Read stategy backwards not valid"},
        {"-c", "azure", "-s", "10", "-o", "1", "-K", "5:2"}, {"ERROR: Multi-part upload with memory streams is not available with Azure"},
        {"-c", "google", "-s", "10", "-o", "1"}, {"ERROR: Google key file must be specified when using Google."},
    };
    for (int i = 0; i < bad.length; i += 2) {
      Result result = run("", bad[i]);
      assertEquals(result.output, 1, result.status);
      result.assertContains(bad[i + 1][0]);
    }
  }

  @Test
  public void s3SinglePutsOverTwoEndpointsThenSequentialAndRandomRestores() throws Exception {
    String bucket = "s3-put-" + RUN;
    // The same endpoint is given twice to make two endpoints. Six objects are expected, with keys
    // ending in _0 or _1 and then _0 to _2. Each of the two restore strategies should report 6 ×
    // 1048576 = 6291456 bytes read, so that line must occur twice; split gives one more piece than
    // there are matches.
    Result result = run("", s3Args("s3", bucket, "-e", env("S3_ENDPOINT") + "," + env("S3_ENDPOINT"),
        "-s", "1048576", "-r", "2", "-o", "3", "-R", "sequential:262144,random:524288", "-D", "42"));
    result.assertSucceeded();
    result.assertContains("Total Endpoints:      2");
    List<S3ObjectSummary> objects = s3Objects(bucket);
    assertEquals(6, objects.size());
    for (S3ObjectSummary object : objects) {
      assertEquals(1048576, object.getSize());
      assertTrue(object.getKey(), object.getKey().matches("testobject_.*_[01]_[012]"));
    }
    result.assertContains("Read Strategy:  sequential");
    result.assertContains("Read Strategy:  random [seed=42]");
    assertEquals(2, result.output.split("Total number of bytes read:        6291456").length - 1);
  }

  @Test
  public void s3MultiPartUploadFromMemoryUsesSubThreads() throws Exception {
    String bucket = "s3-multipart-" + RUN;
    // 15728640 / 5242880 gives 3 parts for each object, hence the ETag suffix -3 checked below.
    Result result = run("", s3Args("s3", bucket, "-s", "15728640", "-r", "1", "-o", "2", "-K", "5242880:2"));
    result.assertSucceeded();
    List<S3ObjectSummary> objects = s3Objects(bucket);
    assertEquals(2, objects.size());
    for (S3ObjectSummary object : objects) {
      assertEquals(15728640, object.getSize());
      // A multi-part object's ETag ends in its part count
      assertTrue(object.getETag(), object.getETag().endsWith("-3"));
    }
  }

  @Test
  public void s3SourceFileUploadWithV2Signing() throws Exception {
    String bucket = "s3-file-" + RUN;
    File source = sourceFile(3000000);
    // The stored object is compared byte for byte with the 3000000-byte source file.
    Result result = run("", s3Args("s3", bucket, "-v2", "-s", "3000000", "-r", "1", "-o", "1",
        "-S", source.getPath()));
    result.assertSucceeded();
    result.assertContains("NOTE: Version 2 S3 protocol signing being used");
    List<S3ObjectSummary> objects = s3Objects(bucket);
    assertEquals(1, objects.size());
    assertArrayEquals(Files.readAllBytes(source.toPath()),
        IOUtils.toByteArray(s3().getObject(bucket, objects.get(0).getKey()).getObjectContent()));
  }

  @Test
  public void minioRestoreSendsItsRangeReadsToTheServer() throws Exception {
    String bucket = "minio-restore-" + RUN;
    Result result = run("", s3Args("minio", bucket, "-s", "4194304", "-r", "1", "-o", "2",
        "-R", "sequential:1048576"));
    result.assertSucceeded();
    assertEquals(2, s3Objects(bucket).size());
    String log = new String(Files.readAllBytes(new File(env("S3_LOG")).toPath()), "UTF-8");
    // The server log holds every request it has seen. Matching GETs on this run's bucket, which is
    // new, counts only this run's reads: 2 objects × 4194304 / 1048576 ranges = 8.
    Matcher gets = Pattern.compile("request: Request\\(GET " + Pattern.quote(env("S3_ENDPOINT") + "/" + bucket + "/testobject_")).matcher(log);
    int count = 0;
    while (gets.find()) {
      count++;
    }
    assertEquals(8, count);
  }

  @Test
  public void azureMemoryUploadInBlocksThenRestore() throws Exception {
    String container = "azure-put-" + RUN;
    Result result = run("", "-c", "azure", "-e", env("AZURE_ENDPOINT"), "-p", env("AZURE_SAS"), "-b", container,
        "-s", "3145728", "-r", "2", "-o", "2", "-P", "1048576", "-PT", "1048576", "-R", "mixed:1048576");
    result.assertSucceeded();
    List<CloudBlockBlob> blobs = azureBlobs(container);
    assertEquals(4, blobs.size());
    for (CloudBlockBlob blob : blobs) {
      assertEquals(3145728, blob.getProperties().getLength());
      assertEquals(3, blob.downloadBlockList(BlockListingFilter.COMMITTED, null, null, null).size());
    }
    result.assertContains("Total number of bytes read:        12582912");
  }

  @Test
  public void azureSourceFileUploadInBlocks() throws Exception {
    String container = "azure-file-" + RUN;
    File source = sourceFile(2500000);
    Result result = run("", "-c", "azure", "-e", env("AZURE_ENDPOINT"), "-p", env("AZURE_SAS"), "-b", container,
        "-s", "2500000", "-r", "1", "-o", "1", "-P", "1048576", "-S", source.getPath());
    result.assertSucceeded();
    List<CloudBlockBlob> blobs = azureBlobs(container);
    assertEquals(1, blobs.size());
    assertEquals(3, blobs.get(0).downloadBlockList().size());
    ByteArrayOutputStream stored = new ByteArrayOutputStream();
    blobs.get(0).download(stored);
    assertArrayEquals(Files.readAllBytes(source.toPath()), stored.toByteArray());
  }

  @Test
  public void googleMemoryUploadThenMixedRestore() throws Exception {
    String bucket = "google-put-" + RUN;
    // GOOGLE_JAVA_OPTS goes to the child JVM as its options, split on spaces by run. Four objects
    // of 2097152 bytes give 4 × 2097152 = 8388608 bytes read. With no -D, the printout is expected
    // to show seed 999.
    Result result = run(env("GOOGLE_JAVA_OPTS"), "-c", "google", "-g", env("GOOGLE_KEY_FILE"), "-b", bucket,
        "-s", "2097152", "-r", "2", "-o", "2", "-R", "mixed:524288");
    result.assertSucceeded();
    File[] objects = googleObjects(bucket);
    assertEquals(4, objects.length);
    for (File object : objects) {
      assertEquals(2097152, object.length());
    }
    result.assertContains("Read Strategy:  mixed [seed=999]");
    result.assertContains("Total number of bytes read:        8388608");
  }

  @Test
  public void googleSourceFileUpload() throws Exception {
    String bucket = "google-file-" + RUN;
    File source = sourceFile(3000000);
    Result result = run(env("GOOGLE_JAVA_OPTS"), "-c", "google", "-g", env("GOOGLE_KEY_FILE"), "-b", bucket,
        "-s", "3000000", "-r", "1", "-o", "1", "-S", source.getPath());
    result.assertSucceeded();
    File[] objects = googleObjects(bucket);
    assertEquals(1, objects.length);
    assertArrayEquals(Files.readAllBytes(source.toPath()), Files.readAllBytes(objects[0].toPath()));

    // Each upload closes the file it opened, so one thread holds at most one open at a time
    File small = sourceFile(65536);
    // The watched file is the 65536-byte source, read 60 times by the one thread that -r 1 asks
    // for.
    Result many = run(small, env("GOOGLE_JAVA_OPTS"), "-c", "google", "-g", env("GOOGLE_KEY_FILE"), "-b", bucket + "-many",
        "-s", "65536", "-r", "1", "-o", "60", "-S", small.getPath());
    many.assertSucceeded();
    assertEquals(60, googleObjects(bucket + "-many").length);
    assertTrue("open at once: " + many.mostOpen, many.mostOpen <= 1);
  }

  @Test
  public void timeLimitEndsTheRunBeforeItsObjectLimit() throws Exception {
    String bucket = "s3-time-" + RUN;
    // The limit of 11 seconds should end the run long before a million objects are created. The
    // created count must match the objects actually in the bucket.
    Result result = run("", s3Args("s3", bucket, "-s", "1024", "-r", "1", "-o", "1000000", "-t", "11"));
    result.assertSucceeded();
    Matcher created = Pattern.compile("Total number of objects created:   (\\d+)").matcher(result.output);
    assertTrue(result.output, created.find());
    long count = Long.parseLong(created.group(1));
    assertTrue(result.output, count > 0 && count < 1000000);
    assertEquals(count, s3Objects(bucket).size());
    // The pattern requires an elapsed time of 10 to 19.x seconds, so the run must stop within that
    // window.
    assertTrue(result.output, Pattern.compile("PUT performance over time in MBytes/s:  \\d+\\.\\d+ \\[\\d+ obj in 1\\d\\.\\d+s\\]")
        .matcher(result.output).find());
  }
}
