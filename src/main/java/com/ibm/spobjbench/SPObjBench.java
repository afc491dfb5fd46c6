/*
 * Runs a command-line throughput benchmark against S3-compatible, Azure blob or Google Cloud
 * Storage targets. main parses and checks the flags, builds one client per endpoint (or one shared
 * Google client), then starts one WriterThread per -r thread to upload zero-filled buffers or
 * source files. A MonitorThread samples progress every 10 seconds. Writers report through
 * per-thread slots in the shared created and tputs arrays and count down a latch; main then stops
 * the monitor through a one-element flag list and prints totals. When -R is given, each read test
 * reuses the clients and runs ReaderThreads that range-read back the objects each writer index
 * created, in an order set by the test's strategy.
 */
package com.ibm.spobjbench;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.client.builder.ExecutorFactory;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.CompleteMultipartUploadRequest;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadRequest;
import com.amazonaws.services.s3.model.InitiateMultipartUploadResult;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PartETag;
import com.amazonaws.services.s3.model.S3Object;
import com.amazonaws.services.s3.model.UploadPartRequest;
import com.amazonaws.services.s3.transfer.TransferManager;
import com.amazonaws.services.s3.transfer.TransferManagerBuilder;
import com.amazonaws.services.s3.transfer.Upload;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.cloud.ReadChannel;
import com.google.cloud.WriteChannel;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.google.common.collect.Lists;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.BlockEntry;
import com.microsoft.azure.storage.blob.CloudBlobClient;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.CloudBlockBlob;
import com.microsoft.azure.storage.core.Base64;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.LoggerFactory;

/*------------------------------------------------------------
 * 
 * Main class with main() method. See printHelp() below for CLI
 * documentation.
 * 
 *------------------------------------------------------------*/
public class SPObjBench {
	// Constants
	private static final int     DEFAULT_PARALLEL_PART_UPLOADS = 10;
	/**
	 * Azure single-PUT threshold used when -PT is not positive: 64000000 bytes, which is 62500 KiB
	 * as the help text states.
	 */
	private static final int     DEFAULT_SINGLE_PUT_THRESHOLD = 64000000;
	/**
	 * Default Azure block size, 1048576 bytes, used by both Azure write paths when -P is not
	 * positive.
	 */
	private static final int     DEFAULT_AZURE_BLOCK_SIZE = 1024*1024;
	/**
	 * Connection cap for each S3 client; every endpoint gets its own client, so three endpoints
	 * allow up to 300 connections in total.
	 */
	private static final int     S3_MAX_CONNECTIONS = 100;
	/**
	 * Each endpoint's TransferManager gets its own fixed pool of this many threads, built in the
	 * client loop in main.
	 */
	private static final int     S3_TM_THREAD_POOL_SIZE = 100;
	/**
	 * 104857600 bytes; replaces part_size when -K gave none, so the TransferManager always has a
	 * positive minimum part size.
	 */
	private static final int     S3_DEFAULT_TM_PART_SIZE = 100*1024*1024;
	/**
	 * Buffer and chunk size for Google file uploads; it is reduced to the file length when the
	 * file is smaller.
	 */
	private static final int     GOOGLE_BUFFER_SIZE = 2*1024*1024;
	
	// Seed for randomly sorting read orders
	private static final long    M_SEED = 999;
	
