/*
 * Lets the user add a flight (number plus date) to a trip, edit an existing one, or delete it. On
 * confirm the flight is saved through CurrentTripCenter. When a trip is being edited (isEditTrip),
 * the flight is also sent to the server through NetJourneyManager. Server replies reach
 * eventListener, which packs them into Messages for resultHandler; that handler hides the progress
 * dialog, re-enables buttons, rolls back or finalises the local row, and finishes on success. If
 * there is no trip yet, confirm first opens TripSettingDialogActivity, and onActivityResult
 * inserts the flight once the trip exists.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Flight;
import com.oblarel.bean.Trip;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetJourneyManager;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.ProgressDialog;

import java.util.Calendar;

public class TripAddFlightActivity extends BaseActivity {

	private static final int DIALOG_DATEPICKER_ID = 1;
	private static final int REQUEST_CREATE_TRIP = 2;
	/**
	 * Value of the mode extra that makes confirm update an existing flight instead of inserting
	 * one; the default mode of 1 takes the insert path.
	 */
	private static final int TRIP_SETTING_MODE_EDIT = 3;
	/**
	 * These ids go to NetJourneyManager, come back as the id in eventListener, and are reused as
	 * Message.arg1. None of them may be -1, because that value marks a network failure.
	 */
	private static final int REQUEST_DELETE_FLIGHT = 20;
	private static final int REQUEST_DELETE_LOCAL_FLIGHT = 21;
	private static final int REQUEST_UPLOAD_FLIGHT = 22;
	private static final int REQUEST_UPDATE_FLIGHT = 23;

	private ImageView deleteView;
	private TextView titleView;
	private Button dateButton;
	private EditText flightNoField;
	private ImageButton backButton;
	private ImageButton okButton;
	private ImageView clearButton;
	private CurrentTripCenter tripCenter;
	private Activity activity;
	private NetIdDBManager netIdDbManager;
	private ProgressDialog progressDialog;
	private AlertDialog deleteDialog;
	/**
	 * Trip the flight is attached to: the secondary trip while editing a trip, otherwise the
	 * current trip. When it is null, confirm must create a trip first.
	 */
	private Trip currentTrip;
	//create trip extras
	private Trip trip;
	/**
	 * The flight being edited, or a new empty Flight created in initViews. Confirm fills in and
	 * saves this same object, so its local id and netId carry over into the network callbacks.
	 */
	private Flight flight;
	private int mode;
	private boolean isEditTrip;
	/**
	 * These mirror the calendar's date for the date picker; month is zero-based, as in
	 * Calendar.MONTH.
	 */
	private int year;
	private int month;
	private int dayOfMonth;
	private Calendar calendar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		isEditTrip = false;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_add_flight_activity);
		tripCenter = CurrentTripCenter.getInstance(getApplicationContext());
		activity = this;
		netIdDbManager = new NetIdDBManager(this);
		progressDialog = new ProgressDialog(this);
		Intent intent = getIntent();
		if (intent != null) {
			trip = intent.getParcelableExtra("trip");
			flight = intent.getParcelableExtra("flight");
			mode = intent.getIntExtra("mode", 1);
			isEditTrip = intent.getBooleanExtra("isEditTrip", false);
		}

		// Choosing the trip here decides which trip id confirm writes into the flight.
		if (isEditTrip){
			currentTrip = tripCenter.getSecondaryTrip();
		} else {
			currentTrip = tripCenter.getCurrentTrip();
		}


		// initViews must run first because setListeners attaches to the views it looks up.
		initViews();

		setListeners();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	private void initViews(){
		dateButton = (Button) findViewById(R.id.btnFlightDate);
		backButton = (ImageButton) findViewById(R.id.btnBack);
		okButton = (ImageButton) findViewById(R.id.btnOK);
		okButton.setVisibility(View.VISIBLE);
		titleView = (TextView) findViewById(R.id.tvTitle);
		titleView.setText(R.string.trip_add_flight);
		deleteView = (ImageView) findViewById(R.id.ivDel);
		flightNoField = (EditText) findViewById(R.id.etFlightNo);
		clearButton = (ImageView) findViewById(R.id.btnClose);
		// The calendar starts at the current time. The date picker only changes year, month and
		// day, so a new flight keeps the current time of day.
		calendar = Calendar.getInstance();
		// An existing flight fills in its number and date and shows the delete icon. Otherwise a
		// blank flight is created and the keyboard is forced open for typing the number.
		if (flight != null){
			titleView.setText(R.string.trip_edit_flight);
			flightNoField.setText(flight.flightNo);
			calendar.setTimeInMillis(flight.flightTime);
			deleteView.setVisibility(View.VISIBLE);
		}else {
			flight = new Flight();
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}

		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		dayOfMonth = calendar.get(Calendar.DAY_OF_MONTH);
		updateDateText();
	}

	private void setListeners(){
		flightNoField.addTextChangedListener(flightNoWatcher);
		// Hides the keyboard and drops focus on any editor action. Returning false still lets the
		// default action run.
		flightNoField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				Utility.hideInput(activity);
				flightNoField.clearFocus();
				return false;
			}

		});
		// Typed letters are upper-cased as they are entered, so flight numbers are stored in
		// capitals.
		flightNoField.setFilters(new InputFilter[]{new InputFilter.AllCaps()});
		dateButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DATEPICKER_ID);
			}

		});
		// When the field is already empty this only removes focus; otherwise it clears the text
		// and keeps focus so the user can retype.
		clearButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				CharSequence flightNo = flightNoField.getText();
				if (TextUtils.isEmpty(flightNo)){
					flightNoField.clearFocus();
				} else {
					flightNoField.setText("");
					flightNoField.requestFocus();
				}

			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.finish();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Validation: an empty number or one longer than 10 characters only shows a toast.
				// For example, "CA12345678" (10 characters) passes and an 11-character entry is
				// rejected.
				String flightNo = flightNoField.getText().toString();
				if (flightNo.isEmpty()) {
					Utility.showToast(getApplicationContext(),  R.string.toast_trip_flight);
				} else if (flightNo.length() > 10) {
					Utility.showToast(getApplicationContext(),  R.string.toast_trip_flight_illegality);
				} else {
					flight.flightNo = flightNo;
					flight.flightTime = calendar.getTimeInMillis();
					flight.needUpload = true;
					flight.status = 0;
					// Disabled to block a second submit while saving. The failure branches below,
					// resultHandler and onActivityResult turn it back on.
					okButton.setEnabled(false);
					if (currentTrip != null){
						flight.tripId = currentTrip.id;
						flight.isDeleted = false;
						long flightId =0;
						if (mode != TRIP_SETTING_MODE_EDIT){
							flightId = tripCenter.insertFlight(flight);
							if (flightId > 0) {
								// When editing a trip, the flight is inserted locally first and
								// then uploaded. The local id is kept so resultHandler can delete
								// that row if the upload fails.
								if (isEditTrip){
									flight.id = (int) flightId;
									if (!progressDialog.isShowing()) {
										progressDialog.show();
									}
									NetJourneyManager manager = new NetJourneyManager(activity);
									manager.addFlight(currentTrip.netId, flight, REQUEST_UPLOAD_FLIGHT, eventListener);
								} else {
									finish();
								}
							} else {
								okButton.setEnabled(true);
							}
						} else {
							// Edit mode: for an edited trip, the server update goes first and the
							// local update happens only after a successful reply. Otherwise only
							// the local row is updated.
							if (isEditTrip){
								if (!progressDialog.isShowing()) {
									progressDialog.show();
								}
								NetJourneyManager manager = new NetJourneyManager(activity);
								manager.updateFlight(flight.netId, flight, REQUEST_UPDATE_FLIGHT, eventListener);
							} else {
								if (tripCenter.updateFlight(flight)) {
									finish();
								} else {
									okButton.setEnabled(true);
								}
							}	
						}
					} else {
						// No trip exists yet, so the trip setup screen is opened; onActivityResult
						// inserts the flight when it returns.
						Intent intent = new Intent(activity, TripSettingDialogActivity.class);
						intent.putExtra("current_trip", trip);
						activity.startActivityForResult(intent, REQUEST_CREATE_TRIP);
					}
				}
			}
		});
		deleteView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The confirmation dialog is built once on first use and reused on later clicks.
				if (deleteDialog == null){
					deleteDialog = new AlertDialog.Builder(activity, R.style.OblaRelAlerDialogStyle).create();
					deleteDialog.setMessage(getString(R.string.tv_confirm_del_flight));
					deleteDialog.setTitle(getString(R.string.tv_prompt));
					deleteDialog.setIcon(0);
					deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() { 
						@Override 
						public void onClick(DialogInterface dialog, int which) { 
							deleteDialog.dismiss();
						} 
					}); 

					deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() { 
						@Override 
						public void onClick(DialogInterface dialog, int which) { 
							// Confirm disables the delete icon. The net id lookup and any local
							// delete run on a worker thread, and their result returns to the UI
							// through resultHandler or eventListener.
							deleteView.setEnabled(false);
							if (!progressDialog.isShowing()) {
								progressDialog.show();
								new Thread(new Runnable(){

									@Override
									public void run() {
										long netId = flight.netId;
										// A netId of 0 means the object carries no server id, so
										// it is looked up by the flight's local id.
										if (netId ==0) {
											netId = netIdDbManager.getNetId(flight.id, 3);
										}
										Logger.e("get net id = " + netId);
										// no net id: the flight only exists locally
										if (netId == -1) {	
											Message message = new Message();
											message.arg1 = REQUEST_DELETE_LOCAL_FLIGHT;
											if (tripCenter.deleteFlight(flight)){
												message.arg2=1;
											}else {
												message.arg2=0;
											}
											resultHandler.sendMessage(message);
										}else {
											// The flight exists on the server, so a remote delete
											// is requested. The local row is removed in
											// eventListener only after a 200 reply.
											NetJourneyManager manager = new NetJourneyManager(activity);
											manager.removeFlight(netId, REQUEST_DELETE_FLIGHT, eventListener);
										}
									}

								}).start();
							}	
						} 
					});
				}
				if (!deleteDialog.isShowing()) {
					Utility.showDialogWithOblaRelStyle(deleteDialog);
					Logger.e("show dialog");
				}
			}

		});
	}

	/**
	 * Called through showDialog. The Activity caches the returned dialog, which is why
	 * onPrepareDialog resets its date each time it is shown.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_DATEPICKER_ID:
			final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
				@Override
				public void onDateSet(DatePicker dp, int nyear, int nmonth, int nday) {
					// Only the date fields change; the calendar's time of day is left as it was.
					year = nyear;
					month = nmonth;
					dayOfMonth = nday;
					calendar.set(Calendar.YEAR, year);
					calendar.set(Calendar.MONTH, month);
					calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					updateDateText();
				}
			};
			dialog = new DatePickerDialog(this, R.style.CustomerDialog, dateSetListener, year, month, dayOfMonth);
			break;
		default:
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DATEPICKER_ID:
			DatePickerDialog datePicker = (DatePickerDialog) dialog;
			datePicker.updateDate(year, month, dayOfMonth);
			break;
		default:
			break;
		}
	}

	/**
	 * Button text is the date in the app's year_months_day pattern followed by the weekday name
	 * from DateUtils.
	 */
	private void updateDateText() {
		String datetext = Utility.formatDate(calendar.getTimeInMillis(), getString(R.string.year_months_day));
		String week = DateUtils.formatDateTime(activity, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_WEEKDAY);
		dateButton.setText(datetext + " " + week);
	}

	/**
	 * The clear icon is visible only while the field has text. flightNoWatcher calls this on every
	 * text change.
	 */
	private void updateClearButton(){
		CharSequence flightNo = flightNoField.getText();
		boolean visible =  !TextUtils.isEmpty(flightNo);
		clearButton.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	private TextWatcher flightNoWatcher = new TextWatcher(){

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			updateClearButton();
		}

		@Override
		public void afterTextChanged(Editable s) {}

	};

	/**
	 * Runs on the main thread. arg1 is -1 for a network failure (arg2 then holds the request id),
	 * otherwise the request id with arg2 set to 1 for success or 0 for failure.
	 */
	private Handler resultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == -1){	
				hideProgress();
				okButton.setEnabled(true);
				deleteView.setEnabled(true);
				// A failed upload leaves behind the row inserted on confirm, so that row is
				// deleted here.
				if (msg.arg2 == REQUEST_UPLOAD_FLIGHT) {
					tripCenter.deleteFlight(flight);
				}
				Utility.showToast((Context) activity, R.string.toast_error_network);
			}else if (msg.arg1 == REQUEST_DELETE_FLIGHT || msg.arg1 == REQUEST_DELETE_LOCAL_FLIGHT) {
				hideProgress();
				if (msg.arg2 == 1) {
					Utility.showToast(getApplicationContext(), R.string.toast_del_succeed);
					finish();
				} else {
					okButton.setEnabled(true);
					Utility.showToast(getApplicationContext(), R.string.toast_del_failed);
					deleteView.setEnabled(true);
				}	
			} else if (msg.arg1 == REQUEST_UPLOAD_FLIGHT){
				hideProgress();
				if (msg.arg2 == 1){
					// This local variable shadows the field; the server copy only supplies the
					// netId, which is written into the activity's own flight before it is saved.
					Flight flight = (Flight) msg.obj;
					if (flight != null) {
						TripAddFlightActivity.this.flight.needUpload = false;
						TripAddFlightActivity.this.flight.netId = flight.netId;
						if (tripCenter.updateFlight(TripAddFlightActivity.this.flight)) {
							finish();
						}
					}
				} else {
					okButton.setEnabled(true);
					// The server rejected the upload, so the locally inserted row is removed and
					// the server's prompt text is shown.
					tripCenter.deleteFlight(flight);
					String message = (String) msg.obj;
					Utility.showToastText(getApplicationContext(), message);
				}	
			} else if (msg.arg1 == REQUEST_UPDATE_FLIGHT){
				hideProgress();
				if (msg.arg2 == 1) {
					// The server accepted the edit; marking needUpload false before the local
					// update records that the stored row matches the server.
					TripAddFlightActivity.this.flight.needUpload = false;
					if (tripCenter.updateFlight(flight)) {
						finish();
					}
				} else {
					okButton.setEnabled(true);
					String message = (String) msg.obj;
					Utility.showToastText(getApplicationContext(), message);
				}
			}
		}
	};

	/**
	 * HTTP results are turned into Messages so that all UI work happens in resultHandler. arg1 is
	 * the request id, or -1 for a network failure; arg2 is 1 on success and 0 on failure, or the
	 * request id on a network failure.
	 */
	private HttpTask.EventListener eventListener = new HttpTask.EventListener() {

		// A statuscode of 0 is treated as a network failure. For example, a failed
		// REQUEST_UPLOAD_FLIGHT gives arg1=-1 and arg2=22, so resultHandler deletes the local row.
		// An unknown id leaves arg1 at 0, which the handler ignores.
		@Override
		public void onReturnValues(String result, int id, int statuscode) {
			Message message = new Message();
			if (statuscode == 0){
				message.arg1 = -1;
				message.arg2 = id;
			} else if (id == REQUEST_DELETE_FLIGHT){
				message.arg1 = id;
				if (statuscode == 200){
					// The local row is deleted only after the server confirms with 200. The sync
					// flag is set for deletes only when editing a trip, but for uploads and
					// updates always.
					tripCenter.deleteFlight(flight);
					message.arg2=1;
					if (isEditTrip){
						Utility.setNeedSync(activity, true);
					}
				} else {
					message.arg2 = 0;
				}
			} else if (id == REQUEST_UPLOAD_FLIGHT){
				message.arg1 = id;
				if (statuscode == 200){
					message.obj = BeanFactory.parseFlight(result);
					message.arg2 = 1;
					Utility.setNeedSync(activity, true);
				} else {
					message.arg2 = 0;
					message.obj = Utility.parsePrompt(result);
				}
			} else if (id == REQUEST_UPDATE_FLIGHT){
				message.arg1 = id;
				if (statuscode == 200){
					message.arg2 = 1;
					Utility.setNeedSync(activity, true);
				} else {
					message.arg2 = 0;
					message.obj = Utility.parsePrompt(result);
				}
			}
			resultHandler.sendMessage(message);
		}

		@Override
		public void onStart(int id) {
		}

		@Override
		public void onReturnBytes(byte[] bytes, int id, int statuscode) {
		}
	};

	/**
	 * The OK button is re-enabled first so that cancelling trip creation leaves it usable.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		okButton.setEnabled(true);
		if (resultCode == RESULT_CANCELED) {
			return;//用户放弃创建行程
		}
		switch (requestCode) {
		case REQUEST_CREATE_TRIP:
			// trip_state true means a trip was created and is now the current trip, so the flight
			// takes its id and is inserted; the screen finishes only if the insert returns a
			// positive id.
			boolean isNeedAddTrip = data.getBooleanExtra("trip_state", false);
			if (isNeedAddTrip){
				flight.tripId = tripCenter.getCurrentTrip().id;
				if (tripCenter.insertFlight(flight) >0) {
					finish();
				}
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * Safe to call when the dialog is not showing; every result branch in resultHandler calls it.
	 */
	private void hideProgress(){
		if (progressDialog != null && progressDialog.isShowing()){
			progressDialog.dismiss();
		}
	}

}
