/*
 * Keeps the terminal's process-wide state in static fields that screens and background services
 * read and write directly, together with small helpers that change that state in a fixed way.
 * Creating an instance runs the reset sequence: initDefaults, then the colour loaders, then
 * buildAppTitle. Each of these reads resources through appContext, so appContext must be set
 * before construction. The helpers guard their own groups with dedicated lock objects:
 * activityLock for the activity clock, the delay deadline and the poll countdown; logLock for the
 * two call lists; and pendingTicksLock, recentIdsLock, listsLock and orderStateLock for their
 * namesakes. saveSettings persists a small set of values to the default SharedPreferences, while
 * startTaxiHelper and stopTaxiHelper run one caller-ID helper thread chosen by connectionType.
 */
package pl.pridatro.terminal;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.data.CallBlacklist;
import app.data.CallHelperThread;
import helper.ConnectionMonitor;
import helper.RouteData;
import pl.pridatro.terminal.TariffCalculator;

/**
 * Every member is static except the constructor and initDefaults, so creating an instance is the
 * only way to run the reset sequence in initDefaults.
 */
public class TerminalSettings {
    // Global state shared by the GUI and the services.

    public static boolean initialized;
    public static long lastTimestamp;
    public static long channelIdPrimary = 281474976710763L;
    public static long channelIdSecondary = 281474976710771L;
    public static long channelIdStatus = 281474976710774L;
    public static long channelIdOrders = 281474976710775L;
    public static long channelIdMap = 281474976710805L;
    public static int terminalState;
    public static boolean serviceRunning;
    public static boolean screenOn;
    public static boolean settingsCreated;
    public static boolean registered;
    /**
     * These are the bounds of the cycle that decreaseTimeout and increaseTimeout walk in steps of
     * 5. The top grows by 20 while speedLimit is above 500, so with the defaults the values run
     * 15..60, or 15..80.
     */
    public static int minTimeout = 15;
    /**
     * saveSettings persists this value under the key held in keyFontInfo. The start value 25 lies
     * on the 5-step grid counted from minTimeout, so both ends of the cycle are hit exactly.
     */
    public static int currentTimeout = 25;
    public static int maxTimeout = 60;
    /**
     * Takes the first argument of setSnpSettings and is returned by getRegionId. It is saved under
     * the key held in keyFontSnp.
     */
    public static int regionId = 35;
    /**
     * Base of getWaitTimeA, which adds 25 for each full 500 of speedLimit.
     */
    public static int baseWaitTime = 60;
    /**
     * Together with regionFlag, this takes the second and third arguments of setSnpSettings. They
     * are saved under keySnpVersion and keySnpOrientation.
     */
    public static int regionValue;
    public static boolean regionFlag;
    public static int regionCounter;
    static String statusText = "";
    public static boolean parsingActive;
    /**
     * Physical size in pixels, filled by loadDisplayInfo. It stays 0 until that method runs, and
     * also when no WindowManager is available.
     */
    static int screenWidth;
    public static String tripDescription = "Przejazd taxi.";
    /**
     * The statusBar* colours are read from resources by initDefaults, so they change only when a
     * new instance is created.
     */
    static int statusBarNull;
    static int screenHeight;
    public static int selectedMode;
    static int statusBarBreak;
    static double lastDistance;
    public static boolean ownPositionVisible = true;
    static int statusBarParked;
    public static int versionCode;
    public static boolean linkEnabled = true;
    static int statusBarDriveFree;
    /**
     * Package versionCode, loaded by loadDisplayInfo. initDefaults puts it back to 0, so it holds
     * the real value only once loadDisplayInfo has run after construction.
     */
    public static int versionCodeValue;
    /**
     * The snp* colours are filled from resources by loadStatusColors, which the constructor calls
     * right after initDefaults.
     */
    public static int snpFree;
    static int statusBarDriveBusy;
    static String versionName = "";
    public static int snpDriveFree;
    static int statusBarPole;
    /**
     * Manufacturer, model, release and build id, joined with ", " by loadDisplayInfo.
     */
    static String deviceInfo = "";
    public static int snpDriveBusy;
    static int statusBarLeader;
    public static String deviceId = "";
    public static int snpPole;
    static int statusBarOrder;
    public static int deviceIdType;
    public static int snpBreak;
    static int statusBarLoggedIn;
    public static String appTitle = "";
    public static int snpLeader;
    static int statusBarLoggedOut;
    public static int appState;
    public static int snpRegionNumber;
    static int statusBarEndOfWork;
    public static String menuSpec = "";
    /**
     * One colour per entry of the lista_colors_modulo10 resource array. It is rebuilt by each
     * initDefaults, and entries without a value read as 0.
     */
    public static int[] listColors;
    public static boolean menuVisible;
    public static String serverMessage = "";
    public static int infoListIndex;
    public static boolean infoPending;
    public static boolean refreshNeeded = true;
    public static String lastCommand = "";
    public static boolean notificationsEnabled = true;
    public static boolean reconnectRequested;
    public static int retryLimit = 10;
    public static boolean sending;
    public static int pollLimit = 10;
    public static String serverAddress = "";
    public static boolean positionSent;
    public static String serverName = "";
    public static int connectionType;
    /**
     * -1 marks the five previous/last ids as unknown. resetIds puts all five back to -1.
     */
    public static int lastRegionId = -1;
    public static String bluetoothAddress = "";
    public static int previousRegionId = -1;
    public static boolean orderAccepted;
    public static int lastQueueId = -1;
    public static boolean orderInProgress;
    public static int lastStandId = -1;
    public static TerminalData terminalData;
    public static int lastPositionId = -1;
    /**
     * StringBuffer locks itself for one call at a time only, so a read followed by a clear still
     * needs a lock around both calls.
     */
    public static StringBuffer receiveBuffer = new StringBuffer();
    public static StringBuffer sendBuffer = new StringBuffer();
    public static StringBuffer logBuffer = new StringBuffer();
    public static StringBuffer infoBuffer = new StringBuffer();
    public static StringBuffer messageBuffer = new StringBuffer();
    public static StringBuffer orderBuffer = new StringBuffer();
    /**
     * Static initializers run in textual order, and displayModeDefault is declared further down.
     * This line therefore sees displayModeDefault still at 0 rather than its declared value.
     * initDefaults later sets displayMode again, after that value is in place.
     */
    public static int displayMode = TerminalSettings.displayModeDefault;
    public static RouteData routeData = new RouteData();
    public static RegionInfo currentRegion = new RegionInfo();
    public static boolean listByPhone = false;
    public static int pickerMinuteStep = 5;
    public static CallBlacklist timerHandler = new CallBlacklist();
    public static boolean blacklistEnabled = true;
    /**
     * saveSettings writes this buffer as text under the key in keyForegroundApps.
     */
    public static StringBuffer statusBuffer = new StringBuffer();
    public static int foregroundAppIndex = 0;
    public static boolean settingsChanged = false;
    public static String apkFileName = "taxi_terminal.apk";
    public static String updatePath = "";
    public static int updateCode = 963000;
    public static boolean driverInfoVisible = true;
    public static boolean orderInfoVisible = true;
    public static int orderInfoCounter = 0;
    public static int infoCounter = 0;
    public static int itemIndex = 0;
    public static int freeRowsIndex = 0;
    public static String extraText = "";
    public static int orderIndex = 0;
    public static int pendingTicks = 0;
    /**
     * initDefaults puts reminderInterval through orderScreenLoads back to exactly these initial
     * values. autoRealization, just after them, is not reset there.
     */
    public static int reminderInterval = 12;
    public static boolean reminderActive = false;
    public static int reminderLimit = 10;
    public static int autoOffTimeout = 120;
    public static int regularTimeout = 120;
    public static int moduloCounter = 0;
    public static int moduloOffset = 0;
    public static int moduloStep = 0;
    public static int doubleClickCounter = 0;
    public static String reminderText = "Przypomnienie o przyjęciu zlecenia.";
    public static int reminderType = 0;
    public static int orderScreenLoads = 0;
    public static boolean autoRealization = true;
    public static String orderFrom = "";
    public static String orderTo = "";
    public static String orderComment = "";
    public static String orderPhone = "";
    public static int phoneListLimit = 10;
    public static int activeListSize = 5;
    public static int fieldCounter = 1;
    public static int listLimit = 10;
    public static int pageLimit = 10;
    public static int pageSize = 5;
    public static int rowCount = 3;
    public static int columnCount = 2;
    public static int maxListItems = 15;
    public static int activeItem = 1;
    public static int historyIndex = 1;
    public static int shortListMin = 3;
    public static int shortListSize = 5;
    public static int idLength = 7;
    public static List<String> infoMessages = new ArrayList<>();
    public static final Object dataLock = new Object();
    public static final Object fileLock = new Object();
    public static final Object soundLock = new Object();
    public static final Object gpsLock = new Object();
    public static String menuName = "menu1";
    public static MenuBuilder menuBuilder = new MenuBuilder();
    /**
     * Must be set before the constructor or any helper that reads resources, preferences or
     * package data. Every such method here uses it without a null check.
     */
    public static Context appContext = null;
    public static int menuPosition = 0;
    public static int menuOffset = 0;
    /**
     * Preference key names. Of these, saveSettings writes only keyFontInfo, keyFontSnp,
     * keySnpVersion, keySnpOrientation and keyForegroundApps.
     */
    public static String keyActi = "acti";
    public static String keyLicenseNumber = "nr_licencji";
    public static String keyTaxiNumber = "nr_taxi";
    public static String keyBackupTerminal = "terminal_zapasowy";
    public static String keyMelody = "melodia";
    public static String keyVibration = "wibracja";
    public static String keyMelodyExchange = "melodia_gielda";
    public static String keyVibrationExchange = "wibracja_gielda";
    public static String keyMelodyPosition = "melodia_pozycja";
    public static String keyMelodyFirst = "melodia_pierwszy";
    public static String keyMelodyZone = "melodia_strefa";
    public static String keyMelodyNoGps = "melodia_brak_gps";
    public static String keyMelodyNoLink = "melodia_brak_link";
    public static String keyMelodyNoRedirect = "melodia_dm_brak_przekierowania";
    public static String keyConnectionId = "id_polaczenia";
    public static String keyManualIp = "manual_ip";
    public static String keyRegionCount = "rejon_ilosc";
    public static String keyRegionPrefix = "rejon_";
    public static String keyRegionPoints = "rejony_punkty";
    public static String keyMapStands = "mapa_postoje";
    public static String keyMapSchemes = "mapa_schematy";
    public static String keyFontInfo = "czcionka_info";
    public static String keyFontSnp = "czcionka_snp";
    public static String keySnpVersion = "wersja_snp";
    public static String keySnpOrientation = "orientacja_snp";
    public static String keyMenuId = "id_menu";
    public static String keyNumpadLand = "numpad_land_2w";
    public static String keyPaylevenOn = "payleven_on";
    public static String keyPaylevenTransactionDesc = "payleven_opis_transakcji";
    public static String keyPaymentTerminal = "terminal platniczy";
    public static String keyPaymentTerminalProtectApp = "terminal platniczy chron app";
    public static String keyPaymentTerminalProtectInfo = "terminal platniczy chron app info";
    public static String keySnpColorDriveFree = "snp_kolor_dojazd_wolny";
    public static String keySnpColorDriveBusy = "snp_kolor_dojazd_zajety";
    public static String keySnpColorPole = "snp_kolor_slupek";
    public static String keySnpColorBreak = "snp_kolor_przerwa";
    public static String keySnpColorRegion = "snp_kolor_nr_rejonu";
    public static String keyGmapMode = "gmap_mode";
    public static String keyGmapRestore = "gmap_restore";
    public static String keyGmapRestoreInfo = "gmap_restore_info";
    public static String keyStandInfoAutoClose = "info_na_postoj_auto_close";
    public static String keyExchangeAutoClose = "info_gielda_auto_close";
    public static String keyForegroundApps = "fgapps";
    public static String keyAndroidGoNotifications = "android_go_notifications";
    public static String keyLongClickOrderNo = "longclick_zlecenie_nie";
    public static String keyAdminData = "dane_admin";
    public static String keyMapData = "dane_mapa";
    public static String keyCallHelper = "call_helper";
    public static String keyCallHelperBtDevice = "call_helper_bt_device";
    public static String keyDispatcherId = "dyspozytor_id";
    public static String keyNewTaxiMapFeature = "nowa_funkcja_mapa_taxi";
    public static String keyMapDrawAccuracy = "mapa_draw_accuracy";
    public static String keyMapFillRegions = "mapa_fill_regions";
    public static int code1 = 1;
    public static int code3 = 3;
    public static int code4 = 4;
    public static int code5 = 5;
    public static int code6 = 6;
    public static int code9 = 9;
    public static int code10 = 10;
    public static int code12 = 12;
    public static int code20 = 20;
    public static int code22 = 22;
    public static int code30 = 30;
    public static int code32 = 32;
    public static int code35 = 35;
    public static int code36 = 36;
    public static int code39 = 39;
    public static int code40 = 40;
    public static int code41 = 41;
    public static int code42 = 42;
    public static int code43 = 43;
    public static int code44 = 44;
    public static int code45 = 45;
    public static int code50 = 50;
    public static int code52 = 52;
    public static int code55 = 55;
    public static int code60 = 60;
    public static int code70 = 70;
    public static int code80 = 80;
    public static int code81 = 81;
    public static int code90 = 90;
    public static int code92 = 92;
    public static int code100 = 100;
    public static int code110 = 110;
    public static int code120 = 120;
    public static int displayModeDefault = 0;
    public static int displayModeCompact = 2;
    public static int displayModeFull = 4;
    public static int stateIdle = 0;
    public static int stateStarting = 1;
    public static int stateActive = 2;
    public static int stateFinished = 3;
    public static final Object positionLock = new Object();
    /**
     * initDefaults zeroes these position fields and fixCount, clears the fix strings, and sets
     * lastFixStatus back to -1.
     */
    public static double posLatitude = 0.0;
    public static double posLongitude = 0.0;
    public static double posAccuracy = 0.0;
    public static float posSpeedF = 0.0f;
    public static float posBearing = 0.0f;
    public static float posAltitude = 0.0f;
    public static int fixCount = 0;
    public static long fixTimeMs = 0L;
    public static boolean gpsEnabled = false;
    public static boolean networkEnabled = false;
    public static boolean mockLocation = false;
    public static boolean gpsLost = false;
    public static String lastFix = "";
    public static String lastFixSource = "";
    public static long lastFixUpdate = 0L;
    public static int lastFixStatus = -1;
    public static final Object eventLock = new Object();
    /**
     * Bit set tested by the hasFlag* helpers, none of which take eventLock when reading it.
     * isTripActive also needs the whole value positive, so a value with bit 31 set counts as no
     * trip.
     */
    public static int eventFlags = 0;
    public static int driverStatus = 0;
    public static int statusCounter = 0;
    public static int zoneCounter = 0;
    public static int queueCounter = 0;
    public static int breakCounter = 0;
    public static long statusTime = 0L;
    /**
     * Counts polls for shouldReportStands and stays in 0..3. resetEventCounter and initDefaults
     * set it back to 0.
     */
    public static int eventCounter = 0;
    public static int eventIndex = 0;
    public static boolean hasEvents = false;
    public static boolean eventsHandled = false;
    public static int parseCounter = 0;
    static String htmlPrefix = "<HTML>";
    /**
     * speedLevel is initialised from bitNone further down. Because bitNone is declared first, that
     * initializer sees the value set here, unlike displayMode.
     */
    public static int bitNone = 0;
    public static int bitOne = 1;
    public static int bitTwo = 2;
    public static int bitFour = 4;
    public static int bitSixteen = 16;
    public static int bitThirtyTwo = 32;
    public static int activeLevel = 0;
    public static final Object pendingTextLock = new Object();
    public static StringBuffer pendingText = new StringBuffer();
    public static ArrayList<MessageItem> messageItems = new ArrayList<>();
    public static IdList idList = new IdList();
    public static final Object orderRequestsLock = new Object();
    public static ArrayList<OrderRequest> orderRequests = new ArrayList<>();
    public static final Object regionsLock = new Object();
    public static ArrayList<RegionInfo> regions = new ArrayList<>();
    public static final Object standsLock = new Object();
    public static ArrayList<StandInfo> stands = new ArrayList<>();
    public static int priorityNone = 0;
    public static int priorityLow = 1;
    public static int priorityNormal = 2;
    public static int priorityHigh = 5;
    public static boolean priorityChanged = false;
    public static boolean mapReady = false;
    public static int speedLimit = 0;
    public static boolean soundOn = true;
    public static boolean muted = false;
    public static TerminalPrefs prefs = new TerminalPrefs();
    public static int balanceTimeout = 0;
    public static int loginAttempts = 3;
    public static int reportIndex = 0;
    /**
     * resetLists takes this lock while it swaps in new list objects and clears listsReady.
     */
    public static final Object listsLock = new Object();
    public static boolean listsReady = false;
    public static StringBuffer listText = new StringBuffer();
    /**
     * These three lists stay null until the first resetLists, which gives each a new empty list.
     */
    public static ArrayList<String> regionNames = null;
    public static ArrayList<String> standNames = null;
    public static ArrayList<String> driverNames = null;
    public static StringBuffer headerText = new StringBuffer();
    public static StringBuffer footerText = new StringBuffer();
    /**
     * The constructor replaces this placeholder with the result of buildAppTitle.
     */
    public static String companyVersion = "Nazwa firmy/wersja";
    public static boolean started = false;
    public static boolean updateChecked = false;
    /**
     * In the helpers below this lock covers pendingCount, lastActivityMs, idleCount, idleFlag and
     * each write of delayUntil.
     */
    public static final Object activityLock = new Object();
    /**
     * Countdown that setEventCountDouble arms to twice its argument and consumeEventCount runs
     * down. 0 means disarmed.
     */
    public static int pendingCount = 0;
    /**
     * elapsedRealtime in ms at the last markActivity(true). isIdleExpired measures from here.
     */
    public static long lastActivityMs = 0L;
    /**
     * Number of markActivity(false) calls since the last markActivity(true). getEventCount returns
     * it.
     */
    public static int idleCount = 0;
    /**
     * Set by markActivity(true) and cleared when isIdleExpired reports. The flag makes each idle
     * period report only once.
     */
    public static boolean idleFlag = false;
    public static boolean showHints = true;
    /**
     * Read by getMinTime and written by setMinTime, without any lock.
     */
    public static int speedLevel = TerminalSettings.bitNone;
    public static boolean speedLevelLocked = false;
    public static final Object pendingTicksLock = new Object();
    /**
     * Deadline on the elapsedRealtime clock, which keeps counting in deep sleep and ignores
     * changes to wall-clock time. It starts at class-load time, so waitForClockDelay returns at
     * once until setDelaySeconds moves it ahead.
     */
    public static long delayUntil = SystemClock.elapsedRealtime();
    /**
     * true only while waitForClockDelay is in its sleep loop.
     */
    public static boolean waiting = false;
    /**
     * Covers timedLabels and clockEntries in addLog, takeLogText, addMessage, getMessages,
     * firstClock and stopTaxiHelper.
     */
    public static final Object logLock = new Object();
    /**
     * Call entries with the newest first and at most 10 kept. addMessage writes them and
     * getMessages copies them.
     */
    public static List<ClockEntry> clockEntries = new ArrayList<>();
    /**
     * Each helper reference is null while that helper is not running. startTaxiHelper creates one,
     * and stopTaxiHelper or resetConnection stops it and sets it back to null.
     */
    private static ConnectionMonitor connectionMonitor = null;
    private static CallHelperThread callHelper = null;
    /**
     * Call log lines stamped when created. takeLogText returns only those younger than
     * labelTimeoutSec, then empties the list.
     */
    public static List<TimedLabel> timedLabels = new ArrayList<>();
    /**
     * Age limit in seconds for lines returned by takeLogText. The default 10 means lines older
     * than 10 000 ms are dropped.
     */
    public static int labelTimeoutSec = 10;
    public static TariffCalculator tariffCalculator = new TariffCalculator();
    public static final Object recentIdsLock = new Object();
    /**
     * The 10 ids added most recently, oldest at index 0, with duplicates kept as separate entries.
     */
    public static ArrayList<Integer> recentIds = new ArrayList<>();
    public static final Object counterLock = new Object();
    public static int positionIndex = 0;
    public static String graphicsName = "";
    public static boolean orderPending = false;
    public static final Object orderStateLock = new Object();
    /**
     * Order slot keyed by state and token. setParams opens a new slot, and applyParams replaces it
     * only with an object carrying the same key.
     */
    public static PendingOrderState pendingOrder = new PendingOrderState();
    static StatusCache statusCache = new StatusCache();
    static boolean restartRequested = false;

