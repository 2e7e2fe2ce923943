// A stand-in for the SDK server: the sidecar that, in production, records the game server's state
// in the cluster that runs it. This one keeps a single GameServer in memory and serves it through
// ZioSdk's own binding. SDK_PORT sets its port (default 50051), GAMESERVER_NAME the game server's
// name (default "gameserver").
package telrinia.dev.sdk.stubs

import _root_.scalapb.zio_grpc.{ServerMain, ServiceList}
import _root_.io.grpc.StatusException
import _root_.telrinia.dev.sdk.sdk.{Duration, Empty, GameServer, KeyValue, ZioSdk}
import _root_.zio.{Console, IO, UIO, ZIO}
import _root_.zio.stream.{Stream, SubscriptionRef, ZStream}

class StandInSdk(gameServer: SubscriptionRef[GameServer]) extends ZioSdk.SDK {
  private def log(line: String): UIO[Unit] = Console.printLine(line).orDie
  private def change(call: String)(f: GameServer => GameServer): IO[StatusException, Empty] = log(call) *> gameServer.update(f).as(Empty())
  private def setState(call: String, state: String): IO[StatusException, Empty] = change(call)(_.copy(state = state))

  def ready(request: Empty): IO[StatusException, Empty] = setState("ready", "Ready")
  def allocate(request: Empty): IO[StatusException, Empty] = setState("allocate", "Allocated")
  def shutdown(request: Empty): IO[StatusException, Empty] = setState("shutdown", "Shutdown")
  def health(request: Stream[StatusException, Empty]): IO[StatusException, Empty] = request.runForeach(_ => log("health: ping")).as(Empty())
  def getGameServer(request: Empty): IO[StatusException, GameServer] = log("getGameServer") *> gameServer.get
  // changes gives the game server as it is now, then once after each update.
  def watchGameServer(request: Empty): Stream[StatusException, GameServer] = ZStream.fromZIO(log("watchGameServer")) *> gameServer.changes
  def setLabel(request: KeyValue): IO[StatusException, Empty] = change(s"setLabel ${request.key}=${request.value}")(gs => gs.copy(labels = gs.labels.updated(request.key, request.value)))
  def setAnnotation(request: KeyValue): IO[StatusException, Empty] = change(s"setAnnotation ${request.key}=${request.value}")(gs => gs.copy(annotations = gs.annotations.updated(request.key, request.value)))
  def reserve(request: Duration): IO[StatusException, Empty] = {
    // After the given seconds a game server that is still Reserved is Ready again.
    val expire = ZIO.sleep(_root_.zio.Duration.fromSeconds(request.seconds)) *> gameServer.update(gs => if (gs.state == "Reserved") gs.copy(state = "Ready") else gs)
    setState(s"reserve ${request.seconds}s", "Reserved") <* expire.forkDaemon.when(request.seconds > 0)
  }
}

object StandInSdk {
  def make(name: String): UIO[StandInSdk] = SubscriptionRef.make(GameServer(name = name, state = "Starting")).map(new StandInSdk(_))
}

object SdkServer extends ServerMain {
  override def port: Int = sys.env.get("SDK_PORT").fold(50051)(_.toInt)
  def services: ServiceList[Any] = ServiceList.addZIO(StandInSdk.make(sys.env.getOrElse("GAMESERVER_NAME", "gameserver")))
}
