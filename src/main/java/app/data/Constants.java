/*
 * Holds the string keys, request function names, XML tag and attribute names and integer codes
 * that the rest of the program reads through static fields of this one class. Every field is
 * public static and none is final. Any code can therefore reassign one at runtime, and none counts
 * as a compile-time constant, so none can be used as a switch case label. Many strings appear
 * under several names with the same text. Each such twin is a separate field, so changing the text
 * of one leaves the others unchanged.
 */
package app.data;

/**
 * The class declares no constructor and no methods, only fields and the nested Protocol class, so
 * it is used through its static fields; Java still gives it an implicit public no-argument
 * constructor.
 */
public class Constants {

	/**
	 * Declarations of unrelated kinds run interleaved line by line (keys, function names, XML
	 * names, ints), so a value may already exist under another name further down; here
	 * rbgPaymentForm sits beside registerDispatcherGet and the int code1060.
	 */
	public static String rbgPaymentForm = "rbg_forma_platnosci";
	public static String registerDispatcherGet = "rejestracja_dyspozytor_get";
	public static String autoFetchVisible = "s2";
	public static String account = "konto";
	/**
	 * wayJournal1 to wayJournal5 hold wj1 to wj5, each number matching its name.
	 */
	public static String wayJournal3 = "wj3";
	public static String capacityId = "id_ladownosc";
	public static int code1060 = 1060;
	public static String dispatcherInfoAppend = "intent_info_append";
	public static String adminSuspensions = "admin_zawieszenia";
	/**
	 * code401, code402 and code410 are Strings, unlike the int code fields, so they only match
	 * text through equals and never equal an int.
	 */
	public static String code401 = "401";
	public static String accountN = "n";
	public static String wayJournal4 = "wj4";
	public static String parameter = "parametr";
	public static int code1070 = 1070;
	/**
	 * Same text as statisticsStatus; literals with equal content refer to one interned String, so
	 * == between the two holds only until either field is reassigned.
	 */
	public static String status = "status";
	public static String adminPassword = "admin_haslo";
	public static String code402 = "402";
	public static String accountA = "a";
	public static String wayJournal5 = "wj5";
	/**
	 * Same text as city; the two are independent fields, so renaming this key means editing both.
	 */
	public static String cityLabel = "miasto";
	public static int code1080 = 1080;
	public static String smsOk = "sms_ok";
	public static String adminPhoneNumber = "admin_nr_tel";
	public static String code410 = "410";
	public static String accountM = "m";
	public static String wayMa = "wma";
	public static String streetName = "nazwa_ulicy";
	public static int code1090 = 1090;
	public static String smsSbt = "sms_sbt";
	public static String autoQueueEnable = "automat_na_postoj_wlacz";
	/**
	 * pointOne to pointThree hold P1 to P3 and pointFive holds P5; no field in the class holds P4.
	 */
	public static String pointOne = "P1";
	public static String accountK = "k";
	public static String wayMo = "wmo";
	public static String place = "miejsce";
	/**
	 * Has no initializer, so it takes the int default 0; code0, modeZero, resultZero, stateZero,
	 * choiceZero and countZero get their 0 the same way.
	 */
	public static int statusZero;
	/**
	 * Same text as function and functionAlt; three separate fields carry this one key.
	 */
	public static String functionKey = "funkcja";
	public static String autoQueue = "automat_na_postoj";
	public static String pointTwo = "P2";
	public static String accountO = "o";
	public static String wayRo = "wro";
	public static String cityId = "id_miasta";
	public static int statusOne = 1;
	public static String functionExt = "funkcja_ext";
	public static String mapTaxi = "mapa_taxi";
	public static String pointThree = "P3";
	/**
	 * One of eleven fields whose text is row: row, queueRow, taxiRow, itemRow, schemaRow, smsRow,
	 * rowFour, rowLabel, rowThree, rowTwo and rowFive; a comparison against any of them matches
	 * the same element name.
	 */
	public static String row = "row";
	public static String wayLa = "wla";
	public static String streetNameId = "id_nazwy_ulicy";
	public static int code0;
	public static String clickable = "clickable";
	public static String mapStation = "mapa_postoj";
	public static String pointFive = "P5";
	/**
	 * Its text, taxi, is shared with listTaxi, taxiLabel, taxi, taxiExtra, taxiKey, taxiTag and
	 * taxiName, eight fields in all.
	 */
	public static String rowTaxi = "taxi";
	public static String wayWy = "wwy";
	/**
	 * Same text as address further down.
	 */
	public static String addressLabel = "adres";
	/**
	 * The code ints hold the number in their name: code5 to code71, code1030 to code1090, and the
	 * negative codeMinus39836 and codeMinus14136. When editing one, keep its name and value in
	 * step.
	 */
	public static int code10 = 10;
	public static String buttonDescription = "opis_przycisku";
	public static String mapDistrict = "mapa_rejon";
	/**
	 * Same text as list further down.
	 */
	public static String listTag = "lista";
	public static String queueRow = "row";
	public static String wayKo = "wko";
	public static String cityOsm = "miasto_osm";
	public static int code11 = 11;
	public static String orderId = "id_zlecenia";
	public static String mapCity = "mapa_miasto";
	public static String listTaxi = "taxi";
	public static String queueRowI = "i";
	public static String red = "red";
	/**
	 * lon and lat are different texts from gpsLon and gpsLat, so a value stored under one pair is
	 * not found by looking up the other.
	 */
	public static String lon = "lon";
	public static int code20 = 20;
	public static String cells = "cells";
	/**
	 * Same text as mobileDispatcher.
	 */
	public static String dispatcherGetMobile = "dyspozytor_mobilny";
	public static String listFn = "fn";
	public static String queueRowR = "r";
	public static String zpo = "zpo";
	public static String lat = "lat";
	public static int code21 = 21;
	public static String xmlData = "dane_xml";
	public static String dispatcherInfo = "dyspozytor_informacje";
	/**
	 * Same text as number and numberE.
	 */
	public static String listNr = "nr";
	public static String queueRowT = "t";
	public static String pas = "pas";
	public static String taxiLabel = "taxi";
	public static int code22 = 22;
	public static String autoCloseAnswer = "auto_close_odp";
	public static String dispatcherOrders = "dyspozytor_zlecenia";
	public static String listT = "t";
	public static String queueRowD = "d";
	public static String opi = "opi";
	public static String number = "nr";
	public static int code30 = 30;
	/**
	 * Same text as display and displayP, three fields for one key.
	 */
	public static String displayKey = "display";
	public static String dispatcherGetSms = "dyspozytor_smsy";
	public static String listS = "s";
	public static String queueRowO = "o";
	public static String dys = "dys";
	/**
	 * Same text as tel and phoneTwo.
	 */
	public static String phone = "tel";
	public static int code31 = 31;
	public static String title = "title";
	public static String dispatcherGetSmsPrev = "dyspozytor_smsy_prev";
	public static String listX = "x";
	public static String queueRowP = "p";
	public static String dym = "dym";
	public static String taxiRow = "row";
	public static int code32 = 32;
	/**
	 * Same text as messageOrderId and messageOrderIdO.
	 */
	public static String messageOrderIdKey = "id_zlec_wiad";
	public static String dispatcherGetTimed = "dyspozytor_terminowe";
	public static String listY = "y";
	public static String queueTag = "Postoj";
	public static String dam = "dam";
	public static String taxiRowT = "t";
	public static int code40 = 40;
	public static String messageType = "typ_komunikatu";
	public static String dispatcherGetTimedNext = "dyspozytor_terminowe_next";
	public static String listP = "p";
	public static String queueN = "n";
	public static String nrt = "nrt";
	public static String taxiRowD = "d";
	public static int code50 = 50;
	public static String logoutReason = "info_o_wylogowaniu_przyczyna";
	public static String dispatcherGetTimedPrev = "dyspozytor_terminowe_prev";
	public static String listPp = "pp";
	public static String queueR = "r";
	public static String mwy = "mwy";
	public static String taxiRowW = "w";
	public static int code55 = 55;
	public static String city = "miasto";
	public static String dispatcherGetClientData = "dyspozytor_dane_klienta";
	public static String listR = "r";
	public static String schema = "Schemat";
	public static String ktl = "ktl";
	public static String taxiRowI = "i";
	public static int code60 = 60;
	public static String street = "ulica";
	public static String dispatcherChangeMessageStatus = "dyspozytor_zmien_status_wiadomosci";
	public static String listRp = "rp";
	public static String schemaD = "d";
	public static String zzl = "zzl";
	public static String taxiRowK = "k";
	public static int code61 = 61;
	public static String address = "adres";
	public static String dispatcherChangeSmsStatus = "dyspozytor_zmien_status_sms";
	public static String listTp = "tp";
	public static String schemaG = "g";
	public static String pod = "pod";
	public static String itemRow = "row";
	public static int code71 = 71;
	/**
	 * Same text as dictionaryName and nameY.
	 */
	public static String name = "nazwa";
	public static String dispatcherChangeAppStatus = "dyspozytor_zmien_status_msg_app";
	public static String listTg = "tg";
	public static String schemaS = "s";
	public static String gda = "gda";
	/**
	 * Same text as dictionaryId, identifier and idW; four fields hold this attribute name.
	 */
	public static String itemId = "id";
	/**
	 * modeZero to modeThree hold 0 to 3 and modeMinusOne holds -1. The state fields (0, 1, 2, -1),
	 * choice fields (0, 1, -1) and count fields (0, 10, 13, 30, 31) follow the same pattern of the
	 * value matching the name.
	 */
	public static int modeZero;
	public static String placesToo = "miejsca_tez";
	public static String dispatcherSendMessage = "dyspozytor_wyslij_wiadomosc";
	public static String rating = "ocena";
	public static String schemaRow = "row";
	public static String crl = "crl";
	public static String itemT = "t";
	public static int modeOne = 1;
	public static String identical = "identyczny";
	public static String dispatcherBlacklistAdd = "dyspozytor_czarna_lista_dodaj";
	public static String ratingO = "o";
	public static String schemaIdx = "idx";
	public static String dac = "dac";
	public static String itemO = "o";
	public static int modeTwo = 2;
	public static String order = "zlecenie";
	public static String dispatcherBlacklist = "dyspozytor_czarna_lista";
	public static String ratingK = "k";
	public static String tab = "tab";
	public static String dzc = "dzc";
	public static String itemD = "d";
	public static int modeThree = 3;
	public static String message = "wiadomosc";
	public static String dispatcherBlacklistRemove = "dyspozytor_czarna_lista_usun";
	public static String ratingP = "p";
	public static String taxCode = "tax";
	public static String uuid = "uuid";
	public static String itemK = "k";
	public static int modeMinusOne = -1;
	public static int code5 = 5;
	public static String startAlarm = "start_alarm";
	public static String dispatcherOrderCancel = "dyspozytor_zlecenie_odwolaj";
	public static String ratingI = "i";
	public static String tel = "tel";
	public static String imei = "imei";
	public static String typeZ = "z";
	public static int resultZero;
	public static String function = "funkcja";
	public static String isWwwPayleven = "czy_www_payleven";
	public static String dispatcherOrderMinute = "dyspozytor_zlecenie_mina";
	public static String district = "rejon";
	public static String kkt = "kkt";
	public static String ifo = "ifo";
	public static String typeDz = "dz";
	public static int stateZero;
	public static String type = "typ";
	public static String replyMessage = "odpowiedz_wiadomosc";
	public static String dispatcherOrderFetch = "dyspozytor_zlecenie_pobierz";
	public static String districtR = "r";
	public static String kad = "kad";
	public static String ppx = "ppx";
	/**
	 * termType, appType, smsType, orderType, orderShort and the msg fields are upper case; equals
	 * is case-sensitive, so text compared with them must match that case.
	 */
	public static String termType = "TERMIN";
	public static int stateOne = 1;
	public static String taxi = "taxi";
	public static String replyOrder = "odpowiedz_zlecenie";
	public static String dispatcherOrderFetchWithdraw = "dyspozytor_zlecenie_pobierz_wycofaj";
	public static String districtI = "i";
	public static String kmi = "kmi";
	public static String mttl = "mttl";
	public static String appType = "APP";
	public static int stateTwo = 2;
	/**
	 * Not the same text as number despite the similar name: numberKey and numberShort hold numer,
	 * while number, listNr and numberE hold nr.
	 */
	public static String numberKey = "numer";
	public static String replyExchange = "odpowiedz_gielda";
	public static String dispatcherOrderFetchRejected = "dyspozytor_zlecenie_pobierz_odrzucone";
	public static String districtS = "s";
	public static String klo = "klo";
	public static String mttn = "mttn";
	public static String smsType = "SMS";
	public static int stateMinusOne = -1;
	public static String gpsLon = "gps_lon";
	public static String dispatcherLogin = "logowanie";
	public static String dispatcherOrderFetchReturned = "dyspozytor_zlecenie_pobierz_zwrocone";
	public static String statistics = "statystyka";
	public static String kla = "kla";
	public static String smsn = "smsn";
	public static String orderType = "ZLECENIE";
	public static int choiceZero;
	public static String gpsLat = "gps_lat";
	public static String dispatcherQueueArrivalFree = "na_postoj_dojazd_wolny";
	public static String dispatcherTimedExecute = "dyspozytor_terminowe_zrealizuj";
	public static String statisticsStatus = "status";
	public static String kko = "kko";
	public static String smsRow = "row";
	/**
	 * This text is a prefix of orderType, orderNp and orderZw, so a startsWith test against
	 * orderShort is also true for all three of those values.
	 */
	public static String orderShort = "ZLEC";
	public static int choiceOne = 1;
	public static String gpsZoom = "gps_zoom";
	public static String dispatcherQueueArrivalBusy = "na_postoj_dojazd_zajety";
	public static String dispatcherTimedFetch = "dyspozytor_terminowe_pobierz";
	public static String statisticsO = "o";
	public static String kni = "kni";
	public static String smsRowI = "i";
	public static String orderNp = "ZLEC NP";
	public static int choiceMinusOne = -1;
	public static String info = "info";
	public static String fromQueue = "z_postoju";
	public static String dispatcherTimedCancel = "dyspozytor_terminowe_anuluj";
	public static String statisticsI = "i";
	public static String ksm = "ksm";
	public static String smsRowS = "s";
	public static String orderZw = "ZLEC ZW";
	public static int countZero;
	public static String brokerReminder = "prrz_on";
	public static String dispatcherOrderReturn = "zwrot_zlecenia";
	public static String dispatcherTimedSave = "dyspozytor_terminowe_zapisz";
	public static String statisticsT = "t";
	public static String klm = "klm";
	public static String smsRowT = "t";
	/**
	 * msgBt, msgT and msgApp all begin with WIAD-, so a prefix test on that text matches each of
	 * the three.
	 */
	public static String msgBt = "WIAD-BT";
	public static int countTen = 10;
	public static String phoneNumber = "nr_telefonu";
	public static String shiftEnd = "koniec_pracy";
	public static String dispatcherOrdersPrev = "dyspozytor_zlecenia_prev";
	public static String statisticsM = "m";
	public static String poi = "poi";
	public static String smsRowD = "d";
	public static String msgT = "WIAD-T";
	public static int countThirteen = 13;
	public static String sendParams = "send_params";
	public static String mine = "mina";
	public static String dispatcherOrdersNext = "dyspozytor_zlecenia_next";
	public static String summary = "podsumowanie";
	public static String uli = "uli";
	public static String smsRowO = "o";
	public static String msgApp = "WIAD-APP";
	public static int countThirty = 30;
	public static String defaultText = "default_text";
	public static String clientPhone = "tel_do_klienta";
	public static String dispatcherSuggestTaxi = "dyspozytor_typuj_taxi";
	public static String rbg = "rbg";
	public static String adr = "adr";
	public static String md5Admin = "md5_admin";
	public static int codeMinus39836 = -39836;
	public static int countThirtyOne = 31;
	public static String timeSignature = "time_signature";
	public static String badAddress = "bledny_adres";
	public static String dispatcherSuggestReleaseTaxi = "dyspozytor_typuj_zwolnij_taxi";
	public static String rbgF = "f";
	public static String cty = "cty";
	public static String md5Map = "md5_mapa";
	public static int codeMinus14136 = -14136;
	public static String messageOrderId = "id_zlec_wiad";
	public static String workBreak = "przerwa_wpracy";
	public static String dispatcherSuggestToTerminal = "dyspozytor_typuj_na_terminal";
	public static String rbgI = "i";
	public static String clo = "clo";
	public static String color = "kolor";
	public static int colorMinus = -3608376;
	public static String display = "display";
	public static String blackList = "black_list";
	public static String dispatcherSuggestToAll = "dyspozytor_typuj_do_wszystkich";
	public static String rbgK = "k";
	public static String cla = "cla";
	public static String language = "jezyk";
	public static int code1030 = 1030;
	public static String amount = "kwota";
	public static String screenLock = "blokada_ekranu";
	public static String dispatcherTaxiBreak = "dyspozytor_taxi_przerwa";
	public static String rbgM = "m";
	public static String dwp = "dwp";
	public static String kind = "rodzaj";
	public static int code1032 = 1032;
	public static String smsId = "id_sms";
	public static String distanceList = "lst_zlec_wart";
	public static String adminSetPassword = "admin_set_pass";
	public static String rbgS = "s";
	public static String dat = "dat";
	public static String capacity = "ladownosc";
	public static int code1033 = 1033;
	public static String thirdButton = "trzeci_button";
	public static String companyRbgList = "lst_firm_rbg";
	public static String adminSetPhone = "admin_set_nr_tel";
	public static String company = "firma";
	public static String ter = "ter";
	public static String dimensions = "wymiary";
	public static int code1034 = 1034;
	public static String smsText = "sms_text";
	public static String summaryRbg = "podsumowanie_rbg";
	public static String adminGetSuspensions = "admin_get_zawieszenia";
	public static String companyN = "n";
	public static String tlo = "tlo";
	public static String brand = "marka";
	public static int code1036 = 1036;
	public static String intentMapOn = "intent_mapa_is_on";
	public static String mobileDispatcher = "dyspozytor_mobilny";
	public static String adminAddSuspension = "admin_add_zawieszenie";
	public static String companyA = "a";
	public static String tla = "tla";
	public static String model = "model";
	public static int code1040 = 1040;
	public static String rbgCardId = "rbg_id_karty";
	public static String mobilePaymentCheck = "platnosc_mobilna_check";
	public static String adminDeleteSuspension = "admin_del_zawieszenie";
	public static String companyM = "m";
	public static String sta = "sta";
	public static String dictionary = "slownik";
	public static int code1041 = 1041;
	public static String rbgPassenger = "rbg_pasazer";
	public static String mobilePaymentSet = "platnosc_mobilna_set";
	/**
	 * Same text as secondSlot; attrN, attrS and attrI likewise hold the same texts as keyN4, keyS6
	 * and keyI8.
	 */
	public static String attrV = "v";
	public static String operator = "oper";
	public static String gwr = "gwr";
	public static String dictionaryId = "id";
	public static int code1042 = 1042;
	public static String rbgAccount = "rbg_konto";
	public static String mobilePaymentSum = "platnosc_mobilna_sum";
	public static String attrN = "n";
	public static String operatorD = "d";
	public static String wym = "wym";
	public static String dictionaryDescription = "opis";
	public static int code1045 = 1045;
	public static String rbgAmount = "rbg_kwota";
	public static String registerOrder = "rejestracja_zlecenia";
	public static String attrS = "s";
	public static String operatorK = "k";
	public static String wayJournal1 = "wj1";
	public static String dictionaryName = "nazwa";
	public static int code1046 = 1046;
	public static String rbgDescription = "rbg_opis";
	public static String registerDispatcherSet = "rejestracja_dyspozytor_set";
	public static String attrI = "i";
	/**
	 * Same text as company.
	 */
	public static String operatorCompany = "firma";
	public static String wayJournal2 = "wj2";
	public static String kindId = "id_rodzaj";
	public static int code1050 = 1050;

