/*
 * Wraps a driver collection so that each operation which talks to the server runs through a shared
 * OperationExecutor, while keeping the full MongoCollection interface. Count, write, index and
 * rename calls are packed into a Supplier and handed to the executor, which returns the driver's
 * result. Methods that build queries (find, aggregate, distinct, watch, mapReduce, listIndexes) do
 * not call the executor themselves. Instead they return iterable wrappers that receive the same
 * executor. Configuration getters go straight to the driver, and every with* method builds a new
 * wrapper that reuses the executor, so derived collections keep the same routing.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import com.mongodb.MongoNamespace;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.bulk.BulkWriteResult;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.DistinctIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.ListIndexesIterable;
import com.mongodb.client.MapReduceIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.BulkWriteOptions;
import com.mongodb.client.model.CountOptions;
import com.mongodb.client.model.CreateIndexOptions;
import com.mongodb.client.model.DeleteOptions;
import com.mongodb.client.model.DropCollectionOptions;
import com.mongodb.client.model.DropIndexOptions;
import com.mongodb.client.model.EstimatedDocumentCountOptions;
import com.mongodb.client.model.FindOneAndDeleteOptions;
import com.mongodb.client.model.FindOneAndReplaceOptions;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.IndexOptions;
import com.mongodb.client.model.InsertManyOptions;
import com.mongodb.client.model.InsertOneOptions;
import com.mongodb.client.model.RenameCollectionOptions;
import com.mongodb.client.model.ReplaceOptions;
import com.mongodb.client.model.UpdateOptions;
import com.mongodb.client.model.WriteModel;
import com.mongodb.client.result.DeleteResult;
import com.mongodb.client.result.InsertManyResult;
import com.mongodb.client.result.InsertOneResult;
import com.mongodb.client.result.UpdateResult;
import com.mongodb.lang.NonNull;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

import java.util.List;
import java.util.function.Supplier;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;

/**
 * Package-private, so only code in this package can build one. Callers still see an ordinary
 * MongoCollection<T>, and T is passed through to the driver unchanged.
 */
class MongoCollectionWrapper<T> implements MongoCollection<T> {
  /**
   * The driver collection that does the real work. The reference is fixed for this instance, so
   * settings changed by a with* call appear only on the new wrapper that call returns.
   */
  private final MongoCollection<T> _wrapped;
  /**
   * Shared with every wrapper this class creates: derived collections and the find, aggregate,
   * distinct, watch, mapReduce and listIndexes iterables. All of them therefore go through one
   * executor.
   */
  private final OperationExecutor _opExecutor;

  /**
   * Stores both references as given, without null checks. A null collection or executor shows up
   * later as a NullPointerException on the first call that uses it.
   */
  MongoCollectionWrapper(final MongoCollection<T> pCollection, final OperationExecutor pOpExecutor) {
    _wrapped = pCollection;
    _opExecutor = pOpExecutor;
  }

  /**
   * Single entry point into the executor for all value-returning and void operations. The driver
   * call sits inside the supplier, so it runs when the executor invokes it rather than when the
   * lambda is built. Whatever execute returns or throws reaches the caller unchanged.
   */
  private <X> X wrap(final Supplier<X> pSupplier) {
    return _opExecutor.execute(pSupplier);
  }

  /**
   * Plain configuration reads, not routed through the executor. They return the wrapped
   * collection's values, so they describe exactly the settings the delegated operations use.
   */
  @Override
  @NonNull
  public MongoNamespace getNamespace() {
    return _wrapped.getNamespace();
  }

  @Override
  @NonNull
  public Class<T> getDocumentClass() {
    return _wrapped.getDocumentClass();
  }

  @Override
  @NonNull
  public CodecRegistry getCodecRegistry() {
    return _wrapped.getCodecRegistry();
  }

  /**
   * Reflects only this instance. After withReadPreference, the old wrapper keeps its old
   * preference and the returned wrapper reports the new one.
   */
  @Override
  @NonNull
  public ReadPreference getReadPreference() {
    return _wrapped.getReadPreference();
  }

  @Override
  @NonNull
  public WriteConcern getWriteConcern() {
    return _wrapped.getWriteConcern();
  }

  @Override
  @NonNull
  public ReadConcern getReadConcern() {
    return _wrapped.getReadConcern();
  }

  /**
   * The return type is narrowed to MongoCollectionWrapper, which Java's covariant returns allow.
   * Same-package callers can keep the concrete type without a cast.
   */
  @Override
  @NonNull
  public <NewTDocument> MongoCollectionWrapper<NewTDocument> withDocumentClass(
      @NonNull final Class<NewTDocument> clazz) {
    // The driver derives a collection decoding into the new class, and it is wrapped again with
    // the same executor. Returning the driver's collection directly would let later operations
    // skip the executor.
    return new MongoCollectionWrapper<>(_wrapped.withDocumentClass(clazz), _opExecutor);
  }

