/*
 * Holds one process-wide store of client login data, channel filters, socket environments,
 * translation lookup tables, clock display settings, log lines and photo settings, all reached
 * through getInstance(). Most members are plain getters and setters over mutable fields that
 * callers share by reference. The lookup methods turn a code into display text and fall back to
 * "?" or another default when the code is unknown. The two translation loaders read a cached JSON
 * copy from SecurePreferences and ask a request object for newer data. In the listener callback
 * they rebuild the lookup tables and post the result on the default EventBus, while clear() puts
 * most fields back to start values.
 */
package nl.ralsavel.pefaclock;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import nl.ralsavel.pefaclock.model.entities.AuctionSettings;
import nl.ralsavel.pefaclock.model.entities.Buyer;
import nl.ralsavel.pefaclock.model.entities.Channel;
import nl.ralsavel.pefaclock.model.entities.ClockParameter;
import nl.ralsavel.pefaclock.model.entities.DynamicTranslationParameterData;
import nl.ralsavel.pefaclock.model.entities.ExtranetRow;
import nl.ralsavel.pefaclock.model.entities.Language;
import nl.ralsavel.pefaclock.model.entities.LoginAnswer;
import nl.ralsavel.pefaclock.model.entities.MessageListItem;
import nl.ralsavel.pefaclock.model.entities.Size;
import nl.ralsavel.pefaclock.model.entities.SocketEnvironment;
import nl.ralsavel.pefaclock.model.entities.StaticTranslationsParameterData;
import nl.ralsavel.pefaclock.model.entities.UserMode;
import nl.ralsavel.pefaclock.model.requests.GetDynamicTranslationParametersRequest;
import nl.ralsavel.pefaclock.model.requests.GetStaticTranslationsParametersRequest;

import org.greenrobot.eventbus.EventBus;

public class Session {

    /* clientData */
    private String clientId = "0";
    /**
     * username and password start as a single space, and clear() restores that same value rather
     * than an empty string.
     */
    private String username = " ";
    private String password = " ";
    private String ipAddress = "";
    /**
     * Stays null until setUserMode is called, and clear() returns it to null; preferredUserMode,
     * by contrast, starts as ACTIVE and is reset to ACTIVE.
     */
    private UserMode.Mode userMode;
    private UserMode.Mode preferredUserMode = UserMode.Mode.ACTIVE;
    /**
     * allowedChannels and blockedChannels are nullable filters read by
     * setCurrentChannelsFromAvailableChannels. A null list adds no filtering, and when both lists
     * are set only the allowed list is used.
     */
    private ArrayList<String> allowedChannels;
    private ArrayList<String> blockedChannels;
    /**
     * Replaced as a whole by the channel setters. When neither filter is set, it becomes the very
     * list passed in, so later changes to that list show here too.
     */
    private ArrayList<Channel> currentChannels = new ArrayList<>();
    private ArrayList<Buyer> buyers;
    /**
     * Appended to by addMessageListItem, and getLastMessage reads its final entry.
     */
    private ArrayList<MessageListItem> messageListItems = new ArrayList<>();
    private boolean isMultiTransactionClient;
    /**
     * A fresh instance holds 0 here and in numberOfExtranetPages, both environment indexes and the
     * three default clock channels, while clear() sets all of them to -1.
     */
    private int numberOfClocksAllowed;
    private LoginAnswer.ClientType clientType;
    private int numberOfExtranetPages;

    /* extranet environments */
    private String clockURL = CLOCK_URL;
    /**
     * clockURL, on the line above, starts from the static CLOCK_URL declared further down. This
     * forward use compiles and sees the set value because static fields are initialised when the
     * class loads, before any instance exists.
     */
    private String appBrowseURL = "";
    /**
     * Positions matter here: addSocketEnvironment inserts at a given index, and
     * getSocketEnvironment and the port and address setters all address entries by index. An index
     * past the list end throws IndexOutOfBoundsException.
     */
    private ArrayList<SocketEnvironment> socketEnvironments = new ArrayList<>();
    private int liveEnvironmentIndex;
    private int demoEnvironmentIndex;

