/*
 * A month picker: two arrow buttons step a year up or down, and a twelve-row list of months saves
 * the chosen year and month to shared preferences before closing the screen. The year field is
 * shared by several paths: the button handler changes it, the row tap writes it, and onResume
 * passes it to the preferences lookup. The picker returns no result to the screen that opened it;
 * that screen gets the choice only through the stored preference values.
 */
package cn.com.jallatec.xiaoka.pay.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.adapter.MonthAdapter;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.PrefsObjectHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class ChooseMonthActivity extends BaseActivity {
    private TextView yearText;
    private ListView monthList;
    private Button leftButton;
    private Button rightButton;
    /**
     * Starts at the current calendar year. Each arrow tap changes it by one, with no lower or
     * upper limit.
     */
    private int year;

    /**
     * Holds 1 through 12 in order, so list position p always maps to month p + 1.
     */
    private List<Integer> months = new ArrayList<>();
    private MonthAdapter monthAdapter = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_month);
        setTitle2("月份选择");

        initView();
    }

    private void initView() {
        yearText = (TextView) findViewById(R.id.tv_year);
        monthList = (ListView) findViewById(R.id.lv_month);
        leftButton = (Button) findViewById(R.id.ib_left);
        rightButton = (Button) findViewById(R.id.ib_right);

        initBaseData();
    }

    private void initBaseData() {
        Calendar c = Calendar.getInstance();
        year = c.get(Calendar.YEAR);

        // Passing this works because the activity is itself a click listener; both buttons land in
        // the onClick override below.
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        months.add(1);
        months.add(2);
        months.add(3);
        months.add(4);
        months.add(5);
        months.add(6);
        months.add(7);
        months.add(8);
        months.add(9);
        months.add(10);
        months.add(11);
        months.add(12);

        monthAdapter = new MonthAdapter(this, months);
        monthList.setAdapter(monthAdapter);
        monthList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Integer month = months.get(position);
                LogUtils.debug("ChooseMonthActivity" + year);
                // year followed by a two-digit month
                String monthLong = "" + year + (month < 10 ? "0" : "") + month;
                // Example: with year 2024 and a tap on the fourth row, month is 4 and the stored
                // string is "202404". The year is also stored on its own as an int under a second
                // preferences name.
                PrefsObjectHelper.putString(getApplicationContext(), "month", "month", monthLong);
                PrefsObjectHelper.putInt(getApplicationContext(), "choosemonth", "year", year);
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The current year field goes in as the last argument of the lookup. If year is positive,
        // the label shows the looked-up value; otherwise it shows the field itself.
        int choosemonth = PrefsObjectHelper.getChooseMonthInt(getApplicationContext(), "year", year);

        if (year > 0) {
            yearText.setText(choosemonth + "年");
        } else {
            yearText.setText(year + "年");
        }
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        // Each branch only changes the field and relabels. The months list stays the same, because
        // it never depends on the year.
        switch (v.getId()) {
            case R.id.ib_right:
                year++;
                yearText.setText(year + "年");
                break;
            case R.id.ib_left:
                year--;
                yearText.setText(year + "年");
                break;
            default:
                break;
        }
    }
}
