/*
 * Sends a taxi terminal's commands to the server and applies the server's answers to shared static
 * state in TerminalSettings, AreaRepository, RecordStore and DataFile. Each exchange follows the
 * same order: fields are added with addCommand or addIntCommand, buildRequest picks the request
 * code, connectBest sends it, and takeResponse or parseResponses read the answer. sendCommand
 * answers prompts for messages, orders and exchange entries. sendCommandRequest runs named
 * commands, including login. sendStatusUpdate is the periodic poll that also receives pushed
 * prompts, exchange changes and dispatcher data. All three pass the server's status fields through
 * applyTerminalStatus, which drops stale answers, and each of the three serialises on its own
 * lock.
 */
package pl.pridatro.terminal;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import app.data.Constants;
import app.data.OrderRecord;
import app.data.ListStore;
import app.data.ReservationNotifier;
import app.data.RemoteConfigLoader;
import app.data.PendingMessages;
import app.data.CallBlacklist;

public class ServerConnection {
    /**
     * Set through setErrorType. At 0 every connection failure shows a plain error dialog. Any
     * nonzero value shows the dialog only while alertShown is clear, tags it automat_gps_info and
     * then sleeps five seconds. The values 11 and 12 choose their own texts. The value also stops
     * "na_postoj" from setting hasAutoQueue.
     */
    private int automatState = 0;
    /**
     * Passed unchanged as the "auto_close" extra of the generic result dialog that
     * sendCommandRequest opens at its end.
     */
    private int autoCloseDelay = 0;
    /**
     * Copied into every OrderRecord made by sendCommand and sendCommandRequest, so setTimestamp
     * must be called before those calls to take effect. sendStatusUpdate does not use it.
     */
    private long timestamp = 0L;
    /**
     * Starts true and is cleared by any nonzero autoQueueEnable result except 6. Nothing in this
     * class sets it back to true. While it stays true, an autoQueueEnable call in the active or
     * finished state sets pending ticks to Integer.MAX_VALUE.
     */
    private boolean autoSwitch = true;

    /**
     * Rebuilds the exchange list from field 67 and field 81. Field 67 holds three strings per
     * entry: label, code and note. Field 81 holds one value per entry. Flag gieldaSilent refreshes
     * silently, and any other flag also notifies the user.
     */
    private void updateGieldaList(TerminalLink terminalLink, int flag) {
        // Both fields are parsed into the one shared responses list, so each is copied out before
        // the next parse fills it again.
        terminalLink.parseResponses(67);
        ArrayList<String> names = new ArrayList<>(terminalLink.responses);
        terminalLink.parseResponses(81);
        ArrayList<String> values = new ArrayList<>(terminalLink.responses);
        // The text and the item list are rebuilt together under gieldaLock, so a reader holding
        // the lock never sees one updated without the other.
        synchronized (TerminalSettings.gieldaLock) {
            TerminalSettings.gieldaText.setLength(0);
            TerminalSettings.gieldaItems.clear();
            // The entry count comes from the name triples. With 7 name strings the loop runs twice
            // and the seventh string is ignored. Field 81 must hold at least that many values,
            // otherwise values.get throws IndexOutOfBoundsException.
            for (int i = 0; i < names.size() / 3; i++) {
                // The raw values are joined with a trailing bar, so values "5" and "7" give
                // "5|7|". sendStatusUpdate sends this text back to the server as field 81.
                TerminalSettings.gieldaText.append(values.get(i)).append("|");
                RouteInfo r = new RouteInfo();
                try {
                    // A value that is not a number keeps its text in gieldaText but gets count 0.
                    // sendCommand later finds a declined entry by comparing count with the reply
                    // id.
                    r.count = Integer.parseInt(values.get(i));
                } catch (NumberFormatException e) {
                    r.count = 0;
                }
                r.label = names.get(i * 3);
                r.code = names.get(i * 3 + 1);
                r.note = names.get(i * 3 + 2);
                TerminalSettings.gieldaItems.add(r);
            }
        }
        // podglad_gielda passes gieldaSilent, so a requested refresh only rebuilds the data.
        // Pushed changes pass gieldaAlert or gieldaUpdate.
        if (flag != Constants.gieldaSilent) {
            // In the list's saved mode, the exchange screen opens and the alert plays, unless
            // exchangeHidden is clear (exchange not shown), which ends here with no sound. Otherwise a refresh broadcast goes out,
            // and the alert plays only for flag gieldaAlert, so gieldaUpdate updates quietly.
            if (CDialogListaDynamicznaSpinner.currentMode == CDialogListaDynamicznaSpinner.savedMode) {
                if (!TerminalSettings.exchangeHidden) {
                    return;
                }
                // Opens the exchange screen in preview mode with clickable entries. CLEAR_TOP
                // reuses an instance that is already open.
                Intent intent = new Intent(TerminalSettings.appContext, CDialogListaGielda.class);
                intent.putExtra(Constants.clickable, true);
                intent.putExtra(Constants.function, "podglad_gielda");
                // Marks the exchange type as shown. The next sendStatusUpdate reports it as field
                // 80, and because the type is gieldaType the poll sends gieldaText as field 81.
                TerminalSettings.setMinTime(TerminalSettings.gieldaType);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only results from 0 to 198 are passed on as intentMapOn. A result of 200 has its
                // own meaning in sendStatusUpdate, and other values add no extra.
                int app = TerminalUtils.detectNavigationApp(TerminalSettings.appContext);
                if (app >= 0 && app < 199) {
                    intent.putExtra(Constants.intentMapOn, app);
                }
                TerminalSettings.appContext.startActivity(intent);
            } else {
                // A refresh broadcast for whatever screen shows the exchange list. It is sent
                // outside saved mode for both gieldaAlert and gieldaUpdate.
                Intent intent = new Intent("JEST_NOWA_GIELDA");
                TerminalSettings.appContext.sendBroadcast(intent);
                if (flag != Constants.gieldaAlert) {
                    return;
                }
            }
            // Reached in saved mode when exchangeHidden is set, or outside saved mode only for
            // gieldaAlert.
            TerminalUtils.playAlert(1);
        }
    }

    /**
     * Field 94 carries the dispatch count. A status broadcast is sent only when the count changes,
     * so repeated answers with the same count stay quiet. A value that is not a number throws
     * NumberFormatException. applyTerminalStatus calls this first on every accepted or stale
     * answer.
     */
    void updateStatusFromResponse(TerminalLink terminalLinkInstance2) {
        StringBuilder builder = new StringBuilder();
        if (terminalLinkInstance2.takeResponse(94, builder)) {
            int temp = Integer.parseInt(builder.toString());
            if (temp != TerminalSettings.dispatchCount) {
                TerminalSettings.dispatchCount = temp;
                broadcastStatusChange();
            }
        }
    }

