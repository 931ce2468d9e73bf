/*
 * Wraps a driver ListDatabasesIterable so that database listings run through the executor. Each
 * setter changes the driver iterable and returns this wrapper. Unlike the other wrappers in this
 * package, the class and its constructor are public, so code in other packages can create it.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import com.mongodb.client.ListDatabasesIterable;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

import java.util.concurrent.TimeUnit;

import org.bson.BsonValue;
import org.bson.conversions.Bson;

/**
 * Options return this wrapper; the listing is fetched through the inherited cursor.
 */
public class ListDatabasesIterableWrapper<T> extends MongoIterableWrapper<T>
    implements ListDatabasesIterable<T> {

  private final ListDatabasesIterable<T> _iterable;

  /**
   * The same iterable is both given to super and kept here, so the options set below shape what
   * the inherited iteration fetches.
   */
  public ListDatabasesIterableWrapper(
      final ListDatabasesIterable<T> pIterable, final OperationExecutor pOpExecutor) {
    super(pIterable, pOpExecutor);
    _iterable = pIterable;
  }

  @Override
  public ListDatabasesIterable<T> maxTime(final long maxTime, final TimeUnit timeUnit) {
    _iterable.maxTime(maxTime, timeUnit);
    return this;
  }

  @Override
  public ListDatabasesIterable<T> batchSize(final int batchSize) {
    _iterable.batchSize(batchSize);
    return this;
  }

  @Override
  public ListDatabasesIterable<T> filter(final Bson filter) {
    _iterable.filter(filter);
    return this;
  }

  @Override
  public ListDatabasesIterable<T> nameOnly(final Boolean nameOnly) {
    // With nameOnly(true) the listing carries just names. Chaining further calls such as map()
    // still starts from this wrapper.
    _iterable.nameOnly(nameOnly);
    return this;
  }

  @Override
  public ListDatabasesIterable<T> authorizedDatabasesOnly(final Boolean authorizedDatabasesOnly) {
    _iterable.authorizedDatabasesOnly(authorizedDatabasesOnly);
    return this;
  }

  @Override
  public ListDatabasesIterable<T> comment(final String comment) {
    _iterable.comment(comment);
    return this;
  }

  @Override
  public ListDatabasesIterable<T> comment(final BsonValue comment) {
    _iterable.comment(comment);
    return this;
  }
}
