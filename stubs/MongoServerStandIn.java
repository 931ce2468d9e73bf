// Stand-in for a MongoDB server, which cannot be installed here: mongo-java-server's in-memory
// backend with its oplog enabled (so change streams work). It lacks mapReduce, database-level
// aggregate and change events, pipeline-style updates, fsync, collation, views' contents and
// replica sets. Arguments: [host [port]], 127.0.0.1 27017 when none are given.

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

public class MongoServerStandIn {

  public static void main(final String[] pArgs) throws InterruptedException {
    final String host = pArgs.length > 0 ? pArgs[0] : "127.0.0.1";
    final int port = pArgs.length > 1 ? Integer.parseInt(pArgs[1]) : 27017;
    final MongoServer server = new MongoServer(new MemoryBackend());
    server.enableOplog();
    server.bind(host, port);
    Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
    System.out.println("Stand-in MongoDB server listening on " + server.getLocalAddress());
    Thread.currentThread().join();
  }
}
