/*
 * Binds a list of upcoming lots to RecyclerView rows, filling the text fields and three LED
 * indicators for each lot from the lot itself and from lookups in the Session singleton. The
 * selected-lot LED turns yellow when one of Session's selected extranet rows matches the lot by
 * auction code, supply number and supply line number, using the auction code given through
 * setAuctionCode. A vessel header is shown where a lot's vessel differs from the row above, or for
 * the first row from the vessel given through setCurrentLotVessel. Only addLot, clear and setTheme
 * trigger a rebind; the other setters take effect the next time rows are bound.
 */
package nl.ralsavel.pefaclock.controller;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.ExtranetRow;
import nl.ralsavel.pefaclock.model.entities.UpcomingLot;
import nl.ralsavel.pefaclock.view.LedView;

public class UpcomingLotAdapter extends RecyclerView.Adapter<UpcomingLotAdapter.LotViewHolder> {
    private ArrayList<UpcomingLot> lotList;
    private String auctionCode;
    /**
     * Compared only with the first row's vessel; while it stays empty, any first lot with a
     * non-empty vessel code gets a header.
     */
    private String currentLotVessel = "";
    private String theme;
    private int weightDecimals;
    private Context context;

    public UpcomingLotAdapter(ArrayList<UpcomingLot> lots, Context context) {
        // A null list becomes an empty one so getItemCount and addLot work; a non-null list is
        // held by reference, so the caller's later changes to it show here.
        this.lotList = lots == null ? new ArrayList<UpcomingLot>() : lots;
        this.auctionCode = "";
        this.context = context;
    }