	/**
	 * Function names of ServerConnection.sendCommandRequest. Each has a twin above with the same
	 * string, named after the request.
	 */
	public static String orderCancel = "dyspozytor_zlecenie_odwolaj";
	public static String orderMine = "dyspozytor_zlecenie_mina";
	public static String orderFetch = "dyspozytor_zlecenie_pobierz";
	public static String orderFetchWithdraw = "dyspozytor_zlecenie_pobierz_wycofaj";
	public static String orderFetchRejected = "dyspozytor_zlecenie_pobierz_odrzucone";
	public static String orderFetchReturned = "dyspozytor_zlecenie_pobierz_zwrocone";
	public static String suggestTaxi = "dyspozytor_typuj_taxi";
	public static String suggestReleaseTaxi = "dyspozytor_typuj_zwolnij_taxi";
	public static String suggestToTerminal = "dyspozytor_typuj_na_terminal";
	public static String suggestToAll = "dyspozytor_typuj_do_wszystkich";
	public static String timedExecute = "dyspozytor_terminowe_zrealizuj";
	public static String timedFetch = "dyspozytor_terminowe_pobierz";
	public static String timedCancel = "dyspozytor_terminowe_anuluj";
	public static String timedSave = "dyspozytor_terminowe_zapisz";
	public static String taxiBreak = "dyspozytor_taxi_przerwa";
	public static String dispatcherTimed = "dyspozytor_terminowe";
	public static String dispatcherTimedNext = "dyspozytor_terminowe_next";
	public static String dispatcherTimedPrev = "dyspozytor_terminowe_prev";
	public static String dispatcherSms = "dyspozytor_smsy";
	public static String dispatcherSmsPrev = "dyspozytor_smsy_prev";
	public static String dispatcherClientData = "dyspozytor_dane_klienta";
	/**
	 * blacklist is the list request (410).
	 */
	public static String blacklist = "dyspozytor_czarna_lista";
	public static String blacklistAdd = "dyspozytor_czarna_lista_dodaj";
	public static String blacklistRemove = "dyspozytor_czarna_lista_usun";
	/**
	 * Same value as mapStation.
	 */
	public static String mapQueue = "mapa_postoj";
	/**
	 * Same value as distanceList.
	 */
	public static String orderValueList = "lst_zlec_wart";
	/**
	 * Same value as autoQueue.
	 */
	public static String autoQueueAlt = "automat_na_postoj";
	/**
	 * Same value as isWwwPayleven.
	 */
	public static String isPaylevenWww = "czy_www_payleven";
	/**
	 * Unlike the function names just above, this text has no twin anywhere in the class.
	 */
	public static String orderInfo = "zlecenie_info";

