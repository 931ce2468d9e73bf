/*
 * Checks Bulkhead's three paths: a waiting caller gets a place that is freed within the wait, a
 * caller refused after the wait gets MongoWaitQueueFullException, and a throwing supplier still
 * returns its place.
 */
package com.torrolin.cloud.common.driverwrappers._public.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class BulkheadTest {

  @Test
  void aCallerWaitsForAPlaceThatComesBackWithinTheWait() throws Exception {
    Bulkhead bulkhead = new Bulkhead(1, 5_000);
    bulkhead.beginExecution();

    CompletableFuture<String> second =
        CompletableFuture.supplyAsync(() -> bulkhead.execute(() -> "ran"));
    // The pause lets the async call start waiting before the only place is released. The 5 000 ms
    // wait leaves ample margin.
    Thread.sleep(200);
    bulkhead.endExecution();

    assertEquals("ran", second.get());
  }

  @Test
  void aCallerThatFindsNoPlaceWithinTheWaitIsRefused() {
    Bulkhead bulkhead = new Bulkhead(2, 100);
    bulkhead.beginExecution();
    bulkhead.beginExecution();

    long start = System.nanoTime();
    assertThrows(MongoWaitQueueFullException.class, () -> bulkhead.execute(() -> "never"));
    assertThrows(MongoWaitQueueFullException.class, bulkhead::beginExecution);
    // Each of the two refused calls waits the full 100 ms, so at least 200 ms pass in total.
    assertTrue((System.nanoTime() - start) / 1_000_000 >= 200);
  }

  @Test
  void aSupplierThatThrowsGivesItsPlaceBack() {
    // One place and no wait: the final execute succeeds only if the failed one released its place
    // in finally.
    Bulkhead bulkhead = new Bulkhead(1, 0);

    assertThrows(
        IllegalStateException.class,
        () -> bulkhead.execute(() -> {
          throw new IllegalStateException("failed");
        }));
    assertEquals("ran", bulkhead.execute(() -> "ran"));
  }
}