    /* translations settings */
    private ArrayList<Language> languages = new ArrayList<>();
    /**
     * Language code sent with both translation requests; it starts as "E" and clear() restores
     * that.
     */
    private String currentLanguage = "E";
    /**
     * currentTheme is the one setting here that clear() leaves untouched.
     */
    private String currentTheme = "Default";
    /**
     * Maps a numeric label id, parsed from each static clock parameter, to its trimmed text; only
     * getStaticTranslationParameters fills it.
     */
    private SparseArray<String> labelTranslations = new SparseArray<>();
    /**
     * Each of these code tables maps a trimmed parameter code to the pair (value1, value2) of that
     * clock parameter. The lookup methods below pick either first or second per table, so swapping
     * them changes which text callers get.
     */
    private Map<String, Pair<String, String>> speciesNames = new Hashtable<>();
    private Map<String, Pair<String, String>> fishingGrounds = new Hashtable<>();
    private Map<String, Pair<String, String>> fishingAreas = new Hashtable<>();
    private Map<String, Pair<String, String>> fishingMethods = new Hashtable<>();
    private Map<String, Pair<String, String>> qualities = new Hashtable<>();
    private Map<String, Pair<String, String>> forms = new Hashtable<>();
    private Map<String, Pair<String, String>> processing = new Hashtable<>();
    private Map<String, Pair<String, String>> preservation = new Hashtable<>();
    /**
     * auctions and collectCentres are not filled by getDynamicTranslationParameters and only
     * change through their setters.
     */
    private Map<String, Pair<String, String>> auctions = new Hashtable<>();
    private Map<String, Pair<String, String>> collectCentres = new Hashtable<>();
    /**
     * Unlike the pair tables, remarks is keyed by value1 and holds value2, as built in
     * getDynamicTranslationParameters.
     */
    private Map<String, String> remarks = new Hashtable<>();
    private Map<String, Pair<String, String>> fishingCertificates = new Hashtable<>();
    private Map<String, Size> sizes = new Hashtable<>();
    /**
     * getConversionRate treats each entry as the amount of that currency per one EUR, since it
     * returns the entry as is when going from EUR and inverts it when going to EUR. A currency
     * missing here counts as 1.0.
     */
    private Map<String, Double> rates = new Hashtable<>();
    /**
     * Only stored and returned by this class; clear() swaps in an empty table.
     */
    private Map<String, String> defaultAuctionCurrencies = new Hashtable<>();

    /* clock settings */
    private ArrayList<ExtranetRow> selectedRows = new ArrayList<>();
    private int clock1DefaultChannel;
    private int clock2DefaultChannel;
    private int clock3DefaultChannel;
    private boolean showLastPrice = false;
    private boolean showQualityTrend = false;
    private boolean smallClockOwnCurrency = false;
    /**
     * Keyed by auction code. updateAuctionSettings replaces the entry under the code taken from
     * the settings object itself.
     */
    private Map<String, AuctionSettings> auctionSettings = new Hashtable<>();
    /**
     * Held apart from socketEnvironments: setting it does not change the list, and clear() resets
     * only this reference to null.
     */
    private SocketEnvironment currentSocketEnvironment;
    private boolean showAllTransactions = false;

    /**
     * The built-in clock service. The system property pefaclock.clockUrl points it elsewhere, such as
     * the stand-in on this machine.
     */
    private static final String CLOCK_URL = System.getProperty("pefaclock.clockUrl",
            "https://extranet.clockservice.example/webservices/2/5/clock.asmx/");

    /* logs */
    private ArrayList<String> logs = new ArrayList<>();

    /* photos */
    private boolean showPictures = false;
    private String photoUri;
    /**
     * getImageUri reads the "AccountName" and "AccountKey" entries from this map and passes them
     * to SASTokenHelper.
     */
    private Map<String, String> photoEndpointParams = new HashMap<>();
    private String photoContainer;

    /* Singleton template */
    private Session() {
    }

    /**
     * Returns the single shared instance. The Holder class is loaded and INSTANCE is built only on
     * the first call, and JVM class initialisation makes that creation happen once even if threads
     * race.
     */
    public static Session getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * Nested holder, so the instance is created at the first getInstance() call and not when
     * Session itself loads.
     */
    private static class Holder {

        static final Session INSTANCE = new Session();
    }

    /* Methods */
    public void clear() {
        // Resets fields by assigning new empty collections rather than emptying the old ones, so a
        // caller still holding a list or map from a getter keeps the old contents.
        clientId = "0";
        username = " ";
        password = " ";
        ipAddress = "";
        userMode = null;
        preferredUserMode = UserMode.Mode.ACTIVE;
        allowedChannels = null;
        blockedChannels = null;
        currentChannels = new ArrayList<>();
        buyers = null;
        messageListItems = new ArrayList<>();
        isMultiTransactionClient = false;
        numberOfClocksAllowed = -1;
        clientType = null;
        numberOfExtranetPages = -1;
        liveEnvironmentIndex = -1;
        demoEnvironmentIndex = -1;
        // clockURL returns to the built-in CLOCK_URL, as the field initializer sets it.
        clockURL = CLOCK_URL;
        appBrowseURL = "";
        socketEnvironments = new ArrayList<>();
        languages = new ArrayList<>();
        currentLanguage = "E";
        defaultAuctionCurrencies = new Hashtable<>();
        labelTranslations = new SparseArray<>();
        speciesNames = new Hashtable<>();
        fishingGrounds = new Hashtable<>();
        fishingAreas = new Hashtable<>();
        fishingMethods = new Hashtable<>();
        qualities = new Hashtable<>();
        forms = new Hashtable<>();
        processing = new Hashtable<>();
        preservation = new Hashtable<>();
        auctions = new Hashtable<>();
        collectCentres = new Hashtable<>();
        remarks = new Hashtable<>();
        fishingCertificates = new Hashtable<>();
        sizes = new Hashtable<>();
        rates = new Hashtable<>();
        selectedRows = new ArrayList<>();
        clock1DefaultChannel = -1;
        clock2DefaultChannel = -1;
        clock3DefaultChannel = -1;
        showLastPrice = false;
        showQualityTrend = false;
        smallClockOwnCurrency = false;
        auctionSettings = new Hashtable<>();
        currentSocketEnvironment = null;
        showAllTransactions = false;
        logs = new ArrayList<>();
        // Pictures are turned off and the photo location is nulled, so getImageUri returns an
        // empty string until showPictures, setPhotoUri and setPhotoContainer are called again.
        showPictures = false;
        photoUri = null;
        photoContainer = null;
        photoEndpointParams = new HashMap<>();
    }