    // Login reply and session (ServerConnection.applySettingsFromResponse).
    public static String sessionId = "";
    public static int sessionSalt = 0;
    public static String infoText = "";
    public static int currentState = 0;
    public static boolean hasRoutes = false;
    public static int lastLoadA = 0;
    public static int lastLoadB = 0;
    public static int loadInt1 = 0;
    public static int loadInt2 = 0;
    public static String loadText1 = "";
    public static String loadText2 = "";
    // Field 88 of the login reply: the SMS templates the order screen offers (CDialogHistoria).
    public static ArrayList<String> routeCodes = new ArrayList<>();
    public static String updateUrl = "";
    public static int arrivalThreshold = 0;
    public static int arrivalChecks = 0;
    public static int arrivalRadiusKm = 0;
    public static String arrivalDisplayText = "";
    // Poll waits in s (fields 130/131), clamped to 15..120 by the login reply.
    public static int busyWait = 120;
    public static int idleWait = 120;
    public static int waitOffset = 5;
    public static boolean hasAutoQueue = false;
    public static boolean alarmActive = false;
    public static boolean alertShown = false;
    public static boolean stateFlagN = false;
    public static boolean sendPayload = false;
    public static int stateCounter = 0;
    public static int blacklistMode = 0;
    public static int pendingId = 0;
    public static int dispatchCount = 0;
    public static int messageOrderId = 0;
    public static int lastRequestId = 0;
    public static long lastRequestTime = 0L;

