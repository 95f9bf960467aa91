/*
 * Runs a full-screen dialog that waits for an order record, shows its contact text, and lets the
 * user send the order to the terminal, send it to all (optionally limited to typed region
 * numbers), ask for other taxis, or release a taxi. onCreate shows the spinner, reads the key and
 * id from the launching intent, registers one receiver, and either applies a record the
 * DownloadManager already holds or starts an OrderSendTask. Each button goes through
 * sendBroadcastRequest, which starts a task tagged with an action string. The receiver routes each
 * returned action to a handler that looks the record up by function name and time signature.
 * Handlers then either finish with RESULT_OK or RESULT_CANCELED, or fade the content back in.
 */
package pl.pridatro.terminal;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.data.Constants;
import app.data.DownloadManager;
import app.data.OrderRecord;

public class CDialogDyspozytorMobilnyF12 extends CustomWindow {
	private TextView textView;
	private Button terminalButton;
	private Button otherTaxiButton;
	private ScrollView scrollView;
	private LinearLayout arrowContainer;
	/**
	 * Set by confirmTaxiRelease before a release request is sent and read in onReleaseTaxiResult:
	 * true finishes with RESULT_OK, false goes through onBackPressed, which returns
	 * RESULT_CANCELED.
	 */
	private boolean closeOnRelease;
	private DownloadManager orderRepository = new DownloadManager();
	/**
	 * Null means no receiver is registered; registerReceivers checks this, and onDestroy resets it
	 * after unregistering.
	 */
	BroadcastReceiver receiver = null;
	/**
	 * Key and time signature of the order this screen waits for, filled by readIntentExtras; each
	 * keeps its initial value when its extra is absent.
	 */
	long orderId = 0;
	ArrayList<String> extraList = new ArrayList<String>();
	String orderKey = "";
	/**
	 * Kept so onPause can dismiss a region dialog that is still showing.
	 */
	private AlertDialog dialog = null;

