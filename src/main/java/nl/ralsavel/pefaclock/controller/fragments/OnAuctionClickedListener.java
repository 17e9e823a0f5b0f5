package nl.ralsavel.pefaclock.controller.fragments;

/**
 * Callbacks for picking an auction, plain or synchronised.
 */
public interface OnAuctionClickedListener {
    void onAuctionClicked(int auction);
    /**
     * The synchronised variant also carries the clock and buyer.
     */
    void onSynchronisedAuctionClicked(int clock, int auction, int buyer);
}