    // Status counters of fields 65, 66, 96 and 97; written under eventLock with eventFlags.
    public static int statusR = 0;
    public static int statusS = 0;
    public static int statusT = 0;
    public static int statusU = 0;

    // Locks of the three request paths and of the shared lists below.
    public static final Object requestLock = new Object();
    public static final Object commandLock = new Object();
    public static final Object statusPollLock = new Object();
    public static final Object gieldaLock = new Object();
    public static final Object messagesLock = new Object();
    public static final Object queueLock = new Object();
    public static final Object targetLock = new Object();
    public static final Object selectionLock = new Object();

    // Prompt types sent and received as field 80 (setMinTime, getMinTime).
    public static int idleState = 0;
    public static int messageType = 1;
    public static int orderType = 2;
    public static int gieldaType = 3;
    public static int dispatcherType = 4;
    // Answers to a prompt, passed to ServerConnection.sendCommand as its flag.
    public static int replyOk = 0;
    public static int replyYes = 1;
    public static int replyNo = 2;
    public static int replyBusy = 3;

    // Exchange (giełda).
    public static ArrayList<RouteInfo> gieldaItems = new ArrayList<>();
    public static StringBuffer gieldaText = new StringBuffer();
    public static SelectedIds gieldaStats = new SelectedIds();
    public static int gieldaHidden = 0;
    public static int gieldaMaxId = 0;
    // true while exchange orders are shown: the menu then offers "Giełda: nie pokazuj", and joining a stand sets it again
    public static boolean exchangeHidden = true;
    public static boolean exchangeInfoPending = true;
    public static int countdownSeconds = 10;

