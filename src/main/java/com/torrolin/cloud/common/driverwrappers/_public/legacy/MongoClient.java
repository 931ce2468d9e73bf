package com.torrolin.cloud.common.driverwrappers._public.legacy;

import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBObject;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.ServerAddress;
import com.mongodb.WriteConcern;
import com.mongodb.client.ListDatabasesIterable;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.MongoIterable;
import com.mongodb.connection.ClusterConnectionMode;
import com.mongodb.connection.ClusterDescription;
import com.mongodb.connection.ClusterType;
import com.mongodb.connection.ServerDescription;
import com.mongodb.internal.connection.ServerAddressHelper;
import com.mongodb.lang.Nullable;
import com.torrolin.cloud.common.driverwrappers._public.common.Bulkhead;
import com.torrolin.cloud.common.driverwrappers._public.common.MongoUriWaitQueueOptions;
import com.torrolin.cloud.common.driverwrappers._public.common.OperationExecutor;
import com.torrolin.cloud.common.driverwrappers._public.sync.ListDatabasesIterableWrapper;
import com.torrolin.cloud.common.driverwrappers._public.sync.MongoDatabaseWrapper;
import com.torrolin.cloud.common.driverwrappers._public.sync.MongoIterableWrapper;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.bson.Document;
import org.bson.UuidRepresentation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps a driver Mongo / MongoClient object so that its operations run through an
 * OperationExecutor.
 */
public class MongoClient implements AutoCloseable {

  /**
   * Poll interval in milliseconds for getCurrentClusterDescription; a 30_000 ms budget allows
   * roughly 300 sleeps before giving up.
   */
  static final int SLEEP_PER_CYCLE = 100;

  static final MongoClientOptions DEFAULT_OPTIONS =
      MongoClientOptions.builder()
          .uuidRepresentation(UuidRepresentation.STANDARD)
          // effectively postpones the connection pool maintenance task
          .maintenanceInitialDelay(Long.MAX_VALUE)
          .build();

  private static final Logger LOG = LoggerFactory.getLogger(MongoClient.class);

  private final com.mongodb.MongoClient _mongoClient;

  private final OperationExecutor _operationExecutor;

  /**
   * Total time in milliseconds that getCurrentClusterDescription waits for the cluster type to
   * become known. Constructors that receive MongoClientOptions replace it with the server
   * selection timeout. The rest, including both URI constructors, keep 30_000. A negative timeout
   * puts the deadline in the past, so only one description is read and nothing is awaited.
   */
  private int _clusterDescriptionTotalSleep = 30_000;

  /**
   * Constructs a client connection to the local MongoDB instance on 127.0.0.1: 27017
   */
  public MongoClient() {
    this(Bulkhead.DEFAULT_BULKHEAD);
  }

  /**
   * Constructs a client connection to the local MongoDB instance on 127.0.0.1: 27017
   */
  public MongoClient(final OperationExecutor pOperationExecutor) {
    _mongoClient = new com.mongodb.MongoClient(new ServerAddress(), DEFAULT_OPTIONS);
    _operationExecutor = pOperationExecutor;
  }

  /**
   * Constructor using a preconfigured driver MongoClient.
   *
   * <p>Creates a MongoClient with the default bulkhead.
   *
   * @param pMongo the MongoClient to wrap
   */
  public MongoClient(final com.mongodb.MongoClient pMongo) {
    this(pMongo, Bulkhead.DEFAULT_BULKHEAD);
  }

  /**
   * Constructor using a preconfigured driver MongoClient, with a high waiting queue.
   *
   * @param pMongo the MongoClient to wrap
   * @param pOperationExecutor the custom number of connections to allow for waiting to spawn in the
   *     pool
   */
  public MongoClient(
      final com.mongodb.MongoClient pMongo, final OperationExecutor pOperationExecutor) {
    // The client is used as given, but close() on this wrapper closes it.
    _mongoClient = pMongo;
    _operationExecutor = pOperationExecutor;
  }