    /**
     * Appends at the end, which makes this item the one getLastMessage returns.
     */
    public void addMessageListItem(MessageListItem mli) {
        messageListItems.add(mli);
    }

    /* Getters & Setters */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public UserMode.Mode getUserMode() {
        return userMode;
    }

    public void setUserMode(UserMode.Mode userMode) {
        this.userMode = userMode;
    }

    public ArrayList<String> getAllowedChannels() {
        return allowedChannels;
    }

    public void setAllowedChannels(ArrayList<String> allowedChannels) {
        this.allowedChannels = allowedChannels;
    }

    public ArrayList<Buyer> getBuyers() {
        return buyers;
    }

    public void setBuyers(ArrayList<Buyer> buyers) {
        this.buyers = buyers;
    }

    public boolean isMultiTransactionClient() {
        return isMultiTransactionClient;
    }

    public void setMultiTransactionClient(boolean multiTransactionClient) {
        isMultiTransactionClient = multiTransactionClient;
    }

    public int getNumberOfClocksAllowed() {
        return numberOfClocksAllowed;
    }

    public void setNumberOfClocksAllowed(int numberOfClocksAllowed) {
        this.numberOfClocksAllowed = numberOfClocksAllowed;
    }

    public LoginAnswer.ClientType getClientType() {
        return clientType;
    }

    public void setClientType(LoginAnswer.ClientType clientType) {
        this.clientType = clientType;
    }

    /**
     * Returns the live list, not a copy, so edits by the caller change the session's messages.
     */
    public ArrayList<MessageListItem> getMessageListItems() {
        return messageListItems;
    }

    public void setMessageListItems(ArrayList<MessageListItem> messageListItems) {
        this.messageListItems = messageListItems;
    }

    public int getNumberOfExtranetPages() {
        return numberOfExtranetPages;
    }

    public void setNumberOfExtranetPages(int numberOfExtranetPages) {
        this.numberOfExtranetPages = numberOfExtranetPages;
    }

    public String getClockURL() {
        return clockURL;
    }

    public void setClockURL(String clockURL) {
        this.clockURL = clockURL;
    }

    public String getAppBrowseURL() {
        return appBrowseURL;
    }

    public void setAppBrowseURL(String appBrowseURL) {
        this.appBrowseURL = appBrowseURL;
    }

    public ArrayList<SocketEnvironment> getSocketEnvironments() {
        return socketEnvironments;
    }

    public void setSocketEnvironments(ArrayList<SocketEnvironment> socketEnvironments) {
        this.socketEnvironments = socketEnvironments;
    }

    /**
     * Inserts at index i and moves the entry already there, and every entry after it, one place
     * up; i may equal the list size to append.
     */
    public void addSocketEnvironment(SocketEnvironment socketEnvironment, int i) {
        socketEnvironments.add(i, socketEnvironment);
    }

    /**
     * Changes the SocketEnvironment object in place; currentSocketEnvironment sees the change too
     * when it refers to the same object.
     */
    public void setSocketEnvironmentPort(int i, int port) {
        socketEnvironments.get(i).setPort(port);
    }

    public void setSocketEnvironmentAddress(int i, String address) {
        socketEnvironments.get(i).setAddress(address);
    }

    public String getLastMessage() {
        String lastMessage = "";
        // An empty list yields "" rather than throwing.
        if (messageListItems.size() > 0)
            lastMessage = messageListItems.get(messageListItems.size() - 1).getMessage();
        return lastMessage;
    }

    public int getLiveEnvironmentIndex() {
        return liveEnvironmentIndex;
    }

    public void setLiveEnvironmentIndex(int liveEnvironmentIndex) {
        this.liveEnvironmentIndex = liveEnvironmentIndex;
    }

    public int getDemoEnvironmentIndex() {
        return demoEnvironmentIndex;
    }

    public void setDemoEnvironmentIndex(int demoEnvironmentIndex) {
        this.demoEnvironmentIndex = demoEnvironmentIndex;
    }

    public SocketEnvironment getSocketEnvironment(int i) {
        return socketEnvironments.get(i);
    }

    public ArrayList<Language> getLanguages() {
        return languages;
    }