	private void crossfadeViews(boolean show) {

		// Set the content view to 0% opacity but visible, so that it is visible
		// (but fully transparent) during the animation.
		final View contentView = findViewById(R.id.content);
		final View progressView = findViewById(R.id.loading_spinner);
		// Without animation the views are simply swapped, which suits the first apply in onCreate.
		if (!show) {
			contentView.setVisibility(View.VISIBLE);
			progressView.setVisibility(View.GONE);
		} else {
			Log.e("crossfade", "animacja");
			contentView.setAlpha(0f);
			contentView.setVisibility(View.VISIBLE);
			int animationDuration = getResources().getInteger(
					android.R.integer.config_shortAnimTime);
			// Animate the content view to 100% opacity, and clear any animation
			// listener set on the view.
			contentView.animate().alpha(1f).setDuration(animationDuration)
					.setListener(null);

			// Animate the loading view to 0% opacity. After the animation ends,
			// set its visibility to GONE as an optimization step (it won't
			// participate in layout passes, etc.)
			progressView.animate().alpha(0f).setDuration(animationDuration)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							progressView.setVisibility(View.GONE);							
						}
					});
		}
	}	
	
	/**
	 * Does not reset the spinner's alpha. It is used only in onCreate, before any crossfade has
	 * changed that alpha.
	 */
	private void showLoading(){
		findViewById(R.id.content).setVisibility(View.GONE);
		findViewById(R.id.loading_spinner).setVisibility(View.VISIBLE);		
	}
	
	private void finishWithCancel(){
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, returnIntent);
		finish();		
	}
	
	private void finishWithOk(){
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_OK, returnIntent);
		finish();		
	}

	private void fetchOrder() {

		// Any status other than statusNew for this key and id returns without starting a task, so
		// a request is not sent twice.
		if (orderRepository.checkResult(orderKey, orderId) != DownloadManager.statusNew)
			return;
		OrderSendTask orderDownloadTask = new OrderSendTask();
		// The action passed here is the one the receiver maps to applyOrderState(true).
		orderDownloadTask.configure(this,
				"BROADCAST_FUNKCJA_DYSPOZYTOR_F12", orderKey, orderId,
				extraList);
		orderDownloadTask.execute();
	}
	
	private void readIntentExtras(){
		String key = getIntent().getStringExtra(Constants.function);
		if(key != null) orderKey = key;
		orderId = getIntent().getLongExtra(Constants.timeSignature,0);
		extraList = getIntent().getStringArrayListExtra(Constants.sendParams);
	}
	
	private void showLoadingSpinner(){

		findViewById(R.id.content).setVisibility(View.GONE);
		View progressView = findViewById(R.id.loading_spinner);
		progressView.setVisibility(View.VISIBLE);
		// Needed after an earlier crossfadeViews(true) faded the spinner to 0, or it would be
		// visible but transparent.
		progressView.setAlpha(1f);		
	}
	
	public void registerReceivers() {
		// Guard against registering a second receiver for the same actions.
		if (receiver != null)
			return;

		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.e(">>>> CDM", "BroadcastReceiver: START");
				if (intent.getAction().equals(
						"BROADCAST_FUNKCJA_DYSPOZYTOR_F12")) {
					applyOrderState(true);
				} else if (intent
						.getAction()
						.equals("BROADCAST_FUNKCJA_DYSPOZYTOR_F12_ZWOLNIJ_TAXI")) {
					onReleaseTaxiResult(intent);
				} else if (intent
						.getAction()
						.equals("BROADCAST_FUNKCJA_DYSPOZYTOR_F12_WYSLIJ_NA_TERMINAL")) {
					// The terminal and exchange actions share one handler, which tells them apart
					// by the function key it looks the record up under.
					onOrderSent(intent);
				} else if (intent
						.getAction()
						.equals("BROADCAST_FUNKCJA_DYSPOZYTOR_F12_WYSLIJ_NA_GIELDE")) {
					onOrderSent(intent);
				} else if (intent
						.getAction()
						.equals("BROADCAST_FUNKCJA_DYSPOZYTOR_F12_TYPUJ_INNE")) {
					onOtherTaxisResult(intent);
				}

			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_F12");
		intentFilter
				.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_F12_ZWOLNIJ_TAXI");
		intentFilter
				.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_F12_WYSLIJ_NA_TERMINAL");
		intentFilter
				.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_F12_WYSLIJ_NA_GIELDE");
		intentFilter
				.addAction("BROADCAST_FUNKCJA_DYSPOZYTOR_F12_TYPUJ_INNE");

		// The receiver stays registered until onDestroy, so replies can still arrive while another
		// activity is in front.
		registerReceiver(receiver, intentFilter);
	}	
	
	/**
	 * Looks up the release reply under suggestReleaseTaxi with the id carried by the broadcast. A
	 * missing record or a zero id leaves the spinner up. A result code of 0 closes the screen; any
	 * other code opens an info activity with the display text and code. Success with a non-zero
	 * code and a reply that failed both fade the content back in.
	 */
	public void onReleaseTaxiResult(Intent intent) {
		
		long orderIdShortParam = intent.getLongExtra(Constants.timeSignature,0);
		OrderRecord orderRecord = orderRepository.getResult(Constants.suggestReleaseTaxi, orderIdShortParam);
		if((orderRecord != null) && (orderIdShortParam != 0)){
			if (orderRecord.isSuccess()) {

				if (orderRecord.getResultCode() == 0) {
					if (closeOnRelease) {
						Intent returnIntent = new Intent();
						setResult(Activity.RESULT_OK, returnIntent);
						finish();
						return;
					}
					onBackPressed();
					return;
				} else {
					String display = orderRecord.getDisplayText();
					Intent i = new Intent(TerminalSettings.appContext,
							CDialogInformacjaSpinner.class);

					if (display != null)
						i.putExtra("display", display);
					i.putExtra(Constants.resultCode, orderRecord.getResultCode());

					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				}
				
			}
			crossfadeViews(true);
		}

	}

	/**
	 * Called from the dialog right after setNote, so the XML is built after the note has been
	 * updated.
	 */
	public void sendToExchange() {
		sendBroadcastRequest(
				"BROADCAST_FUNKCJA_DYSPOZYTOR_F12_WYSLIJ_NA_GIELDE",
				Constants.suggestToAll,
				TerminalSettings.settingsReader.toXmlDocument());
	}

	public void showSendToAllDialog() {
		Resources r = getResources();
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

		// set title
		alertDialogBuilder.setTitle("Zlecenie do wszystkich");

		// set dialog message
		alertDialogBuilder
				.setMessage(
						"Podaj numery rejonów, do których zlecenie zostanie wysłane, lub nic nie wpisuj, i wciśnij Wyślij.");

		// input field for the region numbers
		final EditText input = new EditText(this);
		// Phone input type keeps the keyboard to digits and separators for the region numbers.
		input.setInputType(InputType.TYPE_CLASS_PHONE);
		input.setSingleLine(true);
		alertDialogBuilder.setView(input);
		// set positive button: Send

		alertDialogBuilder.setPositiveButton(r.getText(R.string.wyslij),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Spaces in the typed text are normalized before it is stored as the note.
						String str = TerminalUtils.normalizeSpaces(input.getText()
								.toString());
						TerminalSettings.settingsReader.setNote(str);
						sendToExchange();
						dialog.cancel();
					}
				});

		// set neutral button: Cancel
		alertDialogBuilder.setNeutralButton(r.getText(R.string.anuluj),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// create alert dialog
		dialog = alertDialogBuilder.create();

		// show it
		dialog.show();
	}

	/**
	 * Clears the note before the XML is built, where sendToExchange sets it.
	 */
	public void sendToTerminal() {
		TerminalSettings.settingsReader.clearNote();
		sendBroadcastRequest(
				"BROADCAST_FUNKCJA_DYSPOZYTOR_F12_WYSLIJ_NA_TERMINAL",
				Constants.suggestToTerminal,
				TerminalSettings.settingsReader.toXmlDocument());
	}

	public void sendOtherTaxis() {
		sendBroadcastRequest(
				"BROADCAST_FUNKCJA_DYSPOZYTOR_F12_TYPUJ_INNE",
				Constants.suggestTaxi, TerminalSettings.settingsReader
						.toXmlDocument());
	}	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result for taxiRequestCode closes this screen; any other request code or
		// result is ignored.
		if ((requestCode == TerminalSettings.taxiRequestCode)
				&& (resultCode == Activity.RESULT_OK)) {
			finishWithOk();
		}
	}

	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		setResult(Activity.RESULT_CANCELED, returnIntent);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.dyspozytor_f12);

		textView = (TextView) findViewById(R.id.f12_textView);

		terminalButton = (Button) findViewById(R.id.f12_na_terminal);
		otherTaxiButton = (Button) findViewById(R.id.f12_typuj_inne_taxi);
		Button cancelButton = (Button) findViewById(R.id.f12_anuluj);
		Button allButton = (Button) findViewById(R.id.f12_do_wszystkich);

		// Text size is read from TerminalSettings.currentTimeout and changed by tapping or
		// long-pressing the text, set up below.
		textView.setTextSize(TerminalSettings.currentTimeout);
		textView.setTextColor(0xffffffff);
		TerminalUtils.tintButton(cancelButton, 0xff009a00);
		TerminalUtils.tintButtonWithText(allButton, 0xffd0d0d0, 0xff000000);
		TerminalUtils.tintButtonWithText(terminalButton, 0xffd0d0d0, 0xff000000);
		TerminalUtils.tintButtonWithText(otherTaxiButton, 0xffd0d0d0, 0xff000000);
		findViewById(R.id.dyspozytor_mobilny_f12_layout_all)
				.setBackgroundColor(0xff004000);

		// Order matters here. The buttons must be assigned first because applyOrderState may call
		// refreshText, and the extras must be read before the receiver can match replies. When no
		// ready record exists, applyOrderState returns false and a download is started instead.
		showLoading();
		readIntentExtras();
		registerReceivers();
		if (!applyOrderState(false))
			fetchOrder();
		

		scrollView = (ScrollView) findViewById(R.id.Arrow_scrollView);
		arrowContainer = ((LinearLayout) findViewById(R.id.Arrow_linearLayout));

		// onGlobalLayout fires on every layout pass, so the arrows are recomputed each time. The
		// flag makes sure the scroll listener is added only once.
		scrollView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					boolean scrollListenerAdded = false;

					@Override
					public void onGlobalLayout() {
						ViewTreeObserver vto = scrollView
								.getViewTreeObserver();
						
						updateArrows();
						if (!scrollListenerAdded) {
							vto.addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
								@Override
								public void onScrollChanged() {
									updateArrows();
								}
							});
							scrollListenerAdded = true;
						}

					}
				});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Closes at once when there is nothing to release. Otherwise a release request is
				// sent, and its reply finishes with RESULT_OK because close is true.
				if (confirmTaxiRelease(true))
					finishWithCancel();
			}
		});

		terminalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendToTerminal();
			}
		});

		allButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showSendToAllDialog();
			}
		});

		otherTaxiButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				sendOtherTaxis();
			}
		});

		textView.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				textView.setTextSize(TerminalSettings.increaseTimeout());
			}
		});

		textView.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				textView.setTextSize(TerminalSettings.decreaseTimeout());
				// Returning true consumes the long press, so the tap handler does not also enlarge
				// the text.
				return true;
			}
		});

	}

	@Override
	public void onDestroy() {
		if (receiver != null) {
			unregisterReceiver(receiver);
			receiver = null;
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is always consumed. When a taxi must be released first, the release reply
		// calls onBackPressed later, because closeOnRelease is false here.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (confirmTaxiRelease(false))
				onBackPressed();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {

		super.onPause();
		// Dismissed on pause because the dialog belongs to this activity's window.
		if (dialog != null)
			dialog.dismiss();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Rereads the contact text and button state each time the screen returns, for example
		// after an info activity closes.
		refreshText();
	}

	/**
	 * Returns true only when settingsReader.amount is 0, meaning the caller may close now.
	 * Otherwise it sends the amount as a release request and returns false, leaving the reply
	 * handler to close the screen.
	 */
	public boolean confirmTaxiRelease(boolean close) {
		closeOnRelease = close;
		if (TerminalSettings.settingsReader.amount == 0)
			return true;
			sendWithIntValue(
				"BROADCAST_FUNKCJA_DYSPOZYTOR_F12_ZWOLNIJ_TAXI",
				Constants.suggestReleaseTaxi, TerminalSettings.settingsReader.amount);

		return false;
	}

	/**
	 * Serves both send actions. It tries the suggestToTerminal record first and falls back to
	 * suggestToAll. For example, a to-all reply with id 12345 finds no terminal record, so the
	 * second lookup finds it. The local orderId hides the field of the same name.
	 */
	public void onOrderSent(Intent intent) {
		OrderRecord orderRecord;
		long orderId = intent.getLongExtra(Constants.timeSignature,0);
		orderRecord = orderRepository.getResult(Constants.suggestToTerminal,orderId);
		if((orderRecord == null) || (orderId ==0)){
			orderRecord = orderRepository.getResult(Constants.suggestToAll,orderId);
		}
		if((orderRecord != null) && (orderId != 0)){
			if (orderRecord.isSuccess()) {

				if (orderRecord.getResultCode() == 0) {
					finishWithOk();
					return;
				}
				String display = orderRecord.getDisplayText();
				Intent i = new Intent(TerminalSettings.appContext,
						CDialogDyspozytorMobilnyInformacja.class);

				if (display != null)
					i.putExtra("display", display);
				// This info activity gets the result code under loginRequiredExtra, where
				// CDialogInformacjaSpinner gets it under resultCode.
				i.putExtra(Constants.loginRequiredExtra, orderRecord.getResultCode());

				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
			}
			crossfadeViews(true);			
		}		
	}

	public void refreshText() {
		String text = TerminalSettings.settingsReader.contact;
		// Text that starts with htmlPrefix has the prefix removed and the rest rendered as HTML;
		// other text is shown as it is.
		if (text.indexOf(TerminalSettings.htmlPrefix) == 0) {
			text = text.substring(TerminalSettings.htmlPrefix.length());
			textView.setText(Html.fromHtml(text));
		} else {
			textView.setText(text);
		}
		boolean enable = true;
		// Sending to the terminal and asking for other taxis are enabled only while the amount is
		// non-zero.
		if (TerminalSettings.settingsReader.amount == 0)
			enable = false;
		terminalButton.setEnabled(enable);
		otherTaxiButton.setEnabled(enable);

	}

	/**
	 * Fades the arrows by distance from each end: alpha is the distance times 5, held between 0
	 * and 255. A scrollY of 20 gives an up-arrow alpha of 100, and 60 gives 300, held at 255. With
	 * a container of 1000, a viewport of 600 and an offset of 350, the down arrow gets 50 × 5 =
	 * 250; at an offset of 400 it gets 0.
	 */
	public void updateArrows() {
		int off = scrollView.getScrollY();
		int wsp = 5;
		ImageView arrowView = (ImageView) findViewById(R.id.arrow_up_imageView);
		int a = off * wsp;
		a = (a > 255) ? 255 : a;
		a = (a < 0) ? 0 : a;
		arrowView.setAlpha(a);
		arrowView = (ImageView) findViewById(R.id.arrow_down_imageView);
		a = (arrowContainer.getHeight() - scrollView.getHeight() - off) * wsp;
		a = (a > 255) ? 255 : a;
		a = (a < 0) ? 0 : a;
		arrowView.setAlpha(a);
	}	
	
	/**
	 * Returns false only when no ready record exists, which tells onCreate to fetch one. Every
	 * other case returns true. On success with result code 0 the screen stays open showing the
	 * content. On success with another code, an info activity is started and the screen finishes.
	 * A reply that failed finishes the screen directly.
	 */
	public boolean applyOrderState(boolean animation) {

		OrderRecord orderRecord = orderRepository.getResult(orderKey, orderId);

		if(orderRecord == null)
			return false;
		if (!orderRecord.isReady())
			return false;

		// A record for another key or time signature is ignored but still counts as handled, so no
		// new fetch is started for it.
		if(!orderKey.equals(orderRecord.getFunction()))
			return true;
		
		if (orderId != orderRecord.getTimeSignature())
			return true;

		if (orderRecord.isSuccess()) {
			refreshText();		
			crossfadeViews(animation);

			if (orderRecord.getResultCode() == 0)
				return true;
			String display = orderRecord.getDisplayText();
			Intent i = new Intent(TerminalSettings.appContext,
					CDialogInformacjaSpinner.class);

			if (display != null)
				i.putExtra("display", display);
			i.putExtra(Constants.resultCode, orderRecord.getResultCode());

			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
		}

		// Reached both after a failed reply and after the info activity for a non-zero code has
		// been started.
		finish();
		return true;
	}
	
	public void sendWithIntValue(String action, String suggestRejonResult,
			int actionArg) {
		// The integer is sent as its decimal string in the params slot.
		sendBroadcastRequest(action, suggestRejonResult,
				Integer.toString(actionArg));
	}

	/**
	 * Shows the spinner and starts a task whose time signature is SystemClock.elapsedRealtime().
	 * The reply handlers read that signature back from the broadcast to find the record. The
	 * params list is, in order, the server name, the server address, then the payload.
	 */
	public void sendBroadcastRequest(String action, String functionName,
			String params) {
		showLoadingSpinner();
		List<String> sendParams = new ArrayList<String>();
		sendParams.add(TerminalSettings.serverName);
		sendParams.add(TerminalSettings.serverAddress);
		sendParams.add(params);		
		OrderSendTask suggestTask = new OrderSendTask();
		suggestTask.configure(this, action, functionName,SystemClock.elapsedRealtime(),sendParams);
		suggestTask.execute();
	}
	
	public void onOtherTaxisResult(Intent intent) {

		OrderRecord orderRecord;
		
		long orderId = intent.getLongExtra(Constants.timeSignature,0);
		orderRecord = orderRepository.getResult(Constants.suggestTaxi,orderId);
		if((orderRecord != null) && (orderId !=0)){
			if (orderRecord.isSuccess()) {

				// A non-zero code opens the info activity. Code 0 keeps the screen open and
				// rereads the text and amount through refreshText.
				if (orderRecord.getResultCode() != 0) {
					String display = orderRecord.getDisplayText();
					Intent i = new Intent(TerminalSettings.appContext,
							CDialogDyspozytorMobilnyInformacja.class);

					if (display != null)
						i.putExtra("display", display);
					i.putExtra(Constants.loginRequiredExtra, orderRecord.getResultCode());

					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(i);
				} else {
					refreshText();
				}
				
			}
			// Fades the content back in after any reply that was found, including one that failed,
			// replacing the spinner shown by sendBroadcastRequest.
			crossfadeViews(true); 
			
		}

	}	

}
