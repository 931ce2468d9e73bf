// Writes two documents through the wrapped client, reads them back, counts them and lists the
// database names. Start the stand-in server first (see README).

import com.mongodb.MongoClientURI;
import com.mongodb.client.MongoCollection;
import com.torrolin.cloud.common.driverwrappers._public.legacy.MongoClient;

import java.util.ArrayList;
import java.util.List;

import org.bson.Document;

public class Example {

  public static void main(final String[] pArgs) {
    try (MongoClient client =
        new MongoClient(new MongoClientURI("mongodb://127.0.0.1:27017/?waitQueueMultiple=2"))) {
      MongoCollection<Document> people = client.getDatabase("example").getCollection("people");
      people.drop();
      people.insertMany(List.of(new Document("name", "Ada"), new Document("name", "Alan")));
      for (Document person : people.find()) {
        System.out.println("found: " + person.toJson());
      }
      System.out.println("count: " + people.countDocuments());
      System.out.println("databases: " + client.listDatabaseNames().into(new ArrayList<>()));
    }
  }
}