    // Mobile dispatcher.
    public static boolean dispatcherActive = false;
    public static boolean dispatcherAllowed = false;
    public static ArrayList<DateSplitter> dateSplitters = new ArrayList<>();
    public static OrderRequest settingsReader = new OrderRequest();
    public static boolean dialogOpen = false;
    public static int dymoKind = -1;
    public static int dymoDd = -1;
    public static int dymoTs = -1;
    public static String dymoName = "";
    public static String dymoValue = "";
    public static boolean flagI = false;
    public static int stateIndex = 0;
    public static boolean tripFlagW = false;
    public static boolean tripActive = false;
    // Selection of SelectedIds.parseIdList.
    public static int selectedCount = 0;
    public static int selectedMax = 0;
    public static int selectionState = 0;

    // Current order target (CDialogHistoria) and the order shown by the fast menus.
    public static int targetId = 0;
    public static String targetAddress = "";
    public static StringBuffer selectedLat = new StringBuffer();
    public static StringBuffer selectedLon = new StringBuffer();
    public static int rbgNone = 0;

    // Server feature level (settings XML, attribute P1) and the levels that switch features on.
    public static long delayUntilMillis = 0L;
    public static long pinnedTimeoutA = 1L;
    public static long pinnedTimeoutC = 1L;
    public static long pinnedTimeoutD = 1L;
    public static long pinnedTimeoutE = 1L;
    public static long phoneDataThreshold = 1L;
    public static long ordersListThreshold = 1L;
    public static int standingLimit = 1;
    public static int standingMax = 1;
    public static int orderLimit = 1;
    public static int standingA = 0;
    public static int standingB = 0;
    // Field 114 (stand board reply and poll), shown by CDialogSNP as "ZTDR: n".
    public static int standingSlot = 0;

    // Work state shown on the menus and the status strip.
    public static int currentStatus = 0;
    public static int statusStand = 1;
    public static int statusStandA = 2;
    public static int statusStandB = 3;
    public static int currentStopId = 0;
    public static int currentZoneId = 0;
    public static int lastParkedZone = 0;
    public static boolean preferSameZone = false;
    public static boolean defaultPreference = false;
    public static boolean autoEnabled = false;
    public static int parkingStage = 0;
    public static int parkingMode = 0;
    public static int modeA = 1;
    public static int modeB = 2;
    public static int statusA = 0;
    public static int statusB = 0;
    public static int statusC = 0;
    public static int menuFlags = 0;
    public static int lapkaCount = 0;
    public static String extraButton1Text = "";
    public static String extraText1 = "";
    public static String extraText2Prompt = "";
    public static String extraText2Format = "";
    public static boolean showStandAsFree = false;
    public static boolean busyAllowed = false;
    public static int busyButtonMode = 0;
    public static boolean settingsPending = false;
    public static boolean adminMode = false;
    public static boolean screenLocked = false;
    public static int themeIndex = 0;
    public static int pCount = 0;
    public static int pMarked = 0;
    public static int pSub = 0;
    public static int rCount = 0;
    public static int rSub = 0;
    public static int sysValue = 0;
    public static int gpsValue = 0;
    public static int lastId2 = -1;
    public static int lastId3 = -1;
    public static int lastId4 = 0;
    public static int lastId5 = 0;
    public static int stockCount = 0;
    public static int stockLevel = 0;
    public static int stockAlertLevel = 0;
    public static boolean phoneLookupEnabled = true;

    // GPS line (AreaRepository) and the fix details (MainActivity).
    public static String gpsStatusText = "";
    public static String gpsDetailText = "";
    public static int gpsStatusColor = 0xFFFFFFFF;
    public static long gpsStatusTime = 0L;
    // Fixes less accurate than gpsAccuracyLimit * 6 m are rejected.
    public static int gpsAccuracyLimit = 10;
    public static boolean gpsHasAccuracy = false;
    public static boolean gpsHasAltitude = false;
    public static boolean gpsHasBearing = false;
    public static boolean gpsHasSpeed = false;
    public static boolean mockLocationAllowed = false;

    // Screen and device.
    public static int orientationMode = 0;
    public static int screenRotation = 0;
    public static int screenMaxPixels = 0;
    public static float density = 1.0f;
    public static int startupJitter = 0;
    public static boolean hideStatusBar = false;
    public static boolean debugToasts = false;
    // true while the permission info is still to be shown before the system asks (MainActivity.checkPermissions)
    public static boolean permissionInfoShown = true;
    public static String licenseSuffix = "";
    public static String taxiTag = "";
    public static int minTimeFlag = 0;
    public static int regionSize = 0;
    public static boolean mapActive = false;
    public static boolean snpActive = false;
    public static boolean screenActive = false;
    public static boolean gpsInfoActive = false;
    public static boolean warningSent = false;
    // User agent that osmdroid sends with its tile requests.
    public static String mapConfigValue = "pl.pridatro.terminal";
    // State of the screen in front (setScreenState) and the values screens pass to it.
    public static int screenState = 0;
    public static int resumeSetting = 1;
    public static int screenOpened = 2;
    public static int activeScreenId = 3;
    public static int stateDialogResumed = 4;
    public static int screenClosed = 0;
    public static int closedScreenId = 0;
    public static int stateDialogClosed = 0;

    // Preferences loaded by MainActivity.loadPreferences (keys below).
    public static boolean alertVibrate = false;
    public static String alertUri = "";
    public static boolean messageVibrate = false;
    public static String messageUri = "";
    public static StringBuffer soundUri101 = new StringBuffer();
    public static StringBuffer soundUri102 = new StringBuffer();
    public static StringBuffer soundUri103 = new StringBuffer();
    public static StringBuffer soundUri104 = new StringBuffer();
    public static StringBuffer soundUri105 = new StringBuffer();
    public static StringBuffer soundUri106 = new StringBuffer();
    public static boolean extraSoundOption = false;
    public static boolean preferenceFlag = false;
    public static boolean secondaryOption = false;
    public static boolean paylevenEnabled = false;
    public static String paylevenKey = "";
    public static int paymentType = 0;
    public static boolean paymentProtect = false;
    public static boolean paymentProtectLegacy = true;
    public static int navApp = 1;
    public static boolean navRestore = false;
    public static boolean navRestoreLegacy = true;
    public static boolean overlayNotRequired = false;
    public static boolean alternateNumpadLayout = false;
    public static boolean longPressReject = false;
    public static boolean backupTerminal = false;
    public static boolean queueArrivalNumpad = false;
    public static int stopDelay = 10;
    public static int zoneLimit = 0;
    public static int zoneDelay = 0;
    public static int zoneInterval = 0;
    public static int zoneTimeout = 0;
    public static int zoneTimeoutCurrent = 0;
    public static int zoneRetry = 0;
    public static int routeLimit = 0;
    public static int routeInterval = 0;
    public static String prefAppTitle = "id_sesji";
    public static String prefExtraSoundOption = "dzwiek_dodatkowy";
    public static String prefPreferenceFlag = "opcja_pierwsza";
    public static String prefSecondaryOption = "opcja_druga";
    public static String prefPaylevenKey = "payleven_klucz";
    public static String prefSelectedRip = "wybrany_adres_ip";
    public static String prefZoneLimit = "strefa_limit";
    public static String prefZoneDelay = "strefa_opoznienie";
    public static String prefZoneInterval = "strefa_interwal";
    public static String prefZoneTimeout = "strefa_czas";
    public static String prefZoneRetry = "strefa_powtorzenia";
    public static String prefRouteLimit = "trasa_limit";
    public static String prefRouteInterval = "trasa_interwal";

