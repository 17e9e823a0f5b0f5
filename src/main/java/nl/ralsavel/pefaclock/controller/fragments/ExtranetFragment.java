/*
 * Drives a drill-down screen that fetches nested levels from a remote service and shows them in
 * four RecyclerViews: a horizontal section bar, an auction list, a horizontal sub-section bar and
 * a grouped content list. Each response picks the next request by its id or level. Id -1 fills the
 * sections, level 0 fills auctions, level 1 fills or skips sub-sections, and level 2 is parsed
 * into header, child and footer rows with weight and price totals before going to the content
 * adapter. Clicks from the adapters cancel the current call and restart the chain from the clicked
 * column's parameters. Three toggle buttons and live lot events then adjust the built list, while
 * Session holds shared state such as channels, selected rows and default currencies.
 */
package nl.ralsavel.pefaclock.controller.fragments;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Locale;

import nl.ralsavel.pefaclock.Constants;
import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.SecurePreferences;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.controller.ExtranetAuctionListAdapter;
import nl.ralsavel.pefaclock.controller.ExtranetContentListAdapter;
import nl.ralsavel.pefaclock.controller.ExtranetTabListAdapter;
import nl.ralsavel.pefaclock.controller.activities.MainActivity;
import nl.ralsavel.pefaclock.model.entities.Channel;
import nl.ralsavel.pefaclock.model.entities.ClockParameter;
import nl.ralsavel.pefaclock.model.entities.CurrentLot;
import nl.ralsavel.pefaclock.model.entities.ExtranetColumn;
import nl.ralsavel.pefaclock.model.entities.ExtranetParameter;
import nl.ralsavel.pefaclock.model.entities.ExtranetResponse;
import nl.ralsavel.pefaclock.model.entities.ExtranetRow;
import nl.ralsavel.pefaclock.model.entities.Pretake;
import nl.ralsavel.pefaclock.model.entities.UserParameterData;
import nl.ralsavel.pefaclock.model.requests.ExtranetRequest;
import nl.ralsavel.pefaclock.model.requests.GetUserParametersRequest;
import nl.ralsavel.pefaclock.view.PefaIconTextView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import retrofit2.Call;

/**
 * Listens to its own buttons and to all three adapter callback interfaces, so every section or
 * auction selection comes back here and restarts the request chain in getExtranetLevel.
 */
public class ExtranetFragment extends Fragment implements View.OnClickListener, ExtranetTabListAdapter.ExtranetSectionClickedListener, ExtranetAuctionListAdapter.ExtranetAuctionClickedListener, ExtranetContentListAdapter.ExtranetContentListener {
    /**
     * Key under which the last dated user parameter response is kept as JSON in the secure
     * preferences, and reused when the server returns nothing newer.
     */
    private static final String DEFAULT_AUCTION_CURRENCIES = "DefaultAuctionCurrencies";
    public static final String TAG = "ExtranetFragment";

    private RecyclerView sectionList;
    private RecyclerView auctionList;
    private RecyclerView contentList;
    private RecyclerView subSectionList;

    private LinearLayoutManager contentLayoutManager;

    private ExtranetTabListAdapter sectionListAdapter;
    private ExtranetAuctionListAdapter auctionListAdapter;
    private ExtranetTabListAdapter subSectionListAdapter;
    private ExtranetContentListAdapter contentListAdapter;
    /**
     * Remembered on click so that a reloaded level reselects the column whose tag content matches,
     * instead of falling back to index 0.
     */
    private ExtranetColumn previousSelectedAuction;
    private ExtranetColumn previousSelectedSubSection;

    private PefaIconTextView followSupplyButton;
    private PefaIconTextView unsoldSupplyButton;
    private PefaIconTextView pretakeFilterButton;

    /**
     * Set to true only when a level 2 response has been rendered, and set to false when a response
     * arrives after onDestroy. While true, onCreateView keeps the existing adapters and starts no
     * new load.
     */
    private boolean extranetLoadedProperly;
    /**
     * Keeps the follow button's selected state while parameter 89 hides the calculations, so the
     * state can be restored when they are shown again.
     */
    private boolean wasSupplyButtonSelected;
    /**
     * Set in onDestroy and checked in the response callback, so responses that arrive late are
     * dropped instead of touching views.
     */
    private boolean viewGone;

    private View progressBar;

    /**
     * Holds only the newest call of the chain, because each level overwrites it. cancel() in the
     * click handlers therefore stops whichever step is in flight.
     */
    private Call extranetRequest;
    private Call getDefaultAuctionCurrenciesRequest;