    public void setLanguages(ArrayList<Language> languages) {
        this.languages = languages;
    }

    public ArrayList<String> getBlockedChannels() {
        return blockedChannels;
    }

    public void setBlockedChannels(ArrayList<String> blockedChannels) {
        this.blockedChannels = blockedChannels;
    }

    public ArrayList<Channel> getCurrentChannels() {
        return currentChannels;
    }

    public void setCurrentChannels(ArrayList<Channel> currentChannels) {
        this.currentChannels = currentChannels;
    }

    /**
     * Builds currentChannels from the offered channels, keeping their given order, and uses at
     * most one of the two filters.
     */
    public void setCurrentChannelsFromAvailableChannels(ArrayList<Channel> channels) {
        // With no filter at all, the given list itself is kept, not a copy.
        if (allowedChannels == null && blockedChannels == null) {
            currentChannels = channels;
        } else if (allowedChannels != null) {
            // Allow-list mode keeps a channel when its code matches an allowed code exactly, and
            // blockedChannels is ignored here even when set. Example: channels A, B, C with
            // allowed [C, A] give [A, C], in channel order and not allow-list order. contentEquals
            // is case-sensitive, and a code listed twice adds the same channel twice.
            currentChannels = new ArrayList<>();
            for (Channel ch : channels) {
                for (String allowedChannel : allowedChannels) {
                    if (ch.getChannelCode().contentEquals(allowedChannel))
                        currentChannels.add(ch);
                }
            }
        } else {
            // Block-list mode is reached only when allowedChannels is null and blockedChannels is
            // not. It keeps every channel whose code matches no blocked code; for example,
            // channels A, B, C with blocked [B] give [A, C].
            currentChannels = new ArrayList<>();
            for (Channel ch : channels) {
                boolean found = false;
                for (String blockedChannel : blockedChannels) {
                    if (ch.getChannelCode().contentEquals(blockedChannel)) {
                        found = true;
                    }
                }
                if (!found) currentChannels.add(ch);
            }
        }
    }

    public String getCurrentLanguage() {
        return currentLanguage;
    }

    public void setCurrentLanguage(String currentLanguage) {
        this.currentLanguage = currentLanguage;
    }

    public SparseArray<String> getLabelTranslations() {
        return labelTranslations;
    }

    public void setLabelTranslations(SparseArray<String> translations) {
        this.labelTranslations = translations;
    }

    /**
     * Falls back to the given default when the label id is not loaded, for example before
     * getStaticTranslationParameters has delivered or after clear().
     */
    public String getLabelTranslation(int i, String defaultTranslation) {
        return labelTranslations.get(i, defaultTranslation);
    }

    public Map<String, Pair<String, String>> getSpeciesNames() {
        return speciesNames;
    }

    public void setSpeciesNames(Map<String, Pair<String, String>> speciesNames) {
        this.speciesNames = speciesNames;
    }

    /**
     * Returns the second value for a known species and the code itself for an unknown one, unlike
     * the other lookups, which fall back to "?".
     */
    public String getSpeciesName(String speciesCode) {
        return speciesNames.get(speciesCode) != null ? speciesNames.get(speciesCode).second : speciesCode;
    }

    public Map<String, Pair<String, String>> getFishingGrounds() {
        return fishingGrounds;
    }

    public void setFishingGrounds(Map<String, Pair<String, String>> fishingGrounds) {
        this.fishingGrounds = fishingGrounds;
    }

    /**
     * The lookups return the second value for fishing grounds, fishing methods, auctions and
     * collect centres. They return the first value for qualities, forms, processing, preservation,
     * fishing areas and certificates, and "?" for any unknown code. Keys of loader-built tables
     * were trimmed, so an untrimmed code finds nothing.
     */
    public String getFishingGround(String fishingGroundCode) {
        return fishingGrounds.get(fishingGroundCode) != null ? fishingGrounds.get(fishingGroundCode).second : "?";
    }

    public Map<String, Pair<String, String>> getQualities() {
        return qualities;
    }

    public void setQualities(Map<String, Pair<String, String>> qualities) {
        this.qualities = qualities;
    }

    public String getQuality(String qualityCode) {
        return qualities.get(qualityCode) != null ? qualities.get(qualityCode).first : "?";
    }

    public Map<String, Pair<String, String>> getForms() {
        return forms;
    }

    public void setForms(Map<String, Pair<String, String>> forms) {
        this.forms = forms;
    }

    public Map<String, Pair<String, String>> getProcessing() {
        return processing;
    }

    public void setProcessing(Map<String, Pair<String, String>> processing) {
        this.processing = processing;
    }

    public Map<String, Pair<String, String>> getPreservation() {
        return preservation;
    }

    public void setPreservation(Map<String, Pair<String, String>> preservation) {
        this.preservation = preservation;
    }

    public String getForm(String formCode) {
        return forms.get(formCode) != null ? forms.get(formCode).first : "?";
    }

    public String getProcessing(String processingCode) {
        return processing.get(processingCode) != null ? processing.get(processingCode).first : "?";
    }