	/**
	 * Intent extras. Twins of display, function, messageOrderId, number, taxi, timeSignature,
	 * placesToo, brokerReminder and dispatcherInfoAppend, because the screens they reach read
	 * them under those names.
	 */
	public static String displayP = "display";
	public static String functionAlt = "funkcja";
	public static String messageOrderIdO = "id_zlec_wiad";
	public static String numberE = "nr";
	public static String taxiExtra = "taxi";
	public static String taxiKey = "taxi";
	public static String openedAt = "time_signature";
	public static String alsoPlaces = "miejsca_tez";
	public static String breakOn = "prrz_on";
	public static String intentInfoAppend = "intent_info_append";
	public static String resultCode = "kod_wyniku";
	/**
	 * Same value as resultCode.
	 */
	public static String payloadKey = "kod_wyniku";
	public static String loginRequiredExtra = "wymagane_logowanie";
	/**
	 * Neither loginRequiredExtra nor mode has a twin in the class.
	 */
	public static String mode = "tryb";

	/**
	 * XML names. Orders and their filter (rowFour); the attributes are twins of tlo, opi, pas,
	 * tel and schemaIdx.
	 */
	public static String rowFour = "row";
	public static String index = "idx";
	public static String phoneTwo = "tel";
	public static String background = "tlo";
	public static String description = "opi";
	public static String passenger = "pas";
	/**
	 * Queue rows (rowLabel), as queueRow*.
	 */
	public static String rowLabel = "row";
	public static String keyI = "i";
	public static String keyR = "r";
	public static String keyD = "d";
	public static String keyP = "p";
	public static String keyT = "t";
	public static String keyO2 = "o";
	/**
	 * Suspension rows (rowThree), as itemRow* with typeZ and typeDz.
	 */
	public static String rowThree = "row";
	public static String identifier = "id";
	public static String keyT4 = "t";
	public static String keyO4 = "o";
	public static String keyD3 = "d";
	public static String keyK4 = "k";
	public static String keyZ = "z";
	public static String dz = "dz";
	/**
	 * Station rows (rowTwo), as taxiRow*.
	 */
	public static String rowTwo = "row";
	public static String keyT3 = "t";
	public static String durationKey = "d";
	public static String keyW = "w";
	public static String keyI2 = "i";
	public static String keyK2 = "k";
	/**
	 * Status rows of StatusCache (rowFive), as smsRow*.
	 */
	public static String rowFive = "row";
	public static String keyI5 = "i";
	public static String keyS4 = "s";
	public static String keyD4 = "d";
	public static String keyT6 = "t";
	public static String keyO6 = "o";
	/**
	 * Settings entries (keyV) with attrN, attrS, attrI and attrV.
	 */
	public static String keyV = "var";
	public static String keyN4 = "n";
	public static String keyS6 = "s";
	public static String keyI8 = "i";
	public static String secondSlot = "v";
	/**
	 * Menu XML, as the dictionary* and numberKey names; label is the taxi phone list.
	 */
	public static String idW = "id";
	public static String description2 = "opis";
	public static String nameY = "nazwa";
	public static String numberShort = "numer";
	public static String label = "telefon";
	/**
	 * Taxi map XML of CDialogMapa, as the list* names.
	 */
	public static String list = "lista";
	public static String taxiTag = "taxi";
	public static String fn = "fn";
	public static String keyT2 = "t";
	public static String keyS = "s";
	public static String keyX = "x";
	public static String keyY = "y";
	public static String keyP2 = "p";
	public static String pp = "pp";
	public static String keyR3 = "r";
	public static String rp = "rp";
	public static String tp = "tp";
	public static String tg = "tg";
	/**
	 * Taxi name in the valuable-orders rows. Same value as rowTaxi.
	 */
	public static String taxiName = "taxi";
	/**
	 * Stand and schedule attributes of AreaRepository, as queueN, queueR, schemaD, schemaG and
	 * schemaS.
	 */
	public static String queueAreaAttr = "n";
	public static String queueZoneAttr = "r";
	public static String schemaDayAttr = "d";
	public static String schemaTimeAttr = "g";
	public static String schemaZonesAttr = "s";

