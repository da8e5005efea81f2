/*
 * Lists life-information items in four categories behind one ListView. init builds four empty
 * lists, each wrapped by its own LifeAdapter, and shows the first one. reqData posts a single
 * request, and onHandleHttpResult passes the reply with the POST_Life code to handleList, which
 * fills all four lists at once. Tapping a category header recolours the four headers and swaps the
 * matching adapter into the ListView, so switching tabs makes no new request. The publish button
 * opens a separate activity for posting new information.
 */
package com.ixbedor.sm.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbedor.sm.R;
import com.ixbedor.sm.activity.PublishLifeInfoActivity;
import com.ixbedor.sm.adapter.LifeAdapter;
import com.ixbedor.sm.entity.LifeInfo;
import com.ixbedor.sm.util.ProtocolUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FloorLifeNewsFragment extends BaseFragment implements View.OnClickListener {

    public final static String Tag = "FloorLifeNewsFragment";

    private RelativeLayout mRlBack;
    private ListView mLvLife;
    private TextView mTvHealth, mTvFood, mTvFace, mTvHappy, mTvPublishInfo;

    /**
     * The adapters and lists pair up by index: adapter n wraps list n. They belong to the health,
     * food, face and happy headers, in that order.
     */
    private LifeAdapter mAdapter1, mAdapter2, mAdapter3, mAdapter4;
    private ArrayList<LifeInfo> mInfos1, mInfos2, mInfos3, mInfos4;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mActivity = getActivity();
        rootView = (RelativeLayout)inflater.inflate(R.layout.p_floor_lifenews, null);
        // init has to run before reqData, so the lists and adapters exist by the time a response
        // is parsed into them.
        init();
        reqData();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(mActivity);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(mActivity);
    }

    private void init(){
        mRlBack = (RelativeLayout)rootView.findViewById(R.id.rl_back);
        mLvLife   = (ListView)rootView.findViewById(R.id.lv_life);
        mTvHealth = (TextView)rootView.findViewById(R.id.tv_health);
        mTvFood   = (TextView)rootView.findViewById(R.id.tv_food);
        mTvFace   = (TextView)rootView.findViewById(R.id.tv_face);
        mTvHappy  = (TextView)rootView.findViewById(R.id.tv_happy);
        mTvPublishInfo = (TextView)rootView.findViewById(R.id.tv_publishLife);

        mRlBack.setOnClickListener(this);
        mTvHealth.setOnClickListener(this);
        mTvFood.setOnClickListener(this);
        mTvFace.setOnClickListener(this);
        mTvHappy.setOnClickListener(this);
        mTvPublishInfo.setOnClickListener(this);

        mInfos1 = new ArrayList<LifeInfo>();
        mInfos2 = new ArrayList<LifeInfo>();
        mInfos3 = new ArrayList<LifeInfo>();
        mInfos4 = new ArrayList<LifeInfo>();

        mAdapter1 = new LifeAdapter(mActivity, mInfos1);
        mAdapter2 = new LifeAdapter(mActivity, mInfos2);
        mAdapter3 = new LifeAdapter(mActivity, mInfos3);
        mAdapter4 = new LifeAdapter(mActivity, mInfos4);

        // Health is the tab shown first, which matches adapter 1.
        mLvLife.setAdapter(mAdapter1);
    }

    private void reqData(){
        // The POST_Life code passed here is the code onHandleHttpResult checks for before it
        // parses anything.
        post("http://www.shop.example:80/palm/life/list", ProtocolUtil.POST_Life);
    }

    @Override
    protected void onHandleHttpResult(String content, int arg) throws JSONException {

        // Replies with any other code are ignored.
        if(arg == ProtocolUtil.POST_Life){
            handleList(content);
        }
    }

    /**
     * Refills all four lists from one JSON object with the arrays healthInfo, foodInfo,
     * hairdressingInfo and amusementInfo. Each element needs an int infoId, an imgUrl and an
     * infoDesc.
     */
    private void handleList(String content) throws JSONException{

        JSONObject jsons = new JSONObject(content);

        // The lists are cleared first, so a repeated response replaces the old items instead of
        // appending to them. If parsing throws later, the lists stay partly filled and no adapter
        // is notified.
        mInfos1.clear();
        mInfos2.clear();
        mInfos3.clear();
        mInfos4.clear();

        LifeInfo info ;
        JSONObject json;
        // getJSONArray throws JSONException when a key is missing, which aborts the whole parse.
        // An empty array only leaves that category empty.
        JSONArray jArray = jsons.getJSONArray("healthInfo");

        for (int i = 0; i < jArray.length(); i++) {
            json = jArray.getJSONObject(i);

            // Each element gets its own LifeInfo, because the list keeps the reference that is
            // added.
            info = new LifeInfo();
            info.setId(json.getInt("infoId"));
            info.setImgUrl(json.getString("imgUrl"));
            info.setDesc(json.getString("infoDesc"));
            mInfos1.add(info);
        }

        // foodInfo feeds list 2, which the food tab shows.
        jArray = jsons.getJSONArray("foodInfo");
        for (int i = 0; i < jArray.length(); i++) {
            json = jArray.getJSONObject(i);

            info = new LifeInfo();
            info.setId(json.getInt("infoId"));
            info.setImgUrl(json.getString("imgUrl"));
            info.setDesc(json.getString("infoDesc"));

            mInfos2.add(info);
        }

        // hairdressingInfo feeds list 3, which the face tab shows.
        jArray = jsons.getJSONArray("hairdressingInfo");
        for (int i = 0; i < jArray.length(); i++) {
            json = jArray.getJSONObject(i);

            info = new LifeInfo();
            info.setId(json.getInt("infoId"));
            info.setImgUrl(json.getString("imgUrl"));
            info.setDesc(json.getString("infoDesc"));
            mInfos3.add(info);
        }
        // amusementInfo feeds list 4, which the happy tab shows.
        jArray = jsons.getJSONArray("amusementInfo");
        for (int i = 0; i < jArray.length(); i++) {
            json = jArray.getJSONObject(i);

            info = new LifeInfo();
            info.setId(json.getInt("infoId"));
            info.setImgUrl(json.getString("imgUrl"));
            info.setDesc(json.getString("infoDesc"));
            mInfos4.add(info);
        }

        // All four adapters are notified because all four lists changed, whichever tab is on
        // screen.
        mAdapter1.notifyDataSetChanged();
        mAdapter2.notifyDataSetChanged();
        mAdapter3.notifyDataSetChanged();
        mAdapter4.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id){
            case R.id.rl_back:
                mActivity.onBackPressed();
                break;
            case R.id.tv_publishLife:
                onPublishInfo();
                break;
            // Each tab case paints its own header white on red, resets the other three headers to
            // the unselected colours, and then sets that tab's adapter on the shared ListView.
            case R.id.tv_health:
                mTvHealth.setTextColor(getResources().getColor(R.color.white));
                mTvHealth.setBackgroundColor(getResources().getColor(R.color.red));
                mTvFood.setTextColor(getResources().getColor(R.color.no_select));
                mTvFood.setBackgroundColor(getResources().getColor(R.color.bg_noselect));

                mTvFace.setTextColor(getResources().getColor(R.color.no_select));
                mTvFace.setBackgroundColor(getResources().getColor(R.color.bg_noselect));

                mTvHappy.setTextColor(getResources().getColor(R.color.no_select));
                mTvHappy.setBackgroundColor(getResources().getColor(R.color.bg_noselect));

                // setAdapter makes the ListView rebuild its rows from adapter 1. The notify call
                // that follows repeats the refresh.
                mLvLife.setAdapter(mAdapter1);
                mAdapter1.notifyDataSetChanged();
                break;
            case R.id.tv_food:
                mTvHealth.setTextColor(getResources().getColor(R.color.no_select));
                mTvHealth.setBackgroundColor(getResources().getColor(R.color.bg_noselect));
                mTvFood.setTextColor(getResources().getColor(R.color.white));
                mTvFood.setBackgroundColor(getResources().getColor(R.color.red));

                mTvFace.setTextColor(getResources().getColor(R.color.no_select));
                mTvFace.setBackgroundColor(getResources().getColor(R.color.bg_noselect));

                mTvHappy.setTextColor(getResources().getColor(R.color.no_select));
                mTvHappy.setBackgroundColor(getResources().getColor(R.color.bg_noselect));
                mLvLife.setAdapter(mAdapter2);
                mAdapter2.notifyDataSetChanged();
                break;
            case R.id.tv_face:
                mTvHealth.setTextColor(getResources().getColor(R.color.no_select));
                mTvHealth.setBackgroundColor(getResources().getColor(R.color.bg_noselect));

                mTvFood.setTextColor(getResources().getColor(R.color.no_select));
                mTvFood.setBackgroundColor(getResources().getColor(R.color.bg_noselect));

                mTvFace.setTextColor(getResources().getColor(R.color.white));
                mTvFace.setBackgroundColor(getResources().getColor(R.color.red));

                mTvHappy.setTextColor(getResources().getColor(R.color.no_select));
                mTvHappy.setBackgroundColor(getResources().getColor(R.color.bg_noselect));
                mLvLife.setAdapter(mAdapter3);
                mAdapter3.notifyDataSetChanged();
                break;
            case R.id.tv_happy:
                mTvHealth.setTextColor(getResources().getColor(R.color.no_select));
                mTvHealth.setBackgroundColor(getResources().getColor(R.color.bg_noselect));

                mTvFood.setTextColor(getResources().getColor(R.color.no_select));
                mTvFood.setBackgroundColor(getResources().getColor(R.color.bg_noselect));

                mTvFace.setTextColor(getResources().getColor(R.color.no_select));
                mTvFace.setBackgroundColor(getResources().getColor(R.color.bg_noselect));

                mTvHappy.setTextColor(getResources().getColor(R.color.white));
                mTvHappy.setBackgroundColor(getResources().getColor(R.color.red));
                mLvLife.setAdapter(mAdapter4);
                mAdapter4.notifyDataSetChanged();
                break;
        }
    }

    //发布信息
    private void onPublishInfo(){

        // Publishing is handled in PublishLifeInfoActivity, which is started from the host
        // activity.
        Intent intent = new Intent(mActivity, PublishLifeInfoActivity.class);
        mActivity.startActivity(intent);
    }
}
