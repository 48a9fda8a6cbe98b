/*
 * Looks up a user by phone number while it is typed and lists the match. A TextWatcher clears
 * foundUsers on every edit, and when the text is exactly 11 characters long, searchPhone asks the
 * server through the find-user manager. Its callbacks ignore any reply whose number no longer
 * equals the field text, then show either the result list or the empty layout. If M800SDK returns
 * no find-user manager, onCreate disables the input field and the search button.
 */
package cn.com.jallatec.xiaoka.communicate.msg;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.communicate.adapter.UserListAdapter;
import cn.com.jallatec.xiaoka.communicate.constant.M800Keys;
import cn.com.jallatec.xiaoka.communicate.contact.PersonalActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;

import com.m800.sdk.M800SDK;
import com.m800.sdk.contact.IM800FindUserManager;
import com.m800.sdk.common.M800PacketError;
import com.m800.sdk.contact.IM800UserProfile;

import java.util.ArrayList;
import java.util.List;

public class SearchPhoneActivity extends BaseActivity {
    private EditText searchEditText;
    private ImageView searchButton;
    private ImageView clearButton;
    private TextView finishButton;
    private ListView resultList;
    private LinearLayout emptyLayout;
    private UserListAdapter contactAdapter;
    /**
     * onCreate disables the input when this is null, because searchPhone calls it without a check.
     */
    private IM800FindUserManager findUserManager;
    /**
     * Cleared by the TextWatcher on every edit and appended to by searchPhone's callback; row
     * clicks read from it by position.
     */
    List<IM800UserProfile> foundUsers = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_phone);
        setTopTitle(View.inflate(this, R.layout.telt_phone_sou, null));
        initViews();
        //查找用户（手机号）
        findUserManager = M800SDK.getInstance().getFindUserManager();
        if (findUserManager == null) {
            //如果用户匹配管理器不存在
            searchEditText.setEnabled(false);
            searchButton.setEnabled(false);
        }
    }

    private void initViews() {
        emptyLayout = (LinearLayout) findViewById(R.id.ll_notnull);
        searchEditText = (EditText) findViewById(R.id.et_name);
        //用于搜索框自动获取焦点
        searchEditText.setFocusable(true);
        searchEditText.setFocusableInTouchMode(true);
        searchEditText.requestFocus();
        searchButton = (ImageView) findViewById(R.id.iv_chaxun);
        clearButton = (ImageView) findViewById(R.id.clear);
        finishButton = (TextView) findViewById(R.id.search_finish);
        resultList = (ListView) findViewById(R.id.listview_que);
        finishButton.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);


        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
                // Clearing before each edit is applied makes an earlier result disappear as soon
                // as the text changes.
                foundUsers.clear();
                if (contactAdapter != null) {
                    contactAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Only a length of exactly 11 starts a search. Typing the 11th digit searches; a
                // 12th digit clears the list without starting a new search.
                if (s.length() == 11) {
                    searchPhone(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.clear:
                // setText("") goes through the TextWatcher, which clears foundUsers; the adapter's
                // own profile list is also cleared when it exists.
                searchEditText.setText("");
                if (TextUtils.isEmpty(searchEditText.getText().toString())) {
                    // 清空联系人列表
                    if (contactAdapter != null && contactAdapter.getProfiles() != null) {
                        contactAdapter.getProfiles().clear();
                        contactAdapter.notifyDataSetChanged();
                    }
                }
                break;
            case R.id.search_finish:
                finish();
                break;
        }
    }

    /**
     * 根据手机查询是否有此号码
     */
    private void searchPhone(final String num) {
        // num is captured so each callback can compare it with the current field text and drop
        // replies for a number the user has since changed.
        findUserManager.findM800UserByPhoneNumberFromServer(num, new IM800FindUserManager.FindM800UserByPhoneNumberCallback() {
            @Override
            public void complete(String jid, final IM800UserProfile profile, boolean hasPhoto) {
                LogUtils.debug("complete" + profile);
                if (!num.equals(searchEditText.getText().toString())) {
                    return;
                }
                if (profile != null) {
                    emptyLayout.setVisibility(View.GONE);
                    resultList.setVisibility(View.VISIBLE);
                    // Each accepted reply builds a new UserListAdapter on foundUsers and attaches
                    // the row click listener again.
                    foundUsers.add(profile);
                    contactAdapter = new UserListAdapter(foundUsers, SearchPhoneActivity.this);
                    resultList.setAdapter(contactAdapter); // 设置联系人列表
                    resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            Intent results = new Intent(
                                    SearchPhoneActivity.this,
                                    PersonalActivity.class);
                            // The row click opens the profile at the given position.
                            results.putExtra(M800Keys.USER_PROFILE_KEY, foundUsers.get(position));
                            startActivity(results);
                        }
                    });
                    LogUtils.debug("SearchPhoneActivity" + profile);

                } else {
                    // A null profile shows the empty layout instead of the list.
                    emptyLayout.setVisibility(View.VISIBLE);
                    resultList.setVisibility(View.GONE);
                }
            }

            @Override
            public void error(String jid, M800PacketError error, String message) {
                // An error for the number still in the field shows the same empty layout as a null
                // profile.
                if (!num.equals(searchEditText.getText().toString())) {
                    return;
                }
                emptyLayout.setVisibility(View.VISIBLE);
                resultList.setVisibility(View.GONE);
            }
        });
    }
}
