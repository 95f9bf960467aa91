/*
 * Shows a list built from an XML reply held in a DownloadManager cache, in one of two forms picked
 * by the launching intent: a company list whose rows return a card id to the caller, and a summary
 * list whose company rows expand to show detail lines. onCreate reads the intent and registers a
 * broadcast receiver. It then either builds the list from a ready cached result or starts an
 * OrderSendTask configured with the same action name the receiver listens for, and the receiver
 * retries the cache on that broadcast. Once a usable result is found, setupAdapter parses the XML
 * into the shared rows list, adds a header, binds RowAdapter and fades the content in over the
 * loading spinner. Row clicks reach Obsluz_Nacisniecie through the row view's id, which getView
 * sets to the row's index in rows.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.data.Constants;
import app.data.DownloadManager;
import app.data.OrderRecord;

/**
 * Activity that shows one of two lists, the RBG company list or the RBG summary. The data comes
 * from an XML reply fetched by OrderSendTask and held in DownloadManager. The list type comes from
 * the launching intent and picks both the row layout and the parser.
 */
public class CDialogListaStatycznaSpinner_V2 extends CustomWindow
{
    /**
     * Binds each Record2 to a view of the layout held in rowLayout, and for the summary list
     * inflates detail lines under a selected company row. The list passed in is kept as items and
     * read by position, so changes the activity makes to rows appear after notifyDataSetChanged.
     */
    public class RowAdapter extends ArrayAdapter<Record2>
    {
        /**
         * Used only to reach the layout inflater service when a row or a detail line is inflated.
         */
        private final Context context;
        private final List<Record2> items;

        public RowAdapter(Context wactivity, List<Record2> witems)
        {
            // rowLayout is read here, so readIntentExtras must have set it before the adapter is
            // built.
            super(wactivity, rowLayout, witems);
            this.context = wactivity;
            items = witems;
        }
        /**
         * Caches the child views of an inflated row so a recycled row skips findViewById. Only the
         * fields of the current layout are filled: company rows leave rowTop, rowBottom,
         * titleRight, subtitleRight and icon null, and summary rows leave badge null.
         */
        public class ViewHolder
        {
            TextView title;
            TextView subtitle;
            TextView badge;
            TextView titleRight;
            TextView subtitleRight;
            ImageView icon;
            View rowTop;
            View rowBottom;

        }

        /**
         * Every company-list row is clickable; in the summary list only company rows of kind
         * typeTwo are, so total, separator and plain rows ignore taps. The position argument is
         * not used.
         */
        public boolean isRowClickable(int position, Record2 trecord)
        {
                if (rowLayout == R.layout.lista_row_firmy_rbg)
                {
                    return true;
                }
                if (rowLayout == R.layout.lista_row_statystyka_rbg)
                {
                    if (trecord.kind == Record2.typeTwo)
                    return true;
                }
            return false;
        }

