package com.torrolin.cloud.common.driverwrappers._public.legacy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.BasicDBObject;
import com.mongodb.BulkWriteOperation;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.ServerAddress;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Collation;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;
import com.torrolin.cloud.common.driverwrappers._public.StandInServer;
import com.torrolin.cloud.common.driverwrappers._public.common.Bulkhead;
import com.torrolin.cloud.common.driverwrappers._public.common.MongoWaitQueueFullException;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.bson.BsonDocument;
import org.bson.Document;
import org.junit.jupiter.api.Test;

class MongoClientTest {

  private static final String ADDRESS = StandInServer.address();
  private static final Document PING = new Document("ping", 1);

  @Test
  void aUriClientIsBoundedByTheWaitQueueItsUriSizes() {
    // One connection times a multiple of 1 gives one place, and a timeout of 0 makes a call that
    // finds it taken fail at once.
    try (MongoClient client =
        new MongoClient(
            new MongoClientURI(
                "mongodb://" + ADDRESS
                    + "/?maxPoolSize=1&waitQueueMultiple=1&waitQueueTimeoutMS=0"))) {
      MongoDatabase db = client.getDatabase("uri");
      // Holding the single place by hand is what makes the next command refuse.
      client.getBulkhead().beginExecution();
      assertThrows(MongoWaitQueueFullException.class, () -> db.runCommand(PING));
      client.getBulkhead().endExecution();
      assertEquals(1.0, db.runCommand(PING).get("ok"));
    }
  }

  @Test
  void anOptionsClientHasSixPlacesForEachConnection() {
    // connectionsPerHost 1 gives six places here, and maxWaitTime 0 turns a full bulkhead into an
    // immediate refusal.
    MongoClientOptions options =
        MongoClientOptions.builder().connectionsPerHost(1).maxWaitTime(0).build();
    try (MongoClient client = new MongoClient(ADDRESS, options)) {
      // Taking all six places leaves none, so the seventh operation, the ping, is refused.
      for (int i = 0; i < 6; i++) {
        client.getBulkhead().beginExecution();
      }
      assertThrows(
          MongoWaitQueueFullException.class, () -> client.getDatabase("options").runCommand(PING));
      // Returning one place lets the following ping through.
      client.getBulkhead().endExecution();
      assertEquals(1.0, client.getDatabase("options").runCommand(PING).get("ok"));
    }
  }

  @Test
  void listsAndDropsDatabases() {
    try (MongoClient client = new MongoClient(ADDRESS)) {
      // The insert makes sure the database exists and holds data before it is listed.
      client.getDatabase("listed").getCollection("c").insertOne(new Document("a", 1));

      assertTrue(client.listDatabaseNames().into(new ArrayList<>()).contains("listed"));
      // Checks the same name through the fuller listing, asking only for names and mapping each
      // result document to its name field.
      assertTrue(
          client.listDatabases().nameOnly(true).map(d -> d.getString("name"))
              .into(new ArrayList<>()).contains("listed"));
      client.dropDatabase("listed");
      assertFalse(client.listDatabaseNames().into(new ArrayList<>()).contains("listed"));
    }
  }

  @Test
  void reportsTheStandInsTopology() {
    try (MongoClient client = new MongoClient(ADDRESS)) {
      ServerAddress address = new ServerAddress(ADDRESS);

      assertEquals(List.of(address), client.getAllAddress());
      assertEquals(List.of(address), client.getServerAddressList());
      assertEquals(address, client.getAddress());
      assertEquals(address, client.getPrimary());
      // The driver counts a standalone server as a secondary too.
      assertEquals(Optional.of(List.of(address)), client.getSecondaries());
      assertFalse(client.isReplicaSet());
    }
  }

  @Test
  void anUnknownTopologyGivesNothingOnceTheWaitRunsOut() throws Exception {
    // Binding port 0 and closing the socket again yields a loopback port with nothing listening on
    // it.
    int port;
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    // Server selection gives up after 200 ms, after which every topology query answers with an
    // empty list, null or an empty Optional.
    MongoClientOptions options = MongoClientOptions.builder().serverSelectionTimeout(200).build();
    try (MongoClient client = new MongoClient("127.0.0.1:" + port, options)) {
      assertEquals(List.of(), client.getAllAddress());
      assertEquals(List.of(), client.getServerAddressList());
      assertNull(client.getAddress());
      assertNull(client.getPrimary());
      assertEquals(Optional.empty(), client.getSecondaries());
      assertFalse(client.isReplicaSet());
    }
  }

