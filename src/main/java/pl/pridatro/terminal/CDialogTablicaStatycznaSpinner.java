/*
 * Shows a static list that arrives asynchronously. onCreate reads the list type, time stamp and
 * extra lines from the intent, registers a broadcast receiver, and tries to show a ready result
 * from DownloadManager; if none exists, it sends an OrderSendTask. tryShowData accepts a result
 * only when its function and time stamp match; it then builds the table once and fades it in over
 * the spinner, or passes a non-zero result code to CDialogInformacjaSpinner. Rows come from the
 * line list for "taxi_pracujacy", split into a bold name row followed by word rows across up to
 * seven columns, or from one XML attribute for the order value list.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import app.data.Constants;
import app.data.OrderRecord;
import app.data.DownloadManager;

public class CDialogTablicaStatycznaSpinner extends CustomWindow
{
	/**
	 * Queried by list type and time stamp, both for the request status and for the result itself.
	 */
	private DownloadManager statusRegistry = new DownloadManager();

	/**
	 * Stays null until listenForDataUpdates runs, and is cleared in onDestroy after unregistering.
	 */
	BroadcastReceiver dataReceiver = null;

	/**
	 * Together with listType, this stamp keys the request and identifies which result belongs to
	 * this screen.
	 */
	long listId = 0;
	String listType = "";
	ArrayList<String> extraLines = new ArrayList<String>();

	/**
	 * Each entry holds a heading in nameValue and a whitespace-separated string in shortName,
	 * which buildTable spreads across the columns.
	 */
	List<Record2> rows = new ArrayList<Record2>();
	
	/**
	 * Index i refers to column_(i+1); hideEmptyColumns and the column count in buildTable both
	 * rely on this order.
	 */
	final int[] columnIds =
		{
			R.id.column_1,
			R.id.column_2,
			R.id.column_3,
			R.id.column_4,
			R.id.column_5,
			R.id.column_6,
			R.id.column_7 };

	/**
	 * With false, the content is swapped in at once, as on the cached path from onCreate. With
	 * true, content and spinner crossfade over the short animation time, as on the broadcast path.
	 */
	private void crossfadeContent(final boolean cacheListAsActive)
	{
    final View mContentView = findViewById(R.id.content);
    final View mLoadingView = findViewById(R.id.loading_spinner);

	  if (!cacheListAsActive)
	  {
      mContentView.setVisibility(View.VISIBLE);
      mLoadingView.setVisibility(View.GONE);
	  }
	  else
	  {
	    Log.e("crossfade","animacja");
	    // Set the content view to 0% opacity but visible, so that it is visible
	    // (but fully transparent) during the animation.
	    mContentView.setAlpha(0f);
	    mContentView.setVisibility(View.VISIBLE);

	    // Animate the content view to 100% opacity, and clear any animation
	    // listener set on the view.
	    mContentView.animate()
	        .alpha(1f)
	        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
	        .setListener(null);

	    // Animate the loading view to 0% opacity. After the animation ends,
	    // set its visibility to GONE as an optimization step (it won't
	    // participate in layout passes, etc.)
	    mLoadingView.animate()
	        .alpha(0f)
	        .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
	        .setListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) 
	            {
	                mLoadingView.setVisibility(View.GONE);
	            }
	        });
	  }
	}
	

	private void hideContent()
	{
		findViewById(R.id.content).setVisibility(View.GONE);
	}
	
  private void addSeparator(TableLayout target)
  {
    // A one-pixel-high grey view that spans the table width and acts as a row divider.
    View divider = new View(this);

    divider.setBackgroundColor(0xFF8D8D8D);

    divider.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 1));
    target.addView(divider);
  }

  /**
   * Returns the taxiName attribute of the last row element that carries one. It returns "" when
   * the parser cannot be set up, and a parse error partway through keeps whatever was found before
   * it.
   */
  private String extractXmlValue(String xmlText)
  {
    String result = "";

    XmlPullParser parser;
    try
    {
      parser = Xml.newPullParser();
      parser.setInput(new StringReader(xmlText));
    } catch (XmlPullParserException e)
    {
      e.printStackTrace();
      return result;
    }

    try
    {
        while (true)
      {
        int eventType = parser.next();
        if (eventType == XmlPullParser.END_DOCUMENT)
        {
          break;
        } else if (eventType == XmlPullParser.START_TAG)
        {
          String tagName = parser.getName();
          if ((tagName != null) && tagName.equals(Constants.row))
          {
            final int count = parser.getAttributeCount();

            for (int i = 0; i < count; i++)
            {
              final String name = parser.getAttributeName(i);
              final String value = parser.getAttributeValue(i);

              if ((name != null) && name.equals(Constants.taxiName))
              {
                   result = value;
              }
            }
          }
        }
      }
    } catch (Exception e)
    {
    }

    return result;
  }

	private void requestList()
	{
    // Only a new entry triggers a request; any other status means a request for this type and
    // stamp already exists, so it is not sent again.
    int currentStatus = statusRegistry.checkResult(listType, listId);
    if (currentStatus != DownloadManager.statusNew)
    {
      return;
    }

		OrderSendTask orderTask = new OrderSendTask();

    // Uses the same action string that the receiver registered in listenForDataUpdates filters on.
    orderTask.configure(CDialogTablicaStatycznaSpinner.this, "BROADCAST_FUNKCJA_LISTA_STATYCZNA", listType, listId, extraLines);
    orderTask.execute();
	}

	private void readIntentExtras()
	{
		// A missing function extra leaves listType as ""; a missing stamp gives 0.
		String expectedOrderType = getIntent().getStringExtra(Constants.function);
		if (expectedOrderType != null)
		{
			listType = expectedOrderType;
		}

		listId = getIntent().getLongExtra(Constants.timeSignature, 0);

		extraLines = getIntent().getStringArrayListExtra(Constants.sendParams);
	}

	/**
	 * Hides columns from the 0-based index startColumn to the end; for example, 5 hides column_6
	 * and column_7. Views the layout lacks are skipped.
	 */
	private void hideEmptyColumns(View row, int startColumn)
	{
    for (int i = startColumn; i < columnIds.length; i++)
    {
      TextView column = (TextView) row.findViewById(columnIds[i]);
      if (column != null)
      {
        column.setVisibility(View.GONE);
      }
    }
	}

  private void fillRows(OrderRecord result)
  {
    // Each line becomes a name, and the lines after it are appended to its plate text until a line
    // containing a lowercase 'a' begins the next name. Example: ["Alfa","12","34","Beta"] gives
    // "Alfa" with "1234", then "Beta" with "".
    if (listType.equals("taxi_pracujacy"))
    {
      List<String> rawList = result.getLines();
      for (int i = 0; i < rawList.size(); i++)
      {
        // trochę naiwna normalizacja danych od serwera
        String namePart = rawList.get(i++);
        String tablicaPart = "";

        while (i < rawList.size())
        {
          String part = rawList.get(i);
          if (part.indexOf('a') >= 0)
          {
            // element zawierający 'a' to już kolejna nazwa
            i--;
            break;
          }
          // Lines are joined without a separator, so any spacing between words must come from the
          // lines themselves.
          tablicaPart += part;
          i++;
        }

        // Tabs become spaces, then one pass turns double spaces into single ones; for example,
        // "A\t\tB" becomes "A  B" and then "A B". Any leftovers are absorbed later by the \s+
        // split.
        tablicaPart = tablicaPart.replace("\t", " ");

        tablicaPart = tablicaPart.replace("  ", " ");

        Record2 pair = new Record2();
        pair.nameValue = namePart;
        pair.shortName = tablicaPart;

        rows.add(pair);
      }

    }
    else if (listType.equals(Constants.orderValueList))
    {
      // Produces a single row with a fixed heading. List types other than these two add no rows.
      String valuesLine = extractXmlValue(result.getXml());
      Record2 pair = new Record2();

      pair.nameValue = "Lista Zlecenia Wartościowe";
      pair.shortName = valuesLine;

      rows.add(pair);
    }
  }

  /**
   * Returns false only when no ready result exists, which makes onCreate request one. A result for
   * another type or stamp returns true without showing anything. Status 0 builds the table and
   * keeps the screen open. Any other completed status opens CDialogInformacjaSpinner and closes
   * this screen. A failed request closes it directly.
   */
  private boolean tryShowData(boolean doCacheRefresh)
  {
    OrderRecord result = statusRegistry.getResult(listType, listId);
    if (result == null)
    {
      return false;
    }

    if (!result.isReady())
    {
        return false;
    }

    String expectedOrderType = listType;
    long expectedProtocolMillis = listId;

    if (!expectedOrderType.equals(result.getFunction()) || (expectedProtocolMillis != result.getTimeSignature()))
    {
        return true;
    }

    if (result.isSuccess())
    {
      int resultStatus = result.getResultCode();
      if (resultStatus == 0)
      {
        // The table is filled before the crossfade, so the content is complete when it appears.
        buildTable(result);
        crossfadeContent(doCacheRefresh);

        return true;
      }
      else
      {
        String message = result.getDisplayText();
        Intent infoWindowIntent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);

        if (message != null)
        {
          infoWindowIntent.putExtra("display", message);
        }
        infoWindowIntent.putExtra(Constants.resultCode, result.getResultCode());

        // The info window is started from the application context, which Android requires to carry
        // FLAG_ACTIVITY_NEW_TASK.
        infoWindowIntent.setFlags((Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP));
        TerminalSettings.appContext.startActivity(infoWindowIntent);
      }
    }

    // Reached after the info window is started for a non-zero code, and for unsuccessful results.
    finish();
    return true;
  }

	private void listenForDataUpdates()
	{
		// Prevents a second registration of the same receiver.
		if (dataReceiver != null)
		{
			return;
		}
	
		dataReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.e(">>>> CDM", "BroadcastReceiver: START");
	      if (intent.getAction().equals("BROADCAST_FUNKCJA_LISTA_STATYCZNA"))
	      {
	        // Passes true so data arriving later fades in with animation.
	        tryShowData(true);
	      }
			}
		};

		IntentFilter filter = new IntentFilter();
	  filter.addAction("BROADCAST_FUNKCJA_LISTA_STATYCZNA");
		registerReceiver(dataReceiver, filter);
	}

	public void buildTable(OrderRecord result)
	{
    // Once rows holds entries, repeated broadcasts do not add the table a second time.
    if (!rows.isEmpty())
    {
      return;
    }

    fillRows(result);

		LayoutInflater inflater = (LayoutInflater) this.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		TableLayout tl = ((TableLayout) findViewById(R.id.tablelayout));

    int columns_count = 0;
    {
      // This row is inflated only to find how many column views the layout defines: 5, 6 or 7.
      View child = inflater.inflate(R.layout.tablica_row_pracujacy, null);
      child.setBackgroundColor(0xFF000000);
      TextView columnName;

      if ((TextView) child.findViewById(R.id.column_6) == null)
      {
        columns_count = 5;
      }
      else
      {
        columns_count = 6;
      }

      if ((TextView) child.findViewById(R.id.column_7) != null)
      {
        columns_count = 7;
      }

      // przy wielu długich wyrazach zmniejszamy liczbę kolumn
      int wordCounter = 0;
      // Counts words longer than four characters across all rows; more than four such words
      // removes one column. Example: a 7-column layout with five long words gives 6 columns per
      // row.
      for (int i = 0; i < rows.size(); i++)
      {
        Record2 rowData = rows.get(i);
        String tablicaPart = rowData.shortName;

        String[] wordsFromWholeTable = tablicaPart.split("\\s+");
        for (int j = 0; j < wordsFromWholeTable.length; j++)
        {
          String word = wordsFromWholeTable[j];
          if (word.length() > 4)
          {
              wordCounter++;
          }
        }
      }

      if (wordCounter > 4)
      {
          columns_count--;
      }

      for (int i = 0; i < rows.size(); i++)
      {
        Record2 rowData = rows.get(i);

        // wyświetlimy nazwę taxi
        child = inflater.inflate(R.layout.tablica_row_pracujacy, null);
        child.setBackgroundColor(0xFF000000);
        columnName = (TextView) child.findViewById(R.id.column_1);

        TableRow.LayoutParams nameColumnParams = (TableRow.LayoutParams) columnName.getLayoutParams();
        // The name cell spans every column used by the word rows below it.
        nameColumnParams.span = columns_count;
        columnName.setLayoutParams(nameColumnParams);

        columnName.setGravity(Gravity.LEFT);
        columnName.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

        columnName.setText(rowData.nameValue);

        // In the name row, every column after the first is hidden.
        hideEmptyColumns(child, 1);
        tl.addView(child);

        addSeparator(tl);

        // i teraz wyświetlimy reszte nazwy taxi (tablicę)- ze "stałą" szerokością (ew. dodane zostaną kolumny z tyłu).
        String tablicaPart = rowData.shortName;

        // An empty plate string splits to [""], so it still produces one word row with an empty
        // first cell.
        String[] words = tablicaPart.split("\\s+");

        int currentColumn = 0;
        // Counts word rows for striping; it starts at 1, so the first word row is highlighted.
        int rowCounter = 1;
        child = inflater.inflate(R.layout.tablica_row_pracujacy, null);

        for (int j = 0; j < words.length; j++)
        {
          TextView column;

          // Maps the running index to a column view. Because currentColumn resets at
          // columns_count, which is at most 7, the final branch only ever serves index 6.
          if (currentColumn == 0)
          {
            column = (TextView) child.findViewById(R.id.column_1);
          }
          else if (currentColumn == 1)
          {
            column = (TextView) child.findViewById(R.id.column_2);
          }
          else if (currentColumn == 2)
          {
            column = (TextView) child.findViewById(R.id.column_3);
          }
          else if (currentColumn == 3)
          {
            column = (TextView) child.findViewById(R.id.column_4);
          }
          else if (currentColumn == 4)
          {
            column = (TextView) child.findViewById(R.id.column_5);
          }
          else if (currentColumn == 5)
          {
            column = (TextView) child.findViewById(R.id.column_6);
          }
          else
          {
            column = (TextView) child.findViewById(R.id.column_7);
          }

          column.setText(words[j]);
          currentColumn++;

          // A full row is added and a new one started. Example: 6 columns and 14 words give rows
          // of 6 and 6, followed by a partial row of 2 below.
          if (currentColumn == columns_count)
          {
            currentColumn = 0;

            if ((rowCounter % 2) == 1) // co drugi wiersz podświetlony
            {
              child.setBackgroundColor(0x30FFFFFF);
            }
              rowCounter++;

            // Hides the columns the layout has beyond columns_count, for example column_7 when the
            // count is 6.
            hideEmptyColumns(child, columns_count);
            tl.addView(child);
            addSeparator(tl);

            // do następnego Row
            child = inflater.inflate(R.layout.tablica_row_pracujacy, null);
          }
        }

        if (currentColumn > 0) // wyświetlamy ew. niekompletny wiersz
        {
          if ((rowCounter % 2) == 1) // co drugi wiersz podświetlony
          {
            child.setBackgroundColor(0x30FFFFFF);
          }

          hideEmptyColumns(child, columns_count);
          tl.addView(child);
          addSeparator(tl);
        }
      }
    }
	}

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.tablica_rodzaj_statyczna_spinner);

		Button menuButton = (Button) findViewById(R.id.tablica_statyczna_button_menu);
	  TerminalUtils.tintButton(menuButton, 0xFF009A00); 

    TerminalUtils.setGradientBackground(findViewById(R.id.tablica_statyczna_layout_all), 3);

	  // The content stays hidden until tryShowData reveals it with crossfadeContent.
	  hideContent();

	  readIntentExtras();

		// Registered before the first check and the request, so a broadcast sent after the request
		// is not missed.
		listenForDataUpdates();

		// false selects the non-animated reveal, because this data was already available.
		boolean hasAnyData = tryShowData(false);
		
    if (!hasAnyData)
    {
		  // Runs only when no ready result exists for this type and stamp.
		  requestList();
    }

		menuButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
		  	finish();
			}
		});
  }

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		if (dataReceiver != null)
		{
			// Matches the registration in onCreate; the field is cleared so a second unregister
			// never happens.
			unregisterReceiver(dataReceiver);
			dataReceiver = null;
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		// Every resume resets the shared delay and minimum-time settings to their values for an
		// active window.
		TerminalSettings.setDelaySeconds(TerminalSettings.activeWindowDelay);
		TerminalSettings.setMinTime(TerminalSettings.minTimeDefault);
	}
}
