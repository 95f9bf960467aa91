/*
 * Converts XML and JSON text into entries in static shared state held by TerminalSettings,
 * TerminalData, ListStore, PendingMessages and CallBlacklist. Each XML parser walks the document
 * with an Android pull parser and looks only at start tags. Most match one element name, copy the
 * attributes they recognise into a new object, and store it only when the element has enough
 * attributes. The load and replace methods wrap the private parsers in a synchronized block on a
 * TerminalSettings lock and clear or reset the target first; the other public parsers write
 * without taking any lock. A parser setup failure prints a stack trace and returns, an exception
 * during the walk is swallowed and keeps whatever was already stored, and JSON errors are logged.
 */
package pl.pridatro.terminal;

import android.util.Log;
import android.util.Xml;

import java.io.StringReader;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.data.CallBlacklist;
import app.data.Constants;
import app.data.ListStore;
import app.data.PendingMessages;

/**
 * Parses XML and JSON data into the shared application state.
 */
public class DataFile {

    /**
     * Turns text into an int and yields 0 when Integer.parseInt throws, which covers null,
     * non-numeric text and overflow: "42" gives 42, "4.5" gives 0 and "3000000000" gives 0.
     * Callers therefore cannot tell a real 0 from bad input, and the via-point branches rely on
     * exactly that to skip both.
     */
    private int parseIntSafe(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Long version of parseIntSafe with the same rule: anything Long.parseLong rejects, including
     * null and values outside the long range, becomes 0L. Its only caller stores the result in
     * TerminalSettings.delayUntilMillis.
     */
    private long parseLongSafe(String value) {
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Appends to TerminalSettings.dateSplitters without locking or clearing. replaceStatusXml supplies
     * both. Any exception ends the parse, and rows already added stay in the list.
     */
    private void parseStatusXml(String xml) {
        XmlPullParser parser;
        int eventType;
        String text, txt;
        try {
            // Only setInput declares XmlPullParserException here. If it throws, the method returns
            // before it reads or adds any row, so replaceStatusXml leaves the list empty after its
            // clear.
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            // Reads events until END_DOCUMENT. Only START_TAG events are examined, so element text
            // and end tags have no effect.
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    text = parser.getName();
                    if (text != null && text.equals(Constants.rowLabel)) {
                        DateSplitter sp = new DateSplitter();
                        // n counts every attribute on the element, recognised or not, and the
                        // threshold below uses this raw count.
                        int n = parser.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            txt = parser.getAttributeName(i);
                            text = parser.getAttributeValue(i);
                            // An attribute with no name is skipped, but it still counts towards n.
                            if (txt == null) continue;
                            if (txt.equals(Constants.keyI)) {
                                // Unlike the other parsers, this one does not use parseIntSafe. A
                                // non-numeric value leaves id at whatever DateSplitter gave it,
                                // not 0.
                                try {
                                    sp.id = Integer.parseInt(text);
                                } catch (NumberFormatException e) {
                                }
                            } else if (txt.equals(Constants.keyR)) {
                                sp.source = text;
                            } else if (txt.equals(Constants.keyD)) {
                                sp.ustaw_date_start(text);
                            } else if (txt.equals(Constants.keyP)) {
                                sp.ustaw_date_stop(text);
                            } else if (txt.equals(Constants.keyT)) {
                                sp.text = text;
                            } else if (txt.equals(Constants.keyO2)) {
                                sp.note = text;
                            }
                        }
                        // A row needs at least four attributes to be kept. For example, a row with
                        // only id, source and text is built and then dropped, while adding any
                        // fourth attribute, even an unrecognised one, keeps it.
                        if (n > 3) TerminalSettings.dateSplitters.add(sp);
                    }
                }
            }
        } catch (Exception ex) {

        }
    }

    /**
     * Builds an OrderRequest from each rowFour element. The add, pos and singleResult flags choose
     * where each row goes, as the comment at the store step describes. The first two callers below
     * use this to fill or extend the order list and to swap the current record.
     */
    private OrderRequest parseRecordXml(String xml, boolean add, int pos, boolean singleResult) {
        Log.e("CParseryDanych", "xml: " + xml);
        XmlPullParser parser;
        int eventType;
        String text, txt;
        try {
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
            return null;
        }
        // counter is local to one call, so front insertion restarts at index 0 on every call. If
        // call one inserts rows A and B and call two inserts C and D, the list starts C, D, A, B.
        int counter = 0;
        try {
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    text = parser.getName();
                    if (text != null && text.equals(Constants.rowFour)) {
                        OrderRequest rd = new OrderRequest();
                        int n = parser.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            txt = parser.getAttributeName(i);
                            text = parser.getAttributeValue(i);
                            if (txt == null) continue;
                            // Attribute names are matched exactly, one branch per name, and
                            // unknown names are ignored. A repeated name overwrites the earlier
                            // value, except the wayJournal names, which add to viaPoints instead.
                            if (txt.equals(Constants.index)) {
                                rd.startIndex = parseIntSafe(text);
                            } else if (txt.equals(Constants.tab)) {
                                rd.tripType = parseIntSafe(text);
                            } else if (txt.equals(Constants.taxCode)) {
                                rd.amount = parseIntSafe(text);
                            } else if (txt.equals(Constants.phoneTwo)) {
                                rd.filter.phone = text;
                            } else if (txt.equals(Constants.poi)) {
                                rd.details.clientName = text;
                            } else if (txt.equals(Constants.adr)) {
                                rd.details.firstName = text;
                            } else if (txt.equals(Constants.cty)) {
                                rd.details.vehicle = text;
                            } else if (txt.equals(Constants.clo)) {
                                rd.details.children = parseIntSafe(text);
                            } else if (txt.equals(Constants.cla)) {
                                rd.details.adults = parseIntSafe(text);
                            } else if (txt.equals(Constants.dwp)) {
                                rd.details.completionTime = TerminalUtils.parseCalendar(text);
                            } else if (txt.equals(Constants.dat)) {
                                rd.details.startTime = TerminalUtils.parseCalendar(text);
                            } else if (txt.equals(Constants.ter)) {
                                rd.details.endTime = TerminalUtils.parseCalendar(text);
                            } else if (txt.equals(Constants.background)) {
                                rd.details.paymentType = parseIntSafe(text);
                            } else if (txt.equals(Constants.tla)) {
                                rd.details.paymentStatus = parseIntSafe(text);
                            } else if (txt.equals(Constants.sta)) {
                                rd.statusCode = parseIntSafe(text);
                            } else if (txt.equals(Constants.gwr)) {
                                rd.note = text;
                            } else if (txt.equals(Constants.wym)) {
                                // The whole flag word passes through parseIntSafe first, so
                                // non-numeric text reaches applyFlags as 0.
                                rd.flags.applyFlags(parseIntSafe(text));
                            } else if (txt.equals(Constants.wayJournal1)) {
                                // Zero, which includes missing or non-numeric text, is not stored.
                                // viaPoints receives the non-zero values in the order their
                                // attributes appear on the row.
                                if (parseIntSafe(text) != 0)
                                    rd.flags.viaPoints.add(parseIntSafe(text));
                            } else if (txt.equals(Constants.wayJournal2)) {
                                if (parseIntSafe(text) != 0)
                                    rd.flags.viaPoints.add(parseIntSafe(text));
                            } else if (txt.equals(Constants.wayJournal3)) {
                                if (parseIntSafe(text) != 0)
                                    rd.flags.viaPoints.add(parseIntSafe(text));
                            } else if (txt.equals(Constants.wayJournal4)) {
                                if (parseIntSafe(text) != 0)
                                    rd.flags.viaPoints.add(parseIntSafe(text));
                            } else if (txt.equals(Constants.wayJournal5)) {
                                if (parseIntSafe(text) != 0)
                                    rd.flags.viaPoints.add(parseIntSafe(text));
                            } else if (txt.equals(Constants.wayMa)) {
                                rd.flags.startName = text;
                            } else if (txt.equals(Constants.wayMo)) {
                                rd.flags.endName = text;
                            } else if (txt.equals(Constants.wayRo)) {
                                rd.flags.speed = parseIntSafe(text);
                            } else if (txt.equals(Constants.wayLa)) {
                                rd.flags.roadClass = parseIntSafe(text);
                            } else if (txt.equals(Constants.wayWy)) {
                                rd.flags.roadType = parseIntSafe(text);
                            } else if (txt.equals(Constants.wayKo)) {
                                rd.flags.viaName = text;
                            } else if (txt.equals(Constants.description)) {
                                rd.details.comment = text;
                            } else if (txt.equals(Constants.passenger)) {
                                rd.details.clientPhone = text;
                            } else if (txt.equals(Constants.red)) {
                                rd.durationHours = parseIntSafe(text);
                            } else if (txt.equals(Constants.zpo)) {
                                rd.durationMinutes = parseIntSafe(text);
                            } else if (txt.equals(Constants.dys)) {
                                rd.dateText = text;
                            } else if (txt.equals(Constants.dym)) {
                                rd.summary = text;
                            } else if (txt.equals(Constants.dam)) {
                                rd.startTime = TerminalUtils.parseCalendar(text);
                            } else if (txt.equals(Constants.nrt)) {
                                rd.endTime = text;
                            } else if (txt.equals(Constants.mwy)) {
                                rd.priority = parseIntSafe(text);
                            } else if (txt.equals(Constants.ktl)) {
                                rd.details.pickupTime = TerminalUtils.parseCalendar(text);
                            } else if (txt.equals(Constants.zzl)) {
                                rd.details.routeId = parseIntSafe(text);
                            } else if (txt.equals(Constants.pod)) {
                                rd.phone = text;
                            } else if (txt.equals(Constants.gda)) {
                                rd.pickupAddress = text;
                            } else if (txt.equals(Constants.crl)) {
                                rd.destinationAddress = text;
                            } else if (txt.equals(Constants.dac)) {
                                rd.details.dueTime = TerminalUtils.parseCalendar(text);
                            } else if (txt.equals(Constants.dzc)) {
                                rd.details.zoneCode = parseIntSafe(text);
                            } else if (txt.equals(Constants.uuid)) {
                                rd.details.routeNote = text;
                            } else if (txt.equals(Constants.imei)) {
                                rd.details.imei = text;
                            } else if (txt.equals(Constants.kkt)) {
                                rd.filter.company = text;
                            } else if (txt.equals(Constants.kad)) {
                                rd.filter.address = text;
                            } else if (txt.equals(Constants.kmi)) {
                                rd.filter.clientCity = text;
                            } else if (txt.equals(Constants.klo)) {
                                rd.filter.klo = parseIntSafe(text);
                            } else if (txt.equals(Constants.kla)) {
                                rd.filter.kla = parseIntSafe(text);
                            } else if (txt.equals(Constants.kko)) {
                                rd.filter.comment = text;
                            } else if (txt.equals(Constants.kni)) {
                                rd.filter.doNotSend = text;
                            } else if (txt.equals(Constants.ksm)) {
                                rd.filter.ksm = parseIntSafe(text);
                            } else if (txt.equals(Constants.klm)) {
                                rd.filter.count = parseIntSafe(text);
                            } else if (txt.equals(Constants.mttl)) {
                                rd.vehicleName = text;
                            } else if (txt.equals(Constants.mttn)) {
                                rd.tariff = text;
                            } else if (txt.equals(Constants.smsn)) {
                                rd.orderNumber = text;
                            }
                        }
                        // Rows with no attributes are skipped. Otherwise there are three modes:
                        // singleResult returns the first such row; add stores rows in
                        // TerminalSettings.orderRequests; neither replaces TerminalSettings.settingsReader with each
                        // row, so the last row in the document wins.
                        if (n > 0) {
                            // Returning here stops the walk, so later rows in the document are
                            // never read.
                            if (singleResult) return rd;
                            if (add) {
                                // With pos equal to recordsAtFront, rows go in at the front. The
                                // counter keeps their document order: the first row lands at index
                                // 0, the second at 1, and so on, ahead of the existing records.
                                // Any other pos appends at the end.
                                if (pos == Constants.recordsAtFront) {
                                    TerminalSettings.orderRequests.add(counter, rd);
                                    counter++;
                                } else TerminalSettings.orderRequests.add(rd);
                            } else {
                                // The static reference now points at the freshly built object. The
                                // object it pointed to before is not modified by this line.
                                TerminalSettings.settingsReader = rd;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex1) {

        }
        // Reached in add and replace modes, and in singleResult mode when no row had attributes or
        // an exception ended the walk.
        return null;
    }

    /**
     * Adds a ListItem to ListStore for each rowThree element. It takes no lock and does not clear
     * ListStore first, so repeated calls accumulate entries.
     */
    public void parseUnitXml(String xml) {
        XmlPullParser parser;
        int eventType;
        String text, txt;
        try {
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    text = parser.getName();
                    if (text != null && text.equals(Constants.rowThree)) {
                        ListItem li = new ListItem();
                        int n = parser.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            txt = parser.getAttributeName(i);
                            text = parser.getAttributeValue(i);
                            // A nameless attribute is skipped here but still counts in n.
                            if (txt == null) continue;
                            if (txt.equals(Constants.identifier)) {
                                li.id = parseIntSafe(text);
                            } else if (txt.equals(Constants.keyT4)) {
                                li.taxi = text;
                            } else if (txt.equals(Constants.keyO4)) {
                                li.dateFrom = text;
                            } else if (txt.equals(Constants.keyD3)) {
                                li.dateTo = text;
                            } else if (txt.equals(Constants.keyK4)) {
                                li.comment = text;
                            } else if (txt.equals(Constants.keyZ)) {
                                li.imposedBy = text;
                            } else if (txt.equals(Constants.dz)) {
                                li.imposedAt = text;
                            }
                        }
                        // The threshold uses the raw attribute count. An element with five
                        // unrecognised attributes is still added, with none of its fields set by
                        // this loop.
                        if (n >= 5) ListStore.add(li);
                    }
                }
            }
        } catch (Exception ex1) {

        }
    }

    /**
     * Reads keyV elements into TerminalSettings fields without any lock. Some attributes are
     * applied as soon as they are seen, and others are collected into key, key2, key3 and m and
     * acted on after the attribute loop.
     */
    public void parseSettingsXml(final String xml) {
        XmlPullParser parser;
        int eventType;
        String key, key2, key3, text, txt;
        int n, m;
        try {
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    text = parser.getName();
                    if (text != null && text.equals(Constants.keyV)) {
                        n = parser.getAttributeCount();
                        // These start again for each element, so values never carry over from the
                        // previous one. A missing number attribute leaves m at 0.
                        key = "";
                        key2 = "";
                        key3 = "";
                        m = 0;
                        for (int i = 0; i < n; i++) {
                            txt = parser.getAttributeName(i);
                            text = parser.getAttributeValue(i);
                            if (txt == null) continue;
                            if (txt.equals(Constants.keyN4)) {
                                key = text;
                            } else if (txt.equals(Constants.keyS6)) {
                                key2 = text;
                            } else if (txt.equals(Constants.keyI8)) {
                                m = parseIntSafe(text);
                            } else if (txt.equals(Constants.secondSlot)) {
                                key3 = text;
                            } else if (txt.equals(Constants.pointOne)) {
                                // Unlike the code checks below, the pointOne to pointFive
                                // attributes are written the moment they are read, whatever n
                                // turns out to be. A keyV element whose only attribute is
                                // pointTwo="3" sets tripFlagW to true, while "0" or "x" sets it to
                                // false.
                                TerminalSettings.delayUntilMillis = parseLongSafe(text);
                            } else if (txt.equals(Constants.pointTwo)) {
                                TerminalSettings.tripFlagW = parseIntSafe(text) > 0;
                            } else if (txt.equals(Constants.pointThree)) {
                                TerminalSettings.tripActive = parseIntSafe(text) > 0;
                            } else if (txt.equals(Constants.pointFive)) {
                                TerminalSettings.pickerMinuteStep = parseIntSafe(text);
                            }
                        }
                        // The code checks need at least two attributes on the element. Any two
                        // count, so an element with only a name and an unrelated attribute still
                        // reaches them.
                        if (n > 1) {
                            // flagI is only ever set to true in this method. An m of 0 or a
                            // missing number leaves its earlier value in place.
                            if (key.equals(Constants.code401) && m > 0) {
                                TerminalSettings.flagI = true;
                            }
                            if (key.equals(Constants.code402)) {
                                // stateIndex takes m even when the number attribute is missing or
                                // non-numeric, in which case it becomes 0.
                                TerminalSettings.stateIndex = m;
                            }
                            if (key.equals(Constants.code410)) {
                                // Both values are written together. An attribute absent from the
                                // element stores the initial value set before the loop.
                                TerminalSettings.dymoName = key2;
                                TerminalSettings.dymoValue = key3;
                            }
                        }
                    }
                }
            }
        } catch (Exception ex1) {

        }
    }

    /**
     * Parses a catalogue document in which many element kinds each feed their own TerminalData
     * list. brand elements are handled as containers whose model children are gathered into one
     * ItemGroup.
     */
    public void parseMenuXml(final StringBuilder xml) {
        XmlPullParser parser;
        int eventType;
        int n, id, kindId, capacityId, cityId, streetId, lon, lat, number;
        String description, name, parameter, address, phone, tag, txt, value;
        // Holds the brand group being filled between its start tag and its end tag. It is null
        // outside a brand, or when the brand start tag had too few attributes to create one.
        ItemGroup group = null;
        try {
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml.toString()));
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                // A group reaches lista_grup only when its brand end tag is seen. If an exception
                // ends the walk inside a brand, that partial group is never added.
                if (eventType == XmlPullParser.END_TAG) {
                    tag = parser.getName();
                    if (tag != null && tag.equals(Constants.brand) && group != null) {
                        TerminalData.lista_grup.add(group);
                        group = null;
                    }
                }
                if (eventType == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (tag.equals(Constants.place)) tag = "" + tag;
                    if (tag != null) {
                        n = parser.getAttributeCount();
                        description = "";
                        name = "";
                        parameter = "";
                        address = "";
                        phone = "";
                        // Every attribute holder is reset per element, so an element lacking an
                        // attribute gets 0 or the initial string rather than the previous
                        // element's value.
                        id = kindId = capacityId = cityId = streetId = lon = lat = number = 0;
                        for (int i = 0; i < n; i++) {
                            txt = parser.getAttributeName(i);
                            value = parser.getAttributeValue(i);
                            if (txt == null) continue;
                            if (txt.equals(Constants.idW)) {
                                id = parseIntSafe(value);
                            } else if (txt.equals(Constants.description2)) {
                                description = value;
                            } else if (txt.equals(Constants.nameY)) {
                                name = value;
                            } else if (txt.equals(Constants.kindId)) {
                                kindId = parseIntSafe(value);
                            } else if (txt.equals(Constants.capacityId)) {
                                capacityId = parseIntSafe(value);
                            } else if (txt.equals(Constants.parameter)) {
                                parameter = value;
                            } else if (txt.equals(Constants.cityId)) {
                                cityId = parseIntSafe(value);
                            } else if (txt.equals(Constants.streetNameId)) {
                                streetId = parseIntSafe(value);
                            } else if (txt.equals(Constants.address)) {
                                address = value;
                            } else if (txt.equals(Constants.lon)) {
                                lon = parseIntSafe(value);
                            } else if (txt.equals(Constants.lat)) {
                                lat = parseIntSafe(value);
                            } else if (txt.equals(Constants.numberShort)) {
                                number = parseIntSafe(value);
                            } else if (txt.equals(Constants.phone)) {
                                phone = value;
                            } else if (txt.equals(Constants.md5Admin)) {
                                // These two buffers are replaced by any element that carries the
                                // attribute, whatever its tag or attribute count. They are not
                                // reset per element, so the last such attribute wins.
                                TerminalData.bufor_do_tekstow = new StringBuffer(value);
                            } else if (txt.equals(Constants.md5Map)) {
                                TerminalData.bufor_do_nazw = new StringBuffer(value);
                            }
                        }
                        // Elements need at least two attributes to produce anything. A brand with
                        // fewer creates no group, so its model children are dropped because group
                        // is null.
                        if (n >= 2) {
                            List list = null;
                            Object item = null;
                            // Each recognised tag picks a target list and item. An unrecognised
                            // tag leaves list null, so nothing is added for it.
                            if (tag.equals(Constants.color)) {
                                list = TerminalData.listaTras;
                                item = new RouteInfo(id, description);
                            } else if (tag.equals(Constants.language)) {
                                list = TerminalData.listaJezykow;
                                item = new Language(id, description);
                            } else if (tag.equals(Constants.kind)) {
                                list = TerminalData.lista_poziomow;
                                item = new Kind(id, description);
                            } else if (tag.equals(Constants.capacity)) {
                                list = TerminalData.lista_ladownosci;
                                item = new LoadCapacityItem(id, kindId, description);
                            } else if (tag.equals(Constants.dimensions)) {
                                list = TerminalData.lista_wymiarow;
                                item = new Dimension(id, capacityId, description);
                            } else if (tag.equals(Constants.brand)) {
                                // A new brand start replaces group directly. If a brand starts
                                // before the previous one's end tag, the earlier group and its
                                // models are never added.
                                group = new ItemGroup(id, name);
                            } else if (tag.equals(Constants.model)) {
                                // A model outside any open group is discarded.
                                if (group != null) group.items.add(new ItemCode(id, name));
                            } else if (tag.equals(Constants.dictionary)) {
                                list = TerminalData.lista_slownik;
                                item = new StringPair(name, parameter);
                            } else if (tag.equals(Constants.cityOsm)) {
                                list = TerminalData.lista_miast;
                                item = new OptionCode(id, name);
                            } else if (tag.equals(Constants.taxiLabel)) {
                                // Stations are added directly rather than through list and item,
                                // so the shared add below skips them.
                                TerminalData.lista_stacji.add(new MenuLink(id, cityId, name));
                            } else if (tag.equals(Constants.place)) {
                                list = TerminalData.lista_przystankow;
                                item = new ActionEntry(id, streetId, address, name);
                            } else if (tag.equals(Constants.city)) {
                                list = TerminalData.lista_punktow;
                                // lon and lat went through parseIntSafe, so decimal text such as
                                // "21.01" arrives here as 0.
                                item = new Point(name, lon, lat);
                            } else if (tag.equals(Constants.label)) {
                                list = TerminalData.lista_nazw_punktow;
                                item = new IdText(number, phone);
                            }
                            // The target lists are raw Lists, so the item type is not checked at
                            // compile time.
                            if (list != null) list.add(item);
                        }
                    }
                }
            }
        } catch (Exception ex1) {

        }
    }

    /**
     * Adds an OrderTexts to PendingMessages for each rowTwo element. It takes no lock and never
     * clears PendingMessages.
     */
    public void parseStationXml(final String xml) {
        XmlPullParser parser;
        int eventType;
        String text, txt;
        try {
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    text = parser.getName();
                    if (text != null && text.equals(Constants.rowTwo)) {
                        OrderTexts station = new OrderTexts();
                        final int n = parser.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            txt = parser.getAttributeName(i);
                            text = parser.getAttributeValue(i);
                            if (txt == null) continue;
                            if (txt.equals(Constants.keyT3)) {
                                station.title = text;
                            } else if (txt.equals(Constants.durationKey)) {
                                station.subtitle = text;
                            } else if (txt.equals(Constants.keyW)) {
                                station.hint = text;
                            } else if (txt.equals(Constants.keyI2)) {
                                station.icon = text;
                            } else if (txt.equals(Constants.keyK2)) {
                                station.tag = text;
                            }
                        }
                        // Five attributes are required, counted the same way as in parseUnitXml,
                        // so unrecognised names count too.
                        if (n >= 5) PendingMessages.add(station);
                    }
                }
            }
        } catch (Exception ex1) {

        }
    }

    /**
     * Refreshes only the filter part of the current record from rowFour elements.
     */
    public void parseCurrentRecordXml(String xml) {
        XmlPullParser parser;
        int eventType;
        String text, txt;
        // The filter is cleared before the parser is created, so it stays cleared even when setup
        // fails. Only the filter fields of the existing settingsReader are then written, in place
        // and without taking orderRequestsLock. When several rows match, later rows overwrite
        // earlier values.
        TerminalSettings.settingsReader.filter.clear();
        try {
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    text = parser.getName();
                    // Only filter attributes are read from rowFour. Every other field of
                    // settingsReader, and every other element, is left as it was.
                    if (text != null && text.equals(Constants.rowFour)) {
                        int n = parser.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            txt = parser.getAttributeName(i);
                            text = parser.getAttributeValue(i);
                            if (txt == null) continue;
                            if (txt.equals(Constants.phoneTwo)) {
                                TerminalSettings.settingsReader.filter.phone = text;
                            } else if (txt.equals(Constants.kkt)) {
                                TerminalSettings.settingsReader.filter.company = text;
                            } else if (txt.equals(Constants.kad)) {
                                TerminalSettings.settingsReader.filter.address = text;
                            } else if (txt.equals(Constants.kmi)) {
                                TerminalSettings.settingsReader.filter.clientCity = text;
                            } else if (txt.equals(Constants.klo)) {
                                TerminalSettings.settingsReader.filter.klo = parseIntSafe(text);
                            } else if (txt.equals(Constants.kla)) {
                                TerminalSettings.settingsReader.filter.kla = parseIntSafe(text);
                            } else if (txt.equals(Constants.kko)) {
                                TerminalSettings.settingsReader.filter.comment = text;
                            } else if (txt.equals(Constants.kni)) {
                                TerminalSettings.settingsReader.filter.doNotSend = text;
                            } else if (txt.equals(Constants.ksm)) {
                                TerminalSettings.settingsReader.filter.ksm = parseIntSafe(text);
                            } else if (txt.equals(Constants.klm)) {
                                TerminalSettings.settingsReader.filter.count = parseIntSafe(text);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex1) {

        }
    }

    public void replaceStatusXml(final String xml) {
        // Clearing and refilling under one lock means readers holding queueLock see either the old
        // list or the complete new one.
        synchronized (TerminalSettings.queueLock) {
            TerminalSettings.dateSplitters.clear();
            parseStatusXml(xml);
        }
    }

    /**
     * Appends one MessageItem per element of the dm_sms array to TerminalSettings.messageItems
     * without locking or clearing. loadSmsJson supplies both.
     */
    public void parseSmsJson(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // Invalid JSON or a missing or non-array dm_sms throws JSONException, which is logged
            // below, and then nothing is added.
            JSONArray array = root.getJSONArray("dm_sms");
            for (int i = 0; i < array.length(); i++) {
                MessageItem msg = new MessageItem();
                JSONObject obj = array.getJSONObject(i);
                // optInt yields 0 and optString yields an empty string when a key is missing, so
                // absent fields never raise an error.
                msg.id = obj.optInt("i");
                msg.statusCode = obj.optInt("s");
                msg.status = obj.optString("st");
                msg.date = obj.optString("da");
                msg.sender = obj.optString("o");
                msg.recipient = obj.optString("d");
                msg.source = obj.optString("t");
                msg.address = obj.optString("a");
                msg.readDate = obj.optString("do");
                msg.readBy = obj.optString("dy");
                msg.body = obj.optString("m");
                // Each message is added before the next element is read. If a later element is not
                // an object, getJSONObject throws and the messages already added stay in the list.
                TerminalSettings.messageItems.add(msg);
            }
        } catch (JSONException e) {
            Log.e("CParseryDanych", "Json parsing error: " + e.getMessage());
        }
    }

    /**
     * Lets a message list be loaded in pages: the first page is passed with pos 0 and later pages
     * with any other value.
     */
    public void loadSmsJson(String json, int pos) {
        synchronized (TerminalSettings.messagesLock) {
            // pos 0 starts a fresh list. Any other pos appends to what earlier calls loaded. Both
            // steps run under messagesLock.
            if (pos == 0) TerminalSettings.messageItems.clear();
            parseSmsJson(json);
        }
    }

    /**
     * Copies four attributes of rowFour elements onto the current record, without clearing it
     * first.
     */
    public void parseLocationXml(String xml) {
        XmlPullParser parser;
        int eventType;
        String text, txt;
        try {
            parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
            return;
        }
        try {
            while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    text = parser.getName();
                    // Uses the same row element as the record parser but reads only the four
                    // attributes handled below.
                    if (text != null && text.equals(Constants.rowFour)) {
                        int n = parser.getAttributeCount();
                        for (int i = 0; i < n; i++) {
                            txt = parser.getAttributeName(i);
                            text = parser.getAttributeValue(i);
                            if (txt == null) continue;
                            // Updates four fields of the existing settingsReader in place without
                            // taking orderRequestsLock. Fields absent from the XML keep their
                            // previous values.
                            if (txt.equals(Constants.taxCode)) {
                                TerminalSettings.settingsReader.amount = parseIntSafe(text);
                            } else if (txt.equals(Constants.ifo)) {
                                TerminalSettings.settingsReader.contact = text;
                            } else if (txt.equals(Constants.ppx)) {
                                TerminalSettings.settingsReader.pickupPlace = text;
                            } else if (txt.equals(Constants.mwy)) {
                                TerminalSettings.settingsReader.priority = parseIntSafe(text);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex1) {

        }
    }

    /**
     * Loads order rows into TerminalSettings.orderRequests under orderRequestsLock, so readers
     * holding that lock never see a half-loaded list.
     */
    public void loadRecordsXml(final String xml, int pos) {
        synchronized (TerminalSettings.orderRequestsLock) {
            // Only pos 0 discards the existing rows. Any other pos keeps them and adds this
            // document's rows.
            if (pos == 0) TerminalSettings.orderRequests.clear();
            // pos is passed on unchanged: if it equals Constants.recordsAtFront the rows are
            // inserted at the front in document order, and otherwise they are appended.
            parseRecordXml(xml, true, pos, false);
        }
    }

    /**
     * Has no side effects on TerminalSettings. Returns the first row that has attributes, or null when
     * there is none or the input cannot be parsed.
     */
    public OrderRequest parseRecordResultXml(String xml) {
        // The pos argument has no effect, because singleResult returns each row before the add
        // branch is reached.
        return parseRecordXml(xml, false, 0, true);
    }

    public void replaceCurrentRecordXml(final String xml) {
        synchronized (TerminalSettings.orderRequestsLock) {
            // Reset and replacement happen under orderRequestsLock. Readers that take the same lock
            // never see a half-built current record.
            TerminalSettings.settingsReader.reset();
            // Because add is false, pos is never examined and each row with attributes replaces
            // settingsReader. When the document has no such row, settingsReader stays as the
            // object that reset() just cleared.
            parseRecordXml(xml, false, -1234567, false);
        }
    }

    /**
     * Reads the dymo object into TerminalSettings and may pass blacklist data to CallBlacklist. It
     * takes no lock.
     */
    public void parseDymoJson(String json) {
        try {
            JSONObject root = new JSONObject(json);
            // A missing or non-object dymo throws JSONException before any field is written, so
            // all earlier values stay.
            JSONObject item = root.getJSONObject("dymo");
            // Each of the three numbers falls back to -1 when its key is absent or not numeric.
            // All three are written whenever dymo exists.
            TerminalSettings.dymoKind = item.optInt("dk", -1);
            TerminalSettings.dymoDd = item.optInt("dd", -1);
            TerminalSettings.dymoTs = item.optInt("ts", -1);
            // A null fallback here lets the check below tell an absent key from a present one.
            String blackList = item.optString("bl", null);
            String blCode = item.optString("blc", null);
            // The blacklist is updated only when both bl and blc are present. If either is
            // missing, the CallBlacklist state is left as it was.
            if (blackList != null && blCode != null) CallBlacklist.setBlackList(blackList, blCode);
        } catch (JSONException e) {
            Log.e("CParseryDanych", "Json parsing error: " + e.getMessage());
        }
    }
}
