// An example game server: it connects to its SDK server through SDKClient, watches its game server
// and takes it through its lifecycle. SDK_HOST and SDK_PORT set the SDK server's address (default
// localhost:50051); the arguments, when given, are a label's key and value, then an annotation's.
package telrinia.dev.sdk.examples

import _root_.io.grpc.{ManagedChannelBuilder, StatusException}
import _root_.scalapb.zio_grpc.ZManagedChannel
import _root_.telrinia.dev.sdk.sdk.{Duration, Empty, KeyValue}
import _root_.telrinia.dev.sdk.sdk.ZioSdk.SDKClient
import _root_.zio.{durationInt, Console, ExitCode, Promise, ZIO, ZIOAppDefault}
import _root_.zio.stream.ZStream

object GameServerExample extends ZIOAppDefault {
  private def step(name: String)(call: ZIO[SDKClient, StatusException, Empty]): ZIO[SDKClient, Throwable, Unit] =
    call *> Console.printLine(s"$name: ok")

  def run = {
    val channel = ZManagedChannel(ManagedChannelBuilder.forAddress(sys.env.getOrElse("SDK_HOST", "localhost"), sys.env.get("SDK_PORT").fold(50051)(_.toInt)).usePlaintext())
    val program = for {
      args <- getArgs
      Seq(labelKey, labelValue, annotationKey, annotationValue) = if (args.size >= 4) args.take(4) else Seq("mode", "capture-the-flag", "owner", "example")
      // The calls wait until the watch has sent the game server as it is, so it sees every change.
      watching <- Promise.make[StatusException, Unit]
      _ <- SDKClient.watchGameServer(Empty()).foreach(gameServer => Console.printLine(s"watch: $gameServer").orDie *> watching.succeed(())).tapError(watching.fail).forkDaemon
      _ <- watching.await
      _ <- step("ready")(SDKClient.ready(Empty()))
      _ <- step("setLabel")(SDKClient.setLabel(KeyValue(labelKey, labelValue)))
      _ <- step("setAnnotation")(SDKClient.setAnnotation(KeyValue(annotationKey, annotationValue)))
      _ <- step("health")(SDKClient.health(ZStream(Empty(), Empty(), Empty())))
      gameServer <- SDKClient.getGameServer(Empty())
      _ <- Console.printLine(s"getGameServer: $gameServer")
      _ <- step("reserve 2s")(SDKClient.reserve(Duration(2))) *> ZIO.sleep(3.seconds)
      _ <- step("allocate")(SDKClient.allocate(Empty()))
      _ <- step("shutdown")(SDKClient.shutdown(Empty())) *> ZIO.sleep(500.millis)
    } yield ()
    program.provideSome[_root_.zio.ZIOAppArgs](SDKClient.live(channel)).catchSome {
      case e: StatusException => Console.printLine(s"failed: ${e.getStatus.getCode} (${e.getStatus.getDescription})") *> exit(ExitCode.failure)
    }
  }
}
