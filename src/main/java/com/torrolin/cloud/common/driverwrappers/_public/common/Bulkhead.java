/*
 * Limits how many operations run at once with a fair counting semaphore that has one permit per
 * wait-queue place. beginExecution takes a place, waiting up to the max wait time for one, and
 * endExecution gives a place back. execute brackets a supplier between the two, so the place
 * returns even when the supplier throws. Callers that use the two halves directly must pair them
 * themselves.
 */
package com.torrolin.cloud.common.driverwrappers._public.common;

import com.mongodb.MongoInterruptedException;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Bounds how many operations hold a place at once. A caller that finds every place taken waits up
 * to the max wait time for one, then gets a MongoWaitQueueFullException.
 */
public class Bulkhead implements OperationExecutor {

  public static final Bulkhead DEFAULT_BULKHEAD =
      new Bulkhead(
          MongoUriWaitQueueOptions.DEFAULT_MAX_WAIT_QUEUE_SIZE,
          MongoUriWaitQueueOptions.DEFAULT_WAIT_QUEUE_TIMEOUT_MS);

  private final Semaphore _places;
  private final int _maxWaitQueueSize;
  private final int _maxWaitTimeMs;

  public Bulkhead(final int pMaxWaitQueueSize, final int pMaxWaitTimeMs) {
    // Fair mode gives a freed place to the caller that has waited longest rather than to a
    // newcomer.
    _places = new Semaphore(pMaxWaitQueueSize, true);
    _maxWaitQueueSize = pMaxWaitQueueSize;
    _maxWaitTimeMs = pMaxWaitTimeMs;
  }

  @Override
  public <T> T execute(final Supplier<T> pSupplier) {
    beginExecution();
    try {
      return pSupplier.get();
    } finally {
      endExecution();
    }
  }

  @Override
  public void beginExecution() {
    final boolean acquired;
    try {
      // With a max wait of 0 this returns at once, so a full bulkhead refuses the caller
      // immediately.
      acquired = _places.tryAcquire(_maxWaitTimeMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException pEx) {
      // Restores the interrupt flag that the interrupted wait cleared, then rethrows as the
      // driver's unchecked exception.
      Thread.currentThread().interrupt();
      throw new MongoInterruptedException("Interrupted while waiting for a bulkhead place", pEx);
    }
    if (!acquired) {
      throw new MongoWaitQueueFullException(
          String.format(
              "Too many operations are already waiting: all %d places stayed taken for %d ms",
              _maxWaitQueueSize, _maxWaitTimeMs));
    }
  }

  @Override
  public void endExecution() {
    _places.release();
  }
}
