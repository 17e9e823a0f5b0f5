/*
 * Callback receiving the clock number and the buyer number the user chose.
 */
package nl.ralsavel.pefaclock.controller.fragments;

public interface OnBuyerClickedListener {
    void onBuyerClicked(int clockNumber, int buyerNumber);
}