    public static ExtranetFragment newInstance() {
        return new ExtranetFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_extranet, container, false);
        // Cleared on every view creation so that responses are applied again to the new view.
        viewGone = false;
        progressBar = view.findViewById(R.id.progress_bar);

        unsoldSupplyButton = view.findViewById(R.id.unsold_supply_button);
        unsoldSupplyButton.setOnClickListener(this);

        followSupplyButton = view.findViewById(R.id.follow_supply_button);
        followSupplyButton.setOnClickListener(this);

        pretakeFilterButton = view.findViewById(R.id.pretake_filter_button);
        pretakeFilterButton.setOnClickListener(this);

        //Sections
        if (sectionListAdapter == null || !extranetLoadedProperly) {
            // The third argument, -1, comes back as the main argument of onExtranetSectionClicked
            // and marks this adapter as the main section bar.
            sectionListAdapter = new ExtranetTabListAdapter(getActivity(), this, -1);
        }

        sectionList = view.findViewById(R.id.extranet_section_list);
        sectionList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        sectionList.setAdapter(sectionListAdapter);

        //Auction list
        if (auctionListAdapter == null || !extranetLoadedProperly) {
            auctionListAdapter = new ExtranetAuctionListAdapter(getActivity(), this);
        }

        auctionList = view.findViewById(R.id.extranet_auction_list);
        auctionList.setLayoutManager(new LinearLayoutManager(getActivity()));
        auctionList.setAdapter(auctionListAdapter);

        //Sub sections
        if (subSectionListAdapter == null || !extranetLoadedProperly) {
            // The value 1 comes back through onExtranetSectionClicked and marks clicks from the
            // sub-section bar.
            subSectionListAdapter = new ExtranetTabListAdapter(getActivity(), this, 1);
        }

        subSectionList = view.findViewById(R.id.extranet_subsection_list);
        subSectionList.setLayoutManager(new LinearLayoutManager(getActivity(), RecyclerView.HORIZONTAL, false));
        subSectionList.setAdapter(subSectionListAdapter);

        //Content list
        if (contentListAdapter == null || !extranetLoadedProperly) {
            contentListAdapter = new ExtranetContentListAdapter(getActivity(), this);
        }

        contentList = view.findViewById(R.id.extranet_content_list);
        // Kept in a field because onExtranetNewActiveLot scrolls the content list through it.
        contentLayoutManager = new LinearLayoutManager(getActivity());
        contentList.setLayoutManager(contentLayoutManager);
        contentList.setAdapter(contentListAdapter);

        // Runs on every view creation, separately from the extranet chain, so the session currency
        // map is refreshed even when the cached extranet content is reused.
        getDefaultAuctionCurrencies();

        if (!extranetLoadedProperly) {
            // The chain starts with row -1 and no column parameters. The server answers with id
            // -1, which is handled as the main menu.
            getExtranetLevel(-1, 0, new ArrayList<>());
        }

