/*
 * Shows a pickable list of bank heads and hands the chosen one back to the caller. At creation the
 * list is parsed from a JSON string cached in the shared settings under
 * Constants.bankHeadListString. A network reply that later reaches handleResult is parsed the same
 * way and replaces the list. initData builds the SimpleAdapter rows from bankList, and the click
 * handler reads bankList by row position, so the adapter has to be rebuilt whenever bankList
 * changes. The picked BankInfo goes back as the "result" extra with RESULT_OK.
 */
package com.vallanor.impay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.base.Constants;
import com.vallanor.impay.data.BankInfo;
import com.vallanor.impay.protocol.BankQueryResponseMessage;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.utils.LogUtil;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.simple.parser.ParseException;

public class BankHeadListActivity extends BaseActivity {

    private SimpleAdapter listItemAdapter; // 适配器
    private ListView mLvBanks;

    /**
     * Source of both the rows and the click lookup; row i always shows bankList.get(i) because
     * initData adds rows in list order.
     */
    private ArrayList<BankInfo> bankList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flightaircompanychoose);
        initTitle(R.string.title_choose_bank_head);
        initNetwork();

        mLvBanks = (ListView) findViewById(R.id.lvfac);

        mLvBanks.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The launching intent is reused as the result carrier, so any extras the caller
                // passed come back alongside "result".
                Intent intent = getIntent();
                LogUtil.printInfo("============" + bankList.get(position).getBankId());
                intent.putExtra("result", (Serializable) bankList.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }

        });

        BankQueryResponseMessage bankQuery = new BankQueryResponseMessage();
        try{
        	// A single space is the fallback when nothing is cached; a parse failure is only
        	// printed, and the null check below then decides whether any rows are shown.
        	bankQuery.parseResponse(mSettings.getString(Constants.bankHeadListString, " "));
        }catch(ParseException e){
        	e.printStackTrace();
        }
        bankList = bankQuery.getBankInfoList();
        if(bankList != null){
        	initData();
        }
    }

    void initData() {
        // 生成动态数组，并且转入数据
        ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i < bankList.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Icons are found by name, so a bank id of 102 resolves to drawable bank_102;
            // getIdentifier returns 0 when no such drawable exists, and the generic bank_000 icon
            // is used instead.
            int id = getResources().getIdentifier("bank_" + bankList.get(i).getBankId(), "drawable", getPackageName());
            if(id == 0){
            	id = getResources().getIdentifier("bank_" + "000", "drawable", getPackageName());
            }
            map.put("bank_items_image", id);
            map.put("bank_items_text", bankList.get(i).getBankName());
            listItem.add(map);
        }

        // 生成适配器的Item和动态数组对应的元素
        listItemAdapter = new SimpleAdapter(this, listItem, R.layout.list_items_banks, new String[] { "bank_items_image", "bank_items_text" },
                new int[] { R.id.bank_items_image, R.id.bank_items_text });

        // 添加并且显示
        mLvBanks.setAdapter(listItemAdapter);
    }

    @Override
    protected void handleResult(EpaymentXMLData xmlData) {
    	try{
    		// The old list is emptied before the new reply is parsed, so a parse failure leaves an
    		// empty list behind, and the rows shown are taken away with it.
    		if(bankList != null){
	    		bankList.clear();
	    	}
    		BankQueryResponseMessage bankQuery = new BankQueryResponseMessage();
            bankQuery.parseResponse(mEXMLData.getJSONData());
            bankList = bankQuery.getBankInfoList();

            if(bankList != null){
            	initData();
            }else{
            	// Removing the adapter keeps the screen from showing rows that no longer match
            	// bankList.
            	mLvBanks.setAdapter(null);
            	Toast.makeText(this, "服务器响应异常", Toast.LENGTH_SHORT).show();
            }
    	}catch(ParseException e){
    		e.printStackTrace();
    		mLvBanks.setAdapter(null);
    		Toast.makeText(this, "服务器响应异常", Toast.LENGTH_SHORT).show();
    	}
    }
}