    // Delays (s) that screens pass to setDelaySeconds when they come to the front.
    public static long defaultDelaySeconds = 0L;
    public static long activeWindowDelay = 0L;
    public static long delayBlacklist = 0L;
    public static long delaySeconds = 0L;
    public static long delayValue = 0L;
    public static long dialogDelaySeconds = 0L;
    public static long dispatcherDelaySeconds = 0L;
    public static long fastMenuDelay = 0L;
    public static long gpsDelay = 0L;
    public static long infoDelay = 0L;
    public static long informationDelay = 0L;
    public static long listDelaySeconds = 0L;
    public static long mapFlag = 0L;
    public static long pendingDelay = 0L;
    public static long resumeEvent = 0L;
    public static long resumeKey = 0L;
    public static long snpDelaySeconds = 0L;
    public static long suspensionListDelay = 0L;
    public static long wiadomoscDelay = 0L;
    // Prompt types that screens pass to setMinTime when they come to the front (idleState).
    public static int defaultMinTime = 0;
    public static int dialogMinTime = 0;
    public static int fastMenuMinTime = 0;
    public static int informationMinTime = 0;
    public static int listMinTime = 0;
    public static int minTime = 0;
    public static int minTimeDefault = 0;
    public static int minTimeValue = 0;
    public static int snpMinTime = 0;
    public static int color = 0;
    // Counts for setEventCountDouble: the running poll is dropped after about that many seconds.
    public static int defaultEventCount = 1;
    public static int clearEvent = 0;
    public static int eventCount = 1;
    public static int eventCountIdle = 1;
    public static int eventFlag = 1;
    public static int logoutState = 1;
    public static int onlineState = 1;
    public static int refreshEvent = 1;
    public static int replyEvent = 1;
    public static int resetEventCode = 1;
    public static int snpEventCount = 1;
    public static int suspensionListEvent = 1;
    public static int eventExchangeHidden = 1;
    public static int settingsEventId = 1;

    // Request codes of startActivityForResult, one value each.
    public static int requestCodeNumpad = 101;
    public static int settingsRequestCode = 102;
    public static int requestCodePayleven = 103;
    public static int requestCodeIgnored = 104;
    public static int requestCodeSkipped = 105;
    public static int acceptRequestCode = 106;
    public static int accountRequest = 107;
    public static int addSuspensionRequestCode = 108;
    public static int alarmInfoRequestCode = 109;
    public static int alarmRequestCode = 110;
    public static int dispatchRequestCode = 111;
    public static int fastMenuRequest = 112;
    public static int gieldaRequest = 113;
    public static int index = 114;
    public static int infoRequestCode = 115;
    public static int informationRequest = 116;
    public static int numpadRequest = 117;
    public static int numpadRequestCode = 118;
    public static int opisSpeechRequest = 119;
    public static int orderRequestCode = 120;
    public static int pasazerSpeechRequest = 121;
    public static int paymentRequestCode = 122;
    public static int rbgRequest = 123;
    public static int requestCodeAddNumber = 124;
    public static int requestCodeInfo = 125;
    public static int requestCodeInformation = 126;
    public static int requestCodeOrder = 127;
    public static int requestCodeSpeech = 128;
    public static int requestExchangeHistory = 129;
    public static int requestFastMenu = 130;
    public static int requestFastMessage = 131;
    public static int requestMessage = 132;
    public static int requestMessageSpinner = 133;
    public static int requestMobilePayment = 134;
    public static int requestNumpad = 135;
    public static int requestOrderHistory = 136;
    public static int requestPmSpinner = 137;
    public static int requestRbgSpinner = 138;
    public static int requestSmsSpinner = 139;
    public static int requestStand = 140;
    public static int requestYesNo = 141;
    public static int rowFour = 142;
    public static int sendRequestCode = 143;
    public static int smsRequestCode = 1;
    public static int speechRequestCode = 145;
    public static int sumUpRequestCode = 146;
    public static int taxiRequestCode = 147;

    /**
     * The order matters. The flags are raised first. initDefaults then resets session state and
     * loads the list and status-bar colours. loadStatusColors fills the snp colours and
     * RecordStore.loadColors runs. Last, buildAppTitle replaces the placeholder companyVersion.
     * Each resource step needs appContext already set.
     */
    public TerminalSettings() {

       CToolsCpp c = new CToolsCpp();
       statusText = "Example Taxi";

       // Hands two groups of four values, in slots 0 and 1, to the CToolsCpp helper, passed as
       // written.
       c.setrip(0, 0B1011111, 0B11100111, 0B11011010, 0B11101101);
       c.setrip(1, 0B11000010, 0B10101011, 0B101, 0B110111);

       // initDefaults does not touch these two flags, so they stay true once it returns.
       settingsCreated = true;
       initialized = true;

       // initDefaults is an instance method, so it can only be reached through this constructor.
       initDefaults();

       loadStatusColors();
       RecordStore.loadColors();
       companyVersion = buildAppTitle();
    }

	/**
	 * Blocks the calling thread in one-second sleeps until delayUntil is reached, with a limit of
	 * 10 sleeps. The wait is therefore capped near 10 s, whatever setDelaySeconds asked for. For
	 * example, setDelaySeconds(3) returns after three or four sleeps. setDelaySeconds(30) returns
	 * after ten sleeps with the deadline still ahead. On the main thread this would freeze the
	 * screen for that long.
	 */
	public static void waitForClockDelay() {
        int count = 0;
        while (delayUntil > SystemClock.elapsedRealtime()) {
            waiting = true;
            try {
                // An interrupt only ends the current sleep early. The loop goes on, and that early
                // wake still counts toward the limit of 10.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Ignore.
            }
            count++;
            if (count >= 10) {
                break; // Awaryjne wyjście, aby uniknąć oczekiwania bezterminowego.
            }
        }
        // Cleared on both exits, whether the deadline was reached or the limit was hit.
        waiting = false;
    }

	/**
	 * Sets an absolute deadline delaySeconds*1000 ms after now. A value of 0 makes the deadline
	 * now, so the next waitForClockDelay returns at once. A later call replaces the earlier
	 * deadline rather than adding to it.
	 */
	public static void setDelaySeconds(long delaySeconds) {
		synchronized(activityLock) {
			delayUntil = SystemClock.elapsedRealtime() + delaySeconds * 1000;
		}
	}

	/**
	 * Returns idleCount, the number of markActivity(false) calls since the last
	 * markActivity(true), read without activityLock.
	 */
	public static int getEventCount() {
        return idleCount;
    }

    /**
     * Arms the countdown at twice count. For example, count 3 gives pendingCount 6, so the sixth
     * consumeEventCount after this returns true. A count of 0 disarms it, the same as
     * clearEventCount.
     */
    public static void setEventCountDouble(int count) {
        synchronized (activityLock) {
            pendingCount = count * 2;
        }
    }

