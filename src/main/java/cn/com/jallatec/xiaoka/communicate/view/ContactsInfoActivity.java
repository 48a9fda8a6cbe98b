/*
 * Reads both extras once in onCreate and keeps only the number, for the call button.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;

/**
 * A phone contact who is not a friend: name and number (extras "name" and "phonenumber") with a
 * call button.
 */
public class ContactsInfoActivity extends BaseActivity {

    private String phoneNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contacts_info);
        setTitle2("联系人");
        phoneNumber = getIntent().getStringExtra("phonenumber");
        ((TextView) findViewById(R.id.person_info_name)).setText(getIntent().getStringExtra("name"));
        ((TextView) findViewById(R.id.person_info_phone)).setText(phoneNumber);
        Button callButton = (Button) findViewById(R.id.person_info_phone_button);
        // Passing this requires BaseActivity to be a View.OnClickListener; the click arrives in
        // onClick below.
        callButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // BaseActivity's own click handling runs first for every view.
        super.onClick(v);
        // Without a number extra the button does nothing.
        if (v.getId() == R.id.person_info_phone_button && phoneNumber != null) {
            // ACTION_CALL dials at once instead of opening the dialer, and Android requires the
            // CALL_PHONE permission for it.
            startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber)));
        }
    }
}
