/*
 * Runs the sync collection API through a MongoClient built with a Bulkhead against the
 * StandInServer address, and checks both the server-side results and the bulkhead's refusals. Each
 * test starts from a freshly dropped collection named "c" in its own database, which the
 * collection helper creates and seeds. Writes, queries, aggregation, change streams and index and
 * rename calls are checked against what the server then holds. The last test holds the bulkhead
 * with beginExecution and expects each server call, including those on cursors and iterables made
 * earlier, to throw MongoWaitQueueFullException until endExecution.
 */
package com.torrolin.cloud.common.driverwrappers._public.sync;

import static com.mongodb.client.model.Accumulators.sum;
import static com.mongodb.client.model.Aggregates.group;
import static com.mongodb.client.model.Aggregates.match;
import static com.mongodb.client.model.Aggregates.out;
import static com.mongodb.client.model.Aggregates.sort;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.gte;
import static com.mongodb.client.model.Projections.excludeId;
import static com.mongodb.client.model.Projections.fields;
import static com.mongodb.client.model.Projections.include;
import static com.mongodb.client.model.Sorts.ascending;
import static com.mongodb.client.model.Sorts.descending;
import static com.mongodb.client.model.Updates.inc;
import static com.mongodb.client.model.Updates.set;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mongodb.MongoCommandException;
import com.mongodb.MongoNamespace;
import com.mongodb.client.AggregateIterable;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoChangeStreamCursor;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoCursor;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.DeleteOneModel;
import com.mongodb.client.model.FindOneAndUpdateOptions;
import com.mongodb.client.model.IndexModel;
import com.mongodb.client.model.InsertOneModel;
import com.mongodb.client.model.ReturnDocument;
import com.mongodb.client.model.changestream.ChangeStreamDocument;
import com.mongodb.client.model.changestream.FullDocument;
import com.mongodb.client.model.changestream.OperationType;
import com.torrolin.cloud.common.driverwrappers._public.StandInServer;
import com.torrolin.cloud.common.driverwrappers._public.common.Bulkhead;
import com.torrolin.cloud.common.driverwrappers._public.common.MongoWaitQueueFullException;
import com.torrolin.cloud.common.driverwrappers._public.legacy.MongoClient;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class MongoCollectionWrapperTest {

  /**
   * JUnit 5 creates a new test instance per test method by default, so each test gets its own
   * bulkhead and client, and close() shuts the client after every test.
   */
  private final Bulkhead _bulkhead = new Bulkhead(1, 0);
  private final MongoClient _client = new MongoClient(StandInServer.address(), _bulkhead);

  @AfterEach
  void close() {
    _client.close();
  }

  /**
   * Dropping first means documents from an earlier test or run cannot change counts. Seeding is
   * skipped when no documents are given because the driver's insertMany rejects an empty list.
   */
  private MongoCollection<Document> collection(final String pDatabase, final Document... pDocs) {
    MongoCollection<Document> collection = _client.getDatabase(pDatabase).getCollection("c");
    collection.drop();
    if (pDocs.length > 0) {
      collection.insertMany(List.of(pDocs));
    }
    return collection;
  }

  /**
   * Builds {_id, k, n}, the document shape that the filters, sorts and groupings below work on.
   */
  private static Document doc(final int pId, final String pKey, final int pN) {
    return new Document("_id", pId).append("k", pKey).append("n", pN);
  }

  @Test
  void writesChangeTheDocumentsOnTheServer() {
    MongoCollection<Document> c = collection("job8");
    c.insertOne(new Document("_id", 1).append("v", 1));
    c.insertMany(List.of(new Document("_id", 2).append("v", 2), new Document("_id", 3)));

    assertEquals(1, c.updateOne(eq("_id", 1), set("v", 10)).getModifiedCount());
    assertEquals(1, c.replaceOne(eq("_id", 2), new Document("v", 20)).getModifiedCount());
    assertEquals(
        30,
        c.findOneAndUpdate(
                eq("_id", 3),
                inc("v", 30),
                new FindOneAndUpdateOptions().returnDocument(ReturnDocument.AFTER))
            .getInteger("v"));
    // After the updates the values are id 1 → 10, id 2 → 20 and id 3 → 30; this bulk write adds id
    // 4 with 40 and removes id 1.
    c.bulkWrite(
        List.of(
            new InsertOneModel<>(new Document("_id", 4).append("v", 40)),
            new DeleteOneModel<>(eq("_id", 1))));
    // Only ids 3 (30) and 4 (40) have v ≥ 30, so two are deleted. That leaves id 2, which holds
    // only _id and v because replaceOne swapped out the whole body.
    assertEquals(2, c.deleteMany(gte("v", 30)).getDeletedCount());

    assertEquals(List.of(new Document("_id", 2).append("v", 20)), c.find().into(new ArrayList<>()));
  }

  @Test
  void findsCountsAndDistinctValues() {
    MongoCollection<Document> c =
        collection("job9", doc(1, "a", 1), doc(2, "b", 2), doc(3, "a", 3), doc(4, "b", 4));

    // The filter n ≥ 2 keeps 2, 3 and 4, which sort descending to 4, 3, 2. skip(1) leaves 3, 2,
    // and limit(2) keeps both, with the projection reduced to n alone.
    assertEquals(
        List.of(new Document("n", 3), new Document("n", 2)),
        c.find(gte("n", 2)).sort(descending("n")).skip(1).limit(2)
            .projection(fields(include("n"), excludeId())).into(new ArrayList<>()));
    assertNull(c.find(eq("k", "z")).first());
    // batchSize(1) forces one getMore per document, so this checks that results stay in sort order
    // across batches.
    assertEquals(
        List.of(1, 2, 3, 4),
        c.find().sort(ascending("n")).batchSize(1).map(d -> d.getInteger("n"))
            .into(new ArrayList<>()));
    // Four documents with batchSize 3 take a first batch plus a getMore, and the loop counts every
    // next() across both.
    int read = 0;
    try (MongoCursor<Document> cursor = c.find().batchSize(3).cursor()) {
      for (; cursor.hasNext(); read++) {
        cursor.next();
      }
    }
    assertEquals(4, read);
    assertEquals(2, c.countDocuments(eq("k", "a")));
    assertEquals(4, c.estimatedDocumentCount());
    assertEquals(Set.of("a", "b"), c.distinct("k", String.class).into(new HashSet<>()));
  }

  @Test
  @SuppressWarnings("deprecation")
  void aggregatesAndWritesThePipelineOut() {
    MongoCollection<Document> c =
        collection("job10", doc(1, "a", 1), doc(2, "a", 2), doc(3, "b", 5));

    // Grouping by k sums n: a gives 1 + 2 = 3 and b gives 5. The sort makes the list order fixed
    // for the equality check.
    assertEquals(
        List.of(
            new Document("_id", "a").append("total", 3),
            new Document("_id", "b").append("total", 5)),
        c.aggregate(List.of(group("$k", sum("total", "$n")), sort(ascending("_id"))))
            .into(new ArrayList<>()));
    // $out writes the two "a" documents into "picked" in the same database, and toCollection runs
    // the pipeline without reading results.
    c.aggregate(List.of(match(eq("k", "a")), out("picked"))).toCollection();
    assertEquals(2, _client.getDatabase("job10").getCollection("picked").countDocuments());

    // mapReduce is lazy, so first() is what sends the command. The test expects the server to
    // answer with the error code name CommandNotFound.
    MongoCommandException mapReduce =
        assertThrows(
            MongoCommandException.class,
            () ->
                c.mapReduce(
                        "function() { emit(this.k, this.n); }",
                        "function(k, v) { return Array.sum(v); }")
                    .first());
    assertEquals("CommandNotFound", mapReduce.getErrorCodeName());
  }

  @Test
  @Timeout(20)
  void aChangeStreamReturnsAnInsertMadeAfterItOpens() {
    MongoCollection<Document> c = collection("job11", doc(1, "a", 1));
    // The stream is opened before the insert, so the insert falls after its start. maxAwaitTime
    // keeps each getMore wait short while cursor.next() blocks until the event arrives, and the
    // 20-second timeout bounds that wait.
    try (MongoChangeStreamCursor<ChangeStreamDocument<Document>> cursor =
        c.watch().fullDocument(FullDocument.UPDATE_LOOKUP)
            .maxAwaitTime(100, TimeUnit.MILLISECONDS).cursor()) {
      c.insertOne(doc(2, "b", 2));

      ChangeStreamDocument<Document> event = cursor.next();
      assertEquals(OperationType.INSERT, event.getOperationType());
      assertEquals(doc(2, "b", 2), event.getFullDocument());
      assertNotNull(cursor.getResumeToken());
    }
  }

  @Test
  void createsListsAndDropsIndexesAndRenamesTheCollection() {
    MongoCollection<Document> c = collection("job12");
    MongoDatabase db = _client.getDatabase("job12");

    // Index names follow field_direction, so ascending on a gives a_1 and descending on c gives
    // c_-1.
    assertEquals("a_1", c.createIndex(ascending("a")));
    assertEquals(
        List.of("b_1", "c_-1"),
        c.createIndexes(List.of(new IndexModel(ascending("b")), new IndexModel(descending("c")))));
    assertEquals(Set.of("_id_", "a_1", "b_1", "c_-1"), indexNames(c));
    // Indexes are dropped once by name and once by key spec, and _id_ survives dropIndexes.
    c.dropIndex("a_1");
    c.dropIndex(ascending("b"));
    assertEquals(Set.of("_id_", "c_-1"), indexNames(c));
    c.dropIndexes();
    assertEquals(Set.of("_id_"), indexNames(c));

    // After the rename only "renamed" is listed, and dropping it leaves the database with no
    // collections.
    c.renameCollection(new MongoNamespace("job12", "renamed"));
    assertEquals(Set.of("renamed"), db.listCollectionNames().into(new HashSet<>()));
    db.getCollection("renamed").drop();
    assertEquals(Set.of(), db.listCollectionNames().into(new HashSet<>()));
  }

  /**
   * listIndexes yields one document per index, and this collects each one's "name" field.
   */
  private static Set<String> indexNames(final MongoCollection<Document> pCollection) {
    return pCollection.listIndexes().map(d -> d.getString("name")).into(new HashSet<>());
  }

  @Test
  void serverCallsAreRefusedWhileTheOnlyPlaceIsHeld() {
    MongoCollection<Document> c = collection("rule", doc(1, "a", 1), doc(2, "a", 2));
    MongoDatabase db = _client.getDatabase("rule");
    // Both iterables are built before the bulkhead is held; building them sends nothing to the
    // server, so only their terminal calls are checked.
    FindIterable<Document> chained = c.find().filter(gte("n", 1)).sort(ascending("n")).limit(1);
    AggregateIterable<Document> copy = c.aggregate(List.of(out("copy")));

    // The cursor is opened while the bulkhead is free. The test expects hasNext and next on it to
    // be refused once the place is held, even though its first batch is already fetched.
    try (MongoCursor<Document> open = c.find().batchSize(1).iterator()) {
      _bulkhead.beginExecution();
      // assertAll runs every check even when one fails, so a single call that slips past the
      // bulkhead does not hide the others.
      assertAll(
          () -> assertThrows(MongoWaitQueueFullException.class, open::hasNext),
          () -> assertThrows(MongoWaitQueueFullException.class, open::next),
          () -> assertThrows(MongoWaitQueueFullException.class, chained::first),
          () -> assertThrows(MongoWaitQueueFullException.class, copy::toCollection),
          () -> assertThrows(MongoWaitQueueFullException.class, () -> c.insertOne(new Document())),
          () -> assertThrows(MongoWaitQueueFullException.class, c::countDocuments),
          () -> assertThrows(
              MongoWaitQueueFullException.class, () -> db.runCommand(new Document("ping", 1))));
      // Releasing before the try block ends lets the cursor close and the final first() reach the
      // server.
      _bulkhead.endExecution();
    }
    // The same iterable, refused while the place was held, now returns the lowest-n document.
    assertEquals(doc(1, "a", 1), chained.first());
  }
}