    /**
     * Called inside the send methods' synchronized blocks, so the lock stays held during the
     * dialog start and the optional five-second sleep.
     */
    void showConnectionError() {
        // With automatState nonzero, alertShown makes this a one-time dialog until something else
        // clears the flag. With 0, every failure shows the dialog.
        if (this.automatState != 0) {
            if (TerminalSettings.alertShown) {
                return;
            }
            TerminalSettings.alertShown = true;
        }
        // The default failure text. States 11 and 12 replace it with auto-queue texts, and any
        // other nonzero state keeps it.
        String errorText = "Brak połączenia.\nSpróbuj ponownie.";
        if (this.automatState == 11) {
            errorText = "Automat 'Na postój'\n\nBrak połączenia z serwerem.";
        } else if (this.automatState == 12) {
            errorText = "Automat 'Z postoju'\n\nBrak połączenia z serwerem.";
        }
        Intent errorIntent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
        errorIntent.putExtra("display", errorText);
        // Only nonzero automat states tag the dialog, which lets the dialog tell an automatic
        // failure from a manual one.
        if (this.automatState != 0) {
            errorIntent.putExtra("automat_gps_info", true);
        }
        // NEW_TASK is needed when starting an activity from the application context.
        errorIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        TerminalSettings.appContext.startActivity(errorIntent);
        // The five-second pause happens only for automat states. It delays the caller's next
        // attempt while the dialog is up.
        if (this.automatState != 0) {
            try {
                Thread.sleep(5000L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs after an accepted order or exchange reply that has an address or an order id.
     * arrivalChecks, arrivalThreshold, arrivalRadiusKm and arrivalDisplayText come from login
     * fields 100, 93, 101 and 102. A value of 0 for arrivalChecks turns the watch off.
     */
    void startArrivalCheck() {
        if (TerminalSettings.arrivalChecks == 0) {
            return;
        }
        double latitude;
        double longitude;
        double currentSpeed;
        double currentAccuracy;
        // Position, speed and accuracy are read together under gpsLock so they come from one fix.
        // gpsSpeed is divided by 6 before comparing with arrivalThreshold, so 30 becomes 5.0.
        synchronized (TerminalSettings.gpsLock) {
            latitude = TerminalSettings.posLatitude;
            longitude = TerminalSettings.posLongitude;
            currentSpeed = TerminalSettings.posSpeedF / 6.0F;
            currentAccuracy = TerminalSettings.posAccuracy;
        }
        // For example, threshold 5 with posSpeedF 36 gives 6.0, which is above 5, so no watch
        // starts.
        if (currentSpeed > TerminalSettings.arrivalThreshold) {
            return;
        }
        // An accuracy of 10 or worse ends here too, so a watch starts only from a slow and precise
        // fix.
        if (currentAccuracy >= 10.0F) {
            return;
        }
        // Watches the position for a while and alerts if the taxi stays put at the pickup point
        class ArrivalAlertThread extends Thread {
            /**
             * The pickup position captured when the watch was started. Later samples are measured
             * against it.
             */
            double targetLat;
            double targetLon;

            ArrivalAlertThread(double latitude, double longitude) {
                this.targetLat = latitude;
                this.targetLon = longitude;
            }

            @Override
            public void run() {
                // Samples once a second, arrivalChecks times. A sample faster than the threshold
                // neither cancels the watch nor counts against it; only slow samples are checked.
                // Logging out at any time ends the thread without an alert.
                for (int i = 0; i < TerminalSettings.arrivalChecks; i++) {
                    try {
                        Thread.sleep(1000L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if (!TerminalSettings.isTripActive()) {
                        return;
                    }
                    double currentLat;
                    double currentLon;
                    double currentSpeed;
                    double currentAccuracy;
                    synchronized (TerminalSettings.gpsLock) {
                        currentLat = TerminalSettings.posLatitude;
                        currentLon = TerminalSettings.posLongitude;
                        currentSpeed = TerminalSettings.posSpeedF / 6.0F;
                        currentAccuracy = TerminalSettings.posAccuracy;
                    }
                    if (currentSpeed <= TerminalSettings.arrivalThreshold) {
                        // distanceOk is true when the taxi is too far away. With radius 3 the
                        // limit is 300, in the units that greatCircleDistance returns. A radius of
                        // 0 or less turns the distance test off. The arguments go in
                        // longitude-first order.
                        boolean distanceOk = TerminalSettings.arrivalRadiusKm > 0
                                && TerminalUtils.greatCircleDistance(this.targetLon, this.targetLat, currentLon, currentLat) > TerminalSettings.arrivalRadiusKm * 100;
                        // A slow sample that is imprecise or outside the radius cancels the watch,
                        // so an alert needs every slow sample to be precise and inside the radius.
                        if (currentAccuracy >= 10.0F || distanceOk) {
                            return;
                        }
                    }
                }
                // The alert fires only after all samples have passed and the trip is still active.
                // It shows arrivalDisplayText with startAlarm 2.
                if (TerminalSettings.isTripActive()) {
                    Intent intent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
                    intent.putExtra("display", TerminalSettings.arrivalDisplayText);
                    intent.putExtra(Constants.startAlarm, 2);
                    int app = TerminalUtils.detectNavigationApp(TerminalSettings.appContext);
                    if (app >= 0 && app < 199) {
                        intent.putExtra(Constants.intentMapOn, app);
                    }
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TerminalSettings.appContext.startActivity(intent);
                }
            }
        }
        // The thread gets the position read under gpsLock above, not a later reading.
        new ArrivalAlertThread(latitude, longitude).start();
    }

    /**
     * Answers a prompt. command picks the kind (replyMessage, replyOrder or replyExchange), id
     * names the message, order or exchange entry, and flag is the driver's choice. The returned
     * record is always non-null, and markSent is called only when the server answered.
     */
    OrderRecord sendCommand(String command, int id, int flag) {
        OrderRecord record = new OrderRecord();
        record.setTimestamp(this.timestamp);
        record.setCommand(command);
        // Without an active trip no request is made: the login screen opens and the record comes
        // back unsent.
        if (!TerminalSettings.isTripActive()) {
            showLoginScreen();
            return record;
        }
        synchronized (TerminalSettings.commandLock) {
            // Checked again under commandLock because the trip may have ended while this thread
            // waited for the lock.
            if (TerminalSettings.isTripActive()) {
                TerminalLink terminalLink = new TerminalLink();
                // Field 83 carries the prompt's id for all three reply kinds. Field 80 then tells
                // which kind it is.
                terminalLink.addIntCommand(83, id);
                if (command.equals(Constants.replyMessage)) {
                    terminalLink.addIntCommand(80, TerminalSettings.messageType);
                    String value = "OK";
                    // For messages the answer text goes in field 52. replyYes sends "T", replyNo
                    // sends "N", and any other flag sends "OK". All of them use request 99.
                    if (flag == TerminalSettings.replyYes) {
                        value = "T";
                    } else if (flag == TerminalSettings.replyNo) {
                        value = "N";
                    }
                    terminalLink.addCommand(52, value);
                    terminalLink.buildRequest(99);
                } else if (command.equals(Constants.replyOrder)) {
                    terminalLink.addIntCommand(80, TerminalSettings.orderType);
                    // Orders: busy uses request 95, no uses 92 and anything else uses 90. Exchange
                    // entries: no uses 93 and anything else uses 91.
                    if (flag == TerminalSettings.replyBusy) {
                        terminalLink.buildRequest(95);
                    } else if (flag == TerminalSettings.replyNo) {
                        terminalLink.buildRequest(92);
                    } else {
                        terminalLink.buildRequest(90);
                    }
                } else if (command.equals(Constants.replyExchange)) {
                    terminalLink.addIntCommand(80, TerminalSettings.gieldaType);
                    if (flag == TerminalSettings.replyNo) {
                        terminalLink.buildRequest(93);
                    } else {
                        terminalLink.buildRequest(91);
                    }
                }
                if (terminalLink.connectBest(false) > 0) {
                    TerminalSettings.markActivity(true);
                    record.markSent();
                    // Status fields are applied before the result is read, so the eventFlags test
                    // below sees this answer's flags unless applyTerminalStatus judged the answer
                    // stale.
                    applyTerminalStatus(terminalLink);
                    StringBuilder builder = new StringBuilder();
                    // Without field 60 nothing else from the answer is applied to the record.
                    // Without field 61 the order details are skipped as well.
                    if (terminalLink.takeResponse(60, builder)) {
                        record.setResultCode(Integer.parseInt(builder.toString()));
                        if (terminalLink.takeResponse(61, builder)) {
                            String temp = builder.toString();
                            record.setResultText(temp);
                            if (command.equals(Constants.replyMessage)) {
                                record.setResultText(temp);
                            } else if (command.equals(Constants.replyOrder) || command.equals(Constants.replyExchange)) {
                                int orderId;
                                // A missing field 83 gives order id 0. The arrival watch and the
                                // pending-tick reset then depend on the other conditions.
                                if (terminalLink.takeResponse(83, builder)) {
                                    orderId = Integer.parseInt(terminalLink.responses.get(0));
                                } else {
                                    orderId = 0;
                                }
                                // Pending ticks are cleared when bit 0x20000000 of eventFlags is
                                // set, when the server returned an order id, or when the driver
                                // replied busy.
                                if ((TerminalSettings.eventFlags & 0x20000000) > 0 || orderId > 0 || flag == TerminalSettings.replyBusy) {
                                    TerminalSettings.setPendingTicks(0);
                                }
                                terminalLink.takeResponse(77, builder);
                                String line0 = builder.toString();
                                terminalLink.takeResponse(69, builder);
                                String line1 = builder.toString();
                                int smsOk = terminalLink.takeResponse(76, builder) ? Integer.parseInt(builder.toString()) : 0;
                                int rbgOk = terminalLink.takeResponse(79, builder) ? Integer.parseInt(builder.toString()) : 0;
                                int breakOn = terminalLink.takeResponse(112, builder) ? Integer.parseInt(builder.toString()) : 0;
                                terminalLink.takeResponse(68, builder);
                                // Field 68 holds the order's XML. If it does not parse, both
                                // target coordinates stay 0.
                                OrderRequest orderRequest = new DataFile().parseRecordResultXml(builder.toString());
                                int targetLat;
                                int targetLon;
                                if (orderRequest != null) {
                                    // Target longitude is taken from details.paymentType and
                                    // latitude from details.paymentStatus.
                                    targetLon = orderRequest.details.paymentType;
                                    targetLat = orderRequest.details.paymentStatus;
                                    if (orderRequest.orderNumber.length() > 0) {
                                        record.intent.putExtra(Constants.smsSbt, orderRequest.orderNumber);
                                    }
                                    // The reservation SMS is sent only when the tariff is not
                                    // empty and vehicleName has at least 6 characters.
                                    if (orderRequest.tariff.length() > 0 && orderRequest.vehicleName.length() >= 6) {
                                        new ReservationNotifier().sendSms(orderId, orderRequest.vehicleName, orderRequest.tariff);
                                    }
                                } else {
                                    targetLat = 0;
                                    targetLon = 0;
                                }
                                // These extras describe the accepted order for whoever handles the
                                // returned record. They are set even when the result code is not
                                // 0.
                                record.intent.putExtra("display", temp);
                                record.intent.putExtra("gmap_adres", line0);
                                record.intent.putExtra("id_zlecenia", orderId);
                                record.intent.putExtra(Constants.smsOk, smsOk);
                                record.intent.putExtra("tel_klienta", line1);
                                record.intent.putExtra("rbg_ok", rbgOk);
                                record.intent.putExtra("target_gps_lon", targetLon);
                                record.intent.putExtra("target_gps_lat", targetLat);
                                record.intent.putExtra(Constants.breakOn, breakOn);
                                // The arrival watch starts when there is an address or an order
                                // id. startArrivalCheck then applies its own speed and accuracy
                                // gates.
                                if (line0.length() > 0 || orderId > 0) {
                                    startArrivalCheck();
                                }
                                // Only successful exchange replies change the local list.
                                if (command.equals(Constants.replyExchange) && record.getResultCode() == 0) {
                                    if (flag == TerminalSettings.replyNo) {
                                        synchronized (TerminalSettings.gieldaLock) {
                                            // The first entry whose count equals the declined id
                                            // is removed and the loop stops, so removing it does
                                            // not upset the index. With no match, no refresh
                                            // broadcast is sent.
                                            for (int i3 = 0; i3 < TerminalSettings.gieldaItems.size(); i3++) {
                                                if (TerminalSettings.gieldaItems.get(i3).count == id) {
                                                    TerminalSettings.gieldaItems.remove(i3);
                                                    Intent intent = new Intent("JEST_NOWA_GIELDA");
                                                    TerminalSettings.appContext.sendBroadcast(intent);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // An accepted exchange entry closes the exchange screen.
                                    if (flag == TerminalSettings.replyYes) {
                                        Intent intent2 = new Intent("BROADCAST_ZAMKNIJ_ACTIVITY_GIELDA");
                                        TerminalSettings.appContext.sendBroadcast(intent2);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Marks the failed contact before showing the error, so activity tracking sees
                    // the failure even while the dialog or sleep is pending.
                    TerminalSettings.markActivity(false);
                    showConnectionError();
                }
            }
            return record;
        }
    }

    /**
     * The three wrappers only build the argument list. sendCommandRequest maps up to six arguments
     * to fields 52, 53, 54, 55, 190 and 191 and ignores any beyond those.
     */
    OrderRecord sendSimpleCommand(String command) {
        return sendCommandRequest(command, new ArrayList<>());
    }

    OrderRecord sendCommandWithArg(String command, String arg1) {
        List<String> args = new ArrayList<>();
        args.add(arg1);
        return sendCommandRequest(command, args);
    }

    OrderRecord sendCommandWithArgs(String command, String arg1, String arg2) {
        List<String> args = new ArrayList<>();
        args.add(arg1);
        args.add(arg2);
        return sendCommandRequest(command, args);
    }

    /**
     * Runs one named command. It adds the arguments and any command-specific fields, maps the name
     * to a request code, and sends the request. It then applies the shared status fields and
     * finishes with per-command handling, which may open or close screens, store data or show the
     * result text. The record is returned in every case. It is marked sent only when connectBest
     * reported success.
     */
    OrderRecord sendCommandRequest(String command, List<String> args) {
        // str starts as the command but is blanked when field 99 arrives. After that it matches
        // none of the later per-command tests, and only the generic dialog at the end can still
        // run.
        String str = command;
        OrderRecord record = new OrderRecord();
        record.setTimestamp(this.timestamp);
        record.setCommand(command);
        // Login is the only command allowed without an active trip. Every other command opens the
        // login screen and returns an unsent record.
        if (!TerminalSettings.isTripActive() && !command.equals(Constants.dispatcherLogin)) {
            showLoginScreen();
            return record;
        }
        synchronized (TerminalSettings.requestLock) {
            // The same test is repeated under requestLock because the trip state can change while
            // the thread waits.
            if (TerminalSettings.isTripActive() || command.equals(Constants.dispatcherLogin)) {
                TerminalLink terminalLink = new TerminalLink();
                if (args.size() > 0) {
                    terminalLink.addCommand(52, args.get(0));
                    if (args.size() > 1) {
                        terminalLink.addCommand(53, args.get(1));
                        if (args.size() > 2) {
                            terminalLink.addCommand(54, args.get(2));
                            if (args.size() > 3) {
                                terminalLink.addCommand(55, args.get(3));
                                if (args.size() > 4) {
                                    terminalLink.addCommand(190, args.get(4));
                                    if (args.size() > 5) {
                                        terminalLink.addCommand(191, args.get(5));
                                    }
                                }
                            }
                        }
                    }
                }
                if (command.equals(Constants.dispatcherLogin)) {
                    // Login adds device info, device id, the local IP with ".." collapsed to ".",
                    // the stored stops hash, a fresh salt and the config hash. The stops and
                    // config hashes let the server decide whether to send area data again.
                    terminalLink.addCommand(59, TerminalSettings.deviceInfo);
                    terminalLink.addCommand(58, TerminalSettings.deviceId);
                    terminalLink.addCommand(57, new CToolsCpp().getcurrip().replace("..", "."));
                    terminalLink.addCommand(56, AreaRepository.stopsHash);
                    if (TerminalSettings.stateFlagN) {
                        terminalLink.addCommand(53, "1");
                    }
                    // Each login draws a new random salt, and a draw of 0 becomes 1, so the salt
                    // is never 0. Every status poll sends it back as field 53.
                    TerminalSettings.sessionSalt = new SecureRandom().nextInt();
                    if (TerminalSettings.sessionSalt == 0) {
                        TerminalSettings.sessionSalt++;
                    }
                    terminalLink.addCommand(54, Integer.toString(TerminalSettings.sessionSalt));
                    // Clearing the last id and time makes the first answer after login pass the
                    // stale-answer test in applyTerminalStatus.
                    TerminalSettings.lastRequestId = 0;
                    TerminalSettings.lastRequestTime = 0L;
                    terminalLink.addCommand(220, AreaRepository.configHash);
                } else if (command.equals("stan_na_postojach")) {
                    // The request carries the current standing values. Field 114 is added only
                    // when delayUntilMillis has reached standingLimit.
                    terminalLink.addIntCommand(73, TerminalSettings.standingA);
                    terminalLink.addIntCommand(74, TerminalSettings.standingB);
                    if (TerminalSettings.delayUntilMillis >= TerminalSettings.standingLimit) {
                        terminalLink.addIntCommand(114, TerminalSettings.standingSlot);
                    }
                }
                // Maps the command name to a request code. Some names share a code: three
                // auto-queue forms use 11, the three timed-list forms use 304, the order list and
                // its paging forms use 306, and both dispatcher SMS forms use 308. A name that
                // matches nothing gets no buildRequest call.
                if (command.equals("na_postoj") || command.equals(Constants.autoQueueEnable) || command.equals(Constants.autoQueueAlt)) {
                    terminalLink.buildRequest(11);
                } else if (command.equals("stan_na_postojach")) {
                    terminalLink.buildRequest(10);
                } else if (command.equals("przedluz_dojazd_do_klienta")) {
                    terminalLink.buildRequest(49);
                } else if (command.equals("na_pierwszego")) {
                    terminalLink.buildRequest(51);
                } else if (command.equals("na_postoj_dojazd_wolny")) {
                    terminalLink.buildRequest(31);
                } else if (command.equals("na_postoj_dojazd_zajety")) {
                    terminalLink.buildRequest(40);
                } else if (command.equals("na_postoj_slupek")) {
                    terminalLink.buildRequest(41);
                } else if (command.equals("przerwa_wpracy_koniec")) {
                    terminalLink.buildRequest(15);
                } else if (command.equals(Constants.workBreak)) {
                    terminalLink.buildRequest(14);
                } else if (command.equals("info_o_taxi")) {
                    terminalLink.buildRequest(27);
                } else if (command.equals("z_postoju")) {
                    terminalLink.buildRequest(12);
                } else if (command.equals("historia")) {
                    terminalLink.buildRequest(17);
                } else if (command.equals("mina")) {
                    terminalLink.buildRequest(20);
                } else if (command.equals(Constants.badAddress)) {
                    terminalLink.buildRequest(22);
                } else if (command.equals(Constants.clientPhone)) {
                    terminalLink.buildRequest(28);
                } else if (command.equals("awaria_samochodu")) {
                    terminalLink.buildRequest(45);
                } else if (command.equals("klient_w_taxi")) {
                    terminalLink.buildRequest(46);
                } else if (command.equals("prrz")) {
                    terminalLink.buildRequest(54);
                } else if (command.equals("lapka_z_postoju")) {
                    terminalLink.buildRequest(50);
                } else if (command.equals("statystyka")) {
                    terminalLink.buildRequest(32);
                } else if (command.equals("statystyka_mc")) {
                    terminalLink.buildRequest(48);
                } else if (command.equals(Constants.shiftEnd)) {
                    terminalLink.buildRequest(2);
                } else if (command.equals(Constants.dispatcherLogin)) {
                    terminalLink.buildRequest(1);
                } else if (command.equals("zmiana_hasla")) {
                    terminalLink.buildRequest(33);
                } else if (command.equals("alarm")) {
                    terminalLink.buildRequest(21);
                } else if (command.equals("wiadomosc")) {
                    terminalLink.buildRequest(29);
                } else if (command.equals("sms")) {
                    terminalLink.buildRequest(53);
                } else if (command.equals("podglad_gielda")) {
                    terminalLink.buildRequest(36);
                } else if (command.equals("podglad_terminowe")) {
                    terminalLink.buildRequest(47);
                } else if (command.equals("podglad_zlecen")) {
                    terminalLink.buildRequest(42);
                } else if (command.equals("zwrot_zlecenia")) {
                    terminalLink.buildRequest(35);
                } else if (command.equals("rbg")) {
                    terminalLink.buildRequest(34);
                } else if (command.equals("ostatnie_wiadomosci")) {
                    terminalLink.buildRequest(43);
                } else if (command.equals("lista_ogloszen")) {
                    terminalLink.buildRequest(52);
                } else if (command.equals("postoje_info")) {
                    terminalLink.buildRequest(37);
                } else if (command.equals("taxi_pracujacy")) {
                    terminalLink.buildRequest(38);
                } else if (command.equals(Constants.orderValueList)) {
                    terminalLink.buildRequest(25);
                } else if (command.equals("plan_dyzurow")) {
                    terminalLink.buildRequest(44);
                } else if (command.equals("app_oceny")) {
                    terminalLink.buildRequest(39);
                } else if (command.equals(Constants.summaryRbg)) {
                    terminalLink.buildRequest(26);
                } else if (command.equals(Constants.companyRbgList)) {
                    terminalLink.buildRequest(24);
                } else if (command.equals(Constants.mobilePaymentCheck)) {
                    terminalLink.buildRequest(55);
                } else if (command.equals(Constants.mobilePaymentSet)) {
                    terminalLink.buildRequest(56);
                } else if (command.equals(Constants.mobilePaymentSum)) {
                    terminalLink.buildRequest(57);
                } else if (command.equals(Constants.mapTaxi)) {
                    terminalLink.buildRequest(60);
                } else if (command.equals(Constants.mapQueue)) {
                    terminalLink.buildRequest(61);
                } else if (command.equals(Constants.mapDistrict)) {
                    terminalLink.buildRequest(62);
                } else if (command.equals(Constants.mapCity)) {
                    terminalLink.buildRequest(63);
                } else if (command.equals(Constants.registerOrder)) {
                    terminalLink.buildRequest(70);
                } else if (command.equals(Constants.registerDispatcherSet)) {
                    terminalLink.buildRequest(75);
                } else if (command.equals(Constants.registerDispatcherGet)) {
                    terminalLink.buildRequest(76);
                } else if (command.equals(Constants.mobileDispatcher)) {
                    terminalLink.buildRequest(300);
                    // Only the mobile dispatcher request sets its own retry value, 30, before
                    // sending.
                    terminalLink.setRetries(30);
                } else if (command.equals(Constants.dispatcherInfo)) {
                    terminalLink.buildRequest(302);
                } else if (command.equals(Constants.dispatcherTimed) || command.equals(Constants.dispatcherTimedNext) || command.equals(Constants.dispatcherTimedPrev)) {
                    terminalLink.buildRequest(304);
                } else if (command.equals(Constants.dispatcherOrders)) {
                    terminalLink.buildRequest(306);
                } else if (command.equals(Constants.dispatcherClientData)) {
                    terminalLink.buildRequest(320);
                } else if (command.equals(Constants.dispatcherChangeMessageStatus)) {
                    terminalLink.buildRequest(350);
                } else if (command.equals(Constants.dispatcherOrdersPrev) || command.equals(Constants.dispatcherOrdersNext)) {
                    terminalLink.buildRequest(306);
                } else if (command.equals(Constants.orderFetch)) {
                    terminalLink.buildRequest(362);
                } else if (command.equals(Constants.orderFetchWithdraw)) {
                    terminalLink.buildRequest(366);
                } else if (command.equals(Constants.orderFetchRejected)) {
                    terminalLink.buildRequest(367);
                } else if (command.equals(Constants.orderFetchReturned)) {
                    terminalLink.buildRequest(368);
                } else if (command.equals(Constants.dispatcherSendMessage)) {
                    terminalLink.buildRequest(352);
                } else if (command.equals(Constants.orderCancel)) {
                    terminalLink.buildRequest(360);
                } else if (command.equals(Constants.orderMine)) {
                    terminalLink.buildRequest(364);
                } else if (command.equals(Constants.suggestTaxi)) {
                    terminalLink.buildRequest(390);
                } else if (command.equals(Constants.suggestReleaseTaxi)) {
                    terminalLink.buildRequest(392);
                } else if (command.equals(Constants.suggestToTerminal)) {
                    terminalLink.buildRequest(396);
                } else if (command.equals(Constants.suggestToAll)) {
                    terminalLink.buildRequest(398);
                } else if (command.equals(Constants.timedExecute)) {
                    terminalLink.buildRequest(374);
                } else if (command.equals(Constants.timedFetch)) {
                    terminalLink.buildRequest(372);
                } else if (command.equals(Constants.timedCancel)) {
                    terminalLink.buildRequest(370);
                } else if (command.equals(Constants.timedSave)) {
                    terminalLink.buildRequest(378);
                } else if (command.equals(Constants.taxiBreak)) {
                    terminalLink.buildRequest(330);
                } else if (command.equals(Constants.blacklist)) {
                    terminalLink.buildRequest(410);
                } else if (command.equals(Constants.blacklistAdd)) {
                    terminalLink.buildRequest(412);
                } else if (command.equals(Constants.blacklistRemove)) {
                    terminalLink.buildRequest(414);
                } else if (command.equals(Constants.adminSetPassword)) {
                    terminalLink.buildRequest(500);
                } else if (command.equals(Constants.adminSetPhone)) {
                    terminalLink.buildRequest(501);
                } else if (command.equals(Constants.adminGetSuspensions)) {
                    terminalLink.buildRequest(510);
                } else if (command.equals(Constants.adminAddSuspension)) {
                    terminalLink.buildRequest(512);
                } else if (command.equals(Constants.adminDeleteSuspension)) {
                    terminalLink.buildRequest(514);
                } else if (command.equals(Constants.dispatcherSms) || command.equals(Constants.dispatcherSmsPrev)) {
                    terminalLink.buildRequest(308);
                }
                if (terminalLink.connectBest(false) > 0) {
                    TerminalSettings.markActivity(true);
                    record.markSent();
                    StringBuilder builder = new StringBuilder();
                    // Without field 60 none of the processing below runs: no status is applied and
                    // no per-command handling or dialog happens.
                    if (terminalLink.takeResponse(60, builder)) {
                        record.setResultCode(Integer.parseInt(builder.toString()));
                        // Only a successful login applies the settings in the answer, marks events
                        // as present and broadcasts the login.
                        if (record.getResultCode() == 0 && command.equals(Constants.dispatcherLogin)) {
                            applySettingsFromResponse(terminalLink);
                            TerminalSettings.hasEvents = true;
                            Intent intent = new Intent("BROADCAST_LOGOWANIE");
                            TerminalSettings.appContext.sendBroadcast(intent);
                        }
                        applyTerminalStatus(terminalLink);
                        // Commands that change the taxi's queue or work state clear the pending
                        // tick count.
                        if (command.equals("na_postoj_dojazd_wolny") || command.equals("na_postoj_dojazd_zajety") || command.equals("na_postoj_slupek") || command.equals(Constants.workBreak) || command.equals("z_postoju") || command.equals("lapka_z_postoju") || command.equals(Constants.shiftEnd)) {
                            TerminalSettings.setPendingTicks(0);
                        }
                        // Ending a shift logs out only when hasFlag10000000 is set. It moves to
                        // logoutState, turns the dispatcher off, drops terminalData and broadcasts
                        // the logout.
                        if (command.equals(Constants.shiftEnd) && TerminalSettings.hasFlag10000000()) {
                            TerminalSettings.setEventCountDouble(TerminalSettings.logoutState);
                            TerminalSettings.dispatcherActive = false;
                            TerminalSettings.terminalData = null;
                            TerminalSettings.hasEvents = false;
                            Intent intent2 = new Intent("BROADCAST_WYLOGOWANIE");
                            TerminalSettings.appContext.sendBroadcast(intent2);
                        }
                        // The first of these commands after hasAutoQueue was cleared sets it again
                        // and moves to onlineState. "na_postoj" counts only when automatState is
                        // 0, which keeps automatic queueing out of this path.
                        if (!TerminalSettings.hasAutoQueue && ((command.equals("na_postoj") && this.automatState == 0) || command.equals("na_pierwszego") || command.equals("na_postoj_dojazd_wolny") || command.equals("na_postoj_dojazd_zajety") || command.equals(Constants.dispatcherLogin) || command.equals("przerwa_wpracy_koniec") || command.equals("na_postoj_slupek"))) {
                            TerminalSettings.hasAutoQueue = true;
                            TerminalSettings.setEventCountDouble(TerminalSettings.onlineState);
                        }
                        // Every command that gets a result clears alarmActive except "alarm",
                        // which sets it. While alarmActive is set, status polls use a 15-second
                        // wait.
                        if (command.equals("alarm")) {
                            TerminalSettings.alarmActive = true;
                            TerminalSettings.setEventCountDouble(TerminalSettings.logoutState);
                        } else {
                            TerminalSettings.alarmActive = false;
                        }
                        // Field 99 overrides the normal result. The record gets the leading number
                        // of the field and code 49, events are cleared, and str is blanked so the
                        // command-specific handling below is skipped.
                        if (terminalLink.takeResponse(99, builder)) {
                            record.setPayloadNumber(TerminalUtils.parseLeadingInt(builder.toString()));
                            TerminalSettings.hasEvents = false;
                            str = "";
                            record.setResultCode(49);
                        }
                        // The server's text is kept in the record even when the dialog below is
                        // suppressed.
                        terminalLink.takeResponse(61, builder);
                        String temp2 = builder.toString();
                        record.setResultText(temp2);
                        // For these commands the text is not shown in the generic dialog at the
                        // end. It stays available in the record's resultText.
                        if (str.equals("z_postoju") || str.equals("zwrot_zlecenia") || str.equals(Constants.shiftEnd) || str.equals("mina") || str.equals(Constants.clientPhone) || str.equals("awaria_samochodu") || str.equals("klient_w_taxi") || str.equals("lapka_z_postoju") || str.equals(Constants.workBreak) || str.equals("przerwa_wpracy_koniec") || str.equals("przedluz_dojazd_do_klienta") || str.equals("na_postoj_dojazd_wolny") || str.equals("na_postoj_dojazd_zajety") || str.equals("na_postoj_slupek") || str.equals("na_postoj") || str.equals("zmiana_hasla") || str.equals("na_pierwszego") || str.equals("wiadomosc") || str.equals("info_o_taxi") || str.equals("alarm") || str.equals("sms") || str.equals("prrz") || str.equals("rbg") || str.equals("bledny_adres") || str.equals(Constants.mobilePaymentCheck) || str.equals(Constants.mobilePaymentSet) || str.equals(Constants.registerDispatcherSet) || str.equals(Constants.registerDispatcherGet) || str.equals(Constants.registerOrder)) {
                            temp2 = "";
                        }
                        // Auto-queue results work as follows. Code 6 stores the first argument as
                        // lastParkedZone, or 0 when the argument is missing or not numeric. Code 31,
                        // like any other nonzero code, turns autoSwitch off for good.
                        if (str.equals(Constants.autoQueueEnable)) {
                            temp2 = "";
                            if (record.getResultCode() == 6) {
                                int recordId;
                                if (args.size() > 0) {
                                    try {
                                        recordId = Integer.parseInt(args.get(0));
                                    } catch (NumberFormatException e) {
                                        recordId = 0;
                                    }
                                } else {
                                    recordId = 0;
                                }
                                TerminalSettings.lastParkedZone = recordId;
                            } else if (record.getResultCode() == 31) {
                                this.autoSwitch = false;
                            } else if (record.getResultCode() != 0) {
                                this.autoSwitch = false;
                            }
                        }
                        // pendingId and pendingText change together under pendingTextLock, so code
                        // that also holds the lock sees the new id only with the cleared text.
                        if (record.getResultCode() == 0 && str.equals(Constants.registerOrder)) {
                            // The first item of field 83 is the registered order's id. Without
                            // that field, pendingId and pendingText stay unchanged.
                            terminalLink.parseResponses(83);
                            if (terminalLink.responses.size() > 0) {
                                int recordId = Integer.parseInt(terminalLink.responses.get(0));
                                synchronized (TerminalSettings.pendingTextLock) {
                                    TerminalSettings.pendingId = recordId;
                                    TerminalSettings.pendingText.setLength(0);
                                }
                            }
                        }
                        // A successful sms or rbg command closes its own screen.
                        if (record.getResultCode() == 0 && str.equals("sms")) {
                            Intent intent3 = new Intent("BROADCAST_ZAMKNIJ_ACTIVITY_LISTA_SMS");
                            TerminalSettings.appContext.sendBroadcast(intent3);
                        } else if (record.getResultCode() == 0 && str.equals("rbg")) {
                            Intent intent4 = new Intent("BROADCAST_ZAMKNIJ_ACTIVITY_RBG");
                            TerminalSettings.appContext.sendBroadcast(intent4);
                        } else if (record.getResultCode() == 0 && str.equals("prrz")) {
                            // The id comes from the first argument, or 0 when the argument is
                            // missing or not a number. It is added to the recent list before the
                            // history broadcast, so listeners see it.
                            int orderId;
                            try {
                                if (args.size() > 0) {
                                    orderId = Integer.parseInt(args.get(0));
                                } else {
                                    orderId = 0;
                                }
                            } catch (NumberFormatException e2) {
                                orderId = 0;
                            }
                            TerminalSettings.addRecentId(orderId);
                            Intent intent5 = new Intent("BROADCAST_FUNKCJA_HISTORIA_PRRZ");
                            TerminalSettings.appContext.sendBroadcast(intent5);
                        } else if (str.equals("historia")) {
                            terminalLink.parseResponses(83);
                            int orderId = terminalLink.responses.size() > 0 ? Integer.parseInt(terminalLink.responses.get(0)) : Integer.MAX_VALUE;
                            int previousOk = terminalLink.takeResponse(75, builder) ? Integer.parseInt(builder.toString()) : 0;
                            int smsOk = terminalLink.takeResponse(76, builder) ? Integer.parseInt(builder.toString()) : 0;
                            int rbgOk = terminalLink.takeResponse(79, builder) ? Integer.parseInt(builder.toString()) : 0;
                            terminalLink.takeResponse(77, builder);
                            String recipient = builder.toString();
                            terminalLink.takeResponse(69, builder);
                            String body = builder.toString();
                            int breakOn = terminalLink.takeResponse(112, builder) ? Integer.parseInt(builder.toString()) : 0;
                            terminalLink.takeResponse(68, builder);
                            OrderRequest orderRequest2 = new DataFile().parseRecordResultXml(builder.toString());
                            int targetLon2;
                            int targetLat2;
                            if (orderRequest2 != null) {
                                targetLon2 = orderRequest2.details.paymentType;
                                targetLat2 = orderRequest2.details.paymentStatus;
                                if (orderRequest2.orderNumber.length() > 0) {
                                    record.intent.putExtra(Constants.smsSbt, orderRequest2.orderNumber);
                                }
                            } else {
                                targetLon2 = 0;
                                targetLat2 = 0;
                            }
                            record.intent.putExtra("display", temp2);
                            record.intent.putExtra("id_zlecenia", orderId);
                            record.intent.putExtra("poprzedni_ok", previousOk);
                            record.intent.putExtra(Constants.smsOk, smsOk);
                            record.intent.putExtra("rbg_ok", rbgOk);
                            // Field 77 goes to gmap_adres and field 69 to tel_klienta, the same
                            // mapping sendCommand uses.
                            record.intent.putExtra("gmap_adres", recipient);
                            record.intent.putExtra("tel_klienta", body);
                            record.intent.putExtra(Constants.breakOn, breakOn);
                            record.intent.putExtra("target_gps_lon", targetLon2);
                            record.intent.putExtra("target_gps_lat", targetLat2);
                            // The history data travels only in the record's intent, so no generic
                            // dialog is shown.
                            temp2 = "";
                        } else if (str.equals("stan_na_postojach")) {
                            // Below standingMax the standings come from fields 73 and 74. From
                            // standingMax on, field 122 is parsed into gieldaStats instead.
                            // sendStatusUpdate uses the same rule.
                            if (TerminalSettings.delayUntilMillis < TerminalSettings.standingMax) {
                                if (terminalLink.takeResponse(73, builder)) {
                                    TerminalSettings.standingA = Integer.parseInt(builder.toString());
                                }
                                if (terminalLink.takeResponse(74, builder)) {
                                    TerminalSettings.standingB = Integer.parseInt(builder.toString());
                                }
                            } else if (terminalLink.takeResponse(122, builder)) {
                                TerminalSettings.gieldaStats.parseIdList(builder.toString());
                            }
                            if (terminalLink.takeResponse(114, builder)) {
                                TerminalSettings.standingSlot = Integer.parseInt(builder.toString());
                            }
                            terminalLink.takeResponse(89, builder);
                            RecordStore.parse(builder.toString());
                        } else if (str.equals("podglad_gielda")) {
                            // A requested refresh rebuilds the exchange list without a sound or a
                            // screen.
                            updateGieldaList(terminalLink, Constants.gieldaSilent);
                        } else if ((str.equals("podglad_zlecen") && TerminalSettings.delayUntilMillis < TerminalSettings.orderLimit) || str.equals("podglad_terminowe") || str.equals("ostatnie_wiadomosci") || str.equals("lista_ogloszen") || str.equals("postoje_info") || str.equals("taxi_pracujacy") || str.equals("plan_dyzurow")) {
                            terminalLink.parseResponses(67);
                            record.setItems(new ArrayList<>(terminalLink.responses));
                        } else if (str.equals("podglad_zlecen")) {
                            terminalLink.takeResponse(68, builder);
                            record.setDetails(builder.toString());
                        } else if (str.equals("app_oceny") || str.equals("statystyka") || str.equals("statystyka_mc") || str.equals(Constants.summaryRbg) || str.equals(Constants.orderValueList) || str.equals(Constants.mobilePaymentCheck) || str.equals(Constants.companyRbgList)) {
                            terminalLink.takeResponse(68, builder);
                            record.setDetails(builder.toString());
                            temp2 = "";
                        }
                        // Any nonzero result closes the map screen. Otherwise the map is marked
                        // changed only when applyParams reports a change.
                        if (str.equals(Constants.mapTaxi) || str.equals(Constants.mapQueue) || str.equals(Constants.mapDistrict) || str.equals(Constants.mapCity)) {
                            if (record.getResultCode() != 0) {
                                Intent intent6 = new Intent("BROADCAST_ZAMKNIJ_ACTIVITY_MAPA_TAXI");
                                TerminalSettings.appContext.sendBroadcast(intent6);
                            } else if (terminalLink.takeResponse(68, builder) && TerminalSettings.applyParams(CDialogMapa.parseTaxiData(builder.toString()))) {
                                record.markMapChanged();
                            }
                        }
                        // Fields 151 and 152 are stored with saveData false and true respectively,
                        // and empty fields are skipped. terminalData must be non-null whenever
                        // either field has content; the shift-end logout sets it to null.
                        if (str.equals(Constants.mobileDispatcher)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(151, builder1);
                            if (builder1.toString().length() > 0) {
                                TerminalSettings.terminalData.saveData(false, builder1);
                            }
                            terminalLink.takeResponse(152, builder1);
                            if (builder1.toString().length() > 0) {
                                TerminalSettings.terminalData.saveData(true, builder1);
                            }
                            // Marks the dispatcher data as loaded, then opens the dispatcher
                            // screen on its info function and passes the open time from
                            // elapsedRealtime.
                            TerminalData.nizainicjalizowana = true;
                            Intent intent7 = new Intent(TerminalSettings.appContext, CDialogDyspozytorMobilny.class);
                            intent7.putExtra(Constants.function, Constants.dispatcherInfo);
                            intent7.putExtra(Constants.openedAt, SystemClock.elapsedRealtime());
                            intent7.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            TerminalSettings.appContext.startActivity(intent7);
                        } else if (str.equals(Constants.dispatcherInfo)) {
                            terminalLink.takeResponse(68, builder);
                            new DataFile().replaceStatusXml(builder.toString());
                        } else if (str.equals(Constants.dispatcherTimed) || str.equals(Constants.dispatcherTimedNext) || str.equals(Constants.dispatcherTimedPrev)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(68, builder1);
                            new DataFile().loadRecordsXml(builder1.toString(), Constants.recordsFresh);
                        } else if (str.equals(Constants.dispatcherOrders)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(68, builder1);
                            new DataFile().loadRecordsXml(builder1.toString(), Constants.recordsFresh);
                        } else if (str.equals(Constants.dispatcherOrdersPrev) || str.equals(Constants.dispatcherOrdersNext)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(68, builder1);
                            int direction = Constants.recordsAtEnd;
                            if (str.equals(Constants.dispatcherOrdersNext)) {
                                direction = Constants.recordsAtFront;
                            }
                            new DataFile().loadRecordsXml(builder1.toString(), direction);
                        } else if (str.equals(Constants.dispatcherSms)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(123, builder1);
                            new DataFile().loadSmsJson(builder1.toString(), Constants.smsModeCurrent);
                        } else if (str.equals(Constants.dispatcherSmsPrev)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(123, builder1);
                            new DataFile().loadSmsJson(builder1.toString(), Constants.smsModePrev);
                        } else if (str.equals(Constants.orderFetch)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(68, builder1);
                            new DataFile().replaceCurrentRecordXml(builder1.toString());
                        } else if (str.equals(Constants.orderCancel) || str.equals(Constants.orderMine)) {
                            // an accepted cancel or mine changes the order's status in the open orders list
                            if (record.getResultCode() == 0) {
                                Intent intent9 = new Intent("BROADCAST_FUNKCJA_DYSPOZYTOR_ZLECENIA_ZMIANA_STATUS_ZLECENIA");
                                intent9.putExtra(Constants.functionAlt, str);
                                TerminalSettings.appContext.sendBroadcast(intent9);
                            }
                        } else if (str.equals(Constants.suggestTaxi)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(68, builder1);
                            new DataFile().parseLocationXml(builder1.toString());
                        } else if (str.equals(Constants.suggestToTerminal) || str.equals(Constants.suggestToAll) || str.equals(Constants.timedCancel)) {
                            // no follow-up for these commands
                        } else if (str.equals(Constants.timedFetch)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(68, builder1);
                            new DataFile().replaceCurrentRecordXml(builder1.toString());
                        } else if (str.equals(Constants.timedExecute)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(68, builder1);
                            new DataFile().replaceCurrentRecordXml(builder1.toString());
                        } else if (str.equals(Constants.timedSave)) {
                            // no follow-up for this command
                        } else if (str.equals(Constants.orderFetchWithdraw) || str.equals(Constants.orderFetchRejected) || str.equals(Constants.orderFetchReturned)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(68, builder1);
                            new DataFile().replaceCurrentRecordXml(builder1.toString());
                        } else if (str.equals(Constants.dispatcherClientData)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(68, builder1);
                            new DataFile().parseCurrentRecordXml(builder1.toString());
                        } else if (str.equals(Constants.blacklist)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(68, builder1);
                            // Field 68 is passed whole to clearAndDispatch.
                            new PendingMessages();
                            PendingMessages.clearAndDispatch(builder1.toString());
                        } else if (str.equals(Constants.blacklistAdd) || str.equals(Constants.blacklistRemove) || str.equals(Constants.adminSetPassword) || str.equals(Constants.adminSetPhone)) {
                            // no follow-up for these commands
                        } else if (str.equals(Constants.adminGetSuspensions)) {
                            StringBuilder builder1 = new StringBuilder();
                            terminalLink.takeResponse(68, builder1);
                            new ListStore();
                            ListStore.storeList(builder1.toString());
                        } else if (!str.equals(Constants.adminAddSuspension) && !str.equals(Constants.adminDeleteSuspension) && temp2.length() > 0) {
                            Intent intent8 = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
                            intent8.putExtra("display", temp2);
                            intent8.putExtra("auto_close", this.autoCloseDelay);
                            intent8.putExtra(Constants.resultCode, record.getRequestId());
                            intent8.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            TerminalSettings.appContext.startActivity(intent8);
                        }
                    }
                } else {
                    // A failed connection shows the error. automatState decides whether this
                    // repeats and whether the caller sleeps.
                    TerminalSettings.markActivity(false);
                    showConnectionError();
                }
                // Runs whether or not the connection succeeded. autoQueueEnable with autoSwitch
                // still on, in the active or finished state, sets pending ticks to
                // Integer.MAX_VALUE. A blanked str from field 99 skips this.
                if (str.equals(Constants.autoQueueEnable) && this.autoSwitch && (TerminalSettings.currentState == TerminalSettings.stateActive || TerminalSettings.currentState == TerminalSettings.stateFinished)) {
                    TerminalSettings.setPendingTicks(Integer.MAX_VALUE);
                }
            }
        }
        return record;
    }

    /**
     * The periodic poll. It reports the terminal's prompt type, exchange and standing state,
     * status values, salt and optional payloads as request 1999. It then applies the answer,
     * including any pushed message, order, exchange change, dispatcher data or map update. Nothing
     * is sent when no trip is active. The record's result code is set only for field 99.
     */
    OrderRecord sendStatusUpdate() {
        OrderRecord record = new OrderRecord();
        synchronized (TerminalSettings.statusPollLock) {
            if (TerminalSettings.isTripActive()) {
                TerminalLink terminalLink = new TerminalLink();
                // With paymentProtect set and detectNavigationApp returning 200, only the message
                // type is reported. The same condition below turns a pushed message or order into
                // idleState so no prompt opens.
                if (TerminalSettings.paymentProtect && TerminalUtils.detectNavigationApp(TerminalSettings.appContext) == 200) {
                    terminalLink.addIntCommand(80, TerminalSettings.messageType);
                } else {
                    // idleState means no prompt is in progress, so field 80 is left out.
                    if (TerminalSettings.getMinTime() != TerminalSettings.idleState) {
                        terminalLink.addIntCommand(80, TerminalSettings.getMinTime());
                    }
                    // The order id goes out as 83 only for message or order types, and only when
                    // the list is in its saved mode and exchangeHidden is set. In every other case,
                    // including the exchange type, the exchange text is sent as 81.
                    if (TerminalSettings.getMinTime() != TerminalSettings.gieldaType && CDialogListaDynamicznaSpinner.currentMode == CDialogListaDynamicznaSpinner.savedMode && TerminalSettings.exchangeHidden) {
                        if (TerminalSettings.getMinTime() == TerminalSettings.messageType || TerminalSettings.getMinTime() == TerminalSettings.orderType) {
                            terminalLink.addIntCommand(83, TerminalSettings.messageOrderId);
                        }
                    } else {
                        // The exchange text is read under gieldaLock so it is not caught halfway
                        // through a rebuild in updateGieldaList.
                        synchronized (TerminalSettings.gieldaLock) {
                            terminalLink.addCommand(81, TerminalSettings.gieldaText.toString());
                        }
                    }
                }
                // While the map is open, its current state, token and selected name go out in
                // fields 210 to 212.
                if (TerminalSettings.mapActive) {
                    PendingOrderState params = TerminalSettings.getCurrentParams();
                    terminalLink.addIntCommand(210, params.state);
                    terminalLink.addCommand(211, params.token);
                    terminalLink.addCommand(212, params.selectedName);
                }
                if (TerminalSettings.shouldReportStands()) {
                    terminalLink.addIntCommand(82, RecordStore.headerValue);
                    terminalLink.addIntCommand(73, TerminalSettings.standingA);
                    terminalLink.addIntCommand(74, TerminalSettings.standingB);
                    if (TerminalSettings.delayUntilMillis >= TerminalSettings.standingLimit) {
                        terminalLink.addIntCommand(114, TerminalSettings.standingSlot);
                    }
                }
                // The standing values are sent on every poll, whether or not shouldReportStands is
                // true.
                terminalLink.addIntCommand(73, TerminalSettings.standingA);
                terminalLink.addIntCommand(74, TerminalSettings.standingB);
                // Field 86 with value 0 is sent only while hasAutoQueue is clear and the list is
                // in its saved mode.
                if (!TerminalSettings.hasAutoQueue && CDialogListaDynamicznaSpinner.currentMode == CDialogListaDynamicznaSpinner.savedMode) {
                    terminalLink.addIntCommand(86, 0);
                }
                // busyWait applies when hasFlag1 or hasFlag2 is set, otherwise idleWait. Login
                // clamps both to 15 to 120, and an active alarm forces 15.
                int waitTime = (TerminalSettings.hasFlag1() || TerminalSettings.hasFlag2()) ? TerminalSettings.busyWait : TerminalSettings.idleWait;
                if (TerminalSettings.alarmActive) {
                    waitTime = 15;
                }
                terminalLink.addIntCommand(85, waitTime);
                int statusFlags;
                int statusS;
                int statusR;
                int statusU;
                int statusT;
                // The five status values are copied under eventLock, the same lock
                // applyTerminalStatus writes under, so one poll reports a consistent set.
                synchronized (TerminalSettings.eventLock) {
                    statusFlags = TerminalSettings.eventFlags;
                    statusS = TerminalSettings.statusS;
                    statusR = TerminalSettings.statusR;
                    statusU = TerminalSettings.statusU;
                    statusT = TerminalSettings.statusT;
                }
                terminalLink.addIntCommand(64, statusFlags);
                terminalLink.addIntCommand(65, statusR);
                terminalLink.addIntCommand(66, statusS);
                terminalLink.addIntCommand(96, statusT);
                terminalLink.addIntCommand(97, statusU);
                if (TerminalSettings.dispatcherActive) {
                    // Field 84 lists "id|source|" for each DateSplitter, but only while the
                    // dispatcher screen is open. Otherwise an empty string is sent as long as the
                    // dispatcher is active.
                    StringBuilder btables = new StringBuilder();
                    if (CDialogDyspozytorMobilny.active) {
                        synchronized (TerminalSettings.queueLock) {
                            for (int i = 0; i < TerminalSettings.dateSplitters.size(); i++) {
                                DateSplitter rekord = TerminalSettings.dateSplitters.get(i);
                                btables.append(Integer.toString(rekord.id)).append("|").append(rekord.source).append("|");
                            }
                        }
                    }
                    terminalLink.addCommand(84, btables.toString());
                }
                if (TerminalSettings.stateFlagN) {
                    terminalLink.addCommand(52, "1");
                }
                // The salt drawn at login goes out with every poll.
                terminalLink.addCommand(53, Integer.toString(TerminalSettings.sessionSalt));
                if (TerminalSettings.sendPayload) {
                    terminalLink.addCommand(54, StatusCache.takePayload(false));
                }
                // Builds {"dymo":{"dk":…,"dd":…,"ts":…}} and adds "blc" only when blacklistMode is
                // 1. If JSON building fails, the payload stays empty and field 123 is left out.
                String dymoPayload = "";
                try {
                    JSONObject dymoObj = new JSONObject();
                    dymoObj.put("dk", TerminalSettings.dymoKind);
                    dymoObj.put("dd", TerminalSettings.dymoDd);
                    dymoObj.put("ts", TerminalSettings.dymoTs);
                    if (TerminalSettings.blacklistMode == 1) {
                        dymoObj.put("blc", CallBlacklist.getStatus());
                    }
                    JSONObject dymoWrapper = new JSONObject();
                    dymoWrapper.put("dymo", dymoObj);
                    dymoPayload = dymoWrapper.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (dymoPayload.length() > 0) {
                    terminalLink.addCommand(123, dymoPayload);
                }
                terminalLink.buildRequest(1999);
                // The retry count follows the announced wait. For example, busyWait 30 with
                // waitOffset 10 gives 40.
                terminalLink.setRetries(waitTime + TerminalSettings.waitOffset);
                // A positive result means the server answered. -2 is the only failure handled
                // below, and other non-positive results do nothing here.
                int attempts = terminalLink.connectBest(true);
                if (attempts > 0) {
                    TerminalSettings.markActivity(true);
                    record.markSent();
                    applyTerminalStatus(terminalLink);
                    StringBuilder builder = new StringBuilder();
                    if (terminalLink.takeResponse(60, builder)) {
                        // The standings are read before field 99 and field 98 are checked, so they
                        // are updated even on the override paths.
                        if (TerminalSettings.delayUntilMillis < TerminalSettings.standingMax) {
                            if (terminalLink.takeResponse(73, builder)) {
                                TerminalSettings.standingA = Integer.parseInt(builder.toString());
                            }
                            if (terminalLink.takeResponse(74, builder)) {
                                TerminalSettings.standingB = Integer.parseInt(builder.toString());
                            }
                        } else if (terminalLink.takeResponse(122, builder)) {
                            TerminalSettings.gieldaStats.parseIdList(builder.toString());
                        }
                        // 99 and 98 replace the normal path. Both skip all pushed data and show an
                        // alarm dialog only when text is present in 61. 99 also forces result 49
                        // and clears hasEvents.
                        if (terminalLink.takeResponse(99, builder)) {
                            record.setPayloadNumber(TerminalUtils.parseLeadingInt(builder.toString()));
                            TerminalSettings.hasEvents = false;
                            record.setResultCode(49);
                            // Returning here leaves the synchronized block, which releases
                            // statusPollLock.
                            if (!terminalLink.takeResponse(61, builder)) {
                                return record;
                            }
                            String message = builder.toString();
                            Intent errIntent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
                            errIntent.putExtra(Constants.display, message);
                            errIntent.putExtra(Constants.resultCode, record.getRequestId());
                            errIntent.putExtra(Constants.startAlarm, 2);
                            errIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            TerminalSettings.appContext.startActivity(errIntent);
                            TerminalUtils.showInfoNotification(R.string.notyfikacja_commander_z_postoju_za_brak_gps);
                        } else if (terminalLink.takeResponse(98, builder)) {
                            if (!terminalLink.takeResponse(61, builder)) {
                                return record;
                            }
                            Intent errIntent2 = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
                            errIntent2.putExtra("display", builder.toString());
                            errIntent2.putExtra(Constants.startAlarm, 2);
                            errIntent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            TerminalSettings.appContext.startActivity(errIntent2);
                            TerminalUtils.showInfoNotification(R.string.notyfikacja_commander_z_postoju_za_brak_gps);
                        } else if (terminalLink.takeResponse(80, builder)) {
                            int commandType = Integer.parseInt(builder.toString());
                            // Each update is applied and also flagged on the record, so the caller
                            // knows which views to redraw.
                            if (terminalLink.takeResponse(89, builder)) {
                                RecordStore.parse(builder.toString());
                                record.markRecordsChanged();
                            }
                            if (terminalLink.takeResponse(114, builder)) {
                                TerminalSettings.standingSlot = Integer.parseInt(builder.toString());
                                record.markStandChanged();
                            }
                            // Unlike the earlier read, field 74 is taken only when field 73 is
                            // present, and a station change is flagged only when both were
                            // present.
                            if (TerminalSettings.delayUntilMillis < TerminalSettings.standingMax) {
                                if (terminalLink.takeResponse(73, builder)) {
                                    TerminalSettings.standingA = Integer.parseInt(builder.toString());
                                    if (terminalLink.takeResponse(74, builder)) {
                                        TerminalSettings.standingB = Integer.parseInt(builder.toString());
                                        record.markStationChanged();
                                    }
                                }
                            } else if (terminalLink.takeResponse(122, builder)) {
                                TerminalSettings.gieldaStats.parseIdList(builder.toString());
                                record.markStationChanged();
                            }
                            if (terminalLink.takeResponse(140, builder) && TerminalSettings.applyParams(CDialogMapa.parseTaxiData(builder.toString()))) {
                                record.markMapChanged();
                            }
                            TerminalSettings.resetEventCounter();
                            // Under the same condition that limited the request to the message
                            // type, a pushed prompt becomes idleState and no dialog opens.
                            if (TerminalSettings.paymentProtect && TerminalUtils.detectNavigationApp(TerminalSettings.appContext) == 200) {
                                commandType = TerminalSettings.idleState;
                            }
                            // A message or order prompt needs text in field 61. Its id, from field
                            // 83 or 0, and its type are stored, so the next poll reports them back
                            // through fields 80 and 83.
                            if ((commandType == TerminalSettings.messageType || commandType == TerminalSettings.orderType) && terminalLink.takeResponse(61, builder)) {
                                String prompt = builder.toString();
                                int messageOrderId = 0;
                                if (terminalLink.takeResponse(83, builder)) {
                                    messageOrderId = Integer.parseInt(builder.toString());
                                }
                                // The type picks the prompt screen and the function extra, and
                                // both use startAlarm 2.
                                Intent promptIntent = commandType == TerminalSettings.messageType ? new Intent(TerminalSettings.appContext, CDialogPytanieWiadomosc.class) : new Intent(TerminalSettings.appContext, CDialogPytanieZlecenie.class);
                                promptIntent.putExtra("funkcja", commandType == TerminalSettings.messageType ? Constants.message : Constants.order);
                                promptIntent.putExtra("display", prompt);
                                promptIntent.putExtra("id_zlec_wiad", messageOrderId);
                                promptIntent.putExtra(Constants.startAlarm, 2);
                                int navigationApp = TerminalUtils.detectNavigationApp(TerminalSettings.appContext);
                                if (navigationApp >= 0 && navigationApp < 199) {
                                    promptIntent.putExtra(Constants.intentMapOn, navigationApp);
                                }
                                promptIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                                TerminalSettings.appContext.startActivity(promptIntent);
                                TerminalUtils.showInfoNotification(commandType == TerminalSettings.messageType ? R.string.notyfikacja_commander_wiadomosc : R.string.notyfikacja_commander_zlecenie);
                                TerminalSettings.messageOrderId = messageOrderId;
                                TerminalSettings.setMinTime(commandType);
                            }
                            // The exchange type refreshes the list only when hasAutoQueue is set
                            // or the list is not in its saved mode. For other types, text in 81
                            // still refreshes it with flag gieldaUpdate.
                            if (commandType == TerminalSettings.gieldaType) {
                                if (TerminalSettings.hasAutoQueue || CDialogListaDynamicznaSpinner.currentMode != CDialogListaDynamicznaSpinner.savedMode) {
                                    updateGieldaList(terminalLink, Constants.gieldaAlert);
                                    TerminalUtils.showInfoNotification(R.string.notyfikacja_commander_zmiana_na_gieldzie);
                                }
                            } else if (terminalLink.takeResponseFlag(81, builder)) {
                                updateGieldaList(terminalLink, Constants.gieldaUpdate);
                                TerminalUtils.showInfoNotification(R.string.notyfikacja_commander_zmiana_na_gieldzie);
                            }
                            // Dispatcher messages are handled only while dispatcherActive is set.
                            if (commandType == TerminalSettings.dispatcherType && TerminalSettings.dispatcherActive) {
                                handleDispatcherMessage(terminalLink);
                            }
                            // Field 141 entries are merged into statusCache, and listeners are
                            // told the list changed.
                            if (terminalLink.takeResponse(141, builder)) {
                                TerminalSettings.statusCache.mergeEntries(builder.toString());
                                Intent broadcastIntent = new Intent("BROADCAST_FUNKCJA_LISTA_ODSWIEZANA_NEW");
                                TerminalSettings.appContext.sendBroadcast(broadcastIntent);
                            }
                            // Field 123 carries dymo JSON back to DataFile.
                            if (terminalLink.takeResponse(123, builder)) {
                                new DataFile().parseDymoJson(builder.toString());
                            }
                        }
                    }
                } else if (attempts == -2) {
                    TerminalSettings.markActivity(false);
                    // On -2, the outage dialog shows only when isIdleExpired reports it due.
                    if (TerminalSettings.isIdleExpired()) {
                        Intent outIntent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
                        outIntent.putExtra("display", "Od dłuższego czasu terminal nie może się połączyć z serwerem Kursomat.\n\nSprawdź czy transmisja danych jest włączona i czy urządzenie ma dostęp do internetu.");
                        outIntent.putExtra(Constants.startAlarm, 2);
                        outIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        TerminalSettings.appContext.startActivity(outIntent);
                        TerminalUtils.showInfoNotification(R.string.notyfikacja_commander_brak_polaczenia);
                    }
                }
            }
            return record;
        }
    }

    /**
     * Applies a login answer to settings. Fields missing from the answer keep their previous
     * values. The exceptions are loadInt1/2, loadText1/2, routeCodes, tariffCalculator, idleWait and
     * busyWait, which are reset first. Numbers are parsed without a catch, so a non-numeric value
     * throws.
     */
    void applySettingsFromResponse(TerminalLink terminalLinkInstance2) {
        new DeviceInfoReporter();
        StringBuilder builder = new StringBuilder();
        // The session id from field 62 is stored under prefAppTitle. commit writes it
        // synchronously before the method goes on.
        terminalLinkInstance2.parseResponses(62);
        if (terminalLinkInstance2.responses.size() > 0) {
            TerminalSettings.sessionId = terminalLinkInstance2.responses.get(0);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TerminalSettings.appContext);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(TerminalSettings.prefAppTitle, TerminalSettings.sessionId);
            editor.commit();
        }
        if (terminalLinkInstance2.takeResponse(63, builder)) {
            TerminalSettings.infoText = builder.toString();
        }
        terminalLinkInstance2.parseResponses(70);
        if (terminalLinkInstance2.responses.size() > 0) {
            TerminalSettings.currentState = Integer.parseInt(terminalLinkInstance2.responses.get(0));
        }
        terminalLinkInstance2.parseResponses(90);
        if (terminalLinkInstance2.responses.size() > 0) {
            // hasRoutes is true only when the first item of field 90 is greater than 0.
            TerminalSettings.hasRoutes = Integer.parseInt(terminalLinkInstance2.responses.get(0)) > 0;
        }
        if (terminalLinkInstance2.takeResponse(91, builder)) {
            TerminalSettings.lastLoadA = Integer.parseInt(builder.toString());
        }
        if (terminalLinkInstance2.takeResponse(92, builder)) {
            TerminalSettings.lastLoadB = Integer.parseInt(builder.toString());
        }
        if (terminalLinkInstance2.takeResponse(93, builder)) {
            // Fields 93, 100, 101 and 102 set the speed threshold, sample count, radius and alert
            // text used by startArrivalCheck.
            TerminalSettings.arrivalThreshold = Integer.parseInt(builder.toString());
        }
        if (terminalLinkInstance2.takeResponse(100, builder)) {
            TerminalSettings.arrivalChecks = Integer.parseInt(builder.toString());
        }
        if (terminalLinkInstance2.takeResponse(101, builder)) {
            TerminalSettings.arrivalRadiusKm = Integer.parseInt(builder.toString());
        }
        if (terminalLinkInstance2.takeResponse(102, builder)) {
            TerminalSettings.arrivalDisplayText = builder.toString();
        }
        // The two numbers and two texts are reset before reading, so a login answer without them
        // leaves 0 and "".
        TerminalSettings.loadInt1 = 0;
        if (terminalLinkInstance2.takeResponse(110, builder)) {
            TerminalSettings.loadInt1 = Integer.parseInt(builder.toString());
        }
        TerminalSettings.loadInt2 = 0;
        if (terminalLinkInstance2.takeResponse(111, builder)) {
            TerminalSettings.loadInt2 = Integer.parseInt(builder.toString());
        }
        TerminalSettings.loadText1 = "";
        TerminalSettings.loadText2 = "";
        if (terminalLinkInstance2.takeResponse(120, builder)) {
            TerminalSettings.loadText1 = builder.toString();
        }
        if (terminalLinkInstance2.takeResponse(121, builder)) {
            TerminalSettings.loadText2 = builder.toString();
        }
        terminalLinkInstance2.parseResponses(71);
        boolean stopsUpdated = false;
        if (terminalLinkInstance2.responses.size() > 0) {
            // Stop records are stored as a count plus one entry per index under keyRegionPrefix
            // + i, so 3 records use suffixes 0 to 2.
            AreaRepository.stopRecords = new ArrayList<>(terminalLinkInstance2.responses);
            SharedPreferences preferences2 = PreferenceManager.getDefaultSharedPreferences(TerminalSettings.appContext);
            SharedPreferences.Editor editor2 = preferences2.edit();
            editor2.putInt(TerminalSettings.keyRegionCount, AreaRepository.stopRecords.size());
            for (int i = 0; i < AreaRepository.stopRecords.size(); i++) {
                editor2.putString(TerminalSettings.keyRegionPrefix + i, AreaRepository.stopRecords.get(i));
                String dummy = AreaRepository.stopRecords.get(i);
            }
            editor2.commit();
            stopsUpdated = true;
        }
        terminalLinkInstance2.parseResponses(72);
        boolean scheduleUpdated = false;
        if (terminalLinkInstance2.responses.size() > 0) {
            AreaRepository.stopData = terminalLinkInstance2.responses.get(0);
            SharedPreferences preferences3 = PreferenceManager.getDefaultSharedPreferences(TerminalSettings.appContext);
            SharedPreferences.Editor editor3 = preferences3.edit();
            editor3.putString(TerminalSettings.keyRegionPoints, AreaRepository.stopData);
            String dummy2 = AreaRepository.stopsHash;
            editor3.commit();
            scheduleUpdated = true;
        }
        // The areas are rebuilt only when both field 71 and field 72 arrived. Either one alone is
        // stored, but AreaRepository is not reloaded here.
        if (scheduleUpdated && stopsUpdated) {
            // the zones are built from the new records (as at start), then the schedules mapped onto them
            AreaRepository.clearAll();
            AreaRepository.reloadConfig();
        }
        // routeCodes is cleared before filling, so it holds only this login's field 88 items.
        TerminalSettings.routeCodes.clear();
        terminalLinkInstance2.parseResponses(88);
        TerminalSettings.routeCodes.addAll(terminalLinkInstance2.responses);
        // Field 95 is a base address. updateUrl gets '/' and the package file name appended, and
        // the remote config source becomes base + "/info.php".
        if (terminalLinkInstance2.takeResponse(95, builder)) {
            TerminalSettings.updateUrl = builder.toString();
            TerminalSettings.updateUrl += "/";
            TerminalSettings.updateUrl += "kursomat.apk";
            RemoteConfigLoader.sourceUrl = new StringBuffer(builder.toString() + "/info.php");
            new RemoteConfigLoader();
        }
        // tariffCalculator is reset on every login, and filled and applied only when field 300 is
        // above 0. The holiday list also needs field 305 above 0.
        TerminalSettings.tariffCalculator.reset();
        if (terminalLinkInstance2.takeResponse(300, builder) && Integer.parseInt(builder.toString()) > 0) {
            TerminalSettings.tariffCalculator.active = true;
            if (terminalLinkInstance2.takeResponse(301, builder)) {
                TerminalSettings.tariffCalculator.minSpeed = Integer.parseInt(builder.toString());
            }
            if (terminalLinkInstance2.takeResponse(302, builder)) {
                TerminalSettings.tariffCalculator.initialCents = Integer.parseInt(builder.toString());
            }
            if (terminalLinkInstance2.takeResponse(303, builder)) {
                TerminalSettings.tariffCalculator.idleRate = Integer.parseInt(builder.toString());
            }
            if (terminalLinkInstance2.takeResponse(304, builder)) {
                TerminalSettings.tariffCalculator.defaultIndex = Integer.parseInt(builder.toString());
            }
            // Day rates come from field 310, reduced rates from field 311 and codes from field
            // 320.
            terminalLinkInstance2.parseResponses(310);
            TerminalSettings.tariffCalculator.setDayRates(terminalLinkInstance2.responses);
            terminalLinkInstance2.parseResponses(311);
            TerminalSettings.tariffCalculator.setReducedRates(terminalLinkInstance2.responses);
            terminalLinkInstance2.parseResponses(320);
            TerminalSettings.tariffCalculator.setCodes(terminalLinkInstance2.responses);
            if (terminalLinkInstance2.takeResponse(305, builder) && Integer.parseInt(builder.toString()) > 0) {
                TerminalSettings.tariffCalculator.useHolidays = true;
                terminalLinkInstance2.parseResponses(306);
                TerminalSettings.tariffCalculator.setHolidays(terminalLinkInstance2.responses);
            }
            // Runs after the rates and the optional holiday list are set, so the day flags see all
            // of them.
            TerminalSettings.tariffCalculator.updateDayFlags();
        }
        // Both waits default to 120 and are clamped to 15 to 120. For example, 10 becomes 15, 200
        // becomes 120 and 60 stays 60.
        TerminalSettings.idleWait = 120;
        TerminalSettings.busyWait = 120;
        if (terminalLinkInstance2.takeResponse(130, builder)) {
            TerminalSettings.busyWait = Integer.parseInt(builder.toString());
            if (TerminalSettings.busyWait < 15) {
                TerminalSettings.busyWait = 15;
            }
            if (TerminalSettings.busyWait > 120) {
                TerminalSettings.busyWait = 120;
            }
        }
        if (terminalLinkInstance2.takeResponse(131, builder)) {
            TerminalSettings.idleWait = Integer.parseInt(builder.toString());
            if (TerminalSettings.idleWait < 15) {
                TerminalSettings.idleWait = 15;
            }
            if (TerminalSettings.idleWait > 120) {
                TerminalSettings.idleWait = 120;
            }
        }
        if (terminalLinkInstance2.takeResponse(150, builder)) {
            // The whole XML is applied as settings first. The stands and schemes sections are then
            // cut out and stored.
            new DataFile().parseSettingsXml(builder.toString());
            String remoteSchedule = builder.toString();
            int start = remoteSchedule.indexOf("<Postoje>");
            int end = remoteSchedule.indexOf("</Postoje>");
            // end + 10 includes the 10-character "</Postoje>" tag, and end2 + 11 below includes
            // "</Schematy>". If a tag is missing or the tags are out of order, the stored section
            // is left unchanged.
            if (start >= 0 && end >= 0 && start < end) {
                AreaRepository.scheduleXml = remoteSchedule.substring(start, end + 10);
                SharedPreferences preferences4 = PreferenceManager.getDefaultSharedPreferences(TerminalSettings.appContext);
                SharedPreferences.Editor editor4 = preferences4.edit();
                editor4.putString(TerminalSettings.keyMapStands, AreaRepository.scheduleXml);
                editor4.commit();
            }
            int start2 = remoteSchedule.indexOf("<Schematy>");
            int end2 = remoteSchedule.indexOf("</Schematy>");
            if (start2 >= 0 && end2 >= 0 && start2 < end2) {
                AreaRepository.routesXml = remoteSchedule.substring(start2, end2 + 11);
                SharedPreferences preferences5 = PreferenceManager.getDefaultSharedPreferences(TerminalSettings.appContext);
                SharedPreferences.Editor editor5 = preferences5.edit();
                editor5.putString(TerminalSettings.keyMapSchemes, AreaRepository.routesXml);
                editor5.commit();
            }
            // Runs after both sections are stored, and only when field 150 was present.
            AreaRepository.checkAutoStand();
        }
        // Runs last, after every setting from this answer is in place.
        TerminalSettings.loadDisplayInfo();
    }

    /**
     * Applies the shared status fields of an answer under eventLock. For an accepted answer it
     * returns the new flags, or the old flags when field 64 is missing. For a stale answer it
     * changes no status values and returns the flags as they were.
     */
    int applyTerminalStatus(TerminalLink terminalLinkInstance2) {
        updateStatusFromResponse(terminalLinkInstance2);
        StringBuilder builder = new StringBuilder();
        int statusFlags;
        synchronized (TerminalSettings.eventLock) {
            // Takes the online flag, S, U and flags before the update, so changes can be detected
            // after the new values are written.
            boolean online = TerminalSettings.hasFlag8000020();
            int previousS = TerminalSettings.statusS;
            int previousU = TerminalSettings.statusU;
            statusFlags = TerminalSettings.eventFlags;
            boolean pendingOrder = TerminalSettings.hasFlag1();
            int responseId = 0;
            if (terminalLinkInstance2.takeResponse(113, builder)) {
                responseId = Integer.parseInt(builder.toString());
            }
            // A response older than the last accepted one is ignored
            boolean firstResponse = !(responseId != 0 && TerminalSettings.lastRequestId != 0
                    && TerminalSettings.lastRequestId >= responseId
                    && TerminalSettings.lastRequestId - responseId <= 1073741823
                    && SystemClock.elapsedRealtime() - TerminalSettings.lastRequestTime <= 600000L);
            // An answer is stale only when its id and the last id are both nonzero, the last id is
            // greater than or equal to it, the gap is at most 1073741823, and the last answer came
            // within 600000 ms. With last 500, ids 500 and 498 are stale and 501 is accepted.
            // After ten minutes, or with a larger gap as after wraparound, any id is accepted.
            if (firstResponse) {
                // The accepted id and its time set the reference point for the next check.
                TerminalSettings.lastRequestId = responseId;
                TerminalSettings.lastRequestTime = SystemClock.elapsedRealtime();
                int newFlags;
                if (terminalLinkInstance2.takeResponse(64, builder)) {
                    newFlags = Integer.parseInt(builder.toString());
                    TerminalSettings.eventFlags = newFlags;
                } else {
                    newFlags = statusFlags;
                }
                if (terminalLinkInstance2.takeResponse(65, builder)) {
                    TerminalSettings.statusR = Integer.parseInt(builder.toString());
                }
                if (terminalLinkInstance2.takeResponse(66, builder)) {
                    TerminalSettings.statusS = Integer.parseInt(builder.toString());
                }
                if (terminalLinkInstance2.takeResponse(96, builder)) {
                    TerminalSettings.statusT = Integer.parseInt(builder.toString());
                }
                if (terminalLinkInstance2.takeResponse(97, builder)) {
                    TerminalSettings.statusU = Integer.parseInt(builder.toString());
                }
                // A change in the online flag alone is enough to send the status broadcast.
                boolean changed = online != TerminalSettings.hasFlag8000020();
                if (TerminalSettings.isTripActive()) {
                    Log.e("CC - rozpisz_status_ter", "1");
                    // stateCounter latches hasFlag4000. The first answer with the flag sets
                    // hasAutoQueue and broadcasts. Later answers with the flag do nothing, and an
                    // answer without it re-arms the latch. All of this happens only during an
                    // active trip.
                    if (TerminalSettings.hasFlag4000() && TerminalSettings.stateCounter == 0) {
                        Log.e("CC - rozpisz_status_ter", "2");
                        TerminalSettings.stateCounter = 1;
                        TerminalSettings.hasAutoQueue = true;
                        changed = true;
                    }
                    if (!TerminalSettings.hasFlag4000()) {
                        Log.e("CC - rozpisz_status_ter", "3");
                        TerminalSettings.stateCounter = 0;
                    }
                }
                if (changed) {
                    broadcastStatusChange();
                }
                // The pending count is cleared when hasFlag1 goes from true to false. Otherwise it
                // is set to 2147483646 when all of these hold: hasFlag1 is true, hasFlag8000020
                // and hasFlag8 are false, the state is stateActive, and the count is 0. That
                // value is one below the Integer.MAX_VALUE used by the auto-queue path, and it is
                // set only from zero, so an existing count is left alone.
                if (pendingOrder && !TerminalSettings.hasFlag1() && TerminalSettings.getPendingCount() > 0) {
                    TerminalSettings.setPendingTicks(0);
                } else if (TerminalSettings.hasFlag1() && !TerminalSettings.hasFlag8000020() && !TerminalSettings.hasFlag8() && TerminalSettings.currentState == TerminalSettings.stateActive && TerminalSettings.getPendingCount() == 0) {
                    TerminalSettings.setPendingTicks(2147483646);
                }
                // A sound plays only when hasFlag1 was set before and after and S did not change.
                // U going from 3 to 5 gives 101, U going from 3 to 1 gives 102, and U going from 0
                // to 2 gives 0.
                if (TerminalSettings.hasFlag1() && (statusFlags & 1) > 0 && previousS == TerminalSettings.statusS) {
                    int resultCode = 0;
                    if (previousU != 0 && previousU != TerminalSettings.statusU) {
                        resultCode = 101;
                    }
                    if (previousU > TerminalSettings.statusU && TerminalSettings.statusU == 1) {
                        resultCode = 102;
                    }
                    TerminalUtils.playSelectedSound(resultCode);
                }
                return newFlags;
            }
        }
        return statusFlags;
    }

    /**
     * Sets the auto_close extra used by the generic result dialog of later sendCommandRequest
     * calls.
     */
    void setAutoCloseDelay(int delay) {
        this.autoCloseDelay = delay;
    }

    /**
     * Sets automatState, which changes the failure dialog, its one-time rule and the five-second
     * pause, and stops "na_postoj" from setting hasAutoQueue.
     */
    void setErrorType(int type) {
        this.automatState = type;
    }

    void setTimestamp(long timestamp2) {
        this.timestamp = timestamp2;
    }

    /**
     * Opens the numeric login dialog for dispatcherLogin with pswd set to false. The dialog's
     * answer leads back into sendCommandRequest, which allows that command without an active trip.
     */
    void showLoginScreen() {
        Intent loginIntent = new Intent(TerminalSettings.appContext, CDialogNumpadLogin.class);
        loginIntent.putExtra("opis", "Logowanie. Podaj hasło.");
        loginIntent.putExtra("pswd", false);
        loginIntent.putExtra("funkcja", Constants.dispatcherLogin);
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        TerminalSettings.appContext.startActivity(loginIntent);
    }

    /**
     * The broadcast carries no extras, so listeners must read the current status from
     * TerminalSettings.
     */
    void broadcastStatusChange() {
        Intent broadcastIntent = new Intent("BROADCAST_STATUS_FUNKCJI");
        TerminalSettings.appContext.sendBroadcast(broadcastIntent);
    }

    /**
     * Called from the poll only for the dispatcher type while dispatcherActive is set. Field 68 is
     * stored first. If the dispatcher screen is closed, the exchange type is marked and the screen
     * opens with the XML; if it is open, the screen gets the XML by broadcast. The notification
     * and alert follow in both cases.
     */
    void handleDispatcherMessage(TerminalLink terminalLinkInstance2) {
        StringBuilder builder = new StringBuilder();
        terminalLinkInstance2.takeResponse(68, builder);
        new DataFile().replaceStatusXml(builder.toString());
        if (!CDialogDyspozytorMobilny.active) {
            TerminalSettings.setMinTime(TerminalSettings.gieldaType);
            Intent intent = new Intent(TerminalSettings.appContext, CDialogDyspozytorMobilny.class);
            intent.putExtra(Constants.xmlData, builder.toString());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            TerminalSettings.appContext.startActivity(intent);
        } else {
            Intent intent2 = new Intent("JEST_NOWE_DYSPOZYTOR_MOBILNY");
            intent2.putExtra(Constants.xmlData, builder.toString());
            TerminalSettings.appContext.sendBroadcast(intent2);
        }
        TerminalUtils.showInfoNotification(R.string.notyfikacja_commander_dyspozytor_mobilny);
        TerminalUtils.playAlert(1);
    }
}
