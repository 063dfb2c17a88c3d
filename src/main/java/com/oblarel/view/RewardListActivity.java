/*
 * Lists the rewards paid for one trip. start() passes the trip and user ids, and onCreate reads
 * them and turns on prices only when that user is the one logged in. The adapter wraps the same
 * list that the network callback fills. loadRewards asks NetUtilityManager for the trip's rewards,
 * the callback adds a PaymentPerson for each JSON entry, and an empty message to handler then
 * stops the loading animation and refreshes the adapter. Tapping a row opens that payer's profile.
 */
package com.oblarel.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblarel.R;
import com.oblarel.bean.PaymentPerson;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.net.HttpTask;
import com.oblarel.net.NetUtilityManager;
import com.oblarel.view.adapter.RewardAdapter;
import com.oblarel.view.base.BaseActivity;
import com.oblarel.view.customview.LoadAnimationView;
import com.growingio.android.sdk.agent.VdsAgent;
import com.growingio.android.sdk.instrumentation.Instrumented;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RewardListActivity extends BaseActivity{
    
    private NetUtilityManager netUtilityManager;
    
    private ListView listView;
    
    private List<PaymentPerson> list;
    
    private RewardAdapter adapter;
    
    private ImageButton back;
    
    private LoadAnimationView loadAnimationView;
    
    private long tripId;
    
    private long userId;
    
    private boolean showPrice;
    
    /**
     * The lower-case keys "tripid" and "userid" must match the ones read in onCreate.
     */
    public static void start(Activity context, long tripId, long userId) {
        Intent intent = new Intent(context, RewardListActivity.class);
        intent.putExtra("tripid", tripId);
        intent.putExtra("userid", userId);
        context.startActivity(intent);
    }
    
    /**
     * Every message is handled the same way and msg.what is ignored.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadAnimationView.stopLoading();
            loadAnimationView.setVisibility(View.GONE);
            adapter.notifyDataSetChanged();
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reward_list);
        list = new ArrayList<PaymentPerson>();
        tripId = getIntent().getLongExtra("tripid", 0);
        userId = getIntent().getLongExtra("userid", 0);
        // When the "userid" extra is missing it defaults to 0, and prices show only if that
        // matches the logged-in user's id.
        showPrice = UserCenter.getInstance(this).getNetUserId() == userId;
        initViews();
        loadRewards();
    }
    
    private void initViews() {
        back = (ImageButton) findViewById(R.id.btnBack);
        loadAnimationView = (LoadAnimationView) findViewById(R.id.loadAnimationView);
        listView = (ListView) findViewById(R.id.lv_reward);
        // The adapter holds this same list instance, so entries the callback adds appear once
        // notifyDataSetChanged runs.
        adapter = new RewardAdapter(this, list);
        adapter.setShowPrice(showPrice);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            @Instrumented
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                VdsAgent.onItemClick(this, parent, view, position, id);
                // No header views are added, so the clicked position indexes straight into list.
                PaymentPerson reward = list.get(position);
                UserInfoActivity.startUserInfo(RewardListActivity.this, reward.getId());
            }
        });
        back.setOnClickListener(new View.OnClickListener() {
            
            @Override
            @Instrumented
            public void onClick(View v) {
                VdsAgent.onClick(this, v);
                finish();
            }
        });
    }
    
    private void loadRewards() {
        loadAnimationView.setVisibility(View.VISIBLE);
        loadAnimationView.startLoading();
        netUtilityManager = new NetUtilityManager(this);
        netUtilityManager.getTripRewards(tripId, 1000, new HttpTask.EventListener() {
            
            @Override
            public void onStart(int what) {
            }
            
            @Override
            public void onReturnValues(String values, int what, int responseCode) {
                // Every reply stops the loading animation; rewards that parse are listed.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject json = new JSONObject(values);
                        // A status other than 0 leaves the list empty, and the list view is still
                        // refreshed.
                        if (json.optInt("status") == 0) {
                            JSONObject data = json.optJSONObject("data");
                            JSONArray array = data.optJSONArray("reward_list");
                            if (array != null && array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject object = array.optJSONObject(i);
                                    JSONObject user = object.optJSONObject("from_user");
                                    PaymentPerson person = new PaymentPerson();
                                    person.setName(user.optString("name"));
                                    person.setPhoto(user.optString("avatar_l"));
                                    person.setId(user.optLong("id"));
                                    // Only the text before the first space of date_added is kept.
                                    // For example, "day time" becomes "day".
                                    person.setPayDate(object.optString("date_added").split(" ")[0]);
                                    person.setPrice(object.optDouble("price"));
                                    list.add(person);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        // A JSONException ends the loop, but any people already added stay in the
                        // list.
                        e.printStackTrace();
                    }
                }
                // The message is sent whatever the status code or parse outcome, so the animation
                // always stops.
                handler.sendEmptyMessage(1);
            }
            
            @Override
            public void onReturnBytes(byte[] bytes, int what, int responseCode) {
            }
        });
    }

}
