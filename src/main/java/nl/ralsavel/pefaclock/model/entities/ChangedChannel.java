package nl.ralsavel.pefaclock.model.entities;

/**
 * EventBus event that moves a channel onto the clock named by the routing. A channel with number
 * 0 releases that clock.
 */
public class ChangedChannel {
    private Channel channel;
    private Routing routing;

    public ChangedChannel(Channel channel, Routing routing) {
        this.channel = channel;
        this.routing = routing;
    }

    public Channel getChannel() {
        return channel;
    }

    public Routing getRouting() {
        return routing;
    }
}