        /**
         * Reuses convertView when given, otherwise inflates rowLayout and stores a new holder in
         * the tag, then fills the fields by list type and record kind and finally sets the row's
         * id and click listener.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            View rowView = convertView;

            String tsubtitle;

            if (rowView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = inflater.inflate(rowLayout, parent, false);

                holder = new ViewHolder();
                if (rowLayout == R.layout.lista_row_firmy_rbg)
                {
                    holder.title = (TextView) rowView.findViewById(R.id.lista_k1);
                    holder.subtitle = (TextView) rowView.findViewById(R.id.lista_k2);
                    holder.badge = (TextView) rowView.findViewById(R.id.lista_k3);
                }
                else if (rowLayout == R.layout.lista_row_statystyka_rbg)
                {
                    holder.rowTop = rowView.findViewById(R.id.lista_statystyka_rbg_wiersz_0);
                    holder.rowBottom = rowView.findViewById(R.id.lista_statystyka_rbg_wiersz_1);

                    holder.title = (TextView) rowView.findViewById(R.id.lista_statystyka_rbg_w1_k1);
                    holder.subtitle = (TextView) rowView.findViewById(R.id.lista_statystyka_rbg_w1_k2);
                    holder.titleRight = (TextView) rowView.findViewById(R.id.lista_statystyka_rbg_w0_k4);
                    holder.subtitleRight = (TextView) rowView.findViewById(R.id.lista_statystyka_rbg_w0_k5);
                    holder.icon = (ImageView) rowView.findViewById(R.id.lista_statystyka_rbg_w1_k0);
                }
                // The holder travels with the view, so a recycled row handed back as convertView
                // can be refilled without new lookups.
                rowView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) rowView.getTag();
            }

            // Positions here count entries in items only; the list header is not part of this
            // adapter.
            Record2 rec = items.get(position);
            if (listType.equals(Constants.companyRbgList))
            {
                holder.title.setText(rec.nameValue);
                // Joins the two parts with a comma only when both are non-empty: shortName "ABC"
                // with description "Centrum" gives "ABC, Centrum", while an empty description
                // gives just "ABC".
                tsubtitle = rec.shortName.length() > 0 && rec.description.length() > 0 ? rec.shortName + ", " + rec.description : rec.shortName + rec.description;
                holder.subtitle.setText(tsubtitle);

                // unit is "+" when the firm has more than one card (set in applyResult), which
                // makes the badge visible; an empty unit hides it.
                holder.badge.setVisibility(rec.unit.length()==0?View.GONE:View.VISIBLE);
                // Colours are ARGB, so 0xFFFFFF has alpha zero and is fully transparent while
                // 0x30FFFFFF is a faint white; row 0 gets the faint white, row 1 is transparent,
                // and so on.
                rowView.setBackgroundColor((position % 2 != 0) ? (0xFFFFFF) : (0x30FFFFFF));
            }
            else if (listType.equals(Constants.summaryRbg))
            {

                LinearLayout detailLayout =  (LinearLayout) rowView.findViewById(R.id.lista_statystyka_rbg_detale);
                // A recycled row may still hold detail lines from another record, so the container
                // is emptied on every bind and refilled only for a selected company row.
                detailLayout.removeAllViews();

                // Plain rows from rbg elements that carry no total attribute, since the parser
                // gives those no kind of their own; only the lower line is shown.
                if (rec.kind == Record2.defaultValue)
                {
                    holder.rowTop.setVisibility(View.GONE);
                    holder.rowBottom.setVisibility(View.VISIBLE);
                    // The icon is chosen by nameValue: the value "0" shows credit_card, any other
                    // value shows code.
                    holder.icon.setImageResource(rec.nameValue.equals("0") ? R.drawable.credit_card : R.drawable.code);
                    holder.title.setGravity(Gravity.CENTER_HORIZONTAL);
                    holder.title.setText(rec.shortName);
                    holder.subtitle.setText(rec.description);
                    rowView.setBackgroundColor((position % 2 != 0)?(0xFFFFFF):(0x30FFFFFF));
                }

                else if (rec.kind == Record2.typeOne)
                {
                    // Total row: opaque black background, a right-aligned label in the title and
                    // the total from extra in the subtitle.
                    rowView.setBackgroundColor(0xFF000000);
                    holder.rowTop.setVisibility(View.GONE);
                    holder.rowBottom.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(null);
                    holder.title.setGravity(Gravity.RIGHT);
                    holder.title.setText("razem:");
                    holder.subtitle.setText(rec.extra);
                }

                else if (rec.kind == Record2.typeThree)
                {
                    // Separator row that parseStatisticsRows puts before the company rows: black
                    // and with both texts blanked, since a recycled view may still show old text.
                    rowView.setBackgroundColor(0xFF000000);
                    holder.rowTop.setVisibility(View.GONE);
                    holder.rowBottom.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(null);
                    holder.title.setGravity(Gravity.CENTER_HORIZONTAL);
                    holder.title.setText("");
                    holder.subtitle.setText("");
                }


                else if (rec.kind == Record2.typeTwo)
                {
                    // Company row: the top line shows the name and the joined short name and
                    // description, the bottom line shows unit and extra, which the parser reads
                    // from the rbgI and rbgK attributes of the company element.
                    holder.rowTop.setVisibility(View.VISIBLE);
                    holder.rowBottom.setVisibility(View.VISIBLE);
                    holder.icon.setImageDrawable(null);
                    holder.titleRight.setText(rec.nameValue);
                    holder.subtitleRight.setText(rec.shortName.length()>0 && rec.description.length()>0 ? rec.shortName + ", " + rec.description : rec.shortName + rec.description);

                    holder.title.setGravity(Gravity.CENTER_HORIZONTAL);
                    holder.title.setText(rec.unit);
                    holder.subtitle.setText(rec.extra);

                    rowView.setBackgroundColor((position % 2 != 0)?(0xFFFFFF):(0x30FFFFFF));

                    // selected is toggled by Obsluz_Nacisniecie; each tap triggers a redraw that
                    // adds or drops these lines.
                    if (rec.selected)
                    {
                        LayoutInflater inflater1 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        LinearLayout mainLayout = (LinearLayout) rowView.findViewById(R.id.lista_statystyka_rbg_detale);

                        // pictures and notes are filled in pairs, one entry each per operator
                        // element, so index q addresses the same operator in both; a company with
                        // two operator elements gets two detail lines.
                        for (int q=0; q<rec.pictures.size(); q++)
                        {

                            // Inflate your custom layout
                            View addView = inflater1.inflate(R.layout.lista_row_statystyka_rbg_detale, null);

                            // Initialize/fill your layout elements and then add them to your main layout
                            TextView text1 = (TextView) addView.findViewById(R.id.lista_statystyka_rbg_detale_data);
                            TextView text2 = (TextView) addView.findViewById(R.id.lista_statystyka_rbg_detale_kwota);

                            text1.setText(rec.pictures.get(q));
                            text2.setText(rec.notes.get(q));
                            // Goes into the same container that was emptied above, so lines never
                            // pile up across binds.
                            mainLayout.addView(addView);
                        }
                    }


                }
            }

            // The click handler reads this id as an index into rows, and for the company list also
            // into firmEntries, which holds the same firms in the same order.
            rowView.setId(position);

            if (isRowClickable(position,rec))
            {

                rowView.setClickable(true);
                // A new listener is attached on every bind; it only forwards the row view, whose
                // id identifies the record.
                rowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Obsluz_Nacisniecie(v);
                    }
                });
            }
            else
            {
                // A recycled view may carry the listener of a clickable row, so it is removed
                // explicitly here.
                rowView.setClickable(false);
                rowView.setOnClickListener(null);
            }

            return rowView;
        }

        /**
         * Every position reports enabled; whether a tap does anything is decided per row by the
         * listener set in getView.
         */
        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

    }