  /**
   * Creates a MongoClient with default options and the default bulkhead.
   *
   * @param pHost hostname and optionally port (host:port)
   */
  public MongoClient(final String pHost) {
    this(pHost, Bulkhead.DEFAULT_BULKHEAD);
  }

  /**
   * Constructor using a hostname and port for the default database with an explicit waiting queue
   * size vs. relying on the default wrapper.
   *
   * @param pHost hostname and optionally port (host:port)
   * @param pOperationExecutor child of Executor service including the number of connection
   */
  public MongoClient(final String pHost, final OperationExecutor pOperationExecutor) {
    this._mongoClient =
        new com.mongodb.MongoClient(
            ServerAddressHelper.createServerAddress(pHost), DEFAULT_OPTIONS);
    _operationExecutor = pOperationExecutor;
  }

  /**
   * Creates a MongoClient described by a host and MongoClientOptions. The size of the waiting queue
   * is calculated based on the {@link com.mongodb.MongoClientOptions#getConnectionsPerHost()}
   * multiplied by 6.
   *
   * @param pHost hostname
   * @param pOptions options
   */
  public MongoClient(final String pHost, final MongoClientOptions pOptions) {
    // Queue size is six times the connections per host, e.g. 100 connections allow 600. The
    // product is a plain int multiplication, so extreme pool sizes overflow.
    this(
        pHost,
        pOptions,
        new Bulkhead(
            pOptions.getConnectionsPerHost() * MongoUriWaitQueueOptions.DEFAULT_WAIT_QUEUE_MULTIPLIER,
            pOptions.getMaxWaitTime()));
  }

  /**
   * Constructor using a hostname and port for the default database, as well as MongoClientOptions.
   * and an explicit waiting queue size vs. relying on the default wrapper.
   *
   * @param pHost hostname and optionally port (host:port)
   * @param pOptions MongoClientOptions
   * @param pOperationExecutor the custom Executor service to use in place of default Bulkhead
   */
  public MongoClient(
      final String pHost,
      final MongoClientOptions pOptions,
      final OperationExecutor pOperationExecutor) {
    // Set before the client is built so that the cluster wait matches the driver's own server
    // selection timeout.
    this._clusterDescriptionTotalSleep = pOptions.getServerSelectionTimeout();
    this._mongoClient =
        new com.mongodb.MongoClient(ServerAddressHelper.createServerAddress(pHost), pOptions);
    _operationExecutor = pOperationExecutor;
  }

  /**
   * Creates a MongoClient with the given host and port, and with the default bulkhead.
   *
   * @param pHost Host to connect to on default port.
   * @param pPort Port to connect to (cannot be specified inline with host).
   */
  public MongoClient(final String pHost, final int pPort) {
    this(pHost, pPort, Bulkhead.DEFAULT_BULKHEAD);
  }

  /**
   * Creates a MongoClient with the given host and port, and with an explicit sized waiting queue.
   *
   * @param pHost Host to connect to on default port.
   * @param pPort Port to connect to (cannot be specified inline with host).
   * @param pOperationExecutor the custom number of connections to allow for waiting to spawn in the
   *     pool
   */
  public MongoClient(
      final String pHost, final int pPort, final OperationExecutor pOperationExecutor) {
    this._mongoClient =
        new com.mongodb.MongoClient(
            ServerAddressHelper.createServerAddress(pHost, pPort), DEFAULT_OPTIONS);
    _operationExecutor = pOperationExecutor;
  }

  /**
   * Constructs a client connection to a single server with a ServerAddress
   *
   * @param pAddr Address of the single server (cannot be given as host:port).
   */
  public MongoClient(final ServerAddress pAddr) {
    this(pAddr, Bulkhead.DEFAULT_BULKHEAD);
  }

