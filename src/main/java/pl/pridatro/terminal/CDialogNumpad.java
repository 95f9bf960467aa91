/*
 * Numeric keypad dialog that collects a short text and returns it to its caller in the "funkcja"
 * and "dane" extras, or cancels. The function extra and TerminalSettings flags select the layout.
 * In the queue-arrival layout, keys 1 to 7 finish at once with fixed codes instead of typing. For
 * the "logowanie" function, OK sends the typed text to the server on a background thread behind a
 * progress dialog, and the dialog closes only if the result code is 0. The system keyboard and the
 * selection menu are suppressed, so text comes only from the buttons.
 */
package pl.pridatro.terminal;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import app.data.Constants;

public class CDialogNumpad extends CustomWindow {

  private TextView titleView;
  private EditText editText;
  /**
   * Default cap on typed length; readExtras replaces it with the "maxLength" extra, which also
   * defaults to 15.
   */
  private int maxLength = 15;
  /**
   * Request identifier that is echoed back in every result; it also selects the layout and
   * switches OK to the login path.
   */
  private String function = "";
  private ProgressDialog progressDialog = null;
  /**
   * Holds the typed text for the login thread, which reads it through the outer instance.
   */
  private String credentials = "";
  /**
   * True means the digit keys type; false (queue-arrival layout) means keys 1 to 7 return a code
   * immediately.
   */
  private boolean queueMode = true; 

  private static void disableSoftKeyboard(EditText editText) {
    // setShowSoftInputOnFocus exists only from API 21, so older devices rely on the window-level
    // hidden soft input mode set in onCreate.
    if (Build.VERSION.SDK_INT >= 21) {
        editText.setShowSoftInputOnFocus(false);
    }    
    editText.setRawInputType(InputType.TYPE_CLASS_TEXT);
    editText.setTextIsSelectable(true);
}  
  
  /**
   * Typing stops once the text reaches maxLength characters. A default text already at or past the
   * limit also stops typing.
   */
  private void appendText(String appendix) {
    StringBuilder tekst = new StringBuilder();
    tekst.append(editText.getText());
    if (tekst.length() >= maxLength) { return; }
    tekst.append(appendix);
    editText.setText(tekst);
    // setText resets the cursor, so it is moved back after the last character.
    moveCursorToEnd();
  }

  private void readFunction() {
    function = getIntent().getStringExtra("funkcja");
    if (function == null) {
      function = "";
    }
  }
  
  private void finishWithResult(String data) {
    Intent result = new Intent();
    result.putExtra("funkcja", function);
    result.putExtra("dane", data);
    setResult(Activity.RESULT_OK, result);
    finish();
  }
  
  /**
   * Re-sets the text to itself and places the cursor after the last character. This collapses any
   * selection into a caret at the end.
   */
  private void moveCursorToEnd() {
    StringBuilder tekst = new StringBuilder();
    tekst.append(editText.getText());
    editText.setText(tekst);
    editText.setSelection(tekst.length());
  }