  @Test
  void legacyCommandsRunThroughTheClientsExecutor() {
    List<BsonDocument> sent = new CopyOnWriteArrayList<>();
    CommandListener listener =
        new CommandListener() {
          @Override
          public void commandStarted(final CommandStartedEvent event) {
            // Copied through JSON, so the recorded command does not depend on the event's document
            // after the callback returns.
            sent.add(BsonDocument.parse(event.getCommand().toJson()));
          }
        };
    MongoClientOptions options = MongoClientOptions.builder().addCommandListener(listener).build();
    // One place and no wait: while the test holds the place, a legacy DB command must be refused
    // at once, proving it goes through this executor.
    try (MongoClient client = new MongoClient(ADDRESS, options, new Bulkhead(1, 0))) {
      client.getDatabase("legacy").getCollection("c")
          .insertMany(List.of(new Document(), new Document()));
      DB db = client.getDB("legacy");

      assertTrue(db.command(new BasicDBObject("ping", 1)).ok());
      // Two empty documents were inserted into c just above, so the count command reports 2.
      assertEquals(2, db.command(new BasicDBObject("count", "c")).getInt("n"));
      client.getBulkhead().beginExecution();
      assertThrows(
          MongoWaitQueueFullException.class, () -> db.command(new BasicDBObject("ping", 1)));
      client.getBulkhead().endExecution();

      assertFalse(client.fsync(false).ok());
      assertFalse(client.fsync(true).ok());
      List<BsonDocument> fsyncs =
          sent.stream().filter(c -> c.containsKey("fsync")).collect(Collectors.toList());
      // The filter keeps send order: the first fsync, with false, goes to admin without an async
      // field, and the second carries async 1.
      assertEquals("admin", fsyncs.get(0).getString("$db").getValue());
      assertFalse(fsyncs.get(0).containsKey("async"));
      assertEquals(1, fsyncs.get(1).getInt32("async").getValue());
    }
  }

  @Test
  void bulkUpdatesQueuedThroughTheBuilderChangeTheDocuments() {
    try (MongoClient client = new MongoClient(ADDRESS)) {
      // Uses the driver's own legacy client so the collection and its bulk operation are plain
      // driver objects.
      DBCollection coll = client.getWrappedMongoClient().getDB("bulk").getCollection("c");
      for (int id = 1; id <= 3; id++) {
        coll.insert(new BasicDBObject("_id", id).append("v", 1));
      }
      BulkWriteOperation bulk = coll.initializeOrderedBulkOperation();
      Collation collation = Collation.builder().locale("fr").build();

      // The wrapper takes the driver builder returned by find(...).upsert(). collation returns the
      // same wrapper, and getCollation reads the value back without queueing a write.
      BulkUpdateRequestBuilder collated =
          new BulkUpdateRequestBuilder(bulk.find(new BasicDBObject("_id", 1)).upsert());
      assertSame(collated, collated.collation(collation));
      assertEquals(collation, collated.getCollation());

      // Queued in order on v=1 for ids 1 to 3. Replacing id 1 gives v=10. The multi-document $inc
      // then matches only ids 2 and 3, making v=2 for each. Last, id 3 gets w=true.
      new BulkUpdateRequestBuilder(bulk.find(new BasicDBObject("_id", 1)).upsert())
          .replaceOne(new BasicDBObject("v", 10));
      new BulkUpdateRequestBuilder(bulk.find(new BasicDBObject("v", 1)).upsert())
          .update(new BasicDBObject("$inc", new BasicDBObject("v", 1)));
      new BulkUpdateRequestBuilder(bulk.find(new BasicDBObject("_id", 3)).upsert())
          .updateOne(new BasicDBObject("$set", new BasicDBObject("w", true)));
      bulk.execute();

      // Sorted by _id so the values line up with ids 1, 2 and 3 as [10, 2, 2].
      List<DBObject> docs = coll.find().sort(new BasicDBObject("_id", 1)).toArray();
      assertEquals(
          List.of(10, 2, 2), docs.stream().map(d -> d.get("v")).collect(Collectors.toList()));
      assertEquals(true, docs.get(2).get("w"));
    }
  }
}
