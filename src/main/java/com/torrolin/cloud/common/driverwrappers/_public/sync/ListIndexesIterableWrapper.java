/*
 * Wraps a driver ListIndexesIterable so that index listings run through the executor. Each setter
 * forwards its option and returns this wrapper, and the indexes are read through the inherited
 * cursor.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import com.mongodb.client.ListIndexesIterable;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

import java.util.concurrent.TimeUnit;

import org.bson.BsonValue;

/**
 * Options return this wrapper; the listing is fetched through the inherited cursor.
 */
class ListIndexesIterableWrapper<T> extends MongoIterableWrapper<T>
    implements ListIndexesIterable<T> {

  /**
   * This is the same object given to super, kept with its index-listing type for the setters.
   */
  private final ListIndexesIterable<T> _iterable;

  ListIndexesIterableWrapper(
      final ListIndexesIterable<T> pIterable, final OperationExecutor pOpExecutor) {
    super(pIterable, pOpExecutor);
    _iterable = pIterable;
  }

  @Override
  public ListIndexesIterable<T> maxTime(final long maxTime, final TimeUnit timeUnit) {
    _iterable.maxTime(maxTime, timeUnit);
    return this;
  }

  @Override
  public ListIndexesIterable<T> batchSize(final int batchSize) {
    _iterable.batchSize(batchSize);
    return this;
  }

  @Override
  public ListIndexesIterable<T> comment(final String comment) {
    _iterable.comment(comment);
    return this;
  }

  @Override
  public ListIndexesIterable<T> comment(final BsonValue comment) {
    _iterable.comment(comment);
    return this;
  }
}
