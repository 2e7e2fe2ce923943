/*
 * Serves StandInSdk or EchoSdk through Harness.serve and drives it with a client made on the
 * returned channel. The tests check the state each call leaves and the watch stream. They also
 * check labels and annotations, what a context-aware service sees of its caller, and that a
 * transform wraps both unary and streaming calls.
 */
package telrinia.dev.sdk.sdk

import _root_.scalapb.zio_grpc.{GTransform, SafeMetadata, ServiceList}
import _root_.io.grpc.{CallOptions, StatusException}
import _root_.telrinia.dev.sdk.sdk.Harness._
import _root_.telrinia.dev.sdk.sdk.ZioSdk.SDKClient
import _root_.telrinia.dev.sdk.stubs.StandInSdk
import _root_.zio.{IO, Promise, Ref, ZIO}
import _root_.zio.stream.{Stream, ZStream}
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The server side and the calls on a game server, over a real channel. */
class SdkServiceTest {
  @Test def lifecycleCallsChangeWhatGetGameServerReturns(): Unit = {
    val gameServers = run(serve(standIn).flatMap(channel => SDKClient.scoped(channel)).flatMap { client =>
      val get = client.getGameServer(Empty())
      // Duration(0) reserves without forking the expiry, so the state stays Reserved until
      // allocate replaces it.
      ZIO.collectAll(List(get, client.ready(Empty()) *> get, client.reserve(Duration(0)) *> get, client.allocate(Empty()) *> get, client.shutdown(Empty()) *> get))
    })
    assertEquals(GameServer(name = "gs-test", state = "Starting"), gameServers.head)
    assertEquals(List("Starting", "Ready", "Reserved", "Allocated", "Shutdown"), gameServers.map(_.state))
  }

  /**
   * health reads the client's pings to their end before it answers Empty.
   */
  @Test def healthAnswersOnceThePingsEnd(): Unit =
    assertEquals(Empty(), run(serve(standIn).flatMap(channel => SDKClient.scoped(channel)).flatMap(_.health(ZStream(Empty(), Empty(), Empty())))))

  @Test def watchStreamsTheGameServerAfterEachChange(): Unit = {
    val states = run(for {
      client <- serve(standIn).flatMap(channel => SDKClient.scoped(channel))
      watching <- Promise.make[Nothing, Unit]
      // The watch first emits the current state, Starting. Completing the promise on that element
      // means the subscription is in place before ready and allocate run, so take(3) sees both
      // changes.
      watch <- client.watchGameServer(Empty()).tap(_ => watching.succeed(())).take(3).runCollect.fork
      _ <- watching.await *> client.ready(Empty()) *> client.allocate(Empty())
      gameServers <- watch.join
    } yield gameServers.map(_.state).toList)
    assertEquals(List("Starting", "Ready", "Allocated"), states)
  }

  @Test def labelsAndAnnotationsAreSet(): Unit = {
    val gameServer = run(serve(standIn).flatMap(channel => SDKClient.scoped(channel)).flatMap { client =>
      client.setLabel(KeyValue("mode", "ctf")) *> client.setAnnotation(KeyValue("owner", "alice")) *> client.getGameServer(Empty())
    })
    assertEquals((Map("mode" -> "ctf"), Map("owner" -> "alice")), (gameServer.labels, gameServer.annotations))
  }

  /**
   * EchoSdk answers with the call's authority as the name and x- headers as labels, so both caller
   * settings come back in the GameServer.
   */
  @Test def contextAwareServiceSeesTheCallersOptionsAndMetadata(): Unit = {
    val gameServer = run(serve(echo).flatMap { channel =>
      SDKClient.scoped(channel, CallOptions.DEFAULT.withAuthority("sdk.test"), SafeMetadata.make("x-by" -> "caller"))
    }.flatMap(_.getGameServer(Empty())))
    assertEquals(GameServer(name = "sdk.test", labels = Map("x-by" -> "caller")), gameServer)
  }

  @Test def transformedServiceRunsCallsThroughEffectAndStream(): Unit = {
    val counts = run(for {
      effects <- Ref.make(0)
      streams <- Ref.make(0)
      counting = new GTransform[Any, StatusException, Any, StatusException] {
        def effect[A](io: Any => IO[StatusException, A]): Any => IO[StatusException, A] = context => effects.update(_ + 1) *> io(context)
        def stream[A](io: Any => Stream[StatusException, A]): Any => Stream[StatusException, A] = context => ZStream.fromZIO(streams.update(_ + 1)) *> io(context)
      }
      sdk <- StandInSdk.make("gs-test")
      client <- serve(ServiceList.add(sdk.transform(counting))).flatMap(channel => SDKClient.scoped(channel))
      // getGameServer and health each return a single effect and go through effect. Only
      // watchGameServer goes through stream, which gives (2, 1). runHead ends the watch after its
      // first element.
      _ <- client.getGameServer(Empty()) *> client.health(ZStream(Empty())) *> client.watchGameServer(Empty()).runHead
      counts <- effects.get.zip(streams.get)
    } yield counts)
    assertEquals((2, 1), counts)
  }
}
