/*
 * Defines a gRPC game-server SDK service for ZIO on both the server side and the client side. On
 * the server side, implementations of the context-taking trait or the plain trait are turned into
 * a grpc-java service definition that routes each RPC to its handler. On the client side, a stub
 * built on a channel sends each call through a chain of client transforms that can rewrite call
 * options and metadata, and it returns the response together with its headers and trailers. A
 * second, thinner client drops that metadata. Accessor objects fetch the client from the ZIO
 * environment, so calls can be written as effects that need the client layer.
 */
package telrinia.dev.sdk.sdk

import _root_.scalapb.zio_grpc.{
  GeneratedService => ScalaPBGeneratedService,
  GenericGeneratedService => ScalaPBGenericGeneratedService,
  ClientCallContext, ClientTransform, GTransform, GeneratedClient, RequestContext, ResponseContext, ResponseFrame,
  SafeMetadata, Transform, ZChannel, ZManagedChannel}
import _root_.io.grpc.{CallOptions, StatusException}
import _root_.scalapb.zio_grpc.client.ClientCalls
import _root_.scalapb.zio_grpc.server.ZServerCallHandler
import _root_.zio.{IO, Scope, UIO, ZEnvironment, ZIO, ZLayer}
import _root_.zio.stream.{Stream, ZStream}

/**
 * Groups the service traits, the server binding and the client stubs and accessors for the one
 * gRPC service, all keyed on the method descriptors in SDKGrpc.
 */
object ZioSdk {
  /**
   * Server-side service in which every handler also receives a per-call Context. Because Context
   * is contravariant and Error is covariant, a handler that ignores the context (Context = Any)
   * can stand in wherever a more specific context is expected.
   */
  trait GSDK[-Context, +Error] extends ScalaPBGenericGeneratedService[Context, Error, GSDK] {
    self =>
    def ready(request: Empty, context: Context): IO[Error, Empty]
    def allocate(request: Empty, context: Context): IO[Error, Empty]
    def shutdown(request: Empty, context: Context): IO[Error, Empty]
    /**
     * Client-streaming call: the handler consumes the incoming stream of messages and completes
     * with one reply, so the call ends when the handler's effect ends.
     */
    def health(request: Stream[StatusException, Empty], context: Context): IO[Error, Empty]
    def getGameServer(request: Empty, context: Context): IO[Error, GameServer]
    /**
     * Server-streaming call: it returns a stream, not a single effect, so transforms must wrap it
     * with their stream variant rather than their effect variant.
     */
    def watchGameServer(request: Empty, context: Context): Stream[Error, GameServer]
    def setLabel(request: KeyValue, context: Context): IO[Error, Empty]
    def setAnnotation(request: KeyValue, context: Context): IO[Error, Empty]
    def reserve(request: Duration, context: Context): IO[Error, Empty]
    /**
     * Builds a wrapper whose handlers take Context1 and fail with Error1. Each handler passes its
     * call to f, together with a function that runs the original handler once f has produced a
     * Context. This lets f, for example, derive a user value from the request context or map
     * failures.
     */
    def transform[Context1, Error1](f: GTransform[Context, Error, Context1, Error1]): GSDK[Context1, Error1] = new GSDK[Context1, Error1] {
      // self is the outer service. Writing ready alone here would resolve to this wrapper's own
      // method and call it again.
      def ready(request: Empty, context: Context1): IO[Error1, Empty] = f.effect(self.ready(request, _))(context)
      def allocate(request: Empty, context: Context1): IO[Error1, Empty] = f.effect(self.allocate(request, _))(context)
      def shutdown(request: Empty, context: Context1): IO[Error1, Empty] = f.effect(self.shutdown(request, _))(context)
      def health(request: Stream[StatusException, Empty], context: Context1): IO[Error1, Empty] = f.effect(self.health(request, _))(context)
      def getGameServer(request: Empty, context: Context1): IO[Error1, GameServer] = f.effect(self.getGameServer(request, _))(context)
      // The streaming RPC goes through f.stream; every other method goes through f.effect.
      def watchGameServer(request: Empty, context: Context1): Stream[Error1, GameServer] = f.stream(self.watchGameServer(request, _))(context)
      def setLabel(request: KeyValue, context: Context1): IO[Error1, Empty] = f.effect(self.setLabel(request, _))(context)
      def setAnnotation(request: KeyValue, context: Context1): IO[Error1, Empty] = f.effect(self.setAnnotation(request, _))(context)
      def reserve(request: Duration, context: Context1): IO[Error1, Empty] = f.effect(self.reserve(request, _))(context)
    }
  }
  
