/*
 * Backs a RecyclerView of extranet supply rows made of header, child and footer ExtranetRow items:
 * headers expand and collapse their groups, and child rows show lot details, images, selection and
 * pretake forms. setRows stores the full list and copies it into the visible list.
 * showUnsoldSupply, showPretakes and the header click rebuild visible rows from the full list with
 * the same filters, and collapsing also strips a group's children from the full list so later
 * rebuilds keep it collapsed. setActiveLot moves the live lot between rows, updates sold weights
 * and headers, and can call followLive to expand the lot's group and report its position.
 * showPretake builds a form per pretake, read-only once saved and otherwise writing edits into a
 * Pretake object, which setPretake sends and deletePretake removes through requests whose
 * callbacks rebind the affected rows.
 */
package nl.ralsavel.pefaclock.controller;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.microsoft.appcenter.crashes.Crashes;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.AuctionSettings;
import nl.ralsavel.pefaclock.model.entities.Buyer;
import nl.ralsavel.pefaclock.model.entities.Channel;
import nl.ralsavel.pefaclock.model.entities.ExtranetRow;
import nl.ralsavel.pefaclock.model.entities.Pretake;
import nl.ralsavel.pefaclock.model.entities.SetPretakeResponse;
import nl.ralsavel.pefaclock.model.entities.UpdateClockParameterResponse;
import nl.ralsavel.pefaclock.model.entities.UserMode;
import nl.ralsavel.pefaclock.model.requests.DeletePretakeRequest;
import nl.ralsavel.pefaclock.model.requests.SetPretakeRequest;
import nl.ralsavel.pefaclock.view.AspectRatioImageView;
import nl.ralsavel.pefaclock.view.LedView;
import nl.ralsavel.pefaclock.view.PefaIconTextView;

/**
 * Keeps two row lists apart: rows is what getItemCount and binding use, while backupRows is the
 * source that every filter rebuild reads from. Pretake state is shared between each row's own
 * pretake list and the adapter-wide pretakes list.
 */
