/*
 * Stand-in for the toy's cloud server: its socket relay on port 3443 (socket.io through
 * netty-socketio, which speaks the protocol of the app's socket.io-client 1.0.0). A client joins
 * the room of a team socket id: the phone with plain JSON {deviceID, isParent:true}, the toy with
 * the same JSON xor+Base64 encoded {deviceID, isToy:true}. Messages posted to /socketIO go to the
 * room's other side as "message" events; parents get {"type":"internal","toy_status":...}
 * (encoded) when a toy joins or leaves. The same port answers /socketIO and /test over HTTPS.
 */
package toyserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.draletix.constants.SerializerAccessor;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.handler.codec.http.QueryStringDecoder;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class Relay {

    private static final class Member {
        final String room;
        final boolean toy;

        Member(String room, boolean toy) {
            this.room = room;
            this.toy = toy;
        }
    }

    private final Api api;
    /** The key of the protocol's xor encoding, from the app's native (stand-in) library. */
    private final String key = key();
    private final Map<UUID, Member> members = new ConcurrentHashMap<>();
    private SocketIOServer server;

    Relay(Api api) {
        this.api = api;
    }

    private static String key() {
        try {
            System.loadLibrary("bazinga");
            return SerializerAccessor.getSerializedString();
        } catch (Throwable t) {
            System.err.println("toyserver: no xor key, so no encoded joins or toy_status messages: " + t);
            return null;
        }
    }

    void start(String keystore, int port) throws IOException {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.setKeyStoreFormat("PKCS12");
        config.setKeyStore(new FileInputStream(keystore));
        config.setKeyStorePassword(ToyServer.PASSWORD);
        config.setSSLProtocol("TLS");
        config.getSocketConfig().setReuseAddress(true);
        server = new SocketIOServer(config);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                pipeline.addBefore(PACKET_HANDLER, "toyserverPost", new PostHandler());
            }
        });
        server.addEventListener("join", Object.class, (client, data, ack) -> join(client, String.valueOf(data)));
        server.addDisconnectListener(this::leave);
        server.start();
    }

    private void join(SocketIOClient client, String data) {
        JsonObject json = parse(data);
        if (json == null && key != null) {
            try {
                json = parse(xor(new String(Base64.getDecoder().decode(data), StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException e) {
                json = null;
            }
        }
        if (json == null || !json.has("deviceID")) {
            System.err.println("toyserver: join without a deviceID: " + data);
            return;
        }
        boolean toy = json.has("isToy") && json.get("isToy").getAsBoolean();
        String room = json.get("deviceID").getAsString();
        members.put(client.getSessionId(), new Member(room, toy));
        if (toy) {
            toyStatus(room, "online");
        }
    }

    private void leave(SocketIOClient client) {
        Member member = members.remove(client.getSessionId());
        if (member != null && member.toy && !online(member.room, true)) {
            toyStatus(member.room, "offline");
        }
    }

    boolean online(String room, boolean toy) {
        for (Member member : members.values()) {
            if (member.room.equals(room) && member.toy == toy) {
                return true;
            }
        }
        return false;
    }

    /** Sends the message to the room's toys or parents; returns how many got it. */
    int deliver(String room, String message, boolean toToy) {
        int count = 0;
        for (Map.Entry<UUID, Member> entry : members.entrySet()) {
            SocketIOClient client = server.getClient(entry.getKey());
            if (client != null && entry.getValue().room.equals(room) && entry.getValue().toy == toToy) {
                client.sendEvent("message", message);
                count++;
            }
        }
        return count;
    }

    private void toyStatus(String room, String status) {
        if (key != null) {
            JsonObject json = new JsonObject();
            json.addProperty("type", "internal");
            json.addProperty("toy_status", status);
            deliver(room, Base64.getEncoder().encodeToString(xor(json.toString()).getBytes(StandardCharsets.UTF_8)), false);
        }
    }

    /** The protocol's xor of each char with the key's (as util/AppUtils.xorEncodeBase64). */
    private String xor(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            out.append((char) (text.charAt(i) ^ key.charAt(i % key.length())));
        }
        return out.toString();
    }

    private static JsonObject parse(String text) {
        try {
            return JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Answers POST /socketIO and GET /test on the relay's port; passes socket.io on. */
    private final class PostHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
            if (msg instanceof FullHttpRequest) {
                FullHttpRequest request = (FullHttpRequest) msg;
                QueryStringDecoder uri = new QueryStringDecoder(request.uri());
                if (uri.path().equals("/socketIO") || uri.path().equals("/test")) {
                    try {
                        Api.Reply reply = api.handle(uri.path(),
                                Api.params(uri.rawQuery(), request.content().toString(StandardCharsets.UTF_8)),
                                request.headers().get(HttpHeaderNames.AUTHORIZATION));
                        FullHttpResponse response = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                                HttpResponseStatus.valueOf(reply.status), Unpooled.wrappedBuffer(reply.body));
                        response.headers().set(HttpHeaderNames.CONTENT_TYPE, reply.type)
                                .set(HttpHeaderNames.CONTENT_LENGTH, reply.body.length)
                                .set(HttpHeaderNames.CONNECTION, "close");
                        ctx.writeAndFlush(response).addListener(ChannelFutureListener.CLOSE);
                    } finally {
                        request.release();
                    }
                    return;
                }
            }
            ctx.fireChannelRead(msg);
        }
    }
}
