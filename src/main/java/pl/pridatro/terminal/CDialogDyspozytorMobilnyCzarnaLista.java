/*
 * Shows the dispatcher's blacklist of phone numbers. On creation it hides the content behind a
 * spinner. It then either uses a result that requestState already holds for the key (phone,
 * requestTime), or starts an OrderSendTask and waits for the
 * BROADCAST_FUNKCJA_DYSPOZYTOR_CZARNA_LISTA_GET broadcast, whose receiver calls handleResponse to
 * fill the list and cross-fade it in. Rows come from PendingMessages, narrowed by the filter box
 * text, and BlacklistAdapter draws them over the shared entries list. Tapping a row leads through
 * a menu and a confirmation to the removal screen, and the add button opens
 * CDialogDyspozytorMobilnyCzarnaListaDodaj; a RESULT_OK from either clears the stored request
 * state and downloads the list again.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.data.Constants;
import app.data.DownloadManager;
import app.data.OrderRecord;
import app.data.PendingMessages;

public class CDialogDyspozytorMobilnyCzarnaLista extends CustomWindow {

	View unusedView = null;
	/**
	 * Holds the Constants.function extra; together with requestTime it forms the key under which
	 * requestState stores and finds the download result, and handleResponse compares it with the
	 * result's function.
	 */
	String phone = "";
	/**
	 * A non-empty mode makes onCreate show the dialog title instead of the dm title.
	 */
	String mode = "";
	/**
	 * Backing list handed to BlacklistAdapter; filterEntries clears and refills it in place, so
	 * the list view only shows the change after notifyDataSetChanged.
	 */
	ArrayList<OrderTexts> entries;
	EditText filterEdit;
	ListView listView;
	TextView emptyView;
	/**
	 * Substring that a row's title must contain; an empty string keeps every row. The filter box's
	 * afterTextChanged updates it.
	 */
	String filterText = "";
	/**
	 * Request parameters from the Constants.sendParams extra, passed unchanged to OrderSendTask;
	 * readIntentExtras replaces this list, and it becomes null when the extra is absent.
	 */
	ArrayList<String> extraList = new ArrayList<String>();

	private ArrayAdapter<OrderTexts> adapter;
	
	/**
	 * With animate false the content appears at once and the spinner is hidden. With true the
	 * content fades in from alpha 0 while the spinner fades out over the platform's short
	 * animation time, and the spinner is set GONE only when its fade ends. handleResponse passes
	 * false when the result was already there in onCreate and true when it arrives through the
	 * broadcast.
	 */
	private void showContent(boolean animate) {		
		View content = findViewById(R.id.content);
		View spinner = findViewById(R.id.loading_spinner);
		
	   if (animate == false) {
		   content.setVisibility(View.VISIBLE);
           spinner.setVisibility(View.GONE);
	   }
	   else {
		   Log.e("crossfade", "animacja");
		   content.setAlpha(0f);
		   content.setVisibility(View.VISIBLE);
		   content.animate().alpha(1f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(null);
		   
		   spinner.animate().alpha(0f).setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime)).setListener(new AnimatorListenerAdapter() {
               @Override
               public void onAnimationEnd(Animator animation) {
                   spinner.setVisibility(View.GONE);
               }
           });
	   }
	}

	/**
	 * Resets the spinner's alpha to 1 because an animated showContent leaves it at 0, which would
	 * make it invisible even though VISIBLE.
	 */
	private void showSpinner() {
		View content = findViewById(R.id.content);

		content.setVisibility(View.GONE);

		View spinner = findViewById(R.id.loading_spinner);
		spinner.setVisibility(View.VISIBLE);
		spinner.setAlpha(1f);
	}

	/**
	 * Keeps download state and result per (phone, requestTime) key and is shared by
	 * requestBlacklist, handleResponse and onActivityResult.
	 */
	private DownloadManager requestState = new DownloadManager();
	
	/**
	 * Sends the download only when checkResult reports statusNew for the key, so a request already
	 * started or finished for the same key is not sent twice; the answer arrives later through the
	 * list broadcast.
	 */
	private void requestBlacklist() { 
        if (requestState.checkResult(phone, requestTime) != DownloadManager.statusNew)
            return;
        
		OrderSendTask loadTask = new OrderSendTask();
	    loadTask.configure(this, "BROADCAST_FUNKCJA_DYSPOZYTOR_CZARNA_LISTA_GET", phone, requestTime, extraList);
	    loadTask.execute();
	}

	/**
	 * Time signature from the intent, 0 when missing; the second part of the request key.
	 */
	long requestTime = 0;
	
	/**
	 * Must run before registerListReceiver and handleResponse in onCreate, since both the request
	 * key and the parameters come from here.
	 */
	private void readIntentExtras() {

		String intentString = getIntent().getStringExtra(Constants.function);
		if (intentString != null)
			phone = intentString;

		intentString = getIntent().getStringExtra(Constants.functionExt);
		if (intentString != null)
			mode = intentString;
		requestTime = getIntent().getLongExtra(Constants.timeSignature, 0);
		
		extraList = getIntent().getStringArrayListExtra(Constants.sendParams);

	}
	
	
	/**
	 * Rebuilds entries from PendingMessages.getAll(). With an empty filter every record is kept;
	 * otherwise only records whose title contains filterText are kept, case-sensitively as
	 * String.contains works. For example, filter "600" keeps a title "48600100200" and drops
	 * "48700100200". It also clears the selected phone, as the row it came from may no longer be
	 * listed.
	 */
	private void filterEntries() {

        ArrayList<OrderTexts> data = PendingMessages.getAll();
        selectedPhone = "";
        entries.clear();

        for (int i = 0; i<data.size(); i++) {
            	OrderTexts order=(OrderTexts)data.get(i);
            	if (filterText.length()>0) {
            		if (order.title.contains(filterText)) 
            			entries.add(order);
            		
            	}	
            	else
            		entries.add(order);
		}

		
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Unregisters the list receiver so it does not outlive the activity, then sets the event count
	 * back to the idle value.
	 */
	@Override
	public void onDestroy() { 
		super.onDestroy();
		unregisterListReceiver();
		TerminalSettings.setEventCountDouble(TerminalSettings.eventCountIdle);
	}
			
	/**
	 * Draws each OrderTexts into a row, mapping title to the phone view, subtitle to date-to, tag
	 * to comment, icon to date-from and hint to dispatcher.
	 */
	public class BlacklistAdapter extends ArrayAdapter<OrderTexts> {
		  private final Context context;
		  private final List<OrderTexts> entries;

		  public BlacklistAdapter(Context context, List<OrderTexts> modelsArrayList) {

		    super(context, R.layout.dyspozytor_lista_row_czarna_lista, modelsArrayList);

		    this.context = context;
		    this.entries = modelsArrayList;
		    
		  }
			  
		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {

		    ViewHolder holder;
		    View rowView = convertView;
			
			// A row gets its holder and click listener only when first inflated, and recycled rows
			// reuse both through the tag. For that reason the listener does not use the position;
			// Obsluz_Nacisniecie reads the phone from the row's own text view.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				
				rowView = inflater.inflate(R.layout.dyspozytor_lista_row_czarna_lista,parent, false);
				
				//initialize the view holder
				holder = new ViewHolder();
				holder.phone = (TextView) rowView.findViewById(R.id.lista_row_telefon);
				holder.dateTo = (TextView) rowView.findViewById(R.id.lista_row_data_do);
				holder.comment = (TextView) rowView.findViewById(R.id.lista_row_komentarz);
				holder.dateFrom = (TextView) rowView.findViewById(R.id.lista_row_data_od);
				holder.dispatcher = (TextView) rowView.findViewById(R.id.lista_row_dyspozytor);
				rowView.setClickable(true);
		        rowView.setOnClickListener(new View.OnClickListener() {
			        public void onClick(View v) { 
			        	Obsluz_Nacisniecie(v);
			        }
		        });
		        rowView.setClickable(true);
		        rowView.setTag(holder);
				
			} 
				
			else {
				holder = (ViewHolder)rowView.getTag();
				
			}

		    // This list is the activity's entries list, so it reads the filtered data.
		    OrderTexts entry = entries.get(position);
		    
			holder.phone.setText(entry.title);			
		    holder.dateTo.setText(entry.subtitle);
		    holder.comment.setText(entry.tag);
		    holder.dateFrom.setText(entry.icon);
		    holder.dispatcher.setText(entry.hint);
		    
		    // co drugi wiersz lekko rozjaśniony, pozostałe przezroczyste
		    if (position % 2 == 1) {
		    	rowView.setBackgroundColor(0x30ffffff);
		    }	
		    else {
		    	rowView.setBackgroundColor(0x00ffffff);
		    }	
		    
		    return rowView;
		  }
		      
		  public class ViewHolder {
			    TextView phone;
			    TextView dateTo;
			    TextView comment;
			    TextView dateFrom;
			    TextView dispatcher;
			  }

		}
		
		/**
		 * Phone text of the last tapped row; removeFromBlacklist reads it once the removal is
		 * confirmed.
		 */
		String selectedPhone;
		private static String removeLabel="Usuń z czarnej listy";
		private static String addLabel="Dodaj numer";
	
		/**
		 * Takes the phone from the tapped row's phone view, which shows entry.title, then opens
		 * the item menu.
		 */
		public void Obsluz_Nacisniecie(View v) {

			TextView t = (TextView) v.findViewById(R.id.lista_row_telefon);
			selectedPhone = t.getText().toString();
			
			showItemMenu();
		}
		

		public void refreshList() {
			filterEntries();
		}
	
		/**
		 * adapter.clear() empties the shared entries list before filterEntries refills it; this
		 * runs after every filter edit and after each successful download.
		 */
		public void reloadAdapter() {
			adapter.clear();
			refreshList();
			adapter.notifyDataSetChanged();
		}
		
		/**
		 * Last menu or confirmation dialog shown, shared by showItemMenu and showRemoveConfirm, so
		 * that onPause can dismiss it.
		 */
		private AlertDialog dialog = null;
		
		/**
		 * The yes button starts the removal through removeFromBlacklist; both buttons then cancel
		 * the dialog.
		 */
		public void showRemoveConfirm() {
			Resources r = getResources();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
		    builder.setTitle("Odwołanie blokady");
		    builder.setMessage("Czy usunąć numer telefonu z czarnej listy?");
			builder.setPositiveButton(r.getText(R.string.tak),
				            new DialogInterface.OnClickListener() {
				                public void onClick(DialogInterface dialog, int which) {
				                    removeFromBlacklist();
				                    dialog.cancel();
				                }
				            });
			builder.setNegativeButton(r.getText(R.string.nie),
			        new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int which) {
			                dialog.cancel();
			            }
			        });

		  dialog = builder.create();
		  dialog.show();
			
		}
		
		/**
		 * Sends the blacklistRemove function with the parameters [serverAddress, selectedPhone];
		 * its RESULT_OK comes back under requestCodeInformation.
		 */
		public void removeFromBlacklist() { 
			startInfoActivity(Constants.blacklistRemove, selectedPhone, null, null); 
		}

		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);	
			
			// Cancelled or failed child screens leave the list as it is.
			if (resultCode != RESULT_OK)
				return;	
			
			 // After a removal or an addition, the stored state for this key is removed first,
			 // because requestBlacklist sends nothing unless checkResult reports statusNew; the
			 // spinner covers the old content until the new answer arrives.
			 if (requestCode == TerminalSettings.requestCodeInformation) {
				 showSpinner();
			     requestState.remove(phone, requestTime);  
			     requestBlacklist();
			 }
			 if (requestCode == TerminalSettings.requestCodeAddNumber) {
				 showSpinner();
			     requestState.remove(phone, requestTime);     
			     requestBlacklist();
			 }
		}
		
		
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		setContentView(R.layout.dyspozytor_lista_czarna_lista);	
		
		listView = (ListView) findViewById(R.id.listView_lista_czarna_lista);
		
		Button button_menu = (Button) findViewById(R.id.lista_dyspozytor_czarna_lista_button_menu);
		Button button_add = (Button) findViewById(R.id.lista_dyspozytor_czarna_lista_button_add);
		
		TerminalUtils.tintButton(button_menu, 0xFF009A00);
		TerminalUtils.tintButton(button_add, 0xFF009A00);
		
		View allButtonsView = findViewById(R.id.lista_dyspozytor_czarna_lista_layout_all);
		TerminalUtils.setGradientBackground(allButtonsView, 3);
		
		filterEdit = (EditText) findViewById(R.id.filtr_telefonow);
		// The adapter must exist before handleResponse runs below, since handleResponse may call
		// reloadAdapter at once.
		entries = new ArrayList<OrderTexts>();
		this.adapter=new BlacklistAdapter(this, entries);   
		listView.setAdapter(adapter);
		ColorDrawable sage = new ColorDrawable(0xFF8d8d8d);
		listView.setDivider(sage);
		listView.setDividerHeight(1);
		emptyView = (TextView) findViewById(R.id.empty);
		listView.setEmptyView(emptyView);
		
		showSpinner();
		
		// Runs after the views are bound because the title depends on mode, and before the request
		// because the key comes from the extras.
		readIntentExtras();	
		
		TextView t = (TextView) findViewById(R.id.dm_tytul_ekranu);
		Resources r = getResources();

		if (mode.length()>0)
			t.setText( r.getText(R.string.dialog_title_czarna_lista));
		else
			t.setText( r.getText(R.string.dm_title_czarna_lista));
		
		// The receiver is registered before checking for a result, so a broadcast sent after the
		// check is not missed; when handleResponse finds no ready result, the download is
		// requested.
		registerListReceiver();
		if(!handleResponse(false)) {
			requestBlacklist();
		}

		button_menu.setOnClickListener(new Button.OnClickListener() {
			              public void onClick(View v) {
			                	CDialogDyspozytorMobilnyCzarnaLista.this.finish();
			              }
			            });

		button_add.setOnClickListener(new Button.OnClickListener() {
			              public void onClick(View v) {
			            	  // REORDER_TO_FRONT brings an existing add screen forward instead of
			            	  // starting another; its RESULT_OK arrives under
			            	  // requestCodeAddNumber.
			            	  Intent intent = new Intent(TerminalSettings.appContext, CDialogDyspozytorMobilnyCzarnaListaDodaj.class);
			            	  intent.putExtra(Constants.functionExt, Constants.blackList);
			                    intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);	
			                    startActivityForResult(intent, TerminalSettings.requestCodeAddNumber);
			              }
			            });
		
		
		
		// Each change reapplies the filter to the full PendingMessages data rather than to the
		// rows shown, so deleting characters widens the list again.
		filterEdit.addTextChangedListener(new TextWatcher() {

		    public void afterTextChanged(Editable s) {
		    	filterText = filterEdit.getText().toString();
		        reloadAdapter();
		    }

		    public void beforeTextChanged(CharSequence s, int start, 
		                                  int count, int after) {
		    }

		    public void onTextChanged(CharSequence s, int start, 
		                              int before, int count) {
		    }
		}); 
		

	
	}
	
	  @Override
	  public void onPause() {
	    super.onPause();
	   
	    // Dismisses any open menu or confirmation so it is not left attached to a paused window.
	    if (dialog != null)
	    	dialog.dismiss();  
	  }
	  
	  @Override
	  public void onResume() {
	    super.onResume();
	    // Sets the delay used while this screen is in front to delayBlacklist.
	    TerminalSettings.setDelaySeconds(TerminalSettings.delayBlacklist);
	  }

	  /**
	   * Returns false only when no result exists yet or it is not ready, which tells onCreate to
	   * request the download. For a ready result matching both phone and requestTime, success
	   * rebuilds and shows the list, and a result code of 0 ends there. A non-zero code opens
	   * CDialogInformacjaSpinner with the display text and code and then closes this screen, and a
	   * failure closes it at once. A ready result for another key returns true and changes
	   * nothing.
	   */
	  public boolean handleResponse(boolean animate) {
			OrderRecord order = requestState.getResult(phone, requestTime);
			if (order==null)
				return false;
				
			if (!order.isReady())
				return false;

			if (phone.equals(order.getFunction()) && requestTime==order.getTimeSignature()) {

				if (order.isSuccess()) {
					reloadAdapter();
					showContent(animate);
					if (order.getResultCode() == 0)
						return true;

					String display = order.getDisplayText();
					Intent intent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);		             
		             if (display!=null)
		             	intent.putExtra("display", display);
		             intent.putExtra(Constants.resultCode, order.getResultCode());
		             intent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK
		            		        | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		            startActivity(intent);	
				} 
									
			    finish();	
			} 
			return true;
		}
	
	  BroadcastReceiver listReceiver = null;

	  public void registerListReceiver() {

          // Guards against a second registration; unregisterListReceiver resets the field so that
          // registering again works.
          if(listReceiver!=null)
              return;

          listReceiver = new BroadcastReceiver() { 

		        public void onReceive(Context context, Intent intent)
		        {
		        	Log.e(">>>> CDM", "BroadcastReceiver: START");
		        	// The filter admits only the list action, and the action is still checked
		        	// before handling.
		        	if ( intent.getAction().equals("BROADCAST_FUNKCJA_DYSPOZYTOR_CZARNA_LISTA_GET")) {
							handleResponse(true);	
							
		        	}
		        }	
		    };

		    IntentFilter filter = new IntentFilter();
		    filter.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_CZARNA_LISTA_GET");
		    registerReceiver(listReceiver, filter);
		}	
	  
	  public void unregisterListReceiver() {
	        if(listReceiver!=null) {
		        unregisterReceiver(listReceiver);
		        listReceiver = null;
	        }
		}

	  /**
	   * Builds the parameters as server address, then param1, then param2 and param3 only when
	   * non-null. For example, (blacklistRemove, "600100200", null, null) gives [serverAddress,
	   * "600100200"]. The elapsedRealtime time signature gives every call its own key.
	   */
	  public void startInfoActivity(String xml, String param1, String param2, String param3) { 

		  ArrayList<String> data = new ArrayList<String>();
		  data.add(TerminalSettings.serverAddress);
		  data.add(param1);
		  if (param2!=null)
			  data.add(param2);
		  if (param3!=null)
			  data.add(param3);
		  
          Intent intent = new Intent(this, CDialogDyspozytorMobilnyInformacja.class);
          intent.putExtra(Constants.function, xml);
          intent.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
          intent.putStringArrayListExtra(Constants.sendParams, data);  	
          startActivityForResult(intent, TerminalSettings.requestCodeInformation);
  
	  }  
	
	/**
	 * The menu holds one entry, the removal label; choosing it dismisses the menu and asks for
	 * confirmation, and the dialog goes into the shared field for onPause.
	 */
	public void showItemMenu() {
		List<CharSequence> list = new ArrayList<CharSequence>();
		list.add(removeLabel);
		final CharSequence[] items = list.toArray(new CharSequence[list.size()]);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setTitle("Czarna lista");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			  @Override
			  public void onClick(DialogInterface dialog, int item) {
			    dialog.dismiss();
			    
			    if ( items[item].equals(removeLabel) ) 
			    	showRemoveConfirm();
			    else if (items[item].equals(addLabel))
			    	;
			    }
		});

	    Resources r = getResources();
		  builder.setNegativeButton(r.getText(R.string.wyjscie),
		            new DialogInterface.OnClickListener() {
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.cancel();
		                }
		            });
		  
	    dialog = builder.create();
	    dialog.show();
	}
	  
}
