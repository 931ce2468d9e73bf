package com.torrolin.cloud.common.driverwrappers._public.sync;

import com.mongodb.ServerAddress;
import com.mongodb.ServerCursor;
import com.mongodb.client.MongoCursor;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

/**
 * Wraps a driver cursor so that the calls that fetch batches from the server (hasNext, next,
 * tryNext) run through the executor; the others are forwarded as they are.
 */
class MongoCursorWrapper<T> implements MongoCursor<T> {

  protected final MongoCursor<T> _wrapped;
  protected final OperationExecutor _opExecutor;

  MongoCursorWrapper(final MongoCursor<T> pCursor, final OperationExecutor pOpExecutor) {
    _wrapped = pCursor;
    _opExecutor = pOpExecutor;
  }

  @Override
  public void close() {
    _wrapped.close();
  }

  @Override
  public boolean hasNext() {
    return _opExecutor.execute(_wrapped::hasNext);
  }

  @Override
  public T next() {
    return _opExecutor.execute(_wrapped::next);
  }

  @Override
  public int available() {
    return _wrapped.available();
  }

  @Override
  public T tryNext() {
    return _opExecutor.execute(_wrapped::tryNext);
  }

  @Override
  public ServerCursor getServerCursor() {
    return _wrapped.getServerCursor();
  }

  @Override
  public ServerAddress getServerAddress() {
    return _wrapped.getServerAddress();
  }
}
