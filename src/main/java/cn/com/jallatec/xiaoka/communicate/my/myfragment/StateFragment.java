/*
 * Shows a searchable list of calling rates per country from the M800 SDK rate manager, with a side
 * bar that jumps to the first row under a letter. Loads run through RateLoadTask: its background
 * step calls fetchRates, which queries either all rates or those matching searchKeyword, and its
 * delivery step calls showRates, which wraps each rate in a SortModel keyed by the pinyin initial
 * of the country name and installs a fresh adapter. loadRates is reached from the rate-table
 * listener, the search field and the search, clear and back buttons, and starts a new task only
 * when none exists or the last one has finished. Tapping a row stores the country name, country
 * code and land rate in the "M800RATE" preferences and closes the activity.
 */
package cn.com.jallatec.xiaoka.communicate.my.myfragment;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseAsyncTask;
import cn.com.jallatec.xiaoka.communicate.my.a.CountryCodeAdapter;
import cn.com.jallatec.xiaoka.domain.SortModel;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.PrefsObjectHelper;
import cn.com.jallatec.xiaoka.util.SortModelComparator;
import cn.com.jallatec.xiaoka.view.SideBar;
import cn.com.jallatec.xiaoka.view.loadingpage.LoadingPageManager;

import com.m800.sdk.M800SDK;
import com.m800.sdk.rate.IM800RateManager;
import com.m800.sdk.rate.RateInfo;
import com.m800.sdk.rate.RateItem;
import com.elvavo.pinyin.PinyinConverter;

import java.util.ArrayList;
import java.util.List;

public class StateFragment extends Fragment implements TextWatcher, IM800RateManager.RateListener {

    /**
     * Replaced on every shown load; null until the first load is shown, which the side bar
     * listener checks before using it.
     */
    private CountryCodeAdapter adapter;
    private List<SortModel> sortModels;
    private SortModelComparator searchHelper;
    /**
     * This fragment's own search, so each tab and each opening of the screen starts unfiltered.
     * fetchRates reads it when a load runs, so it must be set before the load starts. Null or
     * empty means the unfiltered list.
     */
    public String searchKeyword = null;
    /**
     * Set only from the "type" argument in onViewCreated; while it is null, loadRates does
     * nothing, though fetchRates itself falls back to OFFNET_CALL.
     */
    private IM800RateManager.ChargingRateType chargingRateType = null;
    /** ViewComponents * */
    private EditText searchEdit;
    private ListView phoneListView;
    private ImageButton backButton;
    private TextView centerTitle, chooseTip;
    private LinearLayout reatLayout, searchLayout;
    private ImageView searchButton, clearButton;
    private ImageButton rightButton;
    private SideBar sideBar;
    private View rootView;
    /**
     * The most recent load; loadRates reads its finished flag so that a new load is not started
     * while this one is still running.
     */
    private RateLoadTask loadTask = null;
    private IM800RateManager rateManager = null;
    /**
     * The list that row taps index by position; it is filled by calling fetchRates directly on the
     * main thread each time a task is started, not from the task's own delivered result.
     */
    private List<RateInfo> rateList;

    public StateFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = View.inflate(getActivity(), R.layout.activity_mypage_schedule, null);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Undoes the addListener from onViewCreated, so rate table updates stop calling loadRates
        // once the view is gone; rateManager is null when the SDK returned no rate manager.
        if (rateManager != null) {
            rateManager.removeListener(this);
        }
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Holds the "type" argument written by newInstance; null when the fragment was created
        // without arguments.
        Bundle data = getArguments();

        reatLayout = (LinearLayout) view.findViewById(R.id.ll_reat);
        // 实例化汉字转拼音类
        searchHelper = new SortModelComparator();
        sideBar = (SideBar) view.findViewById(R.id.sidebar);
        chooseTip = (TextView) view.findViewById(R.id.tv_chooseTip);
        phoneListView = (ListView) view.findViewById(R.id.lv_mypage_schedule_phone);
        backButton = (ImageButton) view.findViewById(R.id.iv_top_back);
        rightButton = (ImageButton) view.findViewById(R.id.tv_top_right);
        centerTitle = (TextView) view.findViewById(R.id.tv_top_center);
        searchEdit = (EditText) view.findViewById(R.id.et_name);
        searchLayout = (LinearLayout) view.findViewById(R.id.al_sou);
        searchButton = (ImageView) view.findViewById(R.id.iv_chaxun);
        clearButton = (ImageView) view.findViewById(R.id.clear);