  /**
   * Shorthand for a service whose failures are gRPC status exceptions, with a free choice of
   * context type.
   */
  type ZSDK[Context] = GSDK[Context, StatusException]
  
  /**
   * The form the server binder accepts: handlers receive the incoming call's RequestContext.
   */
  type RCSDK = GSDK[RequestContext, StatusException]
  
  /**
   * Context-free version of the service, for handlers that never read request context. It reaches
   * the binder and the transforms by first converting to the generic form.
   */
  trait SDK extends ScalaPBGeneratedService {
    self =>
    type Generic[-C, +E] = GSDK[C, E]
    def ready(request: Empty): IO[StatusException, Empty]
    def allocate(request: Empty): IO[StatusException, Empty]
    def shutdown(request: Empty): IO[StatusException, Empty]
    def health(request: Stream[StatusException, Empty]): IO[StatusException, Empty]
    def getGameServer(request: Empty): IO[StatusException, GameServer]
    def watchGameServer(request: Empty): Stream[StatusException, GameServer]
    def setLabel(request: KeyValue): IO[StatusException, Empty]
    def setAnnotation(request: KeyValue): IO[StatusException, Empty]
    def reserve(request: Duration): IO[StatusException, Empty]
    /**
     * Adapts this service to the generic trait by ignoring the context argument. Context Any means
     * the result is accepted wherever any specific context is required, because the trait is
     * contravariant in Context.
     */
    override def asGeneric: GSDK[Any, StatusException] = new GSDK[Any, StatusException] {
      def ready(request: Empty, context: Any): IO[StatusException, Empty] = self.ready(request)
      def allocate(request: Empty, context: Any): IO[StatusException, Empty] = self.allocate(request)
      def shutdown(request: Empty, context: Any): IO[StatusException, Empty] = self.shutdown(request)
      def health(request: Stream[StatusException, Empty], context: Any): IO[StatusException, Empty] = self.health(request)
      def getGameServer(request: Empty, context: Any): IO[StatusException, GameServer] = self.getGameServer(request)
      def watchGameServer(request: Empty, context: Any): Stream[StatusException, GameServer] = self.watchGameServer(request)
      def setLabel(request: KeyValue, context: Any): IO[StatusException, Empty] = self.setLabel(request)
      def setAnnotation(request: KeyValue, context: Any): IO[StatusException, Empty] = self.setAnnotation(request)
      def reserve(request: Duration, context: Any): IO[StatusException, Empty] = self.reserve(request)
    }
    /**
     * Applies a transform that keeps the context as Any and the error as StatusException, so the
     * result is still context-free.
     */
    def transform(z: Transform): GSDK[Any, StatusException] = asGeneric.transform(z)
    /**
     * Applies a transform that may change the context and error types. The result is generic and
     * is no longer an SDK.
     */
    def transform[C, E](z: GTransform[Any, StatusException, C, E]): GSDK[C, E] = asGeneric.transform(z)
  }
  
  object SDK {
    implicit val genericBindable: _root_.scalapb.zio_grpc.GenericBindable[SDK] = new _root_.scalapb.zio_grpc.GenericBindable[SDK] {
      // Binds a plain SDK by converting it to GSDK[Any, StatusException]. By contravariance, that
      // value is also an RCSDK, so the generic binder can take it.
      def bind(serviceImpl: SDK): UIO[_root_.io.grpc.ServerServiceDefinition] = GSDK.genericBindable.bind(serviceImpl.asGeneric)
    }
    
  }
  
