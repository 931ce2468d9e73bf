/*
 * Wraps a driver MapReduceIterable, itself deprecated, so that map-reduce runs through the
 * executor. Setters forward output, scope, sort, filter, limit and other options to the driver
 * iterable and return this wrapper. toCollection sends the job at once through the inherited wrap
 * helper. Reading inline results goes through the inherited iteration.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import com.mongodb.client.MapReduceIterable;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.MapReduceAction;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

import java.util.concurrent.TimeUnit;

import org.bson.conversions.Bson;

/**
 * Options return this wrapper; toCollection reaches the server at once and runs through the
 * executor.
 */
@Deprecated
class MapReduceIterableWrapper<T> extends MongoIterableWrapper<T> implements MapReduceIterable<T> {

  /**
   * This is the same object given to super, held with its map-reduce type so that its setters and
   * toCollection can be forwarded.
   */
  private final MapReduceIterable<T> _iterable;

  MapReduceIterableWrapper(
      final MapReduceIterable<T> pIterable, final OperationExecutor pOpExecutor) {
    super(pIterable, pOpExecutor);
    _iterable = pIterable;
  }

  @Override
  public void toCollection() {
    // The driver's toCollection returns nothing, so the lambda returns null to fit the
    // value-returning supplier that wrap takes.
    wrap(
        () -> {
          _iterable.toCollection();
          return null;
        });
  }

  @Override
  public MapReduceIterable<T> collectionName(final String collectionName) {
    // Sets the output collection that toCollection writes to. The collection and database name are
    // kept on the driver iterable until the job runs.
    _iterable.collectionName(collectionName);
    return this;
  }

  @Override
  public MapReduceIterable<T> finalizeFunction(final String finalizeFunction) {
    _iterable.finalizeFunction(finalizeFunction);
    return this;
  }

  @Override
  public MapReduceIterable<T> scope(final Bson scope) {
    _iterable.scope(scope);
    return this;
  }

  @Override
  public MapReduceIterable<T> sort(final Bson sort) {
    _iterable.sort(sort);
    return this;
  }

  @Override
  public MapReduceIterable<T> filter(final Bson filter) {
    _iterable.filter(filter);
    return this;
  }

  @Override
  public MapReduceIterable<T> limit(final int limit) {
    _iterable.limit(limit);
    return this;
  }

  @Override
  public MapReduceIterable<T> jsMode(final boolean jsMode) {
    _iterable.jsMode(jsMode);
    return this;
  }

  @Override
  public MapReduceIterable<T> verbose(final boolean verbose) {
    _iterable.verbose(verbose);
    return this;
  }

  @Override
  public MapReduceIterable<T> maxTime(final long maxTime, final TimeUnit timeUnit) {
    _iterable.maxTime(maxTime, timeUnit);
    return this;
  }

  @Override
  public MapReduceIterable<T> action(final MapReduceAction action) {
    _iterable.action(action);
    return this;
  }

  @Override
  public MapReduceIterable<T> databaseName(final String databaseName) {
    _iterable.databaseName(databaseName);
    return this;
  }

  @Override
  @Deprecated
  public MapReduceIterable<T> sharded(final boolean sharded) {
    _iterable.sharded(sharded);
    return this;
  }

  @Override
  @Deprecated
  public MapReduceIterable<T> nonAtomic(final boolean nonAtomic) {
    _iterable.nonAtomic(nonAtomic);
    return this;
  }

  @Override
  public MapReduceIterable<T> batchSize(final int batchSize) {
    _iterable.batchSize(batchSize);
    return this;
  }

  @Override
  public MapReduceIterable<T> bypassDocumentValidation(final Boolean bypassDocumentValidation) {
    _iterable.bypassDocumentValidation(bypassDocumentValidation);
    return this;
  }

  @Override
  public MapReduceIterable<T> collation(final Collation collation) {
    _iterable.collation(collation);
    return this;
  }
}
