/*
 * Wraps a driver ListCollectionsIterable so that collection listings run through the executor. The
 * setters forward filter, time limit, batch size and comment to the driver iterable and return
 * this wrapper. The listing is only fetched when the inherited iteration reads it.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import com.mongodb.client.ListCollectionsIterable;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

import java.util.concurrent.TimeUnit;

import org.bson.BsonValue;
import org.bson.conversions.Bson;

/**
 * Options return this wrapper; the listing is fetched through the inherited cursor.
 */
class ListCollectionsIterableWrapper<T> extends MongoIterableWrapper<T>
    implements ListCollectionsIterable<T> {

  /**
   * This is the same object passed to super, held with its listing type for the setters.
   */
  private final ListCollectionsIterable<T> _iterable;

  ListCollectionsIterableWrapper(
      final ListCollectionsIterable<T> pIterable, final OperationExecutor pOpExecutor) {
    super(pIterable, pOpExecutor);
    _iterable = pIterable;
  }

  @Override
  public ListCollectionsIterable<T> filter(final Bson filter) {
    _iterable.filter(filter);
    // Returning this keeps later calls, including iteration, inside the wrapper.
    return this;
  }

  @Override
  public ListCollectionsIterable<T> maxTime(final long maxTime, final TimeUnit timeUnit) {
    _iterable.maxTime(maxTime, timeUnit);
    return this;
  }

  @Override
  public ListCollectionsIterable<T> batchSize(final int batchSize) {
    _iterable.batchSize(batchSize);
    return this;
  }

  @Override
  public ListCollectionsIterable<T> comment(final String comment) {
    _iterable.comment(comment);
    return this;
  }

  @Override
  public ListCollectionsIterable<T> comment(final BsonValue comment) {
    _iterable.comment(comment);
    return this;
  }
}