  object GSDK {
    /**
     * Turns an implementation that takes RequestContext into a grpc-java ServerServiceDefinition
     * that a server can register.
     */
    implicit val genericBindable: _root_.scalapb.zio_grpc.GenericBindable[RCSDK] = new _root_.scalapb.zio_grpc.GenericBindable[RCSDK] {
      def bind(serviceImpl: RCSDK): UIO[_root_.io.grpc.ServerServiceDefinition] = {
        // Captures the current ZIO runtime so that handlers invoked on grpc-java's threads can run
        // the service's effects. For this reason, the definition is produced inside UIO rather
        // than built directly.
        ZIO.runtime[Any].map {
          // Registers one handler for each method descriptor, matched to the call's shape: health
          // is client-streaming, watchGameServer is server-streaming, and the remaining seven are
          // unary. A descriptor paired with the wrong handler kind would not match the call type
          // that gRPC sends.
          r => _root_.io.grpc.ServerServiceDefinition.builder(SDKGrpc.SERVICE)
           .addMethod(SDKGrpc.METHOD_READY, ZServerCallHandler.unaryCallHandler(r, serviceImpl.ready))
           .addMethod(SDKGrpc.METHOD_ALLOCATE, ZServerCallHandler.unaryCallHandler(r, serviceImpl.allocate))
           .addMethod(SDKGrpc.METHOD_SHUTDOWN, ZServerCallHandler.unaryCallHandler(r, serviceImpl.shutdown))
           .addMethod(SDKGrpc.METHOD_HEALTH, ZServerCallHandler.clientStreamingCallHandler(r, serviceImpl.health))
           .addMethod(SDKGrpc.METHOD_GET_GAME_SERVER, ZServerCallHandler.unaryCallHandler(r, serviceImpl.getGameServer))
           .addMethod(SDKGrpc.METHOD_WATCH_GAME_SERVER, ZServerCallHandler.serverStreamingCallHandler(r, serviceImpl.watchGameServer))
           .addMethod(SDKGrpc.METHOD_SET_LABEL, ZServerCallHandler.unaryCallHandler(r, serviceImpl.setLabel))
           .addMethod(SDKGrpc.METHOD_SET_ANNOTATION, ZServerCallHandler.unaryCallHandler(r, serviceImpl.setAnnotation))
           .addMethod(SDKGrpc.METHOD_RESERVE, ZServerCallHandler.unaryCallHandler(r, serviceImpl.reserve)).build()
        }
      }
    }
    
  }
  
  /**
   * Lets callers write RPCs as ZIO effects or streams that require SDKClient from the environment.
   * The accessor transforms are applied to that client on every call.
   */
  class SDKAccessors(transforms: ClientTransform = ClientTransform.identity) extends GeneratedClient[SDKAccessors] {
    self =>
    /**
     * Convenience constructor that first maps the call options with callOptionsFunc and then
     * rewrites the metadata effectfully with metadataFunc. The two are chained into one
     * ClientTransform.
     */
    def this(callOptionsFunc: CallOptions => CallOptions, metadataFunc: SafeMetadata => UIO[SafeMetadata]) = {
      this(ClientTransform.mapCallOptions(callOptionsFunc).andThen(ClientTransform.mapMetadataZIO(metadataFunc)))
    }
    /**
     * On each call, looks up the SDKClient service, wraps it with this accessor's transforms, and
     * performs the RPC. A missing SDKClient layer shows up as an unmet environment requirement at
     * compile time.
     */
    def ready(request: Empty): ZIO[SDKClient, StatusException, Empty] = ZIO.serviceWithZIO[SDKClient](_.transform(transforms).ready(request))
    def allocate(request: Empty): ZIO[SDKClient, StatusException, Empty] = ZIO.serviceWithZIO[SDKClient](_.transform(transforms).allocate(request))
    def shutdown(request: Empty): ZIO[SDKClient, StatusException, Empty] = ZIO.serviceWithZIO[SDKClient](_.transform(transforms).shutdown(request))
    def health(request: Stream[StatusException, Empty]): ZIO[SDKClient, StatusException, Empty] = ZIO.serviceWithZIO[SDKClient](_.transform(transforms).health(request))
    def getGameServer(request: Empty): ZIO[SDKClient, StatusException, GameServer] = ZIO.serviceWithZIO[SDKClient](_.transform(transforms).getGameServer(request))
    /**
     * The stream variant of the same lookup, for the server-streaming call.
     */
    def watchGameServer(request: Empty): ZStream[SDKClient, StatusException, GameServer] = ZStream.serviceWithStream[SDKClient](_.transform(transforms).watchGameServer(request))
    def setLabel(request: KeyValue): ZIO[SDKClient, StatusException, Empty] = ZIO.serviceWithZIO[SDKClient](_.transform(transforms).setLabel(request))
    def setAnnotation(request: KeyValue): ZIO[SDKClient, StatusException, Empty] = ZIO.serviceWithZIO[SDKClient](_.transform(transforms).setAnnotation(request))
    def reserve(request: Duration): ZIO[SDKClient, StatusException, Empty] = ZIO.serviceWithZIO[SDKClient](_.transform(transforms).reserve(request))
    /**
     * Returns a new accessor and leaves this one unchanged. The new transform is chained after the
     * ones it already holds.
     */
    override def transform(t: ClientTransform): SDKAccessors = new SDKAccessors(transforms.andThen(t))
  }
  