public class ExtranetContentListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Rows currently shown, in adapter order; every notify call in this class refers to positions
     * in this list, so any change to it must be followed by the matching notify call.
     */
    private ArrayList<ExtranetRow> rows;
    /**
     * Full row list from setRows, kept as the very list object the caller passed, so removals on
     * collapse and insertions on expand change the caller's list too. A collapsed group keeps only
     * its header here, which is how filter rebuilds leave it collapsed.
     */
    private ArrayList<ExtranetRow> backupRows;
    /**
     * Rows holding a live lot. followLive and the position reports act only while it has exactly
     * one entry, and setActiveLot replaces the entry that shares the new lot's auction code.
     */
    private ArrayList<ExtranetRow> activeLotRows;
    /**
     * True while sold rows are filtered out; it also switches header and footer weights from the
     * total to the total minus the sold weight.
     */
    private boolean showUnsoldSupply;
    /**
     * True while only rows with pretakes are shown; a footer stays visible when its header has
     * pretakes.
     */
    private boolean showPretakes;
    private Context context;
    /**
     * Adapter-wide pretake list from setRows. showPretake and the removal paths add and remove
     * entries here alongside the row's own list, and its size drives onPretakesAdded and
     * onPretakesGone.
     */
    private ArrayList<Pretake> pretakes;

    /**
     * Callbacks to the host screen: the position of the live lot, the first pretake added or the
     * last one removed for an auction code, and taps on a lot image.
     */
    public interface ExtranetContentListener{
        void onExtranetNewActiveLot(int position);
        void onPretakesAdded(String auctionCode);
        void onPretakesGone(String auctionCode);
        void openImageDisplayFragment(String imageUrl);
    }

    private ExtranetContentListener extranetListener;

    /**
     * Lists start empty, so getItemCount returns 0 and setActiveLot returns early until setRows
     * has filled them.
     */
    public ExtranetContentListAdapter(Context context, ExtranetContentListener extranetListener) {
        this.context = context;
        this.rows = new ArrayList<>();
        this.backupRows = new ArrayList<>();
        this.activeLotRows = new ArrayList<>();
        this.extranetListener = extranetListener;
    }

    /**
     * The view type is the row's type from getItemViewType. HEADER and CHILD get their own layouts
     * and any other type gets the footer layout, the same split onBindViewHolder relies on for its
     * casts.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder holder = null;

        switch (viewType) {
            case ExtranetRow.HEADER:
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_extranet_content_header, parent, false);
                holder = new ListHeaderViewHolder(view);
                break;
            case ExtranetRow.CHILD:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_extranet_content_detail, parent, false);
                holder = new ListDetailViewHolder(view);
                break;
            default:
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_extranet_content_footer, parent, false);
                holder = new ListFooterViewHolder(view);
                break;
        }
        return holder;
    }

    /**
     * Fills a recycled holder from the row at this position; each cast holds because
     * onCreateViewHolder chose the holder class from the same type. Click listeners are reattached
     * on every bind and capture this row, so they act on the row the holder shows now.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        final ExtranetRow row = rows.get(position);

        switch (row.getType()) {
            case ExtranetRow.HEADER:
                final ListHeaderViewHolder listHeaderViewHolder = (ListHeaderViewHolder)holder;

                // A total of 0 or less leaves the weight blank. Example: total 1200 and sold 450
                // in unsold mode show 750 followed by the row's unit; outside unsold mode 1200 is
                // shown.
                if(row.getTotalWeight() > 0){
                    // Formatted weight
                    float weight = showUnsoldSupply ? (row.getTotalWeight() - row.getTotalSoldWeight()) : row.getTotalWeight();

                    listHeaderViewHolder.weight.setText(String.format("%s %s", Utilities.formatFloat(weight,0, true, true) , row.getWeightUnit()));
                } else {
                    listHeaderViewHolder.weight.setText("");
                }

                // Title from column 1
                listHeaderViewHolder.title.setText(row.getColumns().get(0).getTag().getContent());

                // Expand/collapse icon
                if (!row.isCollapsed()) {
                    // The icon is set from the collapsed flag on every bind, since a recycled
                    // holder may still show the icon of another header.
                    listHeaderViewHolder.toggleExpandButton.setText(context.getString(R.string.icon_collapse));
                } else {
                    listHeaderViewHolder.toggleExpandButton.setText(context.getString(R.string.icon_expand));
                }

                // Header (expand/collapse)
                listHeaderViewHolder.container.setOnClickListener(view -> {

                    // Collapsing turns images off for the header and its children, so a later
                    // expand starts with images hidden.
                    if (!row.isCollapsed()){
                        // Den nachfolgenden Zeilen löschen
                        row.setCollapsed(true);
                        row.setShowImages(false);

                        if(row.getChildren() != null && row.getChildren().size() > 0){
                            for(ExtranetRow childRow : row.getChildren()){
                                childRow.setShowImages(false);
                            }
                        }

                        // Removes the rows after the header up to the next header or the end of
                        // the list. Example: a header at 2 with rows 3 to 5 before the next header
                        // gives cnt 3 and a removal of 3 items from position 3.
                        int pos = holder.getAdapterPosition();
                        int endPos = pos + 1;
                        int cnt = 0;

                        while (endPos < rows.size() && rows.get(endPos).getType() != ExtranetRow.HEADER) {
                            rows.remove(endPos);
                            cnt++;
                        }

                        // Strips the group's children from the full list as well, so
                        // showUnsoldSupply and showPretakes rebuild it with only its header while
                        // it is collapsed.
                        int index = backupRows.indexOf(row) + 1;

                        while (index < backupRows.size() && backupRows.get(index).getType() != ExtranetRow.HEADER) {
                            backupRows.remove(index);
                        }

                        // The removal is notified with the count gathered above before the header
                        // itself is rebound, so the list's positions match rows.
                        notifyItemRangeRemoved(pos + 1, cnt);

                        listHeaderViewHolder.toggleExpandButton.setText(context.getString(R.string.icon_expand));
                        notifyItemChanged(pos);
                    } else {

                        // Expanding inserts the header's children right after it, skipping any
                        // that the active filters would hide, so the result matches what a filter
                        // rebuild would show.
                        row.setCollapsed(false);

                        int endPos = holder.getAdapterPosition() + 1;
                        int headerIndex = holder.getAdapterPosition() + 1;

                        // Rows einfuegen
                        for (ExtranetRow childRow : row.getChildren()) {

                            boolean hasPretakes = true;
                            boolean showUnsoldLots = true;

                            // Pretake filter: a child without the flag or its own pretakes is
                            // hidden, unless it is a footer whose header has pretakes, so a group
                            // shown for its pretakes keeps its footer.
                            if (showPretakes && !childRow.isHasPretakes() && (childRow.getPretakes() == null || childRow.getPretakes().size() <= 0)) {
                                if(childRow.getType() != ExtranetRow.FOOTER || !childRow.getHeader().isHasPretakes()){
                                    hasPretakes = false;
                                }
                            }

                            // Unsold filter: sold children are left out while unsold mode is on.
                            if (showUnsoldSupply && childRow.isSold()) {
                                showUnsoldLots = false;
                            }

                            if (hasPretakes && showUnsoldLots) {
                                // endPos advances only for inserted rows. Example: a header at 4
                                // with three children, one of them sold in unsold mode, inserts at
                                // 5 and 6 and leaves endPos 7, giving a range of 2 items from 5.
                                rows.add(endPos, childRow);
                                endPos++;
                            }
                        }

                        // All children go back into the full list unfiltered, right after the
                        // header and in their own order, restoring the group for later filter
                        // rebuilds.
                        int headerBackupIndex = backupRows.indexOf(row);

                        for (ExtranetRow bRow : backupRows.get(headerBackupIndex).getChildren()) {
                            headerBackupIndex++;
                            backupRows.add(headerBackupIndex, bRow);
                        }

                        // headerIndex holds the first inserted position, so endPos minus
                        // headerIndex is the number of rows actually inserted, 0 when every child
                        // was filtered out.
                        notifyItemRangeInserted(headerIndex, endPos - headerIndex);

                        listHeaderViewHolder.toggleExpandButton.setText(context.getString(R.string.icon_collapse));
                    }

                });

                // The photo button and the status colour apply to the two supply sections; other
                // sections get an invisible button and the description colour.
                if(row.getSection() == ExtranetRow.SECTION_ACTUAL_SUPPLIES || row.getSection() == ExtranetRow.SECTION_SUPPLY_OVERVIEW){
                    // INVISIBLE rather than GONE keeps the button's space in the layout, so header
                    // titles line up whether or not images exist.
                    listHeaderViewHolder.photoButton.setVisibility(row.hasImages() && Session.getInstance().shouldShowPictures() ? View.VISIBLE : View.INVISIBLE);
                    listHeaderViewHolder.photoButton.setBackgroundColor(ContextCompat.getColor(context, row.showImages() ? R.color.colorItemSelectedBackground : android.R.color.transparent));

                    if(row.getChildren() != null && row.getChildren().size() > 0){

                        // Toggles images for the header and all its children together, so the
                        // children's own buttons follow the header's state.
                        listHeaderViewHolder.photoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                row.setShowImages(!row.showImages());

                                for(ExtranetRow r : row.getChildren()){
                                    r.setShowImages(row.showImages());
                                }

                                listHeaderViewHolder.photoButton.setBackgroundColor(ContextCompat.getColor(context, row.showImages() ? R.color.colorItemSelectedBackground : android.R.color.transparent));

                                // Turning images on for a collapsed group expands it by running
                                // the header click; for an expanded group it only rebinds the rows
                                // after the header so they show or hide their images.
                                if(row.isCollapsed() && row.showImages())
                                    listHeaderViewHolder.container.callOnClick();
                                else if (!row.isCollapsed()){
                                    notifyItemRangeChanged(holder.getAdapterPosition() + 1, row.getChildren().size());
                                }
                            }
                        });
                    }

                    // Header colour priority is sold, then pretakes, then a live lot, then unsold;
                    // child rows use a different order in which a live lot comes first.
                    if(row.isSold()){
                        // Sold
                        listHeaderViewHolder.toggleExpandButton.setTextColor(ContextCompat.getColor(context, R.color.colorSold));
                    } else if (row.isHasPretakes()){
                        listHeaderViewHolder.toggleExpandButton.setTextColor(ContextCompat.getColor(context, R.color.colorSpecial));
                    } else if (row.hasActiveLot()) {
                        // Active
                        listHeaderViewHolder.toggleExpandButton.setTextColor(ContextCompat.getColor(context, R.color.colorActive));
                    } else {
                        // Unsold
                        listHeaderViewHolder.toggleExpandButton.setTextColor(ContextCompat.getColor(context, R.color.colorUnsold));
                    }

                }else {
                    listHeaderViewHolder.photoButton.setVisibility(View.INVISIBLE);
                    listHeaderViewHolder.toggleExpandButton.setTextColor(ContextCompat.getColor(context, R.color.colorTextDescription));
                }

                break;
            case ExtranetRow.CHILD:
                final ListDetailViewHolder listDetailViewHolder = (ListDetailViewHolder)holder;

                listDetailViewHolder.title.setText(row.getTitle());

                // Row taps select or deselect lots in the session's selection list, in supply
                // sections only. Sold or live lots cannot be newly selected, but an already
                // selected one can still be cleared.
                listDetailViewHolder.layout.setOnClickListener(view -> {

                    if (row.getSection() == ExtranetRow.SECTION_SUPPLY_OVERVIEW || row.getSection() == ExtranetRow.SECTION_ACTUAL_SUPPLIES) {
                        int selectedPos = -1;

                        if(listDetailViewHolder.layout.isSelected()){
                            listDetailViewHolder.layout.setSelected(false);
                            listDetailViewHolder.selectionIndicator.setVisibility(View.GONE);

                            // Remove lot from selected items list
                            for(int i = 0; i < Session.getInstance().getSelectedRows().size(); i++){
                                if(Session.getInstance().getSelectedRows().get(i).isEqualToLotRow(row)){
                                    selectedPos = i;
                                }
                            }

                            if(selectedPos > - 1){
                                Session.getInstance().getSelectedRows().remove(selectedPos);
                            }
                        } else if (!row.isSold() && !row.isActive()) {
                            listDetailViewHolder.layout.setSelected(true);
                            listDetailViewHolder.selectionIndicator.setVisibility(View.VISIBLE);

                            // The row object itself goes into the session list; later binds find
                            // it again through isEqualToLotRow.
                            Session.getInstance().getSelectedRows().add(row);
                        }
                    }
                });

                // Reset before rebuilding: holders are recycled, so visibility, selection and the
                // generated pretake and image views of the previous row are cleared here, or views
                // would pile up across binds.
                listDetailViewHolder.showImagesButton.setVisibility(View.GONE);
                listDetailViewHolder.selectionIndicator.setVisibility(View.GONE);
                listDetailViewHolder.layout.setSelected(false);

                listDetailViewHolder.pretakes.removeAllViews();
                listDetailViewHolder.images.removeAllViews();

                if(row.getSection() == ExtranetRow.SECTION_SUPPLY_OVERVIEW || row.getSection() == ExtranetRow.SECTION_ACTUAL_SUPPLIES){
                    listDetailViewHolder.showImagesButton.setVisibility(row.hasImages() && Session.getInstance().shouldShowPictures() ? View.VISIBLE : View.INVISIBLE);
                    listDetailViewHolder.showImagesButton.setBackgroundColor(ContextCompat.getColor(context, row.showImages() ? R.color.colorItemSelectedBackground : android.R.color.transparent));
                    // Images show when the row has some, pictures are enabled in the session and
                    // the row's toggle is on.
                    listDetailViewHolder.images.setVisibility(row.hasImages() && Session.getInstance().shouldShowPictures() && row.showImages() ? View.VISIBLE : View.GONE);

                    // Image views and the toggle listener are built when there is at least one URL
                    // and pictures are enabled; otherwise the container stays as emptied by the
                    // reset above.
                    if(row.getImages().size() > 0 && Session.getInstance().shouldShowPictures()){
                        listDetailViewHolder.showImagesButton.setOnClickListener(view -> {
                            row.setShowImages(!row.showImages());

                            listDetailViewHolder.showImagesButton.setBackgroundColor(ContextCompat.getColor(context, row.showImages() ? R.color.colorItemSelectedBackground : android.R.color.transparent));
                            listDetailViewHolder.images.setVisibility(row.hasImages() && Session.getInstance().shouldShowPictures() && row.showImages() ? View.VISIBLE : View.GONE);
                        });

                        for(String imageUrl : row.getImages()){
                            // Each URL gets its own full-width view; tapping it hands the URL to
                            // the listener.
                            AspectRatioImageView imageView = new AspectRatioImageView(context, 0.5625f);
                            imageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                            imageView.setOnClickListener(view -> {
                                extranetListener.openImageDisplayFragment(imageUrl);
                            });

                            // Picasso loads asynchronously, fitting and centre-cropping into the
                            // view with an error placeholder; a failed load is passed to
                            // Crashes.trackError and nothing else happens.
                            Picasso.get()
                                    .load(imageUrl)
                                    .error(R.drawable.placeholder_error)
                                    .fit()
                                    .centerCrop()
                                    .into(imageView, new Callback() {
                                        @Override
                                        public void onSuccess() {

                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            Crashes.trackError(e);
                                        }
                                    });

                            listDetailViewHolder.images.addView(imageView);
                        }
                    }

                    listDetailViewHolder.layout.setClickable(true);

                    // Selecting lots
                    for(ExtranetRow r : Session.getInstance().getSelectedRows()){
                        if(row.isEqualToLotRow(r)){
                            listDetailViewHolder.selectionIndicator.setVisibility(View.VISIBLE);
                            listDetailViewHolder.layout.setSelected(true);
                        }
                    }

                    // Show pretakes
                    listDetailViewHolder.soldLed.setOnClickListener(view -> {
                        if(Session.getInstance().getUserMode() == UserMode.Mode.ACTIVE){
                            if(Utilities.getAllowedBuyersForChannel(row.getAuctionCode()).size() > 0) {

                                if (row.getPretakes().size() > 0) {
                                    if (!row.isPretakesVisible()) {

                                        listDetailViewHolder.soldLed.setText(context.getString(R.string.icon_pretake_minus));

                                        listDetailViewHolder.pretakes.setVisibility(View.VISIBLE);
                                        row.setPretakesVisible(true);
                                    } else {

                                        listDetailViewHolder.soldLed.setText(context.getString(R.string.icon_pretake_add));

                                        listDetailViewHolder.pretakes.setVisibility(View.GONE);
                                        row.setPretakesVisible(false);
                                    }
                                } else if (!row.isSold()) {

                                    listDetailViewHolder.soldLed.setText(context.getString(R.string.icon_pretake_minus));

                                    listDetailViewHolder.pretakes.setVisibility(View.VISIBLE);
                                    row.setPretakesVisible(true);

                                    listDetailViewHolder.pretakes.addView(showPretake(row, listDetailViewHolder.pretakes, null));
                                }
                            }
                        }
                    });

                    // Show the pretakes of the row
                    for(Pretake pretake : row.getPretakes()){
                        // One form per pretake of the row. showPretake adds to the lists only when
                        // given null, so rebinding never duplicates an existing pretake, and
                        // unsaved ones come back editable with their values.
                        listDetailViewHolder.pretakes.addView(showPretake(row, listDetailViewHolder.pretakes, pretake));
                    }

                    // Visibility follows the row's flag, which the status icon sets, so the open
                    // or closed state survives recycling.
                    if(row.isPretakesVisible()){
                        listDetailViewHolder.pretakes.setVisibility(View.VISIBLE);
                    } else {
                        listDetailViewHolder.pretakes.setVisibility(View.GONE);
                    }
                } else {
                    // Rows outside the supply sections do not react to taps.
                    listDetailViewHolder.layout.setClickable(false);
                }

                // Java matches case labels by value, not by order, so EXPECTED_SUPPLIES and
                // TRANSACTIONS below the default still reach their own branches; default covers
                // every other section.
                switch (row.getSection()) {
                    // Market prices show the quality as the subtitle and both prices, without
                    // status or lot type icons.
                    case ExtranetRow.SECTION_MARKET_PRICES:
                        // Description
                        listDetailViewHolder.subTitle.setVisibility(View.VISIBLE);
                        listDetailViewHolder.subTitleTransactions.setVisibility(View.GONE);
                        listDetailViewHolder.title.setVisibility(View.VISIBLE);
                        listDetailViewHolder.titleTransactions.setVisibility(View.GONE);
                        listDetailViewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
                        listDetailViewHolder.details.setVisibility(View.VISIBLE);
                        listDetailViewHolder.subTitle.setText(row.getQuality());
                        listDetailViewHolder.soldLed.setVisibility(View.GONE);
                        listDetailViewHolder.lotTypeLed.setVisibility(View.GONE);

                        listDetailViewHolder.weight.setText(row.getWeight());
                        listDetailViewHolder.quality.setVisibility(View.GONE);
                        listDetailViewHolder.boxes.setVisibility(View.GONE);
                        listDetailViewHolder.priceOwnCurrency.setVisibility(View.VISIBLE);
                        listDetailViewHolder.priceOwnCurrency.setText(row.getPriceOwnCurrency());
                        listDetailViewHolder.priceOtherCurrency.setText(row.getPriceOtherCurrency());
                        listDetailViewHolder.divider.setVisibility(View.VISIBLE);
                        listDetailViewHolder.weightTop.setText("");

                        break;
                    default:
                        // Main
                        // 1. row title
                        // 2. row subTitle
                        // 3. lot type image
                        // 4. lot status image
                        // 5. quality, current price per kilo

                        listDetailViewHolder.subTitle.setVisibility(View.VISIBLE);
                        listDetailViewHolder.subTitleTransactions.setVisibility(View.GONE);
                        listDetailViewHolder.title.setVisibility(View.VISIBLE);
                        listDetailViewHolder.titleTransactions.setVisibility(View.GONE);
                        listDetailViewHolder.details.setVisibility(View.VISIBLE);
                        listDetailViewHolder.subTitle.setText(row.getSubTitle());
                        listDetailViewHolder.lotTypeLed.setVisibility(View.VISIBLE);
                        listDetailViewHolder.quality.setVisibility(View.VISIBLE);
                        listDetailViewHolder.quality.setText(row.getQuality());
                        listDetailViewHolder.boxes.setVisibility(View.VISIBLE);
                        listDetailViewHolder.boxes.setText(row.getNumberOfBoxes());

                        listDetailViewHolder.weight.setText(row.getWeight());
                        listDetailViewHolder.priceOwnCurrency.setVisibility(View.GONE);
                        listDetailViewHolder.priceOtherCurrency.setText("");
                        listDetailViewHolder.divider.setVisibility(View.GONE);
                        listDetailViewHolder.weightTop.setText("");

                        // The lot type code picks the icon: B block, S pallet, V variable,
                        // anything else the default icon.
                        if (row.getLotType().contentEquals("B")) {
                            listDetailViewHolder.lotTypeLed.setLedType(LedView.Type.BLOCK, context);
                        } else if (row.getLotType().contentEquals("S")) {
                            listDetailViewHolder.lotTypeLed.setLedType(LedView.Type.PALLET, context);
                        } else if (row.getLotType().contentEquals("V")) {
                            listDetailViewHolder.lotTypeLed.setLedType(LedView.Type.VARIABLE, context);
                        } else {
                            listDetailViewHolder.lotTypeLed.setLedType(LedView.Type.DEFAULT, context);
                        }

                        listDetailViewHolder.soldLed.setVisibility(View.VISIBLE);

                        // Certificate
                        if (row.isCertificate()) {
                            listDetailViewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.colorTextCertificate));
                        } else {
                            listDetailViewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
                        }

                        // Without allowed buyers the icon is the plain supply LED. Otherwise it
                        // shows minus while the pretake list is open, plus while it is closed or
                        // an unsold row has no pretakes yet, and the LED for a sold row without
                        // pretakes.
                        if(Utilities.getAllowedBuyersForChannel(row.getAuctionCode()).size() == 0){
                            listDetailViewHolder.soldLed.setText(context.getString(R.string.icon_sold_supply_led));
                        } else {
                            if (row.isSold() && row.getPretakes().size() > 0 || !row.isSold() && row.getPretakes().size() > 0) {
                                listDetailViewHolder.soldLed.setText(context.getString(row.isPretakesVisible() ? R.string.icon_pretake_minus : R.string.icon_pretake_add));
                            } else if (!row.isSold() && (row.getPretakes() == null || row.getPretakes().size() == 0)) {
                                listDetailViewHolder.soldLed.setText(context.getString(R.string.icon_pretake_add));
                            } else {
                                listDetailViewHolder.soldLed.setText(context.getString(R.string.icon_sold_supply_led));
                            }
                        }

                        // Sold, not sold, active
                        if (row.isActive()) {
                            listDetailViewHolder.soldLed.setTextColor(ContextCompat.getColor(context, R.color.colorActive));
                        } else if (row.isSold()) {
                            listDetailViewHolder.soldLed.setTextColor(ContextCompat.getColor(context, R.color.colorSold));
                        } else if (row.getPretakes() != null && row.getPretakes().size() > 0){
                            listDetailViewHolder.soldLed.setTextColor(ContextCompat.getColor(context, R.color.colorSpecial));
                        } else {
                            listDetailViewHolder.soldLed.setTextColor(ContextCompat.getColor(context, R.color.colorUnsold));
                        }

                        break;
                    // Expected supplies hide the details block and show the weight at the top
                    // instead.
                    case ExtranetRow.SECTION_EXPECTED_SUPPLIES:
                        listDetailViewHolder.subTitle.setVisibility(View.VISIBLE);
                        listDetailViewHolder.subTitleTransactions.setVisibility(View.GONE);
                        listDetailViewHolder.title.setVisibility(View.VISIBLE);
                        listDetailViewHolder.titleTransactions.setVisibility(View.GONE);
                        listDetailViewHolder.title.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
                        listDetailViewHolder.details.setVisibility(View.GONE); // <---- Details
                        listDetailViewHolder.soldLed.setVisibility(View.GONE);
                        listDetailViewHolder.lotTypeLed.setVisibility(View.GONE);

                        listDetailViewHolder.weightTop.setText(row.getWeight());
                        listDetailViewHolder.priceOtherCurrency.setText("");
                        listDetailViewHolder.divider.setVisibility(View.GONE);

                        break;
                    // Transactions use their own title and subtitle views and show boxes and both
                    // prices.
                    case ExtranetRow.SECTION_TRANSACTIONS:

                        listDetailViewHolder.title.setVisibility(View.GONE);
                        listDetailViewHolder.titleTransactions.setText(row.getTitle());
                        listDetailViewHolder.titleTransactions.setVisibility(View.VISIBLE);
                        listDetailViewHolder.details.setVisibility(View.VISIBLE);
                        listDetailViewHolder.soldLed.setVisibility(View.GONE);
                        listDetailViewHolder.lotTypeLed.setVisibility(View.GONE);
                        listDetailViewHolder.weightTop.setText("");
                        listDetailViewHolder.boxes.setVisibility(View.VISIBLE);
                        listDetailViewHolder.quality.setVisibility(View.GONE);
                        listDetailViewHolder.priceOtherCurrency.setText(row.getPriceOtherCurrency());
                        listDetailViewHolder.divider.setVisibility(View.VISIBLE);

                        listDetailViewHolder.subTitle.setVisibility(View.GONE);
                        listDetailViewHolder.subTitleTransactions.setVisibility(View.VISIBLE);

                        listDetailViewHolder.subTitleTransactions.setText(row.getSubTitle());
                        listDetailViewHolder.boxes.setText(row.getNumberOfBoxes());
                        listDetailViewHolder.priceOwnCurrency.setVisibility(View.VISIBLE);
                        listDetailViewHolder.priceOwnCurrency.setText(row.getPriceOwnCurrency());

                        listDetailViewHolder.weight.setText(row.getWeight());

                        break;
                }
                break;
            default:
                ListFooterViewHolder listFooterViewHolder = (ListFooterViewHolder)holder;
                // Footers outside transactions show the group weight in the title, worked out like
                // the header weight; transaction footers show their title, total weight, boxes and
                // the start divider.
                if(row.getSection() != ExtranetRow.SECTION_TRANSACTIONS){

                    float weight = showUnsoldSupply ? (row.getTotalWeight() - row.getTotalSoldWeight()) : row.getTotalWeight();
                    listFooterViewHolder.title.setText(String.format("%s %s", Utilities.formatFloat(weight,0, true, true) , row.getWeightUnit()));

                    listFooterViewHolder.weight.setText("");
                    listFooterViewHolder.boxes.setText("");
                    listFooterViewHolder.startDivider.setVisibility(View.GONE);
                } else {
                    listFooterViewHolder.title.setText(row.getTitle());
                    listFooterViewHolder.weight.setText(String.format("%s %s", Utilities.formatFloat(row.getTotalWeight(),0, true, true), row.getWeightUnit()));
                    listFooterViewHolder.boxes.setText(row.getNumberOfBoxes());
                    listFooterViewHolder.startDivider.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns the row's own type, so onCreateViewHolder receives HEADER, CHILD or another
        // value that becomes a footer.
        return rows.get(position).getType();
    }

    @Override
    public int getItemCount() {
        return rows.size();
    }

    /**
     * Replaces the data: the full list keeps the caller's reference while the visible list gets a
     * fresh copy. With unsold mode requested the unsold filter rebuilds the visible rows, applying
     * the pretake filter too when on; otherwise an active pretake filter rebuilds them; otherwise
     * the copy is shown as it is.
     */
    public void setRows(ArrayList<ExtranetRow> rows, boolean showUnsoldSupply, ArrayList<ExtranetRow> activeRows, boolean followLive, ArrayList<Pretake> pretakes){
        this.backupRows = rows;
        this.activeLotRows = activeRows;
        this.pretakes = pretakes;
        // Cleared and refilled rather than reassigned, so the visible list stays a separate object
        // from the full list.
        this.rows.clear();
        this.rows.addAll(rows);

        if (showUnsoldSupply) {
            showUnsoldSupply(true, followLive);
        } else if(showPretakes){
            showPretakes(true, followLive);
        } else {
            notifyDataSetChanged();

            // In this branch the position is reported whenever there is exactly one live lot,
            // whatever followLive says.
            if(activeRows.size() == 1){
                extranetListener.onExtranetNewActiveLot(rows.indexOf(activeRows.get(0)));
            }
        }
    }

    /**
     * Rebuilds the visible rows from the full list, dropping sold rows when turned on and keeping
     * them when turned off; in both cases the pretake filter applies on top when it is on.
     * Collapsed groups stay collapsed because their children are not in the full list.
     */
    public void showUnsoldSupply(boolean showUnsoldSupplies, boolean followLive){

        this.showUnsoldSupply = showUnsoldSupplies;

        rows.clear();

        if (showUnsoldSupplies) {
            // Add only unsold supplies
            for (ExtranetRow row : backupRows) {
                boolean hasPretakes = true;
                boolean showUnsoldLots = true;

                // Same pretake rule as the header expand: rows without the flag or their own
                // pretakes go, except footers whose header has pretakes.
                if (showPretakes && !row.isHasPretakes() && (row.getPretakes() == null || row.getPretakes().size() <= 0)) {
                    if(row.getType() != ExtranetRow.FOOTER || !row.getHeader().isHasPretakes()){
                        hasPretakes = false;
                    }
                }

                if (row.isSold()) {
                    showUnsoldLots = false;
                }

                if (hasPretakes && showUnsoldLots) {
                    rows.add(row);
                }
            }
        } else {
            // Add all supplies
            for (ExtranetRow row : backupRows) {
                boolean hasPretakes = true;

                if(showPretakes && !row.isHasPretakes() && (row.getPretakes() == null || row.getPretakes().size() <= 0)){
                    if(row.getType() != ExtranetRow.FOOTER || !row.getHeader().isHasPretakes()){
                        hasPretakes = false;
                    }
                }

                if(hasPretakes){
                    rows.add(row);
                }
            }

        }

        // Whole-list refresh, since filtering can move every position.
        notifyDataSetChanged();

        // In follow mode the position is reported only when the single live lot survived the
        // filter.
        if(followLive && activeLotRows.size() == 1){
            if(rows.indexOf(activeLotRows.get(0)) > -1){
                extranetListener.onExtranetNewActiveLot(rows.indexOf(activeLotRows.get(0)));
            }
        }
    }

    /**
     * Counterpart of showUnsoldSupply for the pretake filter, applying the unsold filter on top
     * when it is on. A row stays when it has the pretake flag, its own pretakes, or is a footer
     * whose header has pretakes.
     */
    public void showPretakes(boolean showOnlyPretakes, boolean followLive){

        this.showPretakes = showOnlyPretakes;

        rows.clear();

        if(showOnlyPretakes){
            for (ExtranetRow row : backupRows) {
                if(!showUnsoldSupply || !row.isSold()){
                    if(row.isHasPretakes() || (row.getPretakes() != null && row.getPretakes().size() > 0) || (row.getType() == ExtranetRow.FOOTER && row.getHeader().isHasPretakes()))
                        rows.add(row);
                }
            }
        } else {
            for (ExtranetRow row : backupRows) {
                if(!showUnsoldSupply || !row.isSold()){
                    rows.add(row);
                }
            }
        }

        notifyDataSetChanged();

        if(followLive && activeLotRows.size() == 1){
            if(rows.indexOf(activeLotRows.get(0)) > -1){
                extranetListener.onExtranetNewActiveLot(rows.indexOf(activeLotRows.get(0)));
            }
        }
    }

    /**
     * Shows the single active lot. If the lot is already visible, it only reports the lot's
     * position. If the lot's group is collapsed, the group is expanded first. With zero or several
     * active lots, or a lot hidden by the filters in an expanded group, the method does nothing.
     */
    public void followLive() {
        if(activeLotRows.size() != 1)
            return;

        ExtranetRow activeLot = activeLotRows.get(0);
        int index;
        int endIndex;

        // Wenn das Lot angezeigt wird, dann nur 'Bescheid sagen' dass das Lot aktiv ist.
        if (rows.contains(activeLot)) {
            // A visible lot only has its position reported; nothing is expanded.
            extranetListener.onExtranetNewActiveLot(rows.indexOf(activeLot));
        } else {

            // A lot missing from rows while its header is expanded is hidden by a filter, so there
            // is nothing to expand and the method returns.
            ExtranetRow header = activeLot.getHeader();
            if(header == null || !header.isCollapsed())
                return;

            index = rows.indexOf(header);
            endIndex = index + 1; // header + 1

            // Rows einfuegen
            for (ExtranetRow row : header.getChildren()) {

                // Both filters are folded into one flag: sold rows go in unsold mode, and rows
                // without their own pretakes go in pretake mode, except footers whose header has
                // pretakes.
                boolean hasPretakes = true;

                if(showUnsoldSupply && row.isSold()){
                    hasPretakes = false;
                }

                if (showPretakes && (row.getPretakes() == null || row.getPretakes().size() <= 0)) {
                    if(row.getType() != ExtranetRow.FOOTER || !row.getHeader().isHasPretakes()){
                        hasPretakes = false;
                    }
                }

                if(hasPretakes){
                    rows.add(endIndex, row);
                    endIndex++;
                }
            }

            // Only when something was inserted is the header marked expanded and rebound; if every
            // child was filtered out the group stays collapsed.
            if (endIndex > index + 1) { // header + 1

                header.setCollapsed(false);
                notifyItemChanged(index);
                notifyItemRangeInserted(index + 1, endIndex - index - 1);

                // Bescheid sagen, dass das Lot aktiv ist.
                extranetListener.onExtranetNewActiveLot(rows.indexOf(activeLot));

                // Children return to the full list, as on a header click, so later filter rebuilds
                // keep the group open.
                index = backupRows.indexOf(header) + 1;

                for (ExtranetRow bRow : header.getChildren()) {
                    backupRows.add(index, bRow);
                    index++;
                }

            }

        }
    }

    /**
     * Makes the lot described by active the live lot. A match needs the same supply number,
     * trimmed auction code and supply line number, and is searched in each header's children,
     * which also covers collapsed groups. If the matching lot is already active, nothing changes.
     */
    public void setActiveLot(Channel active, boolean showUnsoldSupplies, boolean followLive) {

        // Only run once the lists are filled
        if(rows.size() == 0 || backupRows.size() == 0){
            return;
        }

        ExtranetRow row = null;
        ExtranetRow activeRow = null;
        loop:
        for (ExtranetRow r : backupRows) {

            if (r.getType() == ExtranetRow.HEADER) {
                for (ExtranetRow child : r.getChildren()) {
                    if (child.getSupplyNumber() == active.getSupplyNumber() && child.getAuctionCode().trim().equals(active.getChannelCode().trim()) && child.getSupplyLineNumber() == active.getSupplyLineNumber()) {

                        if (child.isActive()) {
                            return;  // Level wurde schon aktiviert. Nichts weiter ausfuehren.
                        }

                        // The flag is set before the header is rebound below, so the header shows
                        // the live colour.
                        r.setHasActiveLot(true);
                        row = child;
                        break loop;
                    }
                }
            }
        }

        if (row != null) {

            int iRow = rows.indexOf(row.getHeader());
            notifyItemChanged(iRow);

            // The previous live lot with the same auction code, if any, is the one to retire.
            for (ExtranetRow r : activeLotRows) {
                if (r.getAuctionCode().equals(row.getAuctionCode())) {
                    activeRow = r;
                    break;
                }
            }

            // Altes Lot deaktivieren
            if (activeRow != null && !row.isActive()) {
                activeRow.setActive(false);
                activeRow.setSold(true);

                ExtranetRow header = activeRow.getHeader();
                header.setTotalSoldWeight(activeRow.getHeader().getTotalSoldWeight() + activeRow.getWeightValue());

                ExtranetRow lastChild = header.getChildren().size() > 0 ? header.getChildren().get(header.getChildren().size() - 1) : null;

                if (lastChild != null) {
                    lastChild.setTotalSoldWeight(activeRow.getHeader().getTotalSoldWeight());
                }

                int pos = rows.indexOf(lastChild);

                if (pos > -1 && lastChild != null) {
                    notifyItemChanged(rows.indexOf(lastChild));
                }

                if (rows.indexOf(header) > -1) {
                    notifyItemChanged(rows.indexOf(header));
                }

                // In unsold mode the retired lot leaves the visible list; otherwise it is rebound
                // as sold.
                int iSold = rows.indexOf(activeRow);

                if (showUnsoldSupplies && iSold > -1) {
                    rows.remove(activeRow);
                    notifyItemRemoved(iSold);
                } else if (iSold > -1) {
                    notifyItemChanged(iSold);
                }

                // Only CHILD rows count, so rows of other types among the children do not keep the
                // group unsold.
                boolean unsoldChildren = false;
                ExtranetRow headerActive = activeRow.getHeader();

                for (ExtranetRow bRow : activeRow.getHeader().getChildren()) {
                    if (!bRow.isSold() && bRow.getType() == ExtranetRow.CHILD) {
                        unsoldChildren = true;
                        break;
                    }
                }

                // With no unsold lot left the group is marked sold. In unsold mode its last child
                // and then the header are removed, each with its own position lookup and notify so
                // later positions stay correct.
                if (!unsoldChildren) {

                    headerActive.setSold(true);
                    headerActive.setHasActiveLot(false);

                    if (showUnsoldSupplies) {

                        lastChild = headerActive.getChildren().get(headerActive.getChildren().size() - 1);

                        int iLastChild = rows.indexOf(lastChild);

                        if (iLastChild > -1) {
                            rows.remove(lastChild);
                            notifyItemRemoved(iLastChild);
                        }

                        int iHeader = rows.indexOf(headerActive);

                        if (iHeader > -1) {
                            rows.remove(headerActive);
                            notifyItemRemoved(iHeader);
                        }

                    } else {
                        if (rows.indexOf(headerActive) > -1) {
                            notifyItemChanged(rows.indexOf(headerActive));
                        }
                    }
                }

            }

            // The new lot becomes active and not sold, then is rebound if it is visible.
            row.setActive(true);
            row.setSold(false);

            iRow = rows.indexOf(row);
            if (iRow > -1) {
                notifyItemChanged(iRow);
            }

            // Replaces the retired lot's entry, or adds one when its auction had no live lot here;
            // followLive then runs only while the list holds exactly one entry.
            if(activeRow != null){
                activeLotRows.set(activeLotRows.indexOf(activeRow), row);
            } else {
                activeLotRows.add(row);
            }

            if(followLive && activeLotRows.size() == 1){
                followLive();
            }
        }
    }

    /**
     * Builds one pretake form for row. A saved pretake gives a read-only form with a delete button
     * and, on the row's newest pretake, an add button; null or an unsaved pretake gives an
     * editable form whose listeners write into saved. For null, the new Pretake joins both lists
     * here. The view is returned unattached for the caller to add.
     */
    private View showPretake(final ExtranetRow row, final LinearLayout parent, final Pretake pretake){
        // An unsaved pretake is edited in place, otherwise a new one is prepared
        final Pretake saved = pretake != null && !pretake.isSaved() ? pretake : new Pretake();

        // The auction currency comes from the session defaults and stays empty when the auction
        // has none; the rate stays 1 unless both the auction and the preferred currency are known.
        String auctionCurrency = "";
        if(Session.getInstance().getDefaultAuctionCurrencies().containsKey(row.getAuctionCode())){
            auctionCurrency = Session.getInstance().getDefaultAuctionCurrencies().get(row.getAuctionCode());
        }

        AuctionSettings auctionSettings = Session.getInstance().getAuctionSettings(row.getAuctionCode());

        float conversionRate = 1;

        if(!auctionCurrency.contentEquals("") && auctionSettings.getPreferredCurrency() != null){
            conversionRate = (float) Session.getInstance().getConversionRate(auctionCurrency, auctionSettings.getPreferredCurrency());
        }

        // Inflated with attachToRoot false, so the view is not yet part of parent.
        final View pretakeView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_extranet_pretake, parent, false);

        // The background drawable is recoloured below depending on whether the form is saved.
        final GradientDrawable pretakeBackground = (GradientDrawable)ContextCompat.getDrawable(context, R.drawable.pretake_default);
        pretakeView.setBackground(pretakeBackground);

        TextView pretakeLabel = pretakeView.findViewById(R.id.extranet_pretake_buyer_description);
        pretakeLabel.setText(Session.getInstance().getLabelTranslation(9, ""));

        // Remove button
        final PefaIconTextView buttonRemove = pretakeView.findViewById(R.id.extranet_pretake_remove_button);

        buttonRemove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A saved pretake is deleted through the server. An unsaved one is removed locally,
                // from the view, the shared list and the row.
                if(pretake != null && pretake.isSaved()){

                    deletePretake(row, pretake);

                } else {

                    parent.removeView(pretakeView);

                    // Once the last form is gone the row is rebound so its status icon stops
                    // showing pretakes.
                    if(parent.getChildCount() == 0){
                        // Header ohne Pretakes: Icon
                        int index = rows.indexOf(row);

                        if(index > -1){
                            notifyItemChanged(rows.indexOf(row));
                        }
                    }

                    // saved is the object that was put in the lists, so these removals take out
                    // this form's pretake; the header flag is then recomputed from the remaining
                    // children.
                    pretakes.remove(saved);
                    row.getPretakes().remove(saved);

                    if(pretakes.size() == 0){
                        extranetListener.onPretakesGone(row.getAuctionCode());
                    }

                    checkForPretakes(row);
                }
            }
        });

        TextView typeLabel = pretakeView.findViewById(R.id.extranet_pretake_type_description);
        typeLabel.setText(Session.getInstance().getLabelTranslation(422, ""));

        final TextView boxesLabel = pretakeView.findViewById(R.id.extranet_pretake_boxes_description);
        boxesLabel.setText(Session.getInstance().getLabelTranslation(907, ""));

        final EditText boxes = pretakeView.findViewById(R.id.extranet_pretake_boxes);

        final EditText priceWhole = pretakeView.findViewById(R.id.extranet_pretake_price_whole);
        final EditText priceDecimal = pretakeView.findViewById(R.id.extranet_pretake_price_decimal);

        TextView decimals = pretakeView.findViewById(R.id.extranet_pretake_decimal_separator);
        // The separator shown follows the device locale, while the stored price is always
        // assembled with a dot in the watchers below.
        decimals.setText(String.valueOf(DecimalFormatSymbols.getInstance().getDecimalSeparator()));

        final CheckBox restBox = pretakeView.findViewById(R.id.extranet_pretake_restbox);
        restBox.setText(Session.getInstance().getLabelTranslation(754, ""));

        TextView priceLabel = pretakeView.findViewById(R.id.extranet_pretake_price_description);
        priceLabel.setText(Session.getInstance().getLabelTranslation(5, ""));

        final TextView conversionInfo = pretakeView.findViewById(R.id.extranet_pretake_conversion_info);

        final Spinner buyerList = pretakeView.findViewById(R.id.extranet_pretake_buyer_list);

        // Spinner entries are the allowed buyer numbers as text, in the order of allowedBuyers, so
        // a spinner position maps back to a buyer number through items.
        final ArrayList<Buyer> allowedBuyers = Utilities.getAllowedBuyersForChannel(row.getAuctionCode());

        final String[] items = new String[allowedBuyers.size()];

        for(int i = 0; i < allowedBuyers.size(); i++){
            items[i] = String.valueOf(allowedBuyers.get(i).getBuyerNumber());
        }

        // Copies into finals so the listeners below can use them.
        final float rate = conversionRate;
        final String mainCurrency = auctionCurrency;

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, items);
        buyerList.setAdapter(adapter);

        // Type Dropdown
        final Spinner pretakeType = pretakeView.findViewById(R.id.extranet_pretake_type_list);

        // Three type entries whose positions match getPretakeType: 0, 1 and 2 give I, C and P.
        String[] typeItem = new String[3];
        typeItem[0] = Session.getInstance().getLabelTranslation(919, "");
        typeItem[1] = Session.getInstance().getLabelTranslation(918, "");
        typeItem[2] = Session.getInstance().getLabelTranslation(920, "");

        ArrayAdapter<String> typeItemAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, typeItem);
        pretakeType.setAdapter(typeItemAdapter);

        final PefaIconTextView set = pretakeView.findViewById(R.id.extranet_pretake_add_button);

        // Saved pretake: the form is read-only, and the delete button is hidden once the row is
        // sold.
        if(pretake != null && pretake.isSaved()){
            buttonRemove.setVisibility(row.isSold() ? View.GONE : View.VISIBLE);

            // Background Color
            pretakeBackground.setColor(ContextCompat.getColor(context, R.color.colorBasicButton));
            // The stroke marks the outcome: executed pretakes get the correct colour, pretakes on
            // a row that is sold and was not unsold when loaded get the incorrect colour, others
            // get the plain stroke.
            pretakeBackground.setStroke(2, ContextCompat.getColor(context, pretake.isExecuted() ? R.color.colorCorrect : (row.isSold() && !row.wasUnsoldWhenLoaded()) ? R.color.colorIncorrect : R.color.colorButtonStroke));

            // Disable
            pretakeType.setClickable(false);
            pretakeType.setEnabled(false);

            // The add button appears on the newest pretake of an unsold row, found by comparing
            // its id with the last entry of the row's list; in ACTIVE mode it appends a new empty
            // form to parent.
            if(!row.isSold() && row.getPretakes().get(row.getPretakes().size()-1).getId() == pretake.getId()){
                set.setVisibility(View.VISIBLE);
                set.setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));

                set.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(Session.getInstance().getUserMode() == UserMode.Mode.ACTIVE){
                            parent.addView(showPretake(row, parent, null));
                        }
                    }
                });
            } else {
                set.setVisibility(View.GONE);
            }

            // Type P also shows its boxes and rest fields, disabled; the other types leave them as
            // the layout defines them.
            if(pretake.getType().contentEquals("P")){
                pretakeType.setSelection(2);

                boxes.setEnabled(false);
                boxes.setInputType(InputType.TYPE_NULL);
                boxes.setVisibility(View.VISIBLE);
                boxes.setText(String.valueOf(pretake.getBoxes()));

                boxesLabel.setVisibility(View.VISIBLE);

                restBox.setVisibility(View.VISIBLE);
                restBox.setEnabled(false);
                restBox.setChecked(pretake.isRest());
            } else if (pretake.getType().contentEquals("C")){
                pretakeType.setSelection(1);
            }else if(pretake.getType().contentEquals("I")){
                pretakeType.setSelection(0);
            }

            // Buyer DropDown
            buyerList.setClickable(false);
            buyerList.setEnabled(false);

            // Selects the buyer by matching the stored number against the spinner texts; with no
            // match the first entry stays selected.
            for(int i = 0; i < items.length; i++){
                if(items[i].contentEquals(String.valueOf(pretake.getBuyer()))){
                    buyerList.setSelection(i);
                    break;
                }
            }

            // The price is split at the dot of its string form. Example: 12.5 becomes 12 and 5,
            // and 12.0 becomes 12 and 0.
            String strPrice = String.valueOf(pretake.getPrice());

            // Set Price Whole
            priceWhole.setEnabled(false);
            priceWhole.setInputType(InputType.TYPE_NULL);

            if(strPrice.contains(".")){
                priceWhole.setText(strPrice.substring(0, strPrice.indexOf(".")));
            } else {
                priceWhole.setText(strPrice);
            }

            // Set price Decimal
            priceDecimal.setEnabled(false);
            priceDecimal.setInputType(InputType.TYPE_NULL);

            if(strPrice.contains(".")){
                priceDecimal.setText(strPrice.substring(strPrice.indexOf(".")+1, strPrice.length()));
            } else {
                priceDecimal.setText("0");
            }

            // Set conversion info
            if(auctionSettings.getPreferredCurrency() != null && !auctionSettings.getPreferredCurrency().contentEquals("")){
                if(!mainCurrency.contentEquals("")){
                    if(!auctionSettings.getPreferredCurrency().equals(mainCurrency)){
                        float preferredCurrency = pretake.getPrice() * rate;
                        preferredCurrency = Utilities.roundDecimals(preferredCurrency, 2);
                        conversionInfo.setText(auctionSettings.getPreferredCurrency() + " = " + Utilities.formatFloat(preferredCurrency, 2, true, true) +" " + mainCurrency + "(*" + Utilities.formatFloat(rate, 2, true, true) + ")");
                    } else {
                        conversionInfo.setText(mainCurrency);
                    }
                } else {
                    conversionInfo.setText(mainCurrency);
                }
            } else {
                conversionInfo.setText(mainCurrency);
            }

        } else {

            // Editable form; when a pretake was passed in, saved is that same object.
            saved.setSaved(false);

            // Fields are filled before the watchers are attached below, so filling them does not
            // write back into saved, whose values already match.
            if(pretake != null){
                String strPrice = String.valueOf(pretake.getPrice());

                if(strPrice.contains(".")){
                    priceWhole.setText(strPrice.substring(0, strPrice.indexOf(".")));
                } else {
                    priceWhole.setText(strPrice);
                }

                if(strPrice.contains(".")){
                    priceDecimal.setText(strPrice.substring(strPrice.indexOf(".")+1, strPrice.length()));
                } else {
                    priceDecimal.setText("0");
                }

                boxes.setText(String.valueOf(pretake.getBoxes()));
                restBox.setChecked(pretake.isRest());

                Log.e("contentlist", "isRestSelected: " + String.valueOf(pretake.isRest()));

                for(int i = 0; i < items.length; i++){
                    if(pretake.getBuyer() ==  Integer.valueOf(items[i])){
                        buyerList.setSelection(i);
                        break;
                    }
                }

                if(pretake.getType().equalsIgnoreCase("I")){
                    pretakeType.setSelection(0);
                } else if(pretake.getType().equalsIgnoreCase("C")){
                    pretakeType.setSelection(1);
                } else if(pretake.getType().equalsIgnoreCase("P")) {
                    pretakeType.setSelection(2);
                }

                if((pretake.getPrice() > 0 && pretake.getType() != "P") || (pretake.getPrice() > 0 && pretake.getType() == "P" && (pretake.getBoxes() > 0 || pretake.isRest()))){
                    set.setTextColor(ContextCompat.getColor(context, R.color.colorCorrect));
                } else {
                    set.setTextColor(ContextCompat.getColor(context, R.color.colorIncorrect));
                }
            } else {
                // A new pretake joins the shared and row lists immediately, before it is sent, and
                // flags its header; the first entry in the shared list triggers onPretakesAdded.
                pretakes.add(saved);
                row.getPretakes().add(saved);

                // Check for pretakes on row
                row.getHeader().setHasPretakes(true);

                if(pretakes.size() == 1){
                    extranetListener.onPretakesAdded(row.getAuctionCode());
                }

                set.setTextColor(ContextCompat.getColor(context, R.color.colorIncorrect));
            }

            // Set default values
            saved.setCurrency(auctionSettings.getPreferredCurrency() != null ? auctionSettings.getPreferredCurrency() : auctionCurrency.length() > 0 ? auctionCurrency : "EUR");

            // Update default pretake currency
            conversionInfo.setText(auctionSettings.getPreferredCurrency() != null ? auctionSettings.getPreferredCurrency() : auctionCurrency.length() > 0 ? auctionCurrency : "EUR");

            // Type and buyer are set to the first entries; the spinner listeners below overwrite
            // them when a selection is reported.
            saved.setType(getPretakeType(0));

            if(items.length > 0){
                saved.setBuyer(Integer.valueOf(items[0]));
            }

            pretakeBackground.setColor(ContextCompat.getColor(context, R.color.colorFieldIncorrect));
            pretakeBackground.setStroke(2, ContextCompat.getColor(context, R.color.colorButtonStroke));

            final PefaIconTextView finalSet = set;

            // Sends in ACTIVE mode only. Type P at position 2 needs a box count or the rest box,
            // and at least one price field must hold text; the button is then hidden so it cannot
            // be pressed again while the request runs.
            set.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(Session.getInstance().getUserMode() == UserMode.Mode.ACTIVE){
                        if(pretakeType.getSelectedItemPosition() == 2 && boxes.getText().toString().trim().length() <= 0 && !restBox.isChecked()){
                            return;
                        }

                        if(priceWhole.getText().toString().trim().length() > 0 || priceDecimal.getText().toString().trim().length() > 0){
                            finalSet.setVisibility(View.GONE);
                            setPretake(row, saved);
                        }
                    }
                }
            });

            // Styles the spinner's shown text and shows boxes, rest and their label for position 2
            // only. Leaving that type clears boxes and unchecks rest, and those changes reach
            // saved through the box watcher and rest listener below.
            pretakeType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ((TextView)parent.getChildAt(0)).setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
                    ((TextView)parent.getChildAt(0)).setTextSize((int)(context.getResources().getDimensionPixelSize(R.dimen.text_size_medium) / context.getResources().getDisplayMetrics().density));

                    pretakeType.setSelection(position);

                    // Boxes anzeigen
                    if(position == 2){
                        boxes.setVisibility(View.VISIBLE);
                        restBox.setVisibility(View.VISIBLE);
                        boxesLabel.setVisibility(View.VISIBLE);
                    }else {
                        boxes.setVisibility(View.GONE);
                        boxes.setText("");

                        restBox.setVisibility(View.GONE);
                        restBox.setChecked(false);

                        boxesLabel.setVisibility(View.GONE);
                    }

                    // Set Pretake Type
                    saved.setType(getPretakeType(position));

                    // The send button colour is recomputed with the new type, since the box rule
                    // depends on it.
                    if((saved.getPrice() > 0 && saved.getType() != "P") || (saved.getPrice() > 0 && saved.getType() == "P" && (saved.getBoxes() > 0 || saved.isRest()))){
                        set.setTextColor(ContextCompat.getColor(context, R.color.colorCorrect));
                    } else {
                        set.setTextColor(ContextCompat.getColor(context, R.color.colorIncorrect));
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Stores the buyer number at the chosen position in saved.
            buyerList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    ((TextView)parent.getChildAt(0)).setTextColor(ContextCompat.getColor(context, R.color.colorTextPrimary));
                    ((TextView)parent.getChildAt(0)).setTextSize((int)(context.getResources().getDimensionPixelSize(R.dimen.text_size_medium) / context.getResources().getDisplayMetrics().density));

                    buyerList.setSelection(position);

                    // items and allowedBuyers share positions, so the text parses back to the
                    // buyer number.
                    saved.setBuyer(Integer.valueOf(items[position]));
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });

            // Digits only, so typed text carries no sign or separator and the joined string below
            // has a single dot.
            priceWhole.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
            priceDecimal.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

            final AuctionSettings auctionPreferredCurrency = auctionSettings;

            final PefaIconTextView finalSet1 = set;

            // Rebuilds the whole price on each change of the whole part, reading the decimal part
            // from its field; an empty side counts as 0. Example: 12 and 5 give 12.5, 12 and 05
            // give 12.05, empty and 5 give 0.5.
            priceWhole.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                    saved.setPrice(Float.valueOf(String.format("%s.%s", s.length() > 0 ? s.toString() : "0", priceDecimal.getText().length() > 0 ? priceDecimal.getText().toString() : "0")));

                    if((saved.getPrice() > 0 && saved.getType() != "P") || (saved.getPrice() > 0 && saved.getType() == "P" && (saved.getBoxes() > 0 || saved.isRest()))){
                        finalSet1.setTextColor(ContextCompat.getColor(context, R.color.colorCorrect));
                    } else {
                        finalSet1.setTextColor(ContextCompat.getColor(context, R.color.colorIncorrect));
                    }

                    // When the currencies differ the converted price is kept in
                    // priceInAuctionCurrency, e.g. 2.5 at rate 0.9 stores 2.25; otherwise it is
                    // set to 0, which makes setPretake send the typed price.
                    if(auctionPreferredCurrency.getPreferredCurrency() != null && !auctionPreferredCurrency.getPreferredCurrency().contentEquals("")){
                        if(!mainCurrency.contentEquals("")){
                            if(!auctionPreferredCurrency.getPreferredCurrency().equals(mainCurrency)){
                                float preferredCurrency = saved.getPrice() * rate;
                                preferredCurrency = Utilities.roundDecimals(preferredCurrency, 2);
                                conversionInfo.setText(auctionPreferredCurrency.getPreferredCurrency() + " = " + Utilities.formatFloat(preferredCurrency, 2, true, true) +" " + mainCurrency + "(*" + Utilities.formatFloat(rate, 2, true, true) + ")");
                                saved.setPriceInAuctionCurrency(preferredCurrency);
                            } else {
                                conversionInfo.setText(mainCurrency);
                                saved.setPriceInAuctionCurrency(0f);
                            }
                        } else {
                            conversionInfo.setText(mainCurrency);
                            saved.setPriceInAuctionCurrency(0f);
                        }
                    } else {
                        conversionInfo.setText(mainCurrency);
                        saved.setPriceInAuctionCurrency(0f);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            final PefaIconTextView finalSet2 = set;
            // Same as the whole-part watcher, reading the whole part from its field instead.
            priceDecimal.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    saved.setPrice(Float.valueOf(String.format("%s.%s", priceWhole.getText().length() > 0 ? priceWhole.getText().toString() : "0" ,s.length() > 0 ? s.toString() : "0")));

                    if((saved.getPrice() > 0 && saved.getType() != "P") || (saved.getPrice() > 0 && saved.getType() == "P" && (saved.getBoxes() > 0 || saved.isRest()))){
                        finalSet2.setTextColor(ContextCompat.getColor(context, R.color.colorCorrect));
                    } else {
                        finalSet2.setTextColor(ContextCompat.getColor(context, R.color.colorIncorrect));
                    }

                    if(auctionPreferredCurrency.getPreferredCurrency() != null && !auctionPreferredCurrency.getPreferredCurrency().contentEquals("")){
                        if(!mainCurrency.contentEquals("")){
                            if(!auctionPreferredCurrency.getPreferredCurrency().equals(mainCurrency)){
                                float preferredCurrency = saved.getPrice() * rate;
                                preferredCurrency = Utilities.roundDecimals(preferredCurrency, 2);
                                conversionInfo.setText(auctionPreferredCurrency.getPreferredCurrency() + " = " + Utilities.formatFloat(preferredCurrency,2, true, true) +" " + mainCurrency + "(*" + Utilities.formatFloat(rate, 2,true, true) + ")");
                                saved.setPriceInAuctionCurrency(preferredCurrency);
                            } else {
                                conversionInfo.setText(mainCurrency);
                                saved.setPriceInAuctionCurrency(0f);
                            }
                        } else {
                            conversionInfo.setText(mainCurrency);
                            saved.setPriceInAuctionCurrency(0f);
                        }
                    } else {
                        conversionInfo.setText(mainCurrency);
                        saved.setPriceInAuctionCurrency(0f);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            final PefaIconTextView finalSet3 = set;
            // Empty text counts as 0 boxes. The colour check here has no type test: price above 0
            // with boxes above 0 or rest checked shows the correct colour.
            boxes.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    saved.setBoxes(s.length() > 0 ? Integer.valueOf(s.toString()) : 0);

                    if(saved.getPrice() > 0 && (saved.getBoxes() > 0 || saved.isRest())){
                        finalSet3.setTextColor(ContextCompat.getColor(context, R.color.colorCorrect));
                    } else {
                        finalSet3.setTextColor(ContextCompat.getColor(context, R.color.colorIncorrect));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            final PefaIconTextView finalSet4 = set;
            restBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stores the rest flag, which the send check accepts in place of a box count.
                    saved.setRest(isChecked);

                    if(saved.getPrice() > 0 && (saved.getBoxes() > 0 || saved.isRest())){
                        finalSet4.setTextColor(ContextCompat.getColor(context, R.color.colorCorrect));
                    } else {
                        finalSet4.setTextColor(ContextCompat.getColor(context, R.color.colorIncorrect));
                    }
                }
            });
        }

        return pretakeView;
    }

    /**
     * Sets the header flag to whether any of its children still holds pretakes, stopping at the
     * first one found; an empty child list clears the flag.
     */
    private void checkForPretakes(ExtranetRow row ) {
        // Check if there are other pretakes on subrows
        for(ExtranetRow childRow : row.getHeader().getChildren()){
            if(childRow.getPretakes() != null && childRow.getPretakes().size() > 0){
                row.getHeader().setHasPretakes(true);
                return;
            }
        }

        row.getHeader().setHasPretakes(false);
    }

    /**
     * Asks the server to delete by id. The lists change only once the request finishes; on failure
     * everything stays as it was.
     */
    private void deletePretake(final ExtranetRow row, final Pretake pretake){
        final DeletePretakeRequest request = new DeletePretakeRequest();

        request.deletePretake(new DeletePretakeRequest.DeletePretakeRequestListener() {
            @Override
            public void onDeletePretakeFinished(UpdateClockParameterResponse response) {
                // Same clean-up as removing an unsaved form: both lists, the header flag, the
                // listener once the shared list is empty, then a rebind of header and row.
                row.getPretakes().remove(pretake);
                pretakes.remove(pretake);
                checkForPretakes(row);

                if(pretakes.size() == 0){
                    extranetListener.onPretakesGone(row.getAuctionCode());
                }

                int pos = rows.indexOf(row);

                notifyItemChanged(rows.indexOf(row.getHeader()));

                if(pos > -1){
                    notifyItemChanged(pos);
                }
            }

            @Override
            public void onDeletePretakeFailed(String errorMessage) {
            }
        }, pretake.getId());
    }

    /**
     * Sends the pretake. A response value above -1 is the new id, and
     * marking the pretake saved makes the next bind show it read-only. The converted price is sent
     * when it is above 0, otherwise the typed price.
     */
    private void setPretake(final ExtranetRow row, final Pretake pretake){
        final SetPretakeRequest request = new SetPretakeRequest();

        request.setPretake(new SetPretakeRequest.SetPretakeRequestListener() {
            @Override
            public void onSetPretakeFinished(SetPretakeResponse response) {
                if(response.getData() > -1){
                    pretake.setId(response.getData());
                    pretake.setSaved(true);

                    // Rebinding the header and row turns the form read-only and updates the status
                    // icon and colours.
                    int pos = rows.indexOf(row);
                    notifyItemChanged(rows.indexOf(row.getHeader()));

                    if(pos > -1){
                        notifyItemChanged(pos);
                    }

                    Log.e("contentlist", "onSetPretakeFinished: SUCCESS");
                } else {
                    Log.e("contentlist", "onSetPretakeFinished: FAILURE");
                    // Rebinding shows the unsaved pretake editable again, with its send button.
                    int pos = rows.indexOf(row);
                    if(pos > -1){
                        notifyItemChanged(pos);
                    }
                }
            }

            // A request error is handled like a rejected response: the row is rebound with the
            // form still editable.
            @Override
            public void onSetPretakeFailed(String errorMessage) {

                Log.e("contentlist", "onSetPretakeFinished: FAILURE");
                int pos = rows.indexOf(row);
                if(pos > -1){
                    notifyItemChanged(pos);
                }
            }
        },  0, row.getAuctionCode(), row.getSupplyNumber(), row.getSupplyLineNumber(),

            Session.getInstance().getUsername(), pretake.getBuyer(), pretake.getPriceInAuctionCurrency() > 0 ? pretake.getPriceInAuctionCurrency() : pretake.getPrice(), pretake.getCurrency(), pretake.getType(), pretake.getBoxes(), pretake.isRest(), Utilities.getMacAddress(context));
    }

    /**
     * Maps a type spinner position to its code; positions outside 0 to 2 give an empty string.
     */
    private String getPretakeType(int position){
        switch(position){
            case 0:
                return "I";
            case 1:
                return "C";
            case 2:
                return "P";
            default:
                return "";
        }
    }

    /**
     * Header views are looked up once per inflated view, so binding does not search the view tree
     * again.
     */
    private class ListHeaderViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView weight;
        public PefaIconTextView toggleExpandButton;
        public RelativeLayout container;
        public AppCompatImageView photoButton;

        ListHeaderViewHolder(View itemView) {

            super(itemView);

            title = itemView.findViewById(R.id.extranet_content_header_title);
            weight = itemView.findViewById(R.id.extranet_content_header_weight);
            toggleExpandButton = itemView.findViewById(R.id.extranet_content_header_toggle);
            container = itemView.findViewById(R.id.extranet_content_header);
            photoButton = itemView.findViewById(R.id.extranet_content_header_image_button);
        }
    }

    /**
     * Views of a detail row; pretakes and images are containers that the bind fills with generated
     * views.
     */
    private class ListDetailViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout layout;
        public View selectionIndicator;
        public TextView title;
        public TextView subTitle;
        public TextView quality;
        public TextView boxes;
        public TextView weight;
        public LedView lotTypeLed;
        public PefaIconTextView soldLed;
        public LinearLayout details;

        public TextView priceOwnCurrency;
        public TextView priceOtherCurrency;
        public View divider;
        public TextView titleTransactions;
        public TextView subTitleTransactions;
        public TextView weightTop;
        public LinearLayout pretakes;
        public LinearLayout images;
        public AppCompatImageView showImagesButton;

        ListDetailViewHolder(View itemView) {

            super(itemView);

            layout = itemView.findViewById(R.id.extranet_content_detail);
            selectionIndicator = itemView.findViewById(R.id.extranet_content_detail_selection_indicator);
            title = itemView.findViewById(R.id.extranet_content_detail_title);
            subTitle = itemView.findViewById(R.id.extranet_content_detail_subtitle);
            quality = itemView.findViewById(R.id.extranet_content_detail_quality);
            boxes = itemView.findViewById(R.id.extranet_content_detail_boxes);
            weight = itemView.findViewById(R.id.extranet_content_detail_weight);
            lotTypeLed = itemView.findViewById(R.id.extranet_content_detail_lot_type_led);
            soldLed = itemView.findViewById(R.id.extranet_content_detail_sold_button);
            details = itemView.findViewById(R.id.extranet_content_detail_details);

            priceOtherCurrency = itemView.findViewById(R.id.extranet_content_detail_price_other_currency);
            priceOwnCurrency = itemView.findViewById(R.id.extranet_content_detail_price_own_currency);
            divider = itemView.findViewById(R.id.extranet_content_detail_divider);
            weightTop = itemView.findViewById(R.id.extranet_content_detail_weight_top);
            pretakes = itemView.findViewById(R.id.extranet_content_detail_pretakes);
            titleTransactions = itemView.findViewById(R.id.extranet_content_detail_title_transactions);
            subTitleTransactions = itemView.findViewById(R.id.extranet_content_detail_subtitle_transactions);

            images = itemView.findViewById(R.id.extranet_content_detail_images);
            showImagesButton = itemView.findViewById(R.id.extranet_content_detail_show_images_button);
        }
    }

    /**
     * Footer views; the bind sets title, weight and boxes text and the start divider per section.
     */
    private class ListFooterViewHolder extends RecyclerView.ViewHolder {

        public TextView title;
        public TextView boxes;
        public TextView weight;
        public View startDivider;

        ListFooterViewHolder(View itemView) {

            super(itemView);

            title = itemView.findViewById(R.id.extranet_content_footer_title);
            boxes = itemView.findViewById(R.id.extranet_content_footer_boxes);
            weight = itemView.findViewById(R.id.extranet_content_footer_weight);
            startDivider = itemView.findViewById(R.id.extranet_content_footer_divider_start);
        }
    }
}
