/*
 * Builds a three-column grid of authentication methods from a JSON array in the starting Intent's
 * "items" extra, and opens the matching flow when an entry is tapped. initializeData parses each
 * {id, name} entry, and addAuthItem turns recognised ids into ServiceItemBean entries with icons.
 * That list backs a ServiceAdapter whose clicks come back to onItemClick. The activity registers
 * itself with ActivityManager when data is set up and removes itself in onPause once finishing.
 * Cancelling and JSON errors are reported through ResultCallBack with auth_type.
 */
package com.garlator.dyrz.ui;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.garlator.dyrz.adapter.ServiceAdapter;
import com.garlator.dyrz.api.AuthAlipay;
import com.garlator.dyrz.api.AuthEShiMin;
import com.garlator.dyrz.bean.ServiceItemBean;
import com.garlator.dyrz.listener.MyItemClickListener;
import com.garlator.dyrz.utils.ActivityManager;
import com.garlator.dyrz.utils.MResource;
import com.garlator.dyrz.utils.ResultCallBack;
import com.garlator.dyrz.utils.T;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DyrzHomeActivity extends BaseActivity implements MyItemClickListener {

    private List<ServiceItemBean> mDataList;
    private ServiceAdapter mAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Stays 0 throughout this class; passed as the type argument of every ResultCallBack report
     * made here.
     */
    private Integer auth_type = 0;

    @Override
    protected void setContentView() {
        // The layout is looked up by name through MResource instead of a generated R constant.
        setContentView(MResource.getIdByName(this, "layout", "activity_dyrz_home"));
    }

    @Override
    protected void initializeViews() {
        showTitle("多源认证");
        left_back_btn.setVisibility(View.VISIBLE);
        left_back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reports cancellation with code "1"; this listener does not itself finish the
                // activity.
                ResultCallBack.resultCallBack("1", "认证取消", auth_type);

            }
        });
        mRecyclerView = (RecyclerView) findViewById(MResource.getIdByName(this, "id", "dyrz_recycle_view"));// 让RecyclerView具有GridView的效果，网格布局

        // 网格布局,spanCount是每行显示多少
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        // Three columns per row, so six items fill two rows.
        mRecyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void initializeData() {

        // Registered under the local class name, the same key onPause uses to remove it.
        ActivityManager.getInstance().putActivity(getLocalClassName(),this);
        mDataList = new ArrayList<ServiceItemBean>();

        // 获取选择项
        String itemsStr = getIntent().getExtras().getString("items");
        // The items string is expected to be a JSON array of objects, each with an int "id" and a
        // string "name".
        try {
            JSONArray jsonArray = new JSONArray(itemsStr);

            // Entries are added in array order, e.g. [{"id":1,"name":"人脸识别"},{"id":10,"name":"x"}]
            // yields one grid item, since addAuthItem skips id 10.
            for (int i = 0 ;i < jsonArray.length(); i ++) {

                int iId = jsonArray.getJSONObject(i).getInt("id");
                String name = jsonArray.getJSONObject(i).getString("name");
                addAuthItem(iId, name);
            }

            // 添加监听器
            mAdapter = new ServiceAdapter(mDataList);
            // The adapter is attached only after the whole array parsed; on a JSONException
            // nothing is shown and "3003" is reported instead.
            mRecyclerView.setAdapter(mAdapter);
            mAdapter.setOnItemClickListener(this);
        } catch (JSONException e) {
            ResultCallBack.resultCallBack("3003", "数据异常", auth_type);
        }
    }

    @Override
    public void onItemClick(View view, int position) {


        // position indexes mDataList directly because the adapter was built from this same list.
        ServiceItemBean bean = mDataList.get(position);
        if (bean != null) {
            // Ids 1, 6, 7 and 9 open activities, while 8 and 15 call AuthAlipay and AuthEShiMin
            // with this activity as context. The remaining ids only show a 敬请期待 toast.
            switch (bean.getId()) {
                case 1: {
                    // 人脸识别
                    Intent intent = new Intent(DyrzHomeActivity.this, AuthFaceIdActivity.class);
                    startActivity(intent);
                }

                break;
                case 6:{
                    // 运营商认证
                    Intent intent = new Intent(DyrzHomeActivity.this, AuthMobileActivity.class);
                    startActivity(intent);
                }

                break;
                case 7: {

                    // 银行卡
                    Intent intent = new Intent(DyrzHomeActivity.this, AuthBankActivity.class);

                    startActivity(intent);
                }

                break;
                case 8: {
                    // 支付宝
                    AuthAlipay alipay = new AuthAlipay();
                    alipay.authAlipay(DyrzHomeActivity.this);

                }

                break;
                case 9:{
                    // 电子身份证
                    Intent intent = new Intent(DyrzHomeActivity.this, NFCActivity.class);

                    startActivity(intent);
                }

                break;
                case 10:{
                    T.showShort(DyrzHomeActivity.this, "敬请期待!");
                }

                break;
                case 103: {
                    T.showShort(DyrzHomeActivity.this, "敬请期待!");
                }
                break;

                case 102:{
                    T.showShort(DyrzHomeActivity.this, "敬请期待!");
                }

                break;
                case 101:{
                    T.showShort(DyrzHomeActivity.this, "敬请期待!");
                }

                break;
                case 100:{
                    T.showShort(DyrzHomeActivity.this, "敬请期待!");
                }

                break;
                case 13:{
                    T.showShort(DyrzHomeActivity.this, "敬请期待!");
                }

                break;

                case 15:{
                    // ESIMINAPI
                    AuthEShiMin eShiMin = new AuthEShiMin();
                    eShiMin.authEShiMin(DyrzHomeActivity.this);
                }

                break;
            }
        }

    }

    private void addAuthItem(int id, String name) {

        // Only ids 1, 6, 7, 8, 9 and 15 become grid items, each with its own icon resolved by
        // name. Every other id, known or not, is left out.
        switch (id) {
            case 1:
                mDataList.add(new ServiceItemBean(id, name, MResource.getIdByName(DyrzHomeActivity.this, "mipmap", "ico_face")));
                break;
            case 6:
                mDataList.add(new ServiceItemBean(id, name, MResource.getIdByName(DyrzHomeActivity.this, "mipmap", "ico_yys")));
                break;
            case 7:
                mDataList.add(new ServiceItemBean(id, name, MResource.getIdByName(DyrzHomeActivity.this, "mipmap", "ico_yhk")));
                break;
            case 8:
                mDataList.add(new ServiceItemBean(id, name, MResource.getIdByName(DyrzHomeActivity.this, "mipmap", "ico_alipay")));

                break;
            case 9:
                mDataList.add(new ServiceItemBean(id, name, MResource.getIdByName(DyrzHomeActivity.this, "mipmap", "ico_eid")));
                break;
            case 10:
            case 103:
                break;
            case 100:
                break;
            case 101:
                break;
            case 102:
                break;
            case 13:
                break;
            case 15:
                mDataList.add(new ServiceItemBean(id, name, MResource.getIdByName(DyrzHomeActivity.this, "mipmap", "ico_eshimin")));
                break;
            default:
                break;
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removes the registration only when the activity is really closing, so pausing to open an
        // authentication screen keeps it in ActivityManager.
        if(isFinishing()){
            ActivityManager.getInstance().closeActivity(getLocalClassName());
        }
    }
}