  /**
   * Constructs a client connection to a single server with a ServerAddress
   *
   * @param pAddr Address of the single server (cannot be given as host:port).
   * @param pOperationExecutor the custom number of connections to allow for waiting to spawn in the
   *     pool
   */
  public MongoClient(final ServerAddress pAddr, final OperationExecutor pOperationExecutor) {
    this._mongoClient = new com.mongodb.MongoClient(pAddr, DEFAULT_OPTIONS);
    _operationExecutor = pOperationExecutor;
  }

  /**
   * Constructs a client connection to a single server with a ServerAddress, and Mongo Client
   * Options
   *
   * @param pAddr Address of the single server (cannot be given as host:port).
   * @param pOptions MongoClientOptions to apply on the current connection
   */
  public MongoClient(final ServerAddress pAddr, final MongoClientOptions pOptions) {
    this(
        pAddr,
        pOptions,
        new Bulkhead(
            pOptions.getConnectionsPerHost() * MongoUriWaitQueueOptions.DEFAULT_WAIT_QUEUE_MULTIPLIER,
            pOptions.getMaxWaitTime()));
  }

  /**
   * Constructs a client connection to a single server with a ServerAddress, and Mongo Client
   * Options
   *
   * @param pAddr Address of the single server (cannot be given as host: port).
   * @param pOptions MongoClientOptions to apply on the current connection
   * @param pOperationExecutor the custom number of connections to allow for waiting to spawn in the
   *     pool
   */
  public MongoClient(
      final ServerAddress pAddr,
      final MongoClientOptions pOptions,
      final OperationExecutor pOperationExecutor) {
    this._clusterDescriptionTotalSleep = pOptions.getServerSelectionTimeout();
    this._mongoClient = new com.mongodb.MongoClient(pAddr, pOptions);
    _operationExecutor = pOperationExecutor;
  }

  /**
   * Constructs a client connection to a single server with a ServerAddress, with a connection with
   * a given credential, and with custom settings specified by MongoClientOptions
   *
   * @param pAddr Address of the single server (cannot be given as host:port).
   * @param pCredential MongoCredential to apply to the connection
   * @param pOptions MongoClientOptions to apply to the current connection
   */
  public MongoClient(
      final ServerAddress pAddr,
      final MongoCredential pCredential,
      final MongoClientOptions pOptions) {
    this(
        pAddr,
        pCredential,
        pOptions,
        new Bulkhead(
            pOptions.getConnectionsPerHost() * MongoUriWaitQueueOptions.DEFAULT_WAIT_QUEUE_MULTIPLIER,
            pOptions.getMaxWaitTime()));
  }

  /**
   * Constructs a client connection to a single server with a ServerAddress, with a given
   * credential, and with custom settings specified by MongoClientOptions
   *
   * @param pAddr Address of the single server (cannot be given as host: port).
   * @param pCredential MongoCredential to apply to the connection
   * @param pOptions MongoClientOptionsto apply on the current connection
   * @param pOperationExecutor the custom number of connections to allow for waiting to spawn in the
   *     pool
   */
  public MongoClient(
      final ServerAddress pAddr,
      final MongoCredential pCredential,
      final MongoClientOptions pOptions,
      final OperationExecutor pOperationExecutor) {
    this._clusterDescriptionTotalSleep = pOptions.getServerSelectionTimeout();
    this._mongoClient = new com.mongodb.MongoClient(pAddr, pCredential, pOptions);
    _operationExecutor = pOperationExecutor;
  }

  /**
   * Establishes a database connection with a list of database hosts.
   *
   * @param pSeeds The list of hosts to which clients may connect.
   */
  public MongoClient(final List<ServerAddress> pSeeds) {
    this(pSeeds, Bulkhead.DEFAULT_BULKHEAD);
  }

  /**
   * Establishes a database connection with a list of database hosts.
   *
   * @param pSeeds The list of hosts to which clients may connect.
   * @param pOperationExecutor the custom number of connections to allow for waiting to spawn in the
   *     pool
   */
  public MongoClient(final List<ServerAddress> pSeeds, final OperationExecutor pOperationExecutor) {
    // Delegating with DEFAULT_OPTIONS makes the cluster wait take its server selection timeout
    // instead of the field's 30_000 default.
    this(pSeeds, MongoClient.DEFAULT_OPTIONS, pOperationExecutor);
  }

