/*
 * Shows a dialog of airport pairs built from a flight's stopover list and records the chosen pair
 * on the flight. The flight and a mode integer arrive as intent extras. Mode 0 only stores the
 * choice locally, 1 stores it and sends it, and 2 only sends it. Sending goes through
 * NetJourneyManager with request type 13; the reply reaches eventListener, is packed into a
 * Message and handled by handler, which hides the progress layout and then either closes the
 * dialog or shows a toast.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.oblarel.R;
import com.oblarel.bean.Flight;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.net.BeanFactory;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetJourneyManager;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.util.List;

/**
 * Lists every pair of candidate airports parsed from flight.stopoverAirports. Choosing a pair sets the
 * flight's departure and arrival choices.
 */
public class FlightAirPortsDialogActivity extends BaseActivity {

	private ListView airPortsList;
	private String[] pairIndexes;
	private List<Flight> flights;
	private Activity activity;
	private NetJourneyManager journeyManager;
	private RelativeLayout progressBar;
	private int mode;
	/**
	 * Serves as the mode when the extra is missing and as the network-error marker in
	 * Message.arg1.
	 */
	private final int noValue = -1;
	private Flight flight;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.flight_airports_dailog_activity);
		activity = this;
		journeyManager = new NetJourneyManager(this);
		// This must run before initViews, which reads flight.stopoverAirports. The flight extra is
		// therefore required.
		loadIntentExtras();
		initViews();
		setupListeners();
	}

	private void loadIntentExtras() {
		Intent intent = getIntent();
		if (intent != null) {
			flight = intent.getParcelableExtra("flight");
			// With no mode extra, mode becomes -1, which matches no branch in the click listener:
			// a tap then changes the flight object but neither stores nor sends it.
			mode = intent.getIntExtra("mode", this.noValue);
		}
	}

	private void initViews() {
		airPortsList = (ListView) findViewById(R.id.lvFlightAirPorts);
		progressBar = (RelativeLayout) findViewById(R.id.rlProgressBar);
		// Only each stopover's arrivalCityName, arrivalIata and id are used below.
		flights = BeanFactory.parseFlightListFromArray(flight.stopoverAirports);
		int listSize = flights.size();
		StringBuffer airPorts = new StringBuffer();
		StringBuffer index = new StringBuffer();
		// Builds each pair i<j, writing labels and index strings in the same order so list
		// position k maps to pairIndexes[k]; with stops A, B, C the labels are "A - B", "A - C",
		// "B - C" and the indexes "0-1", "0-2", "1-2".
		for (int i = 0; i < listSize; i++) {
			for (int j = i + 1; j < listSize; j++) {
				airPorts.append(flights.get(i).arrivalCityName + " - " + flights.get(j).arrivalCityName);
				airPorts.append(";");
				index.append(i + "-" + j);
				index.append(";");
			}
		}
		// Splitting an empty string gives one empty element, which would show as a blank row;
		// fewer than two stopovers therefore yields an empty list.
		String[] list = airPorts.length() == 0 ? new String[0] : airPorts.toString().split(";");
		pairIndexes = index.length() == 0 ? new String[0] : index.toString().split(";");
		ArrayAdapter<String> flightAirPortsAdapter = new ArrayAdapter<String>(
				this, R.layout.flight_airports_list_item, list);
		airPortsList.setAdapter(flightAirPortsAdapter);
	}

	public void setupListeners() {
		airPortsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			@Instrumented
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VdsAgent.onItemClick(this, parent, view, position, id);
				// Turns the stored index string back into stopover positions, e.g. "0-2" gives
				// start 0 and end 2.
				String index[] = pairIndexes[position].split("-");
				int start = Integer.parseInt(index[0]);
				int end = Integer.parseInt(index[1]);
				// Both codes come from the chosen stopovers' arrivalIata; the ids go into the
				// choice fields that sendRequest sends.
				flight.departureIata = flights.get(start).arrivalIata;
				flight.arrivalIata = flights.get(end).arrivalIata;
				flight.departureChoice = flights.get(start).id;
				flight.arrivalChoice = flights.get(end).id;
				if (mode == 0) {
					// 新增
					flight.isNew = true;
					flight.complementType = 1;
					flight.needChooseAirports = false;
					CurrentTripCenter.getInstance(activity).insertFlight(flight);
					activity.finish();
				} else if (mode == 1) {
					// The local update happens before the request, so it stays even if the request
					// fails; the dialog stays open until the reply.
					flight.needChooseAirports = false;
					CurrentTripCenter.getInstance(activity).updateFlight(flight);
					sendRequest();
				} else if (mode == 2) {
					// Mode 2 leaves local data alone and relies on the server call; success
					// returns RESULT_OK to the caller.
					sendRequest();
				}
			}
		});
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}

	public void sendRequest() {
		// Hidden again only by handler, on a network error or a type-13 reply.
		progressBar.setVisibility(View.VISIBLE);
		// The type travels back with the reply so handler can tell this request's answer apart.
		int requestType = 13;
		journeyManager.getFlightAirports(flight.id, flight.departureChoice, flight.arrivalChoice, requestType, eventListener);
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
			// Status 0 means no connection and replaces arg1 with -1; otherwise, for request 13,
			// arg2 is 1 on 200 and 0 on any other status, with the parsed server prompt in obj.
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

	/**
	 * Built with the activity, so handleMessage runs on the main looper and may change views even
	 * if the reply arrives on another thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.arg1 == noValue) {
				hideProgress();
				Utility.showToast(activity, R.string.toast_error_network);
			} else if (msg.arg1 == 13) {
				hideProgress();
				if (msg.arg2 == 1) {
					// Only mode 2 sets RESULT_OK; mode 1 closes with no result set.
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
