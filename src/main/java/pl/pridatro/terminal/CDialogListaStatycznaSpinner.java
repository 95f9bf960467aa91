/*
 * Shows a read-only list of records fetched in the background, and the list-type string taken from
 * the launching intent chooses how the data is parsed, which row layout is used and whether rows
 * can be tapped. On create the screen reads the type, a time-signature id and the send parameters
 * from the intent, then registers a receiver for the list broadcast. It then either renders a
 * ready cached result at once or starts an OrderSendTask. Whenever loadFromCache finds a matching
 * ready OrderRecord, fillRows builds the rows either from the flat value list or from the XML
 * payload, addHeaderRow puts a header or a placeholder row in front, and RowAdapter is bound. The
 * fields rows, hasHeader, rowsClickable, hasAmounts, month and period are written while the rows
 * are filled and read later by the adapter and the click handler. Tapping a clickable data row
 * opens an information dialog built from that row's fields.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.data.Constants;
import app.data.OrderRecord;
import app.data.DownloadManager;

/**
 * A spinner stays on screen until showContent reveals the list. Every decision per type, from
 * parser to layout to click text, compares the exact listType string. A new list type therefore
 * has to be added to fillRows, applyResponse, both layout chains in RowAdapter and, if its rows
 * should be clickable, to Obsluz_Nacisniecie.
 */
public class CDialogListaStatycznaSpinner extends CustomWindow {
    private ArrayAdapter<Record2> adapter;
    /**
     * Holds cached results and load status. startLoadTask and loadFromCache look entries up by the
     * pair listType and recordId.
     */
    private DownloadManager dataCache;
    ListView listView;
    BroadcastReceiver refreshReceiver = null;
    /**
     * Time-signature value from the intent. Together with listType it picks the cached result that
     * belongs to this screen, and it is 0 when the extra is absent.
     */
    long recordId = 0;
    /**
     * Number of consecutive values that make up one row in the flat value list. fillRows sets it
     * from listType; for any type it does not name, the previous value stays, which starts at 1.
     */
    int fieldsPerRow = 1;
    /**
     * Exact string that selects the parser, the row layout and the click behaviour. It stays empty
     * when the intent has no function extra, and then it matches no known type.
     */
    String listType = "";
    /**
     * Parameters handed to the load task; readIntentExtras replaces this list with the one from
     * the intent.
     */
    ArrayList<String> params = new ArrayList();
    /**
     * XML payload of the response. Only the app_oceny, statystyka, statystyka_mc and
     * podsumowanie_rbg types parse it.
     */
    String xmlData = "";
    /**
     * Month label taken from the statistics element by parseMonthlyStatistics; it appears in the
     * statystyka_mc title and in its empty-state text.
     */
    String month = "";
    /**
     * True when at least one statystyka_mc row has a third value other than "0". When it is false,
     * the adapter hides the third column.
     */
    boolean hasAmounts = false;
    /**
     * Period label taken from the summary element; it appears in the podsumowanie_rbg title and in
     * its empty-state text.
     */
    String period = "";
    /**
     * fillRows sets this for the three types whose rows open a detail dialog, and
     * RowAdapter.isEnabled reads it.
     */
    private boolean rowsClickable = false;
    /**
     * Rows shown by the adapter. After applyResponse, index 0 of a known type holds either the
     * header row or the single placeholder row used when no data came back.
     */
    List<Record2> rows = new ArrayList();
    /**
     * True means rows holds a header at index 0 followed by data. False means the single
     * placeholder row is drawn as a title or an empty-state message.
     */
    boolean hasHeader = false;

    public CDialogListaStatycznaSpinner() {
        dataCache = new DownloadManager();
    }