  /**
   * Client interface that yields only response messages. For headers and trailers, switch to the
   * form returned by withResponseMetadata.
   */
  trait SDKClient extends GeneratedClient[SDKClient] {
    self =>
    def ready(request: Empty): IO[StatusException, Empty]
    def allocate(request: Empty): IO[StatusException, Empty]
    def shutdown(request: Empty): IO[StatusException, Empty]
    def health(request: Stream[StatusException, Empty]): IO[StatusException, Empty]
    def getGameServer(request: Empty): IO[StatusException, GameServer]
    def watchGameServer(request: Empty): Stream[StatusException, GameServer]
    def setLabel(request: KeyValue): IO[StatusException, Empty]
    def setAnnotation(request: KeyValue): IO[StatusException, Empty]
    def reserve(request: Duration): IO[StatusException, Empty]
    /**
     * Gives access to the underlying client that keeps response headers and trailers for each
     * call.
     */
    def withResponseMetadata: SDKClientWithResponseMetadata
  }
  
  /**
   * Factories for SDKClient. As an accessor with identity transforms, the companion can also be
   * used directly, as in SDKClient.ready(req).
   */
  object SDKClient extends SDKAccessors {
    
    /**
     * Keeps the metadata-aware client and strips the response context from each result.
     */
    private class ServiceStub(underlying: SDKClientWithResponseMetadata) extends SDKClient {
      /**
       * ResponseContext carries the headers and trailers alongside the message. Only the message
       * is kept.
       */
      def ready(request: Empty): IO[StatusException, Empty] = underlying.ready(request).map(_.response)
      def allocate(request: Empty): IO[StatusException, Empty] = underlying.allocate(request).map(_.response)
      def shutdown(request: Empty): IO[StatusException, Empty] = underlying.shutdown(request).map(_.response)
      def health(request: Stream[StatusException, Empty]): IO[StatusException, Empty] = underlying.health(request).map(_.response)
      def getGameServer(request: Empty): IO[StatusException, GameServer] = underlying.getGameServer(request).map(_.response)
      // Only message frames carry a payload; header and trailer frames are dropped.
      def watchGameServer(request: Empty): Stream[StatusException, GameServer] = underlying.watchGameServer(request).collect {
        case ResponseFrame.Message(message) => message
      }
      def setLabel(request: KeyValue): IO[StatusException, Empty] = underlying.setLabel(request).map(_.response)
      def setAnnotation(request: KeyValue): IO[StatusException, Empty] = underlying.setAnnotation(request).map(_.response)
      def reserve(request: Duration): IO[StatusException, Empty] = underlying.reserve(request).map(_.response)
      def withResponseMetadata: SDKClientWithResponseMetadata = underlying
      /**
       * Pushes the transform down to the metadata-aware client, so both views of the client share
       * one transform chain.
       */
      override def transform(t: ClientTransform): SDKClient = new ServiceStub(underlying.transform(t))
    }
    
    /**
     * Builds the metadata-aware client on the managed channel and wraps it. The channel stays open
     * for the lifetime of the caller's Scope.
     */
    def scoped(managedChannel: ZManagedChannel, transforms: ClientTransform): ZIO[Scope, Throwable, SDKClient] = {
      SDKClientWithResponseMetadata.scoped(managedChannel, transforms).map(client => new ServiceStub(client))
    }
    
    /**
     * Sets fixed call options and a metadata effect for every call. For example, options with a
     * deadline set that deadline on each RPC, and the metadata effect runs again on each call.
     */
    def scoped(managedChannel: ZManagedChannel, options: CallOptions = CallOptions.DEFAULT, metadata: UIO[SafeMetadata] = SafeMetadata.make): ZIO[Scope, Throwable, SDKClient] = {
      SDKClient.scoped(managedChannel, ClientTransform.withCallOptions(options).andThen(ClientTransform.withMetadataZIO(metadata)))
    }
    
