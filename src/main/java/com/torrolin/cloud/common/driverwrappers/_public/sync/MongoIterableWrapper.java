/*
 * Decorates a driver MongoIterable so that opening a cursor, through iterator() or cursor(), runs
 * via the OperationExecutor. The resulting cursor is itself wrapped with the same executor.
 * first() and into() are built on iterator(), so they inherit that routing.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import com.mongodb.Function;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoIterable;
import com.mongodb.lang.NonNull;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

import java.util.Collection;
import java.util.function.Supplier;

public class MongoIterableWrapper<T> implements MongoIterable<T> {

  protected final OperationExecutor _opExecutor;
  protected MongoIterable<T> _wrapped;

  public MongoIterableWrapper(final MongoIterable<T> pWrapped, final OperationExecutor pOpExecutor) {
    _wrapped = pWrapped;
    _opExecutor = pOpExecutor;
  }

  protected <X> X wrap(final Supplier<X> pSupplier) {
    return _opExecutor.execute(pSupplier);
  }

  @Override
  public MongoCursor<T> iterator() {
    return new MongoCursorWrapper<>(wrap(_wrapped::iterator), _opExecutor);
  }

  @Override
  @NonNull
  public MongoCursor<T> cursor() {
    return new MongoCursorWrapper<>(wrap(_wrapped::cursor), _opExecutor);
  }

  public T first() {
    // try-with-resources closes the cursor after at most one element; an empty result gives null.
    try (MongoCursor<T> cursor = iterator()) {
      if (!cursor.hasNext()) {
        return null;
      }

      return cursor.next();
    }
  }

  @Override
  @NonNull
  public <U> MongoIterable<U> map(@NonNull final Function<T, U> function) {
    // map wraps the delegate's mapped iterable with the same executor, so mapped results stay
    // routed.
    return new MongoIterableWrapper<>(_wrapped.map(function), _opExecutor);
  }

  @NonNull
  public <A extends Collection<? super T>> A into(@NonNull final A objects) {
    try (MongoCursor<T> cursor = iterator()) {
      while (cursor.hasNext()) {
        objects.add(cursor.next());
      }
    }
    return objects;
  }

  @Override
  @NonNull
  public MongoIterable<T> batchSize(final int batchSize) {
    // Returns this rather than the delegate's result so chained calls keep the wrapper.
    _wrapped.batchSize(batchSize);
    return this;
  }

}
