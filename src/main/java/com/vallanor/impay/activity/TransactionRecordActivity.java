/*
 * Shows the user's transaction records in a list that pages from the server and opens a detail
 * screen when a row is tapped. Each query sets the action GetJFPalDetail3 on payInfo, adds
 * mobileNo and an offset, and calls startAction. handleResult passes the reply to
 * setTransactionUI, which appends to transactionInfoList and rebuilds listData, the adapter's
 * rows, from the whole list. currPage is the next offset, reset to 0 on resume and advanced after
 * each non-empty reply. A successful refund (QuitGoods) reloads from offset 0.
 */
package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.data.TransactionInfo;
import com.vallanor.impay.encoder.MoneyEncoder;
import com.vallanor.impay.protocol.TransactionListResponse;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.simple.parser.ParseException;

/**
 * <p>Description: 交易记录</p>
 */
public class TransactionRecordActivity extends BaseActivity {
    /**
     * 声明 成员变量
     */
    private List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
    /**
     * Every record loaded so far across pages; row positions in listData match indexes here, which
     * the item click relies on.
     */
    private ArrayList<TransactionInfo> transactionInfoList = new ArrayList<TransactionInfo>();
    /**
     * Running total of the counts reported by the replies, used only to tell whether any record
     * exists.
     */
    private int transactionNum = 0;
    private int currPage = 0;
    private View footView;
    private ListView listView;
    private SimpleAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transaction_record);
        initTitle(R.string.title_transaction_record);
        initNetwork();
        initFootView();
        listView = (ListView) findViewById(R.id.lv_passenger);
        adapter = new SimpleAdapter(this, listData, R.layout.list_item_record,
                new String[]{"transName", "localDate", "localTime", "payType", "payTag", "amount"},
                new int[]{R.id.tv_trans_name, R.id.tv_trans_data, R.id.tv_trans_time, R.id.tv_trans_pay_method, R.id.tv_trans_status,
                        R.id.tv_trans_amount});
        listView.addFooterView(footView);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(TransactionRecordActivity.this, TransactionRecordDetail.class);
                intent.putExtra("transaction", (Serializable) transactionInfoList.get(position));
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onRestart() {
        // Drops the held records before onResume reloads from offset 0, so the first page is not
        // appended after rows already held.
        if (transactionInfoList != null)
            transactionInfoList.clear();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        currPage = 0;
        payInfo.setDoAction("GetJFPalDetail3");
        AddHashMap("mobileNo", payInfo.getPhoneNum());
        AddHashMap("offset", "" + currPage);
        // Empties the shown rows while the new query runs.
        if (!adapter.isEmpty()) {
            listData.clear();
            adapter.notifyDataSetChanged();
        }
        startAction(getResources().getString(R.string.msg_wait_to_query), true);
    }

    @Override
    protected void handleResult(EpaymentXMLData xmlData) {
        LogUtil.printInfo(xmlData.getJSONData());
        if (xmlData.getApplication().contains("GetJFPalDetail3")) {
        	setTransactionUI(xmlData.getJSONData());
		}
        if (xmlData.getApplication().contains("QuitGoods")) {
            Toast.makeText(this, "退款成功", Toast.LENGTH_SHORT).show();
            // The first page comes again in place of the rows shown.
            transactionInfoList.clear();
            currPage = 0;
            payInfo.setDoAction("GetJFPalDetail3");
            AddHashMap("mobileNo", payInfo.getPhoneNum());
            AddHashMap("offset", "0");
            startAction(getResources().getString(R.string.msg_wait_to_query), true);
        }
    }

    /**
     * 退货
     *
     * @param transactionInfo
     */
    private void doReturnGoods(TransactionInfo transactionInfo) {
        // Only transactions of merchant 0002000002 may be refunded; any other merchant shows a
        // toast and sends nothing.
        if (!transactionInfo.getMerchantId().equals("0002000002")) {
            Toast.makeText(this, "此交易不能退款", Toast.LENGTH_SHORT).show();
            return;
        }
        payInfo.setDoAction("QuitGoods");
        AddHashMap("orderId", transactionInfo.getOrderId());
        AddHashMap("orderAmt", MoneyEncoder.encodeToIcc(transactionInfo.getTransAmount()));
        AddHashMap("productId", transactionInfo.getProductId());
        AddHashMap("merchantId", transactionInfo.getMerchantId());
        // The reference is the date with dashes removed, followed by the local log number. For
        // example, a date in YYYY-MM-DD form and log number 000123 give YYYYMMDD000123.
        AddHashMap("sysFldTrnTxRefNo", transactionInfo.getTransDate().replaceAll("-", "") +
                transactionInfo.getLocalLogNo());
        // The refund uses the bound phone number from settings, while the list queries use
        // payInfo.getPhoneNum().
        AddHashMap("mobileNo", mSettings.getString("BINDPHONENUM", ""));
        startAction(getResources().getString(R.string.msg_wait_to_query), true);
    }

    @Override
	protected void onDestroy() {
		listView.removeFooterView(footView);
		clear();
		super.onDestroy();
	}

	/**
     * 底部加载更多按钮
     */
    private void initFootView() {
        footView = getLayoutInflater().inflate(R.layout.next_page_bar, null);
        View next_page = footView.findViewById(R.id.next_page);
        TextView more_text = (TextView) footView.findViewById(R.id.more_text);
        more_text.setTextColor(getResources().getColor(R.color.BLACK));
        next_page.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for the next page at the current offset; setTransactionUI appends the
                // reply.
                payInfo.setDoAction("GetJFPalDetail3");
                AddHashMap("mobileNo", payInfo.getPhoneNum());
                AddHashMap("offset", "" + currPage);
                startAction(getResources().getString(R.string.msg_wait_to_query), true);
            }
        });
    }

    /**
     * Parses the JSON reply; a ParseException is only printed, and the response object is used as
     * it stands. When isLast is "1", the footer is removed so no further page can be requested.
     * listData is rebuilt from all of transactionInfoList, not just the new page, so rows stay in
     * record order, and each amount is shown with a leading minus sign.
     */
    private void setTransactionUI(String resultStr) {
        TransactionListResponse response = new TransactionListResponse();
        try {
            LogUtil.printInfo("resultStr", resultStr);
            response.parseResponse(resultStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (response.getIsLast().equals("1")) {
            listView.removeFooterView(footView);
        }
        transactionNum += response.getTransactionCount();
        listData.clear();
        if (transactionNum == 0) {
            Toast.makeText(this, getResources().getString(R.string.msg_error_no_transaction_record),  Toast.LENGTH_SHORT).show();
        } else {
            // The offset for the next request moves by 10, e.g. 0, then 10, then 20.
            currPage += 10;
            ArrayList<TransactionInfo> infos = response.getTransactionInfoList();
            transactionInfoList.addAll(infos);
            if (transactionInfoList != null && transactionInfoList.size() > 0) {
                for (int i = 0; i < transactionInfoList.size(); i++) {
                    TransactionInfo trans = transactionInfoList.get(i);
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("transName", trans.getTransName());
                    map.put("localDate", trans.getTransDate());
                    map.put("localTime", trans.getTransTime());
                    map.put("payType", trans.getTransType());
                    map.put("payTag", trans.getTransStatus());
                    map.put("amount", "-" + trans.getTotalAmount());
                    map.put("localLogNo", trans.getLocalLogNo());
                    listData.add(map);
                }
            }
        }
        adapter.notifyDataSetChanged();
    }


}
