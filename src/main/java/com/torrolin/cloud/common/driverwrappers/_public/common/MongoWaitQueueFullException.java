/*
 * Declares an unchecked exception that carries only a message.
 */
package com.torrolin.cloud.common.driverwrappers._public.common;

public class MongoWaitQueueFullException extends RuntimeException {
  public MongoWaitQueueFullException(final String pMsg) {
    super(pMsg);
  }
}
