/*
 * Checks the generated client against EchoSdk served on a loopback port, reading back what EchoSdk
 * echoes: the call's authority as the name and the x-by header as a label. The x-by value lists
 * each piece in the order it was added, so it shows whose metadata reached the server and in what
 * order. The tests also check response metadata and how failed calls end.
 */
package telrinia.dev.sdk.sdk

import _root_.scalapb.zio_grpc.{ResponseFrame, SafeMetadata}
import _root_.io.grpc.{CallOptions, Status}
import _root_.telrinia.dev.sdk.sdk.Harness._
import _root_.telrinia.dev.sdk.sdk.ZioSdk.{SDKAccessors, SDKClient, SDKClientWithResponseMetadata}
import _root_.zio.{ZEnvironment, ZIO}
import java.net.ServerSocket
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** The client side against a caller's context-aware service, and the rules it keeps. */
class SdkClientTest {
  /**
   * The first call sees only the layer's metadata. The accessors' call options set the authority,
   * and their metadata step runs after the layer's, so x-by arrives as "layer,accessor".
   */
  @Test def accessorsCallTheLiveClientWithTheirOptionsAndMetadata(): Unit = {
    val gameServers = run(serve(echo).flatMap { channel =>
      val accessors = new SDKAccessors(_.withAuthority("sdk.test"), metadata => metadata.put(key("x-by"), "accessor").as(metadata))
      (SDKClient.getGameServer(Empty()) <*> accessors.getGameServer(Empty())).provideLayer(SDKClient.live(channel, metadata = SafeMetadata.make("x-by" -> "layer")))
    })
    assertEquals(Map("x-by" -> "layer"), gameServers._1.labels)
    assertEquals(GameServer(name = "sdk.test", labels = Map("x-by" -> "layer,accessor")), gameServers._2)
  }

  @Test def transformsApplyInTheOrderTheirCommentsGive(): Unit = {
    val labels = run(serve(echo).flatMap(channel => SDKClient.scoped(channel, adding("a"))).flatMap { client =>
      for {
        // A client's new transform goes after those it holds, and its metadata view keeps them.
        onClient <- client.transform(adding("b")).transform(adding("c")).getGameServer(Empty())
        onMetadataView <- client.transform(adding("b")).withResponseMetadata.getGameServer(Empty()).map(_.response)
        // An accessor's new transform is chained with andThen: its change to the call comes first.
        onAccessors <- new SDKAccessors(adding("b")).transform(adding("c")).getGameServer(Empty()).provideEnvironment(ZEnvironment(client))
        // transform returns a new client, so the original still sends only "a".
        unchanged <- client.getGameServer(Empty())
      } yield List(onClient, onMetadataView, onAccessors, unchanged).map(_.labels("x-by"))
    })
    assertEquals(List("a,b,c", "a,b", "a,c,b", "a"), labels)
  }

  /**
   * If metadata were shared between calls, each later call would add another "a", giving "a,a" on
   * the second get. All four results must read just "a".
   */
  @Test def everyCallAndEveryWatchRunStartsFromFreshMetadata(): Unit = {
    val labels = run(serve(echo).flatMap(channel => SDKClientWithResponseMetadata.scoped(channel, adding("a"))).flatMap { client =>
      val get = client.getGameServer(Empty()).map(_.response)
      val watch = client.watchGameServer(Empty()).collect { case ResponseFrame.Message(gameServer) => gameServer }.runHead.map(_.get)
      ZIO.collectAll(List(get, get, watch, watch))
    })
    assertEquals(List.fill(4)(Map("x-by" -> "a")), labels.map(_.labels))
  }

  @Test def responseMetadataKeepsHeadersAndFrames(): Unit = {
    val (context, frames, messages) = run(serve(echo).flatMap { channel =>
      for {
        context <- SDKClientWithResponseMetadata.transform(adding("b")).getGameServer(Empty()).provideLayer(SDKClientWithResponseMetadata.live(channel, metadata = SafeMetadata.make("x-by" -> "a")))
        client <- SDKClient.scoped(channel, CallOptions.DEFAULT, SafeMetadata.make("x-by" -> "a"))
        frames <- client.withResponseMetadata.watchGameServer(Empty()).runCollect
        messages <- client.watchGameServer(Empty()).runCollect
      } yield (context, frames.toList, messages.toList)
    })
    assertEquals("application/grpc", context.headers.get(key("content-type")))
    // EchoSdk copies its labels into response metadata, which reaches the client in the trailers.
    // So the trailer and the label both carry "a,b".
    assertEquals(("a,b", Map("x-by" -> "a,b")), (context.trailers.get(key("x-by")), context.response.labels))
    assertEquals(List("Headers", "Message", "Trailers"), frames.map(_.getClass.getSimpleName))
    // The watch client has no "b" transform, so its trailers carry "a" alone.
    assertEquals(List("a"), frames.collect { case ResponseFrame.Trailers(_, trailers) => trailers.get(key("x-by")) })
    assertEquals(frames.collect { case ResponseFrame.Message(gameServer) => gameServer }, messages)
  }

  @Test def failedCallsEndAsStatusExceptions(): Unit = {
    // Binding port 0 and then closing the socket gives a port that nothing listens on, so the call
    // must fail with UNAVAILABLE.
    val unusedPort = { val socket = new ServerSocket(0); try socket.getLocalPort finally socket.close() }
    val (failed, unreachable) = run(for {
      // flip turns the expected failure into the result. A call that succeeds fails the test with
      // an AssertionError instead.
      failed <- serve(echo).flatMap(channel => SDKClient.scoped(channel)).flatMap(_.ready(Empty()).flip.orElseFail(new AssertionError("ready answered")))
      unreachable <- SDKClient.scoped(channel(unusedPort)).flatMap(_.getGameServer(Empty()).flip.orElseFail(new AssertionError("getGameServer answered")))
    } yield (failed.getStatus, unreachable.getStatus))
    assertEquals((Status.Code.FAILED_PRECONDITION, "not ready"), (failed.getCode, failed.getDescription))
    assertEquals(Status.Code.UNAVAILABLE, unreachable.getCode)
  }
}