    ListView listView;

    /**
     * Stays null until setupAdapter runs; the broadcast receiver uses that as the sign that the
     * list is not shown yet.
     */
    private ArrayAdapter<Record2> adapter;

    /**
     * Results are looked up in this instance by the pair listType and recordId.
     */
    private DownloadManager cache = new DownloadManager();

    /**
     * Null whenever no receiver is registered; registering and unregistering both check and update
     * it.
     */
    BroadcastReceiver receiver = null;
    /**
     * Filled from the timeSignature intent extra, 0 when absent, and used with listType as the
     * cache key.
     */
    long recordId = 0l;

    /**
     * Replaced by the intent extra, which is null when the extra is absent, and passed unchanged
     * to the data task.
     */
    ArrayList<String> selectedIds = new ArrayList<String>();

    /**
     * Selects the row layout, parser, header and click behaviour; it stays "" when the intent
     * carries no function extra, and then no branch matches.
     */
    String listType = "";
    /**
     * Keeps its previous text when a result carries no XML.
     */
    String xmlData = "";

    /**
     * Set while parsing the summary list and shown in its header, so parsing must happen before
     * the header is built.
     */
    String statementMonth = "";

    /**
     * For the company list its order matches rows one to one, which lets a row index pick the firm
     * directly.
     */
    public ArrayList<FirmEntry> firmEntries = new ArrayList<FirmEntry>();

    /**
     * The same list object is handed to RowAdapter, so edits here are what the adapter shows.
     */
    List<Record2> rows = new ArrayList<Record2>();

    TextView emptyView = null;

    /**
     * 0 until readIntentExtras matches a known list type.
     */
    int rowLayout = 0;