    /**
     * Reveals the list. Without fade the switch happens at once. With fade, the content fades in
     * from alpha 0 while the spinner fades out, both over the platform's short animation time, and
     * the spinner is set GONE only when its fade ends.
     */
    private void showContent(boolean fade) {
        View content = findViewById(R.id.content);
        final View spinner = findViewById(R.id.loading_spinner);
        if (!fade) {
            content.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.GONE);
            return;
        }
        Log.e("crossfade", "animacja");
        // Alpha must be 0 before the view becomes visible; otherwise the content would appear
        // fully opaque for a moment before the fade starts.
        content.setAlpha(0.0f);
        content.setVisibility(View.VISIBLE);
        // setListener(null) clears any listener left on this view's property animator by an
        // earlier animation, so only the spinner's end action runs.
        content.animate().alpha(1.0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
        spinner.animate().alpha(0.0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                spinner.setVisibility(View.GONE);
            }
        });
    }

    /**
     * onCreate calls this first, so only the spinner shows until showContent runs.
     */
    private void hideContent() {
        findViewById(R.id.content).setVisibility(View.GONE);
    }

    /**
     * Builds one row per rating element in the XML payload: ratingO goes to nameValue, ratingK to
     * shortName, ratingP to description and ratingI to unit. The adapter later reads shortName and
     * description as rating sums and unit as the vote count when it works out averages.
     */
    private void parseAppRatings() {
        XmlPullParser xpp;
        String elementName;
        // If parser setup fails, no rows are added, so applyResponse falls back to the placeholder
        // row for an empty list.
        try {
            xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(xmlData));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return;
        }
        // The loop runs until END_DOCUMENT. Any exception, such as malformed XML, ends parsing
        // quietly and keeps the rows already added.
        while (true) {
            try {
                int eventType = xpp.next();
                if (eventType != 1) {
                    // In XmlPullParser, event 2 is START_TAG and event 1 is END_DOCUMENT. Only
                    // rating elements with the ratingO attribute become rows.
                    if (eventType == 2 && (elementName = xpp.getName()) != null && elementName.equals(Constants.rating)) {
                        String keyO = null;
                        String keyK = null;
                        String keyP = null;
                        String keyI = null;
                        int count = xpp.getAttributeCount();
                        // Attributes are matched by name, so their order inside the element does
                        // not matter. If a name repeats, its last value wins.
                        for (int i = 0; i < count; i++) {
                            String attributeName = xpp.getAttributeName(i);
                            String attributeValue = xpp.getAttributeValue(i);
                            if (attributeName != null) {
                                if (attributeName.equals(Constants.ratingO)) {
                                    keyO = attributeValue;
                                } else if (attributeName.equals(Constants.ratingK)) {
                                    keyK = attributeValue;
                                } else if (attributeName.equals(Constants.ratingP)) {
                                    keyP = attributeValue;
                                } else if (attributeName.equals(Constants.ratingI)) {
                                    keyI = attributeValue;
                                }
                            }
                        }
                        if (keyO != null) {
                            Record2 row = new Record2();
                            row.nameValue = keyO;
                            row.shortName = keyK;
                            row.description = keyP;
                            row.unit = keyI;
                            this.rows.add(row);
                        }
                    }
                } else {
                    return;
                }
            } catch (Exception e2) {
                return;
            }
        }
    }

    /**
     * Reads the podsumowanie_rbg payload. A summary element supplies period through its rbgM
     * attribute. Each rbg element carrying rbgF or rbgS becomes a row, with rbgF in nameValue,
     * rbgI in shortName, rbgK in description and rbgS in extra. The adapter treats a non-empty
     * extra as the total line and uses nameValue "0" to pick the card icon.
     */
    private void parseRbgSummary() {
        XmlPullParser xpp;
        try {
            xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(xmlData));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return;
        }
        while (true) {
            try {
                int eventType = xpp.next();
                if (eventType != 1) {
                    if (eventType == 2) {
                        String elementName2 = xpp.getName();
                        // If several summary elements appear, the last rbgM seen sets period. A
                        // summary element never produces a row.
                        if (elementName2 != null && elementName2.equals(Constants.summary)) {
                            int count = xpp.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                String aName = xpp.getAttributeName(i);
                                String aValue = xpp.getAttributeValue(i);
                                if (aName != null && aName.equals(Constants.rbgM)) {
                                    this.period = aValue;
                                }
                            }
                        }
                        if (elementName2 != null && elementName2.equals(Constants.rbg)) {
                            String keyF = null;
                            String keyS = null;
                            String keyI = null;
                            String keyK = null;
                            int count2 = xpp.getAttributeCount();
                            for (int i2 = 0; i2 < count2; i2++) {
                                String attributeName = xpp.getAttributeName(i2);
                                String attributeValue = xpp.getAttributeValue(i2);
                                if (attributeName != null) {
                                    if (attributeName.equals(Constants.rbgF)) {
                                        keyF = attributeValue;
                                    } else if (attributeName.equals(Constants.rbgI)) {
                                        keyI = attributeValue;
                                    } else if (attributeName.equals(Constants.rbgK)) {
                                        keyK = attributeValue;
                                    } else if (attributeName.equals(Constants.rbgS)) {
                                        keyS = attributeValue;
                                    }
                                }
                            }
                            // A row that carries only rbgS is the total line. Its nameValue,
                            // shortName and description are not set here.
                            if (keyF != null || keyS != null) {
                                Record2 row = new Record2();
                                if (keyF != null) {
                                    row.nameValue = keyF;
                                }
                                if (keyI != null) {
                                    row.shortName = keyI;
                                }
                                if (keyK != null) {
                                    row.description = keyK;
                                }
                                if (keyS != null) {
                                    row.extra = keyS;
                                }
                                this.rows.add(row);
                            }
                        }
                    }
                } else {
                    return;
                }
            } catch (Exception e2) {
                return;
            }
        }
    }

    /**
     * Parses the district elements into rows. An element needs districtR or districtS to become a row, and
     * districtS goes into extra to mark the total row.
     */
    private void parseStatistics() {
        XmlPullParser xpp;
        String elementName;
        try {
            xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(xmlData));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return;
        }
        // As in the other parsers, an exception stops parsing and keeps the rows read so far.
        while (true) {
            try {
                int eventType = xpp.next();
                if (eventType != 1) {
                    if (eventType == 2 && (elementName = xpp.getName()) != null && elementName.equals(Constants.district)) {
                        String keyR = null;
                        String keyS = null;
                        String keyI = null;
                        int count = xpp.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String attributeName = xpp.getAttributeName(i);
                            String attributeValue = xpp.getAttributeValue(i);
                            if (attributeName != null) {
                                if (attributeName.equals(Constants.districtR)) {
                                    keyR = attributeValue;
                                } else if (attributeName.equals(Constants.districtI)) {
                                    keyI = attributeValue;
                                } else if (attributeName.equals(Constants.districtS)) {
                                    keyS = attributeValue;
                                }
                            }
                        }
                        if (keyR != null || keyS != null) {
                            Record2 row = new Record2();
                            // In the statystyka layout, districtR goes to the first column and
                            // districtI to the second.
                            if (keyR != null) {
                                row.nameValue = keyR;
                            }
                            if (keyI != null) {
                                row.shortName = keyI;
                            }
                            if (keyS != null) {
                                row.extra = keyS;
                            }
                            this.rows.add(row);
                        }
                    }
                } else {
                    return;
                }
            } catch (Exception e2) {
                return;
            }
        }
    }

    /**
     * Parses the statistics element (which sets month) and the statisticsStatus elements. A statisticsStatus
     * element needs statisticsO or statisticsI to become a row.
     */
    private void parseMonthlyStatistics() {
        XmlPullParser xpp;
        try {
            xpp = Xml.newPullParser();
            xpp.setInput(new StringReader(xmlData));
        } catch (XmlPullParserException e) {
            e.printStackTrace();
            return;
        }
        while (true) {
            try {
                int eventType = xpp.next();
                if (eventType != 1) {
                    if (eventType == 2) {
                        String elementName2 = xpp.getName();
                        if (elementName2 != null && elementName2.equals(Constants.statistics)) {
                            int count = xpp.getAttributeCount();
                            for (int i = 0; i < count; i++) {
                                String aName = xpp.getAttributeName(i);
                                String aValue = xpp.getAttributeValue(i);
                                if (aName != null && aName.equals(Constants.statisticsM)) {
                                    this.month = aValue;
                                }
                            }
                        }
                        if (elementName2 != null && elementName2.equals(Constants.statisticsStatus)) {
                            String keyO = null;
                            String keyI = null;
                            String keyT = null;
                            int count2 = xpp.getAttributeCount();
                            for (int i2 = 0; i2 < count2; i2++) {
                                String attributeName = xpp.getAttributeName(i2);
                                String attributeValue = xpp.getAttributeValue(i2);
                                if (attributeName != null) {
                                    if (attributeName.equals(Constants.statisticsO)) {
                                        keyO = attributeValue;
                                    } else if (attributeName.equals(Constants.statisticsI)) {
                                        keyI = attributeValue;
                                    } else if (attributeName.equals(Constants.statisticsT)) {
                                        keyT = attributeValue;
                                    }
                                }
                            }
                            if (keyO != null || keyI != null) {
                                Record2 row = new Record2();
                                // The statisticsI value goes into the first column and the statisticsO value
                                // into the second, the reverse of the order in which they are
                                // read.
                                if (keyI != null) {
                                    row.nameValue = keyI;
                                }
                                if (keyO != null) {
                                    row.shortName = keyO;
                                }
                                // statisticsT becomes description. fillRows compares it with "0"
                                // to set hasAmounts, and the adapter shows it as the third column.
                                if (keyT != null) {
                                    row.description = keyT;
                                }
                                this.rows.add(row);
                            }
                        }
                    }
                } else {
                    return;
                }
            } catch (Exception e2) {
                return;
            }
        }
    }

    /**
     * Sends a request only when checkResult reports statusNew for this listType and recordId. The
     * action string handed to the task is the same one registerRefreshReceiver filters on, and the
     * two must stay identical for the loaded result to reach this screen.
     */
    private void startLoadTask() {
        if (this.dataCache.checkResult(this.listType, this.recordId) != DownloadManager.statusNew) {
            return;
        }
        OrderSendTask task = new OrderSendTask();
        task.configure(this, "BROADCAST_FUNKCJA_LISTA_STATYCZNA", this.listType, this.recordId, this.params);
        task.execute(new Void[0]);
    }

    /**
     * Must run before loadFromCache and startLoadTask, because both look results up by listType
     * and recordId. A missing function extra leaves listType empty, and a missing time signature
     * gives 0.
     */
    private void readIntentExtras() {
        String temp = getIntent().getStringExtra(Constants.function);
        if (temp != null) {
            this.listType = temp;
        }
        this.recordId = getIntent().getLongExtra(Constants.timeSignature, 0L);
        this.params = getIntent().getStringArrayListExtra(Constants.sendParams);
    }

    /**
     * Builds rows from a response in one of two ways. The four XML types dispatch to their parser
     * and return early. Every other type splits the flat line list into groups of fieldsPerRow
     * values. The XML is stored before dispatch because the parsers read xmlData, not the record.
     */
    private void fillRows(OrderRecord record) {
        List<String> l = record.getLines();
        String xml = record.getXml();
        if (xml != null) {
            this.xmlData = xml;
        }
        // Only these three types have a branch in Obsluz_Nacisniecie that builds detail text.
        this.rowsClickable = false;
        if (this.listType.equals("lista_ogloszen") || this.listType.equals("ostatnie_wiadomosci") || this.listType.equals("podglad_terminowe")) {
            this.rowsClickable = true;
        }
        // Types not named in this chain keep the current fieldsPerRow value, which starts at 1.
        if (this.listType.equals("taxi_pracujacy")) {
            this.fieldsPerRow = 1;
        } else if (this.listType.equals("lista_ogloszen") || this.listType.equals("plan_dyzurow")) {
            this.fieldsPerRow = 2;
        } else if (this.listType.equals("podglad_terminowe") || this.listType.equals("podglad_zlecen") || this.listType.equals("ostatnie_wiadomosci")) {
            this.fieldsPerRow = 3;
        } else if (this.listType.equals("postoje_info")) {
            this.fieldsPerRow = 4;
        }
        if (this.listType.equals("app_oceny")) {
            parseAppRatings();
            return;
        }
        if (this.listType.equals("statystyka")) {
            parseStatistics();
            return;
        }
        if (this.listType.equals("statystyka_mc")) {
            parseMonthlyStatistics();
            // Example: rows with third values "0", "0" and "3" give true. If every value is "0",
            // the result is false and the amount column is hidden.
            this.hasAmounts = false;
            for (int i = 0; i < this.rows.size(); i++) {
                if (!this.rows.get(i).description.equals("0")) {
                    this.hasAmounts = true;
                }
            }
            return;
        }
        if (this.listType.equals("podsumowanie_rbg")) {
            parseRbgSummary();
            return;
        }
        // The flat value list holds fieldsPerRow consecutive values per row
        int rowCount = l.size() / this.fieldsPerRow;
        int index = 0;
        // Example: postoje_info with 10 values gives 10 / 4 = 2 rows built from values 0 to 7.
        // Integer division drops the last 2 values.
        for (int r = 0; r < rowCount; r++) {
            Record2 row = new Record2();
            row.code = 0;
            row.nameValue = l.get(index++);
            // The nested checks fill nameValue, shortName, description and unit in that order.
            // Fields beyond fieldsPerRow are left unset.
            if (this.fieldsPerRow >= 2) {
                row.shortName = l.get(index++);
                if (this.fieldsPerRow >= 3) {
                    row.description = l.get(index++);
                    if (this.fieldsPerRow >= 4) {
                        row.unit = l.get(index++);
                    }
                }
            }
            this.rows.add(row);
        }
    }

    /**
     * Click handler for data rows. getView set each view id to the row position, and because the
     * header also sits at index 0 of rows, that position indexes rows directly. The handler builds
     * a heading plus body text and opens CDialogInformacjaSpinner with it. getView attaches the
     * listener only where isEnabled holds, and that is limited to the three rowsClickable types,
     * which are exactly the branches below.
     */
    public void Obsluz_Nacisniecie(View view) {
        int index = view.getId();
        String text = "";
        StringBuilder sb = new StringBuilder();
        // The field roles differ by type. lista_ogloszen puts nameValue in the heading and
        // shortName in the body. ostatnie_wiadomosci puts nameValue and shortName in the heading
        // and description in the body. podglad_terminowe puts nameValue and description in the
        // heading and shortName in the body.
        if (this.listType.equals("lista_ogloszen")) {
            Record2 row = this.rows.get(index);
            sb.append("Ogłoszenie\nData obowiązywania:\n");
            sb.append(row.nameValue);
            sb.append("\n\n");
            text = row.shortName;
        } else if (this.listType.equals("ostatnie_wiadomosci")) {
            Record2 row2 = this.rows.get(index);
            sb.append("Wiadomość archiwalna\nData wysłania:\n");
            sb.append(row2.nameValue);
            sb.append("\nWysłana do: ");
            sb.append(row2.shortName);
            sb.append("\n\n");
            text = row2.description;
        } else if (this.listType.equals("podglad_terminowe")) {
            Record2 row3 = this.rows.get(index);
            sb.append("Treść zlecenia terminowego:\n");
            sb.append(row3.nameValue);
            sb.append("\nRejon: ");
            sb.append(row3.description);
            sb.append("\n");
            text = row3.shortName;
        }
        sb.append(text);
        Intent dialogIntent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
        dialogIntent.putExtra("display", sb.toString());
        dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(dialogIntent);
    }

    /**
     * Runs right after fillRows. With no data rows it adds one placeholder and clears hasHeader,
     * so the adapter shows the type's title or empty-state message. Otherwise it inserts an empty
     * row at index 0 and sets hasHeader, so position 0 shows column captions and data starts at
     * position 1. Example: 3 parsed rows become 4, with data at positions 1 to 3.
     */
    public void addHeaderRow() {
        if (this.rows.size() == 0) {
            Record2 header = new Record2();
            this.rows.add(header);
            this.hasHeader = false;
            return;
        }
        Record2 header2 = new Record2();
        this.rows.add(0, header2);
        this.hasHeader = true;
    }

    /**
     * Adapter whose layout and row filling depend on the outer listType and hasHeader. Each row
     * layout has numbered sections (wiersz_0, wiersz_1 and, for some types, wiersz_2). Instead of
     * using separate view types, getView hides the sections a given position does not need.
     */
    public class RowAdapter extends ArrayAdapter<Record2> {
        private final Context context;
        /**
         * The same list the outer rows field refers to, as passed in by applyResponse.
         */
        private final List<Record2> rows;

        public RowAdapter(Context context, List<Record2> rows) {
            // The layout chain picks one row layout per type; for example, statystyka_mc gives
            // lista_row_statystyka_mc. Any type not listed falls back to lista_row_ogloszenia.
            // getView repeats the same chain, so the two must stay in step.
            super(context, CDialogListaStatycznaSpinner.this.listType.equals("podglad_zlecen") ? R.layout.lista_row_zlecenia : CDialogListaStatycznaSpinner.this.listType.equals("podglad_terminowe") ? R.layout.lista_row_terminowe : CDialogListaStatycznaSpinner.this.listType.equals("postoje_info") ? R.layout.lista_row_postoje : CDialogListaStatycznaSpinner.this.listType.equals("ostatnie_wiadomosci") ? R.layout.lista_row_wiadomosci : CDialogListaStatycznaSpinner.this.listType.equals("app_oceny") ? R.layout.lista_row_oceny : CDialogListaStatycznaSpinner.this.listType.equals("statystyka") ? R.layout.lista_row_statystyka : CDialogListaStatycznaSpinner.this.listType.equals("statystyka_mc") ? R.layout.lista_row_statystyka_mc : CDialogListaStatycznaSpinner.this.listType.equals("podsumowanie_rbg") ? R.layout.lista_row_statystyka_rbg : CDialogListaStatycznaSpinner.this.listType.equals("plan_dyzurow") ? R.layout.lista_row_dyzury : R.layout.lista_row_ogloszenia, rows);
            this.context = context;
            this.rows = rows;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a row view from the same layout chain as the constructor, using the
            // LayoutInflater obtained from the layout_inflater system service.
            View rowView = ((LayoutInflater) this.context.getSystemService("layout_inflater")).inflate(CDialogListaStatycznaSpinner.this.listType.equals("podglad_zlecen") ? R.layout.lista_row_zlecenia : CDialogListaStatycznaSpinner.this.listType.equals("podglad_terminowe") ? R.layout.lista_row_terminowe : CDialogListaStatycznaSpinner.this.listType.equals("postoje_info") ? R.layout.lista_row_postoje : CDialogListaStatycznaSpinner.this.listType.equals("ostatnie_wiadomosci") ? R.layout.lista_row_wiadomosci : CDialogListaStatycznaSpinner.this.listType.equals("app_oceny") ? R.layout.lista_row_oceny : CDialogListaStatycznaSpinner.this.listType.equals("statystyka") ? R.layout.lista_row_statystyka : CDialogListaStatycznaSpinner.this.listType.equals("statystyka_mc") ? R.layout.lista_row_statystyka_mc : CDialogListaStatycznaSpinner.this.listType.equals("podsumowanie_rbg") ? R.layout.lista_row_statystyka_rbg : CDialogListaStatycznaSpinner.this.listType.equals("plan_dyzurow") ? R.layout.lista_row_dyzury : R.layout.lista_row_ogloszenia, parent, false);
            Record2 row = this.rows.get(position);
            // The table types share one pattern. Without a header, the single placeholder row gets
            // an opaque black background (0xFF000000) and only its section 0. With a header,
            // section 0 is hidden. Position 0 keeps the caption texts from the layout and sets
            // them bold (style 1). Data rows show the row's fields, and odd positions get a
            // translucent white background (0x30FFFFFF) to stripe the list.
            if (CDialogListaStatycznaSpinner.this.listType.equals("podglad_zlecen")) {
                if (!CDialogListaStatycznaSpinner.this.hasHeader) {
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_zlecenia_wiersz_1).setVisibility(View.GONE);
                } else {
                    rowView.findViewById(R.id.lista_zlecenia_wiersz_0).setVisibility(View.GONE);
                    if (position == 0) {
                        ((TextView) rowView.findViewById(R.id.lista_zlecenia_w1_k1)).setTypeface(Typeface.DEFAULT, 1);
                        ((TextView) rowView.findViewById(R.id.lista_zlecenia_w1_k2)).setTypeface(Typeface.DEFAULT, 1);
                        ((TextView) rowView.findViewById(R.id.lista_zlecenia_w1_k3)).setTypeface(Typeface.DEFAULT, 1);
                        rowView.setBackgroundColor(-16777216);
                    } else {
                        ((TextView) rowView.findViewById(R.id.lista_zlecenia_w1_k1)).setText(row.nameValue);
                        ((TextView) rowView.findViewById(R.id.lista_zlecenia_w1_k2)).setText(row.shortName);
                        ((TextView) rowView.findViewById(R.id.lista_zlecenia_w1_k3)).setText(row.description);
                        if (position % 2 == 1) {
                            rowView.setBackgroundColor(822083583);
                        }
                    }
                }
            }
            if (CDialogListaStatycznaSpinner.this.listType.equals("podglad_terminowe")) {
                if (!CDialogListaStatycznaSpinner.this.hasHeader) {
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_terminowe_wiersz_1).setVisibility(View.GONE);
                } else {
                    rowView.findViewById(R.id.lista_terminowe_wiersz_0).setVisibility(View.GONE);
                    TextView k1 = (TextView) rowView.findViewById(R.id.lista_terminowe_w1_k1);
                    if (position == 0) {
                        k1.setTypeface(Typeface.DEFAULT, 1);
                        ((TextView) rowView.findViewById(R.id.lista_terminowe_w1_k2)).setTypeface(Typeface.DEFAULT, 1);
                        ((TextView) rowView.findViewById(R.id.lista_terminowe_w1_k3)).setTypeface(Typeface.DEFAULT, 1);
                        rowView.setBackgroundColor(-16777216);
                    } else {
                        k1.setText(row.nameValue);
                        ((TextView) rowView.findViewById(R.id.lista_terminowe_w1_k2)).setText(row.shortName);
                        ((TextView) rowView.findViewById(R.id.lista_terminowe_w1_k3)).setText(row.description);
                        if (position % 2 == 1) {
                            rowView.setBackgroundColor(822083583);
                        }
                    }
                }
            }
            // This layout has a fourth field, k3_b, next to k3_a. It is hidden in the caption row,
            // and on data rows it shows unit or is hidden when unit is empty. Even rows are set
            // here to 0x00FFFFFF, which has zero alpha: position 3 gets 822083583 (translucent)
            // and position 4 gets 16777215 (transparent).
            if (CDialogListaStatycznaSpinner.this.listType.equals("postoje_info")) {
                if (!CDialogListaStatycznaSpinner.this.hasHeader) {
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_postoje_wiersz_1).setVisibility(View.GONE);
                } else {
                    rowView.findViewById(R.id.lista_postoje_wiersz_0).setVisibility(View.GONE);
                    TextView k12 = (TextView) rowView.findViewById(R.id.lista_postoje_w1_k1);
                    if (position == 0) {
                        k12.setTypeface(Typeface.DEFAULT, 1);
                        ((TextView) rowView.findViewById(R.id.lista_postoje_w1_k2)).setTypeface(Typeface.DEFAULT, 1);
                        ((TextView) rowView.findViewById(R.id.lista_postoje_w1_k3_a)).setTypeface(Typeface.DEFAULT, 1);
                        ((TextView) rowView.findViewById(R.id.lista_postoje_w1_k3_b)).setVisibility(View.GONE);
                        rowView.setBackgroundColor(-16777216);
                    } else {
                        k12.setText(row.nameValue);
                        ((TextView) rowView.findViewById(R.id.lista_postoje_w1_k2)).setText(row.shortName);
                        ((TextView) rowView.findViewById(R.id.lista_postoje_w1_k3_a)).setText(row.description);
                        TextView tTempK3B = (TextView) rowView.findViewById(R.id.lista_postoje_w1_k3_b);
                        if (row.unit.length() == 0) {
                            tTempK3B.setVisibility(View.GONE);
                        } else {
                            tTempK3B.setText(row.unit);
                        }
                        int mColor = position % 2 == 1 ? 822083583 : 16777215;
                        rowView.setBackgroundColor(mColor);
                    }
                }
            }
            if (CDialogListaStatycznaSpinner.this.listType.equals("ostatnie_wiadomosci")) {
                if (!CDialogListaStatycznaSpinner.this.hasHeader) {
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_wiadomosci_wiersz_1).setVisibility(View.GONE);
                } else {
                    rowView.findViewById(R.id.lista_wiadomosci_wiersz_0).setVisibility(View.GONE);
                    if (position == 0) {
                        ((TextView) rowView.findViewById(R.id.lista_wiadomosci_w1_k1)).setTypeface(Typeface.DEFAULT, 1);
                        ((TextView) rowView.findViewById(R.id.lista_wiadomosci_w1_k2)).setTypeface(Typeface.DEFAULT, 1);
                        ((TextView) rowView.findViewById(R.id.lista_wiadomosci_w1_k3)).setTypeface(Typeface.DEFAULT, 1);
                        rowView.setBackgroundColor(-16777216);
                    } else {
                        ((TextView) rowView.findViewById(R.id.lista_wiadomosci_w1_k1)).setText(row.nameValue);
                        ((TextView) rowView.findViewById(R.id.lista_wiadomosci_w1_k2)).setText(row.shortName);
                        ((TextView) rowView.findViewById(R.id.lista_wiadomosci_w1_k3)).setText(row.description);
                        if (position % 2 == 1) {
                            rowView.setBackgroundColor(822083583);
                        }
                    }
                }
            }
            if (CDialogListaStatycznaSpinner.this.listType.equals("plan_dyzurow")) {
                if (!CDialogListaStatycznaSpinner.this.hasHeader) {
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_dyzury_wiersz_1).setVisibility(View.GONE);
                } else {
                    rowView.findViewById(R.id.lista_dyzury_wiersz_0).setVisibility(View.GONE);
                    if (position == 0) {
                        ((TextView) rowView.findViewById(R.id.lista_dyzury_w1_k1)).setTypeface(Typeface.DEFAULT, 1);
                        ((TextView) rowView.findViewById(R.id.lista_dyzury_w1_k2)).setTypeface(Typeface.DEFAULT, 1);
                        rowView.setBackgroundColor(-16777216);
                    } else {
                        ((TextView) rowView.findViewById(R.id.lista_dyzury_w1_k1)).setText(row.nameValue);
                        ((TextView) rowView.findViewById(R.id.lista_dyzury_w1_k2)).setText(row.shortName);
                        if (position % 2 == 1) {
                            rowView.setBackgroundColor(822083583);
                        }
                    }
                }
            }
            if (CDialogListaStatycznaSpinner.this.listType.equals("lista_ogloszen")) {
                if (!CDialogListaStatycznaSpinner.this.hasHeader) {
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_ogloszenia_wiersz_1).setVisibility(View.GONE);
                } else {
                    rowView.findViewById(R.id.lista_ogloszenia_wiersz_0).setVisibility(View.GONE);
                    if (position == 0) {
                        ((TextView) rowView.findViewById(R.id.lista_ogloszenia_w1_k1)).setTypeface(Typeface.DEFAULT, 1);
                        ((TextView) rowView.findViewById(R.id.lista_ogloszenia_w1_k2)).setTypeface(Typeface.DEFAULT, 1);
                        rowView.setBackgroundColor(-16777216);
                    } else {
                        ((TextView) rowView.findViewById(R.id.lista_ogloszenia_w1_k1)).setText(row.nameValue);
                        ((TextView) rowView.findViewById(R.id.lista_ogloszenia_w1_k2)).setText(row.shortName);
                        if (position % 2 == 1) {
                            rowView.setBackgroundColor(822083583);
                        }
                    }
                }
            }
            // For ratings without a header, both data sections are hidden. With a header, position
            // 0 shows only section 1 and every later position shows only section 2. The rating
            // code below also runs for position 0, where it fills the hidden section 2.
            if (CDialogListaStatycznaSpinner.this.listType.equals("app_oceny")) {
                if (!CDialogListaStatycznaSpinner.this.hasHeader) {
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_oceny_wiersz_1).setVisibility(View.GONE);
                    rowView.findViewById(R.id.lista_oceny_wiersz_2).setVisibility(View.GONE);
                } else {
                    rowView.findViewById(R.id.lista_oceny_wiersz_0).setVisibility(View.GONE);
                    if (position == 0) {
                        rowView.setBackgroundColor(-16777216);
                        rowView.findViewById(R.id.lista_oceny_wiersz_2).setVisibility(View.GONE);
                    } else {
                        rowView.findViewById(R.id.lista_oceny_wiersz_1).setVisibility(View.GONE);
                    }
                    float firstRating = 0.0f;
                    float secondRating = 0.0f;
                    // A parse failure leaves the value at 0, so a non-numeric field shows as an
                    // empty rating instead of stopping the list.
                    try {
                        firstRating = Integer.parseInt(row.shortName);
                    } catch (NumberFormatException e) {
                    }
                    try {
                        secondRating = Integer.parseInt(row.description);
                    } catch (NumberFormatException e2) {
                    }
                    int total = 0;
                    try {
                        total = Integer.parseInt(row.unit);
                    } catch (NumberFormatException e3) {
                    }
                    // Ratings are sums; shown as averages over the number of votes
                    float firstAverage = 0.0f;
                    float secondAverage = 0.0f;
                    // Averages stay at 0 when the vote count is 0 or cannot be read. Example:
                    // shortName "45", description "38" and unit "10" give averages 4.5 and 3.8 on
                    // the two RatingBars.
                    if (total > 0) {
                        secondAverage = secondRating / total;
                        firstAverage = firstRating / total;
                    }
                    ((TextView) rowView.findViewById(R.id.lista_oceny_w2_k1)).setText(row.nameValue);
                    ((RatingBar) rowView.findViewById(R.id.lista_oceny_w2_k2)).setRating(firstAverage);
                    ((RatingBar) rowView.findViewById(R.id.lista_oceny_w2_k3)).setRating(secondAverage);
                    ((TextView) rowView.findViewById(R.id.lista_oceny_w2_k4)).setText(row.unit);
                    if (position > 0) {
                        rowView.findViewById(R.id.lista_oceny_wiersz_1).setVisibility(View.GONE);
                        if (position % 2 == 1) {
                            rowView.setBackgroundColor(822083583);
                        }
                    }
                }
            }
            // In statystyka, position 0 writes the fixed title into section 0 and bolds the
            // captions. A data row with an empty extra shows nameValue and shortName. A row whose
            // extra is set, from districtS, is drawn as a black total line with the sum in section
            // 0.
            if (CDialogListaStatycznaSpinner.this.listType.equals("statystyka")) {
                if (!CDialogListaStatycznaSpinner.this.hasHeader) {
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_statystyka_wiersz_1).setVisibility(View.GONE);
                } else if (position == 0) {
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_w0)).setText("Statystyka - ostatnie 60 min");
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_w1_k1)).setTypeface(Typeface.DEFAULT, 1);
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_w1_k2)).setTypeface(Typeface.DEFAULT, 1);
                    rowView.setBackgroundColor(-16777216);
                } else if (row.extra.length() == 0) {
                    rowView.findViewById(R.id.lista_statystyka_wiersz_0).setVisibility(View.GONE);
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_w1_k1)).setText(row.nameValue);
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_w1_k2)).setText(row.shortName);
                    if (position > 0 && position % 2 == 1) {
                        rowView.setBackgroundColor(822083583);
                    }
                } else {
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_statystyka_wiersz_1).setVisibility(View.GONE);
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_w0)).setText("                 razem: " + row.extra);
                }
            }
            // statystyka_mc uses three sections: 0 for the title with month, 1 for captions and 2
            // for data. The empty state puts month and the empty-period message into section 0.
            // Data rows pad the first and third values with spaces and show the third one only
            // when hasAmounts is true.
            if (CDialogListaStatycznaSpinner.this.listType.equals("statystyka_mc")) {
                if (!CDialogListaStatycznaSpinner.this.hasHeader) {
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_statystyka_mc_wiersz_1).setVisibility(View.GONE);
                    rowView.findViewById(R.id.lista_statystyka_mc_wiersz_2).setVisibility(View.GONE);
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_mc_w0)).setText("Liczba zleceń w miesiącu " + CDialogListaStatycznaSpinner.this.month + "\n\nWe wskazanym okresie nie odnotowano zleceń.");
                } else if (position == 0) {
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_mc_w0)).setText("Statystyka - " + CDialogListaStatycznaSpinner.this.month);
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_mc_w1_k1)).setTypeface(Typeface.DEFAULT, 1);
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_mc_w1_k2)).setTypeface(Typeface.DEFAULT, 1);
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_statystyka_mc_wiersz_2).setVisibility(View.GONE);
                } else {
                    rowView.findViewById(R.id.lista_statystyka_mc_wiersz_0).setVisibility(View.GONE);
                    rowView.findViewById(R.id.lista_statystyka_mc_wiersz_1).setVisibility(View.GONE);
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_mc_w2_k1)).setText(row.nameValue + "   ");
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_mc_w2_k2)).setText(row.shortName);
                    TextView tTempK3 = (TextView) rowView.findViewById(R.id.lista_statystyka_mc_w2_k3);
                    if (CDialogListaStatycznaSpinner.this.hasAmounts) {
                        tTempK3.setText(row.description + "  ");
                    } else {
                        tTempK3.setVisibility(View.GONE);
                    }
                    if (position > 0 && position % 2 == 1) {
                        rowView.setBackgroundColor(822083583);
                    }
                }
            }
            // In podsumowanie_rbg, the icon column k0 is cleared in the caption row and the total
            // row. A data row shows credit_card when nameValue is "0" and code otherwise, followed
            // by shortName and a right-aligned description. A row with extra set is the total: the
            // label "razem:" and the amount, both right-aligned, on black.
            if (CDialogListaStatycznaSpinner.this.listType.equals("podsumowanie_rbg")) {
                if (!CDialogListaStatycznaSpinner.this.hasHeader) {
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_statystyka_rbg_wiersz_1).setVisibility(View.GONE);
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_rbg_w0)).setText("Rozliczenia bezgotówkowe\nmiesiąc: " + CDialogListaStatycznaSpinner.this.period + "\n\nWe wskazanym okresie nie odnotowano rozliczeń bezgotówkowych.");
                } else if (position == 0) {
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_rbg_w0)).setText("Rozliczenia bezgotówkowe\nmiesiąc: " + CDialogListaStatycznaSpinner.this.period);
                    ((ImageView) rowView.findViewById(R.id.lista_statystyka_rbg_w1_k0)).setImageDrawable(null);
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_rbg_w1_k1)).setTypeface(Typeface.DEFAULT, 1);
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_rbg_w1_k2)).setTypeface(Typeface.DEFAULT, 1);
                    rowView.setBackgroundColor(-16777216);
                } else if (row.extra.length() == 0) {
                    rowView.findViewById(R.id.lista_statystyka_rbg_wiersz_0).setVisibility(View.GONE);
                    ((ImageView) rowView.findViewById(R.id.lista_statystyka_rbg_w1_k0)).setImageResource(row.nameValue.equals("0") ? R.drawable.credit_card : R.drawable.code);
                    ((TextView) rowView.findViewById(R.id.lista_statystyka_rbg_w1_k1)).setText(row.shortName);
                    TextView tDescription = (TextView) rowView.findViewById(R.id.lista_statystyka_rbg_w1_k2);
                    tDescription.setGravity(Gravity.RIGHT);
                    tDescription.setText(row.description);
                    if (position > 0 && position % 2 == 1) {
                        rowView.setBackgroundColor(822083583);
                    }
                } else {
                    rowView.setBackgroundColor(-16777216);
                    rowView.findViewById(R.id.lista_statystyka_rbg_wiersz_0).setVisibility(View.GONE);
                    ((ImageView) rowView.findViewById(R.id.lista_statystyka_rbg_w1_k0)).setImageDrawable(null);
                    TextView tDescription2 = (TextView) rowView.findViewById(R.id.lista_statystyka_rbg_w1_k1);
                    tDescription2.setGravity(Gravity.RIGHT);
                    tDescription2.setText("razem:");
                    TextView tDescription3 = (TextView) rowView.findViewById(R.id.lista_statystyka_rbg_w1_k2);
                    tDescription3.setGravity(Gravity.RIGHT);
                    tDescription3.setText(row.extra);
                }
            }
            // The id passes the position to Obsluz_Nacisniecie, which reads it back with getId.
            rowView.setId(position);
            // The listener is attached only to enabled rows, so header rows, the placeholder and
            // rows of non-clickable types ignore taps.
            if (isEnabled(position)) {
                rowView.setClickable(true);
                rowView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CDialogListaStatycznaSpinner.this.Obsluz_Nacisniecie(v);
                    }
                });
            }
            return rowView;
        }

        @Override
        public boolean isEnabled(int position) {
            return CDialogListaStatycznaSpinner.this.rowsClickable && CDialogListaStatycznaSpinner.this.hasHeader && position > 0;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_rodzaj_statyczna_spinner);
        this.listView = (ListView) findViewById(R.id.listView_lista_statyczna);
        Button buttonMenu = (Button) findViewById(R.id.lista_statyczna_button_menu);
        TerminalUtils.tintButton(buttonMenu, -16737792);
        TerminalUtils.setGradientBackground(findViewById(R.id.lista_statyczna_layout_all), 3);
        hideContent();
        readIntentExtras();
        registerRefreshReceiver();
        if (!loadFromCache(false)) {
            startLoadTask();
        }
        // The menu button only closes this screen.
        buttonMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CDialogListaStatycznaSpinner.this.finish();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Unregisters the receiver added in onCreate and clears the field, so
        // registerRefreshReceiver's null check would let it register again.
        super.onDestroy();
        if (this.refreshReceiver != null) {
            unregisterReceiver(this.refreshReceiver);
            this.refreshReceiver = null;
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume, not only the first, so these dialog timing values are applied
        // again whenever this screen returns to the foreground.
        super.onResume();
        TerminalSettings.setDelaySeconds(TerminalSettings.dialogDelaySeconds);
        TerminalSettings.setMinTime(TerminalSettings.dialogMinTime);
    }

    /**
     * Returns false only when no ready result exists for listType and recordId, which tells
     * onCreate to start a request. A ready result is checked again against the function and time
     * signature it carries. On a match with result code 0, the rows are built and shown. A
     * non-zero code sends the display text and the code to an information dialog and closes this
     * screen. A failed result closes the screen without a dialog. A ready result that does not
     * match returns true and changes nothing.
     */
    public boolean loadFromCache(boolean fade) {
        OrderRecord response = this.dataCache.getResult(this.listType, this.recordId);
        if (response == null) {
            return false;
        }
        if (!response.isReady()) {
            return false;
        }
        if (this.listType.equals(response.getFunction()) && this.recordId == response.getTimeSignature()) {
            if (response.isSuccess()) {
                if (response.getResultCode() == 0) {
                    applyResponse(response);
                    showContent(fade);
                    return true;
                }
                String errorDisplay = response.getDisplayText();
                Intent intent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
                if (errorDisplay != null) {
                    intent.putExtra("display", errorDisplay);
                }
                intent.putExtra(Constants.resultCode, response.getResultCode());
                // The dialog is started through the application context, which requires
                // FLAG_ACTIVITY_NEW_TASK on the intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                TerminalSettings.appContext.startActivity(intent);
            }
            finish();
        }
        return true;
    }

    /**
     * fillRows has to finish before the header is added and the adapter is created, because both
     * read rows and the flags set while filling.
     */
    public void applyResponse(OrderRecord response) {
        fillRows(response);
        // Known list types get a header row in front of the data
        if (this.listType.equals("podglad_zlecen") || this.listType.equals("ostatnie_wiadomosci") || this.listType.equals("podglad_terminowe") || this.listType.equals("lista_ogloszen") || this.listType.equals("postoje_info") || this.listType.equals("plan_dyzurow") || this.listType.equals("app_oceny") || this.listType.equals("statystyka") || this.listType.equals("statystyka_mc") || this.listType.equals("podsumowanie_rbg")) {
            addHeaderRow();
        } else {
            this.hasHeader = true;
        }
        this.adapter = new RowAdapter(this, this.rows);
        this.listView.setAdapter(this.adapter);
        // Draws a 1-pixel divider in opaque grey (0xFF8D8D8D) between rows.
        ColorDrawable template = new ColorDrawable(-7500403);
        this.listView.setDivider(template);
        this.listView.setDividerHeight(1);
    }

    /**
     * Registers at most one receiver per instance. On the list broadcast it calls
     * loadFromCache(true), so data that arrives after onCreate fades in over the spinner;
     * onDestroy unregisters the receiver.
     */
    public void registerRefreshReceiver() {
        if (this.refreshReceiver != null) {
            return;
        }
        this.refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.e(">>>> CDM", "BroadcastReceiver: START");
                // The filter below admits only this action, so for broadcasts delivered to this
                // receiver the check always passes.
                if (intent.getAction().equals("BROADCAST_FUNKCJA_LISTA_STATYCZNA")) {
                    CDialogListaStatycznaSpinner.this.loadFromCache(true);
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_FUNKCJA_LISTA_STATYCZNA");
        registerReceiver(this.refreshReceiver, filter);
    }
}
