/*
 * Checks how MongoUriWaitQueueOptions reads waitQueueMultiple and waitQueueTimeoutMS from a
 * connection string. It covers case-insensitive keys, repeated keys, a string the URI parser would
 * reject, absent options and a non-numeric value.
 */
package com.torrolin.cloud.common.driverwrappers._public.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.MongoException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class MongoUriWaitQueueOptionsTest {

  private static final Logger LOG = LoggerFactory.getLogger(MongoUriWaitQueueOptionsTest.class);

  @Test
  void readsBothOptionsInAnyCaseAndTheLastRepeatWins() {
    // WAITQUEUEMULTIPLE=3 and then waitQueueMultiple=4 name the same option, so the later value 4
    // is kept.
    MongoUriWaitQueueOptions options =
        new MongoUriWaitQueueOptions(
            "mongodb://127.0.0.1:27017/?WAITQUEUEMULTIPLE=3&waitQueueTimeoutMS=10"
                + "&waitQueueMultiple=4",
            LOG);

    assertEquals(4, options.getWaitQueueMultiple());
    assertEquals(10, options.getWaitQueueTimeoutMs());
  }

  @Test
  void aUriThatIsNotValidSyntaxStillHasItsFirstOptionRead() {
    // The space in appName makes the string invalid URI syntax, yet the earlier waitQueueMultiple
    // is still read as 3.
    MongoUriWaitQueueOptions options =
        new MongoUriWaitQueueOptions(
            "mongodb://127.0.0.1:27017/?waitQueueMultiple=3&appName=my app", LOG);

    assertEquals(3, options.getWaitQueueMultiple());
  }

  @Test
  void absentOptionsKeepTheirDefaults() {
    MongoUriWaitQueueOptions options =
        new MongoUriWaitQueueOptions("mongodb://h1:1,h2:2/db?maxPoolSize=5", LOG);

    // With neither option present, the defaults of 6 per connection and 30 000 ms apply.
    assertEquals(6, options.getWaitQueueMultiple());
    assertEquals(30000, options.getWaitQueueTimeoutMs());
  }

  @Test
  void aNonNumericValueLogsAWarningAndThrows() {
    List<String> warnings = new ArrayList<>();
    // The proxy logger records the first argument of every warn call and returns null for every
    // method.
    Logger logger =
        (Logger)
            Proxy.newProxyInstance(
                Logger.class.getClassLoader(),
                new Class<?>[] {Logger.class},
                (proxy, method, args) -> {
                  if (method.getName().equals("warn")) {
                    warnings.add(String.valueOf(args[0]));
                  }
                  return null;
                });

    assertThrows(
        MongoException.class,
        () -> new MongoUriWaitQueueOptions("mongodb://h/?waitQueueTimeoutMS=soon", logger));
    // The message uses the lowercased key with a placeholder for the value.
    assertEquals(List.of("Invalid option for waitqueuetimeoutms: {}"), warnings);
  }
}