        return view;
    }

    /**
     * Loads the cached UserParameterData from secure preferences and sends its dateTime to the
     * server. A dated reply replaces the cache, while an undated reply falls back to the cached
     * copy. The result then fills the session's default auction currencies.
     */
    private void getDefaultAuctionCurrencies() {
        SecurePreferences preferences = new SecurePreferences(getActivity().getApplicationContext(), "pefa-preferences", Constants.PEFA_PREFERENCES_KEY, true);
        String userParameterDataString = preferences.getString(DEFAULT_AUCTION_CURRENCIES);
        UserParameterData localUserParameterData;

        // With nothing cached, an empty UserParameterData is used. Its dateTime is null, so an
        // empty string is sent and no local fallback data exists.
        if (userParameterDataString != null) {
            localUserParameterData = new Gson().fromJson(userParameterDataString, UserParameterData.class);
        } else {
            localUserParameterData = new UserParameterData();
        }

        GetUserParametersRequest request = new GetUserParametersRequest();
        // The call runs asynchronously. It is stored so that onDestroy can cancel it.
        getDefaultAuctionCurrenciesRequest = request.getUserParameterData(new GetUserParametersRequest.GetUserParameterDataRequestListener() {
            @Override
            public void onGetUserParameterDataFinished(UserParameterData userParameterData) {
                // A reply with a dateTime counts as fresh and is saved as JSON for the next start.
                // A reply without one is replaced by the locally loaded copy, so the loop below
                // always runs on one of the two.
                if (userParameterData.getDateTime() != null) {
                    Log.e("userParameterData", "onGetDefaultAuctionCurrenciesFinished: response found, saving json file");
                    preferences.put(DEFAULT_AUCTION_CURRENCIES, new Gson().toJson(userParameterData));
                } else {
                    Log.e("userParameterData", "onGetDefaultAuctionCurrenciesError: response NOT found, retrieving local json file");
                    userParameterData = localUserParameterData;
                }

                // The session map is keyed by trimmed value1 and holds trimmed value2. Existing
                // keys are never overwritten, so the first value seen for a key during the session
                // wins.
                for (ClockParameter parameter : userParameterData.getAuctionParameters()) {
                    if (!Session.getInstance().getDefaultAuctionCurrencies().containsKey(parameter.getClockParameterValue1().trim())) {
                        Session.getInstance().getDefaultAuctionCurrencies().put(parameter.getClockParameterValue1().trim(), parameter.getClockParameterValue2().trim());
                    }
                }
            }

            @Override
            public void onGetUserParameterDataFailed(String errorMessage) {
            }
        }, "*", "M", "*", localUserParameterData.getDateTime() != null ? localUserParameterData.getDateTime() : "");
    }

    /**
     * Copies the given parameters, adds the language parameter and requests one level. Except at
     * level 2, each successful response calls this method again with the selected column's
     * parameters, so one call can run several requests until a level 2 response or a failure ends
     * the chain.
     */
    private void getExtranetLevel(final int rowNo, final int rowType, final ArrayList<ExtranetParameter> columnParameters) {
        final ArrayList<ExtranetParameter> defaultParameters = new ArrayList<>(columnParameters);
        //Always send the correct language code along side the parameters
        ExtranetParameter langParameter = new ExtranetParameter();
        // Parameter name 69 carries the session's current language in both tag and content. The
        // device locale's language is sent separately as the last request argument, and the two
        // can differ.
        langParameter.setName(69);
        langParameter.setTag(Session.getInstance().getCurrentLanguage());
        langParameter.setContent(Session.getInstance().getCurrentLanguage());
        // The language parameter is appended to a copy, so a column's own list stays as received.
        defaultParameters.add(langParameter);

        // Shown at the start of every request in the chain and hidden only at level 2 or on
        // failure, so it stays visible through the intermediate levels.
        progressBar.setVisibility(View.VISIBLE);
        extranetRequest = new ExtranetRequest().getExtranet(new ExtranetRequest.ExtranetRequestListener() {
            @Override
            public void onExtranetFinished(ExtranetResponse response) {

                // A response without data goes to onExtranetFailed, which only hides the progress
                // bar.
                if (response.getData() != null) {
                    if (viewGone) {
                        // Clearing the flag makes a later onCreateView rebuild the adapters and
                        // start the chain again, because this chain was cut off.
                        extranetLoadedProperly = false;
                        return;
                    }

                    //MAIN MENU
                    if (response.getData().getId() == -1) {
                        //First start, get first stuff in first tab and select it
                        sectionListAdapter.setSectionList(response.getData().getRows().get(0).getColumns(), 0);
                        // Requests the first column of the first row, which matches index 0
                        // selected in the section bar just above.
                        getExtranetLevel(0, 0, response.getData().getRows().get(0).getColumns().get(0).getParameters());

                        //AUCTIONS
                    } else if (response.getData().getLevel() == 0) {
                        // Example of the selection below: if the remembered auction's tag content
                        // equals that of the third column, index 2 is highlighted and requested.
                        // If nothing is remembered or nothing matches, index 0 is used.
                        auctionList.setVisibility(View.VISIBLE);
                        ArrayList<ExtranetColumn> auctions = response.getData().getRows().get(0).getColumns();

                        int selectionIndex = 0;
                        if (previousSelectedAuction != null) {
                            for (int i = 0; i < auctions.size(); i++) {
                                if (auctions.get(i).getTag().getContent().contentEquals(previousSelectedAuction.getTag().getContent())) {
                                    selectionIndex = i;
                                    break;
                                }
                            }
                        }

                        auctionListAdapter.setAuctionList(auctions, selectionIndex);
                        // Only the selected auction's parameters drive the next level, so a
                        // changed selection always reloads the sub-sections and content below it.
                        getExtranetLevel(0, 0, auctions.get(selectionIndex).getParameters());

                        //SUBMENU UNDER AUCTION IF IT APPLIES
                    } else if (response.getData().getLevel() == 1) {
                        ArrayList<ExtranetColumn> auctions = response.getData().getRows().get(0).getColumns();

                        // The sub-section bar appears only when there are at least two choices. A
                        // single column is requested directly, and the bar keeps the visibility
                        // the click handlers last gave it.
                        if (auctions.size() > 1) {
                            subSectionList.setVisibility(View.VISIBLE);
                            int selectionIndex = 0;
                            if (previousSelectedSubSection != null) {
                                for (int i = 0; i < auctions.size(); i++) {
                                    if (auctions.get(i).getTag().getContent().contentEquals(previousSelectedSubSection.getTag().getContent())) {
                                        selectionIndex = i;
                                        break;
                                    }
                                }
                            }

                            subSectionListAdapter.setSectionList(auctions, selectionIndex);
                            getExtranetLevel(0, 0, auctions.get(selectionIndex).getParameters());
                        } else //If only one item can be selected, select it without showing the submenu
                        {
                            getExtranetLevel(0, 0, auctions.get(0).getParameters());
                        }

                        //CONTENT YOU CAN FILTER/MANIPULATE WITH BUTTONS
                    } else if (response.getData().getLevel() == 2) {

                        //Loading is done, hide progress bar
                        progressBar.setVisibility(View.GONE);

                        // From here on, onCreateView reuses the adapters instead of reloading.
                        extranetLoadedProperly = true;

                        // The check uses defaultParameters, the parameters that were sent for this
                        // level with the language parameter added, not anything from the response.
                        boolean showCalculations = true;

                        //A default parameter 89 with an empty tag hides the follow supply button
                        for (ExtranetParameter p : defaultParameters) {
                            if (p.getName() == 89 && p.getTag().trim().length() == 0) {
                                showCalculations = false;
                                break;
                            }
                        }

                        // The section check further down sets the buttons' visibility last and
                        // overrides what is set here. What this block mainly decides is the follow
                        // button's selected state: it is restored from wasSupplyButtonSelected, or
                        // saved and cleared.
                        if (showCalculations) {
                            //Show the follow supply button based on the previous selection
                            followSupplyButton.setVisibility(View.VISIBLE);
                            followSupplyButton.setSelected(wasSupplyButtonSelected);
                        } else {
                            wasSupplyButtonSelected = followSupplyButton.isSelected();
                            followSupplyButton.setVisibility(View.GONE);
                            followSupplyButton.setSelected(false);
                            followSupplyButton.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
                        }

                        //Show the buttons if it's the current stock
                        boolean showFollowSupplyButton = false;
                        boolean showUnsoldSupplyButton = false;

                        // The two flags only limit the filters passed to setRows. A button that
                        // stays selected in another section does not filter that section's rows.
                        if (response.getData().getId() == ExtranetRow.SECTION_ACTUAL_SUPPLIES) {
                            showFollowSupplyButton = true;
                            showUnsoldSupplyButton = true;
                            followSupplyButton.setVisibility(View.VISIBLE);
                            unsoldSupplyButton.setVisibility(View.VISIBLE);
                        } else if (response.getData().getId() == ExtranetRow.SECTION_SUPPLY_OVERVIEW) {
                            showUnsoldSupplyButton = true;
                            unsoldSupplyButton.setVisibility(View.VISIBLE);
                            followSupplyButton.setVisibility(View.INVISIBLE);
                        } else {
                            followSupplyButton.setVisibility(View.INVISIBLE);
                            unsoldSupplyButton.setVisibility(View.INVISIBLE);
                        }

                        contentList.setVisibility(View.VISIBLE);
                        // rows is the flat list the adapter shows. It holds one entry per header,
                        // plus that header's children only when the group contains an active lot.
                        ArrayList<ExtranetRow> rows = new ArrayList<>();
                        ArrayList<ExtranetRow> activeLots = new ArrayList<>();
                        ArrayList<Pretake> pretakes = new ArrayList<>();
                        // Blank starting header. Child rows that come before any HEADER row attach
                        // to it, and it is flushed like any other header, either at the first
                        // later HEADER or after the loop.
                        ExtranetRow header = new ExtranetRow();
                        // Totals for the current header group. They are reset whenever a new
                        // header starts and copied into the header and its footer.
                        boolean allSold = true;
                        float totalWeight = 0;
                        float totalSoldWeight = 0;
                        float totalPriceValue = 0; //Sum of the lot prices
                        for (int i = 0; i < response.getData().getRows().size(); i++) {
                            //A new header: store the previous header with its totals, then reset them
                            if (response.getData().getRows().get(i).getType() == ExtranetRow.HEADER) {
                                // At index 0 nothing has been collected yet, so no previous group
                                // is flushed.
                                if (i > 0) {

                                    String weightUnit = "";

                                    //Get the correct weight unit from the sell line
                                    if (header.getChildren().size() > 0) {
                                        if (header.getChildren().get(0).getWeight() != null) {
                                            weightUnit = header.getChildren().get(0).getWeight();
                                            // Keeps the text from the last space onward. For
                                            // example, a first-child weight of "12.5 kg" has its
                                            // last space at index 4 and gives " kg", with the
                                            // leading space kept.
                                            weightUnit = weightUnit.substring(weightUnit.lastIndexOf(" "), weightUnit.length());
                                        }
                                    }

                                    header.setWeightUnit(weightUnit);
                                    header.setTotalWeight(totalWeight);
                                    header.setTotalSoldWeight(totalSoldWeight);
                                    header.setSold(allSold);
                                    header.setSection(response.getData().getId());

                                    rows.add(header);
                                    // A group with a currently sold lot is added expanded with all
                                    // its children, including the footer. Other groups show only
                                    // their header row.
                                    if (header.hasActiveLot()) {
                                        header.setCollapsed(false);
                                        rows.addAll(header.getChildren());
                                    }

                                    //Now reset them
                                    allSold = true;
                                    totalWeight = 0;
                                    totalSoldWeight = 0;
                                    totalPriceValue = 0;
                                }

                                //The current row becomes the new header
                                header = response.getData().getRows().get(i);

                                //Get the auction code from the first column
                                if (header.getColumns().size() > 0) {
                                    if (header.getColumns().get(0).getExtraInfo() != null) {

                                        for (ExtranetParameter parameter : header.getColumns().get(0).getExtraInfo()) {
                                            if (parameter.getName() == 47) {
                                                header.setAuctionCode(parameter.getContent());
                                                break;
                                            }
                                        }

                                    }
                                }

                                //Item
                            } else if (response.getData().getRows().get(i).getType() == ExtranetRow.CHILD) {
                                ExtranetRow item = response.getData().getRows().get(i);
                                //Everything and the mother get's to know where her baby is going
                                item.setHeader(header);
                                item.setSection(response.getData().getId());

                                //Configure the columns that you finds
                                for (ExtranetColumn column : item.getColumns()) {
                                    // The order of the branches matters. The first tag 54 becomes
                                    // the title. Later 54 tags become the subtitle in transactions
                                    // or the weight in expected supplies, and otherwise the
                                    // quality, like tag 28. Because && binds tighter than ||, tag
                                    // 48 always becomes the weight. For example, two 54 columns in
                                    // expected supplies give a title, then a weight.
                                    if (column.getTag().getName() == 54 && item.getTitle() == null) {
                                        item.setTitle(column.getTag().getContent());
                                    } else if (column.getTag().getName() == 54 && response.getData().getId() == ExtranetRow.SECTION_TRANSACTIONS) {
                                        item.setSubTitle(column.getTag().getContent());
                                    } else if (column.getTag().getName() == 54 && response.getData().getId() == ExtranetRow.SECTION_EXPECTED_SUPPLIES || column.getTag().getName() == 48) {
                                        item.setWeight(column.getTag().getContent().replace("\u00a0", "."));
                                    } else if (!(column.getTag().getName() == 54 || column.getTag().getName() == 28)) {
                                        if (column.getTag().getName() == 64 || column.getTag().getName() == 15) {
                                            item.setNumberOfBoxes(column.getTag().getContent());
                                        } else if (column.getTag().getName() == 71) {
                                            item.setSubTitle(column.getTag().getContent());
                                        } else if (column.getTag().getName() == 51 || (column.getTag().getName() == 55 && item.getPriceOwnCurrency() == null)) {
                                            item.setPriceOwnCurrency(column.getTag().getContent());
                                        } else if (column.getTag().getName() == 49 || column.getTag().getName() == 55) {
                                            item.setPriceOtherCurrency(column.getTag().getContent());
                                        }
                                    } else {
                                        item.setQuality(column.getTag().getContent());
                                    }

                                    //Check the contents
                                    if (column.getExtraInfo() != null && column.getExtraInfo().size() > 0) {
                                        for (ExtranetParameter parameter : column.getExtraInfo()) {
                                            if (parameter.getName() == 70) {
                                                item.setSold(parameter.getContent().contains("True"));

                                                //If not sold, we have to remember this when switching to current stock
                                                //Reset this global for the filter
                                                if (!item.isSold()) {
                                                    item.setWasUnsoldWhenLoaded(true);
                                                    allSold = false;
                                                }
                                            } else if (parameter.getName() == 43) {
                                                item.setCertificate(parameter.getContent().contains("True"));
                                            } else if (parameter.getName() == 37) {
                                                item.setLotType(parameter.getContent());
                                            } else if (parameter.getName() == 91) {
                                                // The tag is split on semicolons into a Pretake,
                                                // which goes to the item, to the list passed to the
                                                // adapter, and to the header flag. The auction bar
                                                // is marked using the header's code, which stays
                                                // null if the header had no parameter 47.
                                                String[] pretakeString = parameter.getTag().split("\\;");
                                                Log.e(TAG, "onExtranetFinished: pretake found!:" + parameter.getTag());
                                                Pretake pretake = new Pretake(pretakeString);
                                                item.getPretakes().add(pretake);
                                                pretakes.add(pretake);
                                                header.setHasPretakes(true);
                                                auctionListAdapter.setAuctionHasPretakes(header.getAuctionCode());
                                            } else if (parameter.getName() == 79 || parameter.getName() == 54) {
                                                // The content must parse as a float, or
                                                // Float.valueOf throws NumberFormatException. Each
                                                // parsed weight also adds to the group total that is
                                                // later copied into the header and footer.
                                                float weight = Float.valueOf(parameter.getContent().trim());
                                                item.setWeightValue(weight);
                                                totalWeight += weight;
                                            } else if (parameter.getName() == 48 && (response.getData().getId() == ExtranetRow.SECTION_TRANSACTIONS || response.getData().getId() == ExtranetRow.SECTION_MARKET_PRICES)) {
                                                float weight = Float.valueOf(parameter.getContent().trim());
                                                item.setWeightValue(weight);
                                                totalWeight += weight;
                                                //Price of sale
                                            } else if (parameter.getName() == 55) {
                                                // Lot prices are added up per group, but only the
                                                // footer receives the sum. Headers carry only the
                                                // weight totals.
                                                float priceValue = Float.valueOf(parameter.getContent().trim());
                                                item.setPriceValue(priceValue);
                                                totalPriceValue += priceValue;
                                            } else if (parameter.getName() == 96) {
                                                // The content is split on semicolons, and the second
                                                // part is turned into an image URI by Session. For
                                                // example, "a;b" adds the URI for "b". The image
                                                // flags are set even when there is no second part.
                                                String[] imageUrl = parameter.getContent().split(";");
                                                header.setHasImages(true);
                                                item.setHasImages(true);
                                                if (imageUrl.length > 1) {
                                                    item.addImage(Session.getInstance().getImageUri(imageUrl[1]));
                                                }
                                            }
                                        }
                                    }

                                    //Read all the columns for a possible parameter
                                    if (column.getParameters() != null && column.getParameters().size() > 0) {
                                        for (ExtranetParameter parameter : column.getParameters()) {
                                            if (parameter.getName() == 47) {
                                                item.setAuctionCode(parameter.getContent().trim());
                                            } else if (parameter.getName() == 74) {
                                                item.setSupplyNumber(Integer.valueOf(parameter.getContent()));
                                            } else if (parameter.getName() == 75) {
                                                item.setSupplyLineNumber(Integer.valueOf(parameter.getContent()));
                                            }
                                        }

                                        //If we found supply info, check if it's currently being sold
                                        for (Channel c : Session.getInstance().getCurrentChannels()) {
                                            if (item.getAuctionCode() != null && c.getChannelCode().contentEquals(item.getAuctionCode())) {
                                                if (c.getSupplyNumber() == item.getSupplyNumber() && c.getSupplyLineNumber() == item.getSupplyLineNumber()) {
                                                    item.setActive(true);
                                                    activeLots.add(item);
                                                    header.setHasActiveLot(true);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Runs after all columns are read, so it uses the final sold flag
                                // and weight of the child.
                                if (item.isSold()) {
                                    totalSoldWeight += item.getWeightValue();
                                }

                                //Sold items are removed from the selected rows
                                ArrayList<ExtranetRow> selectedItems = Session.getInstance().getSelectedRows();
                                if (item.isSold() && selectedItems != null && selectedItems.size() > 0) {
                                    for (int k = 0; k < selectedItems.size(); k++) {
                                        if (item.isEqualToLotRow(selectedItems.get(k))) {
                                            selectedItems.remove(k);
                                        }
                                    }
                                }

                                // Every child is stored in its header, whether or not it lands in
                                // rows, so the adapter can expand the group later.
                                header.addChild(item);
                                //Total
                            } else if (response.getData().getRows().get(i).getType() == ExtranetRow.FOOTER) {
                                // A footer takes the totals collected so far in its group, so it
                                // should follow that group's children. It is then added as the
                                // group's last child.
                                ExtranetRow item = response.getData().getRows().get(i);
                                //Everything and the mother get's to know where her baby is going
                                item.setHeader(header);
                                item.setTotalWeight(totalWeight);
                                item.setTotalSoldWeight(totalSoldWeight);
                                item.setPriceValue(totalPriceValue);

                                for (ExtranetColumn column : item.getColumns()) {
                                    if (column.getTag().getName() == 64) {
                                        item.setNumberOfBoxes(column.getTag().getContent());
                                    } else if (column.getTag().getName() == 67) {
                                        // Keeps only the text from the last space, so a content of
                                        // "100 ABC" gives " ABC". The own-currency branch below
                                        // does the same and also keeps the full text as the title.
                                        item.setPriceOtherCurrency(column.getTag().getContent().substring(column.getTag().getContent().lastIndexOf(" "), column.getTag().getContent().length()));
                                    } else if (column.getTag().getName() == 55) {
                                        item.setPriceOwnCurrency(column.getTag().getContent().substring(column.getTag().getContent().lastIndexOf(" "), column.getTag().getContent().length()));
                                        item.setTitle(column.getTag().getContent());
                                    }
                                }

                                String weightUnit = "";

                                //Get the correct weight unit from the sell line
                                if (header.getChildren().size() > 0) {
                                    if (header.getChildren().get(0).getWeight() != null) {
                                        weightUnit = header.getChildren().get(0).getWeight();
                                        weightUnit = weightUnit.substring(weightUnit.lastIndexOf(" "), weightUnit.length());
                                    }
                                }

                                item.setWeightUnit(weightUnit);

                                item.setSection(response.getData().getId());
                                // Reflects only the children read before the footer, because
                                // allSold is reset only when the next header starts.
                                item.setSold(allSold);

                                header.addChild(item);
                            }
                        }

                        // The last group is not followed by a HEADER row, so it is flushed here.
                        // With zero rows the blank header is skipped and the adapter gets empty
                        // lists.
                        if (response.getData().getRows().size() > 0) {

                            String weightUnit = "";

                            //Get the correct weight unit from the sell line
                            if (header.getChildren().size() > 0) {
                                if (header.getChildren().get(0).getWeight() != null) {
                                    weightUnit = header.getChildren().get(0).getWeight();
                                    weightUnit = weightUnit.substring(weightUnit.lastIndexOf(" "), weightUnit.length());
                                }
                            }

                            header.setWeightUnit(weightUnit);

                            header.setTotalWeight(totalWeight);
                            header.setTotalSoldWeight(totalSoldWeight);
                            header.setSection(response.getData().getId());
                            header.setSold(allSold);
                            rows.add(header);

                            if (header.hasActiveLot()) {
                                header.setCollapsed(false);
                                rows.addAll(header.getChildren());
                            }
                        }

                        // The unsold and follow filters apply only when the section offers that
                        // button and the button is selected. The pretake filter button is not
                        // consulted when rows are set, only in onClick.
                        contentListAdapter.setRows(rows, showUnsoldSupplyButton && unsoldSupplyButton.isSelected(), activeLots, showFollowSupplyButton && followSupplyButton.isSelected(), pretakes);
                    }
                } else {
                    onExtranetFailed("");
                }
            }

            @Override
            public void onExtranetFailed(String specificMessage) {
                progressBar.setVisibility(View.GONE);
            }
        }, rowNo, rowType, Session.getInstance().getUsername(), defaultParameters, Locale.getDefault().getLanguage());
    }

    /**
     * Each button's selected state is what counts, and its background color only mirrors it.
     * Unsold and pretake clicks filter the list again right away. The follow button calls
     * followLive only when it is turned on, and turning it off just records the state.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.unsold_supply_button:
                if (unsoldSupplyButton.isSelected()) {
                    unsoldSupplyButton.setSelected(false);
                    unsoldSupplyButton.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
                } else {
                    unsoldSupplyButton.setSelected(true);
                    unsoldSupplyButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorItemSelectedBackground));
                }

                contentListAdapter.showUnsoldSupply(unsoldSupplyButton.isSelected(), false);
                break;

            case R.id.follow_supply_button:
                if (followSupplyButton.isSelected()) {
                    wasSupplyButtonSelected = false;
                    followSupplyButton.setSelected(false);
                    followSupplyButton.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
                } else {
                    wasSupplyButtonSelected = true;
                    followSupplyButton.setSelected(true);
                    followSupplyButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorItemSelectedBackground));
                    contentListAdapter.followLive();
                }
                break;

            case R.id.pretake_filter_button:
                if (pretakeFilterButton.isSelected()) {
                    pretakeFilterButton.setSelected(false);
                    pretakeFilterButton.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));
                } else {
                    pretakeFilterButton.setSelected(true);
                    pretakeFilterButton.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorItemSelectedBackground));
                }

                contentListAdapter.showPretakes(pretakeFilterButton.isSelected(), false);
                break;
        }
    }

    @Override //Onclick on the main menu's
    public void onExtranetSectionClicked(ExtranetColumn extranetColumn, int main) {

        extranetRequest.cancel();

        //It's a main section (may have submenu under it)
        if (main == -1) {
            // Lower lists are hidden so that each one reappears only when its own level arrives.
            // previousSelectedAuction is kept, so an auction with the same tag in the new section
            // is selected again.
            auctionList.setVisibility(View.GONE);
            subSectionList.setVisibility(View.GONE);
            contentList.setVisibility(View.GONE);
            getExtranetLevel(0, 0, extranetColumn.getParameters());

            //It's a sub section (may be under an existing parent item)
        } else if (main == 1) {
            // Only the content is hidden. The auction list and the sub-section bar stay visible
            // for the next choice.
            previousSelectedSubSection = extranetColumn;
            contentList.setVisibility(View.GONE);
            getExtranetLevel(0, 0, extranetColumn.getParameters());
        }
    }

    @Override
    public void onExtranetAuctionClicked(ExtranetColumn extranetColumn) {
        previousSelectedAuction = extranetColumn;
        extranetRequest.cancel();
        subSectionList.setVisibility(View.GONE);
        contentList.setVisibility(View.GONE);
        getExtranetLevel(0, 0, extranetColumn.getParameters());
    }

    /**
     * Passes the buttons' raw selected states, without the per-section limits that were applied
     * when the rows were set.
     */
    public void onNewLotRecieved(Channel channel) {
        contentListAdapter.setActiveLot(channel, unsoldSupplyButton.isSelected(), followSupplyButton.isSelected());
    }

    /**
     * EventBus delivers this event on the main thread, so the adapter is updated on the UI thread.
     * The lot is copied into a Channel with the same three fields the loader compares: code,
     * supply number and line number.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCurrentLotEvent(CurrentLot currentLot) {
        Channel channel = new Channel();
        channel.setChannelCode(currentLot.getAuction());
        channel.setSupplyNumber(currentLot.getSupplyNumber());
        channel.setSupplyLineNumber(currentLot.getSupplyLineNumber());
        onNewLotRecieved(channel);
    }

    @Override
    public void onExtranetNewActiveLot(int adapterPosition) {
        contentLayoutManager.scrollToPositionWithOffset(adapterPosition, 0);
    }

    @Override
    public void onPretakesGone(String auctionCode) {
        auctionListAdapter.setAuctionHasNoPretakes(auctionCode);
    }

    @Override
    public void onPretakesAdded(String auctionCode) {
        auctionListAdapter.setAuctionHasPretakes(auctionCode);
    }

    @Override
    public void openImageDisplayFragment(String imageUrl) {
        int fragmentContainer = R.id.fragment_container1;

        if (getResources().getBoolean(R.bool.is_tablet)) {
            //Tablet in landscape
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                fragmentContainer = R.id.fragment_container3;
            }
        }

        FragmentTransaction transaction = getFragmentManager().beginTransaction();

        transaction.add(fragmentContainer, ImageDisplayFragment.Companion.newInstance(imageUrl), "ImageDisplayFragment").commit();

        ((MainActivity) getActivity()).addToBackStack("ImageDisplayFragment");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        viewGone = true;
        getDefaultAuctionCurrenciesRequest.cancel();
    }
}