    /**
     * With isAnimation false the content is swapped in at once; otherwise the content fades in
     * while the spinner fades out, both over the platform's short animation time.
     */
    private void showContentWithCrossfade(boolean isAnimation)
    {

        //pokazana animacja otwierania okna
        View content = findViewById(R.id.content);
        View progressSpinner = findViewById(R.id.loading_spinner);

        if (!isAnimation)
        {
            content.setVisibility(View.VISIBLE);
            progressSpinner.setVisibility(View.GONE);
        }
        else
        {
            Log.e("crossfade","animacja");
            // Animate transition from loading spinner to content views
            content.setAlpha(0f);
            content.setVisibility(View.VISIBLE);
            // setListener(null) drops any listener left on this view's animator, so only the
            // spinner's animation reacts on its end.
            content.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
            progressSpinner.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
                    .setListener(new AnimatorListenerAdapter()
                    {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            // The spinner is hidden only once its fade has ended, and GONE frees
                            // the space it held in the layout.
                            progressSpinner.setVisibility(View.GONE);
                        }
                    });
        }

    }


    /**
     * Alpha is reset to 1 because a previous crossfade leaves the spinner fully transparent.
     */
    private void showLoadingSpinner()
    {
        findViewById(R.id.content).setVisibility(View.GONE);
        View layout = findViewById(R.id.loading_spinner);
        layout.setAlpha(1f);
        layout.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds firmEntries from xmlData: a company start tag opens a new entry, each account start
     * tag adds a card to the entry opened last, and the company end tag appends that entry. A
     * company with two account elements thus yields one entry with two cards.
     */
    private void parseFirmEntries()
    {
        firmEntries.clear();

        try
        {
            XmlPullParser parser = Xml.newPullParser();
            // A failure here surfaces as an XmlPullParserException and is handled by the outer
            // catch.
            parser.setInput(new StringReader(xmlData));

            FirmEntry currentFirm = null;

            int eventType;

            // errors while reading the document itself are only logged
            try
            {
                // getName returns null for text and other non-tag events, hence the null checks on
                // tagName below.
                while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
                {
                    String tagName = parser.getName();
                    switch (eventType)
                    {
                        case XmlPullParser.START_TAG:
                            if (tagName != null && tagName.equals(Constants.company))
                            {
                                // Attributes that are missing keep the empty string.
                                String nameType = "", nameUnique = "", addressType = "";
                                int numAttr = parser.getAttributeCount();
                                for (int a = 0; a < numAttr; a++)
                                {
                                    String key = parser.getAttributeName(a);
                                    String value = parser.getAttributeValue(a);
                                    if (key != null)
                                    {
                                        //noinspection IfCanBeSwitch
                                        if (key.equals(Constants.accountN))
                                            nameType = value;
                                        else if (key.equals(Constants.accountA))
                                            nameUnique = value;
                                        else if (key.equals(Constants.accountM))
                                            addressType = value;
                                    }
                                }
                                // Replaced at every company start tag, so account elements always
                                // attach to the most recently opened company.
                                currentFirm = new FirmEntry(nameType, nameUnique, addressType);
                            }
                            if (tagName != null && tagName.equals(Constants.account))
                            {
                                String cardId = "", cardDate = "";
                                int numAttr = parser.getAttributeCount();
                                for (int a = 0; a < numAttr; a++)
                                {
                                    String key = parser.getAttributeName(a);
                                    String value = parser.getAttributeValue(a);
                                    if (key != null)
                                    {
                                        //noinspection IfCanBeSwitch
                                        if (key.equals(Constants.accountK))
                                            cardId = value;
                                        else if (key.equals(Constants.accountO))
                                            cardDate = value;
                                    }
                                }
                                currentFirm.addCard(cardId, cardDate);
                            }
                            break;

                        case XmlPullParser.TEXT: break;
                        case XmlPullParser.END_TAG:
                            // Entries are added only at their end tag, so a company cut off by a
                            // reading error is dropped while the entries read before it stay.
                            if (tagName != null && tagName.equals(Constants.company))
                                firmEntries.add(currentFirm);
                            break;
                    }
                }
            }
            catch (Exception e)
            {
                // Any error while reading ends the loop; whatever was parsed up to that point is
                // kept.
                Log.e("CDLSSV2",e.getMessage());
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Runs after every parse, successful or not, and only logs.
            Log.e("CDLSSV2","finally");
        }


    }

    /**
     * Appends the summary rows to rows without clearing it: rbg rows in document order, then one
     * separator, then the company rows. Company rows are collected separately and placed after all
     * rbg rows, whatever their position in the XML.
     */
    private void parseStatisticsRows()
    {
        List<Record2> companyRecords = new ArrayList<Record2>();
        Record2 row = null;

        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xmlData));

            int eventType;

            // errors while reading the document itself are only logged
            try
            {
                while ((eventType = parser.next()) != XmlPullParser.END_DOCUMENT)
                {
                    String tagName = parser.getName();
                    switch (eventType)
                    {
                        case XmlPullParser.START_TAG:

                            // The summary element's rbgM attribute supplies the month shown in the
                            // list header.
                            if (tagName != null && tagName.equals(Constants.summary))
                            {
                                int numAttr = parser.getAttributeCount();
                                for (int a = 0; a < numAttr; a++)
                                {
                                    String key = parser.getAttributeName(a);
                                    String value = parser.getAttributeValue(a);
                                    if (key != null)
                                    {
                                        if (key.equals(Constants.rbgM))
                                            statementMonth = value;
                                    }

                                }
                            }


                            // An rbg element is kept only if it has the rbgF or rbgS attribute;
                            // rbgS also makes it a total row. An element carrying only rbgI and
                            // rbgK produces no row.
                            if (tagName != null && tagName.equals(Constants.rbg))
                            {
                                String balanceRec = null;
                                String shortName = null;
                                String descName = null;
                                String extra = null;

                                int numAttr = parser.getAttributeCount();
                                for (int a = 0; a < numAttr; a++)
                                {
                                    String key = parser.getAttributeName(a);
                                    String value = parser.getAttributeValue(a);
                                    if (key != null)
                                    {
                                        if (key.equals(Constants.rbgF))
                                            balanceRec = value;
                                        else if (key.equals(Constants.rbgI))
                                            shortName = value;
                                        else if (key.equals(Constants.rbgK))
                                            descName = value;
                                        else if (key.equals(Constants.rbgS))
                                            extra = value;
                                    }
                                }
                                if (balanceRec != null || extra != null)
                                {
                                    Record2 rbglisty = new Record2();

                                    if (balanceRec != null)
                                        rbglisty.nameValue = balanceRec;

                                    if (shortName != null)
                                        rbglisty.shortName = shortName;

                                    if (descName != null)
                                        rbglisty.description = descName;

                                    if (extra != null)
                                    {
                                        rbglisty.kind = Record2.typeOne;
                                        rbglisty.extra = extra;
                                    }
                                    rows.add(rbglisty);
                                }
                            }

                            // Opens a new company row; the following operator elements attach to
                            // it until the next company start tag replaces it.
                            if (tagName != null && tagName.equals(Constants.company))
                            {
                                row = new Record2();
                                row.kind = Record2.typeTwo;

                                int numAttr = parser.getAttributeCount();
                                for (int a = 0; a < numAttr; a++)
                                {
                                    String key = parser.getAttributeName(a);
                                    String value = parser.getAttributeValue(a);
                                    if (key != null)
                                    {
                                        if (key.equals(Constants.companyN))
                                            row.nameValue = value;
                                        else if (key.equals(Constants.companyA))
                                            row.shortName = value;
                                        else if (key.equals(Constants.companyM))
                                            row.description = value;

                                        else if (key.equals(Constants.rbgI))
                                            row.unit = value;
                                        else if (key.equals(Constants.rbgK))
                                            row.extra = value;

                                    }

                                }
                            }

                            // Appends one detail pair to the current company row; a missing
                            // attribute adds "" so pictures and notes always grow together.
                            if (tagName != null && tagName.equals(Constants.operator))
                            {
                                int numAttr = parser.getAttributeCount();

                                String key = "";
                                String value = "";

                                String card = "";
                                String amount = "";

                                for (int a = 0; a < numAttr; a++)
                                {
                                     key = parser.getAttributeName(a);
                                     value = parser.getAttributeValue(a);
                                     if (key != null)
                                     {
                                         if (key.equals(Constants.operatorD))
                                             card = value;
                                         else if (key.equals(Constants.operatorK))
                                             amount = value;
                                     }
                                }

                                row.pictures.add(card);
                                row.notes.add(amount);
                            }
                            break;

                        case XmlPullParser.TEXT: break;

                        case XmlPullParser.END_TAG:


                            // The finished company row goes to companyRecords, not to rows, which
                            // keeps company rows grouped at the end.
                            if (tagName != null && tagName.equals(Constants.company))
                            {
                                companyRecords.add(row);
                            }

                            break;
                    }
                }
            }
            catch (Exception e)
            {
                Log.e("CDLSSV2",e.getMessage());
            }
        }
        catch (XmlPullParserException e)
        {
            e.printStackTrace();
        }
        finally
        {
            Log.e("CDLSSV2","finally");
        }


        // The separator is added only when at least one company was read. For example, 2 kept rbg
        // rows and 3 companies give rbg, rbg, separator and 3 company rows, 6 entries in all.
        if (companyRecords.size() > 0)
        {
            Record2 t = new Record2();
            t.kind = Record2.typeThree;
            rows.add(t);
        }

        rows.addAll(companyRecords);
    }

    private void startDataRequest()
    {
        // A task is started only when the cache reports statusNew for this key; for any other
        // status nothing is started here.
        int cacheState = cache.checkResult(this.listType, this.recordId);
        if (cacheState != DownloadManager.statusNew)
            return;

        OrderSendTask dataTask = new OrderSendTask();

        // The action name matches the filter in registerDataReceiver, and the list type, record id
        // and selected ids are passed on to the task.
        dataTask.configure(this, "BROADCAST_FUNKCJA_LISTA_STATYCZNA_V2", this.listType, this.recordId, this.selectedIds);

        dataTask.execute();
    }

    private void readIntentExtras()
    {
        String fname = getIntent().getStringExtra(Constants.function);
        // Without the extra the type stays "" and none of the list types below match.
        if (fname != null)
            this.listType = fname;

        this.recordId = getIntent().getLongExtra(Constants.timeSignature, 0);

        this.selectedIds = getIntent().getStringArrayListExtra(Constants.sendParams);

        // The empty-list text and rowLayout are set only when emptyView has been found, which is
        // why onCreate looks it up before calling this method; other list types leave rowLayout at
        // 0.
        if (emptyView != null)
            if (this.listType.equals(Constants.companyRbgList))
            {
                emptyView.setText("Lista klientów RBG jest pusta.");
                rowLayout = R.layout.lista_row_firmy_rbg;
            }
            else if (this.listType.equals(Constants.summaryRbg))
            {
                emptyView.setText("Lista jest pusta.");
                rowLayout = R.layout.lista_row_statystyka_rbg;
            }
    }



    /**
     * Fills rows from the result's XML according to the list type; it has to run before the header
     * and adapter are built.
     */
    private void applyResult(OrderRecord result)
    {
        String t = result.getXml();
        if (t != null)
            this.xmlData = t;

        if (this.listType.equals(Constants.companyRbgList))
        {
            parseFirmEntries();
            // The company list is rebuilt from scratch, one row per firm, so the row index equals
            // the firmEntries index.
            this.rows.clear();
            for (int i = 0; i < this.firmEntries.size(); i++)
            {
                FirmEntry entry = this.firmEntries.get(i);
                Record2 line = new Record2();
                String shortname = entry.shortName;
                line.nameValue = entry.name;
                line.shortName = shortname;
                line.description = entry.description;
                // Example: a firm with two cards gets "+", which shows the badge; a firm with one
                // card gets "", which hides it.
                line.unit = entry.cardIds.size() > 1 ? "+" : "";
                this.rows.add(line);

            }
        }

        else if (this.listType.equals(Constants.summaryRbg))
        {
            // This path appends through parseStatisticsRows and also sets statementMonth.
            parseStatisticsRows();
        }

    }

    /**
     * button.getId() is the row index that getView set, so it addresses rows and, for the company
     * list, firmEntries.
     */
    public void Obsluz_Nacisniecie(View button)
    {
        StringBuilder sb = new StringBuilder();
        Record2 record;
        int ttag = button.getId();

        if (listType.equals(Constants.companyRbgList))
        {
            String ccardId = "";
            FirmEntry entry = firmEntries.get(ttag);
            // The first card of the tapped firm is returned to the caller with RESULT_OK and the
            // screen closes; a firm without cards ignores the tap.
            if (entry.cardIds.size() > 0)
            {
                ccardId = entry.cardIds.get(0);

                Intent returnIntent = new Intent();
                returnIntent.putExtra(Constants.rbgCardId, ccardId);
                setResult(RESULT_OK, returnIntent);
                finish();
                return;
            }
            return;
        }

        // Example: company row 3 is expanded and row 5 is tapped; row 3 is deselected, row 5 is
        // toggled on, and the redraw moves the detail lines from 3 to 5. Tapping 5 again collapses
        // it.
        if (listType.equals(Constants.summaryRbg))
        {
            // expand the clicked company row and collapse any other expanded one
            int rowNumber;
            boolean update = false;

            for (int i = 0; i < rows.size(); i++)
            {
                Record2 rec2 = rows.get(i);
                if (rec2.kind == Record2.typeTwo)
                {

                    rowNumber = i;
                    if (rowNumber!=ttag)
                    {
                        if (rec2.selected)
                        {
                            rec2.selected = false;
                            update = true;
                        }
                    }

                    if (rowNumber==ttag)
                    {
                        rec2.selected = !rec2.selected;
                        update = true;
                    }

                    if (update)
                        rows.set(i, rec2);
                }
            }

            if (update)
            {
                // Triggers getView for the visible rows, which rebuilds the detail lines from the
                // new selected flags.
                adapter.notifyDataSetChanged();
            }
            return;
        }

        else if (listType.equals("lista_ogloszen"))
        {
            // For these list types the tapped record's fields are assembled into text for the
            // information screen opened below.
            record = rows.get(ttag);
            sb.append("Ogłoszenie\nData obowiązywania:\n");
            sb.append(record.nameValue).append("\n\n").append(record.shortName);
        }
        else if (listType.equals("ostatnie_wiadomosci"))
        {
            record = rows.get(ttag);
            sb.append("Wiadomość archiwalna\nData wysłania:\n");
            sb.append(record.nameValue).append("\n");
            sb.append("Wysłana do: ").append(record.shortName).append("\n\n").append(record.description);
        }
        else if (listType.equals("podglad_terminowe"))
        {
            record = rows.get(ttag);
            sb.append("Treść zlecenia terminowego:\n");
            sb.append(record.nameValue).append("\n");
            sb.append("Rejon: ").append(record.description).append("\n");
            sb.append(record.shortName);
        }

        // The assembled text travels in the "display" extra to CDialogInformacjaSpinner, started
        // with NEW_TASK and CLEAR_TOP.
        Intent intent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
        intent.putExtra("display", sb.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

    }

    // ************************************************************************

    public boolean loadCachedResult(boolean isAnimation)
    {
        // Returns false only when no result for this key is ready, which lets onCreate start a
        // request. Any ready result returns true: a successful one with code 0 builds and shows
        // the list, any other one for this key closes the screen.
        OrderRecord result = cache.getResult(this.listType, this.recordId);

        if (result != null)
        {
            if (result.isReady())
            {
                // The stored function and time signature must also match this screen's type and id
                // before the result is used.
                if (this.listType.equals(result.getFunction()) && this.recordId == result.getTimeSignature())
                {
                    if (result.isSuccess())
                    {
                        if (result.getResultCode() == 0)
                        {
                            // Builds the list first, then reveals it, so the content never shows
                            // before the adapter is set.
                            setupAdapter(result);
                            showContentWithCrossfade(isAnimation);
                            return true;
                        }

                        // A nonzero code opens the information screen with the result's display
                        // text, when it has one, and the code, started from the application
                        // context before this screen finishes.
                        String display = result.getDisplayText();
                        Intent intent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
                        if (display != null)
                            intent.putExtra("display", display);
                        intent.putExtra(Constants.resultCode, result.getResultCode());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        TerminalSettings.appContext.startActivity(intent);
                    }

                    // Reached for a nonzero code and for a result that did not succeed; the latter
                    // closes without showing anything.
                    finish();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Parses first so rows and statementMonth are ready, then creates the adapter and adds a
     * header that cannot be selected. The header is added before the adapter is set, and each call
     * adds a new one, which is why the receiver only calls this path while adapter is null.
     */
    public void setupAdapter(OrderRecord result)
    {
        applyResult(result);
        adapter = new RowAdapter(this,this.rows);
        LayoutInflater inflater = getLayoutInflater();
        ViewGroup header = null;

        if (listType.equals(Constants.companyRbgList))
        {
            header = (ViewGroup) inflater.inflate(R.layout.lista_row_firmy_rbg_header, listView, false);
        }
        else if (listType.equals(Constants.summaryRbg))
        {
            header = (ViewGroup) inflater.inflate(R.layout.lista_row_statystyka_rbg_header, listView, false);
            TextView nameView = (TextView) header.findViewById(R.id.lista_statystyka_rbg_w0);
            // statementMonth is already filled here because applyResult ran at the start of this
            // method.
            nameView.setText("Rozliczenia bezgotówkowe\nmiesiąc: " + statementMonth);
        }

        listView.addHeaderView(header,null,false);
        listView.setAdapter(adapter);
    }

    // ************************************************************************

    public void registerDataReceiver()
    {
        // Stops a second registration, which would make each broadcast reload twice.
        if (this.receiver != null)
            return;

        this.receiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                Log.e(">>>> CDM","BroadcastReceiver: START");
                // A broadcast of this action reloads from the cache until the list is shown. The
                // cache key check in loadCachedResult ignores results for another type or id.
                if (intent.getAction().equals("BROADCAST_FUNKCJA_LISTA_STATYCZNA_V2") && adapter == null)
                    loadCachedResult(true);
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction("BROADCAST_FUNKCJA_LISTA_STATYCZNA_V2");
        // Registered on this activity and removed again in onDestroy through
        // unregisterDataReceiver.
        registerReceiver(this.receiver, filter);
    }

    // ************************************************************************

    @Override
    public void onCreate(Bundle savedInstanceState)
    {

        // Sets up the views, then reads the intent, registers the receiver, checks the cache and
        // requests data only if nothing is ready; each step relies on the one before.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lista_rodzaj_statyczna_spinner_v2);
        listView = (ListView) findViewById(R.id.listView_lista);
        Button menuButton = (Button) findViewById(R.id.lista_button_menu);

        TerminalUtils.tintButton(menuButton, 0xFF009A00);
        // The gradient is applied to the layout root; the argument is passed unchanged to
        // TerminalUtils.
        TerminalUtils.setGradientBackground(findViewById(R.id.lista_layout_all), 3);

        emptyView = (TextView) findViewById(R.id.empty);
        // The empty view is looked up before readIntentExtras, which only sets rowLayout and the
        // empty text when emptyView is present.
        listView.setEmptyView(emptyView);

        // The spinner shows until loadCachedResult finds a usable result and crossfades to the
        // content.
        showLoadingSpinner();
        readIntentExtras();

        // The receiver is in place before any request starts, so a broadcast that arrives early
        // still reaches it.
        registerDataReceiver();

        // No animation here, since a ready result is shown at once while the screen opens.
        boolean foundCached = loadCachedResult(false);

        if (! foundCached)
            startDataRequest();

        menuButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The menu button only closes the screen, without setting a result.
                finish();

            }
        });
    }

    // ************************************************************************

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Removes the receiver registered in onCreate.
        unregisterDataReceiver();
    }

    // ************************************************************************

    @Override
    public void onResume()
    {
        super.onResume();
        // Each time the screen resumes, the terminal delay and minimum time are set to the values
        // meant for list screens.
        TerminalSettings.setDelaySeconds(TerminalSettings.listDelaySeconds);
        TerminalSettings.setMinTime(TerminalSettings.listMinTime);
    }

    // ************************************************************************

    private void unregisterDataReceiver()
    {
        if (this.receiver != null)
        {
            // The field is cleared after unregistering, so a repeated call does nothing and
            // registerDataReceiver can register again.
            unregisterReceiver(this.receiver);
            this.receiver = null;
        }
    }

}
