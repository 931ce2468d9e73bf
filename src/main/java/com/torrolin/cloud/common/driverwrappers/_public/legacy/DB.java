package com.torrolin.cloud.common.driverwrappers._public.legacy;

import com.mongodb.CommandResult;
import com.mongodb.DBObject;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

/**
 * Wraps a driver DB so that its commands run through the client's OperationExecutor.
 */
public class DB {

  private final com.mongodb.DB _wrapped;
  private final OperationExecutor _opExecutor;

  public DB(final com.mongodb.DB pDb, final OperationExecutor pOpExecutor) {
    _wrapped = pDb;
    _opExecutor = pOpExecutor;
  }

  public CommandResult command(final DBObject pCommand) {
    return _opExecutor.execute(() -> _wrapped.command(pCommand));
  }
}
