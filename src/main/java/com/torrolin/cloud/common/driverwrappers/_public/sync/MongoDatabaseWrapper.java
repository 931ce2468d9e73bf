/*
 * Decorates a driver MongoDatabase so that commands, drops and collection or view creation run
 * through a shared OperationExecutor, while reads of the name, codec registry, read preference and
 * concerns go straight to the delegate. Operations run inside wrap(), which hands a Supplier to
 * the executor and returns whatever the executor returns. Methods that hand back another driver
 * object, such as a derived database, a collection or a lazy iterable, return a new wrapper built
 * around the delegate's result and this same executor. That way the routing carries over to
 * everything obtained from this database. Both fields are set once in the constructor and shared
 * with every wrapper derived from it.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.WriteConcern;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.ChangeStreamIterable;
import com.mongodb.client.ClientSession;
import com.mongodb.client.ListCollectionsIterable;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.client.model.CreateCollectionOptions;
import com.mongodb.client.model.CreateViewOptions;
import com.mongodb.lang.NonNull;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;

import java.util.List;
import java.util.function.Supplier;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.conversions.Bson;

public class MongoDatabaseWrapper implements MongoDatabase {

  /**
   * Delegate that does the actual driver work; it is never returned to callers, and every driver
   * object it produces is rewrapped before being handed out.
   */
  private final MongoDatabase _wrapped;
  /**
   * Passed unchanged to every derived wrapper, so a database, its collections and its iterables
   * all share one executor instance.
   */
  private final OperationExecutor _opExecutor;

  public MongoDatabaseWrapper(final MongoDatabase pDb, final OperationExecutor pOpExecutor) {
    _wrapped = pDb;
    _opExecutor = pOpExecutor;
  }

  /**
   * The Supplier is not called here, only handed over, so when and how often the delegate call
   * runs is up to OperationExecutor.execute.
   */
  private <X> X wrap(final Supplier<X> pSupplier) {
    return _opExecutor.execute(pSupplier);
  }

  /**
   * Configuration getters read the delegate directly and bypass the executor.
   */
  @Override
  @NonNull
  public String getName() {
    return _wrapped.getName();
  }

  @Override
  @NonNull
  public CodecRegistry getCodecRegistry() {
    return _wrapped.getCodecRegistry();
  }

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
   * Each with* call builds a fresh wrapper around the delegate's derived database; returning the
   * delegate's result directly would give callers an object whose operations skip the executor.
   */
  @Override
  @NonNull
  public MongoDatabase withCodecRegistry(@NonNull final CodecRegistry codecRegistry) {
    return new MongoDatabaseWrapper(_wrapped.withCodecRegistry(codecRegistry), _opExecutor);
  }

  @Override
  @NonNull
  public MongoDatabase withReadPreference(@NonNull final ReadPreference readPreference) {
    return new MongoDatabaseWrapper(_wrapped.withReadPreference(readPreference), _opExecutor);
  }

  @Override
  @NonNull
  public MongoDatabase withWriteConcern(@NonNull final WriteConcern writeConcern) {
    return new MongoDatabaseWrapper(_wrapped.withWriteConcern(writeConcern), _opExecutor);
  }

  @Override
  @NonNull
  public MongoDatabase withReadConcern(@NonNull final ReadConcern readConcern) {
    return new MongoDatabaseWrapper(_wrapped.withReadConcern(readConcern), _opExecutor);
  }

  /**
   * Obtaining a collection is not routed through wrap(); the returned MongoCollectionWrapper holds
   * the same executor for the collection's own operations.
   */
  @Override
  @NonNull
  public MongoCollection<Document> getCollection(@NonNull final String collectionName) {
    return new MongoCollectionWrapper<>(_wrapped.getCollection(collectionName), _opExecutor);
  }

  /**
   * The typed overload keeps TDocument on the wrapper, so callers get the same generic collection
   * type the delegate produced.
   */
  @Override
  @NonNull
  public <TDocument> MongoCollection<TDocument> getCollection(
      @NonNull final String collectionName, @NonNull final Class<TDocument> tDocumentClass) {
    return new MongoCollectionWrapper<>(
        _wrapped.getCollection(collectionName, tDocumentClass), _opExecutor);
  }

  /**
   * Every runCommand overload follows one pattern: the delegate call is captured in a lambda, the
   * executor runs it, and the value the executor returns, a Document or the requested TResult, is
   * passed back.
   */
  @Override
  @NonNull
  public Document runCommand(@NonNull final Bson command) {
    return wrap(() -> _wrapped.runCommand(command));
  }

  @Override
  @NonNull
  public Document runCommand(
      @NonNull final Bson command, @NonNull final ReadPreference readPreference) {
    return wrap(() -> _wrapped.runCommand(command, readPreference));
  }

  @Override
  @NonNull
  public <TResult> TResult runCommand(
      @NonNull final Bson command, @NonNull final Class<TResult> tResultClass) {
    return wrap(() -> _wrapped.runCommand(command, tResultClass));
  }

  @Override
  @NonNull
  public <TResult> TResult runCommand(
      @NonNull final Bson command,
      @NonNull final ReadPreference readPreference,
      @NonNull final Class<TResult> tResultClass) {
    return wrap(() -> _wrapped.runCommand(command, readPreference, tResultClass));
  }

  /**
   * Session-bound overloads pass the ClientSession straight into the lambda; the executor receives
   * only the Supplier, not the session.
   */
  @Override
  @NonNull
  public Document runCommand(
      @NonNull final ClientSession clientSession, @NonNull final Bson command) {
    return wrap(() -> _wrapped.runCommand(clientSession, command));
  }

  @Override
  @NonNull
  public Document runCommand(
      @NonNull final ClientSession clientSession,
      @NonNull final Bson command,
      @NonNull final ReadPreference readPreference) {
    return wrap(() -> _wrapped.runCommand(clientSession, command, readPreference));
  }

  @Override
  @NonNull
  public <TResult> TResult runCommand(
      @NonNull final ClientSession clientSession,
      @NonNull final Bson command,
      @NonNull final Class<TResult> tResultClass) {
    return wrap(() -> _wrapped.runCommand(clientSession, command, tResultClass));
  }

  @Override
  @NonNull
  public <TResult> TResult runCommand(
      @NonNull final ClientSession clientSession,
      @NonNull final Bson command,
      @NonNull final ReadPreference readPreference,
      @NonNull final Class<TResult> tResultClass) {
    return wrap(() -> _wrapped.runCommand(clientSession, command, readPreference, tResultClass));
  }

  @Override
  @NonNull
  public void drop() {
    wrap(
        () -> {
          _wrapped.drop();
          // Supplier must produce a value, so the void drop returns null, and the value coming
          // back from wrap is discarded.
          return null;
        });
  }

  @Override
  @NonNull
  public void drop(@NonNull final ClientSession clientSession) {
    wrap(
        () -> {
          _wrapped.drop(clientSession);
          return null;
        });
  }

  /**
   * Listing only creates a lazy driver iterable, so nothing is wrapped here; MongoIterableWrapper
   * routes iterator() and cursor() through the shared executor when the names are read.
   */
  @Override
  @NonNull
  public MongoIterable<String> listCollectionNames() {
    return new MongoIterableWrapper<>(_wrapped.listCollectionNames(), _opExecutor);
  }

  /**
   * The list-collections iterable keeps its specific type so its extra options stay available, and
   * it gets the same executor as this database.
   */
  @Override
  @NonNull
  public ListCollectionsIterable<Document> listCollections() {
    return new ListCollectionsIterableWrapper<>(_wrapped.listCollections(), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> ListCollectionsIterable<TResult> listCollections(
      @NonNull final Class<TResult> tResultClass) {
    return new ListCollectionsIterableWrapper<>(
        _wrapped.listCollections(tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public MongoIterable<String> listCollectionNames(@NonNull final ClientSession clientSession) {
    return new MongoIterableWrapper<>(_wrapped.listCollectionNames(clientSession), _opExecutor);
  }

  @Override
  @NonNull
  public ListCollectionsIterable<Document> listCollections(
      @NonNull final ClientSession clientSession) {
    return new ListCollectionsIterableWrapper<>(_wrapped.listCollections(clientSession), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> ListCollectionsIterable<TResult> listCollections(
      @NonNull final ClientSession clientSession,
      @NonNull final Class<TResult> tResultClass) {
    return new ListCollectionsIterableWrapper<>(
        _wrapped.listCollections(clientSession, tResultClass), _opExecutor);
  }

  /**
   * createCollection overloads, like the createView ones below, are void in the driver and use the
   * same null-returning lambda as drop.
   */
  @Override
  @NonNull
  public void createCollection(@NonNull final String collectionName) {
    wrap(
        () -> {
          _wrapped.createCollection(collectionName);
          return null;
        });
  }

  @Override
  @NonNull
  public void createCollection(
      @NonNull final String collectionName,
      @NonNull final CreateCollectionOptions createCollectionOptions) {
    wrap(
        () -> {
          _wrapped.createCollection(collectionName, createCollectionOptions);
          return null;
        });
  }

  @Override
  @NonNull
  public void createCollection(
      @NonNull final ClientSession clientSession, @NonNull final String collectionName) {
    wrap(
        () -> {
          _wrapped.createCollection(clientSession, collectionName);
          return null;
        });
  }

  @Override
  @NonNull
  public void createCollection(
      @NonNull final ClientSession clientSession,
      @NonNull final String collectionName,
      @NonNull final CreateCollectionOptions createCollectionOptions) {
    wrap(
        () -> {
          _wrapped.createCollection(clientSession, collectionName, createCollectionOptions);
          return null;
        });
  }

  /**
   * A view is defined by the aggregation pipeline applied to viewOn; the pipeline list is passed
   * to the delegate as given.
   */
  @Override
  @NonNull
  public void createView(
      @NonNull final String viewName,
      @NonNull final String viewOn,
      @NonNull final List<? extends Bson> pipeline) {
    wrap(
        () -> {
          _wrapped.createView(viewName, viewOn, pipeline);
          return null;
        });
  }

  @Override
  @NonNull
  public void createView(
      @NonNull final String viewName,
      @NonNull final String viewOn,
      @NonNull final List<? extends Bson> pipeline,
      @NonNull final CreateViewOptions createViewOptions) {
    wrap(
        () -> {
          _wrapped.createView(viewName, viewOn, pipeline, createViewOptions);
          return null;
        });
  }

  @Override
  @NonNull
  public void createView(
      @NonNull final ClientSession clientSession,
      @NonNull final String viewName,
      @NonNull final String viewOn,
      @NonNull final List<? extends Bson> pipeline) {
    wrap(
        () -> {
          _wrapped.createView(clientSession, viewName, viewOn, pipeline);
          return null;
        });
  }

  @Override
  @NonNull
  public void createView(
      @NonNull final ClientSession clientSession,
      @NonNull final String viewName,
      @NonNull final String viewOn,
      @NonNull final List<? extends Bson> pipeline,
      @NonNull final CreateViewOptions createViewOptions) {
    wrap(
        () -> {
          _wrapped.createView(clientSession, viewName, viewOn, pipeline, createViewOptions);
          return null;
        });
  }

  /**
   * Each watch overload wraps the delegate's change stream iterable, which the driver does not
   * open at this point, together with the same executor.
   */
  @Override
  @NonNull
  public ChangeStreamIterable<Document> watch() {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> ChangeStreamIterable<TResult> watch(@NonNull final Class<TResult> tResultClass) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public ChangeStreamIterable<Document> watch(@NonNull final List<? extends Bson> pipeline) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(pipeline), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> ChangeStreamIterable<TResult> watch(
      @NonNull final List<? extends Bson> pipeline, @NonNull final Class<TResult> tResultClass) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(pipeline, tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public ChangeStreamIterable<Document> watch(@NonNull final ClientSession clientSession) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(clientSession), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> ChangeStreamIterable<TResult> watch(
      @NonNull final ClientSession clientSession, @NonNull final Class<TResult> tResultClass) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(clientSession, tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public ChangeStreamIterable<Document> watch(
      @NonNull final ClientSession clientSession, @NonNull final List<? extends Bson> pipeline) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(clientSession, pipeline), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> ChangeStreamIterable<TResult> watch(
      @NonNull final ClientSession clientSession,
      @NonNull final List<? extends Bson> pipeline,
      @NonNull final Class<TResult> tResultClass) {
    return new ChangeStreamIterableWrapper<>(_wrapped.watch(clientSession, pipeline, tResultClass), _opExecutor);
  }

  /**
   * The pipeline is not run here; the delegate's AggregateIterable is wrapped with the executor
   * and returned unconsumed.
   */
  @Override
  @NonNull
  public AggregateIterable<Document> aggregate(@NonNull final List<? extends Bson> pipeline) {
    return new AggregateIterableWrapper<>(_wrapped.aggregate(pipeline), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> AggregateIterable<TResult> aggregate(
      @NonNull final List<? extends Bson> pipeline, @NonNull final Class<TResult> tResultClass) {
    return new AggregateIterableWrapper<>(_wrapped.aggregate(pipeline, tResultClass), _opExecutor);
  }

  @Override
  @NonNull
  public AggregateIterable<Document> aggregate(
      @NonNull final ClientSession clientSession, @NonNull final List<? extends Bson> pipeline) {
    return new AggregateIterableWrapper<>(_wrapped.aggregate(clientSession, pipeline), _opExecutor);
  }

  @Override
  @NonNull
  public <TResult> AggregateIterable<TResult> aggregate(
      @NonNull final ClientSession clientSession,
      @NonNull final List<? extends Bson> pipeline,
      @NonNull final Class<TResult> tResultClass) {
    return new AggregateIterableWrapper<>(_wrapped.aggregate(clientSession, pipeline, tResultClass), _opExecutor);
  }
}
