/*
 * Wraps a driver FindIterable so that find queries run through the executor. Every query option is
 * forwarded to the driver iterable and the wrapper returns itself, so a chain like
 * find().filter(f).sort(s).limit(10) ends on an object whose iteration still goes through the
 * executor. Only explain reaches the server directly from this class. It uses the inherited wrap
 * helper, and the query itself runs when the inherited iteration starts.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import com.mongodb.CursorType;
import com.mongodb.ExplainVerbosity;
import com.mongodb.client.FindIterable;
import com.mongodb.client.model.Collation;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

import java.util.concurrent.TimeUnit;

import org.bson.BsonValue;
import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Every option is set on the driver iterable and this wrapper is returned, so chains stay
 * wrapped; explain reaches the server at once and runs through the executor.
 */
class FindIterableWrapper<T> extends MongoIterableWrapper<T> implements FindIterable<T> {

  /**
   * Typed as FindIterable so that the find-only setters, which MongoIterable lacks, can be
   * forwarded.
   */
  private final FindIterable<T> _iterable;

  FindIterableWrapper(final FindIterable<T> pIterable, final OperationExecutor pOpExecutor) {
    // The same driver iterable goes to the superclass, so options set here change what the
    // inherited iteration reads.
    super(pIterable, pOpExecutor);
    _iterable = pIterable;
  }

  @Override
  public FindIterable<T> filter(final Bson filter) {
    _iterable.filter(filter);
    // The wrapper, not the driver iterable, is returned. Calls made on the driver object would
    // bypass the executor.
    return this;
  }

  @Override
  public FindIterable<T> limit(final int limit) {
    _iterable.limit(limit);
    return this;
  }

  @Override
  public FindIterable<T> skip(final int skip) {
    _iterable.skip(skip);
    return this;
  }

  @Override
  public FindIterable<T> maxTime(final long maxTime, final TimeUnit timeUnit) {
    _iterable.maxTime(maxTime, timeUnit);
    return this;
  }

  @Override
  public FindIterable<T> maxAwaitTime(final long maxAwaitTime, final TimeUnit timeUnit) {
    _iterable.maxAwaitTime(maxAwaitTime, timeUnit);
    return this;
  }

  @Override
  public FindIterable<T> projection(final Bson projection) {
    _iterable.projection(projection);
    return this;
  }

  @Override
  public FindIterable<T> sort(final Bson sort) {
    _iterable.sort(sort);
    return this;
  }

  @Override
  public FindIterable<T> noCursorTimeout(final boolean noCursorTimeout) {
    _iterable.noCursorTimeout(noCursorTimeout);
    return this;
  }

  @Override
  @Deprecated
  public FindIterable<T> oplogReplay(final boolean oplogReplay) {
    // Marked @Deprecated to match the interface method it overrides. It is forwarded like every
    // other option.
    _iterable.oplogReplay(oplogReplay);
    return this;
  }

  @Override
  public FindIterable<T> partial(final boolean partial) {
    _iterable.partial(partial);
    return this;
  }

  @Override
  public FindIterable<T> cursorType(final CursorType cursorType) {
    _iterable.cursorType(cursorType);
    return this;
  }

  @Override
  public FindIterable<T> batchSize(final int batchSize) {
    _iterable.batchSize(batchSize);
    return this;
  }

  @Override
  public FindIterable<T> collation(final Collation collation) {
    _iterable.collation(collation);
    return this;
  }

  @Override
  public FindIterable<T> comment(final String comment) {
    _iterable.comment(comment);
    return this;
  }

  @Override
  public FindIterable<T> comment(final BsonValue comment) {
    _iterable.comment(comment);
    return this;
  }

  @Override
  public FindIterable<T> hint(final Bson hint) {
    _iterable.hint(hint);
    return this;
  }

  @Override
  public FindIterable<T> hintString(final String hint) {
    _iterable.hintString(hint);
    return this;
  }

  @Override
  public FindIterable<T> let(final Bson variables) {
    _iterable.let(variables);
    return this;
  }

  @Override
  public FindIterable<T> max(final Bson max) {
    _iterable.max(max);
    return this;
  }

  @Override
  public FindIterable<T> min(final Bson min) {
    _iterable.min(min);
    return this;
  }

  @Override
  public FindIterable<T> returnKey(final boolean returnKey) {
    _iterable.returnKey(returnKey);
    return this;
  }

  @Override
  public FindIterable<T> showRecordId(final boolean showRecordId) {
    _iterable.showRecordId(showRecordId);
    return this;
  }

  @Override
  public FindIterable<T> allowDiskUse(final Boolean allowDiskUse) {
    _iterable.allowDiskUse(allowDiskUse);
    return this;
  }

  @Override
  public Document explain() {
    // explain sends its command immediately, so it goes through wrap. The filter, sort, limit and
    // other options already set apply because they are held on the same driver iterable.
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
