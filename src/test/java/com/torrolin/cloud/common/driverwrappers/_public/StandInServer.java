package com.torrolin.cloud.common.driverwrappers._public;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Starts the stand-in for a MongoDB server (mongo-java-server, in memory, oplog enabled) once, on
 * a free loopback port, for every test that needs a server.
 */
public final class StandInServer {

  private static String _address;

  private StandInServer() {}

  /** @return "127.0.0.1:port" of the running stand-in */
  public static synchronized String address() {
    if (_address == null) {
      final MongoServer server = new MongoServer(new MemoryBackend());
      server.enableOplog();
      server.bind("127.0.0.1", 0);
      Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
      _address = "127.0.0.1:" + server.getLocalAddress().getPort();
    }
    return _address;
  }
}