    def live(managedChannel: ZManagedChannel, transforms: ClientTransform): ZLayer[Any, Throwable, SDKClient] = {
      // Reuses the metadata-aware layer, so the channel's lifetime follows that layer. It then
      // replaces the environment with the stripping wrapper.
      SDKClientWithResponseMetadata.live(managedChannel, transforms).map(clientEnv => ZEnvironment(new ServiceStub(clientEnv.get)))
    }
    
    def live(managedChannel: ZManagedChannel, options: CallOptions = CallOptions.DEFAULT, metadata: UIO[SafeMetadata] = SafeMetadata.make): ZLayer[Any, Throwable, SDKClient] = {
      live(managedChannel, ClientTransform.withCallOptions(options).andThen(ClientTransform.withMetadataZIO(metadata)))
    }
  }
  
  /**
   * Environment accessors like SDKAccessors, but for the client that returns ResponseContext
   * values and streams of response frames.
   */
  class SDKWithResponseMetadataAccessors(transforms: ClientTransform = ClientTransform.identity) extends GeneratedClient[SDKWithResponseMetadataAccessors] {
    self =>
    /**
     * The same effectful mapping of options and metadata as the SDKAccessors auxiliary
     * constructor.
     */
    def this(callOptionsFunc: CallOptions => CallOptions, metadataFunc: SafeMetadata => UIO[SafeMetadata]) = {
      this(ClientTransform.mapCallOptions(callOptionsFunc).andThen(ClientTransform.mapMetadataZIO(metadataFunc)))
    }
    /**
     * Fetches the metadata-aware client on each call, applies the accessor's transforms, and
     * returns the message together with the response headers and trailers.
     */
    def ready(request: Empty): ZIO[SDKClientWithResponseMetadata, StatusException, ResponseContext[Empty]] = ZIO.serviceWithZIO[SDKClientWithResponseMetadata](_.transform(transforms).ready(request))
    def allocate(request: Empty): ZIO[SDKClientWithResponseMetadata, StatusException, ResponseContext[Empty]] = ZIO.serviceWithZIO[SDKClientWithResponseMetadata](_.transform(transforms).allocate(request))
    def shutdown(request: Empty): ZIO[SDKClientWithResponseMetadata, StatusException, ResponseContext[Empty]] = ZIO.serviceWithZIO[SDKClientWithResponseMetadata](_.transform(transforms).shutdown(request))
    def health(request: Stream[StatusException, Empty]): ZIO[SDKClientWithResponseMetadata, StatusException, ResponseContext[Empty]] = ZIO.serviceWithZIO[SDKClientWithResponseMetadata](_.transform(transforms).health(request))
    def getGameServer(request: Empty): ZIO[SDKClientWithResponseMetadata, StatusException, ResponseContext[GameServer]] = ZIO.serviceWithZIO[SDKClientWithResponseMetadata](_.transform(transforms).getGameServer(request))
    /**
     * Emits raw response frames: headers, messages and trailers, in the order the call produces
     * them.
     */
    def watchGameServer(request: Empty): ZStream[SDKClientWithResponseMetadata, StatusException, ResponseFrame[GameServer]] = ZStream.serviceWithStream[SDKClientWithResponseMetadata](_.transform(transforms).watchGameServer(request))
    def setLabel(request: KeyValue): ZIO[SDKClientWithResponseMetadata, StatusException, ResponseContext[Empty]] = ZIO.serviceWithZIO[SDKClientWithResponseMetadata](_.transform(transforms).setLabel(request))
    def setAnnotation(request: KeyValue): ZIO[SDKClientWithResponseMetadata, StatusException, ResponseContext[Empty]] = ZIO.serviceWithZIO[SDKClientWithResponseMetadata](_.transform(transforms).setAnnotation(request))
    def reserve(request: Duration): ZIO[SDKClientWithResponseMetadata, StatusException, ResponseContext[Empty]] = ZIO.serviceWithZIO[SDKClientWithResponseMetadata](_.transform(transforms).reserve(request))
    /**
     * The stored transforms run first, followed by t.
     */
    override def transform(t: ClientTransform): SDKWithResponseMetadataAccessors = new SDKWithResponseMetadataAccessors(transforms.andThen(t))
  }
  