  /**
   * Like the other with* methods, this leaves the current wrapper untouched and returns a new one
   * around the driver's reconfigured collection.
   */
  @Override
  @NonNull
  public MongoCollectionWrapper<T> withCodecRegistry(@NonNull final CodecRegistry pCodecRegistry) {
    return new MongoCollectionWrapper<>(_wrapped.withCodecRegistry(pCodecRegistry), _opExecutor);
  }

  @Override
  @NonNull
  public MongoCollectionWrapper<T> withReadPreference(
      @NonNull final ReadPreference pReadPreference) {
    return new MongoCollectionWrapper<>(_wrapped.withReadPreference(pReadPreference), _opExecutor);
  }

  /**
   * A new write concern affects only writes made through the returned wrapper. This instance keeps
   * sending its earlier concern.
   */
  @Override
  @NonNull
  public MongoCollectionWrapper<T> withWriteConcern(@NonNull final WriteConcern pWriteConcern) {
    return new MongoCollectionWrapper<>(_wrapped.withWriteConcern(pWriteConcern), _opExecutor);
  }

  @Override
  @NonNull
  public MongoCollectionWrapper<T> withReadConcern(@NonNull final ReadConcern pReadConcern) {
    return new MongoCollectionWrapper<>(_wrapped.withReadConcern(pReadConcern), _opExecutor);
  }

  /**
   * Counting makes a server call, so it goes through wrap. Here the generic result type is Long,
   * which Java unboxes to long on return. A null from the executor would therefore raise a
   * NullPointerException at this point.
   */
  @Override
  @NonNull
  public long countDocuments() {
    // The method reference becomes the Supplier, and the executor decides when to invoke it.
    return wrap(_wrapped::countDocuments);
  }

  /**
   * The filter is captured by the lambda and passed to the driver as is. Any check on it happens
   * in the driver.
   */
  @Override
  @NonNull
  public long countDocuments(@NonNull final Bson pFilter) {
    return wrap(() -> _wrapped.countDocuments(pFilter));
  }

  @Override
  @NonNull
  public long countDocuments(@NonNull Bson filter, @NonNull CountOptions options) {
    return wrap(() -> _wrapped.countDocuments(filter, options));
  }

  /**
   * Session overloads pass the ClientSession through unchanged, so the count runs inside that
   * session and any transaction on it.
   */
  @Override
  @NonNull
  public long countDocuments(@NonNull ClientSession clientSession) {
    return wrap(() -> _wrapped.countDocuments(clientSession));
  }

  @Override
  @NonNull
  public long countDocuments(@NonNull ClientSession clientSession, @NonNull Bson filter) {
    return wrap(() -> _wrapped.countDocuments(clientSession, filter));
  }

  @Override
  @NonNull
  public long countDocuments(@NonNull ClientSession clientSession, @NonNull Bson filter, @NonNull CountOptions options) {
    return wrap(() -> _wrapped.countDocuments(clientSession, filter, options));
  }

  /**
   * Goes through the executor just like countDocuments. The estimate itself is produced by the
   * driver and server.
   */
  @Override
  @NonNull
  public long estimatedDocumentCount() {
    return wrap(_wrapped::estimatedDocumentCount);
  }

  @Override
  @NonNull
  public long estimatedDocumentCount(@NonNull EstimatedDocumentCountOptions options) {
    return wrap(() -> _wrapped.estimatedDocumentCount(options));
  }