  /**
   * Establishes a database connection with a list of database hosts, additionally specifying
   * connection parameters with MongoClientOptions.
   *
   * @param pSeeds The list of hosts to which clients may connect.
   * @param pOptions MongoClientOptions to apply on the current connection
   */
  public MongoClient(final List<ServerAddress> pSeeds, final MongoClientOptions pOptions) {
    this(
        pSeeds,
        pOptions,
        new Bulkhead(
            pOptions.getConnectionsPerHost() * MongoUriWaitQueueOptions.DEFAULT_WAIT_QUEUE_MULTIPLIER,
            pOptions.getMaxWaitTime()));
  }

  /**
   * Establishes a database connection with a list of database hosts, additionally specifying
   * connection parameters with MongoClientOptions with an optional custom waiting queue size.
   *
   * @param pSeeds The list of hosts to which clients may connect.
   * @param pOptions MongoClientOptions to apply on the current connection Args
   * @param pOperationExecutor the custom number of connections to allow for waiting to spawn in the
   *     pool
   */
  public MongoClient(
      final List<ServerAddress> pSeeds,
      final MongoClientOptions pOptions,
      final OperationExecutor pOperationExecutor) {
    this._clusterDescriptionTotalSleep = pOptions.getServerSelectionTimeout();
    this._mongoClient = new com.mongodb.MongoClient(pSeeds, pOptions);
    _operationExecutor = pOperationExecutor;
  }

  /**
   * Establishes a database connection with a list of database hosts, additionally specifying
   * connection parameters with MongoClientOptions, and a credential.
   *
   * @param pSeeds The list of hosts to which clients may connect.
   * @param pCredential MongoCredential to apply on the current connection
   * @param pOptions MongoClientOptions to apply on the current connection
   */
  public MongoClient(
      final List<ServerAddress> pSeeds,
      final MongoCredential pCredential,
      final MongoClientOptions pOptions) {
    this(
        pSeeds,
        pCredential,
        pOptions,
        new Bulkhead(
            pOptions.getConnectionsPerHost() * MongoUriWaitQueueOptions.DEFAULT_WAIT_QUEUE_MULTIPLIER,
            pOptions.getMaxWaitTime()));
  }

  /**
   * Establishes a database connection with a list of database hosts, additionally specifying
   * connection parameters with MongoClientOptions with an optional custom waiting queue size.
   *
   * @param pSeeds The list of hosts to which clients may connect.
   * @param pCredential MongoCredential to apply on the current connection
   * @param pOptions MongoClientOptions to apply on the current connection Args
   * @param pOperationExecutor the custom number of connections to allow for waiting to spawn in the
   *     pool
   */
  public MongoClient(
      final List<ServerAddress> pSeeds,
      final MongoCredential pCredential,
      final MongoClientOptions pOptions,
      final OperationExecutor pOperationExecutor) {
    this._clusterDescriptionTotalSleep = pOptions.getServerSelectionTimeout();
    this._mongoClient = new com.mongodb.MongoClient(pSeeds, pCredential, pOptions);
    _operationExecutor = pOperationExecutor;
  }

