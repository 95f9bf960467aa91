/*
 * Shows a message with up to four answer buttons and acts on the answer according to the dialog
 * type given in the starting intent. onCreate finds and styles the views, fixes the orientation
 * only if the screen was off, then calls loadIntentExtras to fill the text, set button visibility
 * and maybe start an alert sound, and finally attaches the listeners. Each button click is
 * debounced by allowClick, stops the alert, and either finishes at once (sometimes with a result)
 * or starts a follow-up activity for a result. onActivityResult closes this dialog when a
 * follow-up returns RESULT_OK. onResume and onDestroy report the dialog's state to
 * TerminalSettings, and onDestroy may hand control back to navigation.
 */
package pl.pridatro.terminal;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.ViewTreeObserver.OnScrollChangedListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import app.data.Constants;

public class CDialogInformacjaTakNie extends CustomWindow 
	{
	private Button yesButton=null;
	private Button noButton=null;
	private Button cancelButton=null;
	private Button busyButton=null;
	private TextView messageText=null;
	private ScrollView scrollView=null;
	private LinearLayout arrowLinearLayout;
	/**
	 * Read from the Constants.functionAlt extra; it selects the branch taken by every button
	 * handler, by onDestroy and by onResume.
	 */
	private String dialogType="";
	private int orderId=0;
	private int secondId=0;
	private String stringParamT="";
	private int intParamU=0;
	private String stringParamV="";
	private String stringParamW="";
	private int intParamX=0;
	private int pmId=0;
	private String message="";
	/**
	 * Set in onCreate for a "wiadomosc" dialog whose message has no '?'; the yes button then sends
	 * replyOk instead of replyYes.
	 */
	private boolean okOnly=false;
	/**
	 * Stays -1 unless the intent carries Constants.intentMapOn; onDestroy tries to bring
	 * navigation back only when it is not -1.
	 */
	int terminalId=-1;
	/**
	 * Both values are in SystemClock.elapsedRealtime milliseconds; a click within 400 ms of the
	 * last accepted one is ignored.
	 */
	private long lastClickTime = 0;
	private long clickDelay=400;
	/**
	 * Non-empty only when the message held an alarm marker; the spinner is then told to
	 * auto-close, and a success result opens the map for this driver.
	 */
	private String driverName="";
	/**
	 * onGlobalLayout can fire many times, so this flag makes sure the scroll listener is
	 * registered once.
	 */
	boolean scrollListenerAdded=false;
	/**
	 * Starts as Constants.NO_SOUND, so stopSound() gets that value if no alert was ever played.
	 */
	long sessionId=Constants.NO_SOUND;
	/**
	 * Taken from the phoneNumber and smsText extras and passed unchanged to the SMS follow-up
	 * activity.
	 */
	String ticketId="";
	String ticketNumber="";

	/**
	 * Sends orderId and the reply code r as strings to CDialogHistoria as an exchange reply; a
	 * RESULT_OK under requestExchangeHistory makes onActivityResult close this dialog.
	 */
	private void launchHistory(int r)
		{
		ArrayList<String> list=new ArrayList<String>();
		list.add(Integer.toString(orderId));
		list.add(Integer.toString(r));
		Intent i = new Intent(getApplicationContext(), CDialogHistoria.class);
		i.putExtra(Constants.function, Constants.replyExchange);
		i.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		i.putStringArrayListExtra(Constants.sendParams, list);
		startActivityForResult(i, TerminalSettings.requestExchangeHistory);
		}

	/**
	 * Same two-item list as the history launchers; Constants.autoCloseAnswer "O" is added only for
	 * alarm messages, and onActivityResult opens the map when this request returns RESULT_OK.
	 */
	private void launchSpinner(int r)
		{
		ArrayList<String> list=new ArrayList<String>();
		list.add(Integer.toString(orderId));
		list.add(Integer.toString(r));
		Intent i = new Intent(getApplicationContext(), CDialogInformacjaSpinner.class);
		i.putExtra(Constants.function, Constants.replyMessage);
		i.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		i.putStringArrayListExtra(Constants.sendParams, list);
		if(driverName.length()>0)i.putExtra(Constants.autoCloseAnswer, "O");
		startActivityForResult(i, TerminalSettings.requestMessageSpinner);
		}

	/**
	 * Order variant of launchHistory, used by the yes, no, long-press and busy actions of order
	 * dialogs; its result code is requestOrderHistory.
	 */
	private void launchHistoryResult(int r)
		{
		ArrayList<String> list=new ArrayList<String>();
		list.add(Integer.toString(orderId));
		list.add(Integer.toString(r));       
		Intent i = new Intent(getApplicationContext(), CDialogHistoria.class);
		i.putExtra(Constants.function, Constants.replyOrder);
		i.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
		i.putStringArrayListExtra(Constants.sendParams, list);
		startActivityForResult(i, TerminalSettings.requestOrderHistory);
		}

	/**
	 * Rejected clicks leave lastClickTime alone, so the window is not extended. Example: accepted
	 * at 1000, a click at 1300 is dropped (300 < 400), and a click at 1450 is accepted and becomes
	 * the new base.
	 */
	private boolean allowClick()
		{
		long tm=SystemClock.elapsedRealtime();
		if(tm-lastClickTime<clickDelay) return false;
		lastClickTime=SystemClock.elapsedRealtime();
		return true;
		}
	
	/**
	 * Must run after the views are found in onCreate, because it writes to messageText,
	 * cancelButton and busyButton.
	 */
	private void loadIntentExtras()
		{
	    Intent intent = getIntent();
	    message=getIntent().getStringExtra(Constants.displayP);
	    driverName="";
	    // The 7 added to p skips "[ALARM:". For example, "[ALARM:12]" gives driverName "12". The
	    // search for "]" starts at the marker, so a "]" before the marker is ignored. When the
	    // marker matches, the whole message is replaced.
	    int p=message.indexOf("[ALARM:");
	    if(p>=0)
	    	{
	    	int pp=message.indexOf("]", p);
	    	// pp is -1 when no "]" follows the marker; the message then stays as received and
	    	// driverName stays empty.
	    	if(pp>p)
	    		{
	    		driverName=message.substring(p+7,pp);
	    		message="\nALARM\n\nKierowca "+driverName+" włączył alarm.\n\nNaciśnij [OK] aby przejść do mapy z zaznaczoną pozycją kierowcy.";
	    		}
	    	}
	    // The prefix counts only at index 0; it is removed and the rest is rendered as HTML, while
	    // any other text is shown as plain text.
	    if(message.indexOf(TerminalSettings.htmlPrefix)==0)
			{
			message=message.substring(TerminalSettings.htmlPrefix.length());
			messageText.setText(Html.fromHtml(message));
			}
	    else
			{
		    messageText.setText(message);
			}
		dialogType=getIntent().getStringExtra(Constants.functionAlt);
		orderId=getIntent().getIntExtra(Constants.messageOrderIdO, 0);
		secondId=getIntent().getIntExtra(Constants.smsId, 0);
		stringParamT=getIntent().getStringExtra(Constants.rbgAccount);
		intParamU=getIntent().getIntExtra(Constants.rbgAmount, 0);
		stringParamV=getIntent().getStringExtra(Constants.rbgDescription);
		intParamX=getIntent().getIntExtra(Constants.rbgPaymentForm,0);
		stringParamW=getIntent().getStringExtra(Constants.rbgPassenger);
		pmId=getIntent().getIntExtra(Constants.amount, 0);
		// Without this extra the cancel button keeps the INVISIBLE state set in onCreate, so it
		// still takes up layout space.
		String thirdButton=getIntent().getStringExtra(Constants.thirdButton);
		if(thirdButton!=null)
			{
			cancelButton.setVisibility(Button.VISIBLE);
			cancelButton.setText(thirdButton);
			}
		
		// For order dialogs with busyButtonMode set, the busy button replaces the cancel button,
		// which becomes GONE even if a third-button label was given.
		if(dialogType.equals(Constants.order) && TerminalSettings.busyButtonMode!=0)
			{
			busyButton.setVisibility(Button.VISIBLE);
			busyButton.setText("Zajęty");
			cancelButton.setVisibility(Button.GONE);
			}

		// A sound is started only for a positive alarm type; its returned id is kept so every
		// handler and onDestroy can stop it.
		int alarmType=getIntent().getIntExtra(Constants.startAlarm,0);
		if(alarmType>0) sessionId=TerminalUtils.playAlert(alarmType);
		terminalId=getIntent().getIntExtra(Constants.intentMapOn, -1);

		ticketId=intent.getStringExtra(Constants.phoneNumber);
		ticketNumber=intent.getStringExtra(Constants.smsText);
		}

	/**
	 * Both arrows fade by distance times 5, clamped to 0..255. Example: scrollY 20 gives the up
	 * arrow alpha 100. With arrowLinearLayout 1000 high, scrollView 600 high and scrollY 350, 50
	 * is left, so the down arrow gets alpha 250; at the very end it gets 0.
	 */
	public void updateArrowVisibility()
		{
		int ypos=scrollView.getScrollY();
		ImageView iv=(ImageView)findViewById(R.id.arrow_up_imageView);
		int strength=ypos*5;
		if(strength>255)strength=255;
		if(strength<0)strength=0;
		iv.setAlpha(strength);
		iv=(ImageView)findViewById(R.id.arrow_down_imageView);
		strength=(arrowLinearLayout.getHeight()-scrollView.getHeight()-ypos)*5;
		if(strength>255)strength=255;
		if(strength<0)strength=0;
		iv.setAlpha(strength);
		}

	/**
	 * Only RESULT_OK closes the dialog, so if a follow-up returns anything else the user can
	 * answer again with the re-enabled buttons. Only the requestPmSpinner case passes RESULT_OK on
	 * to this dialog's caller.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
		{
		if (requestCode == TerminalSettings.requestMessageSpinner && resultCode == RESULT_OK)
			{
			// For an alarm message, a confirmed answer opens the map for the alarming driver in a
			// new task before this dialog closes.
			if(driverName.length()>0)
				{
				Intent i=new Intent(TerminalSettings.appContext, CDialogMapa.class);
				i.putExtra(Constants.functionAlt, Constants.mapTaxi);
				i.putExtra(Constants.numberE, driverName);
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(i);
				}
			finish();
			}
		if (requestCode == TerminalSettings.requestOrderHistory && resultCode == RESULT_OK)
			{
			finish();
			}
		if (requestCode == TerminalSettings.requestExchangeHistory && resultCode == RESULT_OK)
			{
			finish();
			}
		if (requestCode == TerminalSettings.requestSmsSpinner && resultCode == RESULT_OK)
			{
			finish();
			}
		if (requestCode == TerminalSettings.requestRbgSpinner && resultCode == RESULT_OK)
			{
			finish();
			}
		if (requestCode == TerminalSettings.requestPmSpinner && resultCode == RESULT_OK)
			{
			setResult(RESULT_OK);
			finish();
			}
		}

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) 
		{
        super.onCreate(savedInstanceState);
        setContentView(R.layout.informacja_tak_nie);
        // Sets lastClickTime to the creation time, so taps in the first 400 ms are ignored.
        allowClick();
        yesButton=(Button)findViewById(R.id.wiadomosc_button_tak);
        noButton=(Button)findViewById(R.id.wiadomosc_button_nie);
        cancelButton=(Button)findViewById(R.id.wiadomosc_button_anuluj);
        busyButton=(Button)findViewById(R.id.wiadomosc_button_zajety);
        messageText=(TextView)findViewById(R.id.wiadomosc_textView);
        messageText.setTextColor(Color.WHITE);
        messageText.setTextSize(TerminalSettings.currentTimeout);
        TerminalUtils.tintButton(yesButton, -16737792);
        TerminalUtils.tintButton(noButton, -6684672);
        TerminalUtils.tintButton(busyButton, -7339888);
		TerminalUtils.tintButtonWithText(cancelButton, -3092272, Color.BLACK);
        // Hidden by default; loadIntentExtras shows it only when a third-button label is supplied.
        cancelButton.setVisibility(Button.INVISIBLE);
        busyButton.setVisibility(Button.GONE);
        View layout=this.findViewById(R.id.informacja_tak_nie_layout_all);
		layout.setBackgroundColor(-16760832);
		// The screen state is read before addWindowFlags runs, so the orientation is fixed only
		// when the dialog appears while the screen was off.
		PowerManager pm=(PowerManager)getSystemService(Context.POWER_SERVICE);
	    boolean screenOn=pm.isScreenOn();
    	TerminalUtils.addWindowFlags(getWindow());
	    if(!screenOn)
	        {
	        // Mode 2 forces landscape (reverse for rotations other than 0 and 1), mode 1 forces
	        // portrait (reverse for rotations other than 0 and 3), and any other mode leaves
	        // orientation alone.
	        if (TerminalSettings.orientationMode == 2)
	            {
	            if(TerminalSettings.screenRotation==0 || TerminalSettings.screenRotation==1) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	            else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
	            }
	        else if (TerminalSettings.orientationMode == 1)
	            {
	            if(TerminalSettings.screenRotation==0 || TerminalSettings.screenRotation==3) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	            else setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
	            }
	        }
	    
        loadIntentExtras();
        // A plain message with no question mark becomes a single OK button.
        if(dialogType.equals("wiadomosc") && message.indexOf('?')<0)
        	{
        	noButton.setVisibility(Button.INVISIBLE);
            yesButton.setText("OK");
            okOnly=true;
			}        

        scrollView = (ScrollView)findViewById(R.id.Arrow_scrollView);
        arrowLinearLayout=(LinearLayout) findViewById(R.id.Arrow_linearLayout);
        // Runs after every layout pass so the arrows follow changes in content size; the first
        // pass also registers the scroll listener that updates them while scrolling.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new OnGlobalLayoutListener()
            {
            @Override
            public void onGlobalLayout()
                {
                ViewTreeObserver obs=scrollView.getViewTreeObserver();
                updateArrowVisibility();
                if(!scrollListenerAdded)
	                {
	                obs.addOnScrollChangedListener(new OnScrollChangedListener()
	                    {
	                	@Override
	                	public void onScrollChanged()
	                    	{
	                        updateArrowVisibility();
	                    	}
	                    });
	                scrollListenerAdded=true;
	                }
                }
            });
        
        // All four buttons stay disabled while a choice is handled. Branches that finish return
        // early and skip re-enabling; branches that start a follow-up re-enable them so the dialog
        // still works if that activity returns without RESULT_OK.
        yesButton.setOnClickListener(new OnClickListener() 
        	{
            @Override
			public void onClick(View arg0) 
            	{
            	if(!allowClick()) return;
            	yesButton.setEnabled(false);
            	noButton.setEnabled(false);
            	cancelButton.setEnabled(false);
            	busyButton.setEnabled(false);
				TerminalUtils.stopSound(sessionId);
				if(dialogType.equals("sms"))
					{
					ArrayList<String> list=new ArrayList<String>();
					list.add(Integer.toString(orderId));
					list.add(Integer.toString(secondId));
					Intent i = new Intent(getApplicationContext(), CDialogInformacjaSpinnerSMS.class);
					i.putExtra(Constants.function, dialogType);
					i.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					i.putStringArrayListExtra(Constants.sendParams, list);
					i.putExtra(Constants.phoneNumber, ticketId);
					i.putExtra(Constants.smsText, ticketNumber);
					startActivityForResult(i, TerminalSettings.requestSmsSpinner);
					}
				else if(dialogType.equals("podglad_gielda"))
            		{
            		launchHistory(TerminalSettings.replyYes);
            		}
				else if(dialogType.equals(Constants.isWwwPayleven))
					{
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();           
                    return;
					}
				else if(dialogType.equals("rbg"))
					{
					ArrayList<String> list=new ArrayList<String>();
					list.add(Integer.toString(orderId));
					list.add(stringParamT);	//account
					list.add(Integer.toString(intParamU));	//amount
					list.add(stringParamV);	//description
					list.add(Integer.toString(intParamX));	//payType
					// stringParamW is added as a sixth item only when delayUntilMillis is at least
					// pinnedTimeoutD; otherwise the list has five items.
					if(TerminalSettings.delayUntilMillis>=TerminalSettings.pinnedTimeoutD)
						{
						list.add(stringParamW);
						}
					Intent i = new Intent(getApplicationContext(), CDialogInformacjaSpinnerRBG.class);
					i.putExtra(Constants.function, dialogType);
					i.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					i.putStringArrayListExtra(Constants.sendParams, list);
					startActivityForResult(i, TerminalSettings.requestRbgSpinner);
					}
				else if(dialogType.equals(Constants.mobilePaymentSet))
					{
					ArrayList<String> list=new ArrayList<String>();
					list.add(Integer.toString(orderId));
					list.add(Integer.toString(pmId));
					Intent i = new Intent(getApplicationContext(), CDialogInformacjaSpinnerPM.class);
					i.putExtra(Constants.function, dialogType);
					i.putExtra(Constants.timeSignature, SystemClock.elapsedRealtime());
					i.putStringArrayListExtra(Constants.sendParams, list);
					startActivityForResult(i, TerminalSettings.requestPmSpinner);
					}
				else if(dialogType.equals(Constants.order))
					{
					launchHistoryResult(TerminalSettings.replyYes);
					}
				else
					{
					// Every other type goes to the message spinner, answering OK or yes depending
					// on okOnly.
					launchSpinner(okOnly?TerminalSettings.replyOk:TerminalSettings.replyYes);
					}
            	yesButton.setEnabled(true);
            	noButton.setEnabled(true);
            	cancelButton.setEnabled(true);
            	busyButton.setEnabled(true);
				}
        	});

        // The "sms" and "rbg" types close without setting a result; two other types close with
        // RESULT_CANCELED; the rest send a "no" reply to a follow-up.
        noButton.setOnClickListener(new OnClickListener() 
        	{
            @Override
			public void onClick(View arg0) 
            	{
            	if(!allowClick()) return;
            	yesButton.setEnabled(false);
            	noButton.setEnabled(false);
            	cancelButton.setEnabled(false);
            	busyButton.setEnabled(false);
    			TerminalUtils.stopSound(sessionId);
				if(dialogType.equals("sms"))
					{
					finish();
					return;
					}
				else if(dialogType.equals("podglad_gielda"))
            		{
            		launchHistory(TerminalSettings.replyNo);
            		}
				else if(dialogType.equals(Constants.isWwwPayleven))
					{
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();           
                    return;
					}
				else if(dialogType.equals("rbg"))
					{
					finish();
					return;
					}
				else if(dialogType.equals(Constants.dispatcherChangeMessageStatus))
					{
                    Intent intent = new Intent();
                    setResult(RESULT_CANCELED, intent);
                    finish();           
                    return;
					}
				else if(dialogType.equals(Constants.order))
					{
					// With longPressReject on, a short press only shows a hint and rejects
					// nothing; the rejection is sent by the long-press listener registered below.
					if(TerminalSettings.longPressReject && dialogType.equals(Constants.order))
						{
						Toast toast=Toast.makeText(getBaseContext(), "Naciśnij i przytrzymaj dłużej,\naby odrzucić zlecenie.", Toast.LENGTH_SHORT);
						toast.show();
						}
					else launchHistoryResult(TerminalSettings.replyNo);
					}
				else
					{
					launchSpinner(TerminalSettings.replyNo);
					}
            	yesButton.setEnabled(true);
            	noButton.setEnabled(true);
            	cancelButton.setEnabled(true);
            	busyButton.setEnabled(true);
				}
        	});

        // Registered only when a short press is blocked. It does not disable the buttons, and it
        // returns true even when debounced so no short click follows.
        if(TerminalSettings.longPressReject && dialogType.equals(Constants.order))
        	{
            noButton.setOnLongClickListener(new OnLongClickListener()
            	{
                @Override
				public boolean onLongClick(View view)
            		{
                	if(!allowClick()) return true;
        			TerminalUtils.stopSound(sessionId);
            		launchHistoryResult(TerminalSettings.replyNo);
            		return true;
            		}
            	});
        	}
        // For the Constants.isWwwPayleven type the button opens an external web page and the
        // dialog stays open; for all other types it closes with RESULT_CANCELED.
        cancelButton.setOnClickListener(new OnClickListener() 
        	{
            @Override
			public void onClick(View arg0) 
            	{
            	if(!allowClick()) return;
            	yesButton.setEnabled(false);
            	noButton.setEnabled(false);
            	cancelButton.setEnabled(false);
            	busyButton.setEnabled(false);
				TerminalUtils.stopSound(sessionId);
				if(dialogType.equals(Constants.isWwwPayleven))
					{
	                Intent intent = new Intent(Intent.ACTION_VIEW,
	                		Uri.parse("https://payleven.pl/go/mqgp2n"));
	                startActivity(intent);           
					}
				else
					{
	                Intent intent = new Intent();
	                setResult(RESULT_CANCELED, intent);
	                finish();           
					}
            	yesButton.setEnabled(true);
            	noButton.setEnabled(true);
            	cancelButton.setEnabled(true);
            	busyButton.setEnabled(true);
				}
        	});
        
        // Only order dialogs send a busy reply; for any other type a press just stops the sound.
        busyButton.setOnClickListener(new OnClickListener() 
    		{
			@Override
			public void onClick(View v)
				{
            	if(!allowClick()) return;
            	yesButton.setEnabled(false);
            	noButton.setEnabled(false);
            	cancelButton.setEnabled(false);
            	busyButton.setEnabled(false);
				TerminalUtils.stopSound(sessionId);
				if(dialogType.equals(Constants.order))
            		{
						launchHistoryResult(TerminalSettings.replyBusy);
            		}
            	yesButton.setEnabled(true);
            	noButton.setEnabled(true);
            	cancelButton.setEnabled(true);
            	busyButton.setEnabled(true);
				}
    		});

        // A tap enlarges the message text, and a long press shrinks it; returning true stops the
        // long press from also counting as a tap.
        messageText.setOnClickListener(new OnClickListener()
    		{
			@Override
			public void onClick(View v)
				{
				messageText.setTextSize(TerminalSettings.increaseTimeout());
				}
    		});
        
        messageText.setOnLongClickListener(new OnLongClickListener()
    		{
			@Override
			public boolean onLongClick(View v)
				{
				messageText.setTextSize(TerminalSettings.decreaseTimeout());
				return true;
				}
    		});
		}
	
	/**
	 * Stops the sound again in case the dialog was closed without a button, for example by the
	 * system.
	 */
	@Override
	public void onDestroy() 
		{
		super.onDestroy();
		Log.e("CDialogInformacjaTakNie", "------------------------------------onDestroy start");
		TerminalUtils.stopSound(sessionId);
	    TerminalSettings.setScreenState(TerminalSettings.stateDialogClosed);
	    // Order and order-info dialogs reset the minimum time to idleState when they close.
	    if(dialogType.equals(Constants.orderInfo) || dialogType.equals(Constants.order)) TerminalSettings.setMinTime(TerminalSettings.idleState);
		if(terminalId!=-1)
			{
			// Navigation is relaunched only when the intent gave a terminalId and that navigation
			// app is running.
			if(TerminalUtils.isNavigationAppRunning(this, terminalId)) TerminalUtils.launchNavigation();
			}
		}
	
	@Override
	public void onResume()
		{
		super.onResume();
	    // "wiadomosc" maps to messageType and "zlecenie" to orderType; any other type uses
	    // idleState.
	    TerminalSettings.setScreenState(TerminalSettings.stateDialogResumed);
	    TerminalSettings.setMinTime(dialogType.equals("wiadomosc")?TerminalSettings.messageType:dialogType.equals("zlecenie")?TerminalSettings.orderType:TerminalSettings.idleState);
		}
	}
