/*
 * Declares running a supplier for its result, plus calls that mark the start and end of an
 * execution.
 */
package com.torrolin.cloud.common.driverwrappers._public.common;

import java.util.function.Supplier;

public interface OperationExecutor {

  <T> T execute(Supplier<T> pSupplier);

  void beginExecution();

  void endExecution();
}