  /**
   * Lowest-level client interface. Each unary or client-streaming call returns the message with
   * its response metadata, and the server stream exposes every frame.
   */
  trait SDKClientWithResponseMetadata extends GeneratedClient[SDKClientWithResponseMetadata] {
    self =>
    def ready(request: Empty): IO[StatusException, ResponseContext[Empty]]
    def allocate(request: Empty): IO[StatusException, ResponseContext[Empty]]
    def shutdown(request: Empty): IO[StatusException, ResponseContext[Empty]]
    def health(request: Stream[StatusException, Empty]): IO[StatusException, ResponseContext[Empty]]
    def getGameServer(request: Empty): IO[StatusException, ResponseContext[GameServer]]
    /**
     * Frames are not filtered here, which lets a caller read the headers before the first message
     * arrives.
     */
    def watchGameServer(request: Empty): Stream[StatusException, ResponseFrame[GameServer]]
    def setLabel(request: KeyValue): IO[StatusException, ResponseContext[Empty]]
    def setAnnotation(request: KeyValue): IO[StatusException, ResponseContext[Empty]]
    def reserve(request: Duration): IO[StatusException, ResponseContext[Empty]]
  }
  
  /**
   * Builds the client that talks to the channel directly, and serves as its own environment
   * accessor.
   */
  object SDKClientWithResponseMetadata extends SDKWithResponseMetadataAccessors {
    
    /**
     * Performs the real gRPC calls on the channel. The transforms are applied per call to a
     * context that holds the method descriptor, the call options and the metadata.
     */
    private class ServiceStub(channel: ZChannel, transforms: ClientTransform) extends SDKClientWithResponseMetadata {
      /**
       * Every call starts from fresh, empty metadata and CallOptions.DEFAULT. The transforms then
       * rewrite this context, and the call uses the context's method, options and metadata. The
       * descriptor is cast back to its concrete message types so that the typed call can be made.
       */
      def ready(request: Empty): IO[StatusException, ResponseContext[Empty]] = SafeMetadata.make.flatMap(metadata => transforms.effect(context => ClientCalls.withMetadata.unaryCall(channel, context.method.asInstanceOf[_root_.io.grpc.MethodDescriptor[Empty, Empty]], context.options, context.metadata, request))(new ClientCallContext(SDKGrpc.METHOD_READY, CallOptions.DEFAULT, metadata)))
      def allocate(request: Empty): IO[StatusException, ResponseContext[Empty]] = SafeMetadata.make.flatMap(metadata => transforms.effect(context => ClientCalls.withMetadata.unaryCall(channel, context.method.asInstanceOf[_root_.io.grpc.MethodDescriptor[Empty, Empty]], context.options, context.metadata, request))(new ClientCallContext(SDKGrpc.METHOD_ALLOCATE, CallOptions.DEFAULT, metadata)))
      def shutdown(request: Empty): IO[StatusException, ResponseContext[Empty]] = SafeMetadata.make.flatMap(metadata => transforms.effect(context => ClientCalls.withMetadata.unaryCall(channel, context.method.asInstanceOf[_root_.io.grpc.MethodDescriptor[Empty, Empty]], context.options, context.metadata, request))(new ClientCallContext(SDKGrpc.METHOD_SHUTDOWN, CallOptions.DEFAULT, metadata)))
      /**
       * Same pattern as the unary calls, but it streams the request messages and waits for the
       * single reply.
       */
      def health(request: Stream[StatusException, Empty]): IO[StatusException, ResponseContext[Empty]] = SafeMetadata.make.flatMap(metadata => transforms.effect(context => ClientCalls.withMetadata.clientStreamingCall(channel, context.method.asInstanceOf[_root_.io.grpc.MethodDescriptor[Empty, Empty]], context.options, context.metadata, request))(new ClientCallContext(SDKGrpc.METHOD_HEALTH, CallOptions.DEFAULT, metadata)))
      def getGameServer(request: Empty): IO[StatusException, ResponseContext[GameServer]] = SafeMetadata.make.flatMap(metadata => transforms.effect(context => ClientCalls.withMetadata.unaryCall(channel, context.method.asInstanceOf[_root_.io.grpc.MethodDescriptor[Empty, GameServer]], context.options, context.metadata, request))(new ClientCallContext(SDKGrpc.METHOD_GET_GAME_SERVER, CallOptions.DEFAULT, metadata)))
      /**
       * Lifting metadata creation into the stream means the metadata is created when the stream
       * runs, not when it is built. The transforms' stream variant then wraps the server-streaming
       * call.
       */
      def watchGameServer(request: Empty): Stream[StatusException, ResponseFrame[GameServer]] = ZStream.fromZIO(SafeMetadata.make).flatMap(metadata => transforms.stream(context => ClientCalls.withMetadata.serverStreamingCall(channel, context.method.asInstanceOf[_root_.io.grpc.MethodDescriptor[Empty, GameServer]], context.options, context.metadata, request))(new ClientCallContext(SDKGrpc.METHOD_WATCH_GAME_SERVER, CallOptions.DEFAULT, metadata)))
      def setLabel(request: KeyValue): IO[StatusException, ResponseContext[Empty]] = SafeMetadata.make.flatMap(metadata => transforms.effect(context => ClientCalls.withMetadata.unaryCall(channel, context.method.asInstanceOf[_root_.io.grpc.MethodDescriptor[KeyValue, Empty]], context.options, context.metadata, request))(new ClientCallContext(SDKGrpc.METHOD_SET_LABEL, CallOptions.DEFAULT, metadata)))
      def setAnnotation(request: KeyValue): IO[StatusException, ResponseContext[Empty]] = SafeMetadata.make.flatMap(metadata => transforms.effect(context => ClientCalls.withMetadata.unaryCall(channel, context.method.asInstanceOf[_root_.io.grpc.MethodDescriptor[KeyValue, Empty]], context.options, context.metadata, request))(new ClientCallContext(SDKGrpc.METHOD_SET_ANNOTATION, CallOptions.DEFAULT, metadata)))
      def reserve(request: Duration): IO[StatusException, ResponseContext[Empty]] = SafeMetadata.make.flatMap(metadata => transforms.effect(context => ClientCalls.withMetadata.unaryCall(channel, context.method.asInstanceOf[_root_.io.grpc.MethodDescriptor[Duration, Empty]], context.options, context.metadata, request))(new ClientCallContext(SDKGrpc.METHOD_RESERVE, CallOptions.DEFAULT, metadata)))
      /**
       * Returns a new stub on the same channel, with t combined into the transform chain through
       * compose. The existing stub is left unchanged.
       */
      override def transform(t: ClientTransform): SDKClientWithResponseMetadata = new ServiceStub(channel, transforms.compose(t))
    }
    
