/*
 * Lets aggregation options be chained on a driver AggregateIterable without the chain escaping the
 * wrapper. Each option setter changes the driver iterable in place and returns this wrapper, so
 * iteration still goes through the inherited MongoIterableWrapper code. The calls that run the
 * pipeline right away, toCollection and the four explain overloads, go through the inherited wrap
 * helper. wrap uses the executor given to the constructor.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import com.mongodb.ExplainVerbosity;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.model.Collation;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

import java.util.concurrent.TimeUnit;

import org.bson.BsonValue;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Options return this wrapper; toCollection and explain reach the server at once and run through
 * the executor.
 */
class AggregateIterableWrapper<T> extends MongoIterableWrapper<T> implements AggregateIterable<T> {

  /**
   * This is the same object passed to super. It is kept with its aggregate type so the setters
   * that plain MongoIterable lacks can reach it.
   */
  private final AggregateIterable<T> _iterable;

  AggregateIterableWrapper(
      final AggregateIterable<T> pIterable, final OperationExecutor pOpExecutor) {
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
  public AggregateIterable<T> allowDiskUse(final Boolean allowDiskUse) {
    _iterable.allowDiskUse(allowDiskUse);
    // Returning this instead of the driver's return value keeps a chain such as
    // allowDiskUse(true).batchSize(100).first() on the wrapper. Handing back the driver object
    // would let the calls after it skip the executor.
    return this;
  }

  @Override
  public AggregateIterable<T> batchSize(final int batchSize) {
    _iterable.batchSize(batchSize);
    return this;
  }

  @Override
  public AggregateIterable<T> maxTime(final long maxTime, final TimeUnit timeUnit) {
    _iterable.maxTime(maxTime, timeUnit);
    return this;
  }

  @Override
  public AggregateIterable<T> maxAwaitTime(final long maxAwaitTime, final TimeUnit timeUnit) {
    _iterable.maxAwaitTime(maxAwaitTime, timeUnit);
    return this;
  }

  @Override
  public AggregateIterable<T> bypassDocumentValidation(final Boolean bypassDocumentValidation) {
    _iterable.bypassDocumentValidation(bypassDocumentValidation);
    return this;
  }

  @Override
  public AggregateIterable<T> collation(final Collation collation) {
    _iterable.collation(collation);
    return this;
  }

  @Override
  public AggregateIterable<T> comment(final String comment) {
    _iterable.comment(comment);
    return this;
  }

  @Override
  public AggregateIterable<T> comment(final BsonValue comment) {
    _iterable.comment(comment);
    return this;
  }

  @Override
  public AggregateIterable<T> hint(final Bson hint) {
    _iterable.hint(hint);
    return this;
  }

  @Override
  public AggregateIterable<T> hintString(final String hint) {
    _iterable.hintString(hint);
    return this;
  }

  @Override
  public AggregateIterable<T> let(final Bson variables) {
    _iterable.let(variables);
    return this;
  }

  @Override
  public Document explain() {
    // Each explain overload sends its command at once, so it is wrapped like toCollection. Options
    // set earlier apply because they live on the same driver iterable.
    return wrap(() -> _iterable.explain());
  }

  @Override
  public Document explain(final ExplainVerbosity verbosity) {
    return wrap(() -> _iterable.explain(verbosity));
  }

  @Override
  public <E> E explain(final Class<E> explainResultClass) {
    return wrap(() -> _iterable.explain(explainResultClass));
  }

  @Override
  public <E> E explain(final Class<E> explainResultClass, final ExplainVerbosity verbosity) {
    return wrap(() -> _iterable.explain(explainResultClass, verbosity));
  }
}