    public String getPreservation(String preservationCode) {
        return preservation.get(preservationCode) != null ? preservation.get(preservationCode).first : "?";
    }

    public Map<String, Pair<String, String>> getAuctions() {
        return auctions;
    }

    public void setAuctions(Map<String, Pair<String, String>> auctions) {
        this.auctions = auctions;
    }

    public Map<String, Pair<String, String>> getCollectCentres() {
        return collectCentres;
    }

    public void setCollectCentres(Map<String, Pair<String, String>> collectCentres) {
        this.collectCentres = collectCentres;
    }

    public Map<String, Size> getSizes() {
        return sizes;
    }

    public void setSizes(Map<String, Size> sizes) {
        this.sizes = sizes;
    }

    /**
     * An unknown code gets a new Size("?", "?", "?") on each call, and that object is not put into
     * sizes.
     */
    public Size getSize(String sizeCode) {
        return sizes.get(sizeCode) != null ? sizes.get(sizeCode) : new Size("?", "?", "?");
    }

    public Map<String, Pair<String, String>> getFishingAreas() {
        return fishingAreas;
    }

    public void setFishingAreas(Map<String, Pair<String, String>> fishingAreas) {
        this.fishingAreas = fishingAreas;
    }

    public String getFishingArea(String fishingAreaCode) {
        return fishingAreas.get(fishingAreaCode) != null ? fishingAreas.get(fishingAreaCode).first : "?";
    }

    public Map<String, Double> getRates() {
        return rates;
    }

    public void setRates(Map<String, Double> rates) {
        this.rates = rates;
    }

    /**
     * A missing currency counts as 1.0, which leaves amounts unscaled on that side of a
     * conversion.
     */
    private Double getRate(String currency) {
        return rates.get(currency) != null ? rates.get(currency) : 1.0D;
    }

    /**
     * Loads label texts by reading the cached copy and then requesting labels (type "L") in the
     * current language, with results delivered through the listener. On success the listener
     * rebuilds labelTranslations and posts the data on the default EventBus. On failure it posts
     * an empty StaticTranslationsParameterData.
     */
    public void getStaticTranslationParameters(Context context, boolean forceLanguageUpdate) {
        final SecurePreferences preferences = new SecurePreferences(context.getApplicationContext(),
                "pefa-preferences", Constants.PEFA_PREFERENCES_KEY, true);
        StaticTranslationsParameterData localStaticTranslationParameterData;
        String localStaticTranslationParameterDataString = preferences.getString("staticTranslationParameters");
        // When getString returns null, a newly constructed data object is used in place of the
        // cached copy.
        if (localStaticTranslationParameterDataString != null) {
            localStaticTranslationParameterData = new Gson().fromJson(localStaticTranslationParameterDataString, StaticTranslationsParameterData.class);
        } else {
            localStaticTranslationParameterData = new StaticTranslationsParameterData();
        }
        GetStaticTranslationsParametersRequest getStaticTranslationParametersRequestAsync = new GetStaticTranslationsParametersRequest();
        // Copied into a final local so the anonymous listener can capture it.
        final StaticTranslationsParameterData finalLocalStaticTranslationParameterData = localStaticTranslationParameterData;
        // The last argument is an empty date when the cached copy has no date or
        // forceLanguageUpdate is true, and the cached date otherwise. The other arguments are the
        // user name, the type "L" and the current language.
        getStaticTranslationParametersRequestAsync.getStaticTranslationsParameterData(new GetStaticTranslationsParametersRequest.GetStaticTranslationsParameterDataRequestListener() {
            @Override
            public void onGetStaticTranslationsParameterDataFinished(StaticTranslationsParameterData staticTranslationsParameterData) {
                // A response carrying a date is cached as JSON and replaces the old copy. A
                // response with a null date is dropped in favour of the cached copy, and labels
                // are still rebuilt from it.
                if (staticTranslationsParameterData.getDateTime() != null) {
                    preferences.put("staticTranslationParameters", new Gson().toJson(staticTranslationsParameterData));
                } else {
                    staticTranslationsParameterData = finalLocalStaticTranslationParameterData;
                }
                // The whole table is built in a local SparseArray and swapped in at once rather
                // than edited in place.
                SparseArray<String> translations = new SparseArray<>();
                for (ClockParameter clockParameter : staticTranslationsParameterData.getLabelParameters()) {
                    // Label text is trimmed. Integer.valueOf throws NumberFormatException for a
                    // code that is not a decimal integer, which ends the callback before the table
                    // is set or the event is posted.
                    translations.append(Integer.valueOf(clockParameter.getClockParameter()), clockParameter.getClockParameterValue1().trim());
                }
                setLabelTranslations(translations);
                // Posts the data actually used, so subscribers receive the cached copy when the
                // response had no date.
                EventBus.getDefault().post(staticTranslationsParameterData);
            }

            @Override
            public void onGetStaticTranslationsParameterDataFailed(String errorMessage) {
                // Subscribers get an empty data object on failure, and labelTranslations keeps its
                // previous contents.
                EventBus.getDefault().post(new StaticTranslationsParameterData());
            }
        }, getUsername(), "L", getCurrentLanguage(), localStaticTranslationParameterData.getDateTime() == null || forceLanguageUpdate ? "" : localStaticTranslationParameterData.getDateTime());
    }

