/*
 * Wraps a driver DistinctIterable so that distinct queries keep going through the executor. Each
 * setter forwards its option to the driver iterable and returns this wrapper, so the chain stays
 * wrapped. The query runs only when the inherited iteration reads it.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import com.mongodb.client.DistinctIterable;
import com.mongodb.client.model.Collation;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

import java.util.concurrent.TimeUnit;

import org.bson.BsonValue;
import org.bson.conversions.Bson;

/**
 * Options return this wrapper; the values are fetched through the inherited cursor.
 */
class DistinctIterableWrapper<T> extends MongoIterableWrapper<T> implements DistinctIterable<T> {

  /**
   * This is the same object given to super, so options set here shape what the inherited cursor
   * later fetches.
   */
  private final DistinctIterable<T> _iterable;

  DistinctIterableWrapper(final DistinctIterable<T> pIterable, final OperationExecutor pOpExecutor) {
    super(pIterable, pOpExecutor);
    _iterable = pIterable;
  }

  @Override
  public DistinctIterable<T> filter(final Bson filter) {
    _iterable.filter(filter);
    // Returning this rather than the driver's result keeps later chained calls, including
    // iteration, on the wrapper.
    return this;
  }

  @Override
  public DistinctIterable<T> maxTime(final long maxTime, final TimeUnit timeUnit) {
    _iterable.maxTime(maxTime, timeUnit);
    return this;
  }

  @Override
  public DistinctIterable<T> batchSize(final int batchSize) {
    _iterable.batchSize(batchSize);
    return this;
  }

  @Override
  public DistinctIterable<T> collation(final Collation collation) {
    _iterable.collation(collation);
    return this;
  }

  @Override
  public DistinctIterable<T> comment(final String comment) {
    _iterable.comment(comment);
    return this;
  }

  @Override
  public DistinctIterable<T> comment(final BsonValue comment) {
    _iterable.comment(comment);
    return this;
  }
}
