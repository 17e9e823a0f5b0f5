package nl.ralsavel.pefaclock.controller.fragments;

/**
 * Callbacks for picking an auction, plain or synchronised.
 */
public interface OnAuctionClickedListener {
    void onAuctionClicked(int channelIndex);
    /**
     * The synchronised variant also carries the clocks for the primary and secondary channel.
     */
    void onSynchronisedAuctionClicked(int channelIndex, int primaryChannelClock, int secondaryChannelClock);
}
