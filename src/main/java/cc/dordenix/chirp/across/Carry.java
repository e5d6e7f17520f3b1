/*
 * Immutable pair of an event name and its Event payload, created by Across.post and read by bus
 * subscribers.
 */
package cc.dordenix.chirp.across;

/**
 * 总线上的一条消息: separate 为事件名, event 为内容
 */
public class Carry {

    private final String separate;
    private final Event event;

    public Carry(String separate, Event event) {
        this.separate = separate;
        this.event = event;
    }

    public String getSeparate() {
        return separate;
    }

    public Event getEvent() {
        return event;
    }
}