    /**
     * Shares the channel acquired in the caller's Scope, so all calls from this client stop
     * working once that scope closes.
     */
    def scoped(managedChannel: ZManagedChannel, transforms: ClientTransform): ZIO[Scope, Throwable, SDKClientWithResponseMetadata] = managedChannel.map(channel => new ServiceStub(channel, transforms))
    
    /**
     * Turns the fixed options and the metadata effect into a transform chain, then delegates to
     * the transform-based scoped.
     */
    def scoped(managedChannel: ZManagedChannel, options: CallOptions = CallOptions.DEFAULT, metadata: UIO[SafeMetadata] = SafeMetadata.make): ZIO[Scope, Throwable, SDKClientWithResponseMetadata] = {
      SDKClientWithResponseMetadata.scoped(managedChannel, ClientTransform.withCallOptions(options).andThen(ClientTransform.withMetadataZIO(metadata)))
    }
    
    /**
     * Wraps scoped in a layer, so the channel is opened when the layer is built and released when
     * the layer is torn down.
     */
    def live[Context](managedChannel: ZManagedChannel, transforms: ClientTransform): ZLayer[Any, Throwable, SDKClientWithResponseMetadata] = {
      ZLayer.scoped(scoped(managedChannel, transforms))
    }
    
    /**
     * Layer form of the options-and-metadata factory. Its defaults leave the options and metadata
     * unchanged.
     */
    def live[Context](managedChannel: ZManagedChannel, options: CallOptions = CallOptions.DEFAULT, metadata: UIO[SafeMetadata] = SafeMetadata.make): ZLayer[Any, Throwable, SDKClientWithResponseMetadata] = {
      ZLayer.scoped(scoped(managedChannel, options, metadata))
    }
  }
  
}
