package telrinia.dev.sdk.sdk

import _root_.scalapb.zio_grpc.{ClientTransform, RequestContext, ServerLayer, ServiceList, ZManagedChannel}
import _root_.io.grpc.{ManagedChannelBuilder, Metadata, Status, StatusException}
import _root_.io.grpc.netty.NettyServerBuilder
import _root_.telrinia.dev.sdk.stubs.StandInSdk
import _root_.zio.{IO, Runtime, Scope, UIO, Unsafe, ZIO}
import _root_.zio.stream.{Stream, ZStream}
import java.net.InetSocketAddress
import scala.jdk.CollectionConverters._

object Harness {
  def run[A](effect: ZIO[Scope, Throwable, A]): A = Unsafe.unsafe { implicit unsafe =>
    Runtime.default.unsafe.run(ZIO.scoped(effect)).getOrThrowFiberFailure()
  }

  def channel(port: Int): ZManagedChannel = ZManagedChannel(ManagedChannelBuilder.forAddress("localhost", port).usePlaintext())

  /** Serves the services on a loopback port for the scope's lifetime, and gives a channel to them. */
  def serve(services: ServiceList[Any]): ZIO[Scope, Throwable, ZManagedChannel] =
    ServerLayer.fromServiceList(NettyServerBuilder.forAddress(new InetSocketAddress("localhost", 0)), services).build.flatMap(_.get.port).map(channel)

  def standIn: ServiceList[Any] = ServiceList.addZIO(StandInSdk.make("gs-test"))

  def echo: ServiceList[Any] = ServiceList.add(new EchoSdk: ZioSdk.RCSDK)

  def key(name: String): Metadata.Key[String] = Metadata.Key.of(name, Metadata.ASCII_STRING_MARSHALLER)

  /** A client transform that adds a value to the request's x-by header. */
  def adding(value: String): ClientTransform = ClientTransform.mapMetadataZIO(metadata => metadata.put(key("x-by"), value).as(metadata))
}

/**
 * A caller's own context-aware service: it answers with the request's authority as the game
 * server's name and its x- headers (values joined in the order sent) as labels, which it also
 * sends back as response metadata, which the client gets in the trailers. Ready fails; the rest
 * are not implemented.
 */
class EchoSdk extends ZioSdk.RCSDK {
  import Harness.key
  private def echo(context: RequestContext): UIO[GameServer] = context.metadata.wrap { metadata =>
    val labels = metadata.keys.asScala.filter(_.startsWith("x-")).map(name => name -> metadata.getAll(key(name)).asScala.mkString(","))
    GameServer(name = context.authority.getOrElse(""), labels = labels.toMap)
  }.tap(gameServer => ZIO.foreachDiscard(gameServer.labels) { case (name, value) => context.responseMetadata.put(key(name), value) })
  private def unimplemented: IO[StatusException, Nothing] = ZIO.fail(Status.UNIMPLEMENTED.asException)

  def ready(request: Empty, context: RequestContext): IO[StatusException, Empty] = ZIO.fail(Status.FAILED_PRECONDITION.withDescription("not ready").asException)
  def allocate(request: Empty, context: RequestContext): IO[StatusException, Empty] = unimplemented
  def shutdown(request: Empty, context: RequestContext): IO[StatusException, Empty] = unimplemented
  def health(request: Stream[StatusException, Empty], context: RequestContext): IO[StatusException, Empty] = unimplemented
  def getGameServer(request: Empty, context: RequestContext): IO[StatusException, GameServer] = echo(context)
  def watchGameServer(request: Empty, context: RequestContext): Stream[StatusException, GameServer] = ZStream.fromZIO(echo(context))
  def setLabel(request: KeyValue, context: RequestContext): IO[StatusException, Empty] = unimplemented
  def setAnnotation(request: KeyValue, context: RequestContext): IO[StatusException, Empty] = unimplemented
  def reserve(request: Duration, context: RequestContext): IO[StatusException, Empty] = unimplemented
}
