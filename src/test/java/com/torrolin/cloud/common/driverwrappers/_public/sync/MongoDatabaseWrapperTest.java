/*
 * Checks that a database obtained from the bulkhead-wrapped MongoClient answers commands and that
 * collection handles derived from it still pass through the bulkhead. A command listener records
 * every listCollections command so the filter actually sent can be checked. The test then holds
 * the bulkhead to expect a refusal from a derived handle, releases it, and drops the database.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.MongoClientOptions;
import com.mongodb.WriteConcern;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.event.CommandListener;
import com.mongodb.event.CommandStartedEvent;
import com.torrolin.cloud.common.driverwrappers._public.StandInServer;
import com.torrolin.cloud.common.driverwrappers._public.common.Bulkhead;
import com.torrolin.cloud.common.driverwrappers._public.common.MongoWaitQueueFullException;
import com.torrolin.cloud.common.driverwrappers._public.legacy.MongoClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bson.BsonDocument;
import org.bson.BsonString;
import org.bson.Document;
import org.junit.jupiter.api.Test;

class MongoDatabaseWrapperTest {

  @Test
  void aDatabaseAnswersAndKeepsWhatItHandsOutWrapped() {
    List<BsonDocument> listings = new CopyOnWriteArrayList<>();
    // Each listCollections command is copied by re-parsing its JSON, and the list is thread-safe
    // for the listener's writes.
    CommandListener listener =
        new CommandListener() {
          @Override
          public void commandStarted(final CommandStartedEvent event) {
            if (event.getCommandName().equals("listCollections")) {
              listings.add(BsonDocument.parse(event.getCommand().toJson()));
            }
          }
        };
    MongoClientOptions options = MongoClientOptions.builder().addCommandListener(listener).build();
    Bulkhead bulkhead = new Bulkhead(1, 0);
    // Try-with-resources closes the client even when an assertion fails partway.
    try (MongoClient client = new MongoClient(StandInServer.address(), options, bulkhead)) {
      MongoDatabase db = client.getDatabase("job7");
      db.createCollection("a");
      db.createCollection("b");

      assertEquals(Set.of("a", "b"), db.listCollectionNames().into(new HashSet<>()));
      // The stand-in ignores the filter, so the command that reached it is checked.
      assertEquals(
          2, db.listCollections().filter(Filters.eq("name", "b")).into(new ArrayList<>()).size());
      // Only the most recent listing is checked, which is the filtered call just above.
      assertEquals(
          new BsonDocument("name", new BsonString("b")),
          listings.get(listings.size() - 1).getDocument("filter"));
      // The server returns ok as a double, hence 1.0 rather than 1.
      assertEquals(1.0, db.runCommand(new Document("ping", 1)).get("ok"));

      // The handle goes through withWriteConcern and a typed getCollection, so the refusal below
      // shows that wrapping carries through both derivations.
      MongoCollection<BsonDocument> handle =
          db.withWriteConcern(WriteConcern.MAJORITY).getCollection("a", BsonDocument.class);
      bulkhead.beginExecution();
      assertThrows(MongoWaitQueueFullException.class, handle::countDocuments);
      bulkhead.endExecution();

      db.drop();
      // After the drop the name no longer appears among the client's databases.
      assertFalse(client.listDatabaseNames().into(new ArrayList<>()).contains("job7"));
    }
  }
}
