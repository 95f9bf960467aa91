/*
 * Shows the dispatcher's list of pending items (orders, messages, SMS) copied from the shared
 * TerminalSettings.dateSplitters list, and opens the screens that act on them. On creation the
 * content stays hidden while the intent's function and time signature are checked against
 * DownloadManager; if no result is stored yet and a time signature was given, a request is sent
 * and the list appears only when the "BROADCAST_FUNKCJA_DYSPOZYTOR_MOBILNY" broadcast leads
 * checkDispatchState to success. A tapped row is identified by the text in its first column,
 * confirmed in a dialog, and passed to a detail screen. A confirmed message result removes the
 * entry from both the local and the shared list.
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
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import app.data.Constants;
import app.data.DownloadManager;
import app.data.OrderRecord;

import java.util.ArrayList;
import java.util.List;

public class CDialogDyspozytorMobilny extends CustomWindow {

	/**
	 * Built in onCreate over przyciski itself, so clearing the adapter also empties przyciski;
	 * refreshList must not run before onCreate sets it.
	 */
	private ArrayAdapter<DateSplitter> przyciskiAdapter = null;
	ListView przyciskiWidget;
	/**
	 * Backing list of the adapter; when not empty, index 0 holds a blank header DateSplitter and
	 * the real items follow.
	 */
	List<DateSplitter> przyciski = new ArrayList<>();
	
	/**
	 * Set to true at the end of onCreate and back to false in onDestroy.
	 */
	public static boolean active = false;
	
	/**
	 * Non-null exactly while the refresh receiver is registered; registerRefresh skips registering
	 * again and anulujReceiver clears it so it can be registered later.
	 */
	BroadcastReceiver receiver = null;
	/**
	 * True only when addHeaderItem has put the header at index 0; isEnabled uses it to keep the
	 * header row disabled.
	 */
	boolean mIsHeader = false;

	private DownloadManager store = new DownloadManager();
	/**
	 * Function name and time signature read from the intent; together they are the key for looking
	 * up the request result in store. A timeStamp of 0 means no time signature was supplied.
	 */
	String token = "";
	long timeStamp = 0;
	/**
	 * Receiver for "JEST_NOWE_DYSPOZYTOR_MOBILNY", unregistered in onDestroy.
	 */
	BroadcastReceiver odebranoReceiver = null;

	/**
	 * Holds only the most recently built dialog, which onPause dismisses; an earlier dialog is no
	 * longer referenced once a new one is stored.
	 */
	private AlertDialog currentAlert = null;
	private AlertDialog messageDialog2 = null;
	TextView txtEmpty = null;

	/**
	 * Sends the request only when the store reports statusNew for this key, so a request already
	 * in progress or answered is not sent twice. The action string handed to the task matches the
	 * one registerRefresh listens for.
	 */
	private void sprawdz() {
		if (store.checkResult(token, timeStamp) != DownloadManager.statusNew)
			return;

		ArrayList<String> params = new ArrayList<>();

		OrderSendTask task = new OrderSendTask();
		task.configure(this, "BROADCAST_FUNKCJA_DYSPOZYTOR_MOBILNY", token, timeStamp, params);
		task.execute();
	}
	
	/**
	 * A missing function extra leaves token as "", and a missing time signature yields 0, which
	 * onCreate reads as "show the list without asking the server".
	 */
	private void readExtras(){
		Intent data = this.getIntent();
		
		String val = data.getStringExtra(Constants.function);
		if (val != null)
			token = val;
		
		timeStamp = data.getLongExtra(Constants.timeSignature, 0);
	}
	
	/**
	 * showFunctionMenu both shows these labels and compares the clicked item against them, so
	 * editing one string changes the menu entry and its matching branch together.
	 */
	private static String labelStateDistricts = "Stan w rejonach";
	private static String labelTaxiBreak = "Taxi -> przerwa";
	private static String labelBlacklist = "Czarna lista telefon\u00f3w";
	private static String labelMessageList = "Lista wiadomo\u015bci";
	private static String labelSendMessage = "Wy\u015blij wiadomo\u015b\u0107";
	private static String labelScheduledOrders = "Zlecenia terminowe";

	/**
	 * Copies references to the shared items under queueLock so the list is not read while another
	 * holder of the lock changes it; clearing first keeps repeated calls from duplicating entries.
	 */
	private void syncItems() {
		synchronized(TerminalSettings.queueLock) {
			przyciski.clear();
			for(int i=0; i < TerminalSettings.dateSplitters.size(); i++) {
				DateSplitter q = TerminalSettings.dateSplitters.get(i);
				przyciski.add(q);
			}
		}
	}
	
	private void anulujReceiver() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
	}
	
	/**
	 * Without animation the content and spinner are switched at once; with animation the content
	 * fades in from fully transparent while the spinner fades out and is only set GONE when its
	 * fade ends.
	 */
	private void show(boolean animate){
		final View pr = findViewById(R.id.content);
		final View pg = findViewById(R.id.loading_spinner);
		
		if (!animate){
			pr.setVisibility(View.VISIBLE);
			pg.setVisibility(View.GONE);
		}
		else
			{
			Log.e("crossfade", "animacja");
			// Set the content view to 0% opacity but visible, so that it is visible
			// (but fully transparent) during the animation.
			pr.setAlpha(0f);
			pr.setVisibility(View.VISIBLE);

			// Animate the content view to 100% opacity, and clear any animation
			// listener set on the view.
			pr.animate()
					.alpha(1f)
					.setDuration(getResources()
							.getInteger(android.R.integer.config_shortAnimTime))
					.setListener(null);

			// Animate the loading view to 0% opacity. After the animation ends,
			// set its visibility to GONE as an optimization step (it won't
			// participate in layout passes, etc.)
			pg.animate()
					.alpha(0f)
					.setDuration(getResources()
							.getInteger(android.R.integer.config_shortAnimTime))
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							pg.setVisibility(View.GONE);
						}
					});
		}
	}

	/**
	 * Only the content is hidden; the spinner's visibility is left unchanged until show runs.
	 */
	private void hide(){
	    final View pr = findViewById(R.id.content);
	    pr.setVisibility(View.GONE);	
	}

	private void handleIntent(Intent intent) {
    }
	
	/**
	 * Returns false when no result exists or it is not ready yet, telling onCreate a request may
	 * still be needed. Returns true without touching the screen when the stored result belongs to
	 * another function or time signature. A ready, successful result with code 0 fills and shows
	 * the list; a successful result with another code opens CDialogInformacjaSpinner with the code
	 * and optional text, then closes this screen; an unsuccessful result just closes it.
	 */
	public boolean checkDispatchState(boolean animate){
		OrderRecord state = store.getResult(token, timeStamp);

		if (state == null)
			return false;

		if (!state.isReady())
			return false;
		
		if (!token.equals(state.getFunction()) || (timeStamp != state.getTimeSignature()))
			return true;
		
		if (state.isSuccess()){
			if (state.getResultCode() == 0){
				refreshList();
				show(animate);
				return true;
			}
			else{
				String info = state.getDisplayText();
				Intent notificationIntent = new Intent(TerminalSettings.appContext, CDialogInformacjaSpinner.class);
				if (info != null)
					notificationIntent.putExtra("display", info);

				notificationIntent.putExtra(Constants.resultCode, state.getResultCode());
				notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(notificationIntent); 
			}
		}
		
		finish();
		return true;
	}

	public void openInfoActivity(String function, String serverName, String serverIp, String param2, String param3) {
		ArrayList<String> params = new ArrayList<>();
		params.add(serverName);
		params.add(serverIp);
		if (param2 != null)
			params.add(param2);
		if (param3 != null)
			params.add(param3);
	
		Intent intent1 = new Intent(this, CDialogDyspozytorMobilnyInformacja.class);
		intent1.putExtra(Constants.function, function);
		// elapsedRealtime gives each request a fresh time signature, which the opened screen
		// receives together with the function name.
		intent1.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		intent1.putStringArrayListExtra(Constants.sendParams, params);
		// The result comes back under requestCodeInfo, which onActivityResult does not handle, so
		// nothing here changes when it returns.
		startActivityForResult(intent1, Constants.requestCodeInfo);
		}

	public void showFunctionMenu() {
		
		// The order of these adds sets the order of menu entries; the click handler does not
		// depend on position because it compares label text.
		final List<CharSequence> items = new ArrayList<>();

		items.add(labelStateDistricts);
		items.add(labelSendMessage);
		items.add(labelScheduledOrders);
		items.add(labelTaxiBreak);
		items.add(labelBlacklist);	
		items.add(labelMessageList);
					
		final CharSequence[] labelArray = items.toArray(new CharSequence[items.size()]); 
		
		AlertDialog.Builder builder = new AlertDialog.Builder(CDialogDyspozytorMobilny.this);
		builder.setIcon(android.R.drawable.ic_menu_more);
		builder.setTitle("Funkcje");
		builder.setItems(labelArray,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {						
				 // which indexes labelArray, so the chosen label is recovered and matched against
				 // the label fields.
				 if (labelArray[which].equals(labelSendMessage)) {
					 Intent intent1 = new Intent(CDialogDyspozytorMobilny.this, CDialogDyspozytorMobilnyWiadomosc.class);
					 startActivityForResult(intent1, Constants.requestCodeMessage);
				 } else if (labelArray[which].equals(labelScheduledOrders)) {
					 	ArrayList<String> params = new ArrayList<>();
						Intent intent1 = new Intent(CDialogDyspozytorMobilny.this, CDialogDyspozytorMobilnyTerminowe.class);
						intent1.putExtra(Constants.function, Constants.dispatcherTimed);
						intent1.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
						intent1.putStringArrayListExtra(Constants.sendParams, params);
						intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
						startActivity(intent1); 
				} else if (labelArray[which].equals(labelStateDistricts)) {
					Intent intent1 = new Intent(CDialogDyspozytorMobilny.this, CDialogSNP.class);
					intent1.putExtra(Constants.function, "stan_na_postojach");
					intent1.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
                    intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent1);
				} else if (labelArray[which].equals(labelTaxiBreak)) {
					// The taxi branch dismisses the menu itself and returns early, so the dismiss
					// at the end of the handler does not run a second time for it.
					showTaxiDialog();
					dialog.dismiss();
					return;
				} else if (labelArray[which].equals(labelBlacklist)) {
					Intent intent1 = new Intent(CDialogDyspozytorMobilny.this, CDialogDyspozytorMobilnyCzarnaLista.class);
					intent1.putExtra(Constants.function, Constants.blacklist);
					intent1.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					intent1.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(intent1);
				} else if (labelArray[which].equals(labelMessageList)) {
					ArrayList<String> params = new ArrayList<>();
					// Same two parameters as the orders button in onCreate.
					params.add(Integer.toString(Integer.MAX_VALUE));
					params.add("-1");
					Intent intent1 = new Intent(CDialogDyspozytorMobilny.this, CDialogDyspozytorMobilnyWiadomosci.class);
					intent1.putExtra(Constants.function, Constants.dispatcherSms);
					intent1.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					intent1.putStringArrayListExtra(Constants.sendParams, params);
					intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent1); 
			    }
				dialog.dismiss();
			}
		});
		builder.setNegativeButton(getResources().getText(R.string.wyjscie),new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.cancel();
		}
		});
			
		// Stored so onPause can dismiss the menu.
		currentAlert = builder.create();
		currentAlert.show();
	}
	
	/**
	 * Returns at once if a receiver is already registered, so a second call does not register a
	 * duplicate.
	 */
	public void registerRefresh() {
		if (receiver != null)
			return;
		
		receiver = new BroadcastReceiver() {
	        @Override
	        public void onReceive(Context context, Intent intent) {
	            Log.e(">>>> CDM", "BroadcastReceiver: START");
	            String action = intent.getAction();
	            if (action.equals("BROADCAST_FUNKCJA_DYSPOZYTOR_MOBILNY")) {
	            	// Animated, because this path runs after the screen is already visible with
	            	// the spinner showing.
	            	checkDispatchState(true);
	            }    
	        }
	    };
	    
	    IntentFilter filter = new IntentFilter();
	    filter.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_MOBILNY");
		registerReceiver(receiver, filter);
	}
	
	/**
	 * Picks the action from the text shown in column k1 of the clicked row, not from the
	 * DateSplitter itself. The order branches return right after opening their dialog. The message
	 * branches pass state 1 for msgBt (cancel sending) and 0 for the rest (confirm reading).
	 */
	public void Obsluz_Nacisniecie(View v) {		
    	// Reads the clicked row's values back from its views; the row id is the DateSplitter id
    	// that getView set on the view.
    	TextView TV1 = (TextView)v.findViewById(R.id.lista_dyspozytor_mobilny_w1_k1);
    	TextView TV2 = (TextView)v.findViewById(R.id.lista_dyspozytor_mobilny_w1_k2);
    	TextView TV3 = (TextView)v.findViewById(R.id.lista_dyspozytor_mobilny_w2_k2);		    	

    	int num_rec = v.getId();
    	
    	String str1 = TV1.getText().toString();
    	String str2 = TV2.getText().toString();
    	String str3 = TV3.getText().toString();

    	String title = "";
    	String text = "";

    	
    	// Rows whose source is orderType never reach a branch under their own name: getView shows
    	// Constants.orderShort in this column for them, so the orderShort branch below handles
    	// them.
    	if (str1.equals(Constants.termType)) {
    		title = "Zlecenie terminowe";  
    		text = "Czy chcesz pobra\u0107 wskazane zlecenie terminowe do zadysponowania?";
    		showConfirmDialog(title,text,str1,num_rec);
    		return;
    	} 
    	
    	if (str1.equals(Constants.appType)) {
    		title = "Zlecenie przes\u0142ane z telefonu";     		
    		text = "Czy chcesz pobra\u0107 wskazane zlecenie, przes\u0142ane z aplikacji, do zadysponowania?";
    		showConfirmDialog(title,text,str1,num_rec);
    		return;
    	}
    	
    	
    	if (str1.equals(Constants.orderShort)) {
    		title = "Zlecenie";
    		text = "Czy chcesz pobra\u0107 wskazane zlecenie do ponownego zadysponowania?";
    		showConfirmDialog(title,text,str1,num_rec);
    		return;    		
    	}
    	
    	if (str1.equals(Constants.orderNp)) {
    		title = "Zlecenie";
    		text = "Zlecenie nie zosta\u0142o przyj\u0119te.\n\nCzy chcesz pobra\u0107 wskazane zlecenie do ponownego zadysponowania?";
    		showConfirmDialog(title,text,str1,num_rec);
    		return;    		
    	}		    	
    	
    	if (str1.equals(Constants.orderZw)) {
    		title = "Zlecenie";
    		text = "Zlecenie zosta\u0142o zwr\u00f3cone.\n\nCzy chcesz pobra\u0107 wskazane zlecenie do ponownego zadysponowania?";
    		showConfirmDialog(title,text,str1,num_rec);
    		return;
    		}  	
    	
    	if (str1.equals(Constants.msgBt)) {
    		title = "Wiadomość do kierowcy";
    		// The text is HTML with <br> and <i>, which makes showMessageConfirm render it through
    		// Html.fromHtml.
    		text = "Wiadomość do " + str2 + " nie ma potwierdzenia o dostarczeniu:<br><br><i>" +str3+ "</i><br><br>Czy chcesz anulować jej wysyłanie?";

    		showMessageConfirm(title,text,Constants.dispatcherChangeMessageStatus,str1,num_rec,1);
    	}
    	
    	if (str1.equals(Constants.msgT)) {
    		title = "Wiadomość do dyspozytora";
    		text = "Wiadomość od " + str2 + ":<br><br><i>" +str3+ "</i><br><br>Czy potwierdzasz jej odczytanie?";

    		showMessageConfirm(title,text,Constants.dispatcherChangeMessageStatus,str1,num_rec,0);
    	}
    	
    	if (str1.equals(Constants.smsType)) {
    		title = "Wiadomość SMS";  
    		text = "Wiadomość SMS od " + str2 + ":<br><br><i>" +str3+ "</i><br><br>Czy potwierdzasz jej odczytanie?";

    		showSmsConfirm(title,text,Constants.dispatcherChangeSmsStatus,str1,num_rec,0);
    	}
    	
    	if (str1.equals(Constants.msgApp)) {
    		title = "Wiadomość z APP";
    		text = "Wiadomość z APP MT od " + str2 + ":<br><br><i>" +str3+ "</i><br><br>Czy potwierdzasz jej odczytanie?";

    		showMessageConfirm(title,text,Constants.dispatcherChangeAppStatus,str1,num_rec,0);
    	}
    	
		}	
	
	/**
	 * Order matters: clearing the adapter empties przyciski, syncItems refills it from the shared
	 * list, and only then is the header inserted at index 0 before the list view is told to
	 * redraw.
	 */
	public void refreshList() {
		przyciskiAdapter.clear();
		syncItems();
		addHeaderItem();
		przyciskiAdapter.notifyDataSetChanged();
	}
	
	/**
	 * With no items no header is added, so the adapter stays empty and the list view's empty view
	 * is shown. With three items the list becomes four entries, the blank header first, and
	 * mIsHeader becomes true.
	 */
	public void addHeaderItem() {
		if (przyciski.size() == 0) {
			mIsHeader = false;
			return;
		}
		
		DateSplitter q = new DateSplitter();
		przyciski.add(0, q);
		mIsHeader = true;
	}

	public void registerOrdersReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("JEST_NOWE_DYSPOZYTOR_MOBILNY");
		
		// This local variable hides the field of the same name, so the refresh receiver field is
		// left untouched; the reference is kept in odebranoReceiver instead. There is no guard
		// against a second registration, and onCreate calls this once.
		BroadcastReceiver receiver = new BroadcastReceiver() {
			 @Override
		     public void onReceive(Context context, Intent intent) {
				 handleIntent(intent);
				 refreshList();
			 }
		};
		
		registerReceiver(receiver, filter);
		odebranoReceiver = receiver;
	}

	public void showAlert(String title, String text, String buttonText, int ikona) {		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(ikona);
		builder.setTitle(title);
		builder.setMessage(text);
		builder.setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
			});
		// Kept so onPause can dismiss this alert as well.
		messageDialog2 = builder.create();
		messageDialog2.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent){
		// -1 is Activity.RESULT_OK; cancelled or failed results change nothing.
		if (resultCode != -1)
			return;  
		
		// wiadomość została przeczytana i powinna zniknąć z bufora
		if (requestCode == Constants.requestCodeMessageStatus && intent != null){
			// A missing id extra gives 0, which then matches only an item whose id is 0.
			int messageId = intent.getIntExtra(Constants.messageOrderId, 0);
			String messageType = intent.getStringExtra(Constants.messageType);
			
			synchronized(TerminalSettings.queueLock) {
				// Removes only the first entry matching both id and source from the displayed
				// list, leaving the header at index 0 in place.
				for (int i=0; i<przyciski.size(); i++) {
					DateSplitter q = przyciski.get(i);
					if (q.id == messageId && q.source.equals(messageType)){
						przyciski.remove(i);
						przyciskiAdapter.notifyDataSetChanged();
						break;
					}
				}
				
				// Removing the item from the shared list as well keeps a later refreshList, which
				// copies that list, from bringing it back.
				for (int i=0; i<TerminalSettings.dateSplitters.size(); i++){
					DateSplitter q = TerminalSettings.dateSplitters.get(i);
					if (q.id == messageId && q.source.equals(messageType)){
						TerminalSettings.dateSplitters.remove(i);
						break;
					}
				}
			}
			
		}
	}
	
	@Override
    public void onCreate(Bundle icicle) {
       super.onCreate(icicle);
       setContentView(R.layout.dyspozytor_lista_mobilny);
       
       // Everything below depends on the layout being set first, since each findViewById looks
       // into it.
       TextView title = (TextView) findViewById(R.id.dm_tytul_ekranu); 
       title.setText(getResources().getText(R.string.dm_title_lista_komunikatow));
      
       przyciskiWidget = (ListView) findViewById(R.id.listView_lista_dyspozytor_mobilny);

	Button ilosc_nowe = (Button) findViewById(R.id.lista_dyspozytor_mobilny_button_nowe);
	Button ilosc_zlecenia = (Button) findViewById(R.id.lista_dyspozytor_mobilny_button_zlecenia);
	ImageButton ilosc_menu = (ImageButton) findViewById(R.id.lista_dyspozytor_mobilny_button_menu);
	Button ilosc_exit = (Button) findViewById(R.id.lista_dyspozytor_mobilny_button_exit);

	TerminalUtils.tintButton(ilosc_nowe, -16737792);
	TerminalUtils.tintButton(ilosc_zlecenia, -16737792);
	TerminalUtils.tintImageButton(ilosc_menu, -16737792);
	TerminalUtils.tintButton(ilosc_exit, -16737792);
		TerminalUtils.setGradientBackground(findViewById(R.id.lista_dyspozytor_mobilny_layout_all), 3);
		TerminalUtils.setImageButtonIcon(this, ilosc_menu, R.drawable.menu_hamburger);

		handleIntent(getIntent());
		
		boolean ekranWlaczony;

		PowerManager powerManager = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
		ekranWlaczony = powerManager.isScreenOn();
		TerminalUtils.addWindowFlags(this.getWindow());

		// When the screen is off, the orientation is fixed from TerminalSettings: mode 2 requests
		// landscape (0) for rotations 0 and 1, else reverse landscape (8); mode 1 requests
		// portrait (1) for rotations 0 and 3, else reverse portrait (9). These are the platform's
		// screen orientation constants.
		if (!ekranWlaczony)
		{
			if (TerminalSettings.orientationMode == 2)
			{
				if ((TerminalSettings.screenRotation == 0) || (TerminalSettings.screenRotation == 1))
					setRequestedOrientation(0);
				else
					setRequestedOrientation(8);
			}
			else if (TerminalSettings.orientationMode == 1)
			{
				if ((TerminalSettings.screenRotation == 0) || (TerminalSettings.screenRotation == 3))
					setRequestedOrientation(1);
				else {
					setRequestedOrientation(9);
				}
			}

		}

		// The adapter must exist before any refreshList call below or from the receivers
		// registered next.
		przyciskiAdapter = new DyspozytorMobilnyAdapter(this, przyciski);    
		przyciskiWidget.setAdapter( przyciskiAdapter );
		
		ColorDrawable sage = new ColorDrawable(0xff8d8d8d);
		przyciskiWidget.setDivider(sage);
		przyciskiWidget.setDividerHeight(1);
		
		txtEmpty = (TextView) this.findViewById(R.id.empty);
		przyciskiWidget.setEmptyView(txtEmpty);		
		
		registerOrdersReceiver();
		// Content starts hidden so the list appears only once it is ready or the request result
		// has arrived.
		hide();
    	// Must run before registerRefresh and checkDispatchState, both of which use token and
    	// timeStamp.
    	readExtras();		
		
       	// Registered before sprawdz can start the task, so a matching broadcast sent after the
       	// request goes out reaches checkDispatchState.
       	registerRefresh();
       	if (!checkDispatchState(false)){
       		// Without a time signature there is nothing to ask the server, so the local copy is
       		// shown at once; with one, the content stays hidden until the broadcast arrives.
       		if (timeStamp != 0)
       			sprawdz();
       		else {
       			refreshList();
       			show(false);
       		}
       	}
       	
       	active = true;
       	
      	ilosc_exit.setOnClickListener(new View.OnClickListener() {
      		public void onClick(View v) {
      			finish();
			}
        });
      	
      	ilosc_zlecenia.setOnClickListener(new View.OnClickListener() {
      		public void onClick(View v) {
      		 	ArrayList<String> params = new ArrayList<>();
      		 	params.add(Integer.toString(Integer.MAX_VALUE));
      		 	params.add("-1");
				Intent intent1 = new Intent(CDialogDyspozytorMobilny.this, CDialogDyspozytorMobilnyZlecenia.class);
				intent1.putExtra(Constants.function, Constants.dispatcherOrders);
				intent1.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
				intent1.putStringArrayListExtra(Constants.sendParams, params);
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent1);
			}
        });
	
		ilosc_menu.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		   		showFunctionMenu();
			}
		});
		
		ilosc_nowe.setOnClickListener(new View.OnClickListener() {
		public void onClick(View v) {
			
			// The settings reader is reset before the new-order screen opens.
			TerminalSettings.settingsReader.reset();

			Intent zlecenieIntent = new Intent(CDialogDyspozytorMobilny.this, CDialogDyspozytorMobilnyZlecenie.class);
			startActivity(zlecenieIntent);			
			}});
    }

    
    /**
     * Draws the blank header at position 0 and each DateSplitter below it, and routes every row
     * click back to Obsluz_Nacisniecie.
     */
    public class DyspozytorMobilnyAdapter extends ArrayAdapter<DateSplitter> {
    	private final List<DateSplitter> list;
    	private final Context context;
    	
    	public DyspozytorMobilnyAdapter(Context context, List<DateSplitter> list) {
		    super(context, R.layout.dyspozytor_lista_row_mobilny, list);
		    this.context = context;
		    this.list = list;
		  } 
   
    	@SuppressWarnings("deprecation")
		@Override
	  	public View getView(final int position, View convertView, ViewGroup parent) {
	    	// A new row view is inflated on every call; convertView is not reused.
	    	LayoutInflater inflater = (LayoutInflater) context
	        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		    DateSplitter p = list.get(position);
		    View itemView = inflater.inflate(R.layout.dyspozytor_lista_row_mobilny, parent, false);
		    View header = itemView.findViewById(R.id.lista_dyspozytor_mobilny_wiersz_0);
		    header.setVisibility(View.GONE);
	    
		    int color = 0;
	    
	    	// The header row gets no text of its own, only bold columns, a dark background and its
	    	// second line hidden.
	    	if (position == 0) {
	    		TextView TV1 = (TextView) itemView.findViewById(R.id.lista_dyspozytor_mobilny_w1_k1);
	    		TV1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);

	    		TV1 = (TextView) itemView.findViewById(R.id.lista_dyspozytor_mobilny_w1_k2);
	    		TV1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	    	
	    		TV1 = (TextView) itemView.findViewById(R.id.lista_dyspozytor_mobilny_w1_k3);
	    		TV1.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
	    		
	    		itemView.setBackgroundColor(0xff000000);
	    		View view = itemView.findViewById(R.id.lista_dyspozytor_mobilny_wiersz_2);
	    		view.setVisibility(View.GONE);
	    	} else {
	    		// The checks run in sequence, so a later match overrides an earlier one; a source
	    		// matching none of them leaves color at 0 and the colour strip is not set.
	    		if (p.source.equalsIgnoreCase(Constants.orderType))
	    			color = Constants.colorOrder;
	    		
	    		if (p.source.equalsIgnoreCase(Constants.orderNp) || (p.source.equalsIgnoreCase(Constants.orderZw)))
	    			color = Constants.colorOrderRejected;
	    		
	    		if (p.source.equalsIgnoreCase(Constants.msgBt) || (p.source.equalsIgnoreCase(Constants.msgT)))
	    			color = Constants.colorMessage;
	    		
	    		TextView kolor = (TextView) itemView.findViewById(R.id.lista_dyspozytor_mobilny_w1_k1);
	    		// orderType rows display Constants.orderShort instead; Obsluz_Nacisniecie relies
	    		// on this text to pick the order branch.
	    		if (p.source.equalsIgnoreCase(Constants.orderType)) // zmiana nazwy
	    			kolor.setText(Constants.orderShort);
	    		else
	    			kolor.setText(p.source);
	    	
	    		kolor = (TextView) itemView.findViewById(R.id.lista_dyspozytor_mobilny_w1_k2);
	    		kolor.setText(p.text);
	    	
	    		kolor = (TextView) itemView.findViewById(R.id.lista_dyspozytor_mobilny_w1_k2);
	    		kolor.setText(p.text);
	    		kolor = (TextView) itemView.findViewById(R.id.lista_dyspozytor_mobilny_w1_k3);
	    		String date = p.czas;
	    		// The stop time is appended only when present: czas "A" with stop_czas "B" shows
	    		// "A > B", and an empty stop_czas shows just "A".
	    		if (p.stop_czas.length() > 0)
	    			date = date + " > " + p.stop_czas;
	    		kolor.setText(date);
	    	
	    		kolor = (TextView) itemView.findViewById(R.id.lista_dyspozytor_mobilny_w2_k2);
	    		kolor.setText(p.note);
	    	
	    		if (color != 0){
	    			kolor = (TextView) itemView.findViewById(R.id.lista_dyspozytor_mobilny_kolor);
	    			kolor.setBackgroundColor(color);
	    			}

				// Odd positions get a translucent background; since the header takes position 0,
				// the first real item (position 1) is shaded.
				if (position%2 == 1)
					itemView.setBackgroundColor(0x30ffffff);
	    	}

			// The DateSplitter id is stored as the view id, which is how the click handler learns
			// which item was tapped.
			itemView.setId(p.id);
			itemView.setClickable(true);
			
			itemView.setOnClickListener(new View.OnClickListener() {
				 public void onClick(View v) {
					Obsluz_Nacisniecie(v);
				 }
			});
			
			return itemView;
    	}

    	@Override
	    public boolean isEnabled(int position){
	    	if (mIsHeader && position > 0)
	    		return true;
	    	else
	    		return false;	    		
    	}
    }


    @Override
    public void onDestroy() {
       	Log.e("CDialogDyspozytorMob", "onDestroy start");
    	super.onDestroy();
  	    active = false;
  	    
      	if (odebranoReceiver != null)
      		unregisterReceiver(odebranoReceiver);
     	
       	anulujReceiver();
       	
       	TerminalSettings.setEventCountDouble(TerminalSettings.defaultEventCount);
 	}
    
    @Override
	public void onPause(){
		super.onPause();
		if (currentAlert != null)
			currentAlert.dismiss();
		if (messageDialog2 != null)
			messageDialog2.dismiss();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		TerminalSettings.setDelaySeconds(TerminalSettings.defaultDelaySeconds);
		TerminalSettings.setMinTime(TerminalSettings.defaultMinTime);
	}

		/**
		 * On "yes", termType and appType rows open the order for dispatch; every other type
		 * (orderShort, orderNp, orderZw) opens the order through openOrderWithStatus.
		 */
		public void showConfirmDialog(String title,String text, final String type, final int id) {
			Resources res = getResources();
				AlertDialog.Builder builder = new AlertDialog.Builder(CDialogDyspozytorMobilny.this);
				builder.setIcon(android.R.drawable.ic_menu_help);
				builder.setTitle(title);
				builder.setMessage(text);
				builder.setPositiveButton(res.getText(R.string.tak),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (type.equals(Constants.termType) || type.equals(Constants.appType))
						openOrderForDispatch(id);
					else
						openOrderWithStatus(id,type);
						}
					});
				builder.setNeutralButton(res.getText(R.string.nie),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
						}
					});
				currentAlert = builder.create();
				currentAlert.show();
				}
		
			/**
			 * On "yes", only the two message status actions open openMessageInfo; any other action
			 * closes the dialog without doing anything.
			 */
			public void showMessageConfirm(String title, String text, final String action, final String type, final int id, final int state) {
				Resources res = getResources();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(CDialogDyspozytorMobilny.this);
				builder.setIcon(android.R.drawable.ic_menu_help);
				builder.setTitle(title);
				if (text.contains("<br>"))
					builder.setMessage(Html.fromHtml(text));
				else
					builder.setMessage(text);
				
				builder.setPositiveButton(res.getText(R.string.tak),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (action.equals(Constants.dispatcherChangeMessageStatus) ||
						action.equals(Constants.dispatcherChangeAppStatus))
							openMessageInfo(type,id,state);
					}
				});
				builder.setNeutralButton(res.getText(R.string.nie),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
						}
					});
				currentAlert = builder.create();
				currentAlert.show();
				}
			
			/**
			 * Works like showMessageConfirm but accepts only the SMS status action and uses a
			 * negative instead of a neutral "no" button.
			 */
			public void showSmsConfirm(String title, String text, final String action, final String type, final int id, final int state) {
				Resources res = getResources();
				
				AlertDialog.Builder builder = new AlertDialog.Builder(CDialogDyspozytorMobilny.this);
				builder.setIcon(android.R.drawable.ic_menu_help);
				builder.setTitle(title);
				if (text.contains("<br>"))
					builder.setMessage(Html.fromHtml(text));
				else
					builder.setMessage(text);
				
				builder.setPositiveButton(res.getText(R.string.tak),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
					if (action.equals(Constants.dispatcherChangeSmsStatus))
							openMessageInfo(type,id,state);
					}
				});
				builder.setNegativeButton(res.getText(R.string.nie),new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
						}
					});
				currentAlert = builder.create();
				currentAlert.show();
				}

			/**
			 * Parameters are the server address then the order id, e.g. id 42 gives
			 * [serverAddress, "42"]; the result code orderRequestCode is not handled by
			 * onActivityResult.
			 */
			public void openOrderForDispatch(int orderId) {
			ArrayList<String> params = new ArrayList<>();
			params.add(TerminalSettings.serverAddress);
			params.add(Integer.toString(orderId));

			Intent intent1 = new Intent(this, CDialogDyspozytorMobilnyZlecenie.class);
			intent1.putExtra(Constants.function, Constants.timedExecute);
			intent1.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
			intent1.putStringArrayListExtra(Constants.sendParams, params);

			startActivityForResult(intent1, TerminalSettings.orderRequestCode);
		}
	
		/**
		 * orderNp selects the rejected fetch and orderZw the returned fetch; any other type,
		 * including orderShort, falls to the withdrawn fetch with its matching header text.
		 */
		public void openOrderWithStatus(int orderId, String type) {
			String function = "";
			String header =  "Dyspozytor - ";
			
			if (type.equals(Constants.orderNp)) {
				function = Constants.orderFetchRejected;
				header = header + "zlecenie odrzucone";
			} else if (type.equals(Constants.orderZw)) {
				function = Constants.orderFetchReturned;
				header = header + "zlecenie zwrócone";
			} else {
				function = Constants.orderFetchWithdraw;
				header = header + "zlecenie wycofane";
			}

			ArrayList<String> params = new ArrayList<>();
			params.add(TerminalSettings.serverAddress);
			params.add(Integer.toString(orderId));
			
			Intent intent1 = new Intent(this, CDialogDyspozytorMobilnyZlecenie.class);
			intent1.putExtra(Constants.title, header);
			intent1.putExtra(Constants.function, function);
			intent1.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
			intent1.putStringArrayListExtra(Constants.sendParams, params);
		
			startActivityForResult(intent1, TerminalSettings.orderRequestCode);
		}
		
		/**
		 * The taxi number goes in as param2 with no param3, so the parameters are server name,
		 * server address and the number.
		 */
		public void sendTaxiStatus(String val) {
			openInfoActivity(Constants.taxiBreak, TerminalSettings.serverName, TerminalSettings.serverAddress, val, null);
		}
		
		public void showTaxiDialog(){
			Resources res = getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(CDialogDyspozytorMobilny.this);
	
			builder.setTitle(labelTaxiBreak);
			builder.setMessage("Podaj numer taxi.");
			final EditText input = new EditText(this);
			input.setInputType(InputType.TYPE_CLASS_NUMBER);
			// Only digits are accepted, at most five of them.
			input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(5)});					
			input.setGravity(Gravity.CENTER);
			input.setSingleLine(true);
			builder.setView(input);
			builder.setPositiveButton(res.getText(R.string.wyslij), new DialogInterface.OnClickListener() {
			    public void onClick(DialogInterface dialog, int id) {
			    	// A parsed value above zero is sent, e.g. "123" sends "123"; a result of zero
			    	// or less shows an alert instead.
			    	int val = TerminalUtils.parseLeadingInt(input.getText().toString());
			    	if (val > 0) 
			    		sendTaxiStatus(Integer.toString(val));
			    	else
			    		showAlert("Taxi przerwa","Nie został podany numer taxi, któremu miał zostać zmieniony status.", "OK", android.R.drawable.ic_dialog_alert);
			    	
			    	dialog.dismiss();
			        }
			    });
			builder.setNeutralButton(res.getText(R.string.anuluj), new DialogInterface.OnClickListener() {
			       public void onClick(DialogInterface dialog, int id) {
			           dialog.cancel();
			    	}
			    });
			
			currentAlert = builder.create();
			currentAlert.show();
	    }		
		
		/**
		 * Parameters are the message id then the state, e.g. id 57 with state 1 gives ["57", "1"].
		 * The function is always dispatcherChangeMessageStatus, even for SMS and app messages. The
		 * type and id extras use the keys that onActivityResult reads from the returned intent,
		 * and requestCodeMessageStatus is the one code it acts on.
		 */
		public void openMessageInfo(String type, int messageId, int messageState) {
			ArrayList<String> params = new ArrayList<>();
			params.add(Integer.toString(messageId));
			params.add(Integer.toString(messageState));

			Intent intent1 = new Intent(this, CDialogDyspozytorMobilnyInformacja.class);
			intent1.putExtra(Constants.messageType, type);
			intent1.putExtra(Constants.messageOrderId, messageId);
			intent1.putExtra(Constants.function, Constants.dispatcherChangeMessageStatus);
			intent1.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
			intent1.putStringArrayListExtra(Constants.sendParams, params);

			startActivityForResult(intent1, Constants.requestCodeMessageStatus);
		}
		
}
