/*
 * Shows a menu grid whose cells come from a JSON icon list read out of a raw resource and sorted
 * by each entry's idx. A tap stores its position in index. If the saved isLogin flag is false, the
 * tap opens LoginActivity for a result, and onActivityResult enters the same cell once the
 * returned intent carries isLogin=true. enterItem picks an action from the entry's flag: open a
 * registered screen, queue a bank card list query through the host MainMenuActivity, open the
 * balance confirm screen, or open the lottery screen. getData takes a server reply and forwards
 * card list data to RecvBankListActivity.
 */
package com.vallanor.impay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.data.IconBean;
import com.vallanor.impay.data.PayInfo;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.IntentHepler;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.utils.jsonadapter.HttpJsonAdapter;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

public class HomeActivity extends Fragment {
    /**
     * 图片的总个数
     */
    private int TOTAL_SIZE = 12;
    /**
     * Position of the last tapped cell. onActivityResult uses it to enter that cell after login,
     * and getData sends it as the activity extra.
     */
    private int index = 0;

    private String result;
    private GridView gridView; // 网格显示缩略图
    private ArrayList<String> lstDate = new ArrayList<String>();
    ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();

    private Shader shader;
    private IconBean iconBean;
    private ArrayList<IconBean.IconMsgBean> iconMsgList = new ArrayList<IconBean.IconMsgBean>();
    /**
     * Flag of the last entered entry; enterItem compares it with "0", "1", "3", "4" and "5" to
     * choose the action.
     */
    private String flag;
    private SharedPreferences mSettings;
    private PayInfo payInfo;

    /**
     * Branches on the action last stored in the shared payInfo, so it only acts after enterItem
     * set GetBankCardList2. It then passes the reply's JSON, the tapped position as a string and
     * the card type chosen there (04 or 03) to RecvBankListActivity. A getUserInstruction reply is
     * accepted and ignored.
     */
    public void getData(EpaymentXMLData mExmlData) {
        if ("getUserInstruction".equals(payInfo.getDoAction())) {

        } else if ("GetBankCardList2".equals(payInfo.getDoAction())) {
            Intent it = new Intent(getActivity(), RecvBankListActivity.class);
            it.putExtra("bankInfo", mExmlData.getJSONData());
            it.putExtra("activity", Integer.toString(index));
            it.putExtra("bindType", payInfo.getCardType());
            startActivity(it);

        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // data is null when the login screen sets no result intent; only an explicit isLogin=true
        // extra enters the tapped cell, and the request and result codes are not checked.
        if (data != null && data.getBooleanExtra("isLogin", false))
            enterItem(index);
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.menu_page, container, false);
        return view;
    }

    /**
     * Needs the host to be a MainMenuActivity, since every cast below assumes it. mSettings and
     * payInfo are the host's own objects, so values that enterItem sets on payInfo are held by the
     * host.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        ((MainMenuActivity) getActivity()).setIsCheckStatus(false);

        shader = new LinearGradient(0, 0, 0, 20,
                Color.WHITE, Color.LTGRAY, Shader.TileMode.CLAMP); //创建渐变
        ((MainMenuActivity) this.getActivity()).initNetwork();
        // Must run before the adapter is built, because getView and enterItem read iconMsgList.
        initData();
        mSettings = ((MainMenuActivity) this.getActivity()).mSettings;
        payInfo = ((MainMenuActivity) this.getActivity()).payInfo;

        gridView = (GridView) getActivity().findViewById(R.id.gridView1);
        MyAdapter adapter = new MyAdapter(getActivity());
        gridView.setAdapter(adapter);

        // 添加点击事件
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // Stored before the login check so the result of LoginActivity can be mapped back
                // to this cell.
                index = position;
                // Read from preferences on every tap, with false when the key is missing, so each
                // tap sees the current login state.
                boolean isLogin = mSettings.getBoolean("isLogin", false);
                if (!isLogin) {
                    Intent it = new Intent(HomeActivity.this.getActivity(), LoginActivity.class);
                    startActivityForResult(it, 0);
                } else
                    enterItem(position);
            }

        });
        super.onActivityCreated(savedInstanceState);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Fills iconMsgList from the raw resource and orders it ascending by idx, so grid position n
     * shows the entry with the n-th smallest idx; for example, idx values 3, 1, 2 appear in cells
     * 0, 1, 2 as 1, 2, 3.
     */
    private void initData() {
        result = getFromRaw();
        iconBean = handleInputStream(result);
        iconMsgList = (ArrayList<IconBean.IconMsgBean>) iconBean.getGetIconList();
        Comparator<IconBean.IconMsgBean> comp = new Comparator<IconBean.IconMsgBean>() {

            @Override
            public int compare(IconBean.IconMsgBean o1, IconBean.IconMsgBean o2) {
                return (o1.getIdx() - o2.getIdx());
            }

        };
        Collections.sort(iconMsgList, comp);
        LogUtil.printInfo("iconMsgList size:" + iconMsgList.size());
    }