    /**
     * Replaces the tick count under pendingTicksLock. decrementPendingTicks runs it down to 0, and
     * getPendingCount reads it.
     */
    static void setPendingTicks(int ticks) {
        synchronized (pendingTicksLock) {
            pendingTicks = ticks;
        }
    }

    /**
     * Reads from the default SharedPreferences of appContext and returns the given default when
     * the key is missing. The Boolean default is unboxed, so passing null throws.
     */
    public static Boolean getPrefBoolean(String strRRR, Boolean intDefaultR) {
        return PreferenceManager.getDefaultSharedPreferences( appContext ).getBoolean(strRRR, intDefaultR);
    }

    /**
     * commit writes synchronously and this method ignores its boolean result. The call blocks
     * until the file is written, and a null value throws when unboxed.
     */
    public static void setPrefBoolean(String strRRR, Boolean intDefaultR) {
                  SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences( appContext ).edit();
                  edit.putBoolean(strRRR, intDefaultR);
                  edit.commit();

    }

    /**
     * Starts the caller-ID helper that connectionType selects: 1 starts a ConnectionMonitor on
     * appContext, 2 starts a CallHelperThread for bluetoothAddress, and other values start
     * nothing. The null checks mean repeated calls start nothing new while a helper runs.
     * stopTaxiHelper must see the same connectionType to stop it.
     */
    public static void startTaxiHelper() {
        if (connectionType == 1) {
            // Uruchamianie monitora połączenia.
            if (connectionMonitor == null) {
                connectionMonitor = new ConnectionMonitor(appContext);
                connectionMonitor.start();
            }
        }
        else if (connectionType == 2) {
            // -bluetooth: Uruchamianie wątku bluetooth i Log przychodzących połączeń.
            if (callHelper == null) {
                // The call log is emptied before the Bluetooth thread starts, so takeLogText does
                // not return lines from an earlier session.
                timedLabels.clear();
                callHelper = new CallHelperThread(appContext, bluetoothAddress);
                callHelper.start();
            }
        }
    }

   /**
    * Fills the version, device and screen fields from appContext. A missing package leaves
    * versionCodeValue and versionName as they were. deviceInfo and density are set before the
    * WindowManager check, so a null manager skips only the screen size.
    */
   public static void loadDisplayInfo() {
       try {
           PackageManager pm = appContext.getPackageManager();
           PackageInfo pi = pm.getPackageInfo(appContext.getPackageName(), 0);
           versionCodeValue = pi.versionCode;
           versionName = pi.versionName;
       } catch (PackageManager.NameNotFoundException e) { /* ignore */ }

       String manufacturer = TerminalUtils.capitalize(Build.MANUFACTURER);
       String model = Build.MODEL;
       String systemVersion = Build.VERSION.RELEASE;
       String systemBuild = Build.ID;

        deviceInfo = manufacturer+", "+model+", "+systemVersion +", "+systemBuild;
        density = appContext.getResources().getDisplayMetrics().density;
        WindowManager wm = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        if (wm==null) return;
        Display display = wm.getDefaultDisplay();

        // From API 17, getRealMetrics gives the full panel size, including areas used by system
        // bars. Older versions try the hidden getRawWidth and getRawHeight through reflection. Any
        // failure there falls back to the app-area size from getWidth and getHeight.
        if (Build.VERSION.SDK_INT>=17) {
        	DisplayMetrics dm = new DisplayMetrics() ;
        	display.getRealMetrics(dm);
        	screenWidth  = dm.widthPixels;
        	screenHeight = dm.heightPixels;
        }
        else {
			try {
				Method rawWidthMethod = Display.class.getMethod("getRawWidth");
				screenWidth  = (Integer) rawWidthMethod.invoke(display);
				Method rawHeightMethod = Display.class.getMethod("getRawHeight");
				screenHeight = (Integer) rawHeightMethod.invoke(display);
			}
			catch (Exception e) {
				  screenWidth  = display.getWidth();
				  screenHeight = display.getHeight();
			}
        }
   }

