// Stand-in for the UI engine's event channel. The UI implements StateSink and hands it to
// MediaSessionTracker.attachSink; the engine itself is not part of this project.
package events;

public final class StateChannel {
    public interface StateSink {
        void send(String json);
    }
}