  /**
   * Creates a driver client with a Bulkhead sized from the URI options so long as the URI is
   * parseable
   *
   * @param pUri the URI which we are attempting to construct this client from
   */
  public MongoClient(final MongoClientURI pUri) {
    final MongoClientOptions options = pUri.getOptions();
    final MongoUriWaitQueueOptions waitQueueOptions =
        new MongoUriWaitQueueOptions(pUri.getURI(), LOG);

    // The bulkhead is sized from the options parsed out of the caller's URI, with the multiplier
    // read from the raw URI string. For example, 100 connections per host with a multiple of 5
    // gives 500.
    _operationExecutor =
        new Bulkhead(
            (options.getConnectionsPerHost() * waitQueueOptions.getWaitQueueMultiple()),
            options.getMaxWaitTime());

    // The client is built from a new URI so that STANDARD UUIDs and the delayed maintenance task
    // are applied. The builder only supplies defaults, and options written in the URI string take
    // precedence over them.
    _mongoClient =
        new com.mongodb.MongoClient(
            new MongoClientURI(
                pUri.getURI(),
                MongoClientOptions.builder(pUri.getOptions())
                    .uuidRepresentation(UuidRepresentation.STANDARD)
                    // effectively postpones the connection pool maintenance task
                    .maintenanceInitialDelay(Long.MAX_VALUE)));
  }

  /**
   * Creates a client with a custom size waiting queue based off of the MongoClientOptions
   *
   * @param pClient com.mongodb.CLient instance
   * @param pOptions various options in which to construct the bulkhead connection.
   */
  MongoClient(final com.mongodb.MongoClient pClient, final MongoClientOptions pOptions) {
    // The driver client is already built, so pOptions only sizes the bulkhead and the wait
    // timeout; they are not applied to pClient.
    this._mongoClient = pClient;
    this._clusterDescriptionTotalSleep = pOptions.getServerSelectionTimeout();
    this._operationExecutor =
        new Bulkhead(
            pOptions.getConnectionsPerHost() * MongoUriWaitQueueOptions.DEFAULT_WAIT_QUEUE_MULTIPLIER,
            pOptions.getMaxWaitTime());
  }

  /**
   * Creates a client with a custom size of waiting queue based off of the URI options.
   *
   * <p>If waitqueuemultiple is defined in the URI, base the size of the waiting queue based off
   * of that * connections per host
   *
   * @param pClient com.mongodb.CLient instance
   * @param pUri various options in which to construct the bulkhead connection.
   */
  MongoClient(final com.mongodb.MongoClient pClient, final MongoClientURI pUri) {
    final MongoClientOptions options = pUri.getOptions();
    final MongoUriWaitQueueOptions waitQueueOptions =
        new MongoUriWaitQueueOptions(pUri.getURI(), LOG);
    // The URI only sizes the bulkhead; the cluster wait keeps its 30_000 ms default because no
    // server selection timeout is read here.
    this._mongoClient = pClient;
    this._operationExecutor =
        new Bulkhead(
            (options.getConnectionsPerHost() * waitQueueOptions.getWaitQueueMultiple()),
            options.getMaxWaitTime());
  }

  /** @return The underlying driver MongoClient that this MongoClient wraps */
  public com.mongodb.MongoClient getWrappedMongoClient() {
    return _mongoClient;
  }

  /**
   * Wrap a function defined as a lambda in OperationExecutor.
   *
   * @param pSupplier the operation to run
   * @param <T> the type of the return value of this function
   * @return the return value of this function
   */
  private <T> T wrap(final Supplier<T> pSupplier) {
    // Only operations passed through here or through the returned wrappers are limited by the
    // executor. Option getters and topology lookups call the driver directly.
    return _operationExecutor.execute(pSupplier);
  }

  /**
   * Get this MongoClient's OperationExecutor.
   *
   * @return The OperationExecutor used by this MongoClient.
   */
  public OperationExecutor getOperationExecutor() {
    return _operationExecutor;
  }

  /**
   * Gets options such as communication timeout in the connection of the existing mongoClient
   *
   * @return MongoClientOptions of the existing MongoClient
   */
  public MongoClientOptions getMongoClientOptions() {
    return _mongoClient.getMongoClientOptions();
  }

  /** @return MongoCredential defined for this client */
  @Nullable
  public MongoCredential getCredential() {
    return _mongoClient.getCredential();
  }

  /**
   * Get the list of databases from Mongo
   *
   * @return MongoIterable wrapper iterable so the user avoids getting raw MongoExceptions
   */
  public MongoIterable<String> listDatabaseNames() {
    // The wrapper is given the executor so that iteration, not just this call, runs under it.
    return new MongoIterableWrapper<>(_mongoClient.listDatabaseNames(), _operationExecutor);
  }

