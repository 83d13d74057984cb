// Stand-in for the Flutter engine's DartExecutor, used because the Flutter engine cannot be had here.
package io.flutter.embedding.engine.dart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * The messenger between native code and Dart. There is no Dart here: a caller plays the Dart side
 * with {@link #invokeFromDart} (a method call on a channel, answered by the channel's handler) and
 * {@link #getSentMessages} (what native code sent, in order). Messages pass as objects, not encoded.
 */
public class DartExecutor implements BinaryMessenger {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final List<SentMessage> sentMessages = new ArrayList<>();

    public BinaryMessenger getBinaryMessenger() {
        // Returns the executor itself, where Flutter's executor hands out a separate messenger
        // object.
        return this;
    }

    @Override
    public void send(String channel, Object message) {
        // Only records the message: nothing reaches a Dart side and no reply ever comes back.
        sentMessages.add(new SentMessage(channel, message));
    }

    @Override
    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /**
     * Calls {@code method} on {@code channel} as Dart would. A channel without a handler answers
     * not implemented; a handler may answer later (the reply stays PENDING until then) or never.
     */
    public Reply invokeFromDart(String channel, String method, Object arguments) {
        Reply reply = new Reply();
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        }
        return reply;
    }

    /** The channels that native code handles now. */
    public List<String> getChannels() {
        return new ArrayList<>(handlers.keySet());
    }

    /** What native code sent so far: a MethodCall for invokeMethod, the message for a BasicMessageChannel. */
    public List<SentMessage> getSentMessages() {
        return new ArrayList<>(sentMessages);
    }

    /** One message native code sent on a channel. */
    public static final class SentMessage {
        public final String channel;
        public final Object message;

        SentMessage(String channel, Object message) {
            this.channel = channel;
            this.message = message;
        }

        @Override
        public String toString() {
            return channel + ": " + message;
        }
    }

    /** The answer a handler gave to a call from Dart. */
    public static final class Reply implements MethodChannel.Result {
        public enum Outcome { PENDING, SUCCESS, ERROR, NOT_IMPLEMENTED }

        private Outcome outcome = Outcome.PENDING;
        private Object value;
        private String errorCode;
        private String errorMessage;
        private Object errorDetails;

        @Override
        public void success(Object result) {
            submit(Outcome.SUCCESS);
            value = result;
        }

        @Override
        public void error(String errorCode, String errorMessage, Object errorDetails) {
            submit(Outcome.ERROR);
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
            this.errorDetails = errorDetails;
        }

        @Override
        public void notImplemented() {
            submit(Outcome.NOT_IMPLEMENTED);
        }

        private void submit(Outcome answer) {
            if (outcome != Outcome.PENDING) {
                throw new IllegalStateException("Reply already submitted");
            }
            outcome = answer;
        }

        public Outcome getOutcome() {
            return outcome;
        }

        public Object getValue() {
            return value;
        }

        public String getErrorCode() {
            return errorCode;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public Object getErrorDetails() {
            return errorDetails;
        }
    }
}