    /**
     * Copies the seven snp colours from resources. Calling it again overwrites any value set
     * elsewhere with the resource value.
     */
    public static void loadStatusColors() {
        snpFree = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_snp_wolny);
        snpDriveFree = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_snp_dojazd_wolny);
        snpDriveBusy = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_snp_dojazd_zajety);
        snpPole = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_snp_slupek);
        snpBreak = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_snp_przerwa);
        snpLeader = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_snp_lider);
        snpRegionNumber = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_snp_nr_rejonu);
    }

    /**
     * Rearms shouldReportStands for three more true results. Neither method takes a lock, so both
     * must run on the same thread to count reliably.
     */
    static void resetEventCounter() {
        eventCounter = 0;
    }

    /**
     * True for the first three polls after resetEventCounter, so the stand report (fields 82,
     * 73, 74, 114) goes out three times after each change.
     */
    static boolean shouldReportStands() {
        if (eventCounter < 3) {
            eventCounter++;
            return true;
        }
        return false;
    }

    /**
     * Stops only the helper that the current connectionType names. The monitor gets stop and the
     * Bluetooth thread gets logoff, then the reference is set back to null so startTaxiHelper can
     * create a fresh one. For type 2 the call log is emptied under logLock even when no thread was
     * running.
     */
    public static void stopTaxiHelper() {
        if (connectionType == 1) {
            // Zatrzymywanie monitora połączenia.
            if (connectionMonitor != null) {
                connectionMonitor.stop();
                connectionMonitor = null;
            }
        }
        else if (connectionType == 2) {
            // -bluetooth: Zatrzymywanie wątku bluetooth.
            if (callHelper != null) {
                callHelper.logoff();
                callHelper = null;
            }
            synchronized(logLock) {
                timedLabels.clear(); // W bluetooth tworzymy nowy Log rozmów połączeń przychodzących.
            }
        }
    }

    /**
     * Stops both caller-ID helpers, whatever connectionType says now, so a changed setting or a
     * new login starts the helper afresh through startTaxiHelper.
     */
    public static void resetConnection() {
        // Uses the same shutdown calls as stopTaxiHelper but leaves the call log as it is.
        if (connectionMonitor != null) {
            connectionMonitor.stop();
            connectionMonitor = null;
        }
        if (callHelper != null) {
            callHelper.logoff();
            callHelper = null;
        }
    }

    /**
     * Stores the three arguments in regionId, regionValue and regionFlag, in that order, and
     * persists them at once. saveSettings also rewrites currentTimeout and statusBuffer.
     */
    public static void setSnpSettings(int fontSize, int version, boolean orientation) {
        regionId = fontSize;
        regionValue = version;
        regionFlag = orientation;
        saveSettings();
    }

	/**
	 * true records the time, sets idleCount to 0 and rearms isIdleExpired. false only counts one
	 * more idle call. For example, a true call followed by two false calls leaves idleCount at 2.
	 * 241 s after the true call, isIdleExpired returns true once.
	 */
	public static void markActivity(boolean checkAlarm) {
		synchronized (activityLock) {
			if (checkAlarm) {
                lastActivityMs = SystemClock.elapsedRealtime();
                idleCount = 0;
                idleFlag = true;
			} else {
                idleCount++;
			}
		}
	}

	/**
	 * Disarms the countdown, so consumeEventCount returns false until setEventCountDouble arms it
	 * again.
	 */
	public static void clearEventCount() {
		synchronized (activityLock) {
            pendingCount = 0;
        }
    }

    /**
     * Records which screen is in front; a screen passes its own id on resume and 0 when it
     * closes.
     */
    public static void setScreenState(int state) {
        screenState = state;
    }

    /**
     * Steps down by 5 and wraps to the top of the range once below minTimeout. With the defaults:
     * 25, 20, 15, then 10 is below 15 and becomes 60, or 80 while speedLimit is above 500. The new
     * value is saved before it is returned.
     */
    public static int decreaseTimeout() {
        currentTimeout = currentTimeout - 5;
        if (currentTimeout < minTimeout) {
            currentTimeout = maxTimeout + (speedLimit > 500 ? 20 : 0);
        }
        saveSettings();
        return currentTimeout;
    }

    /**
     * Mirror of decreaseTimeout: 55 becomes 60, then 65 is above 60 and wraps to 15. With
     * speedLimit 600 the top is 80. A value off the 5-step grid skips the end: 58 goes to 63,
     * which wraps straight to 15.
     */
    public static int increaseTimeout() {
        currentTimeout = currentTimeout + 5;
        if (currentTimeout > maxTimeout + (speedLimit > 500 ? 20 : 0)) {
            currentTimeout = minTimeout;
        }
        saveSettings();
        return currentTimeout;
    }

    /**
     * Returns speedLevel, the value last given to setMinTime or reset by initDefaults.
     */
    static int getMinTime() {
       return speedLevel;
    }

    /**
     * In this class only the initializer and initDefaults write this flag, both to false.
     */
    static boolean isSpeedLevelLocked() {
       return speedLevelLocked;
    }

    static void setMinTime(int level)
    {
       speedLevel = level;
    }

    /**
     * Puts all five remembered ids back to -1, the value meaning none. initDefaults ends with this
     * call.
     */
    public static void resetIds()
    {
	    previousRegionId = -1;
	    lastRegionId = -1;
	    lastQueueId = -1;
	    lastStandId = -1;
	    lastPositionId = -1;
    }

    /**
     * Builds the label, "/" and versionName, then strips Polish diacritics through TerminalUtils.
     * If the package info cannot be found, the label alone is cleaned and returned.
     */
    public static String buildAppTitle() {
        int labelRes = appContext.getApplicationInfo().labelRes;
        String title = appContext.getString(labelRes);
        try {
            title = title + "/" + appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e1) { /* ignore */ }
        return TerminalUtils.removePolishDiacritics(title);
    }

    /**
     * Gives each list and the text buffer a new empty object instead of clearing it, so code
     * holding an earlier reference keeps the old contents. listsReady stays false until whatever
     * fills the lists sets it again.
     */
    public static void resetLists()
    {
		synchronized(listsLock) {
			listsReady = false;
			listText = new StringBuffer();

			regionNames = new ArrayList<String>();
			standNames = new ArrayList<String>();

			driverNames = new ArrayList<String>();
        }
    }

   /**
    * Writes all five values in one commit, which blocks until written. Every caller rewrites all
    * five, not only the one it changed.
    */
   public static void saveSettings() {
      SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences( appContext ).edit();

      edit.putInt(keyFontInfo,currentTimeout);
      edit.putInt(keyFontSnp,regionId);
      edit.putInt(keySnpVersion,regionValue);
      edit.putBoolean(keySnpOrientation,regionFlag);
      edit.putString(keyForegroundApps, statusBuffer.toString());

      edit.commit();
	}

    /**
     * Appends the id and drops index 0 once the size passes 10, so the 10 latest ids remain. A
     * repeated id is stored again and takes its own slot.
     */
    public static void addRecentId(int locRegionId) {
       synchronized(recentIdsLock) {
          recentIds.add(locRegionId);
          if (recentIds.size() > 10) {
             recentIds.remove(0);
          }
       }
    }

    /**
     * Each line gets its time stamp when created here, and takeLogText judges its age from that
     * stamp.
     */
    public static void addLog(String logM) {
        synchronized(logLock) {
            timedLabels.add(new TimedLabel(logM));
        }
    }

    public static String takeLogText() { // Log rozmow.
        String logTextAll = "";
        synchronized(logLock) {
            for (int i=0;i<timedLabels.size();i++) {
                TimedLabel timedLabeld = timedLabels.get(i);
                if ((SystemClock.elapsedRealtime()-timedLabeld.timestamp) < labelTimeoutSec*1000) {
                    if (logTextAll.length() > 0) {
                        logTextAll+="\r\n";
                    }
                    logTextAll+=timedLabeld.label;
                }
            }
            timedLabels.clear();
        }
        return logTextAll;
    }

    /**
     * Inserts at the front so index 0 is the newest. The empty-list branch does the same as the
     * insert at 0.
     */
    public static void addMessage(String messageAdd) {
        synchronized(logLock) {
            if (clockEntries.size() == 0) {
                clockEntries.add(new ClockEntry(messageAdd));
            }
                else {
                clockEntries.add(0, new ClockEntry(messageAdd));
            }
            // Removing index 10 while the size is above 10 keeps the 10 newest entries. An 11th
            // entry therefore pushes out the oldest.
            while (clockEntries.size() > 10) {
                clockEntries.remove(10);
            }
        }
    }

    /**
     * Copies the references under logLock so callers can iterate without holding the lock. The
     * ClockEntry objects themselves are shared, not copied.
     */
    public static List<ClockEntry> getMessages() {
        // Kopia listy, bez czyszczenia.
        ArrayList<ClockEntry> getter = new ArrayList<>();
        synchronized(logLock) {
            getter.addAll(clockEntries);
        }
        return getter;
    }

    /**
     * The newest call entry (index 0), or null when there is none.
     */
    public static ClockEntry firstClock() {
        synchronized(logLock) {
            return clockEntries.size() > 0 ? clockEntries.get(0) : null;
        }
    }

    /**
     * Number and arrival time of the newest call entry, or "" when there is none.
     */
    public static String firstClockText() {
        // firstClock takes logLock only to pick the entry. Its fields are read here after the lock
        // is released.
        ClockEntry entry = firstClock();
        if (entry == null) {
            return "";
        }
        return entry.prefix + "  " + entry.time;
    }

    /**
     * Linear scan over at most 10 entries. Each Integer is unboxed and compared as an int, so
     * equal values match even when they are different objects.
     */
    public static boolean containsRecentId(int locRegionId) {

       synchronized(recentIdsLock) {
          for (int i = 0; i< recentIds.size(); i++) {
             if (recentIds.get(i) == locRegionId) {
                return true;
             }
          }
       }
       return false;
    }

    // True once, when more than 240 s have passed since the last activity.
    public static boolean isIdleExpired() {
        synchronized (activityLock) {
            // Integer division drops the fraction, so 240.9 s counts as 240 and the first true
            // result comes at 241 s. initDefaults leaves idleFlag false and lastActivityMs at 0,
            // so nothing expires until markActivity(true) has run.
            if ((SystemClock.elapsedRealtime() - lastActivityMs) / 1000L > 240L && idleFlag) {
                idleFlag = false;
                return true;
            }
            return false;
        }
    }

    /**
     * Stops at 0, so the count never goes negative however often this runs.
     */
    static void decrementPendingTicks() {
        synchronized (pendingTicksLock) {
            if (pendingTicks > 0) {
                pendingTicks--;
            }
        }
    }

    /**
     * Integer division counts only full blocks of 500. For example, speedLimit 1200 gives 2
     * blocks, so 60 + 50 = 110, and anything below 500 returns baseWaitTime unchanged.
     */
    public static int getWaitTimeA()
    {
       return (baseWaitTime + 25*((speedLimit)/500));
    }

    /**
     * Same step rule as getWaitTimeA with a smaller increment. For example, speedLimit 1200 gives
     * 15 + 5*2 = 25 with the defaults.
     */
    public static int getWaitTimeB()
    {
       return (minTimeout + 5*((speedLimit)/500));
    }

    /**
     * Returns true only on the call that takes the count from 1 to 0. While disarmed at 0 it
     * returns false and the count stays at 0.
     */
    public static boolean consumeEventCount() {
		synchronized (activityLock) {
            if (pendingCount == 0) {
                return false;
            }
            pendingCount--;
            return pendingCount == 0;
        }
    }

    public static int getRegionId() {
        return regionId;
    }

    /**
     * Returns pendingTicks, not pendingCount, read under pendingTicksLock.
     */
    static int getPendingCount() { synchronized (pendingTicksLock) { return pendingTicks; } }

    /**
     * Each hasFlag* helper masks eventFlags and tests the result against 0. None of these masks
     * includes bit 31, so a set bit always gives a positive value.
     */
    public static boolean hasFlag10000000() {
        return (eventFlags & 0x10000000) > 0;
    }

    public static boolean hasFlag10() {
        return (eventFlags & 0x10) > 0;
    }

    public static boolean hasFlag1() {
        return (eventFlags & 1) > 0;
    }

    public static boolean hasFlag4000() {
        return (eventFlags & 0x4000) > 0;
    }

    /**
     * True when either bit 0x8000000 or bit 0x20 is set, since one of them alone makes the masked
     * value nonzero.
     */
    public static boolean hasFlag8000020() {
        return (eventFlags & 0x8000020) > 0;
    }

    public static boolean hasFlag8()
    {
        return (eventFlags & 8) > 0;
    }

    public static boolean hasFlag2() {
        return (eventFlags & 2) > 0;
    }

    public static boolean hasFlag4() {
        return (eventFlags & 4) > 0;
    }

    /**
     * Needs eventFlags positive, bit 0x10000000 clear and hasEvents true. For example, 0x10 with
     * hasEvents gives true, while 0x10000010 gives false. A value with bit 31 set is negative and
     * also gives false.
     */
    public static boolean isTripActive() {
        return (eventFlags > 0) && (!hasFlag10000000()) && (hasEvents == true);
    }

    /**
     * A break is the state the status strip shows as "Przerwa": bit 0x8000000 or bit 0x20.
     */
    public static boolean isOnBreak() {
        return hasFlag8000020();
    }

    public static boolean hasFlag20000000() {
        return (eventFlags & 0x20000000) > 0;
    }

    /**
     * Returns the live object, not a copy. The lock covers only reading the reference, so later
     * reads of its fields are not guarded by it.
     */
    public static PendingOrderState getCurrentParams() {
        synchronized(orderStateLock)
        {
            return pendingOrder;
        }
    }

    /**
     * Accepts params only when both its state and token equal the current slot's, then swaps the
     * whole object in. Otherwise the current slot is kept and false is returned, so data for an
     * order that setParams has since replaced is refused. Both keys are logged before the check.
     */
    public static boolean applyParams(PendingOrderState params) {
        synchronized(orderStateLock)
        {
            Log.e(">>>> CDM", "Parametry: funkcja: "+params.state+" | "+pendingOrder.state+" | ");
            Log.e(">>>> CDM", "Parametry: funkcja: "+params.token+" | "+pendingOrder.token+" | ");
            if ((params.state == pendingOrder.state) &&
                params.token.equals(pendingOrder.token))
            {
                pendingOrder = params;
                return true;
            }
            else return false;
        }
    }

    /**
     * A pair that differs from the current one opens a fresh slot, with the state converted by
     * stateCodeOf. The same pair keeps the existing object and any data applyParams put into it.
     */
    public static void setParams(String state, String token) {
            synchronized(orderStateLock)
            {
                if (!pendingOrder.matches(state,token))
                {
                    pendingOrder = new PendingOrderState();
                    pendingOrder.state   = pendingOrder.stateCodeOf(state);
                    pendingOrder.token   = token;
                }
            }
    }

    /**
     * Resets session state to its start values: order, reminder, position, event, activity and
     * version fields. It then loads the list and status-bar colours from resources and ends with
     * resetIds. Not every field is touched: currentTimeout, regionId, the persisted values and the
     * helper threads keep what they had.
     */
    void initDefaults() { // defaults reset
         regionCounter = 0;
         menuName = "menu1";
         orderAccepted = false;
         orderInProgress = false;
         listByPhone = false;
         driverInfoVisible = true;
         orderInfoVisible = true;
         orderInfoCounter = 0;
         infoCounter = 0;
         itemIndex = 0;
         idList.clear();
         freeRowsIndex = 0;
         extraText = "";
         orderIndex = 0;
         pendingTicks = 0;
         reminderInterval = 12;
         reminderActive = false;
         reminderLimit = 10;
         autoOffTimeout = 120;
         regularTimeout = 120;
         moduloCounter = 0;
         moduloOffset = 0;
         moduloStep = 0;
         doubleClickCounter = 0;
         reminderText = "Przypomnienie o przyjęciu zlecenia.";
         reminderType = 0;
         orderScreenLoads = 0;
         orderFrom = "";
         orderTo = "";
         orderComment = "";
         orderPhone = "";
         posLatitude = 0.0;
         posLongitude = 0.0;
         posAccuracy = 0.0;
         posSpeedF = 0.0f;
         posBearing = 0.0f;
         posAltitude = 0.0f;
         fixCount = 0;
         fixTimeMs = 0;
         lastFix = "";
         lastFixSource = "";
         lastFixUpdate = 0;
         lastFixStatus = -1;
         driverStatus = 0;
         statusCounter = 0;
         zoneCounter = 0;
         queueCounter = 0;
         eventCounter = 0;
         eventFlags = 0;
         eventIndex = 0;
         hasEvents = false;
         eventsHandled = false;
         activeLevel = 0;
         priorityChanged = false;
         pendingCount = 0;
         lastActivityMs = 0;
         idleCount = 0;
         idleFlag = false;
         // speedLevel returns to bitNone, which is also its initial value.
         speedLevel = bitNone;
         speedLevelLocked = false;
         started = false;
         updateChecked = false;
         settingsChanged = false;
         versionCode = 0;
         versionCodeValue = 0;
         loginAttempts = 3;
         restartRequested = false;
         registered = false;

         // obtainTypedArray must be paired with recycle, which runs after the loop. Entries
         // without a value get the default colour 0.
         TypedArray tab = appContext.getResources().obtainTypedArray(R.array.lista_colors_modulo10);
         listColors = new int[tab.length()];
         for (int i = 0 ; i < tab.length() ; i++) {
                 listColors[i] = tab.getColor(i, 0);
         }
         tab.recycle();
         statusBarNull = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_status_bar_null);
         statusBarBreak = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_status_bar_przerwa);
         statusBarParked = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_status_bar_na_postoju);
         statusBarDriveFree = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_status_bar_dojazd_wolny);
         statusBarDriveBusy = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_status_bar_dojazd_zajety);
         statusBarPole = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_status_bar_slupek);
         statusBarLeader = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_status_bar_lider);
         statusBarOrder = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_status_bar_zlecenie);
         statusBarLoggedIn = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_status_bar_zalogowany);
         statusBarLoggedOut = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_status_bar_niezalogowany);
         statusBarEndOfWork = ContextCompat.getColor(appContext, pl.pridatro.terminal.R.color.kolor_status_bar_koniec_pracy);
         mapReady = false;
         // By this point displayModeDefault has its declared value, unlike when the static
         // initializer of displayMode ran.
         displayMode = displayModeDefault;
         refreshNeeded = true;
         ownPositionVisible = true;
         notificationsEnabled = true;
         linkEnabled = true;
         positionSent = false;
         balanceTimeout = 0;
         showHints = true;
         pickerMinuteStep = 5;
         // The five remembered ids are set back to -1 last, after all other defaults.
         resetIds();
      }

}