  /**
   * Gets a database object
   *
   * @param databaseName the name of the database to retrieve
   */
  public MongoDatabase getDatabase(final String databaseName) {
    return new MongoDatabaseWrapper(_mongoClient.getDatabase(databaseName), _operationExecutor);
  }

  /**
   * Get a DB from the MongoClient.
   *
   * @param pDatabaseName the name of the database to be retrieved
   * @return the DB instance for this database
   */
  public DB getDB(final String pDatabaseName) {
    // The DB wrapper shares this client's executor instead of getting a new one.
    return new DB(_mongoClient.getDB(pDatabaseName), this._operationExecutor);
  }

  /** @return full list of MongoDB hosts in the replicaset */
  public List<ServerAddress> getAllAddress() {
    // Returns an empty list when the topology is still unknown after the wait, never null.
    Optional<ClusterDescription> currentClusterDescription = getCurrentClusterDescription();
    return currentClusterDescription
        .map(
            clusterDescription ->
                clusterDescription.getServerDescriptions().stream()
                    .map(ServerDescription::getAddress)
                    .collect(Collectors.toList()))
        .orElse(Collections.emptyList());
  }

  /** @return An unique ServerAddress for each node. */
  public List<ServerAddress> getServerAddressList() {
    // Same result as getAllAddress: an empty list on an unknown topology, otherwise one address
    // per server description.
    Optional<ClusterDescription> currentClusterDescription = getCurrentClusterDescription();
    if (currentClusterDescription.isEmpty()) {
      return Collections.emptyList();
    }
    return currentClusterDescription.get().getServerDescriptions().stream()
        .map(ServerDescription::getAddress)
        .collect(Collectors.toList());
  }

  /**
   * Returns null both when the topology is unknown and when no server is currently primary. If
   * several descriptions report primary, the first in driver order wins.
   */
  public ServerAddress getAddress() {
    Optional<ClusterDescription> currentClusterDescription = getCurrentClusterDescription();
    if (currentClusterDescription.isEmpty()) {
      return null;
    }
    List<ServerDescription> primaries =
        currentClusterDescription.get().getServerDescriptions().stream()
            .filter(ServerDescription::isPrimary)
            .collect(Collectors.toList());
    return primaries.isEmpty() ? null : primaries.get(0).getAddress();
  }

  /**
   * Gets an iterable of Documents describing the databases.
   *
   * @return an iterable containing a document for each database
   */
  public ListDatabasesIterable<Document> listDatabases() {
    return new ListDatabasesIterableWrapper<>(_mongoClient.listDatabases(), _operationExecutor);
  }

  /**
   * Database operation to drop the database.
   *
   * @param pDatabaseName the database name to execute the operation on
   */
  public void dropDatabase(final String pDatabaseName) {
    // wrap takes a Supplier, so the void driver call returns null as its value.
    wrap(
        () -> {
          _mongoClient.dropDatabase(pDatabaseName);
          return null;
        });
  }

  /**
   * Database operation to check if the cluster is a replica set
   *
   * @return true if this MongoClient is connected to a replica set topology
   */
  public boolean isReplicaSet() {
    Optional<ClusterDescription> currentClusterDescription = getCurrentClusterDescription();
    // Requires MULTIPLE connection mode as well, so a single direct connection to a replica set
    // member does not count as a replica set.
    return currentClusterDescription.isPresent()
        && ClusterType.REPLICA_SET == currentClusterDescription.get().getType()
        && ClusterConnectionMode.MULTIPLE == currentClusterDescription.get().getConnectionMode();
  }

  /** @return the address of the database primary */
  public ServerAddress getPrimary() {
    // Null covers both an unknown topology and a known one without a primary.
    Optional<ClusterDescription> currentClusterDescription = getCurrentClusterDescription();
    if (currentClusterDescription.isEmpty()) {
      return null;
    }
    return currentClusterDescription.get().getServerDescriptions().stream()
        .filter(ServerDescription::isPrimary)
        .map(ServerDescription::getAddress)
        .findFirst()
        .orElse(null);
  }

