/*
 * Collects a departure and an arrival city typed by the user and applies them to the flight passed
 * in the intent, according to a mode extra. Mode 0 inserts the flight locally and closes, mode 1
 * updates it locally and then sends the cities to the server, and mode 2 only sends them. Any
 * other mode, including the -1 default, does nothing on confirm. The network path matches
 * FlightAirPortsDialogActivity: request type 13, a listener that turns the status into a Message,
 * and a handler that hides the progress layout and then closes or shows a toast.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.bean.Flight;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetJourneyManager;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

/**
 * Takes two typed entries when no airport pair is available. The departure text is stored in
 * userDepartureCity and the arrival text in userArrivalCity, the fields the flight parser fills
 * from the server's copy.
 */
public class FlightInfoDialogActivity extends BaseActivity {

	private ImageView confirmButton;
	private ImageView cancelButton;
	private EditText departureCityEdit;
	private EditText arrivalCityEdit;
	private Activity activity;
	private NetJourneyManager journeyManager;
	private RelativeLayout progressBar;
	private int mode;
	private Flight flight;
	private final int noValue = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.flight_complement_info);
		activity = this;
		journeyManager = new NetJourneyManager(this);
		loadIntentExtras();
		initViews();
		setupListeners();
	}

	private void loadIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			flight = intent.getParcelableExtra("flight");
			// Missing mode becomes -1, which no confirm branch handles.
			mode = intent.getIntExtra("mode", this.noValue);
		}
	}

	private void initViews() {
		confirmButton = (ImageView) findViewById(R.id.btn_flight_info_confirm);
		cancelButton = (ImageView) findViewById(R.id.btn_flight_info_cancel);
		departureCityEdit = (EditText) findViewById(R.id.etDepartureCity);
		arrivalCityEdit = (EditText) findViewById(R.id.etArrivalCity);
		progressBar = (RelativeLayout) findViewById(R.id.rlProgressBar);
	}

	public void setupListeners() {
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				// Trimmed so that input made only of spaces counts as empty.
				String departureCity = VdsAgent.trackEditTextSilent(departureCityEdit).toString()
						.trim();
				String arrivalCity = VdsAgent.trackEditTextSilent(arrivalCityEdit).toString().trim();
				// Both cities are required; otherwise a toast is shown and the dialog stays open.
				if (!departureCity.isEmpty() && !arrivalCity.isEmpty()) {
					flight.userDepartureCity = departureCity;
					flight.userArrivalCity = arrivalCity;
					if (mode == 0) {
						// 新增
						flight.isNew = true;
						// complementType 2 here against 1 in the airports dialog; unlike that
						// dialog, needChooseAirports is left unchanged.
						flight.complementType = 2;
						CurrentTripCenter.getInstance(getApplicationContext()).insertFlight(flight);
						finish();
					} else if (mode == 1) {
						// 修改
						CurrentTripCenter.getInstance(getApplicationContext())
								.updateFlight(flight);
						sendRequest();
					} else if (mode == 2) {
						// Mode 2 only sends; success returns RESULT_OK to the caller.
						sendRequest();
					}
				} else {
					Utility.showToast(activity, R.string.toast_no_input_all);
				}
			}
		});

		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			@Instrumented
			public void onClick(View v) {
				VdsAgent.onClick(this, v);
				finish();
			}
		});
	}

	public void sendRequest() {
		progressBar.setVisibility(View.VISIBLE);
		int requestType = 13;
		// Sends the flight id with the two city strings just saved on the flight.
		journeyManager.getFlightInfo(flight.id, flight.userDepartureCity,
				flight.userArrivalCity, requestType, eventListener);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	private HttpTask.EventListener eventListener = new HttpTask.EventListener() {
		@Override
		public void onStart(int requestType) {
		}

		@Override
		public void onReturnValues(String value, int requestType,
				int statusCode) {
			Message message = new Message();
			message.arg1 = requestType;
			// Status 0 means no connection and sets arg1 to -1; for request 13, status 200 gives
			// arg2 1, anything else gives 0 plus the parsed server prompt.
			if (statusCode == 0) {
				// 网络连接错误
				message.arg1 = noValue;
			} else if (requestType == 13) {
				if (statusCode == 200) {
					message.arg2 = 1;
				} else {
					message.arg2 = 0;
					message.obj = Utility.parsePrompt(value);
				}
			}
			handler.sendMessage(message);
		}

		@Override
		public void onReturnBytes(byte[] value, int requestType, int statusCode) {

		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// On a network error the dialog stays open, so confirm can be pressed again.
			if (msg.arg1 == noValue) {
				hideProgress();
				Utility.showToast(activity, R.string.toast_error_network);
			} else if (msg.arg1 == 13) {
				hideProgress();
				if (msg.arg2 == 1) {
					// Only mode 2 reports RESULT_OK; mode 1 closes with no result set.
					if (mode == 2) {
						setResult(Activity.RESULT_OK);
					}
					activity.finish();
				} else {
					String errorValue = (String) msg.obj;
					Utility.showToastText(getApplicationContext(), errorValue);
				}
			}
		}
	};

	private void hideProgress() {
		progressBar.setVisibility(View.GONE);
	}
}
