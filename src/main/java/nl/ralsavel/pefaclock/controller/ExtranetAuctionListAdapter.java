/*
 * Keeps the auction list's columns and redraws rows as their state changes. setAuctionList
 * installs the list and marks one column selected. The pretake methods find rows by auction code
 * and redraw only those rows. A tap marks its row selected and reports that column. The selected
 * and pretake flags live on the ExtranetColumn objects themselves, so each bind reads them
 * straight from the column.
 */
package nl.ralsavel.pefaclock.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.model.entities.ExtranetColumn;
import nl.ralsavel.pefaclock.model.entities.ExtranetParameter;
import nl.ralsavel.pefaclock.view.LedView;

/**
 * Binds the extranet's auction list. A row shows its column's tag content and a yellow led while
 * the auction has pretakes; a tap selects the row and reports its column.
 */
public class ExtranetAuctionListAdapter extends RecyclerView.Adapter<ExtranetAuctionListAdapter.AuctionViewHolder> {
    /**
     * Held by reference: setAuctionList stores the caller's list without copying it, so the
     * selected and pretake flags are written onto the caller's column objects.
     */
    private ArrayList<ExtranetColumn> auctions = new ArrayList<>();
    private Context context;
    private ExtranetAuctionClickedListener listener;

    public interface ExtranetAuctionClickedListener {
        void onExtranetAuctionClicked(ExtranetColumn extranetColumn);
    }

    public ExtranetAuctionListAdapter(Context context, ExtranetAuctionClickedListener listener) {
        this.context = context;
        this.listener = listener;
    }

    @Override
    public AuctionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_extranet_auction, viewGroup, false);
        return new AuctionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final AuctionViewHolder holder, int i) {
        ExtranetColumn auction = auctions.get(i);
        holder.title.setText(auction.getTag() != null ? auction.getTag().getContent() : "");
        // The background comes only from the column's selected flag, so any rebind after select
        // shows the new selection.
        holder.row.setBackgroundColor(ContextCompat.getColor(context, auction.isSelected() ? R.color.colorItemSelectedBackground : android.R.color.transparent));

        if (auction.isHasPretakes()) {
            holder.pretakeLed.setLedType(LedView.Type.YELLOW, context);
            holder.pretakeLed.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the led's space in the row whether or not it is
            // lit.
            holder.pretakeLed.setVisibility(View.INVISIBLE);
        }

        holder.itemView.setOnClickListener(view -> {
            // The position is read at click time, because the list may have changed since binding.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // select runs before the listener, so the reported column already has its selected
            // flag set and all rows are redrawn.
            select(position);
            listener.onExtranetAuctionClicked(auctions.get(position));
        });
    }

    @Override
    public int getItemCount() {
        return auctions.size();
    }

    /**
     * Shows the given auctions with the one at selectedIndex selected. Nothing is reported.
     */
    public void setAuctionList(ArrayList<ExtranetColumn> auctions, int selectedIndex) {
        this.auctions = auctions;
        // An index outside the list, such as -1, leaves every column unselected.
        select(selectedIndex);
    }

    public void setAuctionHasPretakes(String auctionCode) {
        setHasPretakes(auctionCode, true);
    }

    public void setAuctionHasNoPretakes(String auctionCode) {
        setHasPretakes(auctionCode, false);
    }

    private void setHasPretakes(String auctionCode, boolean hasPretakes) {
        if (auctionCode == null) {
            return;
        }
        for (int i = 0; i < auctions.size(); i++) {
            String code = getAuctionCode(auctions.get(i));
            // The given code is trimmed, as found codes are, so " 12 " matches content "12 ". The
            // loop does not stop at a match, so every row with that code is updated.
            if (code != null && code.contentEquals(auctionCode.trim())) {
                auctions.get(i).setHasPretakes(hasPretakes);
                // Only the changed row is redrawn; the selection elsewhere is untouched.
                notifyItemChanged(i);
            }
        }
    }

    /**
     * The auction code of a column is its parameter named 47: in extraInfo, as on the content
     * headers, or else in parameters, as on the content items. Null when it has none.
     */
    private String getAuctionCode(ExtranetColumn auction) {
        String code = findAuctionCode(auction.getExtraInfo());
        return code != null ? code : findAuctionCode(auction.getParameters());
    }

    private String findAuctionCode(ArrayList<ExtranetParameter> parameters) {
        if (parameters != null) {
            for (ExtranetParameter parameter : parameters) {
                // The first parameter named 47 with non-null content wins; one with null content
                // is skipped and the search goes on.
                if (parameter.getName() == 47 && parameter.getContent() != null) {
                    return parameter.getContent().trim();
                }
            }
        }
        return null;
    }

    private void select(int selectedIndex) {
        for (int i = 0; i < auctions.size(); i++) {
            auctions.get(i).setSelected(i == selectedIndex);
        }
        // Every row's selected flag may have changed, so the whole list is redrawn rather than
        // single items.
        notifyDataSetChanged();
    }

    class AuctionViewHolder extends RecyclerView.ViewHolder {
        private View row;
        private TextView title;
        private LedView pretakeLed;

        AuctionViewHolder(View itemView) {
            super(itemView);
            row = itemView.findViewById(R.id.extranet_auction_row);
            title = itemView.findViewById(R.id.extranet_auction_title);
            pretakeLed = itemView.findViewById(R.id.extranet_auction_pretake_led);
        }
    }
}
