/*
 * Lets the user edit one auction's preferred currency, preferred buyer number and two price
 * uplifts, and sends them to the server when the fragment stops. onCreateView finds the auction's
 * settings in Session by the code given to newInstance. It fills two spinners, each with a leading
 * blank choice, from the session's rate keys and the buyers allowed for the auction, and splits
 * each uplift into whole and decimal text fields. Spinner changes are written into the settings at
 * once and flagged in settingsChanged, while uplift edits are only read back in onStop. When
 * anything changed, onStop calls updateClockParameter, whose success callback stores the settings
 * in Session and posts them on the EventBus.
 */
package nl.ralsavel.pefaclock.controller.fragments;

import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.text.DecimalFormatSymbols;
import java.util.ArrayList;

import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.controller.activities.MainActivity;
import nl.ralsavel.pefaclock.model.entities.AuctionSettings;
import nl.ralsavel.pefaclock.model.entities.Buyer;
import nl.ralsavel.pefaclock.model.entities.UpdateClockParameterResponse;
import nl.ralsavel.pefaclock.model.requests.UpdateUserParametersRequest;

import org.greenrobot.eventbus.EventBus;

public class AuctionSettingsFragment extends Fragment implements AdapterView.OnItemSelectedListener {
    public static final String TAG = "AuctionSettingsFragment";
    /**
     * Bundle key under which newInstance stores the auction code that onCreateView reads back.
     */
    private static final String AUCTION_SETTINGS_CODE = "auctionCode";
    /**
     * Position in currencies of the chosen entry; 0 is the blank entry and is the default when no
     * preferred currency matches.
     */
    private int selectedCurrencyIndex;
    private int selectedBuyerIndex;
    private Spinner currencyList;
    private Spinner buyerNumberList;
    private String[] buyerNumbers;
    private String currencies[];
    /**
     * Starts as an empty object holding only the auction code; when Session has settings for that
     * code this field is replaced by that same object, so every setter below changes the instance
     * Session holds.
     */
    private AuctionSettings auctionSettings = new AuctionSettings();
    private TextView auctionTitle;
    private TextView backButton;
    private EditText priceUpliftPercentageFieldWhole;
    private EditText priceUpliftPercentageFieldDecimal;
    private EditText priceUpliftPerWeightUnitFieldWhole;
    private EditText priceUpliftPerWeightUnitFieldDecimal;
    private TextView priceUpliftPerWeightUnitDecimalSeparator;
    private TextView priceUpliftPercentageFieldDecimalSeparator;
    private TextView currencyDescription;
    private TextView pricePercentageDescription;
    private TextView priceWeightDescription;
    private TextView buyerNumberDescription;

    /**
     * Set by a spinner change or an edited uplift, and cleared in onStop once the update request
     * has been sent.
     */
    private boolean settingsChanged;