	/**
	 * Header type byte of every request (TerminalLink.buildRequest).
	 */
	public static class Protocol {
		/**
		 * The shared protocol instance below holds the only value of this field. Both the field
		 * and protocol itself are non-final, so reassigning either is seen by every later reader.
		 */
		public int typeCode = 1;
	}
	public static Protocol protocol = new Protocol();

	/**
	 * Sound handles of TerminalUtils.playAlert and stopSound. Real handles are elapsedRealtime
	 * values, so they are always above 0.
	 */
	public static int NO_SOUND = 0;
	public static int ANY_SOUND = -1;
	public static int noAlarmHandle = 0;
	/**
	 * Flags of updateGieldaList: gieldaSilent refreshes silently, gieldaAlert alerts, gieldaUpdate only
	 * broadcasts.
	 */
	public static int gieldaSilent = 0;
	public static int gieldaAlert = 1;
	public static int gieldaUpdate = 2;
	/**
	 * Positions of loadRecordsXml and loadSmsJson: 0 starts a fresh list.
	 */
	public static int recordsFresh = 0;
	public static int recordsAtFront = 1;
	public static int recordsAtEnd = -1;
	public static int smsModeCurrent = 0;
	public static int smsModePrev = 1;
	/**
	 * Payment terminal values of the "Dostawca terminala" list.
	 */
	public static int paymentNotSelected = 0;
	public static int paymentDisabled = 1;
	public static int paymentPayleven = 2;
	public static int paymentSumUp = 3;
	/**
	 * Message status codes of the dispatcher message list.
	 */
	public static int statusYellow = 1;
	public static int statusYellowAlt = 2;
	public static int statusRed = 3;
	public static int statusRedAlt = 4;
	public static int colorOrder = -16736256;
	public static int colorOrderRejected = -49088;
	public static int colorMessage = -12549889;
	/**
	 * Fast menu modes (extra type) and button ids.
	 */
	public static int MODE_ORDER = 1;
	public static int MODE_STANDBY = 2;
	public static int BUTTON_HIDDEN = 0;
	public static int BUTTON_BUSY_TO_REGION = 1;
	public static int BUTTON_MESSAGE_TO_BASE = 2;
	public static int BUTTON_MESSAGE = 3;
	public static int BUTTON_METER = 4;
	public static int BUTTON_PAYMENT_TERMINAL = 5;
	public static int BUTTON_PREVIOUS_ORDER = 6;
	public static int BUTTON_DISPATCHER = 7;
	public static int BUTTON_STAND = 8;
	public static int BUTTON_MESSAGE_LIST = 9;
	public static int BUTTON_ORDER_HISTORY = 10;
	public static int BUTTON_ORDER_PREVIEW = 11;
	public static int BUTTON_SCHEDULED_ORDERS = 12;
	public static int BUTTON_ZOOM = 13;
	public static int BUTTON_MOBILE_PAYMENT = 14;
	/**
	 * Request codes of startActivityForResult.
	 */
	public static int requestEnableBluetooth = 201;
	public static int requestCodeInfo = 202;
	public static int requestCodeMessage = 203;
	public static int requestCodeMessageStatus = 204;
	public static int requestCodeBlacklistAdd = 205;
}
