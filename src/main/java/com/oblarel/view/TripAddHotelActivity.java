/*
 * Lets the user add a hotel stay to a trip, or edit or delete one, by choosing a place, check-in
 * and check-out dates, a price and a currency. The place arrives as a NetPoi, either from the
 * launching intent or from a search or place-editing screen. The OK button turns that place and
 * the chosen dates into a Hotel and stores it through CurrentTripCenter. When the intent flags an
 * edited trip, changes also go to the server through NetJourneyManager, whose listener runs off
 * the main thread, records each outcome in a Message and passes it to the handler, which updates
 * the UI and closes the screen. Request codes 20 to 25 link each server call to its branch in both
 * the listener and the handler.
 */
package com.oblarel.view;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.bean.Hotel;
import com.oblarel.bean.Track;
import com.oblarel.bean.Trip;
import com.oblarel.database.NetIdDBManager;
import com.oblarel.datacenter.CurrentTripCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetJourneyManager;
import com.oblarel.net.bean.NetPoi;
import com.oblarel.utility.Logger;
import com.oblarel.utility.Utility;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.PopDialog;
import com.oblarel.view.customview.ProgressDialog;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class TripAddHotelActivity extends BaseActivity {

    /**
     * The activity itself, kept so that listeners and background threads can use it as a Context
     * or call finish on it.
     */
    private Activity activity;

    private ArrayAdapter<CharSequence> currencyAdapter;

    private Button hotelNameButton;
    private ImageButton backButton, okButton;
    private ImageView deleteView;
    private AlertDialog deleteDialog;

    /**
     * Looks up the server id stored for a local hotel id; the delete and upload paths use it when
     * a hotel's own net id is 0.
     */
    private NetIdDBManager netIdManager;

    private RelativeLayout checkinLayout, checkoutLayout;
    //checkin display
    private TextView checkinWeekView, checkinMonthView, checkinDayView;
    //checkout display
    private TextView checkoutWeekView, checkoutMonthView, checkoutDayView;
    private Spinner currencySpinner;
    private EditText priceEdit;

    private TextView titleView;

    private PopDialog choosePoiDialog;

    private CurrentTripCenter tripCenter;
    private Trip activeTrip;
    private Trip currentTrip;
    /**
     * originalHotel is the hotel passed in for editing and is null when adding. editedHotel is
     * rebuilt from the form on each OK press. existingHotel is a stored hotel that queryHotel
     * matched to editedHotel.
     */
    private Hotel originalHotel, editedHotel, existingHotel;
    /**
     * The chosen place. OK refuses to save until one is set, and a result from the search or
     * place-editing screen replaces it.
     */
    private NetPoi netPoi;

    /**
     * today starts as the current moment but becomes checkinTime when one is passed in; the date
     * pickers compare picked dates against it.
     */
    private Calendar checkinCalendar, checkoutCalendar, today;
    /**
     * The dates last shown, written by the update display methods. The pickers open on them, and
     * the warning dialogs' cancel buttons restore the calendars from them.
     */
    private int checkinYear, checkinMonth, checkinDay;
    private int checkoutYear, checkoutMonth, checkoutDay;

    /**
     * Time taken from the intent. A value above 0 seeds both dates and turns on the date warnings.
     */
    private long checkinTime;

    /**
     * Read from the "mode" extra. A value of 20 shows the delete icon and makes OK edit
     * originalHotel; any other value makes OK add a hotel.
     */
    private int mode;
    /**
     * Follows the spinner selection and is copied into editedHotel on OK.
     */
    private String currency = "CNY";
    private String weekText;

    private ProgressDialog progressDialog;
    private AlertDialog checkinWarningDialog, checkoutWarningDialog;

    /**
     * Runs on the main thread. arg1 holds the request code and arg2 holds 1 for success or 0 for
     * failure. -1 stands for a return code of 0, and 21 and 23 come from local-only deletions
     * posted by background threads rather than from the server.
     */
    private Handler handler = new Handler(){
        public void handleMessage(Message msg) {
            // Within this class only the delete confirmation disables the delete icon, so a failed
            // request enables it again.
            if(msg.arg1 == -1) {
                dismissProgress();
                deleteView.setEnabled(true);
                Utility.showToast(activity, R.string.toast_error_network);
            } else if(msg.arg1 == 20 || msg.arg1 == 21) {
                dismissProgress();
                if(msg.arg2 == 1) {
                    Utility.showToast(getApplicationContext(), R.string.toast_del_succeed);
                    finish();
                } else {
                    Utility.showToast(getApplicationContext(), R.string.toast_del_failed);
                    deleteView.setEnabled(true);
                }
            } else if(msg.arg1 == 22 || msg.arg1 == 23) {
                dismissProgress();
                if(msg.arg2 == 1) {
                    Utility.showToast(getApplicationContext(), R.string.toast_modify_succeed);
                    //get all the tracks attached to the hotel
                    for(Track track : tripCenter.getTracksByPoiId(originalHotel.poiId)) {
                        track.poi_id = existingHotel.poiId;
                        track.needUpload = true;
                        tripCenter.updateTrack(track);
                    }
                    tripCenter.updatePoi(netPoi);
                    finish();
                } else {
                    Utility.showToast(getApplicationContext(), R.string.toast_modify_failed);
                }
            } else if(msg.arg1 == 24) {
                dismissProgress();
                if(msg.arg2 == 1) {
                    Intent intent = new Intent();
                    intent.putExtra("net_poi", netPoi);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    String details = (String)msg.obj;
                    Utility.showToastText(getApplicationContext(), details);
                }
            } else if(msg.arg1 == 25) {
                dismissProgress();
                if(msg.arg2 == 1) {
                    finish();
                } else {
                    String details = (String)msg.obj;
                    Utility.showToastText(getApplicationContext(), details);
                }
            } else if(msg.arg1 == 100) {
                dismissProgress();
                Utility.showToast(getApplicationContext(), R.string.toast_modify_succeed);
                finish();
            }
        }
    };

    private NetJourneyManager journeyManager;
    /**
     * Called off the main thread, so it only changes the store and posts a new Message for each
     * callback; all UI work is left to the handler.
     */
    private HttpTask.EventListener eventListener = new HttpTask.EventListener() {
        @Override
        public void onReturnValues(String url, int requestType, int returnCode) {
            Message msg = new Message();
            // A return code of 0 counts as a network failure, whatever the request was.
            if(returnCode == 0) {
                msg.arg1 = -1;
                handler.sendMessage(msg);
                return;
            }
            switch(requestType) {
                // 20 and 22 both delete the hotel being edited. The local row is removed only
                // after a 200, so a failed server call leaves it in place. The sync flag is set
                // only for an edited trip.
                case 20:
                case 22:
                    msg.arg1 = requestType;
                    if(returnCode == 200) {
                        tripCenter.deleteHotel(originalHotel);
                        msg.arg2 = 1;
                        if(isEditTrip)
                            Utility.setNeedSync(activity, true);
                    } else
                        msg.arg2 = 0;

                    handler.sendMessage(msg);
                    break;
                case 24:
                    msg.arg1 = requestType;
                    if(returnCode == 200) {
                        // For this request the first argument carries the response body. It is
                        // parsed as JSON, and its "id" field becomes the hotel's net id; for
                        // example, {"id":57} gives hotelNetId 57 and clears needUpload.
                        String rspText = url;
                        try {
                            JSONObject rsp = new JSONObject(rspText);
                            long netId = rsp.getLong("id");
                            editedHotel.needUpload = false;
                            editedHotel.hotelNetId = netId;
                            tripCenter.updateHotelEnd(editedHotel);
                            msg.arg2 = 1;

                            Utility.setNeedSync(activity, true);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            msg.arg2 = 0;

                            // The hotel was inserted locally before the upload, so a parse failure
                            // deletes that row again and leaves msg.obj unset.
                            tripCenter.deleteHotel(editedHotel);
                        }

                    } else {
                        // A refused upload also deletes the locally inserted row, and the server's
                        // prompt is passed on for the toast.
                        tripCenter.deleteHotel(editedHotel);
                        String rspText = url;
                        String details = Utility.parsePrompt(rspText);
                        msg.arg2 = 0;
                        msg.obj = details;
                    }
                    handler.sendMessage(msg);
                    break;
                case 25:
                    msg.arg1 = requestType;
                    if(returnCode == 200) {
                        // A new hotel that matched a stored one updates that stored hotel.
                        Hotel updatedHotel = originalHotel != null ? originalHotel : existingHotel;
                        // needUpload is cleared only after the server accepts the change, so a
                        // refused update stays marked for upload.
                        updatedHotel.needUpload = false;
                        tripCenter.updateHotelEnd(updatedHotel);
                        msg.arg2 = 1;

                        Utility.setNeedSync(activity, true);
                    } else {
                        String rspText = url;
                        String details = Utility.parsePrompt(rspText);
                        msg.arg2 = 0;
                        msg.obj = details;
                    }
                    handler.sendMessage(msg);
                    break;
                default:
                    break;
            }

        }

        @Override
        public void onStart(int requestType) {
        }

        @Override
        public void onReturnBytes(byte[] returnBytes, int requestType,
                                  int returnCode) {
        }
    };

    /**
     * True when the intent says the trip is being edited. It switches the active trip to the
     * secondary one and makes saves wait for the server before the screen closes.
     */
    private boolean isEditTrip;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.trip_add_hotel_activity);

        tripCenter = CurrentTripCenter.getInstance(getApplicationContext());
        activity = this;
        mode = getMode();

        Intent intent = this.getIntent();
        netIdManager = new NetIdDBManager(this);
        progressDialog = new ProgressDialog(this);
        if(intent != null) {
            currentTrip = intent.getParcelableExtra("trip");
            originalHotel = intent.getParcelableExtra("hotel");
            netPoi = intent.getParcelableExtra("net_poi");
            checkinTime = intent.getLongExtra("checkin_time", 0);
            isEditTrip = intent.getBooleanExtra("isEditTrip", false);
        }
        // An edited trip uses the secondary trip and needs the server client. Otherwise the
        // current trip is used; it can be null, in which case OK sends the user to the
        // trip-setting screen.
        if(isEditTrip) {
            activeTrip = tripCenter.getSecondaryTrip();
            journeyManager = new NetJourneyManager(this.activity);
        } else {
            activeTrip = tripCenter.getCurrentTrip();
        }

        //init the calendar
        today = Calendar.getInstance();
        // Both dates start at midnight, with check-in today and check-out tomorrow.
        // GregorianCalendar is lenient, so a day past the end of the month rolls over; for
        // example, 31 January plus one gives 1 February.
        checkinCalendar = new GregorianCalendar(today.get(Calendar.YEAR),today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH));
        checkoutCalendar = new GregorianCalendar(today.get(Calendar.YEAR),today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH)+1);

        // Views must exist before listeners are attached, and initViews also fills them from the
        // hotel or place that was passed in.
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

    private int getMode() {
        Intent intent = this.getIntent();
        // Falls back to 0, the add mode, when the extra is missing.
        return intent.getIntExtra("mode", 0);
    }

    private void initViews() {

        hotelNameButton = (Button)findViewById(R.id.btnHotelName);
        backButton = (ImageButton)findViewById(R.id.btnBack);
        okButton = (ImageButton) findViewById(R.id.btnOK);
        okButton.setVisibility(View.VISIBLE);
        titleView = (TextView) findViewById(R.id.tvTitle);
        titleView.setText(R.string.trip_add_hotel);

        deleteView = (ImageView)findViewById(R.id.ivDel);

        checkinLayout = (RelativeLayout)findViewById(R.id.rlCheckinDate);
        checkoutLayout = (RelativeLayout)findViewById(R.id.rlCheckoutDate);

        checkinWeekView = (TextView)findViewById(R.id.tv_checkin_week);
        checkinMonthView = (TextView)findViewById(R.id.tv_checkin_month);
        checkinDayView = (TextView)findViewById(R.id.tv_checkin_day);

        checkoutWeekView = (TextView)findViewById(R.id.tvCheckoutWeek);
        checkoutMonthView = (TextView)findViewById(R.id.tvCheckoutMonth);
        checkoutDayView = (TextView)findViewById(R.id.tvCheckoutDay);

        currencySpinner = (Spinner)findViewById(R.id.spHotelCurrency);

        // Spinner items come from the currency array, and getPosition later looks up a currency
        // code among them.
        currencyAdapter = ArrayAdapter.createFromResource( this, R.array.currency, android.R.layout.simple_spinner_item);
        currencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currencySpinner.setAdapter(currencyAdapter);

        priceEdit = (EditText)findViewById(R.id.etHotelPrice);
        // Limits the length of the price text; see watcher.
        priceEdit.addTextChangedListener(new watcher());

        // Editing: the form is filled from the stored hotel. A fee of 0 or less leaves the price
        // field empty, and a fee such as 128.5 is shown as "128.50".
        if(originalHotel != null) { //edit original hotel
            hotelNameButton.setText(originalHotel.name);
            if(originalHotel.fee > 0) {
                DecimalFormat df = new DecimalFormat("0.00");
                String f = df.format(originalHotel.fee);
                priceEdit.setText(f);
            }

            // The stored times replace the default dates of today and tomorrow.
            checkinCalendar.setTimeInMillis(originalHotel.checkInDate);
            checkoutCalendar.setTimeInMillis(originalHotel.checkOutDate);

            int index = currencyAdapter.getPosition(originalHotel.currency);
            currencySpinner.setSelection(index);

            // When the caller passed no place, it is loaded from the store by the hotel's poiId.
            if(netPoi == null)
                netPoi = tripCenter.getPoi(originalHotel.poiId);
            titleView.setText(R.string.trip_edit_hotel);
        } else if(netPoi != null) {
            hotelNameButton.setText(netPoi.name);
            priceEdit.setText("");

            if(checkinTime > 0) {
                // today moves as well, so the date warnings compare picked dates against
                // checkinTime rather than the real current time.
                today.setTimeInMillis(checkinTime);
                checkinCalendar = new GregorianCalendar(today.get(Calendar.YEAR),today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH));
                checkoutCalendar = new GregorianCalendar(today.get(Calendar.YEAR),today.get(Calendar.MONTH),today.get(Calendar.DAY_OF_MONTH)+1);
            }

            SharedPreferences pref = getSharedPreferences("application", MODE_PRIVATE);
            currency = pref.getString("currency", "CNY");
            int index = currencyAdapter.getPosition(currency);
            currencySpinner.setSelection(index);

        }

        if(mode == 20) {
            deleteView.setVisibility(View.VISIBLE);
        }

        // Fills both date views and caches the values the pickers open on.
        updateCheckinDisplay();
        updateCheckoutDisplay();

    }

    private void setListeners() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                activity.finish();
            }
        });

        deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // The confirmation dialog is built on the first tap and reused after that.
                if(deleteDialog == null) {
                    deleteDialog = new AlertDialog.Builder(activity, R.style.OblaRelAlerDialogStyle).create();
                    deleteDialog.setMessage(getString(R.string.tv_confirm_del_hotel));
                    deleteDialog.setTitle(getString(R.string.tv_prompt));
                    deleteDialog.setIcon(0);
                    deleteDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            deleteDialog.dismiss();
                        }
                    });

                    deleteDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                        @Override
                        @Instrumented
                        public void onClick(DialogInterface dialog, int which) {
                            VdsAgent.onClick(this, dialog, which);
                            // Stays disabled until the handler reports a failure; on success the
                            // screen closes.
                            deleteView.setEnabled(false);
                            // The progress dialog also acts as a guard: while it shows, another
                            // confirm starts no second delete.
                            if(!progressDialog.isShowing()) {
                                progressDialog.show();
                                new Thread(new Runnable(){

                                    @Override
                                    public void run() {
                                        // The lookup reads the database, so it runs on its own
                                        // thread. A net id of 0 is replaced by the id stored for
                                        // the local id under type 4. A result of -1 means the
                                        // hotel never reached the server, so only the local row is
                                        // deleted and the handler receives 21.
                                        long netId = originalHotel.hotelNetId;
                                        if(netId == 0) {//find net id based on local db id
                                            netId = netIdManager.getNetId(originalHotel.id, 4);
                                        }
                                        Logger.e("get net id = " + netId);
                                        if(netId == -1) {
                                            Message msg = new Message();
                                            msg.arg1 = 21;
                                            if(tripCenter.deleteHotel(originalHotel))
                                                msg.arg2 = 1;
                                            else
                                                msg.arg2 = 0;
                                            handler.sendMessage(msg);
                                        } else {
                                            // A new client is made here because journeyManager
                                            // exists only for edited trips.
                                            journeyManager = new NetJourneyManager(activity);
                                            journeyManager.removeHotel(netId, 20, eventListener);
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
        okButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                if(netPoi == null) {
                    Utility.showToast(activity, R.string.toast_trip_hotel);
                    return;
                }

                // Disabled while saving, then enabled again at the end of this method and in
                // onActivityResult.
                okButton.setEnabled(false);
                editedHotel = new Hotel();
                editedHotel.name = netPoi.name;
                editedHotel.hotelId = netPoi.netId;
                editedHotel.verified = netPoi.verified;
                // The calendars hold midnight times unless a stored hotel's times were loaded, so
                // the dates compare as whole days.
                editedHotel.checkInDate = checkinCalendar.getTimeInMillis();
                editedHotel.checkOutDate = checkoutCalendar.getTimeInMillis();
                editedHotel.currency = currency;
                // saveCurrency reads editedHotel.currency, so it must run after that field is set.
                saveCurrency();
                String p = VdsAgent.trackEditTextSilent(priceEdit).toString();
                // An empty or unreadable price field leaves the price at the Hotel default.
                if(!p.isEmpty()) {
                    try {
                        // For example, "99.5" gives a fee of 99.5.
                        editedHotel.fee = Double.parseDouble(p);
                    } catch (NumberFormatException e) {
                        Logger.e("price not readable: " + p);
                    }
                }
                editedHotel.needUpload = true;

                // Without an active trip the hotel is not stored here; see the final else branch.
                if(activeTrip != null) {
                    int tripId = activeTrip.id;
                    netPoi.tripId = tripId;
                    editedHotel.tripId = tripId;
                    // Adding mode.
                    if(mode != 20) {
                        // When a stored hotel matches, that hotel is updated instead of inserting
                        // a second one.
                        existingHotel = tripCenter.queryHotel(editedHotel);
                        long hotelId;
                        if(existingHotel == null) {
                            // The place is inserted first so the hotel can carry its poiId. An id
                            // of 0 or less leaves poiId unset.
                            long poiId = tripCenter.insertPoi(netPoi);

                            if(poiId > 0) {
                                editedHotel.poiId = poiId;
                                netPoi.id = poiId;
                            }
                            hotelId = tripCenter.insertHotel(editedHotel);

                            // For an edited trip the screen stays open until the handler gets the
                            // answer to code 24. The local id is copied so the upload refers to
                            // the row just inserted.
                            if(isEditTrip && !progressDialog.isShowing()) {
                                progressDialog.show();
                                editedHotel.id = (int)hotelId;
                                journeyManager.addHotel(activeTrip.netId, editedHotel, 24, eventListener);
                            }

                        } else {
                            // Only fee, currency and name move to the stored hotel; its dates stay
                            // the same.
                            netPoi.id = existingHotel.poiId;
                            hotelId = existingHotel.id;
                            existingHotel.fee = editedHotel.fee;
                            existingHotel.currency = editedHotel.currency;
                            existingHotel.name = editedHotel.name;
                            existingHotel.needUpload = true;

                            tripCenter.updatePoi(netPoi);
                            if(isEditTrip) {
                                uploadHotelChange(existingHotel);
                            } else {
                                tripCenter.updateHotel(existingHotel);
                            }
                        }
                        // For a local trip the place is broadcast and returned to the caller, and
                        // the screen closes. For an edited trip the handler closes it after the
                        // server answers. When a stored hotel matched, hotelId is that hotel's id.
                        if(hotelId > 0 && !isEditTrip) {
                            Intent intent = new Intent();
                            intent.setAction("action_add_poi");
                            intent.putExtra("net_poi", netPoi);
                            sendBroadcast(intent);

                            Intent data = new Intent();
                            data.putExtra("net_poi", netPoi);
                            setResult(RESULT_OK, data);
                            finish();
                        }

                    } else {
                        // Same place and same dates means only currency or fee can differ. With no
                        // change at all, the screen just closes.
                        if(editedHotel.hotelId == originalHotel.hotelId && editedHotel.checkInDate == originalHotel.checkInDate && originalHotel.checkOutDate == editedHotel.checkOutDate) {
                            if(!originalHotel.currency.equals(editedHotel.currency) || originalHotel.fee != editedHotel.fee) {
                                originalHotel.currency = editedHotel.currency;
                                originalHotel.fee = editedHotel.fee;
                                originalHotel.needUpload = true;
                                if(isEditTrip) {
                                    uploadHotelChange(originalHotel);
                                } else {
                                    // If updateHotel returns false, the screen stays open.
                                    if(tripCenter.updateHotel(originalHotel))
                                        finish();
                                }
                            } else
                                finish();
                        } else {
                            existingHotel = tripCenter.queryHotel(editedHotel);
                            if(existingHotel != null) {//another hotel already covers these dates: remove the original one
                                if(!progressDialog.isShowing()) {
                                    progressDialog.show();
                                    new Thread(new Runnable(){

                                        @Override
                                        public void run() {
                                            // Same net id lookup as the delete flow, this time
                                            // with codes 23 and 22. On success the handler moves
                                            // the tracks to the matched hotel's place.
                                            long netId = originalHotel.hotelNetId;
                                            if(netId == 0) //find net id based on local db id
                                                netId = netIdManager.getNetId(originalHotel.id, 4);
                                            Logger.e("get net id = " + netId);
                                            if(netId == -1) {
                                                Message msg = new Message();
                                                msg.arg1 = 23;
                                                if(tripCenter.deleteHotel(originalHotel))
                                                    msg.arg2 = 1;
                                                else
                                                    msg.arg2 = 0;
                                                handler.sendMessage(msg);
                                            } else {
                                                journeyManager = new NetJourneyManager(activity);
                                                journeyManager.removeHotel(netId, 22, eventListener);
                                            }
                                        }

                                    }).start();
                                }

                            } else {
                                // No clash: originalHotel takes every new value but keeps its own
                                // id and poiId, and the place record is rewritten under that
                                // poiId.
                                netPoi.id = originalHotel.poiId;
                                originalHotel.checkInDate = editedHotel.checkInDate;
                                originalHotel.checkOutDate = editedHotel.checkOutDate;
                                originalHotel.currency = editedHotel.currency;
                                originalHotel.fee = editedHotel.fee;
                                originalHotel.needUpload = true;
                                originalHotel.name = netPoi.name;
                                originalHotel.hotelId = netPoi.netId;
                                originalHotel.verified = netPoi.verified;

                                tripCenter.updatePoi(netPoi);
                                if(isEditTrip) {
                                    uploadHotelChange(originalHotel);
                                } else {
                                    if(tripCenter.updateHotel(originalHotel))
                                        finish();
                                }
                            }
                        }
                    }
                } else {
                    // No active trip: the place is broadcast and the trip-setting screen opens
                    // with request code 2. onActivityResult then inserts the editedHotel built
                    // above into the trip that becomes current.
                    Intent intent = new Intent();
                    intent.setAction("action_poi");
                    intent.putExtra("net_poi", netPoi);
                    sendBroadcast(intent);

                    Intent tripSettingIntent = new Intent(activity, TripSettingDialogActivity.class);
                    tripSettingIntent.putExtra("current_trip", currentTrip);
                    activity.startActivityForResult(tripSettingIntent, 2);

                }
                okButton.setEnabled(true);
            }
        });

        checkinLayout.setOnClickListener(new View.OnClickListener() {

            DatePickerDialog dialog;
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                v.setEnabled(false);
                // The picker opens on the cached check-in date.
                dialog = new DatePickerDialog(TripAddHotelActivity.this,
                        R.style.CustomerDialog,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                checkinCalendar.set(Calendar.YEAR, year);
                                checkinCalendar.set(Calendar.MONTH, monthOfYear);
                                checkinCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // When checkinTime is set, a check-in later than it asks for
                                // confirmation first. The calendar already holds the new date, and
                                // the warning's cancel button restores the cached one.
                                if(checkinTime > 0 && checkinCalendar.after(today))
                                    showCheckinWarning();
                                else {
                                    updateCheckinDisplay();
                                    // Keeps check-out at least one day after check-in. For
                                    // example, picking 10 March while check-out is 9 March moves
                                    // check-out to 11 March, and picking 31 March gives 1 April.
                                    if(checkinCalendar.after(checkoutCalendar) || checkinCalendar.equals(checkoutCalendar)) {
                                        checkoutCalendar.set(Calendar.YEAR, year);
                                        checkoutCalendar.set(Calendar.MONTH, monthOfYear);
                                        checkoutCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth + 1);
                                        updateCheckoutDisplay();
                                    }
                                }
                            }
                        },
                        checkinYear, checkinMonth, checkinDay);

                // The dialog is a DatePickerDialog, so it is shown through VdsAgent.showDialog.
                DatePickerDialog alertDialog = dialog;
                if(!(alertDialog instanceof DatePickerDialog))
                    alertDialog.show();
                else
                    VdsAgent.showDialog(alertDialog);
                v.setEnabled(true);
            }
        });

        checkoutLayout.setOnClickListener(new View.OnClickListener() {

            DatePickerDialog dialog;
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                v.setEnabled(false);
                // The picker opens on the cached check-out date.
                dialog = new DatePickerDialog(TripAddHotelActivity.this,
                        R.style.CustomerDialog,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                checkoutCalendar.set(Calendar.YEAR, year);
                                checkoutCalendar.set(Calendar.MONTH, monthOfYear);
                                checkoutCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                                // When checkinTime is set, a check-out earlier than it asks for
                                // confirmation first; cancelling restores the cached date.
                                if(checkinTime > 0 && checkoutCalendar.before(today))
                                    showCheckoutWarning();
                                else {
                                    updateCheckoutDisplay();
                                    // Pulls check-in back to the day before check-out. Day 1 minus
                                    // one rolls back to the last day of the previous month; for
                                    // example, 1 April gives 31 March.
                                    if(checkinCalendar.after(checkoutCalendar) || checkinCalendar.equals(checkoutCalendar)) {
                                        checkinCalendar.set(Calendar.YEAR, year);
                                        checkinCalendar.set(Calendar.MONTH, monthOfYear);
                                        checkinCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth - 1);
                                        updateCheckinDisplay();
                                    }
                                }
                            }
                        },
                        checkoutYear, checkoutMonth, checkoutDay);
                DatePickerDialog alertDialog = dialog;
                if(!(alertDialog instanceof DatePickerDialog))
                    alertDialog.show();
                else
                    VdsAgent.showDialog(alertDialog);
                v.setEnabled(true);
            }
        });

        hotelNameButton.setOnClickListener(new View.OnClickListener() {

            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                // An unverified place can be replaced through search or edited in place. A
                // verified or missing place goes straight to search.
                if(netPoi != null && !netPoi.verified) {
                    if(choosePoiDialog == null) {

                        String[] poiItems = {getString(R.string.dialog_choose_hotel_item), getString(R.string.dialog_edit_hotel_item)};
                        choosePoiDialog = new PopDialog(activity, null, poiItems);
                        choosePoiDialog.setOnItemClick(new AdapterView.OnItemClickListener() {

                            @Override
                            @Instrumented
                            public void onItemClick(AdapterView<?> parent,
                                                    View view, int position, long id) {
                                VdsAgent.onItemClick(this, parent, view, position, id);
                                if(position == 0) {
                                    openPoiSearch();
                                } else {
                                    Intent intent = new Intent();
                                    // Uses request code 1, the same as the search, so
                                    // onActivityResult handles both results the same way.
                                    intent.setClass(activity, AMapAddPoiActivity.class);
                                    intent.putExtra("net_poi", netPoi);
                                    activity.startActivityForResult(intent, 1);
                                }

                                choosePoiDialog.dismiss();
                            }

                        });
                    }
                    if (!choosePoiDialog.isShowing())  {
                        choosePoiDialog.show();
                    }
                } else {
                    openPoiSearch();
                }
            }
        });

        currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            @Instrumented
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                VdsAgent.onItemSelected(this, parent, view, position, id);
                // Stores the code of the picked item, which becomes the hotel's currency on the
                // next OK.
                currency = currencyAdapter.getItem(position).toString();

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    /**
     * Caps the price field at 8 characters. temp is captured before each change and checked
     * afterwards; when it is longer than 8, the characters from one before the cursor up to the
     * selection end are deleted. For example, typing a ninth digit at the end with the cursor at 9
     * deletes the range 8 to 9 and leaves the cursor at 8.
     */
    class watcher implements TextWatcher {
        private CharSequence temp;
        private int editStart;
        private int editEnd;

        public void afterTextChanged(Editable s) {
            editStart = priceEdit.getSelectionStart();
            editEnd = priceEdit.getSelectionEnd();
            if (temp.length() > 8) {
                s.delete(editStart-1, editEnd);
                int tempSelection = editStart - 1;
                priceEdit.setText(s);
                priceEdit.setSelection(tempSelection);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            temp = s;
        }

        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Built once and reused; its buttons read the calendars when pressed. Cancel restores check-in
     * from the cached fields. Confirm shows the new date and applies the same one-day rule as the
     * picker, so check-in on 31 January moves an equal or earlier check-out to 1 February.
     */
    public void showCheckinWarning() {
        if(checkinWarningDialog == null) {
            checkinWarningDialog = new AlertDialog.Builder(activity, R.style.OblaRelAlerDialogStyle).create();

            checkinWarningDialog.setMessage(getString(R.string.dialog_hotel_checkin_time));
            checkinWarningDialog.setTitle(getString(R.string.tv_prompt));
            checkinWarningDialog.setIcon(0);
            checkinWarningDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialog, int which) {
                    VdsAgent.onClick(this, dialog, which);
                    checkinCalendar.set(Calendar.YEAR, checkinYear);
                    checkinCalendar.set(Calendar.MONTH, checkinMonth);
                    checkinCalendar.set(Calendar.DAY_OF_MONTH, checkinDay);
                    checkinWarningDialog.dismiss();
                }
            });

            checkinWarningDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialog, int which) {
                    VdsAgent.onClick(this, dialog, which);
                    updateCheckinDisplay();
                    if(checkinCalendar.after(checkoutCalendar) || checkinCalendar.equals(checkoutCalendar)) {
                        checkoutCalendar.set(Calendar.YEAR, checkinCalendar.get(Calendar.YEAR));
                        checkoutCalendar.set(Calendar.MONTH, checkinCalendar.get(Calendar.MONTH));
                        checkoutCalendar.set(Calendar.DAY_OF_MONTH, checkinCalendar.get(Calendar.DAY_OF_MONTH) + 1);
                        updateCheckoutDisplay();
                    }
                }
            });
        }
        if(!checkinWarningDialog.isShowing())
            Utility.showDialogWithOblaRelStyle(checkinWarningDialog);
    }

    /**
     * Built once and reused. Cancel restores check-out from the cached fields. Confirm shows the
     * new date and, when check-in is not before it, sets check-in to the day before; for example,
     * check-out on 1 March gives check-in on the last day of February.
     */
    public void showCheckoutWarning() {
        if(checkoutWarningDialog == null) {
            checkoutWarningDialog = new AlertDialog.Builder(activity, R.style.OblaRelAlerDialogStyle).create();

            checkoutWarningDialog.setMessage(getString(R.string.dialog_hotel_checkout_time));
            checkoutWarningDialog.setTitle(getString(R.string.tv_prompt));
            checkoutWarningDialog.setIcon(0);
            checkoutWarningDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialog, int which) {
                    VdsAgent.onClick(this, dialog, which);
                    checkoutCalendar.set(Calendar.YEAR, checkoutYear);
                    checkoutCalendar.set(Calendar.MONTH, checkoutMonth);
                    checkoutCalendar.set(Calendar.DAY_OF_MONTH, checkoutDay);
                    checkoutWarningDialog.dismiss();
                }
            });

            checkoutWarningDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.btn_confirm), new DialogInterface.OnClickListener() {
                @Override
                @Instrumented
                public void onClick(DialogInterface dialog, int which) {
                    VdsAgent.onClick(this, dialog, which);
                    updateCheckoutDisplay();
                    if(checkinCalendar.after(checkoutCalendar) || checkinCalendar.equals(checkoutCalendar)) {
                        checkinCalendar.set(Calendar.YEAR, checkoutCalendar.get(Calendar.YEAR));
                        checkinCalendar.set(Calendar.MONTH, checkoutCalendar.get(Calendar.MONTH));
                        checkinCalendar.set(Calendar.DAY_OF_MONTH, checkoutCalendar.get(Calendar.DAY_OF_MONTH) - 1);
                        updateCheckinDisplay();
                    }
                }
            });
        }
        if(!checkoutWarningDialog.isShowing())
            Utility.showDialogWithOblaRelStyle(checkoutWarningDialog);
    }


    /**
     * Opens the hotel search with type 10 and request code 1. When a place exists, its coordinates
     * are sent as integer millionths of a degree, truncated; for example, 31.2304169 gives
     * 31230416.
     */
    public void openPoiSearch() {
        Intent searchPoi = new Intent();
        searchPoi.setClass(getApplicationContext(), ChoosePoiActivity.class);
        searchPoi.putExtra("serch_hint", getString(R.string.et_hint_search_hotel));
        searchPoi.putExtra("serch_type", 10);
        if(netPoi != null) {
            int lat = (int)(netPoi.lat * 1000000);
            int lng = (int)(netPoi.lng * 1000000);
            searchPoi.putExtra("Latitude", lat);
            searchPoi.putExtra("Longitude", lng);
        }
        searchPoi.putExtra("isEditTrip", isEditTrip);
        startActivityForResult(searchPoi, 1);
    }

    /**
     * Calendar months start at 0, so 1 is added for display; March, stored as 2, shows as "03".
     * The cached fields written here become the picker start values and the restore point for
     * cancel.
     */
    private void updateCheckinDisplay() {
        checkinYear = checkinCalendar.get(Calendar.YEAR);
        checkinMonth = checkinCalendar.get(Calendar.MONTH);
        checkinDay = checkinCalendar.get(Calendar.DAY_OF_MONTH);

        weekText = weekdayName(checkinCalendar.get(Calendar.DAY_OF_WEEK));
        checkinWeekView.setText(weekText);
        checkinMonthView.setText(getString(R.string.month, formatMonth(checkinMonth+1)));
        checkinDayView.setText(formatDay(checkinDay));
    }

    /**
     * Mirrors updateCheckinDisplay for the check-out date and its cached fields.
     */
    private void updateCheckoutDisplay() {
        checkoutYear = checkoutCalendar.get(Calendar.YEAR);
        checkoutMonth = checkoutCalendar.get(Calendar.MONTH);
        checkoutDay = checkoutCalendar.get(Calendar.DAY_OF_MONTH);

        weekText = weekdayName(checkoutCalendar.get(Calendar.DAY_OF_WEEK));
        checkoutWeekView.setText(weekText);
        checkoutMonthView.setText(getString(R.string.month, formatMonth(checkoutMonth+1)));
        checkoutDayView.setText(formatDay(checkoutDay));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Re-enables OK because the trip-setting screen may return without the screen closing.
        okButton.setEnabled(true);
        if(resultCode == RESULT_CANCELED)
            return;

        // When the trip-setting screen reports trip_state true, the editedHotel built by the OK
        // press that opened it is inserted into the current trip. Its place is inserted first so
        // that poiId can be set.
        if(requestCode == 2) {
            boolean chick = data.getBooleanExtra("trip_state", false);
            if(chick) {

                Trip trip = tripCenter.getCurrentTrip();
                int tripId = trip.id;

                if(netPoi != null) {
                    netPoi.tripId = tripId;
                    long poiId = tripCenter.insertPoi(netPoi);
                    if(poiId > 0) {
                        editedHotel.poiId = poiId;
                        netPoi.id = poiId;
                    }
                }
                editedHotel.tripId = tripId;
                long hotelId = tripCenter.insertHotel(editedHotel);
                if(hotelId > 0) {
                    Intent intent = new Intent();
                    intent.putExtra("net_poi", netPoi);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        }
        if(requestCode == 1 ) {
            // The search and place-editing screens both return the chosen place under "net_poi".
            netPoi = data.getParcelableExtra("net_poi");
            hotelNameButton.setText(netPoi.name);
        }
    }

    /**
     * Expects Calendar.DAY_OF_WEEK values 1 to 7; the week array is read at that value minus one,
     * so Sunday (1) reads index 0.
     */
    public String weekdayName(int weekday) {
        return getResources().getStringArray(R.array.week)[weekday - 1];
    }

    /**
     * Pads to two digits; for example, 5 gives "05" and 12 gives "12".
     */
    public String formatDay(int day) {
        String textString = "" + day;
        if (day < 10) {
            textString = "0" + day;
        }
        return textString;
    }

    /**
     * Pads to two digits in the same way; for example, 3 gives "03".
     */
    public String formatMonth(int month) {
        String textString = "" + month;
        if (month < 10) {
            textString = "0" + month;
        }
        return textString;
    }

    /**
     * Checks both null and showing before dismissing the dialog.
     */
    private void dismissProgress() {
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    /**
     * Stores the changed hotel and sends it with code 25; the handler finishes once the server
     * answers. A hotel without its own net id takes the one kept for its local id.
     */
    private void uploadHotelChange(Hotel hotel) {
        tripCenter.updateHotelEnd(hotel);
        // While the progress dialog shows, the change is stored but not sent.
        if(!progressDialog.isShowing()) {
            progressDialog.show();
            long netId = hotel.hotelNetId;
            if(netId == 0)
                netId = netIdManager.getNetId(hotel.id, 4);
            journeyManager.updateHotel(netId, hotel, 25, eventListener);
        }
    }

    /**
     * Saves the currency as the default for the next new hotel, which initViews reads back. commit
     * writes synchronously.
     */
    private void saveCurrency() {
        SharedPreferences pref = getSharedPreferences("application", MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString("currency", editedHotel.currency);
        editor.commit();
    }
}