  /**
   * Must run after titleView and editText are looked up. A missing "opis" extra leaves the title
   * empty. A default text is shown with the cursor at its end.
   */
  private void readExtras() {
    String title = getIntent().getStringExtra("opis");
    titleView.setText(title);
    String defaultText = getIntent().getStringExtra(Constants.defaultText);
    if (defaultText != null) {
      editText.setText(defaultText);   
      editText.setSelection(editText.getText().length());
    }
    maxLength = getIntent().getIntExtra("maxLength", 15);
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    readFunction();
    int layout = R.layout.numpad;
    // The queue-arrival layout is used only when the setting is on and the function is one of the
    // two queue-arrival codes; every other case uses the standard or the alternate layout.
    if ((TerminalSettings.queueArrivalNumpad) && (function.equals(Constants.dispatcherQueueArrivalFree) || function.equals(Constants.dispatcherQueueArrivalBusy))) {
      layout = R.layout.numpad_dwz;
      queueMode = false;
    }
    else {
      if (TerminalSettings.alternateNumpadLayout) {
        layout = R.layout.numpad_2w;
      }
      queueMode = true;
    }
    setContentView(layout);
    // Keeps the system keyboard hidden so that only the on-screen buttons enter text.
    getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    Button okButton = (Button) findViewById(R.id.numpad_button_ok);
    Button cancelButton = (Button) findViewById(R.id.numpad_button_cancel);
    Button backspaceButton = (Button) findViewById(R.id.numpad_button_del);
    Button spaceButton = (Button) findViewById(R.id.numpad_button_space);
    Button b0Button = (Button) findViewById(R.id.numpad_button_0);
    Button b1Button = (Button) findViewById(R.id.numpad_button_1);
    Button b2Button = (Button) findViewById(R.id.numpad_button_2);
    Button b3Button = (Button) findViewById(R.id.numpad_button_3);
    Button b4Button = (Button) findViewById(R.id.numpad_button_4);
    Button b5Button = (Button) findViewById(R.id.numpad_button_5);
    Button b6Button = (Button) findViewById(R.id.numpad_button_6);
    Button b7Button = (Button) findViewById(R.id.numpad_button_7);
    Button b8Button = (Button) findViewById(R.id.numpad_button_8);
    Button b9Button = (Button) findViewById(R.id.numpad_button_9);
    titleView = (TextView) findViewById(R.id.numpad_textView);
    editText = (EditText) findViewById(R.id.numpad_editText);
    // Buttons 0, 8, 9, space and backspace are null-checked because some layouts leave them out.
    // Buttons 1 to 7, OK and cancel are used unchecked, so every layout must provide them.
    if (backspaceButton != null) TerminalUtils.tintButtonWithText(backspaceButton, 0xffd0d0d0, Color.BLACK);
    if (spaceButton != null) TerminalUtils.tintButtonWithText(spaceButton, 0xffd0d0d0, Color.BLACK);
    if (b0Button != null) TerminalUtils.tintButtonWithText(b0Button, 0xffd0d0d0, Color.BLACK);
    TerminalUtils.tintButtonWithText(b1Button, 0xffd0d0d0, Color.BLACK);
    TerminalUtils.tintButtonWithText(b2Button, 0xffd0d0d0, Color.BLACK);
    TerminalUtils.tintButtonWithText(b3Button, 0xffd0d0d0, Color.BLACK);
    TerminalUtils.tintButtonWithText(b4Button, 0xffd0d0d0, Color.BLACK);
    TerminalUtils.tintButtonWithText(b5Button, 0xffd0d0d0, Color.BLACK);
    TerminalUtils.tintButtonWithText(b6Button, 0xffd0d0d0, Color.BLACK);
    TerminalUtils.tintButtonWithText(b7Button, 0xffd0d0d0, Color.BLACK);
    if (b8Button != null) TerminalUtils.tintButtonWithText(b8Button, 0xffd0d0d0, Color.BLACK);
    if (b9Button != null) TerminalUtils.tintButtonWithText(b9Button, 0xffd0d0d0, Color.BLACK);
    TerminalUtils.tintButton(okButton, 0xff009a00);
    TerminalUtils.tintButton(cancelButton, 0xff9a0000);
    View layoutView = findViewById(R.id.numpad_layout_all);
    layoutView.setBackgroundColor(0xff004000);
    
    if (editText != null) disableSoftKeyboard(editText);
    if (editText != null) editText.setLongClickable(false);
    // Returning false from onCreateActionMode stops the copy/paste menu from opening, and the
    // cursor is sent back to the end.
    if (editText != null) editText.setCustomSelectionActionModeCallback(new ActionMode.Callback() {
      
      @Override
      public void onDestroyActionMode(ActionMode mode) {
        
      }
      
      @Override
      public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        moveCursorToEnd();
        return false;
      }
      
      @Override
      public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        return false;
      }
      
      @Override
      public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        return false;
      }
    });

    // Runs before the queue titles are set, so those titles replace the "opis" title.
    readExtras();
    if (TerminalSettings.queueArrivalNumpad) {
      if (function.equals(Constants.dispatcherQueueArrivalFree)) {
        titleView.setText("Wolny do rejonu. Podaj nr postoju.");
      }
      else if (function.equals(Constants.dispatcherQueueArrivalBusy)) {
        titleView.setText("Zajęty do rejonu. Podaj nr postoju.");
      }
    }
    
    // obsługa klawiatury numerycznej
    if (b0Button != null) b0Button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        appendText("0");
      }
    });
    b1Button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // In queue mode key N returns "10N" without waiting for OK; for example, key 3 returns
        // "103".
        if (queueMode == false) {
          finishWithResult("101");
        }
        else {
          appendText("1");
        }
      }
    });
    b2Button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (queueMode == false) {
          finishWithResult("102");
        }
        else {
          appendText("2");
        }
      }
    });
    b3Button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (queueMode == false) {
          finishWithResult("103");
        }
        else {
          appendText("3");
        }
      }
    });
    b4Button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (queueMode == false) {
          finishWithResult("104");
        }
        else {
          appendText("4");
        }
      }
    });
    b5Button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (queueMode == false) {
          finishWithResult("105");
        }
        else {
          appendText("5");
        }
      }
    });
    b6Button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (queueMode == false) {
          finishWithResult("106");
        }
        else {
          appendText("6");
        }
      }
    });
    b7Button.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        if (queueMode == false) {
          finishWithResult("107");
        }
        else {
          appendText("7");
        }
      }
    });
    // Keys 8 and 9 always type, whatever the mode, since the queue codes stop at 7.
    if (b8Button != null) {
      b8Button.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          appendText("8");
        }
      });
    }
    if (b9Button != null) {
      b9Button.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          appendText("9");
        }
      });
    }
    if (spaceButton != null) {
    spaceButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        appendText(" ");
      }
    });
    }
    if (backspaceButton != null) {
    backspaceButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        StringBuilder tekst = new StringBuilder();
        tekst.append(editText.getText());
        // Does nothing on an empty field; otherwise it removes one trailing character and keeps
        // the cursor at the end.
        if (tekst.length() > 0) {
          tekst.deleteCharAt(tekst.length() - 1);
          editText.setText(tekst);
          editText.setSelection(tekst.length());
        }
      }
    });
    }
    okButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        StringBuilder tekst = new StringBuilder();
        tekst.append(editText.getText());
        // Trims the text and collapses runs of spaces. For example, " 12   5 " becomes "12   5",
        // then "12  5", then "12 5" as the loop repeats until no double space is left.
        String wpisano = tekst.toString().trim();
        while (wpisano.contains("  ")) { wpisano = wpisano.replace("  ", " "); }
        // The login path sets no result; it finishes only on server success.
        if (function.equals("logowanie")) {
          login(wpisano);
        }
        else {
          finishWithResult(wpisano);
        }
      }
    });
    cancelButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The cancel intent carries no extras, not even the function.
        Intent result = new Intent();
        setResult(Activity.RESULT_CANCELED, result);
        finish();
      }
    });
  }
  
  @Override
  public void onPause() {
    super.onPause();
    // Dismisses a login spinner that is still showing so that it does not outlive the paused
    // activity.
    if (progressDialog != null) progressDialog.dismiss();
  }
  
  @Override
  public void onResume() {
    super.onResume();
    TerminalSettings.setDelaySeconds(TerminalSettings.delaySeconds);
    TerminalSettings.setMinTime(TerminalSettings.minTime);
  }

  /**
   * Shows a non-cancelable spinner and then runs the server call on a new thread so the UI thread
   * does not block. On result code 0 the activity finishes without setResult, so the caller gets
   * RESULT_CANCELED with no data.
   */
  public void login(String credentials) {
    this.credentials = credentials;
    Resources resources = getResources();

    progressDialog = new ProgressDialog(this);
    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    progressDialog.setTitle(Html.fromHtml(resources
        .getString(R.string.progress_prosze_czekac)).toString());
    progressDialog.setMessage(Html.fromHtml(
        resources.getString(R.string.progress_logowanie_do_systemu)).toString());
    progressDialog.setCancelable(false);
    progressDialog.setIndeterminate(false);
    progressDialog.show();


    Runnable loginThread = new Runnable() {

      @Override
      public void run() {
        ServerConnection serverConnection = new ServerConnection();
        boolean result = serverConnection.sendCommandWithArg(function, CDialogNumpad.this.credentials).getResultCode() == 0;
        if (result == true) {
          finish();
        }
        // The spinner is dismissed on both success and failure; after a failure the keypad stays
        // open so the user can try again.
        progressDialog.dismiss();
      }
    };

    Thread login = new Thread(loginThread);
    login.start();

  }
 
}