    /**
     * The auction code travels in the fragment arguments rather than a field, so it is read back
     * in onCreateView through getArguments.
     */
    public static AuctionSettingsFragment newInstance(String auctionCode) {
        AuctionSettingsFragment fragment = new AuctionSettingsFragment();
        Bundle args = new Bundle();
        args.putString(AUCTION_SETTINGS_CODE, auctionCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_auction_settings, container, false);

        auctionTitle = view.findViewById(R.id.auction_settings_title);

        currencyDescription = view.findViewById(R.id.auction_settings_currency_description);
        pricePercentageDescription = view.findViewById(R.id.auction_settings_price_percentage_description);
        priceWeightDescription = view.findViewById(R.id.auction_settings_price_weight_description);
        buyerNumberDescription = view.findViewById(R.id.auction_settings_buyer_number_description);

        priceUpliftPercentageFieldWhole = view.findViewById(R.id.auction_settings_price_percentage_whole);
        priceUpliftPercentageFieldDecimal = view.findViewById(R.id.auction_settings_price_percentage_decimal);
        priceUpliftPerWeightUnitFieldWhole = view.findViewById(R.id.auction_settings_price_weight_whole);
        priceUpliftPerWeightUnitFieldDecimal = view.findViewById(R.id.auction_settings_price_weight_decimal);

        priceUpliftPercentageFieldDecimalSeparator = view.findViewById(R.id.auction_settings_price_percentage_decimal_separator);
        priceUpliftPerWeightUnitDecimalSeparator = view.findViewById(R.id.auction_settings_price_weight_decimal_separator);

        backButton = view.findViewById(R.id.auction_settings_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)getActivity()).removeFromBackStack(TAG);
            }
        });

        currencyList = view.findViewById(R.id.auction_settings_currency_list);
        buyerNumberList = view.findViewById(R.id.auction_settings_buyer_number_list);

        // The code has to be set before the loop below, which compares against it; if no Session
        // entry matches, the fragment keeps editing this otherwise empty object.
        auctionSettings.setAuctionCode(getArguments().getString(AUCTION_SETTINGS_CODE));

        for(AuctionSettings auctionSetting : Session.getInstance().getAuctionSettings().values()) {
            if(auctionSetting.getAuctionCode().contentEquals(auctionSettings.getAuctionCode())) {
                auctionSettings = auctionSetting;
                break;
            }
        }

        auctionTitle.setText(Session.getInstance().getAuctionName(auctionSettings.getAuctionCode()));

        // Index 0 is a blank entry meaning no preference, so every rate key shifts up by one; with
        // keys [A, B] and preferred B the array is ["", A, B] and selectedCurrencyIndex becomes 2.
        ArrayList<String> rates = new ArrayList<>(Session.getInstance().getRates().keySet());
        currencies = new String[rates.size() + 1];
        currencies[0] = "";
        for (int rateIndex = 0; rateIndex < rates.size(); rateIndex++) {
            currencies[rateIndex + 1] = rates.get(rateIndex);
            if(auctionSettings.getPreferredCurrency() != null && auctionSettings.getPreferredCurrency().contentEquals(rates.get(rateIndex))) {
                selectedCurrencyIndex = rateIndex + 1;
            }
        }

        // The preset position is applied before the listener is attached.
        ArrayAdapter dataAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, currencies);

        currencyList.setAdapter(dataAdapter);
        currencyList.setSelection(selectedCurrencyIndex);
        currencyList.setOnItemSelectedListener(this);

        // Same layout as the currency list: a blank entry at 0, then each allowed buyer number as
        // text, one place further along.
        ArrayList<Buyer> buyers = Utilities.getAllowedBuyersForChannel(auctionSettings.getAuctionCode());
        buyerNumbers = new String[buyers.size() + 1];
        buyerNumbers[0] = "";
        for (int buyerIndex = 0; buyerIndex < buyers.size(); buyerIndex++) {
            buyerNumbers[buyerIndex + 1] = String.valueOf(buyers.get(buyerIndex).getBuyerNumber());
            // A preferred buyer number of 0 or below counts as unset, so the blank entry stays
            // selected.
            if(auctionSettings.getPreferredBuyerNumber() > 0 && auctionSettings.getPreferredBuyerNumber() == buyers.get(buyerIndex).getBuyerNumber()) {
                selectedBuyerIndex = buyerIndex + 1;
            }
        }

        dataAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_dropdown_item, buyerNumbers);

        buyerNumberList.setAdapter(dataAdapter);
        buyerNumberList.setSelection(selectedBuyerIndex);
        buyerNumberList.setOnItemSelectedListener(this);

        // The separator shown between the two fields follows the device locale, while the stored
        // value is split and rebuilt around '.' only.
        char decimalSeparator = DecimalFormatSymbols.getInstance().getDecimalSeparator();
        String percentage = String.valueOf(auctionSettings.getChannelUpliftPercentage());
        String upliftPerWeightUnit = String.valueOf(auctionSettings.getChannelUpliftPerWeightUnit());

        priceUpliftPerWeightUnitDecimalSeparator.setText(String.valueOf(decimalSeparator));
        priceUpliftPercentageFieldDecimalSeparator.setText(String.valueOf(decimalSeparator));

        // Splits the float's text at '.'; 2.5 gives whole "2" and decimal "5". Text without '.'
        // goes whole into this field, and the decimal field gets "0".
        priceUpliftPercentageFieldWhole.setText(percentage.contains(".") ? percentage.substring(0, percentage.indexOf(".")) : percentage);
        // Only digits are accepted, so neither half can hold a sign or a second separator.
        priceUpliftPercentageFieldWhole.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        priceUpliftPercentageFieldDecimal.setText(percentage.contains(".") ? percentage.substring(percentage.indexOf(".") + 1, percentage.length()) : "0");
        priceUpliftPercentageFieldDecimal.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        priceUpliftPerWeightUnitFieldWhole.setText(upliftPerWeightUnit.contains(".") ? upliftPerWeightUnit.substring(0, upliftPerWeightUnit.indexOf(".")) : upliftPerWeightUnit);
        priceUpliftPerWeightUnitFieldWhole.setKeyListener(DigitsKeyListener.getInstance("0123456789"));
        priceUpliftPerWeightUnitFieldDecimal.setText(upliftPerWeightUnit.contains(".") ? upliftPerWeightUnit.substring(upliftPerWeightUnit.indexOf(".") + 1, upliftPerWeightUnit.length()) : "0");
        priceUpliftPerWeightUnitFieldDecimal.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        translateTextFields();

        return view;
    }

    /**
     * Fills the four description labels from the session's label translations by numeric key, with
     * an empty string when a key is missing.
     */
    private void translateTextFields() {
        SparseArray<String> translations = Session.getInstance().getLabelTranslations();

        currencyDescription.setText(translations.get(414, ""));
        pricePercentageDescription.setText(translations.get(292, ""));
        priceWeightDescription.setText(translations.get(293, ""));
        buyerNumberDescription.setText(translations.get(62, ""));

    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The position check means a callback that reports the stored position, such as the first
        // one for the preset selection, is not counted as a change; choosing the blank entry
        // stores an empty currency.
        if(parent.getId() == R.id.auction_settings_currency_list && selectedCurrencyIndex != position) {
            selectedCurrencyIndex = position;
            auctionSettings.setPreferredCurrency(currencies[position]);
            settingsChanged = true;
        } else if(parent.getId() == R.id.auction_settings_buyer_number_list && selectedBuyerIndex != position) {
            selectedBuyerIndex = position;
            // The blank entry maps to buyer number 0, which the loading code treats as no
            // preference; any other entry is parsed back from its text.
            auctionSettings.setPreferredBuyerNumber(buyerNumbers[position].trim().contentEquals("") ? 0 : Integer.valueOf(buyerNumbers[position]));
            settingsChanged = true;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }

    /**
     * Sends the settings for one parameter of the given category as the session user; the result
     * only arrives later through the listener.
     */
    private void updateClockParameter(String categoryName, String parameterName, String auctionCode, String defaultCurrencyCode, String channelUpliftPercentage, String channelUpliftPerWeightUnit, String defaultBuyerNumber) {
        UpdateUserParametersRequest updateUserParametersRequest = new UpdateUserParametersRequest();
        updateUserParametersRequest.updateUserParameterData(new UpdateUserParametersRequest.UpdateUserParameterDataRequestListener() {
            @Override
            public void onUpdateUserParameterDataFinished(UpdateClockParameterResponse updateClockParameterResponse) {
                // Session and EventBus subscribers are updated only when the response reports
                // data; a false result or a failure is only logged, and the settings are not sent
                // again.
                if(updateClockParameterResponse.isData()) {
                    Log.e(TAG, "onUpdateUserParameterDataFinished: success!");
                    Session.getInstance().updateAuctionSettings(auctionSettings);
                    EventBus.getDefault().post(auctionSettings);
                } else {
                    Log.e(TAG, "onUpdateUserParameterDataFinished: error!");
                }
            }

            @Override
            public void onUpdateUserParameterDataFailed(String errorMessage) {
                Log.e(TAG, "onUpdateUserParameterDataFailed: " + errorMessage);
            }
        }, Session.getInstance().getUsername(), categoryName, parameterName, auctionCode, defaultCurrencyCode, channelUpliftPercentage, channelUpliftPerWeightUnit, defaultBuyerNumber, "");
    }

    @Override
    public void onStop() {
        super.onStop();

        // An empty field counts as "0", so the rebuilt text is always a number such as "0.5" or
        // "3.0".
        String percentageWhole = priceUpliftPercentageFieldWhole.getText().length() > 0 ? priceUpliftPercentageFieldWhole.getText().toString() : "0";
        String percentageDecimal = priceUpliftPercentageFieldDecimal.getText().length() > 0 ? priceUpliftPercentageFieldDecimal.getText().toString() : "0";

        String perWeightUnitWhole = priceUpliftPerWeightUnitFieldWhole.getText().length() > 0 ? priceUpliftPerWeightUnitFieldWhole.getText().toString() : "0";
        String perWeightUnitDecimal = priceUpliftPerWeightUnitFieldDecimal.getText().length() > 0 ? priceUpliftPerWeightUnitFieldDecimal.getText().toString() : "0";

        // Whole and decimal text are joined with '.' and parsed; whole "3" and decimal "25" give
        // 3.25. If either uplift differs from the stored value, both are written back.
        if(Float.valueOf(String.format("%s.%s", percentageWhole, percentageDecimal)) != auctionSettings.getChannelUpliftPercentage() ||
            Float.valueOf(String.format("%s.%s", perWeightUnitWhole, perWeightUnitDecimal)) != auctionSettings.getChannelUpliftPerWeightUnit()) {
            auctionSettings.setChannelUpliftPercentage(Float.valueOf(String.format("%s.%s", percentageWhole, percentageDecimal)));
            auctionSettings.setChannelUpliftPerWeightUnit(Float.valueOf(String.format("%s.%s", perWeightUnitWhole, perWeightUnitDecimal)));

            settingsChanged = true;
        }

        if(settingsChanged) {
            // The category is "AUCTION" and the auction code serves as both the parameter name and
            // the auction code. An uplift of 0 or less is sent as an empty string, and the
            // currency and buyer are taken from the spinner arrays at the selected positions.
            updateClockParameter("AUCTION", auctionSettings.getAuctionCode(), auctionSettings.getAuctionCode(), selectedCurrencyIndex > -1 ? currencies[selectedCurrencyIndex] : "", auctionSettings.getChannelUpliftPercentage() > 0 ? String.valueOf(auctionSettings.getChannelUpliftPercentage()) : "", auctionSettings.getChannelUpliftPerWeightUnit() > 0 ? String.valueOf(auctionSettings.getChannelUpliftPerWeightUnit()) : "", selectedBuyerIndex > -1 ? buyerNumbers[selectedBuyerIndex] : "");
            // Cleared straight after the request is sent, whatever its outcome.
            settingsChanged = false;
        }
    }
}