  /** @return a list of addresses that are currently secondaries */
  public Optional<List<ServerAddress>> getSecondaries() {
    // Empty means the topology never became known. A present but empty list means it is known and
    // has no secondaries.
    Optional<ClusterDescription> currentClusterDescription = getCurrentClusterDescription();
    if (currentClusterDescription.isEmpty()) {
      return Optional.empty();
    }
    return Optional.of(
        currentClusterDescription.get().getServerDescriptions().stream()
            .filter(ServerDescription::isSecondary)
            .map(ServerDescription::getAddress)
            .collect(Collectors.toList()));
  }

  /**
   * Flushes all pending writes to the datafiles and optionally locks the database from writes.
   *
   * @param pAsync true if you want to fsync asynchronously
   * @return the result of the command
   */
  public CommandResult fsync(final boolean pAsync) {
    final DBObject command = new BasicDBObject("fsync", 1);

    // The async field is only added when requested, so a false argument sends a plain fsync.
    if (pAsync) {
      command.put("async", 1);
    }
    // Sent to the admin database through the DB wrapper, which shares this client's executor.
    return getDB("admin").command(command);
  }

  @Override
  public void close() {
    // Closes the wrapped driver client even when it was supplied by the caller.
    _mongoClient.close();
  }

  /**
   * Get the current known Cluster Description, polling until its type is known or the server
   * selection timeout has passed.
   *
   * @return the ClusterDescription, or empty if its type is still unknown or the wait was
   *     interrupted
   */
  Optional<ClusterDescription> getCurrentClusterDescription() {
    // Every topology accessor (addresses, primary, secondaries, isReplicaSet) goes through here,
    // so each can block the caller for up to the whole timeout while the driver has not yet
    // discovered the cluster. This wait does not run through the OperationExecutor.
    ClusterDescription description = _mongoClient.getClusterDescription();
    final long end = System.currentTimeMillis() + _clusterDescriptionTotalSleep;
    try {
      // The deadline is checked before each sleep, so the total wait can exceed the timeout by up
      // to one SLEEP_PER_CYCLE.
      while (description.getType() == ClusterType.UNKNOWN && System.currentTimeMillis() <= end) {
        Thread.sleep(SLEEP_PER_CYCLE);
        description = _mongoClient.getClusterDescription();
      }
    } catch (InterruptedException pEx) {
      // The interrupt flag is restored so code further up still sees the interruption; callers
      // receive empty, the same as for a timeout.
      Thread.currentThread().interrupt();
      LOG.warn("Caught InterruptedException while waiting for new ClusterDescription.", pEx);
      return Optional.empty();
    }

    // A type still UNKNOWN after the deadline is reported as empty rather than as a description
    // with no servers.
    return description.getType() == ClusterType.UNKNOWN
        ? Optional.empty()
        : Optional.of(description);
  }

  /**
   * Get the Bulkhead that this Wrapper object uses
   *
   * @return the bulkhead that prevents waiting for waiting connections.
   */
  public OperationExecutor getBulkhead() {
    // Returns the same object as getOperationExecutor.
    return _operationExecutor;
  }

  /**
   * Return this default write Concern on this client
   *
   * @return WriteConcern on com.mongodb.Mongo
   */
  public WriteConcern getWriteConcern() {
    return _mongoClient.getWriteConcern();
  }

  /**
   * Return this default read Concern on this client
   *
   * @return ReadConcern on this Mongo Client
   */
  public ReadConcern getReadConcern() {
    return _mongoClient.getReadConcern();
  }

  /**
   * Return this default read Preference on this client
   *
   * @return ReadPreference on this Mongoclient
   */
  public ReadPreference getReadPreference() {
    return _mongoClient.getReadPreference();
  }
}
