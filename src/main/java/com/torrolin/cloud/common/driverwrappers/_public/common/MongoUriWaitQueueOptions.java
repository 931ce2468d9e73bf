/*
 * Reads the connection-pool wait-queue settings from a MongoDB connection string's query options,
 * keeping the defaults for any that are not given. The constructor gets the name-value pairs from
 * parseUri and matches each name case-insensitively after trimming. It stores an integer value as
 * either the queue multiple or the timeout in milliseconds. A value that isn't an integer is
 * logged and raised as MongoException, as is a string that can't be parsed at all.
 */
package com.torrolin.cloud.common.driverwrappers._public.common;

import com.mongodb.MongoException;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import net.logstash.logback.argument.StructuredArguments;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.slf4j.Logger;

public class MongoUriWaitQueueOptions {

  public static final int DEFAULT_WAIT_QUEUE_MULTIPLIER = 6;
  static final int DEFAULT_POOL_SIZE = 100;
  static final int DEFAULT_WAIT_QUEUE_TIMEOUT_MS = 30 * 1000;

  @SuppressWarnings("unused")
  static final int DEFAULT_MAX_WAIT_QUEUE_SIZE =
      DEFAULT_WAIT_QUEUE_MULTIPLIER * DEFAULT_POOL_SIZE; // 600

  static final String WAIT_QUEUE_MULTIPLE = "waitqueuemultiple";
  static final String WAIT_QUEUE_TIMEOUT = "waitqueuetimeoutms";
  private int _waitQueueTimeoutMs = DEFAULT_WAIT_QUEUE_TIMEOUT_MS;
  private int _waitQueueMultiple = DEFAULT_WAIT_QUEUE_MULTIPLIER;

  public MongoUriWaitQueueOptions(final String pMongoUri, final Logger pLogger) {
    final List<NameValuePair> uriOptions = parseUri(pMongoUri, pLogger);
    for (NameValuePair uriOption : uriOptions) {
      if (uriOption.getName() != null) {
        String key = uriOption.getName().toLowerCase().trim();
        if (WAIT_QUEUE_MULTIPLE.equals(key) || WAIT_QUEUE_TIMEOUT.equals(key)) {
          try {
            // A key with no value reaches parseInt as null, which also throws
            // NumberFormatException, so a bare key is rejected.
            int value = Integer.parseInt(uriOption.getValue());
            if (WAIT_QUEUE_TIMEOUT.equals(key)) {
              // If a key appears more than once, the last occurrence wins because each one
              // overwrites the field.
              _waitQueueTimeoutMs = value;
            } else {
              _waitQueueMultiple = value;
            }
          } catch (NumberFormatException pEx) {
            // String.valueOf keeps a null value printable in the structured log entry.
            pLogger.warn(
                String.format("Invalid option for %s: {}", key),
                StructuredArguments.entries(Map.of(key, String.valueOf(uriOption.getValue()))));
            throw new MongoException(
                String.format("Invalid option %s for %s", uriOption.getValue(), key), pEx);
          }
        }
      }
    }
  }

  public int getWaitQueueTimeoutMs() {
    return _waitQueueTimeoutMs;
  }

  public int getWaitQueueMultiple() {
    return _waitQueueMultiple;
  }

  @SuppressWarnings("deprecation")
  private List<NameValuePair> parseUri(final String pMongoUri, final Logger pLogger) {
    List<NameValuePair> uriOptions;
    try {
      // try parsing as a URI first.
      uriOptions = URLEncodedUtils.parse(new URI(pMongoUri), StandardCharsets.UTF_8);
    } catch (URISyntaxException pEx) {
      // fall back to parsing the raw string after its '?'.
      try {
        // With no '?' present, indexOf gives -1, so the substring starts at 0 and the whole string
        // is parsed as the query.
        uriOptions =
            URLEncodedUtils.parse(
                pMongoUri.substring(pMongoUri.indexOf('?') + 1), StandardCharsets.UTF_8);
      } catch (RuntimeException pException) {
        pLogger.warn("Unable to parse mongoURI", pException);
        throw new MongoException("Unable to parse MongoURI", pException);
      }
    }
    return uriOptions;
  }
}
