/*
 * Lists the user's swipers and cards from a MySwiperList passed in the intent. onCreate takes its
 * SwiperInfo list and hands it to SwiperListAdapter. The adapter picks a row layout per item: type
 * "0" rows show the terminal id, and other rows show the card number and a bank icon. handleResult
 * is empty because no request is made.
 */
package com.vallanor.impay.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.vallanor.impay.base.BaseActivity;
import com.vallanor.impay.protocol.MySwiperList;
import com.vallanor.impay.protocol.MySwiperList.SwiperInfo;
import com.vallanor.impay.ui.juyinzhifu.R;
import com.vallanor.impay.xml.EpaymentXMLData;

import java.util.ArrayList;

public class MyswiperListActivity extends BaseActivity {

	private ArrayList<SwiperInfo> swiperInfos = new ArrayList<MySwiperList.SwiperInfo>();
	private SwiperListAdapter swiperAdapter;
	private ListView swiperListView = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myswiper);
		// The caller must put a MySwiperList under "mswiperlist"; its list replaces the empty
		// default before the adapter is built.
		if(getIntent()!=null){
			MySwiperList mlist = (MySwiperList) getIntent().getSerializableExtra("mswiperlist");
			swiperInfos = mlist.getSwiperinfo();
		}
		initTitle(this.getResources().getString(R.string.title_my_swiper));
		swiperListView=(ListView)findViewById(R.id.lvfi);
		swiperAdapter = new SwiperListAdapter(getApplicationContext(),swiperInfos);
		swiperListView.setAdapter(swiperAdapter);
	}
	@Override
	protected void handleResult(EpaymentXMLData xmlData) {
		
	}
	/**
	 * The adapter holds the given list by reference, so later changes to it, or a list set through
	 * setSwiperInfos, show after notifyDataSetChanged.
	 */
	private class SwiperListAdapter extends BaseAdapter{
		
		public SwiperListAdapter(Context context,ArrayList<SwiperInfo> swiperInfos){
			inflater = LayoutInflater.from(context);
			this.context = context;
			listInfos = swiperInfos;
		}
		private LayoutInflater inflater;
		ArrayList<SwiperInfo> listInfos = new ArrayList<SwiperInfo>();
		private Context context;
		public void setSwiperInfos(ArrayList<SwiperInfo> swiperInfos){
			this.listInfos = swiperInfos;
		}
		@Override
		public int getCount() {
			// A null list counts as zero rows, so the ListView shows nothing.
			return listInfos != null ? listInfos.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			 return listInfos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The item's hashCode is used as the row id, so ids are only as distinct as
			// SwiperInfo's hashCode.
			return listInfos.get(position).hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
		    // convertView is not reused: every call inflates a fresh row from the layout that
		    // matches the item's type. "0".equals sends a null type to the card branch.
		    if("0".equals(listInfos.get(position).getType())){
		        view = inflater.inflate(R.layout.list_items_myswiper, parent, false);
		        TextView tv_swiper=(TextView) view.findViewById(R.id.tv_swiper);
		        tv_swiper.setText("刷卡器  "+listInfos.get(position).getTerminalId());
			}else{
		        view = inflater.inflate(R.layout.list_items_myswiper1, parent, false);
		        TextView tv_card=(TextView) view.findViewById(R.id.tv_card);
		        ImageView iv_bank =(ImageView) view.findViewById(R.id.iv_bank);
		        tv_card.setText(listInfos.get(position).getCardNo());
		        // Looks up the drawable "bank_" plus the bank id, so a bankId of 102 gives
		        // bank_102. getIdentifier returns 0 when no such drawable exists, and bank_000 is
		        // used instead.
		        int id= getResources().getIdentifier("bank_"+listInfos.get(position).getBankId(), "drawable", getPackageName());
		        if (id==0) {
		        	id= getResources().getIdentifier("bank_000", "drawable", getPackageName());
				}
		        iv_bank.setImageResource(id);
		        
			}
		  
			return view;
		
		}

	}
}
