/*
 * Shows a recharge screen: a grid of six fixed top-up options, each pairing a face value with a
 * lower sale price. initViews fills moneyTypes before it creates MoneyTypeAdapter, and the adapter
 * receives the options in the order they are added. The back image in the top bar closes the
 * screen.
 */
package cn.com.jallatec.xiaoka.communicate.my;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.Bean.MoneyType;
import cn.com.jallatec.xiaoka.communicate.my.a.MoneyTypeAdapter;

import java.util.ArrayList;
import java.util.List;

public class RechargeActivity extends BaseActivity {
	private ImageView backImage;
	private TextView titleText;
	private GridView rechargeGrid;
	private MoneyTypeAdapter moneyAdapter;
	private List<MoneyType> moneyTypes = new ArrayList<MoneyType>();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge);
		initViews();
	}
	/**
	 * Values are display strings, not numbers: the first tile shows 5元 with a sale price of 4.88元.
	 * To add a tier, create another MoneyType and add it to moneyTypes below, in the position it
	 * should appear.
	 */
	private void initMoneyTypes() {
		MoneyType moneyType1 = new MoneyType();
		moneyType1.setPractical("5元");
		moneyType1.setFavorable("售价4.88元");

		MoneyType moneyType2 = new MoneyType();
		moneyType2.setPractical("10元");
		moneyType2.setFavorable("售价9.88元");

		MoneyType moneyType3 = new MoneyType();
		moneyType3.setPractical("20元");
		moneyType3.setFavorable("售价18.88元");

		MoneyType moneyType4 = new MoneyType();
		moneyType4.setPractical("30元");
		moneyType4.setFavorable("售价28.88元");

		MoneyType moneyType5 = new MoneyType();
		moneyType5.setPractical("50元");
		moneyType5.setFavorable("售价48.88元");

		MoneyType moneyType6 = new MoneyType();
		moneyType6.setPractical("100元");
		moneyType6.setFavorable("售价98.88元");

		moneyTypes.add(moneyType1);
		moneyTypes.add(moneyType2);
		moneyTypes.add(moneyType3);
		moneyTypes.add(moneyType4);
		moneyTypes.add(moneyType5);
		moneyTypes.add(moneyType6);
	}

	private void initViews() {
		View topView = View.inflate(this, R.layout.base_topbar, null);
		setTopTitle(topView);
		backImage = (ImageView) findViewById(R.id.iv_top_back);
		backImage.setOnClickListener(this);
		titleText = (TextView) findViewById(R.id.tv_top_center);
		titleText.setText("充值");
		titleText.setTextColor(Color.parseColor("#ffffff"));
		rechargeGrid = (GridView) findViewById(R.id.recharge_gridview);
		// Must run before the adapter is created, because the adapter is handed this list.
		initMoneyTypes();
		moneyAdapter = new MoneyTypeAdapter(this,moneyTypes);
		rechargeGrid.setAdapter(moneyAdapter);
		rechargeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

			}
		});
	}
	@Override
	public void onClick(View v) {
		// super.onClick runs before the back check on every click.
		super.onClick(v);
		switch (v.getId()){
			case R.id.iv_top_back://返回
				this.finish();
				break;
		}
	}
}