        centerTitle.setText("话费标准");
        sideBar.setTextView(chooseTip);
        clearButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // setText fires onTextChanged through the watcher added at the end of this method,
                // which trims the empty text and calls reloadIfNeeded before the lines below run.
                searchEdit.setText("");
                searchKeyword = searchEdit.getText().toString();
                if (rateManager.isRateTableExpired() == false) {
                    loadRates();
                }
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {// 点击返回

            @Override
            public void onClick(View v) {
                // Clears the search and, with an unexpired table, requests an unfiltered load
                // before the activity is finished.
                searchEdit.setText("");
                searchKeyword = searchEdit.getText().toString();
                if (rateManager.isRateTableExpired() == false) {
                    loadRates();
                }
                getActivity().finish();

            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                rightButton.setVisibility(View.GONE);
                centerTitle.setVisibility(View.GONE);
                searchEdit.setVisibility(View.VISIBLE);
                searchLayout.setVisibility(View.VISIBLE);
                // The search button gets its listener only if rateManager.isRateTableExpired() is false when the
                // right button is tapped.
                if (rateManager.isRateTableExpired() == false) {
                    searchButton.setOnClickListener(new View.OnClickListener() {// 查询

                        @Override
                        public void onClick(View v) {
                            searchKeyword = searchEdit.getText().toString();
                            reloadIfNeeded();
                        }
                    });
                }
            }
        });

        // The stored name is parsed back with valueOf, which throws IllegalArgumentException for a
        // name that is not a ChargingRateType; a bundle without "type" gives OFFNET_CALL, and with
        // no arguments at all chargingRateType stays null.
        if (data != null) {
            chargingRateType = IM800RateManager.ChargingRateType.valueOf(data.getString("type", IM800RateManager.ChargingRateType.OFFNET_CALL.name()));
        }

        // May be null; in that case no listener is added and nothing is loaded here.
        rateManager = M800SDK.getInstance().getRateManager();

        if (rateManager != null) {
            rateManager.addListener(this);
            // loadRates only posts its load to the main thread's queue, while the lines below
            // start a task at once and, through fetchRates, run the same query a second time on
            // this thread to fill rateList for row taps.
            loadRates();
            loadTask = new RateLoadTask();
            loadTask.execute(new Void[0]);
            rateList = loadTask.fetchRates();
        }

        phoneListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes rateList, the list fetched on the main thread, rather than the
                // adapter's rows.
                RateInfo rateInfo = rateList.get(position);
                RateItem[] rateItems = rateInfo.getRateItems();
                String rateCountry = rateInfo.getCountryName();
                String code = rateInfo.getCountryCode();
                PrefsObjectHelper.putValue(getActivity(), "M800RATE", "GuoName", rateCountry);
                PrefsObjectHelper.putValue(getActivity(), "M800RATE", "Code", code);
                // If several items have the "landRate" destination, each one overwrites the stored
                // value, so the last one's rate is what stays saved.
                for (RateItem rateItem : rateItems) {
                    LogUtils.debug("11111" + rateItem.getDestination());
                    String prefix = "";
                    String[] prefixs = rateItem.getPrefixes();
                    for (String s : prefixs) {
                        prefix += s;
                    }
                    // Only the item whose destination equals "landRate" is saved.
                    if ("landRate".equals(rateItem.getDestination())) {
                        float rate = rateItem.getRate();
                        PrefsObjectHelper.putValue(getActivity(), "M800RATE", "landRate", rate);
                    }
                }
                getActivity().finish();
            }
        });

        // 设置右侧触摸监听
        sideBar.setOnTouchingLetterChangedListener(new SideBar.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // 该字母首次出现的位置
                if (adapter == null) {
                    return;
                }
                // The letter's first char is looked up; -1 means no row carries that section, and
                // the list is then left where it is.
                int position = adapter.getPositionForSection(letter.charAt(0));
                if (position != -1) {
                    phoneListView.setSelection(position);
                }
            }
        });

        // Every edit in the search field reloads through onTextChanged, and pressing Enter reloads
        // through keyListener.
        searchEdit.addTextChangedListener(this);
        searchEdit.setOnKeyListener(keyListener);


    }

    /**
     * Consumes only the key-down of Enter, so Enter never reaches the EditText; the key-up and all
     * other keys return false and are handled normally.
     */
    private View.OnKeyListener keyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
                reloadIfNeeded();
                return true;
            } else {
                return false;
            }
        }
    };

    @Override
    public void onRateTableUpdated(IM800RateManager manager) {
        // Called by the rate manager once its table is updated; reloads with the current keyword
        // and charging type.
        loadRates();
    }

    /**
     * A null type becomes OFFNET_CALL, and the enum's name is stored under "type" so onViewCreated
     * can turn it back into a ChargingRateType.
     */
    public static Fragment newInstance(IM800RateManager.ChargingRateType rateType) {
        if (rateType == null) {
            rateType = IM800RateManager.ChargingRateType.OFFNET_CALL;
        }

        StateFragment fragment = new StateFragment();
        Bundle args = new Bundle();
        args.putString("type", rateType.name());
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Returns at once when chargingRateType is null, and also while the current task has not yet
     * reached showRates. Otherwise it posts a runnable that starts a new task and refreshes
     * rateList; because the task is created only when the runnable runs, a second call before then
     * still finds the old finished task and posts again.
     */
    public void loadRates() {
        if (chargingRateType == null) {
            return;
        }

        if (loadTask == null || loadTask.isFinished()) {
            // getActivity must not be null here; the Handler targets the activity's main looper,
            // so the task is created and started on the UI thread.
            Handler handler = new Handler(getActivity().getMainLooper());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    loadTask = new RateLoadTask();
                    loadTask.execute(new Void[0]);
                    rateList = loadTask.fetchRates();
                    LogUtils.info("111111" + String.valueOf(rateList));
                }
            };
            handler.post(runnable);

        }
    }

    private void reloadIfNeeded() {
        // Loads only while the rate table is not expired; with an expired table nothing is
        // reloaded here.
        if (rateManager.isRateTableExpired()) {

        } else {
            loadRates();
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Trimmed so that a keyword of only spaces counts as empty and fetchRates returns the full
        // list; for example "  ab " becomes "ab".
        searchKeyword = searchEdit.getText().toString().trim();
        reloadIfNeeded();
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

    /**
     * Builds one SortModel per rate, in the rates' order, keeping the rate info and country name.
     * The section letter is the first character of the country name's pinyin in upper case, or "#"
     * when that character is not A to Z; for example pinyin starting with "f" gives "F", and one
     * starting with a digit gives "#".
     */
    private List<SortModel> toSortModels(List<RateInfo> rates) {
        List<SortModel> list = new ArrayList<SortModel>();
        int i = 0;
        for (i = 0; i < rates.size(); i++) {
            // 汉字转换成拼音
            SortModel sortModel = new SortModel();
            sortModel.setIM800CountryRateInfo(rates.get(i));
            sortModel.setName(rates.get(i).getCountryName());
            String pinyin = PinyinConverter.convert(rates.get(i).getCountryName());
            String sortString = pinyin.substring(0, 1).toUpperCase();

            // 正则表达式，判断首字母是否是英文字母
            if (sortString.matches("[A-Z]")) {
                sortModel.setSortLetters(sortString.toUpperCase());
            } else {
                sortModel.setSortLetters("#");
            }

            list.add(sortModel);
        }
        return list;

    }


    /**
     * One load: the background step runs fetchRates and the delivered data goes to showRates.
     * finished turns true only in showRates, which is what loadRates waits for before it starts
     * another task.
     */
    public class RateLoadTask extends BaseAsyncTask {
        private boolean finished = false;

        @Override
        protected void deliverResult(Object data) {
            // The cast relies on doInBackground returning the list from fetchRates.
            List<RateInfo> rates = (List<RateInfo>) data;
            showRates(rates);
        }

        @Override
        protected Object doInBackground(Object[] objs) {
            return fetchRates((Void[]) objs);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Shows the shared loading page only while the fragment is attached and its list view
            // exists.
            if (isAdded() && null != phoneListView) {
                LoadingPageManager.getInstance().show();
            }
        }

        protected List<RateInfo> fetchRates(Void... voids) {

            List<RateInfo> rates = null;
            IM800RateManager.ChargingRateType type = chargingRateType != null ? chargingRateType : IM800RateManager.ChargingRateType.OFFNET_CALL;

            // A null or empty keyword takes the full table; any other text goes to
            // getMatchingRates.
            if (TextUtils.isEmpty(searchKeyword)) {
                // Queries use chargingRateType, or OFFNET_CALL when it is null, and "zh_cn".
                rates = rateManager.getRates(type, "zh_cn");
            } else {
                rates = rateManager.getMatchingRates(searchKeyword, type, "zh_cn");
            }
            return rates;
        }

        protected void showRates(List<RateInfo> rates) {
            // When the fragment is no longer attached the list is left alone, but the loading page
            // is still dismissed and the task still marked finished, so later loads can start.
            if (isAdded()) {
                sortModels = toSortModels(rates);
                // A new adapter per load replaces the old one, so side bar lookups use the newest
                // rows.
                adapter = new CountryCodeAdapter(getActivity());
                adapter.setItems(sortModels);
                phoneListView.setAdapter(adapter);
                adapter.notifyDataSetChanged();
            }


            LoadingPageManager.getInstance().dismiss();
            finished = true;
        }

        public boolean isFinished() {
            return finished;
        }
    }

}