  /**
   * No executor call here. The driver's distinct only builds a lazy iterable, and it is handed to
   * DistinctIterableWrapper together with the executor.
   */
  @Override
  @NonNull
  public <TResult> DistinctIterable<TResult> distinct(@NonNull String fieldName,
      @NonNull Class<TResult> tResultClass) {
    return new DistinctIterableWrapper<>(_wrapped.distinct(fieldName, tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> DistinctIterable<TResult> distinct(@NonNull String fieldName,
      @NonNull Bson filter, @NonNull Class<TResult> tResultClass) {
    // The filter is passed to the driver's builder, and the wrapper receives the builder that
    // already contains it.
    return new DistinctIterableWrapper<>(_wrapped.distinct(fieldName, filter, tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> DistinctIterable<TResult> distinct(@NonNull ClientSession clientSession,
      @NonNull String fieldName,
      @NonNull Class<TResult> tResultClass) {
    return new DistinctIterableWrapper<>(_wrapped.distinct(clientSession, fieldName, tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> DistinctIterable<TResult> distinct(@NonNull ClientSession clientSession,
      @NonNull String fieldName,
      @NonNull Bson filter, @NonNull Class<TResult> tResultClass) {
    return new DistinctIterableWrapper<>(_wrapped.distinct(clientSession, fieldName, filter, tResultClass),
        _opExecutor);
  }

  /**
   * Building a find does not contact the server, so nothing is wrapped yet. The returned
   * FindIterableWrapper holds the executor for the work that happens when results are read.
   */
  @Override
  @NonNull
  public FindIterable<T> find() {
    return new FindIterableWrapper<>(_wrapped.find(), _opExecutor);
  }

  /**
   * The class overloads hand the decode type to the driver. The wrapper's type parameter follows
   * TResult rather than T.
   */
  @Override
  @NonNull
  public <TResult> FindIterable<TResult> find(@NonNull Class<TResult> resultClass) {
    return new FindIterableWrapper<>(_wrapped.find(resultClass), _opExecutor);
  }

  @Override
  @NonNull
  public FindIterable<T> find(@NonNull Bson filter) {
    return new FindIterableWrapper<>(_wrapped.find(filter), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> FindIterable<TResult> find(@NonNull Bson filter,
      @NonNull Class<TResult> tResultClass) {
    return new FindIterableWrapper<>(_wrapped.find(filter, tResultClass), _opExecutor);
  }

  /**
   * The session is bound into the driver's iterable when it is built, so the wrapper needs no
   * session handling of its own.
   */
  @Override
  @NonNull
  public FindIterable<T> find(@NonNull ClientSession clientSession) {
    return new FindIterableWrapper<>(_wrapped.find(clientSession), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> FindIterable<TResult> find(@NonNull ClientSession clientSession,
      @NonNull Class<TResult> tResultClass) {
    return new FindIterableWrapper<>(_wrapped.find(clientSession, tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public FindIterable<T> find(@NonNull ClientSession clientSession, @NonNull Bson filter) {
    return new FindIterableWrapper<>(_wrapped.find(clientSession, filter), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> FindIterable<TResult> find(@NonNull ClientSession clientSession,
      @NonNull Bson filter,
      @NonNull Class<TResult> tResultClass) {
    return new FindIterableWrapper<>(_wrapped.find(clientSession, filter, tResultClass), _opExecutor);
  }

  /**
   * Aggregation follows the same pattern as find. The driver builds the pipeline iterable and
   * AggregateIterableWrapper receives it along with the executor.
   */
  @Override
  @NonNull
  public AggregateIterable<T> aggregate(@NonNull List<? extends Bson> pipeline) {
    return new AggregateIterableWrapper<>(_wrapped.aggregate(pipeline), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> AggregateIterable<TResult> aggregate(@NonNull List<? extends Bson> pipeline,
      @NonNull Class<TResult> tResultClass) {
    // The pipeline list is passed by reference to the driver. Whether later changes to it are seen
    // depends on the driver.
    return new AggregateIterableWrapper<>(_wrapped.aggregate(pipeline, tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public AggregateIterable<T> aggregate(@NonNull ClientSession clientSession,
      @NonNull List<? extends Bson> pipeline) {
    return new AggregateIterableWrapper<>(_wrapped.aggregate(clientSession, pipeline), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> AggregateIterable<TResult> aggregate(@NonNull ClientSession clientSession,
      @NonNull List<? extends Bson> pipeline, @NonNull Class<TResult> tResultClass) {
    return new AggregateIterableWrapper<>(_wrapped.aggregate(clientSession, pipeline, tResultClass),
        _opExecutor);
  }

  /**
   * Change streams are also only built here. The driver's iterable goes to
   * ChangeStreamIterableWrapper with the shared executor, and no server call happens in this
   * method.
   */
  @Override
  @NonNull
  public ChangeStreamIterable<T> watch() {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> ChangeStreamIterable<TResult> watch(@NonNull Class<TResult> tResultClass) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(tResultClass), _opExecutor);
  }

  /**
   * The pipeline stages given here filter or reshape the change events before they reach the
   * caller.
   */
  @Override
  @NonNull
  public ChangeStreamIterable<T> watch(@NonNull List<? extends Bson> pipeline) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(pipeline), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> ChangeStreamIterable<TResult> watch(@NonNull List<? extends Bson> pipeline,
      @NonNull Class<TResult> tResultClass) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(pipeline, tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public ChangeStreamIterable<T> watch(@NonNull ClientSession clientSession) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(clientSession), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> ChangeStreamIterable<TResult> watch(@NonNull ClientSession clientSession,
      @NonNull Class<TResult> tResultClass) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(clientSession, tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public ChangeStreamIterable<T> watch(@NonNull ClientSession clientSession,
      @NonNull List<? extends Bson> pipeline) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(clientSession, pipeline), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> ChangeStreamIterable<TResult> watch(@NonNull ClientSession clientSession,
      @NonNull List<? extends Bson> pipeline,
      @NonNull Class<TResult> tResultClass) {
    return new ChangeStreamIterableWrapper<>(
        _wrapped.watch(clientSession, pipeline, tResultClass), _opExecutor);
  }

  /**
   * Kept because the interface declares it, and marked deprecated to match. It builds a
   * MapReduceIterableWrapper around the driver's map-reduce iterable, in the same way as find and
   * aggregate.
   */
  @Override
  @NonNull
  @Deprecated
  public MapReduceIterable<T> mapReduce(@NonNull String mapFunction,
      @NonNull String reduceFunction) {
    return new MapReduceIterableWrapper<>(_wrapped.mapReduce(mapFunction, reduceFunction), _opExecutor);
  }

  @Override
  @NonNull
  @Deprecated
  public <TResult> MapReduceIterable<TResult> mapReduce(@NonNull String mapFunction,
      @NonNull String reduceFunction,
      @NonNull Class<TResult> tResultClass) {
    return new MapReduceIterableWrapper<>(
        _wrapped.mapReduce(mapFunction, reduceFunction, tResultClass), _opExecutor);
  }

  /**
   * The session variant binds the session into the driver's iterable before it is wrapped.
   */
  @Override
  @NonNull
  @Deprecated
  public MapReduceIterable<T> mapReduce(@NonNull ClientSession clientSession,
      @NonNull String mapFunction, @NonNull String reduceFunction) {
    return new MapReduceIterableWrapper<>(
        _wrapped.mapReduce(clientSession, mapFunction, reduceFunction), _opExecutor);
  }

  @Override
  @NonNull
  @Deprecated
  public <TResult> MapReduceIterable<TResult> mapReduce(@NonNull ClientSession clientSession,
      @NonNull String mapFunction,
      @NonNull String reduceFunction, @NonNull Class<TResult> tResultClass) {
    return new MapReduceIterableWrapper<>(
        _wrapped.mapReduce(clientSession, mapFunction, reduceFunction, tResultClass), _opExecutor);
  }

  /**
   * The whole request list goes to the driver in one call inside the executor, so the executor
   * sees one bulk operation rather than one per model.
   */
  @Override
  @NonNull
  public BulkWriteResult bulkWrite(
      @NonNull List<? extends WriteModel<? extends T>> requests) {
    return wrap(() -> _wrapped.bulkWrite(requests));
  }

  @Override
  @NonNull
  public BulkWriteResult bulkWrite(
      @NonNull List<? extends WriteModel<? extends T>> requests,
      @NonNull BulkWriteOptions options) {
    return wrap(() -> _wrapped.bulkWrite(requests, options));
  }

  @Override
  @NonNull
  public BulkWriteResult bulkWrite(@NonNull ClientSession clientSession,
      @NonNull List<? extends WriteModel<? extends T>> requests) {
    // Adding a session does not change the routing. The same single executor call carries it to
    // the driver.
    return wrap(() -> _wrapped.bulkWrite(clientSession, requests));
  }

  @Override
  @NonNull
  public BulkWriteResult bulkWrite(@NonNull ClientSession clientSession,
      @NonNull List<? extends WriteModel<? extends T>> requests,
      @NonNull BulkWriteOptions options) {
    return wrap(() -> _wrapped.bulkWrite(clientSession, requests, options));
  }

  /**
   * A single insert becomes one executor call. The InsertOneResult comes from the driver.
   */
  @Override
  @NonNull
  public InsertOneResult insertOne(@NonNull T document) {
    return wrap(() -> _wrapped.insertOne(document));
  }

  @Override
  @NonNull
  public InsertOneResult insertOne(@NonNull T document, @NonNull InsertOneOptions options) {
    return wrap(() -> _wrapped.insertOne(document, options));
  }

  @Override
  @NonNull
  public InsertOneResult insertOne(@NonNull ClientSession clientSession, @NonNull T document) {
    return wrap(() -> _wrapped.insertOne(clientSession, document));
  }

  @Override
  @NonNull
  public InsertOneResult insertOne(@NonNull ClientSession clientSession, @NonNull T document,
      @NonNull InsertOneOptions options) {
    return wrap(() -> _wrapped.insertOne(clientSession, document, options));
  }

  /**
   * The list is passed by reference. Its order and the driver's handling of empty or partly
   * failing batches are not changed here.
   */
  @Override
  @NonNull
  public InsertManyResult insertMany(@NonNull List<? extends T> documents) {
    return wrap(() -> _wrapped.insertMany(documents));
  }

  @Override
  @NonNull
  public InsertManyResult insertMany(@NonNull List<? extends T> documents, @NonNull InsertManyOptions options) {
    return wrap(() -> _wrapped.insertMany(documents, options));
  }

  @Override
  @NonNull
  public InsertManyResult insertMany(@NonNull ClientSession clientSession,
      @NonNull List<? extends T> documents) {
    return wrap(() -> _wrapped.insertMany(clientSession, documents));
  }

  @Override
  @NonNull
  public InsertManyResult insertMany(@NonNull ClientSession clientSession,
      @NonNull List<? extends T> documents,
      @NonNull InsertManyOptions options) {
    return wrap(() -> _wrapped.insertMany(clientSession, documents, options));
  }

  /**
   * Deletes follow the same pattern as the other writes: one supplier per call, and the driver's
   * DeleteResult is returned unchanged.
   */
  @Override
  @NonNull
  public DeleteResult deleteOne(@NonNull Bson filter) {
    return wrap(() -> _wrapped.deleteOne(filter));
  }

  @Override
  @NonNull
  public DeleteResult deleteOne(@NonNull Bson filter, @NonNull DeleteOptions options) {
    return wrap(() -> _wrapped.deleteOne(filter, options));
  }

  @Override
  @NonNull
  public DeleteResult deleteOne(@NonNull ClientSession clientSession, @NonNull Bson filter) {
    return wrap(() -> _wrapped.deleteOne(clientSession, filter));
  }

  @Override
  @NonNull
  public DeleteResult deleteOne(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull DeleteOptions options) {
    return wrap(() -> _wrapped.deleteOne(clientSession, filter, options));
  }

  /**
   * Removes every document the filter matches, in one driver call inside the executor.
   */
  @Override
  @NonNull
  public DeleteResult deleteMany(@NonNull Bson filter) {
    return wrap(() -> _wrapped.deleteMany(filter));
  }

  @Override
  @NonNull
  public DeleteResult deleteMany(@NonNull Bson filter, @NonNull DeleteOptions options) {
    return wrap(() -> _wrapped.deleteMany(filter, options));
  }

  @Override
  @NonNull
  public DeleteResult deleteMany(@NonNull ClientSession clientSession, @NonNull Bson filter) {
    return wrap(() -> _wrapped.deleteMany(clientSession, filter));
  }

  @Override
  @NonNull
  public DeleteResult deleteMany(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull DeleteOptions options) {
    return wrap(() -> _wrapped.deleteMany(clientSession, filter, options));
  }

  /**
   * Replacement keeps the T-typed document as given. The UpdateResult comes back from the driver.
   */
  @Override
  @NonNull
  public UpdateResult replaceOne(@NonNull Bson filter, @NonNull T replacement) {
    return wrap(() -> _wrapped.replaceOne(filter, replacement));
  }

  @Override
  @NonNull
  public UpdateResult replaceOne(@NonNull Bson filter, @NonNull T replacement,
      @NonNull ReplaceOptions replaceOptions) {
    return wrap(() -> _wrapped.replaceOne(filter, replacement, replaceOptions));
  }

  @Override
  @NonNull
  public UpdateResult replaceOne(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull T replacement) {
    return wrap(() -> _wrapped.replaceOne(clientSession, filter, replacement));
  }

  @Override
  @NonNull
  public UpdateResult replaceOne(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull T replacement, @NonNull ReplaceOptions replaceOptions) {
    return wrap(() -> _wrapped.replaceOne(clientSession, filter, replacement, replaceOptions));
  }

  /**
   * This overload takes a single update document. The List overloads further down take an
   * aggregation-pipeline update instead.
   */
  @Override
  @NonNull
  public UpdateResult updateOne(@NonNull Bson filter, @NonNull Bson update) {
    return wrap(() -> _wrapped.updateOne(filter, update));
  }

  @Override
  @NonNull
  public UpdateResult updateOne(@NonNull Bson filter, @NonNull Bson update,
      @NonNull UpdateOptions updateOptions) {
    return wrap(() -> _wrapped.updateOne(filter, update, updateOptions));
  }

  @Override
  @NonNull
  public UpdateResult updateOne(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull Bson update) {
    return wrap(() -> _wrapped.updateOne(clientSession, filter, update));
  }

  @Override
  @NonNull
  public UpdateResult updateOne(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull Bson update, @NonNull UpdateOptions updateOptions) {
    return wrap(() -> _wrapped.updateOne(clientSession, filter, update, updateOptions));
  }

  /**
   * Pipeline form: the list of stages is passed to the driver, which selects its pipeline-update
   * overload from the argument type.
   */
  @Override
  @NonNull
  public UpdateResult updateOne(@NonNull Bson filter,
      @NonNull List<? extends Bson> update) {
    return wrap(() -> _wrapped.updateOne(filter, update));
  }

  @Override
  @NonNull
  public UpdateResult updateOne(@NonNull Bson filter,
      @NonNull List<? extends Bson> update,
      @NonNull UpdateOptions updateOptions) {
    return wrap(() -> _wrapped.updateOne(filter, update, updateOptions));
  }

  @Override
  @NonNull
  public UpdateResult updateOne(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull List<? extends Bson> update) {
    return wrap(() -> _wrapped.updateOne(clientSession, filter, update));
  }

  @Override
  @NonNull
  public UpdateResult updateOne(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull List<? extends Bson> update, @NonNull UpdateOptions updateOptions) {
    return wrap(() -> _wrapped.updateOne(clientSession, filter, update, updateOptions));
  }

  /**
   * Same routing as updateOne, but the driver applies the update to every matching document.
   */
  @Override
  @NonNull
  public UpdateResult updateMany(@NonNull Bson filter, @NonNull Bson update) {
    return wrap(() -> _wrapped.updateMany(filter, update));
  }

  @Override
  @NonNull
  public UpdateResult updateMany(@NonNull Bson filter, @NonNull Bson update,
      @NonNull UpdateOptions updateOptions) {
    return wrap(() -> _wrapped.updateMany(filter, update, updateOptions));
  }

  @Override
  @NonNull
  public UpdateResult updateMany(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull Bson update) {
    return wrap(() -> _wrapped.updateMany(clientSession, filter, update));
  }

  @Override
  @NonNull
  public UpdateResult updateMany(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull Bson update, @NonNull UpdateOptions updateOptions) {
    return wrap(() -> _wrapped.updateMany(clientSession, filter, update, updateOptions));
  }

  /**
   * Pipeline-style updateMany, passed through to the driver in the same way as the single-document
   * form.
   */
  @Override
  @NonNull
  public UpdateResult updateMany(@NonNull Bson filter,
      @NonNull List<? extends Bson> update) {
    return wrap(() -> _wrapped.updateMany(filter, update));
  }

  @Override
  @NonNull
  public UpdateResult updateMany(@NonNull Bson filter,
      @NonNull List<? extends Bson> update,
      @NonNull UpdateOptions updateOptions) {
    return wrap(() -> _wrapped.updateMany(filter, update, updateOptions));
  }

  @Override
  @NonNull
  public UpdateResult updateMany(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull List<? extends Bson> update) {
    return wrap(() -> _wrapped.updateMany(clientSession, filter, update));
  }

  @Override
  @NonNull
  public UpdateResult updateMany(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull List<? extends Bson> update, @NonNull UpdateOptions updateOptions) {
    return wrap(() -> _wrapped.updateMany(clientSession, filter, update, updateOptions));
  }

  /**
   * Returns whatever document the driver returns, decoded as T. The value is neither inspected nor
   * replaced here.
   */
  @Override
  @NonNull
  public T findOneAndDelete(@NonNull Bson filter) {
    return wrap(() -> _wrapped.findOneAndDelete(filter));
  }

  @Override
  @NonNull
  public T findOneAndDelete(@NonNull Bson filter,
      @NonNull FindOneAndDeleteOptions options) {
    return wrap(() -> _wrapped.findOneAndDelete(filter, options));
  }

  @Override
  @NonNull
  public T findOneAndDelete(@NonNull ClientSession clientSession, @NonNull Bson filter) {
    return wrap(() -> _wrapped.findOneAndDelete(clientSession, filter));
  }

  @Override
  @NonNull
  public T findOneAndDelete(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull FindOneAndDeleteOptions options) {
    return wrap(() -> _wrapped.findOneAndDelete(clientSession, filter, options));
  }

  /**
   * Whether the old or the new document comes back is decided by the driver and the options passed
   * in; this method returns it as is.
   */
  @Override
  @NonNull
  public T findOneAndReplace(@NonNull Bson filter, @NonNull T replacement) {
    return wrap(() -> _wrapped.findOneAndReplace(filter, replacement));
  }

  @Override
  @NonNull
  public T findOneAndReplace(@NonNull Bson filter, @NonNull T replacement,
      @NonNull FindOneAndReplaceOptions options) {
    return wrap(() -> _wrapped.findOneAndReplace(filter, replacement, options));
  }

  @Override
  @NonNull
  public T findOneAndReplace(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull T replacement) {
    return wrap(() -> _wrapped.findOneAndReplace(clientSession, filter, replacement));
  }

  @Override
  @NonNull
  public T findOneAndReplace(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull T replacement, @NonNull FindOneAndReplaceOptions options) {
    return wrap(() -> _wrapped.findOneAndReplace(clientSession, filter, replacement, options));
  }

  /**
   * Atomic find-and-modify as a single executor call, so the lookup and the change cannot be split
   * by the executor.
   */
  @Override
  @NonNull
  public T findOneAndUpdate(@NonNull Bson filter, @NonNull Bson update) {
    return wrap(() -> _wrapped.findOneAndUpdate(filter, update));
  }

  @Override
  @NonNull
  public T findOneAndUpdate(@NonNull Bson filter, @NonNull Bson update,
      @NonNull FindOneAndUpdateOptions options) {
    return wrap(() -> _wrapped.findOneAndUpdate(filter, update, options));
  }

  @Override
  @NonNull
  public T findOneAndUpdate(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull Bson update) {
    return wrap(() -> _wrapped.findOneAndUpdate(clientSession, filter, update));
  }

  @Override
  @NonNull
  public T findOneAndUpdate(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull Bson update,
      @NonNull FindOneAndUpdateOptions options) {
    return wrap(() -> _wrapped.findOneAndUpdate(clientSession, filter, update, options));
  }

  /**
   * Pipeline-update overload of findOneAndUpdate, using the same single-call routing.
   */
  @Override
  @NonNull
  public T findOneAndUpdate(@NonNull Bson filter,
      @NonNull List<? extends Bson> update) {
    return wrap(() -> _wrapped.findOneAndUpdate(filter, update));
  }

  @Override
  @NonNull
  public T findOneAndUpdate(@NonNull Bson filter,
      @NonNull List<? extends Bson> update,
      @NonNull FindOneAndUpdateOptions options) {
    return wrap(() -> _wrapped.findOneAndUpdate(filter, update, options));
  }

  @Override
  @NonNull
  public T findOneAndUpdate(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull List<? extends Bson> update) {
    return wrap(() -> _wrapped.findOneAndUpdate(clientSession, filter, update));
  }

  @Override
  @NonNull
  public T findOneAndUpdate(@NonNull ClientSession clientSession, @NonNull Bson filter,
      @NonNull List<? extends Bson> update, @NonNull FindOneAndUpdateOptions options) {
    return wrap(() -> _wrapped.findOneAndUpdate(clientSession, filter, update, options));
  }

  /**
   * Void operations still need a Supplier, so the lambda runs the driver call and returns null.
   * That null is discarded.
   */
  @Override
  @NonNull
  public void drop() {
    // The null returned inside this lambda is the only value the executor sees, and callers never
    // get it back.
    wrap(() -> {
      _wrapped.drop();
      return null;
    });
  }

  /**
   * Drops this collection from the Database
   *
   * @param clientSession the client session with which to associate this operation
   */
  @Override
  @NonNull
  public void drop(@NonNull final ClientSession clientSession) {
    // The session is captured by the lambda, so the drop runs inside it once the executor invokes
    // the supplier.
    wrap(() -> {
      _wrapped.drop(clientSession);
      return null;
    });
  }

  /**
   * Returns the index name produced by the driver, passed through from the executor.
   */
  @Override
  @NonNull
  public String createIndex(@NonNull final Bson keys) {
    return wrap(() -> _wrapped.createIndex(keys));
  }

  @Override
  @NonNull
  public String createIndex(@NonNull final Bson keys,
      @NonNull IndexOptions indexOptions) {
    return wrap(() -> _wrapped.createIndex(keys, indexOptions));
  }

  @Override
  @NonNull
  public String createIndex(@NonNull final ClientSession clientSession, @NonNull final Bson keys) {
    return wrap(() -> _wrapped.createIndex(clientSession, keys));
  }

  @Override
  @NonNull
  public String createIndex(@NonNull final ClientSession clientSession, @NonNull final Bson keys,
      @NonNull IndexOptions indexOptions) {
    return wrap(() -> _wrapped.createIndex(clientSession, keys, indexOptions));
  }

  /**
   * All index models go in one driver call, so the executor sees a single operation. The returned
   * list holds the driver's index names.
   */
  @Override
  @NonNull
  public List<String> createIndexes(@NonNull List<IndexModel> indexes) {
    return wrap(() -> _wrapped.createIndexes(indexes));
  }

  @Override
  @NonNull
  public List<String> createIndexes(@NonNull List<IndexModel> indexes,
      @NonNull CreateIndexOptions createIndexOptions) {
    return wrap(() -> _wrapped.createIndexes(indexes, createIndexOptions));
  }

  @Override
  @NonNull
  public List<String> createIndexes(@NonNull ClientSession clientSession,
      @NonNull List<IndexModel> indexes) {
    return wrap(() -> _wrapped.createIndexes(clientSession, indexes));
  }

  @Override
  @NonNull
  public List<String> createIndexes(@NonNull ClientSession clientSession,
      @NonNull List<IndexModel> indexes, @NonNull CreateIndexOptions createIndexOptions) {
    return wrap(() -> _wrapped.createIndexes(clientSession, indexes, createIndexOptions));
  }

  /**
   * The default overloads decode index descriptions as Document. The driver's iterable is wrapped
   * with the executor instead of being run here.
   */
  @Override
  @NonNull
  public ListIndexesIterable<Document> listIndexes() {
    return new ListIndexesIterableWrapper<>(_wrapped.listIndexes(), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> ListIndexesIterable<TResult> listIndexes(@NonNull Class<TResult> tResultClass) {
    return new ListIndexesIterableWrapper<>(_wrapped.listIndexes(tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public ListIndexesIterable<Document> listIndexes(@NonNull ClientSession clientSession) {
    return new ListIndexesIterableWrapper<>(_wrapped.listIndexes(clientSession), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> ListIndexesIterable<TResult> listIndexes(@NonNull ClientSession clientSession,
      @NonNull Class<TResult> tResultClass) {
    return new ListIndexesIterableWrapper<>(_wrapped.listIndexes(clientSession, tResultClass), _opExecutor);
  }

  /**
   * Drop by name, run through the executor with the null-returning supplier pattern used by every
   * void method.
   */
  @Override
  @NonNull
  public void dropIndex(@NonNull String indexName) {
    wrap(() -> {
      _wrapped.dropIndex(indexName);
      return null;
    });
  }

  @Override
  @NonNull
  public void dropIndex(@NonNull String indexName,
      @NonNull DropIndexOptions dropIndexOptions) {
    wrap(() -> {
      _wrapped.dropIndex(indexName, dropIndexOptions);
      return null;
    });
  }

  /**
   * Drop by key pattern instead of by name. The driver resolves which index matches.
   */
  @Override
  @NonNull
  public void dropIndex(@NonNull Bson keys) {
    wrap(() -> {
      _wrapped.dropIndex(keys);
      return null;
    });
  }

  @Override
  @NonNull
  public void dropIndex(@NonNull Bson keys, @NonNull DropIndexOptions dropIndexOptions) {
    wrap(() -> {
      _wrapped.dropIndex(keys, dropIndexOptions);
      return null;
    });
  }

  /**
   * The session overloads of dropIndex capture the session in the lambda just like the other
   * arguments.
   */
  @Override
  @NonNull
  public void dropIndex(@NonNull ClientSession clientSession, @NonNull String indexName) {
    wrap(() -> {
      _wrapped.dropIndex(clientSession, indexName);
      return null;
    });
  }

  @Override
  @NonNull
  public void dropIndex(@NonNull ClientSession clientSession, @NonNull Bson keys) {
    wrap(() -> {
      _wrapped.dropIndex(clientSession, keys);
      return null;
    });
  }

  @Override
  @NonNull
  public void dropIndex(@NonNull ClientSession clientSession, @NonNull String indexName,
      @NonNull DropIndexOptions dropIndexOptions) {
    wrap(() -> {
      _wrapped.dropIndex(clientSession, indexName, dropIndexOptions);
      return null;
    });
  }

  @Override
  @NonNull
  public void dropIndex(@NonNull ClientSession clientSession, @NonNull Bson keys,
      @NonNull DropIndexOptions dropIndexOptions) {
    wrap(() -> {
      _wrapped.dropIndex(clientSession, keys, dropIndexOptions);
      return null;
    });
  }

  /**
   * Removes indexes in bulk with one executor call. Which indexes survive is decided by the driver
   * and server.
   */
  @Override
  @NonNull
  public void dropIndexes() {
    wrap(() -> {
      _wrapped.dropIndexes();
      return null;
    });
  }

  @Override
  @NonNull
  public void dropIndexes(@NonNull ClientSession clientSession) {
    wrap(() -> {
      _wrapped.dropIndexes(clientSession);
      return null;
    });
  }

  /**
   * The options are passed to the driver unchanged.
   */
  @Override
  @NonNull
  public void dropIndexes(@NonNull DropIndexOptions dropIndexOptions) {
    wrap(() -> {
      _wrapped.dropIndexes(dropIndexOptions);
      return null;
    });
  }

  @Override
  @NonNull
  public void dropIndexes(@NonNull ClientSession clientSession,
      @NonNull DropIndexOptions dropIndexOptions) {
    wrap(() -> {
      _wrapped.dropIndexes(clientSession, dropIndexOptions);
      return null;
    });
  }

  /**
   * Renaming does not update this wrapper. getNamespace still reports the old namespace, because
   * the wrapped driver collection is not replaced.
   */
  @Override
  @NonNull
  public void renameCollection(@NonNull MongoNamespace newCollectionNamespace) {
    wrap(() -> {
      _wrapped.renameCollection(newCollectionNamespace);
      return null;
    });
  }

  @Override
  @NonNull
  public void renameCollection(@NonNull MongoNamespace newCollectionNamespace,
      @NonNull RenameCollectionOptions renameCollectionOptions) {
    wrap(() -> {
      _wrapped.renameCollection(newCollectionNamespace, renameCollectionOptions);
      return null;
    });
  }

  /**
   * Session variant of the rename, using the same null-returning supplier.
   */
  @Override
  @NonNull
  public void renameCollection(@NonNull ClientSession clientSession,
      @NonNull MongoNamespace newCollectionNamespace) {
    wrap(() -> {
      _wrapped.renameCollection(clientSession, newCollectionNamespace);
      return null;
    });
  }

  @Override
  @NonNull
  public void renameCollection(@NonNull ClientSession clientSession,
      @NonNull MongoNamespace newCollectionNamespace,
      @NonNull RenameCollectionOptions renameCollectionOptions) {
    wrap(() -> {
      _wrapped.renameCollection(clientSession, newCollectionNamespace, renameCollectionOptions);
      return null;
    });
  }

  /**
   * Drop overload that takes DropCollectionOptions, routed like the other drops. The options reach
   * the driver unchanged.
   */
  @Override
  @NonNull
  public void drop(
      @NonNull DropCollectionOptions dropCollectionOptions) {
    wrap(() -> {
      _wrapped.drop(dropCollectionOptions);
      return null;
    });
  }

  /**
   * Combines a session with drop options. Both are captured by the lambda and passed through in
   * one driver call.
   */
  @Override
  @NonNull
  public void drop(
      @NonNull ClientSession clientSession,
      @NonNull DropCollectionOptions dropCollectionOptions) {
    wrap(() -> {
      _wrapped.drop(clientSession, dropCollectionOptions);
      return null;
    });
  }
}