    /**
     * Follows the same flow as the static loader, but uses type "T" and a separate cache key. It
     * also rebuilds ten code tables from the data instead of one label table.
     */
    public void getDynamicTranslationParameters(Context context, boolean forceLanguageUpdate) {
        final SecurePreferences preferences = new SecurePreferences(context.getApplicationContext(),
                "pefa-preferences", Constants.PEFA_PREFERENCES_KEY, true);
        DynamicTranslationParameterData localDynamicTranslationParameterData;
        String localDynamicTranslationParameterDataString = preferences.getString("dynamicTranslationParameters");
        if (localDynamicTranslationParameterDataString != null) {
            localDynamicTranslationParameterData = new Gson().fromJson(localDynamicTranslationParameterDataString, DynamicTranslationParameterData.class);
        } else {
            localDynamicTranslationParameterData = new DynamicTranslationParameterData();
        }
        GetDynamicTranslationParametersRequest getDynamicTranslationParametersRequestAsync = new GetDynamicTranslationParametersRequest();
        final DynamicTranslationParameterData finalLocalDynamicTranslationParameterData = localDynamicTranslationParameterData;
        getDynamicTranslationParametersRequestAsync.getDynamicTranslationParameterData(new GetDynamicTranslationParametersRequest.GetDynamicTranslationParameterDataRequestListener() {
            @Override
            public void onGetDynamicTranslationParameterDataFinished(DynamicTranslationParameterData dynamicTranslationParameterData) {
                // Applies the same cache rule as the static loader: a dated response overwrites
                // the cached JSON, and an undated one falls back to it.
                if (dynamicTranslationParameterData.getDateTime() != null) {
                    preferences.put("dynamicTranslationParameters", new Gson().toJson(dynamicTranslationParameterData));
                } else {
                    dynamicTranslationParameterData = finalLocalDynamicTranslationParameterData;
                }
                // Each table is built fully in a local map and then set through its setter, rather
                // than by filling the current map in place.
                Map<String, Pair<String, String>> speciesNames = new Hashtable<>();
                for (ClockParameter c : dynamicTranslationParameterData.getSpeciesParameters()) {
                    // Keys and both values are trimmed, and a repeated code keeps its last entry
                    // because Hashtable.put replaces the earlier one.
                    speciesNames.put(c.getClockParameter().trim(), new Pair<>(c.getClockParameterValue1().trim(), c.getClockParameterValue2().trim()));
                }
                setSpeciesNames(speciesNames);
                Map<String, Pair<String, String>> fishingGrounds = new Hashtable<>();
                for (ClockParameter c : dynamicTranslationParameterData.getFishingGroundParameters()) {
                    fishingGrounds.put(c.getClockParameter().trim(), new Pair<>(c.getClockParameterValue1().trim(), c.getClockParameterValue2().trim()));
                }
                setFishingGrounds(fishingGrounds);
                Map<String, Pair<String, String>> fishingAreas = new Hashtable<>();
                for (ClockParameter c : dynamicTranslationParameterData.getFishingAreaParameters()) {
                    fishingAreas.put(c.getClockParameter().trim(), new Pair<>(c.getClockParameterValue1().trim(), c.getClockParameterValue2().trim()));
                }
                setFishingAreas(fishingAreas);
                Map<String, Pair<String, String>> qualities = new Hashtable<>();
                for (ClockParameter c : dynamicTranslationParameterData.getQualityParameters()) {
                    qualities.put(c.getClockParameter().trim(), new Pair<>(c.getClockParameterValue1().trim(), c.getClockParameterValue2().trim()));
                }
                setQualities(qualities);
                Map<String, Pair<String, String>> fishingMethods = new Hashtable<>();
                for (ClockParameter c : dynamicTranslationParameterData.getFishingMethodParameters()) {
                    fishingMethods.put(c.getClockParameter().trim(), new Pair<>(c.getClockParameterValue1().trim(), c.getClockParameterValue2().trim()));
                }
                setFishingMethods(fishingMethods);
                Map<String, Pair<String, String>> forms = new Hashtable<>();
                for (ClockParameter c : dynamicTranslationParameterData.getFormParameters()) {
                    forms.put(c.getClockParameter().trim(), new Pair<>(c.getClockParameterValue1().trim(), c.getClockParameterValue2().trim()));
                }
                setForms(forms);
                Map<String, Pair<String, String>> processing = new Hashtable<>();
                for (ClockParameter c : dynamicTranslationParameterData.getProcessingParameters()) {
                    processing.put(c.getClockParameter().trim(), new Pair<>(c.getClockParameterValue1().trim(), c.getClockParameterValue2().trim()));
                }
                setProcessing(processing);
                Map<String, Pair<String, String>> preservation = new Hashtable<>();
                for (ClockParameter c : dynamicTranslationParameterData.getPreservationParameters()) {
                    preservation.put(c.getClockParameter().trim(), new Pair<>(c.getClockParameterValue1().trim(), c.getClockParameterValue2().trim()));
                }
                setPreservation(preservation);
                Map<String, String> remarks = new Hashtable<>();
                for (ClockParameter c : dynamicTranslationParameterData.getRemarkParameters()) {
                    // Remarks use value1 as key and value2 as text, with no pair, so getRemark
                    // must be given a value1.
                    remarks.put(c.getClockParameterValue1().trim(), c.getClockParameterValue2().trim());
                }
                setRemarks(remarks);
                Map<String, Pair<String, String>> fishingCertificates = new Hashtable<>();
                for (ClockParameter c : dynamicTranslationParameterData.getFishingCertificateParameters()) {
                    fishingCertificates.put(c.getClockParameter().trim(), new Pair<>(c.getClockParameterValue1().trim(), c.getClockParameterValue2().trim()));
                }
                setFishingCertificates(fishingCertificates);
                // Posted only after all ten tables have been set.
                EventBus.getDefault().post(dynamicTranslationParameterData);
            }

            @Override
            public void onGetDynamicTranslationParameterDataFailed(String errorMessage) {
                // A failure leaves every code table as it was and posts an empty data object.
                EventBus.getDefault().post(new DynamicTranslationParameterData());
            }
        }, getUsername(), "T", getCurrentLanguage(), localDynamicTranslationParameterData.getDateTime() == null || forceLanguageUpdate ? "" : localDynamicTranslationParameterData.getDateTime());
    }

