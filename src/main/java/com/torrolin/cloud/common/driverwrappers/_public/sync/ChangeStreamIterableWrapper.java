/*
 * Exposes change streams so that every server round trip goes through the executor. Option setters
 * change the driver ChangeStreamIterable in place and return this wrapper. cursor() opens the
 * stream inside wrap, then wraps the returned cursor so each later hasNext, next or tryNext also
 * runs through the executor. withDocumentClass re-wraps the driver's retyped view in a plain
 * MongoIterableWrapper. The nested cursor class adds only the resume-token accessor to the read
 * behaviour it inherits.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.MongoChangeStreamCursor;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.Collation;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.FullDocument;
import com.mongodb.client.model.changestream.FullDocumentBeforeChange;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

import java.util.concurrent.TimeUnit;

import org.bson.BsonDocument;
import org.bson.BsonTimestamp;
import org.bson.BsonValue;

/**
 * Options return this wrapper; opening the stream and reading its events run through the
 * executor, and the document-class view is re-wrapped.
 */
class ChangeStreamIterableWrapper<T> extends MongoIterableWrapper<ChangeStreamDocument<T>>
    implements ChangeStreamIterable<T> {

  /**
   * This is the same object passed to super, held with its change-stream type so that options and
   * cursor() can reach it.
   */
  private final ChangeStreamIterable<T> _iterable;

  ChangeStreamIterableWrapper(
      final ChangeStreamIterable<T> pIterable, final OperationExecutor pOpExecutor) {
    super(pIterable, pOpExecutor);
    _iterable = pIterable;
  }

  @Override
  public MongoChangeStreamCursor<ChangeStreamDocument<T>> cursor() {
    // Opening the stream is itself a server call, so it is wrapped. The cursor it returns is
    // wrapped again so that reads go through the executor one at a time, not once for the whole
    // life of the stream.
    return new ChangeStreamCursorWrapper<>(wrap(_iterable::cursor), _opExecutor);
  }

  @Override
  public ChangeStreamIterable<T> fullDocument(final FullDocument fullDocument) {
    _iterable.fullDocument(fullDocument);
    return this;
  }

  @Override
  public ChangeStreamIterable<T> fullDocumentBeforeChange(
      final FullDocumentBeforeChange fullDocumentBeforeChange) {
    _iterable.fullDocumentBeforeChange(fullDocumentBeforeChange);
    return this;
  }

  @Override
  public ChangeStreamIterable<T> resumeAfter(final BsonDocument resumeToken) {
    _iterable.resumeAfter(resumeToken);
    return this;
  }

  @Override
  public ChangeStreamIterable<T> batchSize(final int batchSize) {
    _iterable.batchSize(batchSize);
    return this;
  }

  @Override
  public ChangeStreamIterable<T> maxAwaitTime(final long maxAwaitTime, final TimeUnit timeUnit) {
    _iterable.maxAwaitTime(maxAwaitTime, timeUnit);
    return this;
  }

  @Override
  public ChangeStreamIterable<T> collation(final Collation collation) {
    _iterable.collation(collation);
    return this;
  }

  @Override
  public <TDocument> MongoIterable<TDocument> withDocumentClass(final Class<TDocument> clazz) {
    // The driver returns a plain MongoIterable of the new type, which has no change-stream
    // options. It is re-wrapped with the same executor, because returning it bare would let its
    // iteration bypass the executor.
    return new MongoIterableWrapper<>(_iterable.withDocumentClass(clazz), _opExecutor);
  }

  @Override
  public ChangeStreamIterable<T> startAtOperationTime(final BsonTimestamp startAtOperationTime) {
    _iterable.startAtOperationTime(startAtOperationTime);
    return this;
  }

  @Override
  public ChangeStreamIterable<T> startAfter(final BsonDocument startAfter) {
    _iterable.startAfter(startAfter);
    return this;
  }

  @Override
  public ChangeStreamIterable<T> comment(final String comment) {
    _iterable.comment(comment);
    return this;
  }

  @Override
  public ChangeStreamIterable<T> comment(final BsonValue comment) {
    _iterable.comment(comment);
    return this;
  }

  @Override
  public ChangeStreamIterable<T> showExpandedEvents(final boolean showExpandedEvents) {
    _iterable.showExpandedEvents(showExpandedEvents);
    return this;
  }

  /**
   * Reads through the executor as MongoCursorWrapper does, and forwards the resume token.
   */
  private static class ChangeStreamCursorWrapper<X> extends MongoCursorWrapper<X>
      implements MongoChangeStreamCursor<X> {

    /**
     * Kept with the change-stream type because the inherited _wrapped field is only a MongoCursor
     * and has no getResumeToken.
     */
    private final MongoChangeStreamCursor<X> _cursor;

    ChangeStreamCursorWrapper(
        final MongoChangeStreamCursor<X> pCursor, final OperationExecutor pOpExecutor) {
      super(pCursor, pOpExecutor);
      _cursor = pCursor;
    }

    @Override
    public BsonDocument getResumeToken() {
      // Forwarded without the executor, like the other calls that MongoCursorWrapper does not
      // route through it.
      return _cursor.getResumeToken();
    }
  }
}