	// Formatter for timestamps used in object names
	private static final ThreadLocal<SimpleDateFormat> sdf = ThreadLocal.withInitial(() -> new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss"));
	
	// Program version string
	final static String VERSION = "2020.11.23";
	
	// Main Method -----------------------------------------------
	
	public static void main( String[] args ) {
		// Runs before any client is built, so SDK logging through logback is already off when the
		// clients start.
		disableLogging();
		
		// Parse arguments
		String             type = "";
		// Empty strings are kept as they are. An empty -e still splits into one empty endpoint, so
		// the client arrays have length 1.
		String             endpoints = "";
		String             user = "";
		String             password = "";
		String             gkey = "";
		String             container = "";
		int                size = 0;
		int                threads = 1;
		long               objects = 0;
		// -1 means no write time limit; the writer only applies a time limit when the value is >
		// 0.
		long               time_limit = -1;
		long               read_time_limit = -1;
		boolean            restore = false;
		String[]           read_tests = null;
		String[]           read_strategies = null;
		int[]              range_sizes = null;
		// Defaults to the clock, so "random" read orders differ between runs unless -D pins the
		// seed.
		long               seed = System.currentTimeMillis();
		boolean            multi_part = false;
		long               part_size = 0;
		int                sub_threads = 0;
		String[]           source_files = new String[0];
		// -1 for both Azure settings means "use the class defaults"; only values > 0 override
		// them.
		int                azure_block_size = -1;
		int                azure_put_thresh = -1;
		// Stays true unless -Q is given; it only controls the per-thread and range-order listings.
		boolean            verbose = true;
		boolean            debug = false;
		boolean            v2sign = false;
		String             s = "";
		// A value-taking flag reads args[i+1] without skipping it, so the value is then checked as
		// a flag on the next pass and matches nothing. A value-taking flag given last throws
		// ArrayIndexOutOfBoundsException, and a non-numeric value throws NumberFormatException.
		// Neither is caught here, so either one ends the program.
		for( int i = 0; i < args.length; i++ ) {
			s = args[i];
			if( s.equals("-h") ) {
				// printHelp exits the JVM, so no arguments after -h are parsed.
				printHelp();
			} else if ( s.equals("-c") ) {
				type = args[i+1];
			} else if( s.equals("-e") ) {
				endpoints = args[i+1];
			} else if( s.equals("-u") ) {
				user = args[i+1];
			} else if( s.equals("-p") ) {
				password = args[i+1];
			} else if( s.equals("-g") ) {
				gkey = args[i+1];
			} else if( s.equals("-b") ) {
				container = args[i+1];
			} else if( s.equals("-s") ) {
				size = Integer.parseInt(args[i+1]);
			} else if( s.equals("-r") ) {
				threads = Integer.parseInt(args[i+1]);
			} else if( s.equals("-o") ) {
				objects = Long.parseLong(args[i+1]);
			} else if( s.equals("-t") ) {
				time_limit = Long.parseLong(args[i+1]);
			} else if( s.equals("-R") ) {
				restore = true;
				// Splits on commas with optional surrounding spaces; "sequential:1048576,
				// random:65536" gives two read tests.
				read_tests = args[i+1].split("\\s*,\\s*");
			} else if( s.equals("-T") ) {
				read_time_limit = Long.parseLong(args[i+1]);
			} else if( s.equals("-D") ) {
				seed = Long.parseLong(args[i+1]);
			} else if( s.equals("-Q") ) {
				verbose = false;
			} else if( s.equals("-K") ) {
				multi_part = true;
				// "8388608:4" gives part_size 8388608 and 4 sub-threads. A value with no colon has
				// no element 1, so the next line throws.
				String[] part_args = args[i+1].split("\\s*:\\s*");
				part_size = Long.parseLong(part_args[0]);
				sub_threads = Integer.parseInt(part_args[1]);
			} else if( s.equals("-S") ) {
				source_files = args[i+1].split("\\s*,\\s*");
			} else if( s.equals("-P") ) {
				azure_block_size = Integer.parseInt(args[i+1]);
			} else if( s.equals("-PT") ) {
				azure_put_thresh = Integer.parseInt(args[i+1]);
			} else if( s.equals("-DEBUG") ) {
				debug = true;
			} else if( s.equals("-v2") ) {
				v2sign = true;
			}
		}
		// Turns each "strategy:range" tuple into two parallel arrays indexed by test number.
		if( restore ) {
			// Algorithm: seperate elements by ':' and determine size of element array. If it
			// is not 2, then fail. Else init load the read_strategies and range_sizes arrays
			read_strategies = new String[read_tests.length];
			range_sizes = new int[read_tests.length];
			int i = 0;
			String[] elements;
			for( String read_test : read_tests ) {
				// "random:65536" splits into "random" and "65536". "random" alone has one element
				// and ends the program with status 1.
				elements = read_test.split("\\s*:\\s*");
				if( elements.length != 2 ) {
					System.out.println("ERROR: Malformed restore test");
					System.exit(1);
				}
				read_strategies[i] = elements[0];
				range_sizes[i] = Integer.parseInt(elements[1]);
				i++;
			}
		}
		
		// Dump settings
		System.out.println("Tool Version:         " + VERSION);
		// The type is printed as given; checking happens after the whole settings dump.
		System.out.println("Cloud Type:           " + type);
		// This counts the same split used to build the clients, so it matches the number of client
		// objects.
		System.out.println("Total Endpoints:      " + String.valueOf(endpoints.split("\\s*,\\s*").length));
		System.out.println("Threads:              " + String.valueOf(threads));
		System.out.println("Objects Size Bytes:   " + String.valueOf(size));
		System.out.println("Objects Limit:        " + String.valueOf(objects));
		System.out.println("Time Limit:           " + String.valueOf(time_limit));
		if( type.equalsIgnoreCase("azure") && azure_block_size > 0 ) {
			System.out.println("Azure PUT block size: " + String.valueOf(azure_block_size));
		}
		if( type.equalsIgnoreCase("azure") && azure_put_thresh > 0 ) {
			System.out.println("Azure PUT threshold:  " + String.valueOf(azure_put_thresh));
		}
		if( type.equalsIgnoreCase("google") ) {
			System.out.println("Google Key File:      " + gkey);
		}
		if( source_files.length > 0 ) {
			// Source files take precedence: with multi_part cleared, the writer takes the
			// file-upload branch. "Multi-part" printed below refers to the library splitting the
			// file.
			multi_part = false; // NOTE: don't want this on, even if set, if using actual files!
			System.out.println("Multi-part Upload?:   True");
			System.out.println("Using source files?:  True");
			System.out.println("Using mem streams?:   False");
			System.out.print(  "Source files:         ");
			for( String sf : source_files ) {
				System.out.print(sf + ",");
			}
			System.out.println();
		} else if( multi_part ) {
			System.out.println("Multi-part Upload?:   True");
			System.out.println("Using source files?:  False");
			System.out.println("Using mem streams?:   True");
			System.out.println("Mem Stream threads:   " + String.valueOf(sub_threads));
		}
		System.out.println("Perform restore?:     " + String.valueOf(restore));
		if( restore ) {
			System.out.println("Restore Time Limit:   " + String.valueOf(read_time_limit));
			System.out.print(  "Read Tests:           ");
			for( String read_test : read_tests ) {
				System.out.print(read_test + " ");
			}
			System.out.println();
		}
		System.out.println("Verbose output?:      " + String.valueOf(verbose));
		System.out.println();
		
		if( v2sign ) {
			System.out.println("NOTE: Version 2 S3 protocol signing being used");
		}
		
		// Sanity-check settings
		if( !(type.equalsIgnoreCase("s3") || 
			  type.equalsIgnoreCase("minio") ||
			  type.equalsIgnoreCase("swift") ||
			  type.equalsIgnoreCase("openstack-swift") ||
			  type.equalsIgnoreCase("azure") ||
			  type.equalsIgnoreCase("google")) 
		){
			// The type comparison ignores case, so "S3" and "Azure" are also accepted.
			System.out.println("ERROR: Cloud type not valid");
			System.exit(1);
		}
		if( type.equalsIgnoreCase("swift") || type.equalsIgnoreCase("openstack-swift") ) {
			// No client is built for these types, so nothing would be written
			System.out.println("ERROR: Cloud type " + type + " is not available");
			System.exit(1);
		}
		// Size must be positive: it sizes every zero-filled buffer and is the divisor base for
		// parts and ranges.
		if( size <= 0 ) {
			System.out.println("ERROR: Object size not valid (must be >0)");
			System.exit(1);
		}
		// objects is always > 0 after this check, so the writer's stop test always uses one of its
		// two branches that check objects.
		if( objects <= 0 ) {
			System.out.println("ERROR: Object quantity must be >0");
			System.exit(1);
		}
		// Reached only without source files, because multi_part was cleared above whenever -S was
		// given.
		if( multi_part ) {
			// NOTE: for azure we cannot do multi-part upload with mem streams
			if( type.equalsIgnoreCase("azure") ) {
				System.out.println("ERROR: Multi-part upload with memory streams is not available with Azure. Use source files instead");
				System.exit(1);
			}
			
			// && binds tighter than ||, so this fails when part_size <= 0, or when the type is
			// S3/minio with no source files and sub_threads <= 0. For example, "-K 0:4" fails for
			// any type and "-K 8:0" fails for S3. A Google run with 0 sub-threads passes here, and
			// its writer exits later.
			if( part_size <= 0 || 
				(
					( type.equalsIgnoreCase("S3") ||
					  type.equalsIgnoreCase("minio") ) && 
					  (source_files.length == 0)
					) && sub_threads <= 0 ) {
				System.out.println("ERROR: Multi-part upload part size and thread count must be >0 when using memory streams");
				System.exit(1);
			}
			// part_size is > 0 here, because otherwise the check above exits. For example, size
			// 100000000 with part 25000000 gives four parts, while part 30000000 leaves a
			// remainder and exits.
			if( (size % part_size) != 0 ) {
				System.out.println("ERROR: Part size must equally divide size when using memory streams");
				System.exit(1);
			}
		}
		// Google has no endpoint-based client, so the key file is its only source of credentials.
		if( type.equalsIgnoreCase("google") && gkey.length() == 0 ) {
			System.out.println("ERROR: Google key file must be specified when using Google.");
			System.exit(1);
		}
		if( restore ) {
			// For example, size 1048576 with range 262144 gives four ranges, and range 300000
			// exits. A range of 0 makes the modulo throw ArithmeticException, which is not caught
			// here.
			for( int range_size : range_sizes ) {
				if( range_size > size || (size % range_size) != 0 ) {
					System.out.println("ERROR: Restore range size must be <= size and evenly divide it");
					System.exit(1);
				}
			}
			for( String read_strategy : read_strategies ) {
				if( !(read_strategy.equalsIgnoreCase("sequential") ||
					  read_strategy.equalsIgnoreCase("mixed") ||
					  read_strategy.equalsIgnoreCase("random")) ) {
					System.out.println("ERROR: Read stategy " + read_strategy + " not valid");
					System.exit(1);
				}
			}
		}

		// Prepare client objects. First break out endpoints
		String[] the_endpoints = endpoints.split("\\s*,\\s*");
		// One S3 client and one TransferManager per endpoint. The slots stay null for non-S3
		// types, because only the matching type's client is ever used.
		AmazonS3[] s3s = new AmazonS3[the_endpoints.length];
		TransferManager[] tms = new TransferManager[the_endpoints.length];
		// The 100 MiB default is set after validation, so it only reaches the TransferManager and
		// the writers, whose multi-part path is off in this case.
		if( part_size > 0 ) {
			if( debug ) System.out.println("DEBUG: Setting S3 TM part size to " + String.valueOf(part_size));
		} else {
			if( debug ) System.out.println("DEBUG: Setting S3 TM part size to " + String.valueOf(S3_DEFAULT_TM_PART_SIZE));
			part_size = S3_DEFAULT_TM_PART_SIZE; // Enforce 100MB as default part size for TM
		}
		CloudBlobClient[] cbcs = new CloudBlobClient[the_endpoints.length];
		Storage googleStorage = null;
		// A single Storage service is shared by all threads, and -e is not used for Google.
		if( type.equalsIgnoreCase("google") ) { // This must be done once
			try {
				FileInputStream input = new FileInputStream(gkey);
				// The credentials are scoped for full control of storage so the same client can
				// create the bucket and write and read objects.
				GoogleCredentials credential = GoogleCredentials.fromStream(input)
						.createScoped(Lists.newArrayList(
							"https://www.googleapis.com/auth/devstorage.full_control"
						));
				input.close();
				// Fetches a token now, so a bad key file fails here and exits before any thread
				// starts.
				credential.refreshIfExpired();
				
				// Builds the one Storage service that every Google writer and reader thread
				// receives.
				googleStorage = StorageOptions.newBuilder().setCredentials(credential).build().getService();
				
				// Requesting no fields keeps the lookup small. A null result means the bucket is
				// missing, and it is then created with default settings.
				Bucket bucket = googleStorage.get(container, Storage.BucketGetOption.fields());
				if( null == bucket ) {
					bucket = googleStorage.create(
							BucketInfo.of(container));
				}	
			} catch( Exception e ) {
				System.out.println("ERROR: Exception encountered authenticating to Google or creating bucket.");
				e.printStackTrace();
				System.exit(1);
			}
		}
		if( type.equalsIgnoreCase("s3") || type.equalsIgnoreCase("minio") ) {
			// NOTE: We will use ONE builder to share common params between all client objects
			
			// Credentials
			AWSCredentials credentials = new BasicAWSCredentials(user, password);
			// The same static credentials are shared by every endpoint's client.
			AWSStaticCredentialsProvider credProvider = new AWSStaticCredentialsProvider(credentials);
			
			// Builder
			ClientConfiguration clcfg = new ClientConfiguration()
					.withMaxConnections(S3_MAX_CONNECTIONS);
			// 300000 ms, so a stalled socket read fails after 5 minutes instead of blocking a
			// worker forever.
			clcfg.setSocketTimeout(300000); // 5 minutes
			if( v2sign ) {
				clcfg.setSignerOverride("S3SignerType"); // used to sign with old v2 scheme
			}
			// One builder is reused, and each with* call sets the same credentials and config
			// again. Only the endpoint changes per iteration, so each build() differs only in its
			// target.
			AmazonS3ClientBuilder b = AmazonS3Client.builder();
			
			for( int i = 0; i < s3s.length; i++ ) {
				// The signing region is null, so only the endpoint URL is set for each client.
				AwsClientBuilder.EndpointConfiguration endpointCfg = new AwsClientBuilder.EndpointConfiguration(the_endpoints[i], null);
				
				// Create AmazonS3 connection
				AmazonS3 s3 = b.withCredentials(credProvider)
					       .withClientConfiguration(clcfg)
					       .withPathStyleAccessEnabled(true)
					       .withEndpointConfiguration(endpointCfg)
					       .build();
				// Stored by endpoint index; the writer and reader loops pick s3s[i % s3s.length].
				s3s[i] = s3;
				
				// Create TransferManager to handle whole-file uploads, backed by its own
				// fixed-size thread pool
				ThreadFactory factory = new ThreadFactory() {
				    // The creation timestamp plus a counter gives thread names unique within each
				    // endpoint's pool.
				    private AtomicInteger threadID = new AtomicInteger();
					private long timestamp = System.currentTimeMillis();
				    @Override
				    public Thread newThread(Runnable r) {
				      return new Thread(r,"Thread-S3Client-" + String.valueOf(timestamp) + "-" + threadID.incrementAndGet());
				    }
				};
				// These threads take the daemon status of the creating thread (main), so they are
				// not daemons and keep the JVM alive until System.exit.
				final ExecutorService threadPool = Executors.newFixedThreadPool(S3_TM_THREAD_POOL_SIZE, factory);
				// Returns the same pool on every call, so this TransferManager only runs on this
				// endpoint's fixed pool.
				final ExecutorFactory exFac = new ExecutorFactory() { 
					@Override 
					public ExecutorService newExecutor() { 
						return threadPool;
					}
				};
				// part_size here is either the -K value or the 100 MiB default, and it sets the
				// TransferManager's minimum part size.
				TransferManager tm = TransferManagerBuilder.standard()
						.withS3Client(s3)
						.withExecutorFactory(exFac)
						.withMinimumUploadPartSize(part_size).build();
				tms[i] = tm;
							
				// Brief pause after creating each client
				try {
					// Adds 100 ms per endpoint. start_millis is taken later, so the pause does not
					// count toward test time.
					Thread.sleep(100);
				} catch( InterruptedException e ) {
					System.out.println("ERROR: Exception encounteres while sleeping");
					e.printStackTrace();
					System.exit(1);
				}
			}
			
			// Sanity-check that bucket exists and try to make it if it does not
			if( !s3s[0].doesBucketExist(container) ) {
				// Only endpoint 0 checks for the bucket and creates it, so the bucket is created
				// at most once however many endpoints are given.
				if( null == s3s[0].createBucket(container) ) {
					System.out.println("ERROR: Failure to create S3 bucket: " + container);
					System.exit(1);
				}
			}
			
		} else if( type.equalsIgnoreCase("azure") ) {
			// One blob client per endpoint, each built from that endpoint and the shared SAS token
			// from -p; -u is not used.
			for( int i = 0; i < cbcs.length; i++ ) {
				try {
					// The connection string pairs the endpoint URL with the SAS token.
					String conn_string = "BlobEndpoint=" + the_endpoints[i] + ";SharedAccessSignature=" + password;
					CloudStorageAccount csa = CloudStorageAccount.parse(conn_string);
					
					// Prepare blob settings for this endpoint
					BlobRequestOptions a_options = new BlobRequestOptions();
					// No MD5 is computed or stored with uploaded blobs.
					a_options.setStoreBlobContentMD5(false);
					a_options.setConcurrentRequestCount(DEFAULT_PARALLEL_PART_UPLOADS);
					// Blobs up to this many bytes go as one PUT; larger uploads through upload()
					// are sent in blocks.
					if( azure_put_thresh > 0 ) { 
						a_options.setSingleBlobPutThresholdInBytes(azure_put_thresh);
					} else {
						a_options.setSingleBlobPutThresholdInBytes(DEFAULT_SINGLE_PUT_THRESHOLD);
					}
					
					// Get and initialize container and blob handles
					cbcs[i] = csa.createCloudBlobClient();
					// Every request made through this client uses these options unless a call
					// overrides them.
					cbcs[i].setDefaultRequestOptions(a_options);
					
					// Sanity-check that container exists and try to make it if it does not
					if( i == 0 ) {
						// Only endpoint 0 creates the container, so the call runs once.
						cbcs[i].getContainerReference(container).createIfNotExists();
					}
				} catch( Exception e ) {
					System.out.println("ERROR: Azure exception");
					e.printStackTrace();
					System.exit(1);
				}
			}
		}
		
		// Start worker threads
		try {
			// Record start time and init thread coord
			long start_millis = System.currentTimeMillis();
			
			// Preparing WRITE testing infrastructure, including creation of all worker
			// threads, but not starting them.
			CountDownLatch        cdl = new CountDownLatch(threads);
			// The latch count equals the writer count; main waits until every writer has counted
			// down.
			Thread[]              workers = new Thread[threads];
			// Each writer increments only created[its own number]. The monitor sums the whole
			// array while writers run, and main sums it after they finish.
			int[]                 created = new int[threads];
			double[]              tputs = new double[threads];
			for( int i = 0; i < threads; i++ ) {
				String sf = "";
				if( source_files.length > 0 ) {
					// Files are handed out round-robin: with 2 files and 5 threads, threads 0, 2
					// and 4 use the first file and threads 1 and 3 use the second.
					sf = source_files[i % source_files.length];
				}
				created[i] = 0;
				// Clients are also chosen round-robin: with 3 endpoints and 5 threads, threads 0
				// and 3 share endpoint 0.
				workers[i] = new Thread( new WriterThread( type, 
							                               i, 
							                               s3s[i % s3s.length], 
							                               tms[i % tms.length],
							                               cbcs[i % cbcs.length],
							                               googleStorage,
							                               container, 
							                               size, 
							                               multi_part, 
							                               part_size, 
							                               sub_threads,
							                               azure_block_size,
							                               azure_put_thresh,
							                               sf,
							                               objects, 
							                               time_limit, 
							                               start_millis,
							                               cdl,
							                               created,
							                               tputs,
							                               debug));
			}
			
			// Prepare monitor thread for WRITE testing
			ArrayList<Boolean>     stop_mon = new ArrayList<Boolean>();
			// Count of one: the monitor counts down once its loop ends, and main waits on it
			// before reading the samples.
			CountDownLatch         m_cdl = new CountDownLatch(1);
			ArrayList<Double>      telapsed = new ArrayList<Double>();
			ArrayList<Long>        tcreated = new ArrayList<Long>();
			// The stop flag is element 0 of a shared list. The monitor polls it, and main sets it
			// once the writers are done.
			stop_mon.add(false);
			// Given created as its int array and null for the long array, so the monitor sums
			// object counts.
			Thread mon_thread = new Thread( new MonitorThread( stop_mon, m_cdl, created, null, telapsed, tcreated ) );
			// Started before the workers, so its first 10-second interval begins before any
			// upload.
			mon_thread.start();
			
			// Start worker threads
			for( int i = 0; i < threads; i++ ) {
				// All writers are built before any starts, and each starts from the shared
				// start_millis taken before construction.
				workers[i].start();
			}
			
			// Wait for them to finish
			try {
				// Blocks until every writer has counted down. The monitor then notices the flag
				// within about one of its 1-second sleeps.
				cdl.await();
				System.out.println(">>> Worker threads done...");
				stop_mon.set(0, true);
				m_cdl.await();
				System.out.println(">>> Monitor thread done...");
			} catch( InterruptedException e ) {
				System.out.println("ERROR: Exception encountered when waiting...");
				e.printStackTrace();
				System.exit(1);
			}
	
			// Record end time and dump stats
			long end_millis = System.currentTimeMillis();
			// end_millis is taken after the monitor stops, so elapsed includes up to about a
			// second of that shutdown wait.
			double elapsed = (end_millis - start_millis)/1000.0;
			long created_total = 0;
			for( int count : created ) {
				created_total += count;
			}
			// size * created_total is computed as a long. For example, 600 objects of 1048576
			// bytes in 60 s give 600 MiB / 60 s = 10.000 MBytes/s.
			double overall_throughput = ((size * created_total)/1024.0/1024.0)/elapsed;
			System.out.println();
			System.out.println("Overall performance information:");
			System.out.println("   Object size in bytes:              " + String.valueOf(size));
			System.out.println("   Total number of objects created:   " + String.valueOf(created_total));
			System.out.println("   Elapsed test time in seconds:      " + String.format("%.3f", elapsed));
			System.out.println("   PUT performance in MBytes/s:       " + String.format("%.3f", overall_throughput));
			System.out.println();
			System.out.print("PUT performance over time in MBytes/s:  ");
			boolean first_done = false;
			// Each sample covers one complete interval of about 10 seconds. A final partial
			// interval is never recorded, because the monitor only records once at least 10 s have
			// passed.
			for( int j = 0; j < tcreated.size(); j++ ) {
				if( !first_done ) {
					first_done = true;
				} else {
					System.out.print(", ");
				}
				Double celapsed = telapsed.get(j);
				Long ccreated = tcreated.get(j);
				// For example, 50 objects of 1048576 bytes in a 10.0 s sample print 5.000.
				System.out.print(String.format("%.3f", (((size * ccreated)/1024.0/1024.0)/celapsed.doubleValue())) + " ["+String.valueOf(ccreated)+" obj in "+String.valueOf(celapsed)+"s]");
			}
			System.out.println();
			System.out.println();
			if( verbose ) {
				System.out.println("Objects per thread:");
				for( int thread = 0; thread < threads; thread++ ) {
					System.out.println("   Thread " + String.valueOf(thread) + " : " + String.valueOf(created[thread]) + " created [" + String.format("%.3f", tputs[thread]) + " MBytes/s]");
				}
			}
			if( restore ) {
				// Keeps the -D or clock seed, because seed is replaced with M_SEED for "mixed"
				// tests and must be restored for later "random" tests.
				long chosen_seed = seed;
				for( int si = 0; si < read_tests.length; si++ ) {
					// Starting next restore test
					String read_strategy = read_strategies[si].toLowerCase();
					// The strategy was lower-cased above, so the equals checks below match any
					// case given on the command line.
					int range_size = range_sizes[si];
					
					System.out.println();
					System.out.println("Starting restore test with:");
					System.out.print("   Read Strategy:  " + read_strategy);
					// "mixed" always uses M_SEED; "sequential" also gets the chosen seed but never
					// shuffles with it.
					if( read_strategy.equals("mixed") ) {
						seed = M_SEED;
					} else {
						seed = chosen_seed;
					}
					if( read_strategy.equals("mixed") || read_strategy.equals("random") ) {
						System.out.print(" [seed=" + String.valueOf(seed) + "]");
					}
					System.out.println();
					System.out.println("   Range Size:     " + String.valueOf(range_size));
					System.out.println("   Thread Count:   " + String.valueOf(threads));
					System.out.println();
					
					// Prepare read order arrays, which characterize the sequencing of
					// range-reads and object reads per thread
					
					// Init range read order
					int[] range_read_order = new int[size/range_size];
					// Starts in identity order, one slot per range. The count is exact because the
					// range size divides size, for example 1048576/262144 = 4.
					for( int pos = 0; pos < range_read_order.length; pos++ ) {
						range_read_order[pos] = pos;
					}
					
					// Update range read order if needed
					if( read_strategy.equals("mixed") || read_strategy.equals("random") ) {
						// Do one-time random sort of our read order
						// Deterministic seed if mixed. Else, a seed picked for the run
						if( read_strategy.equals("mixed") ) {
							// Repeats the seed choice made above, so the shuffle below uses the
							// same seed that was printed.
							seed = M_SEED;
						}
						// Fisher-Yates shuffle: each position from the end is swapped with a
						// random index in [0, pos]. For example, [0,1,2,3] might become [2,0,3,1].
						// One order is shared by every thread and object in this test.
						Random rnd = new Random(seed);
						int r;
						for( int pos = range_read_order.length-1; pos > 0; pos-- ) {
							r = rnd.nextInt(pos+1);
							int tmp = range_read_order[r];
							range_read_order[r] = range_read_order[pos];
							range_read_order[pos] = tmp;
						}
					}
					if( verbose ) {
						System.out.print("Using range read order: [ ");
						for( int pos = 0; pos < range_read_order.length; pos++ ) {
							System.out.print(String.valueOf(range_read_order[pos]) + " ");
						}
						System.out.println("]");
					}
					
					// Preparing restore testing infrastructure, including creation of all worker
					// threads, but not starting them.
					long rstart_millis = System.currentTimeMillis();
					// Timing for the restore limit and throughput starts here, after the write
					// phase and the read-order setup.
					CountDownLatch        rcdl = new CountDownLatch(threads);
					Thread[]              rworkers = new Thread[threads];
					// Counts bytes per thread as longs, because range reads can pass the int range
					// long before object counts do.
					long[]                read = new long[threads];
					double[]              rtputs = new double[threads];
					for( int thread = 0; thread < threads; thread++ ) {
						// Init local object read order
						int[] obj_read_order = new int[created[thread]];
						// Covers object indices 0 to created[thread]-1, so each reader only names
						// objects its matching writer finished.
						for( int k = 0; k < obj_read_order.length; k++ ) {
							obj_read_order[k] = k;
						}						
						if( read_strategy.equals("mixed") || read_strategy.equals("random") ) {
							// Randomly sort our local read order
							// Deterministic seed if mixed. Else, a seed picked for the run
							if( read_strategy.equals("mixed") ) {
								seed = M_SEED;
							}
							// Each thread builds a new Random with the same seed, so threads with
							// equal created counts get identical object orders.
							Random rnd = new Random(seed);
							int r;
							for( int k = obj_read_order.length-1; k > 0; k-- ) {
								r = rnd.nextInt(k+1);
								int tmp = obj_read_order[r];
								obj_read_order[r] = obj_read_order[k];
								obj_read_order[k] = tmp;
							}
						}
						// Reset before the thread starts; the reader adds to this slot after each
						// whole object.
						read[thread] = 0;
						// The reader gets start_millis (the write start) to rebuild the writers'
						// object names, and rstart_millis for its own time limit and throughput.
						rworkers[thread] = new Thread( new ReaderThread( type,
			                                                             thread, 
					                                                     s3s[thread % s3s.length],
										                                 cbcs[thread % cbcs.length],
										                                 googleStorage,
					                                                     container, 
					                                                     size,
					                                                     range_size,
					                                                     created[thread], 
					                                                     read_time_limit, 
					                                                     start_millis,
					                                                     rstart_millis,
					                                                     obj_read_order,
					                                                     range_read_order,
					                                                     rcdl,
					                                                     read,
					                                                     rtputs));
					}
					
					
					// Prepare monitor thread for the restore testing
					ArrayList<Boolean>     rstop_mon = new ArrayList<Boolean>();
					// A fresh flag, latch and sample lists for each read test, so samples from
					// earlier tests do not mix in.
					CountDownLatch         rm_cdl = new CountDownLatch(1);
					ArrayList<Double>      rtelapsed = new ArrayList<Double>();
					ArrayList<Long>        rtread = new ArrayList<Long>();
					rstop_mon.add(false);
					// Given null for the int array and read as the long array, so the monitor
					// samples bytes instead of objects.
					Thread rmon_thread = new Thread( new MonitorThread( rstop_mon, rm_cdl, null, read, rtelapsed, rtread ) );
					rmon_thread.start();
					
					// Start worker threads
					for( int thread = 0; thread < threads; thread++ ) {
						rworkers[thread].start();
					}
					
					// Wait for them to finish
					try {
						// Same shutdown order as the write phase: wait for the readers, raise the
						// flag, then wait for the monitor.
						rcdl.await();
						System.out.println(">>> Worker threads done...");
						rstop_mon.set(0, true);
						rm_cdl.await();
						System.out.println(">>> Monitor thread done...");
					} catch( InterruptedException e ) {
						System.out.println("ERROR: Exception encountered when waiting...");
						e.printStackTrace();
						System.exit(1);
					}
					
					// Record restore end time and dump stats
					long rend_millis = System.currentTimeMillis();
					// Like the write phase, this includes up to about one second of monitor
					// shutdown.
					double relapsed = (rend_millis - rstart_millis)/1000.0;
					long read_total = 0;
					for( long thread_read : read ) {
						read_total += thread_read;
					}
					// For example, 1073741824 bytes read in 8 s give 1024 MiB / 8 s = 128.000
					// MBytes/s.
					double roverall_throughput = (read_total/1024.0/1024.0)/relapsed;
					System.out.println();
					System.out.println("Overall performance information:");
					System.out.println("   Range size in bytes:               " + String.valueOf(range_size));
					System.out.println("   Total number of bytes read:        " + String.valueOf(read_total));
					System.out.println("   Elapsed test time in seconds:      " + String.format("%.3f", relapsed));
					System.out.println("   GET performance in MBytes/s:       " + String.format("%.3f", roverall_throughput));
					System.out.println();
					System.out.print("GET performance over time in MBytes/s:  ");
					first_done = false;
					for( int j = 0; j < rtread.size(); j++ ) {
						if( !first_done ) {
							first_done = true;
						} else {
							System.out.print(", ");
						}
						Double celapsed = rtelapsed.get(j);
						Long cread = rtread.get(j);
						// For example, a sample of 52428800 bytes in 10.0 s prints 5.000.
						System.out.print(String.format("%.3f", (cread/1024.0/1024.0)/celapsed.doubleValue()) + " ["+String.valueOf(cread)+" bytes in "+String.valueOf(celapsed)+"s]");
					}
					System.out.println();
					System.out.println();
					if( verbose ) {
						System.out.println("Bytes per thread:");
						for( int thread = 0; thread < threads; thread++ ) {
							System.out.println("   Thread " + String.valueOf(thread) + " : " + String.valueOf(read[thread]) + " bytes [" + String.format("%.3f", rtputs[thread]) + " MBytes/s]");
						}
					}
					
				} // End foreach restore test
			} // End restore
			
			// Force exit
			System.exit(0);
			
		} catch( Exception e ) {
			// Any exception that reaches this point during the tests prints its trace and exits
			// with status 1.
			e.printStackTrace();
			System.exit(1);
		}
	}
	
	/**
	 * Gets the root logger through SLF4J and casts it to the logback class to set its level. This
	 * depends on logback being the SLF4J binding at run time.
	 */
	private static void disableLogging(){
		// "ROOT" names the root logger, so the OFF level applies to every logger that has no level
		// of its own.
		Logger root = (Logger) LoggerFactory.getLogger("ROOT");
		root.setLevel(Level.OFF); 
	}
	
	/**
	 * Prints the usage text and exits with status 1, even when -h was asked for on purpose.
	 */
	private static void printHelp() {
		// The default block size, the single-PUT threshold and M_SEED are joined in from the
		// constants, so the text always shows the values in use.
		String help = "Usage:                                                              \n" + 
				      "                                                                    \n" + 
				      "    SPObjBench  -h                                                  \n" + 
				      "                -c type                                             \n" + 
				      "                -e endpoints                                        \n" + 
				      "                -u provider_user                                    \n" + 
				      "                -p provider_pass                                    \n" +
				      "                -g google_key_file                                  \n" +
				      "                -b container                                        \n" + 
				      "                -s size                                             \n" + 
				      "                -r threads                                          \n" + 
				      "                -o objects_per_thread                               \n" + 
				      "                -t time_limit                                       \n" + 
				      "                                                                    \n" +
				      "       read test parameters:                                        \n" +
				      "                                                                    \n" +
				      "                -R read_tests                                       \n" + 
				      "                -T read_time_limit                                  \n" +
				      "                -D seed                                             \n" +
				      "                                                                    \n" +
				      "       other parameters:                                            \n" +
				      "                                                                    \n" +
				      "                -Q                                                  \n" +
				      "                                                                    \n" +
				      "          multi-part upload parameters:                             \n" +
				      "                                                                    \n" +
				      "                -K part_size:threads                                \n" +
				      "                -S source_files                                     \n" +
				      "                                                                    \n" +
				      "          Azure-specific tuning parameters:                         \n" +
				      "                                                                    \n" +
				      "                -P azure_block_size (Azure)                         \n" +
				      "               -PT azure_put_thresh (Azure)                         \n" +
				      "                                                                    \n" +
				      "                                                                    \n" +
				      "    where:                                                          \n" + 
				      "           -h prints a help message and exits                       \n" + 
				      "           -c type specifies the cloud type. Valid values are:      \n" +
				      "                's3', 'google',                                     \n" + 
				      "                'azure', 'minio'                                    \n" +
				      "           -e endpoints specifies a comma-delimited list of         \n" +
				      "              cloud endpoint URLs to write data to                  \n" + 
				      "           -u provider_user specifies the username. In the case of  \n" +
				      "              Azure, this can be ommitted.                          \n" +
				      "           -p provider_pass specifies the password. In the case of  \n" +
				      "              Azure, this should be a Storage Account SAS token     \n" +
				      "              surrounded by double-quotes.                          \n" +
				      "           -g google_key_file specifies the path to a file that     \n" +
				      "              contains the needed credentials for Google Cloud.     \n" +
				      "              This parameter is only needed when using GCS.         \n" +
				      "           -b container specifies a cloud container to use          \n" +  
				      "           -s size specifies the object size in bytes               \n" +
				      "           -r threads specifies the thread count                    \n" + 
				      "           -o objects specifies how many objects to write           \n" +
				      "           -t time_limit specifies a time limit in seconds          \n" +
				      "           -R read_tests specifies a comma-delimited list of        \n" +
				      "              'read test' tuples to run. Each read test tuple       \n" +
				      "              is composed of two elements, separated by ':'         \n" +
				      "              colon characters:                                     \n" +
				      "                 read_strategy - sequential, mixed, or random       \n" +
				      "                 range_size    - byte size for range-reads          \n" +
				      "              Each tuple will drive a separate read test by         \n" +
				      "              the restore threads. In regards to strategy,          \n" +
				      "              'mixed' uses a random mix with seed=" + String.valueOf(M_SEED) + ", while        \n" +
				      "              choosing 'random' will result in a different          \n" +
				      "              ordering per run unless the -D parameter is used      \n" +
				      "              to pick a seed. This ordering is in regards to        \n" +
				      "              both the ordering of the objects being restored       \n" +
				      "              and the ranges within each object.                    \n" +
				      "              'range_size' specifies the range-read size used       \n" +
				      "              in bytes, per restore thread. Each restore            \n" +
				      "              thread will do as many range-reads of this size       \n" +
				      "              necessary per object. This parameter must be          \n" +
				      "              less than 'size' and must also evenly divide          \n" +
				      "              'size'.                                               \n" +
				      "           -T read_time_limit specifies a time limit in             \n" +
				      "              seconds for the read test                             \n" +
				      "           -D seed specifies the seed to use with the -Y param      \n" +
				      "              in the case of the 'random' strategy                  \n" +
				      "                                                                    \n" +
				      "       other parameters:                                            \n" +
				      "                                                                    \n" +
				      "           -Q specifies to print quiet output                       \n" +
				      "                                                                    \n" +
				      "        multi-part upload parameters:                               \n" + 
				      "                                                                    \n" +
				      "           -K part_size:threads specifies that we will do           \n" +
				      "              multi-part uploads of (-s) 'size' objects such        \n" +
				      "              that the object is uploaded in parts of               \n" +
				      "              'part_size' size (bytes). Also specified is the       \n" +
				      "              number of threads to use for the upload. Note         \n" +
				      "              that the implementation will differ based on          \n" +
				      "              which API is used. Each of the threads specified      \n" + 
				      "              with -r will have at their disposal sub-threads       \n" +
				      "              for the purposes of upload. Note that this            \n" + 
				      "              setting will only work for S3 and azure cloud         \n" +
				      "              types. Note that part_size must equally divide        \n" +
				      "              size. Also note that this is only used for non-source \n" +
				      "              file uploads. If using the '-S source_files' parameter\n" +
				      "              then this parameter is ignored.                       \n" +
				      "                    **** NOTE VALID FOR AZURE ****                  \n" +
				      "                                                                    \n" +
				      "           -S source_files specifies a comma-delimited list of      \n" +
				      "              files to use as objects for writing (upload)          \n" +
				      "              rather than memory buffers. The size of these         \n" +
				      "              files must match (-s) 'size'. The tool will           \n" +
				      "              round-robin these files to threads for upload         \n" +
				      "              as a part of multi-part upload tests only. This mode  \n" +
				      "              is the only currently available multi-part upload path\n" +
				      "              for Azure!                                            \n" +
				      "                                                                    \n" +
				      "        Azure-specific tuning parameters:                           \n" +
				      "                                                                    \n" +
				      "           -P azure_block_size specifies an Azure-specific block    \n" +
				      "              value to use for ingest transfers of Azure objects.   \n" +
				      "              The default is "+String.valueOf(DEFAULT_AZURE_BLOCK_SIZE)+" (1 MB).                        \n" +
				      "          -PT azure_put_thresh specifies an Azure-specific PUT      \n" +
				      "              threshold, in bytes. This determines the largest      \n" +
				      "              amount of data that is stored with a single PUT       \n" +
				      "              operation to Azure object storage. The default is     \n" +
				      "              "+String.valueOf(DEFAULT_SINGLE_PUT_THRESHOLD)+" (62500 KB).                                  \n" +
				      "                                                                    \n" + 
				      " Recommendations:                                                   \n" +
				      "    - Consider increasing Java heap size using the -Xmx parameter   \n" +
				      "      if JVM out-of-memory conditions occur                         \n" +
				      "                                                                    \n" + 
				      " Dependencies:                                                      \n" +
				      "    - Java 1.8+ JVM                                                 \n" + 
				      "    - Amazon AWS S3 API                                             \n" + 
				      "    - Microsoft Azure API                                           \n" + 
				      "    - Google Cloud Storage API                                      \n";
		// The text ends with a newline, so println adds one blank line after it.
		System.out.println(help);
		System.exit(1);
	}
	
	// Monitor Thread --------------------------------------------

	// Samples the per-thread counters every 10 seconds until signalled to stop
	private static class MonitorThread implements Runnable {
		/**
		 * Element 0 is the stop flag, set by main and polled once per loop pass.
		 */
		private ArrayList<Boolean>  mon_stop;
		private CountDownLatch      m_cdl;
		private int[]               elements_int;
		private long[]              elements_long;
		private ArrayList<Double>   telapsed;
		private ArrayList<Long>     telements;
		
		public MonitorThread( ArrayList<Boolean> mon_stop, 
				              CountDownLatch m_cdl,
				              int[] elements_int,
				              long[] elements_long,
				              ArrayList<Double> telapsed,
				              ArrayList<Long> telements ) {
			this.mon_stop = mon_stop;
			this.m_cdl = m_cdl;
			this.elements_int = elements_int;
			this.elements_long = elements_long;
			this.telapsed = telapsed;
			this.telements = telements;
		}

		/**
		 * Exactly one of elements_int and elements_long is non-null. Each sample records the real
		 * interval length and the growth since the last sample. For example, totals of 120 at 10.0
		 * s and 250 at 20.0 s add (10.0, 120) and then (10.0, 130).
		 */
		public void run() {
			long last = System.currentTimeMillis();
			long last_elements = 0;
			long total_elements;
			long current;
			// The flag is checked once per 1-second sleep, so stopping can lag by about a second.
			while( !mon_stop.get(0) ) {
				current = System.currentTimeMillis();
				// The check runs after whole-second sleeps, so intervals can come out slightly
				// above 10 s, for example 10.003.
				if( (current - last)/1000.0 >= 10.0 ) {
					// Sum the per-thread counts; these are integer counts of objects
					// OR long bytes depending on the test
					total_elements = 0;
					// Sums the array given for this phase: object counts for writes, bytes for
					// reads.
					if( elements_int != null ) {
						for( int i : elements_int ) {
							total_elements += i;
						}
					} else if( elements_long != null ) {
						for( long l : elements_long ) {
							total_elements += l;
						}
					}					
					// Stores the measured interval, not a nominal 10 s, so main's per-interval
					// rates use the real duration.
					telapsed.add((current-last)/1000.0);
					telements.add(total_elements-last_elements);
					last_elements = total_elements;
					last = current;
				}
				try {
					Thread.sleep(1000);
				} catch( InterruptedException e ) {
					System.out.println("ERROR: Exception encountered when sleeping...");
					e.printStackTrace();
					System.exit(1);
				}
			}
			// The latch count is 1, so await returns at once after countDown.
			m_cdl.countDown();
			try {
				m_cdl.await();
			} catch( InterruptedException e ) {
				System.out.println("ERROR: Exception encountered when waiting...");
				e.printStackTrace();
				System.exit(1);
			}
		}

	}

	// Limited File Channel class for Google usage ---------------

	private static class LimitedFileChannel extends FileChannel {
		/**
		 * All positioning, mapping and locking go straight to this wrapped channel.
		 */
		private final FileChannel chan;
		/**
		 * The byte count at which reads report end of stream; size() also returns this value.
		 */
		private final long maxSize;

		/**
		 * Presents a read-only FileChannel that ends at maxSize. Writing, transfer, truncation,
		 * tryLock and scattering reads throw UnsupportedOperationException.
		 */
		public LimitedFileChannel(FileChannel realChannel, long maxSize) {
			this.chan = realChannel;
			this.maxSize = maxSize;
		}

		@Override
		public void force(boolean metaData) throws IOException {
			chan.force(metaData);
		}

		public FileLock lock(long position, long size, boolean shared) throws IOException {
			return chan.lock(position, size, shared);
		}

		public MappedByteBuffer map(MapMode mode, long position, long size) throws IOException {
			return chan.map(mode, position, size);
		}

		public long position() throws IOException {
			return chan.position();
		}

		public FileChannel position(long newPosition) throws IOException {
			return chan.position(newPosition);
		}

		/**
		 * Returns -1 once the wrapped channel's position reaches maxSize. Otherwise it lowers
		 * dst's limit for one read so bytes past maxSize are never read. For example, with maxSize
		 * 5 MiB, position 4.5 MiB and 2 MiB free, the limit is set to 512 KiB.
		 */
		public int read(ByteBuffer dst) throws IOException {
			if( chan.position() >= maxSize) {
				return -1;
			}

			// The caller's limit is saved so it can be put back once the capped read returns.
			int originalLimit = dst.limit();
			// The new limit equals the bytes left, counted from index 0. In the Google upload loop
			// the buffer is cleared to position 0 before each read, so this caps the read as
			// intended.
			if( (maxSize-chan.position()) < dst.remaining()) {
				dst.limit((int)(maxSize-chan.position()));
			}
			int amount = chan.read(dst);
			// Putting the caller's limit back leaves only the byte count and position changed by
			// this call.
			dst.limit(originalLimit);

			return amount;
		}

		/**
		 * Moves the wrapped channel to the given offset and reads through the capped path, so the
		 * channel's position changes.
		 */
		public int read(ByteBuffer dst, long position) throws IOException {
			chan.position(position);
			return read(dst);
		}

		public long read(ByteBuffer[] dsts, int offset, int length) throws IOException {
			throw new UnsupportedOperationException("read(ByteBuffer[], int, int) not implemented");
		}

		/**
		 * Reports the capped length, not the file's real length.
		 */
		public long size() throws IOException {
			return maxSize;
		}

		/**
		 * Transfers, truncation, tryLock, scattering reads and all writes throw
		 * UnsupportedOperationException.
		 */
		public long transferFrom(ReadableByteChannel src, long position, long count) throws IOException {
			throw new UnsupportedOperationException("transferFrom not implemented");
		}

		public long transferTo(long position, long count, WritableByteChannel target) throws IOException {
			throw new UnsupportedOperationException("transferTo not implemented");
		}

		public FileChannel truncate(long size) throws IOException {
			throw new UnsupportedOperationException("truncate not implemented");
		}

		public FileLock tryLock(long position, long size, boolean shared) throws IOException {
			throw new UnsupportedOperationException("tryLock not implemented");
		}


		public int write(ByteBuffer src) throws IOException {
			throw new UnsupportedOperationException("write not implemented");
		}

		public int write(ByteBuffer src, long position) throws IOException {
			throw new UnsupportedOperationException("write not implemented");
		}

		public long write(ByteBuffer[] srcs, int offset, int length) throws IOException {
			throw new UnsupportedOperationException("write not implemented");
		}

		/**
		 * Closing this channel also closes the wrapped file channel.
		 */
		protected void implCloseChannel() throws IOException {
			chan.close();
		}

	}

	// Writer Thread ---------------------------------------------

	// Modes:
	//   1) single PUT of a memory buffer (multi_part not set, no source file)
	//   2) multi-part upload of memory buffers using sub-threads (multi_part set)
	//   3) whole-file upload of source_file (source_file non-empty)
	private static class WriterThread implements Runnable {
		/**
		 * The fields hold the settings passed in by main. s3, tm, cbc and googleStorage may be
		 * null; only the ones for the chosen type are used.
		 */
		private String type;
		private int num;
		private AmazonS3 s3;
		private TransferManager tm;
		private CloudBlobClient cbc;
		private Storage googleStorage;
		private String container;
		private int size;
		private boolean multi_part;
		private long part_size;
		private int sub_threads;
		private int azure_block_size;
		private int azure_put_thresh;
		/**
		 * In the multi-part branch with no file, S3/minio writers split each object into part_size
		 * parts across sub_threads threads.
		 */
		private String source_file; // if this is len 0, then not used
		private long objects;
		private long time_limit;
		private long start_millis;
		/**
		 * The latch is shared by all writers, and main waits on it.
		 */
		private CountDownLatch  cdl;
		/**
		 * created and tputs are shared across writers, and this thread writes only index num in
		 * each.
		 */
		private int[] created;
		private double[] tputs;
		private boolean debug;
		
		public WriterThread( String type, 
				             int num, 
				             AmazonS3 s3, 
				             TransferManager tm,
				             CloudBlobClient cbc,
				             Storage googleStorage,
				             String container, 
				             int size, 
				             boolean multi_part, 
				             long part_size, 
				             int sub_threads,
				             int azure_block_size,
				             int azure_put_thresh,
				             String source_file,
				             long objects, 
				             long time_limit, 
				             long start_millis,
				             CountDownLatch cdl,
				             int[] created,
				             double[] tputs,
				             boolean debug ) {
			this.type = type;
			this.num = num;
			this.s3 = s3;
			this.tm = tm;
			this.cbc = cbc;
			this.googleStorage = googleStorage;
			this.container = container;
			this.size = size;
			this.multi_part = multi_part;
			this.part_size = part_size;
			this.sub_threads = sub_threads;
			this.azure_block_size = azure_block_size;
			this.azure_put_thresh = azure_put_thresh;
			this.source_file = source_file;
			this.objects = objects;
			this.time_limit = time_limit;
			this.start_millis = start_millis;
			this.cdl = cdl;
			this.created = created;
			this.tputs = tputs;
			this.debug = debug;
		}
		
		/**
		 * Uploads objects one after another until the object or time limit is reached. The branch
		 * taken depends on type, multi_part and source_file. created[num] is incremented only
		 * after an upload returns, and any exception ends the process.
		 */
		public void run() {

			InitiateMultipartUploadRequest iReq = null;
			InitiateMultipartUploadResult iRes = null;
			
			CloudBlobContainer a_cont = null;
			CloudBlockBlob a_blob = null;
			
			BlobInfo blobInfo = null;
			Blob google_blob = null;
						
			// Updated after each object, so the throughput below uses this thread's last
			// completion time.
			long current = System.currentTimeMillis();
			boolean keep_going = true;
			String obj_name;
			// Built from the shared start time, so every writer uses the same name prefix and
			// readers can rebuild it from write_start_millis.
			Timestamp timestamp = new Timestamp(start_millis);
			for( long i = 0; keep_going; i++ ) {
				try {
					// Object names consist of the start timestamp, the thread number (num)
					// and the object number (i)
					obj_name = "testobject_" + sdf.get().format(timestamp) + "_" + String.valueOf(num) + "_" + String.valueOf(i);

					// minio takes the same S3 code paths, through the same AmazonS3 client type.
					if( type.equalsIgnoreCase("s3") || type.equalsIgnoreCase("minio") ) {
						// source_file is "" when no -S was given, because main passes "" in that
						// case.
						if( !multi_part && source_file == "" ) {
							// The content length is given up front, so the SDK knows the full
							// length before the stream is read.
							ObjectMetadata metaData = new ObjectMetadata();
							metaData.setContentLength(size);
							// A new zero-filled array of size bytes is allocated per object, so
							// heap use grows with size times the writer count.
							s3.putObject(container, obj_name, new ByteArrayInputStream(new byte[size]), metaData);
						} else {
							if( source_file == "" ) {
								// Initiate multi-part upload
								iReq = new InitiateMultipartUploadRequest(container, obj_name);
								// The returned upload id ties together every part upload and the
								// final completion call.
								iRes = s3.initiateMultipartUpload(iReq);
								
								// Prepare and run sub-threads
								CountDownLatch stcdl = new CountDownLatch(sub_threads);
								// One thread per sub-thread slot; parts are split among them
								// round-robin by part index.
								Thread[]       sub_workers = new Thread[sub_threads];
								
								// Exact because the part size divides size; for example, 100000000
								// / 25000000 = 4 parts.
								long total_parts = size/part_size;
								String upload_id = iRes.getUploadId();
								ArrayList<PartETag> partETags = new ArrayList<PartETag>();

		        				// Filled with nulls first so sub-threads can set() index p-1
		        				// directly; set needs the index to already exist.
		        				for( int t = 0; t < total_parts; t++ ) {
		        					partETags.add(null);
		        				}
		        				if( debug ) {
									System.out.println("DEBUG: Object name: " + obj_name);
									System.out.println("DEBUG: Total parts: " + String.valueOf(total_parts));
									System.out.println("DEBUG: partETags arraylist size: " + String.valueOf(partETags.size()));
								}
								
								// Every sub-thread gets the same upload id and ETag list, and each
								// writes only the slots of its own parts.
								for( int j = 0; j < sub_threads; j++ ) {
									sub_workers[j] = new Thread( new WriterSubThread(num, 
											                                         j,
											                                         sub_threads,
											                                         type,
											                                         s3, 
											                                         container,
											                                         obj_name,
											                                         size,
											                                         total_parts,
											                                         part_size,
											                                         upload_id,
											                                         partETags,
											                                         stcdl,
											                                         debug));
								}
								
								// All sub-threads are built before any starts, so they work on
								// this object's parts at the same time.
								for( int j = 0; j < sub_threads; j++ ) {
									sub_workers[j].start();
								}
								
								try {
									// Completion needs every part's ETag, so it waits until all
									// sub-threads have counted down.
									stcdl.await();
								} catch( InterruptedException e ) {
									System.out.println("ERROR: Exception encountered when waiting...");
									e.printStackTrace();
									System.exit(1);
								}
		
		        				// Complete the upload
		        				CompleteMultipartUploadRequest cReq = new CompleteMultipartUploadRequest(container, obj_name, upload_id, partETags);
		        				// partETags is in part-number order, because each ETag was stored
		        				// at its part number minus one.
		        				s3.completeMultipartUpload(cReq);
							} else {
								if( debug ) System.out.println("DEBUG: Thread " + String.valueOf(num) + " performing TM upload of file " + source_file);
								
								// UPLOAD FROM A FILE!
								// NOTE: Transfer Manager takes over multi-part upload duties if file size
								//       is greater than the specified part size.
							    Upload tm_upload = tm.upload(container, obj_name, new File(source_file));
							    
							    // Wait for the transfer to complete
							    try {
							    	// Blocks until the TransferManager's pool finishes the file. A
							    	// failure here exits with status 2 instead of 1.
							    	tm_upload.waitForCompletion();
							    } catch( AmazonClientException | InterruptedException e1 ) {
							    	System.out.println("ERROR: Exception encountered waiting for S3 TransferManager upload.");
									e1.printStackTrace();
									System.exit(2);
							    }
							}
						}
					} else if( type.equalsIgnoreCase("azure") ) {
						// Azure's own block-splitting upload of a zero-filled buffer. Block size
						// is -P or the 1 MiB default, and the client's put threshold decides
						// whether it goes in one request.
						if( !multi_part && source_file == "" ) {
							a_cont = cbc.getContainerReference(container);
							a_blob = a_cont.getBlockBlobReference(obj_name);
							int block_size = DEFAULT_AZURE_BLOCK_SIZE;
							if( azure_block_size > 0 ) {
								block_size = azure_block_size;
							}
							// Sets the size of each block this blob reference uses when a stream
							// upload is split into blocks.
							a_blob.setStreamWriteSizeInBytes(block_size);
							// The length is given explicitly, so the client uploads exactly size
							// bytes from the stream.
							a_blob.upload(new ByteArrayInputStream(new byte[size]), size);
						} else if( source_file != "" ) {
							// Upload the file as a single block blob, block by block
							InputStream stream = null;
							// Set once a block is staged, so the catch below only cleans up a blob
							// that may hold uncommitted blocks. The multi-part branch with no file
							// never reaches Azure, because validation rejects it, so this block
							// and the one above are the only Azure paths.
							boolean wroteBlock = false;
							try {					
								a_cont = cbc.getContainerReference(container);
								a_blob = a_cont.getBlockBlobReference(obj_name);
								
								// Set up a resetable file input stream
								stream = new LimitedResetableFileInputStream(new FileInputStream(source_file), size);
								
								// Also setup a few variables for information about blocks
								int blockNum = 0;
								String blockId = null;
								String blockIdEncoded = null;
								
								ArrayList<BlockEntry> blockList = new ArrayList<BlockEntry>();
								
								// The same -P or default block size as the single-stream path.
								int blockSize = DEFAULT_AZURE_BLOCK_SIZE;
								if( azure_block_size > 0 ) {
									blockSize = azure_block_size;
								}
								
								if( debug ) {
									System.out.println("DEBUG: Thread " + String.valueOf(num) + " performing Azure manual upload of a file " + source_file + " with block/part size " + String.valueOf(blockSize));
								}
								
								// Upload each block
								while( stream.available() > blockSize ) {
									// Full blocks are sent while more than one block remains. For
									// example, 2.5 MiB with 1 MiB blocks sends blocks 00000 and
									// 00001 here, then 00002 with 0.5 MiB below. Exactly 2 MiB
									// sends one block here and a final 1 MiB block.
									if( debug ) System.out.println("DEBUG: Thread " + num + " uploading block " + String.valueOf(blockNum) + " for object " + obj_name);
									
									// Zero-padding keeps every block id the same length before
									// encoding, because the service requires block ids within a
									// blob to be of equal length.
									blockId = String.format("%05d", blockNum);
									blockIdEncoded = Base64.encode(blockId.getBytes());
	
									// Reads blockSize bytes from the stream for this block, so the
									// stream advances block by block.
									a_blob.uploadBlock(blockIdEncoded, stream, blockSize);
									blockList.add(new BlockEntry(blockIdEncoded));
	
									blockNum++;
									wroteBlock = true;
								}
								
								// Upload final block
								if( debug ) System.out.println("DEBUG: Thread " + num + " uploading block " + String.valueOf(blockNum) + " for object " + obj_name);
								// The final block is always sent. It carries whatever remains,
								// which is the whole file when it is no bigger than one block.
								blockId = String.format("%05d", blockNum);
								blockIdEncoded = Base64.encode(blockId.getBytes());
								// Uses available() as the length, so the last block takes every
								// byte that is left.
								a_blob.uploadBlock(blockIdEncoded, stream, stream.available());
								// The list keeps upload order, so the commit puts the blocks
								// together in the same order.
								blockList.add(new BlockEntry(blockIdEncoded));
								
								// And commit the blob
								a_blob.commitBlockList(blockList);
							} catch( Exception e ) {
								// Once any block has been staged, the blob is overwritten with an
								// empty upload and then deleted. The exception is then passed on,
								// so the object is not counted and the write test ends in an error.
								if( wroteBlock ) {
									// Replaces the blob with an empty upload, then deletes it.
									a_blob.upload(new ByteArrayInputStream(new byte[0]), 0);
									a_blob.deleteIfExists();
								}
								// Rethrown so the outer catch prints the error and exits, and the
								// object is never counted.
								throw e;
							} finally {
								// Runs on success and on failure, so the file stream is closed in
								// both cases.
								if( stream != null ) {
									try {
										stream.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}			
						}
					} else if( type.equalsIgnoreCase("google") ) {
						// Multi part upload with memory buffers currently
						// not supported for Google
						if( !multi_part && source_file == "" ) {
							// Writes a zero-filled heap buffer of size bytes through a resumable
							// write channel.
							try {
								blobInfo = BlobInfo.newBuilder(BlobId.of(container, obj_name)).build();
								// Closing the channel in try-with-resources finishes the upload;
								// the object is only complete after close.
								try (WriteChannel writer = googleStorage.writer(blobInfo)) {
									writer.write(ByteBuffer.allocate(size));
								}
							} catch( Exception e ) {
								System.out.println("ERROR: Exception encountered PUTing an object to Google...");
								e.printStackTrace();
								System.exit(1);
							}
						} else if( source_file == "" ) {
							// Reached only when the validation above let a Google multi-part run
							// through, for example with a positive part size.
							System.out.println("ERROR: Multi-part upload with memory buffers not implemented with Google...");
							System.exit(1);
						} else {
							// Whole-file upload: the object is created first, then its content is
							// streamed from the file through a writer in buffer-sized chunks.
							if( debug ) System.out.println("DEBUG: Thread " + String.valueOf(num) + " performing Google whole file upload of file " + source_file);
							
							// Upload a file
							try {
								blobInfo = BlobInfo.newBuilder(BlobId.of(container, obj_name)).build();
								// Creates the object with no content; the writer below then
								// uploads the file's bytes to it.
								google_blob = googleStorage.create(blobInfo);
								RandomAccessFile f = new RandomAccessFile(source_file, "r");
								FileChannel chan = f.getChannel();

								// Limit the channel to the file's length
								long fileLength = f.length();
								// Capped at the file's current length, so the loop below ends at
								// that length.
								LimitedFileChannel fc = new LimitedFileChannel(chan, fileLength);
								
								// Init a streamer buffer
								int bufferSize = GOOGLE_BUFFER_SIZE; // 2 MB is default
								// For example, a 500000-byte file gets a 500000-byte buffer and
								// chunk size instead of 2 MiB.
								if( fileLength < GOOGLE_BUFFER_SIZE ) {
									bufferSize = (int)fileLength;
								}
								ByteBuffer streamBuffer = ByteBuffer.allocate(bufferSize);
								
								// Create a writer to stream chunks of the buffer to Google
								try (WriteChannel writer = google_blob.writer()) {
									// The chunk size matches the buffer, so each full buffer is
									// handed over as one chunk.
									writer.setChunkSize(bufferSize);
									
									// Loop through our file stream and buffer, pushing to Google
									while( fc.read(streamBuffer) != -1 ) {
										// flip sets the limit to the bytes just read and rewinds,
										// so the writer sends exactly those bytes.
										streamBuffer.flip();
										int bytesInBuffer = streamBuffer.limit();
										int bytesWritten = 0;
										// A write may take fewer bytes than are left, so it is
										// retried until the whole buffer is sent.
										while( bytesWritten < bytesInBuffer ) {
											bytesWritten += writer.write(streamBuffer);
										}
										streamBuffer.clear();
									}
								}
								// The file is closed only after the writer's close, so the upload
								// is finished before the file handle is released.
								f.close();
							} catch( Exception e ) {
								System.out.println("ERROR: Exception encountered uploading file to Google...");
								e.printStackTrace();
								System.exit(1);
							}
						}
					}
					
					// Increment created array
					created[num]++;
					
					// Check if we need to continue
					current = System.currentTimeMillis();
					// objects is always > 0 after validation, so one of the first two branches
					// applies. The time limit is checked only after an object finishes, so a
					// thread can run past the limit by one upload. For example, with 100 objects
					// and 60 s it stops after object 100 or after the first object to finish at 60
					// s or later.
					keep_going = false;
					// i is zero-based, so (i+1) is the number of objects this thread has written
					// so far.
					if( objects > 0 && time_limit > 0 ) {
						// Two limits set; keep going if neither is hit
						if( (i+1) < objects && (current - start_millis)/1000.0 < time_limit ) {
							keep_going = true;
						}
					} else if( objects > 0 ) {
						// There is an objects limit; keep going if more
						if( (i+1) < objects ) {
							keep_going = true;
						}
					} else if( time_limit > 0 ) {
						// There is a time limit: keep going if more
						if( (current - start_millis)/1000.0 < time_limit ) {
							keep_going = true;
						}
					}
				} catch( Exception e ) {
					// Any failure in an upload branch ends the whole process with status 1, so no
					// partial results are printed.
					System.out.println("ERROR: Exception encountered while writing...");
					e.printStackTrace();
					System.exit(1);
				}
			}	
			
			// Compute this thread's throughput and store it in our array
			tputs[num] = 0.0; // For value in case no objects written
			// elapsed can be 0 only if an upload finished within the same millisecond as the
			// start, and the check keeps that case from dividing by zero.
			double elapsed = (current - start_millis)/1000.0;
			if( elapsed > 0.0 ) {
				tputs[num] = (((double)created[num] * size)/elapsed)/1024.0/1024.0;
			}
			
			// Finish
			cdl.countDown();
			// After counting down, the thread waits until every writer has finished, then returns.
			try {
				cdl.await();
			} catch( InterruptedException e ) {
				System.out.println("ERROR: Exception encountered when waiting...");
				e.printStackTrace();
				System.exit(1);
			}
		}
	}
	
	// Sub-Writer Thread -----------------------------------------
	
	private static class WriterSubThread implements Runnable {
		/**
		 * The parent writer's number and this sub-thread's index together give the debug id.
		 */
		private int parent;
		private int num;
		private int total_sub_threads;
		private String type;
		private AmazonS3 s3;
		private String container;
		private String obj_name;
		private int obj_size;
		private long total_parts;
		private long part_size;
		private String upload_id;
		/**
		 * Shared with the parent and the other sub-threads; each sub-thread fills only the slots
		 * of its own part numbers.
		 */
		private List<PartETag> partETags;
		private CountDownLatch cdl;
		private boolean debug;
		
		public WriterSubThread( int parent, 
				                int num, 
				                int total_sub_threads, 
				                String type, 
				                AmazonS3 s3,
				                String container,
				                String obj_name,
				                int obj_size,
				                long total_parts, 
				                long part_size, 
				                String upload_id,
				                List<PartETag> partETags,
				                CountDownLatch cdl,
				                boolean debug ) {
			this.parent = parent;
			this.num = num;
			this.total_sub_threads = total_sub_threads;
			this.type = type;
			this.s3 = s3;
			this.container = container;
			this.obj_name = obj_name;
			this.obj_size = obj_size;
			this.total_parts = total_parts;
			this.part_size = part_size;
			this.upload_id = upload_id;
			this.partETags = partETags;
			this.cdl = cdl;
			this.debug = debug;
		}

		/**
		 * Uploads the parts assigned round-robin to this sub-thread, storing each ETag at its
		 * index. A sub-thread with no parts only counts down.
		 */
		public void run() {
			// Determine which part/range this thread will do based on total
			// number of subthreads
			String id = String.valueOf(parent) + "-" + String.valueOf(num);
			// Part numbers are 1-based, as the multipart API expects.
			ArrayList<Integer> my_parts = new ArrayList<Integer>();
			// For example, 10 parts and 4 sub-threads give sub-thread 1 indices 1, 5 and 9, which
			// are parts 2, 6 and 10.
			for( int i = 0; i < total_parts; i++ ) {
				if( i % total_sub_threads == num ) {
					if( debug ) System.out.println("DEBUG: Sub-Thread " + id + " taking on object part number " + String.valueOf(i+1));
					my_parts.add(i+1);
				}
			}
			
			// Upload each part that we are responsible for 
			UploadPartRequest uReq = null;
			// Parts are uploaded one at a time within this thread; the sub-threads run in parallel
			// with each other.
			for( int p : my_parts ) {
				// Because part_size divides obj_size, this is always part_size. min would only
				// shorten a last part if a remainder existed.
				int current_part_size = (int) Math.min(part_size, (obj_size - ((p-1) * part_size)));
				
				if( debug ) System.out.println("DEBUG: Sub-Thread " + id + ": " + container + ", " + obj_name + ", " + upload_id + ", " + String.valueOf(p) + ", " + String.valueOf(current_part_size));
				
				// Each part is a new zero-filled array of the part's size, with the length given
				// explicitly.
				uReq = new UploadPartRequest().withBucketName(container)
						.withKey(obj_name)
						.withUploadId(upload_id)
						.withPartNumber(p)
						.withInputStream(new ByteArrayInputStream(new byte[current_part_size]))
						.withPartSize(current_part_size);
				
				// Do the upload
				partETags.set(p-1, s3.uploadPart(uReq).getPartETag());
				
				// Printed only in debug mode, after this part's ETag has been stored.
				if( debug ) System.out.println("DEBUG: Sub-Thread " + id + " done with with part " + String.valueOf(p) + " of object " + obj_name);
			}
			
			// Finish
			cdl.countDown();
			// Same finish pattern as the writers: count down, then wait for the other sub-threads.
			try {
				cdl.await();
			} catch( InterruptedException e ) {
				System.out.println("ERROR: Exception encountered when waiting...");
				e.printStackTrace();
				System.exit(1);
			}
		}
		
	}
		
	// Reader Thread ---------------------------------------------
	
	private static class ReaderThread implements Runnable {
		/**
		 * As with the writers, only the client matching type is used; the others may be null.
		 */
		private String type;
		private int num;
		private AmazonS3 s3;
		private CloudBlobClient cbc;
		private Storage googleStorage;
		private String container;
		private int size;
		private int range_size;
		private long objects;
		private long time_limit;
		private long write_start_millis;
		private long start_millis;
		/**
		 * Both orders are permutations made by main: object indices for this thread, and range
		 * slots shared by all threads.
		 */
		private int[] object_read_order;
		private int[] range_read_order;
		private CountDownLatch  cdl;
		/**
		 * Shared with main and the monitor; this thread adds to read[num] after each object.
		 */
		private long[] read;
		private double[] tputs;

		/**
		 * main passes created[thread] as objects, the restore time limit as time_limit, the write
		 * start time as write_start_millis and the restore start time as start_millis. Each thread
		 * reads back only the objects its own writer index created.
		 */
		public ReaderThread( String type, 
				             int num, 
				             AmazonS3 s3,
				             CloudBlobClient cbc,
				             Storage googleStorage,
				             String container, 
				             int size, 
				             int range_size, 
				             long objects, 
				             long time_limit, 
				             long write_start_millis,
				             long start_millis,
				             int[] object_read_order,
				             int[] range_read_order,
				             CountDownLatch cdl,
				             long[] read,
				             double[] tputs) {
			this.type = type;
			this.num = num;
			this.s3 = s3;
			this.cbc = cbc;
			this.googleStorage = googleStorage;
			this.container = container;
			this.size = size;
			this.range_size = range_size;
			this.objects = objects;
			this.time_limit = time_limit;
			this.write_start_millis = write_start_millis;
			this.start_millis = start_millis;
			this.object_read_order = object_read_order;
			this.range_read_order = range_read_order;
			this.cdl = cdl;
			this.read = read;
			this.tputs = tputs;
		}
		
		/**
		 * Reads each of this thread's objects range by range in the given orders and discards the
		 * data. Bytes are counted per object, and the time limit is checked between objects.
		 */
		public void run() {
			// Object data variables
			BufferedInputStream  inStream = null;
			ByteBufferOutputStream outStream = null;
			// One buffer of range_size bytes is reused for every Azure and Google range read.
			ByteBuffer buffer = ByteBuffer.allocate(range_size);
			GetObjectRequest   rangeRequest = null;
			S3Object  objectPortion = null;

			// Object location variables
			CloudBlobContainer a_cont = null;
			CloudBlockBlob a_blob = null;
			BlobId blobId = null;
			
			// Loop through objects
			Timestamp timestamp = new Timestamp(write_start_millis);
			// Objects are visited in object_read_order. The time limit is checked only after an
			// object is fully read, so a thread overshoots by at most one object.
			for( int o = 0; o < objects; o++ ) {
				// Maps the visit slot o to the object index i that appears in the writer's object
				// name.
				int i = object_read_order[o];
				
				// Object names consist of the write start timestamp, the thread number (num)
				// and the object number (i)
				long current_offset = 0;
				// bytes_read counts this object only; it is added to read[num] once the object is
				// done.
				long bytes_read = 0;
				// Every object is assumed to be size bytes, unless the S3 branch below asks the
				// server for the real length.
				long object_length = size;
				// The name must match the one built in WriterThread.run. write_start_millis carries the
				// write phase's start time, so the timestamp part is the same one the writers used.
				String obj_name = "testobject_" + sdf.get().format(timestamp) + "_" + String.valueOf(num) + "_" + String.valueOf(i);
				// Only the "s3" type asks for the object length; "minio" keeps size.
				if( type.equalsIgnoreCase("s3") ) {
					// Check the actual length of each object
					object_length = s3.getObjectMetadata(container, obj_name).getContentLength();
				}
				// r walks range_read_order, one step per range read.
				int r = 0;
				// Reads one range per pass, adding range_size each time. For example, size 4 MiB,
				// range 1 MiB and order [2,0,3,1] read offsets 2, 0, 3 and 1 MiB.
				while( bytes_read < object_length ) {
					// The slot number times range_size gives the byte offset; slot 3 with
					// 262144-byte ranges starts at 786432.
					current_offset = range_read_order[r] * range_size;
					try {
						if( type.equalsIgnoreCase("s3") || type.equalsIgnoreCase("minio") ) {
							// NOTE: Range reads use GetObjectRequest.setRange() with
							//       the s3.getObject() method.
							rangeRequest = new GetObjectRequest(container, obj_name);
							// For example, offset 1048576 with range 1048576 asks for bytes
							// 1048576 to 2097151.
							rangeRequest.setRange(current_offset, current_offset+range_size-1); // byte range reads inclusive
							objectPortion = s3.getObject(rangeRequest);
							// inStream is set only on the S3 path, so the drain below runs only
							// for S3/minio.
							inStream = new BufferedInputStream(objectPortion.getObjectContent());
						}
	
						else if( type.equalsIgnoreCase("azure") ) {
							// New container and blob references are built for every range, from
							// the same names.
							a_cont = cbc.getContainerReference(container);
							a_blob = a_cont.getBlockBlobReference(obj_name);
							buffer.clear();
							// The buffer is cleared and wrapped before each Azure range, so each
							// download starts at index 0.
							outStream = new ByteBufferOutputStream(buffer);
							// Downloads range_size bytes starting at current_offset into the
							// wrapped buffer.
							a_blob.downloadRange(current_offset, (long)range_size, outStream);
							buffer.flip();
						} else if( type.equalsIgnoreCase("google") ) {
							// Each Google range opens its own read channel at the right offset.
							blobId = BlobId.of(container, obj_name);
							buffer.clear();
							// The loop after seek keeps reading until read returns 0 or less: 0
							// once the buffer is full, -1 at the end of the object.
							ReadChannel reader = googleStorage.reader(blobId);
							// seek moves the channel to the range start, so the reads begin at
							// current_offset.
							reader.seek(current_offset);
							while( reader.read(buffer) > 0 );
							// Closed after each range, because a new channel is opened for the
							// next one.
							reader.close();
							buffer.flip();
						}
						// The S3 body is read to the end one byte at a time and discarded, so the
						// whole range is transferred before the stream is closed.
						if( inStream != null ) {
							for( int data = inStream.read(); data > -1; data = inStream.read() ) {
								// Just discarding
							}
							// Closing the stream releases the S3 response for this range.
							inStream.close();
						}					
						// Counts the requested range size, not the bytes actually received.
						bytes_read += range_size;
					} catch( Exception e ) {
						System.out.println("ERROR: Exception encountered while reading...");
						e.printStackTrace();
						System.exit(1);
					}
					
					// Increment range offset
					r++;
				}
				
				// Add bytes read to our array
				read[num] += bytes_read;
				
				// Check time limit and stop if needed
				if( time_limit > 0 ) {
					// Whole seconds by integer division: 59999 ms counts as 59, so with a 60 s
					// limit the thread reads another object.
					if( ((System.currentTimeMillis() - start_millis)/1000) >= time_limit ) {
						break;
					}
				}
			}
			// The end time is taken after the loop, so the throughput below covers every object
			// read.
			long current = System.currentTimeMillis();
			
			// Compute this thread's throughput and store it in our array
			tputs[num] = 0.0; // For value in case nothing was read
			// Measured from the restore start; for example, 268435456 bytes in 16 s give 16.000
			// MBytes/s.
			double elapsed = (current - start_millis)/1000.0;
			if( elapsed > 0.0 ) {
				tputs[num] = (read[num]/elapsed)/1024.0/1024.0;
			}
			
			// Finish
			cdl.countDown();
			// Same finish as the writers: count down, then wait until every reader is done.
			try {
				cdl.await();
			} catch( InterruptedException e ) {
				System.out.println("ERROR: Exception encountered when waiting...");
				e.printStackTrace();
				System.exit(1);
			}
		}
		
	}
	
}