    public int getClock1DefaultChannel() {
        return clock1DefaultChannel;
    }

    public void setClock1DefaultChannel(int clock1DefaultChannel) {
        this.clock1DefaultChannel = clock1DefaultChannel;
    }

    public int getClock2DefaultChannel() {
        return clock2DefaultChannel;
    }

    public void setClock2DefaultChannel(int clock2DefaultChannel) {
        this.clock2DefaultChannel = clock2DefaultChannel;
    }

    public int getClock3DefaultChannel() {
        return clock3DefaultChannel;
    }

    public void setClock3DefaultChannel(int clock3DefaultChannel) {
        this.clock3DefaultChannel = clock3DefaultChannel;
    }

    public boolean isShowLastPrice() {
        return showLastPrice;
    }

    public void setShowLastPrice(boolean showLastPrice) {
        this.showLastPrice = showLastPrice;
    }

    public boolean isSmallClockOwnCurrency() {
        return smallClockOwnCurrency;
    }

    public void setSmallClockOwnCurrency(boolean smallClockOwnCurrency) {
        this.smallClockOwnCurrency = smallClockOwnCurrency;
    }

    public Map<String, AuctionSettings> getAuctionSettings() {
        return auctionSettings;
    }

    public void setAuctionSettings(Map<String, AuctionSettings> auctionSettings) {
        this.auctionSettings = auctionSettings;
    }

    /**
     * An unknown auction code gets a fresh default object on each call, and changes to it are lost
     * unless it is passed to updateAuctionSettings.
     */
    public AuctionSettings getAuctionSettings(String auctionCode) {
        return auctionSettings.get(auctionCode) != null ? auctionSettings.get(auctionCode) : new AuctionSettings();
    }

    public String getAuctionName(String auctionCode) {
        return auctions.get(auctionCode) != null ? auctions.get(auctionCode).second : "?";
    }

    public Map<String, Pair<String, String>> getFishingMethods() {
        return fishingMethods;
    }

    public void setFishingMethods(Map<String, Pair<String, String>> fishingMethods) {
        this.fishingMethods = fishingMethods;
    }

    public String getFishingMethod(String fishingMethodCode) {
        return fishingMethods.get(fishingMethodCode) != null ? fishingMethods.get(fishingMethodCode).second : "?";
    }

    /**
     * Converts through EUR, and equal codes return 1 before any lookup. Example with rates USD
     * 1.10 and GBP 0.85: EUR to USD returns 1.10, and USD to EUR inverts 1.10 to about 0.909. USD
     * to GBP takes 1/1.10 times 0.85, about 0.773.
     */
    public double getConversionRate(String fromCurrency, String toCurrency) {
        if (fromCurrency.equals(toCurrency)) return 1D;
        // fromCurrency must not be null, since equals is called on it; the rate of whichever side
        // is not EUR is read first.
        double conversionRate = fromCurrency.equals("EUR") ? getRate(toCurrency) : getRate(fromCurrency);
        // Plain double division means a stored rate of 0 yields Infinity here rather than
        // throwing.
        if (toCurrency.equals("EUR")) {
            conversionRate = 1D / conversionRate;
        } else if (!fromCurrency.equals("EUR")) {
            // Cross rate for two non-EUR currencies: divide out the source rate, then multiply by
            // the target rate.
            conversionRate = 1D / conversionRate * getRate(toCurrency);
        }
        return conversionRate;
    }