    /**
     * Flag 0 opens the screen registered under the entry's id. Flags 1 and 3 start a card list
     * query with bind type 04 or 03, and flag 4 opens the balance confirm screen. Flag 5 opens the
     * lottery screen, but only once authFlag is set, and any other flag does nothing.
     */
    private void enterItem(int position) {
        if (iconMsgList.size() > 0) {
            Bundle bundle = new Bundle();
            // res/raw/iconlist holds an entry for each of the grid's TOTAL_SIZE cells.
            flag = iconMsgList.get(position).getFlag();
            LogUtil.printInfo(this.getClass().getSimpleName(), iconMsgList.get(position).toString());
            LogUtil.printInfo(this.getClass().getSimpleName(), "flag:" + flag);
            // intentToActivity throws both for an empty id and after showing TempActivity for an
            // unregistered one; here that exception is only printed.
            if ("0".equals(flag)) {
                try {
                    intentToActivity(iconMsgList.get(position).getId(), iconMsgList.get(position).getName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if ("1".equals(flag)) {
                // The action and card fields go into the shared payInfo so that getData, which
                // branches on this action, forwards the reply with card type 04; the same values
                // also go into the host's request map before startAction shows its wait message.
                payInfo.setDoAction("GetBankCardList2");
                payInfo.setCardType("04");
                payInfo.setCardIdx("00");
                payInfo.setCardNum("20");
                ((MainMenuActivity) this.getActivity()).AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
                ((MainMenuActivity) this.getActivity()).AddHashMap("bindType", "04");
                ((MainMenuActivity) this.getActivity()).AddHashMap("cardIdx", "00");
                ((MainMenuActivity) this.getActivity()).AddHashMap("cardNum", "20");
                ((MainMenuActivity) this.getActivity()).startAction(getResources().getString(R.string.msg_wait_to_query), true);
            } else if ("3".equals(flag)) {
                // Same query as flag 1 except for bind type 03.
                payInfo.setDoAction("GetBankCardList2");
                payInfo.setCardType("03");
                payInfo.setCardIdx("00");
                payInfo.setCardNum("20");
                ((MainMenuActivity) this.getActivity()).AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
                ((MainMenuActivity) this.getActivity()).AddHashMap("bindType", "03");
                ((MainMenuActivity) this.getActivity()).AddHashMap("cardIdx", "00");
                ((MainMenuActivity) this.getActivity()).AddHashMap("cardNum", "20");
                ((MainMenuActivity) this.getActivity()).startAction(getResources().getString(R.string.msg_wait_to_query), true);
            } else if ("4".equals(flag)) {// 4 余额查询
                // The balance query is handed to CommonPayConfirmActivity with payInfo as an extra
                // instead of going through the host's startAction.
                payInfo.setDoAction("BankCardBalance");
                payInfo.setOrderId("0000000000000000");
                payInfo.setPhoneNum(mSettings.getString("BINDPHONENUM", ""));
                Intent it = new Intent(HomeActivity.this.getActivity(), CommonPayConfirmActivity.class);
                it.putExtra("payInfo", payInfo);
                startActivity(it);
            } else if ("5".equals(flag)) {// 5 彩票
                // A missing authFlag counts as "0", so an unset preference shows the
                // fill-user-info toast instead of opening the lottery screen.
                if (mSettings.getString("authFlag", "0").equals("0")) {
                    Toast.makeText(this.getActivity(), this.getResources().getString(R.string.msg_error_fill_userinfo), Toast.LENGTH_SHORT).show();
                } else {
                    Intent it = new Intent(this.getActivity(), LotteryTicketActivity.class);
                    startActivity(it);
                }
            }
        }
    }

    /**
     * Reads the whole iconlist raw resource, sized by available() and read in one call, and
     * decodes it as UTF-8; any exception leaves the empty string as the result.
     */
    public String getFromRaw() {
        String result = "";
        try {
            InputStream in = getResources().openRawResource(R.raw.iconlist);
            int length = in.available();
            byte[] buffer = new byte[length];
            in.read(buffer);
            in.close();
            result = EncodingUtils.getString(buffer, "utf-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Maps the JSON text to IconBean through the shared adapter and returns null when that throws.
     */
    public IconBean handleInputStream(String result) {
        IconBean bean = null;
        try {
            bean = HttpJsonAdapter.getInstance().get(result, IconBean.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bean;
    }

    /**
     * getItem and getItemId return fixed placeholders, so the click listener works from the
     * position alone.
     */
    class MyAdapter extends BaseAdapter {
        private Context context;

        public MyAdapter(Context ctx) {
            context = ctx;
        }

        @Override
        public int getCount() {
            // 返回GridView的Item数量
            return TOTAL_SIZE;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // View holder pattern: a new cell inflates menu_item once and keeps its two child
            // views in the tag, and a recycled cell reuses them without findViewById.
            ViewHolder viewHolder = null;
            // 如果convertView为空则使用LayoutInfalater获取
            if (convertView == null) {
                viewHolder = new ViewHolder();
                convertView = ((Activity) context).getLayoutInflater()
                        .inflate(R.layout.menu_item, null);
                // 获取R.layout.menu_item下的imageView和textView
                viewHolder.icon = (ImageView) convertView
                        .findViewById(R.id.imageView1);
                viewHolder.title = (TextView) convertView
                        .findViewById(R.id.textView1);
                // 设置convertView的Tag以它为容器
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            // Cells at or past the list size keep whatever the inflated or recycled view already
            // shows.
            if (position < iconMsgList.size()) {
                viewHolder.title.setText(iconMsgList.get(position).getName());
                // Resolves the entry's res name to a drawable id at run time; getIdentifier
                // returns 0 for an unknown name, and setBackgroundResource(0) clears the
                // background.
                int id = getResources().getIdentifier(iconMsgList.get(position).getRes(), "drawable", getActivity().getPackageName());
                viewHolder.icon.setBackgroundResource(id);
            }

            return convertView;
        }

        class ViewHolder {
            ImageView icon;
            TextView title;
        }
    }

    /**
     * Opens the activity registered in IntentHepler under activityName. A null or empty name
     * throws before anything starts; an unregistered name first opens TempActivity titled with the
     * entry name and then throws.
     */
    protected void intentToActivity(String activityName, String title)
            throws Exception {
        LogUtil.printInfo(this.getClass().getSimpleName(), activityName);
        if ((activityName == null) || ("".equals(activityName)))
            throw new Exception("参数为空");
        if (!IntentHepler.getInstance().contains(activityName)) {
            Intent it = new Intent(getActivity(), TempActivity.class);
            it.putExtra("title", title);
            startActivity(it);
            throw new Exception("尚未注册此Activity");

        } else {
            Intent intent = new Intent(getActivity(), IntentHepler.getInstance()
                    .getActivityClass(activityName));
            startActivity(intent);
        }

    }

    /**
     * Drops the grid and lists with the view; the next onActivityCreated runs initData, which
     * assigns iconMsgList again before the grid is used.
     */
    @Override
    public void onDestroyView() {
        gridView = null;
        lstImageItem = null;
        iconMsgList = null;
        System.gc();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        System.gc();
        super.onDetach();
    }

}