    @Override
    public LotViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_upcoming_lot, viewGroup, false);
        return new LotViewHolder(v);
    }

    @Override
    public void onBindViewHolder(LotViewHolder lotViewHolder, int i) {
        final UpcomingLot lot = lotList.get(i);
        // Reset first because holders are recycled; without this a row that once showed a selected
        // lot would stay yellow for an unselected one.
        lotViewHolder.selectedLotLed.setLedType(LedView.Type.DEFAULT, this.context);

        // If this lot is selected by the user, then show it with a yellow led
        for (ExtranetRow currentSelectedRow : Session.getInstance().getSelectedRows()) {
            Log.e("UPCOMINGLOTADAPTER", "onBindViewHolder: selectedRow:" + currentSelectedRow.getAuctionCode() + currentSelectedRow.getSupplyNumber() + currentSelectedRow.getSupplyLineNumber()
                    + "     lot:" + auctionCode + lot.getSupplyNumber() + lot.getSupplyLineNumber());
            // Both auction codes are trimmed before comparing, so padding from either side does
            // not stop a match; the loop stops at the first match.
            if (currentSelectedRow.getAuctionCode().trim().contentEquals(auctionCode.trim()) &&
                    currentSelectedRow.getSupplyNumber() == lot.getSupplyNumber() && currentSelectedRow.getSupplyLineNumber() == lot.getSupplyLineNumber()) {
                lotViewHolder.selectedLotLed.setLedType(LedView.Type.YELLOW, this.context);
                break; // done here for this specific lot
            }
        }
        // The species key is the first three characters of the article code, so for "ABC123" it is
        // "ABC"; an article code shorter than three characters makes substring throw
        // StringIndexOutOfBoundsException.
        String speciesName = Session.getInstance().getSpeciesName(lot.getArticleCode().substring(0, 3));
        lotViewHolder.articleName.setText(Utilities.capitalize(speciesName));
        lotViewHolder.calibre.setText(lot.getCalibre());
        lotViewHolder.quality.setText(Session.getInstance().getQuality(lot.getQuality()));
        lotViewHolder.numberOfBoxes.setText(String.valueOf(lot.getNumberOfBoxes()));
        // Uses weightDecimals as set through setWeightDecimals, which is 0 if it was never set.
        lotViewHolder.weight.setText(Utilities.formatFloat(lot.getTotalWeight(), weightDecimals, true, true));
        // A certificate counts as present only when it is non-null and non-empty.
        if (lot.getCertificate() != null && lot.getCertificate().length() > 0) {
            lotViewHolder.certificate.setText(Session.getInstance().getFishingCertificate(lot.getCertificate()));
            lotViewHolder.certificateLed.setLedType(LedView.Type.GREEN, this.context);
        } else {
            // Both the text and the LED are reset here so a recycled row does not keep the
            // previous lot's certificate.
            lotViewHolder.certificate.setText("");
            lotViewHolder.certificateLed.setLedType(LedView.Type.DEFAULT, this.context);
        }

        // Check if this lot comes from another boat than the previous lot, if so show a new ship header, exception is the currently active lot
        // so it doesn't show :
        // ----------------------
        // BOEG
        // ----------------------
        // BOEG
        if ((lot.getVesselCode() != null && i > 0 && i < lotList.size() &&
                !lot.getVesselCode().equals(lotList.get(i - 1).getVesselCode())) ||
                (lot.getVesselCode() != null && i == 0 && !lot.getVesselCode().equals(currentLotVessel))) {
            // For i > 0 the vessel is compared with the lot one row up, for i == 0 with
            // currentLotVessel; with vessels A, A, B and currentLotVessel A, only row 2 gets a
            // header. A lot with a null vessel code never gets one.
            lotViewHolder.shipHeader.setText(lot.getVesselCode());
            lotViewHolder.shipHeader.setVisibility(View.VISIBLE);
        } else {
            // Hidden explicitly because a recycled holder may still be showing a header from an
            // earlier binding.
            lotViewHolder.shipHeader.setVisibility(View.GONE);
        }

        // See if the theme is DFA and change the heading colours for that theme
        if (this.theme != null && this.theme.contentEquals("DFA")) {
            // A null theme or any theme other than "DFA" falls to the else branch; both branches
            // set the colours so recycled headers do not keep the other theme's colours.
            lotViewHolder.shipHeader.setTextColor(ContextCompat.getColor(lotViewHolder.shipHeader.getContext(), R.color.colorTextThemeDfa));
            lotViewHolder.shipHeader.setBackgroundColor(ContextCompat.getColor(lotViewHolder.shipHeader.getContext(), R.color.colorThemeDFA));
        } else {
            lotViewHolder.shipHeader.setTextColor(ContextCompat.getColor(lotViewHolder.shipHeader.getContext(), R.color.colorTextPrimary));
            lotViewHolder.shipHeader.setBackgroundColor(ContextCompat.getColor(lotViewHolder.shipHeader.getContext(), R.color.colorPrimaryDark));
        }

        // Show icons for variable, pallet and block lots
        if (lot.isBlock()) {
            // The checks run in order, so a lot flagged as both block and pallet shows the block
            // LED.
            lotViewHolder.lotTypeLed.setLedType(LedView.Type.BLOCK, this.context);
        } else if (lot.isPallet()) {
            lotViewHolder.lotTypeLed.setLedType(LedView.Type.PALLET, this.context);
        } else if (lot.isVariable()) {
            lotViewHolder.lotTypeLed.setLedType(LedView.Type.VARIABLE, this.context);
        } else {
            lotViewHolder.lotTypeLed.setLedType(LedView.Type.DEFAULT, this.context);
        }
    }

    @Override
    public int getItemCount() {
        return lotList.size();
    }

    public void addLot(UpcomingLot lot) {
        lotList.add(lot);
        // A full rebind is used because a row's header depends on the row above it.
        notifyDataSetChanged();
    }

    public void clear() {
        // Replaces the list instead of emptying it, so the list passed to the constructor is no
        // longer tied to this adapter after a clear.
        this.lotList = new ArrayList<>();
        notifyDataSetChanged();
    }

    /**
     * Unlike setTheme, this does not notify; rows already on screen keep their LED state until
     * they are bound again.
     */
    public void setAuctionCode(String auctionCode) {
        this.auctionCode = auctionCode;
    }

    public void setCurrentLotVessel(String vesselCode) {
        this.currentLotVessel = vesselCode;
    }

    public int getWeightDecimals() {
        return weightDecimals;
    }

    public void setWeightDecimals(int weightDecimals) {
        this.weightDecimals = weightDecimals;
    }

    public void setTheme(String theme) {
        this.theme = theme;
        notifyDataSetChanged();
    }

    /**
     * Looks up each child view once when a row is inflated, so binding does not search the view
     * tree again.
     */
    class LotViewHolder extends RecyclerView.ViewHolder {
        private TextView articleName;
        private TextView calibre;
        private TextView quality;
        private TextView numberOfBoxes;
        private TextView weight;
        private TextView certificate;
        private TextView shipHeader;
        private LedView certificateLed;
        private LedView selectedLotLed;
        private LedView lotTypeLed;

        LotViewHolder(View itemView) {
            super(itemView);
            articleName = itemView.findViewById(R.id.upcoming_lot_article_name);
            calibre = itemView.findViewById(R.id.upcoming_lot_calibre);
            quality = itemView.findViewById(R.id.upcoming_lot_quality);
            numberOfBoxes = itemView.findViewById(R.id.upcoming_lot_number_of_boxes);
            weight = itemView.findViewById(R.id.upcoming_lot_total_weight);
            certificate = itemView.findViewById(R.id.upcoming_lot_certificate);
            shipHeader = itemView.findViewById(R.id.ship_header);
            certificateLed = itemView.findViewById(R.id.led_certificate);
            selectedLotLed = itemView.findViewById(R.id.led_selected_lot);
            lotTypeLed = itemView.findViewById(R.id.led_lot_type);
        }
    }
}