    /**
     * Replaces any entry with the same code, and a null auction code makes Hashtable throw
     * NullPointerException.
     */
    public void updateAuctionSettings(AuctionSettings updatedAuctionSettings) {
        auctionSettings.put(updatedAuctionSettings.getAuctionCode(), updatedAuctionSettings);
    }

    public SocketEnvironment getCurrentSocketEnvironment() {
        return currentSocketEnvironment;
    }

    public void setCurrentSocketEnvironment(SocketEnvironment currentSocketEnvironment) {
        this.currentSocketEnvironment = currentSocketEnvironment;
    }

    public Map<String, String> getRemarks() {
        return remarks;
    }

    public void setRemarks(Map<String, String> remarks) {
        this.remarks = remarks;
    }

    public Map<String, Pair<String, String>> getFishingCertificates() {
        return fishingCertificates;
    }

    public void setFishingCertificates(Map<String, Pair<String, String>> fishingCertificates) {
        this.fishingCertificates = fishingCertificates;
    }

    /**
     * An unknown remark code gives an empty string rather than "?".
     */
    public String getRemark(String remarkCode) {
        return remarks.get(remarkCode) != null ? remarks.get(remarkCode) : "";
    }

    public String getFishingCertificate(String fishingCertificateCode) {
        return fishingCertificates.get(fishingCertificateCode) != null ? fishingCertificates.get(fishingCertificateCode).first : "?";
    }

    public String getCollectCentre(String collectCentreCode) {
        return collectCentres.get(collectCentreCode) != null ? collectCentres.get(collectCentreCode).second : "?";
    }

    public UserMode.Mode getPreferredUserMode() {
        return preferredUserMode;
    }

    public void setPreferredUserMode(UserMode.Mode preferredUserMode) {
        this.preferredUserMode = preferredUserMode;
    }

    public ArrayList<ExtranetRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(ArrayList<ExtranetRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    public boolean isShowAllTransactions() {
        return showAllTransactions;
    }

    public void setShowAllTransactions(boolean showAllTransactions) {
        this.showAllTransactions = showAllTransactions;
    }

    public boolean isShowQualityTrend() {
        return showQualityTrend;
    }

    public void setShowQualityTrend(boolean showQualityTrend) {
        this.showQualityTrend = showQualityTrend;
    }

    public ArrayList<String> getLogs() {
        return logs;
    }

    public void setLogs(ArrayList<String> logs) {
        this.logs = logs;
    }

    /**
     * Each line holds the local date and time in the pattern "yyyy-MM-dd - HH:mm:ss" with a US
     * locale, then epoch milliseconds, then the message, joined by " - ". The list grows until
     * clear() or setLogs replaces it.
     */
    public void addLog(String log) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd - HH:mm:ss", Locale.US);
        String date = dateFormat.format(new Date());
        // The date and the milliseconds come from two separate reads of the clock, so they can
        // differ slightly.
        logs.add(String.format("%s - %s - %s", date, System.currentTimeMillis(), log));
    }

    public Map<String, String> getDefaultAuctionCurrencies() {
        return defaultAuctionCurrencies;
    }

    public void setDefaultAuctionCurrencies(Map<String, String> defaultAuctionCurrencies) {
        this.defaultAuctionCurrencies = defaultAuctionCurrencies;
    }

    public String getCurrentTheme() {
        return currentTheme;
    }

    public void setCurrentTheme(String currentTheme) {
        this.currentTheme = currentTheme;
    }

    /**
     * Turning this off makes getImageUri return "" for every picture.
     */
    public void showPictures(boolean show) {
        this.showPictures = show;
    }

    public boolean shouldShowPictures() {
        return showPictures;
    }

    public void setPhotoUri(String uri) {
        this.photoUri = uri;
    }

    public void setPhotoEndpointParams(Map<String, String> params) {
        this.photoEndpointParams = params;
    }

    public void setPhotoContainer(String photoContainer) {
        this.photoContainer = photoContainer;
    }

    /**
     * Joins photoUri, photoContainer and the picture name with slashes and appends the
     * SASTokenHelper result as the query string. For example, "base", "c" and "p.jpg" give
     * "base/c/p.jpg?" followed by that result.
     */
    public String getImageUri(String picture) {
        // Returns "" when pictures are off, the photo location or container is unset, or the name
        // is null or blank. The blank check trims the name, but the untrimmed name goes into the
        // URI.
        if (!showPictures || photoUri == null || photoContainer == null || picture == null || picture.trim().length() == 0) {
            return "";
        }
        return String.format("%s/%s/%s?%s",
                photoUri,
                photoContainer,
                picture,
                SASTokenHelper.getSASToken(
                        photoEndpointParams.get("AccountName"),
                        photoEndpointParams.get("AccountKey")
                ));
    }
}
