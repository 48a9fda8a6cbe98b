/*
 * Runs phone-number sign-up on one screen in two steps. First the number is checked with the
 * server and a code is requested by SMS or voice call through the M800 verification manager; once
 * a verification finishes with success, the password panel replaces the verification panel.
 * Network calls run on plain background threads and reach the UI through runOnUiThread, and
 * verificationCallback stores the verificationId that verifyCode and signup use. Submitting
 * registers the user with the server, signs up with M800SDK, logs in, binds AppM800Service and
 * shows InfoDialog. startCountdown and startCallCountdown share one Timer, and its ticks reach the
 * views through handler.
 */
package cn.com.jallatec.xiaoka.communicate.view;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.jallatec.xiaoka.R;
import cn.com.jallatec.xiaoka.base.BaseActivity;
import cn.com.jallatec.xiaoka.base.BaseApplication;
import cn.com.jallatec.xiaoka.callback.ErrorCallback;
import cn.com.jallatec.xiaoka.communicate.my.MyCenterActivity;
import cn.com.jallatec.xiaoka.communicate.service.AppM800Service;
import cn.com.jallatec.xiaoka.domain.PermissionCheck;
import cn.com.jallatec.xiaoka.set.TiaoActivity;
import cn.com.jallatec.xiaoka.set.YinActivity;
import cn.com.jallatec.xiaoka.util.LogUtils;
import cn.com.jallatec.xiaoka.util.LoginSuccessTask;
import cn.com.jallatec.xiaoka.util.LoginUtil;
import cn.com.jallatec.xiaoka.util.NetworkUtil;
import cn.com.jallatec.xiaoka.util.PhoneValidator;
import cn.com.jallatec.xiaoka.util.UserRequest;
import cn.com.jallatec.xiaoka.view.ErrorDialogHelper;

import com.m800.phoneverification.api.M800CountryCode;
import com.m800.phoneverification.api.M800FlowMode;
import com.m800.phoneverification.api.M800VerificationManager;
import com.m800.phoneverification.api.M800VerificationProgressCallback;
import com.m800.phoneverification.api.M800VerificationRecord;
import com.m800.sdk.IM800Management;
import com.m800.sdk.M800Error;
import com.m800.sdk.M800SDK;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{

	private TextView loginOneText, loginTwoText;
	/**
	 * Id of the running verification, set by verificationCallback.onProgress. verifyCode and
	 * signup both read it, so it stays empty until a code request has reported progress.
	 */
	private String verificationId;
	private M800VerificationManager verificationManager;
	/**
	 * Looked up for "CN" when an SMS or call verification starts. registerAccount later reads its
	 * country code for signup.
	 */
	private M800CountryCode countryCode;
	private TextView settingPwdText;
	private LinearLayout outLayout;
	private EditText phoneNumberInput;// 手机号
	private EditText codeInput;// 验证码
	private EditText pwdInput;// 密码
	private Button getCodeButton;// 获取验证码按钮
	private TextView phoneNumberText;
	
	private Button nextButton;// 下一步的按钮
	private Button submitButton;
	
	private RelativeLayout phoneVerificationLayout;// 第一个界面布局
	private RelativeLayout settingPwdLayout;// 设置密码界面
	/**
	 * Only the latest countdown is kept. Each countdown start cancels the previous timer, and
	 * handler cancels it when the count reaches zero.
	 */
	private TimerTask countdownTask;
	private Timer countdownTimer;
	private LinearLayout callLayout;
	private TextView callText;
	private ImageView spotImage;
	private AppM800Service appService;
	/**
	 * Set once loginAfterRegister binds AppM800Service, so onDestroy unbinds only a service that
	 * was actually bound.
	 */
	private boolean serviceBound;
	/**
	 * Weak reference to this activity. getActivity() hands it to InfoDialog from the login
	 * thread.
	 */
	private WeakReference<Activity> activityRef;
	public void setActivity(Activity activity) {
		this.activityRef = new WeakReference<Activity>(activity);
	}

	/**
	 * Returns null once the activity has been garbage-collected.
	 */
	public Activity getActivity() {
		return activityRef.get();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.regsiter);
		/**
		 * 初始化布局文件
		 */
		initViews();
		/**
		 * 额外的设置
		 */
		setActivity(this);
		setTitle2("注册");
		// Starts empty so verifyCode and signup get a non-null id even before any code request has
		// reported progress.
		verificationId="";
	}



	/**
	 * 获取到控件，并初始化点击及监听事件
	 */
	private void initViews(){
		loginOneText = (TextView) findViewById(R.id.regist_text_one);
		loginOneText.setOnClickListener(this);
		loginTwoText = (TextView) findViewById(R.id.regist_text_two);
		loginTwoText.setOnClickListener(this);
		outLayout = (LinearLayout) findViewById(R.id.regist_out);

		// Touching the outer layout hides the keyboard. Returning false leaves the touch
		// unconsumed, so other handling still runs.
		outLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideKeyboard(codeInput);
				return false;
			}
		});
		callLayout=(LinearLayout) findViewById(R.id.ll_regsiter_call);
		callText = (TextView) findViewById(R.id.tv_call);
		callText.setVisibility(View.GONE);
		callLayout.setVisibility(View.GONE);
		//设置密码
		settingPwdText = (TextView) findViewById(R.id.regist_setting_pwd_text);

		//手机号码
		phoneNumberInput = (EditText) findViewById(R.id.regist_phone_number);
		//验证码
		codeInput = (EditText) findViewById(R.id.regist_phone_code);

		getCodeButton=(Button) findViewById(R.id.regist_getcode);
		getCodeButton.setOnClickListener(this);
		nextButton=(Button) findViewById(R.id.regist_next);
		nextButton.setOnClickListener(this);
		phoneVerificationLayout = (RelativeLayout) findViewById(R.id.regist_phone_verification);
		settingPwdLayout = (RelativeLayout) findViewById(R.id.regist_setting_pwd);
		phoneNumberText=(TextView) findViewById(R.id.regist_phone_number_text);
		pwdInput=(EditText) findViewById(R.id.regist_pwd);
		submitButton=(Button) findViewById(R.id.regist_submit);
		submitButton.setOnClickListener(this);
		spotImage = (ImageView) findViewById(R.id.iv_spot);
		spotImage.setImageResource(R.mipmap.spot_verification);
		verificationManager = M800VerificationManager.getInstance();
		messageHelper=MessageHelper.getInstance();
		getCodeButton = (Button) findViewById(R.id.regist_getcode);
		getCodeButton.setOnClickListener(this);
		callText.setOnClickListener(this);

		// Next is enabled only while the code field has text, including text filled in by
		// onSmsReceived.
		codeInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (codeInput.getText().toString().length() == 0||s.length()==0) {
					nextButton.setEnabled(false);
                      
				}else{
					nextButton.setEnabled(true);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		// Submit is enabled only while the password field has text. The 6 to 20 length rule is
		// checked later, on click.
		pwdInput.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (pwdInput.getText().toString().length() == 0||s.length()==0) {
					submitButton.setEnabled(false);
				}else{
					submitButton.setEnabled(true);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});



	}

	/**
	 * 判断手机号合不合法
	 * @return 手机号合法返回true
	 */
	private boolean isPhoneNumberValid() {
		
		// Shows a toast and returns false when PhoneValidator rejects the entered number;
		// otherwise returns true. The next step relies on it.
		boolean isPhone=false;
		
		
		if (!PhoneValidator.isValidPhone(phoneNumberInput.getText().toString())) {
			Toast.makeText(RegisterActivity.this, "手机号不正确", Toast.LENGTH_SHORT).show();
			return false;
		}
		isPhone=true;
		
		
		return isPhone;
	}
	
	/**
	 * Blocks on UserRequest.isRegistered, so it runs on a background thread and posts every UI
	 * change with runOnUiThread. A status of "0" starts the 60-second countdown and SMS
	 * verification. Any other status opens CallDialogHelper for the number. Without a network
	 * connection only a toast is shown.
	 */
	public void checkNumberAndRequestCode(){
		if (NetworkUtil.isNetworkAvailable(RegisterActivity.this)) {// 判断是否有联网

			Map<String, String> jsonstatus=UserRequest.isRegistered(RegisterActivity.this,phoneNumberInput.getText().toString());
            if ("0".equals(jsonstatus.get("status"))){
            	
            	runOnUiThread(new Runnable() {
        			
        			@Override
        			public void run() {
        				startCountdown(60);
        				 // Kept in the field so a later voice-call request and registerAccount
        				 // reuse the same country code.
        				 countryCode = verificationManager.getCountryCode("CN", getBaseContext());
        				verificationManager.startSMSVerification(RegisterActivity.this.getApplication(),
        						countryCode.getCountyCode(), String.valueOf(countryCode.getCallCode()), phoneNumberInput.getText().toString(),
        					verificationCallback);
        				
        			}
        		});
            	
            }else{
            	runOnUiThread(new Runnable() {
        			
        			@Override
        			public void run() {
        				CallDialogHelper.show(RegisterActivity.this, phoneNumberInput.getText().toString());
        			}
        		});
            	
            }
		}else{
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(RegisterActivity.this, "网络无连接", Toast.LENGTH_SHORT).show();
				}
			});
		}
	}
	
	/**
	 * Runs on the submit thread. It registers with the server, then signs up with M800 using both
	 * the masked and the full number. On success, login continues on another thread; each failure
	 * path hides the loading shown by the submit click.
	 */
	public void registerAccount() {
       //手机号
		String number=phoneNumberInput.getText().toString();
		// Keeps the first three characters and everything from the eighth on, with four asterisks
		// in between. For 13812345678, substring(3) has 8 characters and 11 - 8 = 3, giving
		// "138****5678". The number needs at least seven characters or substring throws.
		String numberm=number.substring(0,number.length() - number.substring(3).length())+"****"+number.substring(7);
			Map<String, String> jsonstatus = UserRequest.registerUser(RegisterActivity.this,
					number, pwdInput.getText().toString(), numberm);
			// The M800 signup is attempted only after the server answers with status "0".
			if ("0".equals(jsonstatus.get("status"))) {
				M800SDK.getInstance().getManagement()
				.signup(numberm,number, countryCode.getCountyCode(),
						verificationId,
						IM800Management.M800Language.M800LanguageEnglish,
						new IM800Management.M800ManagementCallback() {
							@Override
							public void complete(boolean success,
                                                 M800Error error, Bundle provisionResult) {
								// loginAfterRegister blocks on the network, so it gets a thread of
								// its own.
								if (success) {
									new Thread(new Runnable() {
										
										@Override
										public void run() {
											loginAfterRegister();
										}
									}).start();
								} else {
									
									runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											ErrorDialogHelper.show(RegisterActivity.this);
											hideLoading();
										}
									});
									
								
								}
							}
						});
		    } else{
			LogUtils.info("[注册失败]提示注册失败");
			
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					messageHelper.showMessage(getApplicationContext(),
							(ViewGroup) findViewById(R.id.message_layout),
							"注册失败!");
					hideLoading();
				}
			});
			
			// A failed registration is also recorded as a login failure for the entered number.
			LoginUtil.recordLoginFailure(RegisterActivity.this,
					phoneNumberInput.getText().toString());
		}
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.iv_top_back:// 返回键
			finish();
			break;
		case R.id.regist_getcode://获取验证码
			// A code request goes through the SEND_SMS permission check. onResult continues with
			// the request; onError starts the countdown but leaves the button enabled.
			requestPermission(new PermissionCheck(
					Manifest.permission.SEND_SMS,
					new ErrorCallback() {
						@Override
						public void onError(String error) {
							startCountdown(60);
							getCodeButton.setEnabled(true);
						}
						@Override
						public void onResult(String result) {
							hideKeyboard(phoneNumberInput);
							// Any running verification is aborted before a new number check
							// starts.
							verificationManager.abortVerification();
							
							if (PhoneValidator.isValidPhone(phoneNumberInput.getText().toString())) {
								// checkNumberAndRequestCode blocks on the network, so it must not run on the UI
								// thread.
								new Thread(new Runnable() {
									
									@Override
									public void run() {
										checkNumberAndRequestCode();
										
									}
								}).start();
							} else {
								Toast.makeText(RegisterActivity.this, "您输入的手机号有误", Toast.LENGTH_SHORT).show();
							}
						}
					}));

			

			break;
		case R.id.regist_next://下一步
			// Needs a valid number and a network connection. The result arrives in
			// verificationCallback, which hides the loading on both success and error.
			if (isPhoneNumberValid()) {
				if (NetworkUtil.isNetworkAvailable(RegisterActivity.this)) {// 判断是否有联网
				showLoading();
				verificationManager.verifyCode(verificationId, codeInput.getText().toString());
				}else{
					Toast.makeText(this, "网络无连接", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case R.id.regist_submit://提交信息
			String pwds=pwdInput.getText().toString();
			// Accepts 6 to 20 characters inclusive. For example, 5 characters are refused and 20
			// pass.
			if (pwds.length()<6||pwds.length()>20) {
				Toast.makeText(RegisterActivity.this, "密码长度为6-20个字符", Toast.LENGTH_SHORT).show();
			}else{

				showLoading();
				// registerAccount blocks on the network. Loading is hidden by its failure paths.
				new Thread() {
					@Override
					public void run() {

						registerAccount();

					}
				}.start();

			}
			break;
		case R.id.regist_text_one:
			Intent intent=new Intent(this,TiaoActivity.class);
			startActivity(intent);
			break;
		case R.id.regist_text_two:
			Intent intentY=new Intent(this,YinActivity.class);
			startActivity(intentY);
			break;
		case R.id.tv_call:
			// Voice verification starts its own 60-second countdown, whose ticks carry what 1. It
			// greys the call link until handler re-enables it at zero.
			startCallCountdown(60);
			callText.setEnabled(false);
			callText.setTextColor(Color.parseColor("#818588"));
			hideKeyboard(phoneNumberInput);
			verificationManager.abortVerification();

			// Uses countryCode from the first code request, or looks it up if no request set it.
			if (countryCode == null) {
				countryCode = verificationManager.getCountryCode("CN", getBaseContext());
			}
			verificationManager.startIVRVerification(RegisterActivity.this.getApplication(),
					countryCode.getCountyCode(), String.valueOf(countryCode.getCallCode()), phoneNumberInput.getText().toString(),
					verificationCallback);
			break;

		default:
			break;
		}
	}


	
	/**
	 * Runs on a background thread after signup succeeds. Status "0" records the login with the
	 * returned mark, runs LoginSuccessTask, binds AppM800Service, queues this activity for a later
	 * finish and shows InfoDialog. A null map or any other status shows the error dialog and hides
	 * the loading.
	 */
	private void loginAfterRegister() {

		Map<String, String> map = UserRequest.loginUser(RegisterActivity.this,
				phoneNumberInput.getText().toString(), pwdInput.getText().toString());
		if (map != null) {
			String status = map.get("status");
			String mark=map.get("mark");
			if ("0".equals(status)) {
				LogUtils.info("[登录成功]");
				
				LoginUtil.recordLoginSuccess(RegisterActivity.this,
						phoneNumberInput.getText().toString(), mark);
				LoginSuccessTask.onLoginSuccess();
				
				Intent startServiceIntent = new Intent(this, AppM800Service.class);
	    		bindService(startServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
	    		serviceBound = true;
				// Queued so that finishWaitActivities, called from InfoDialog, closes this screen
				// along with the other queued ones.
				BaseApplication.getInstance().addWaitFinishActivity(this);
				runOnUiThread(new Runnable() {
				    @Override
				    public void run() {
				    	new InfoDialog().show(getActivity());
				    }
				});
				
			} else{
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ErrorDialogHelper.show(RegisterActivity.this);
						hideLoading();
					}
				});
			}
		} else {
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ErrorDialogHelper.show(RegisterActivity.this);
				hideLoading();
			}
		});
		}
	}
	

	/**
	 * On connect, the bound service reloads its chat room list. The reference is cleared on
	 * disconnect.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection(){
    	@Override
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		appService = ((AppM800Service.LocalBinder) service).getService();
    		appService.reloadChatRoomList();
    	}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			appService = null;
		}
    };

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (serviceBound) {
			unbindService(serviceConnection);
		}

		// Cancelling the timer stops further ticks from reaching handler after the views are gone.
		if(countdownTimer!=null){
			countdownTimer.cancel();
			countdownTask=null;
			countdownTimer=null;
		}	
	}
	
	/*********************************界面逻辑*******************************/


	/**
	 * 倒计时
	 * @param time
	 */
	public void startCountdown(final int time) {
		// Disables the code button and shows the full time at once. The TimerTask then counts down
		// once a second after a one-second delay, sending each remaining value with what left at
		// 0. With 60, the messages carry 59 down to 0, and handler ends the countdown on 0.
		getCodeButton.setEnabled(false);
		getCodeButton.setText(time+"s");
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();  
	    countdownTask = new TimerTask() {  
	        int i = time;
			@Override
	        public void run() {
	        	if (i > 0) {
					i--;
	                // 发送消息,修改UI线程中的组件
	                Message message=handler.obtainMessage();
	                message.arg1=i;
	                handler.sendMessage(message);
				}
	        }  
	    };  
	    countdownTimer.schedule(countdownTask, 1000, 1000);// 开始timer  
	    
	}

	/**
	 * 注册成功后的提示对话框
	 */
	public class InfoDialog {
		/**
		 * The back key can cancel the dialog, but touches outside it cannot. Both buttons dismiss
		 * it and finish the queued activities, which include this one; the negative button first
		 * opens MyCenterActivity.
		 */
		public  void show(Context context) {
			final Dialog dialog = new Dialog(context, R.style.dialog);
			dialog.setCancelable(true);
			dialog.setCanceledOnTouchOutside(false);
			dialog.show();
			Window window = dialog.getWindow();
			window.setContentView(R.layout.info_dialog);
			TextView negativeButton = (TextView) window
					.findViewById(R.id.negativeButton);
			TextView positiveButton = (TextView) window
					.findViewById(R.id.positiveButton);

			negativeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					Intent intent = new Intent(RegisterActivity.this,MyCenterActivity.class);

					startActivity(intent);
					BaseApplication.getInstance().finishWaitActivities();
				}
			});

			positiveButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
					BaseApplication.getInstance().finishWaitActivities();
				}
			});

		}

	}

	/**
	 * Handles ticks from both countdowns. The first block runs only for call ticks (what 1) and,
	 * at zero, re-enables and recolours the call link. The second block runs for every tick: at
	 * zero it reveals the call option, cancels the timer and re-enables the code button as "重新获取",
	 * otherwise it shows the seconds left. So the voice-call option first appears when an SMS
	 * countdown reaches zero.
	 */
	private Handler handler = new Handler() {  
        @Override  
        public void handleMessage(Message msg) {

			int timeback= msg.arg1;
			if (msg.what==1){
				if (timeback == 0) {
					if (callText!=null) {
						callText.setEnabled(true);
						callText.setTextColor(Color.parseColor("#bfc4c8"));
						}
					if(countdownTimer!=null){
						countdownTimer.cancel();
					}
				}else{

					if (getCodeButton!=null){
						getCodeButton.setText(timeback + "s");
					}
				}
			}

            if (timeback == 0) {
            	if (callText!=null) {
            		callText.setVisibility(View.VISIBLE);
				}
            	if (callLayout!=null){
            		callLayout.setVisibility(View.VISIBLE);
            	}
            	
				if(countdownTimer!=null){
					countdownTimer.cancel();
				}
		        if (getCodeButton!=null){
		            getCodeButton.setEnabled(true);
		            getCodeButton.setText("重新获取");
		        }
			}else{

				if (getCodeButton!=null){
				    getCodeButton.setText(timeback + "s");
				}
			}
        }  
          
    };
    /**
     * Works like startCountdown but tags each tick with what 1, so handler also restores the call
     * link at zero.
     */
    public void startCallCountdown(final int time) {
		getCodeButton.setEnabled(false);
		getCodeButton.setText(time+"s");
		// Cancels and replaces the previous timer. onDestroy cancels the latest timer.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		countdownTimer = new Timer();
	    countdownTask = new TimerTask() {
	        int i = time;
			@Override
	        public void run() {
	        	if (i > 0) {
					i--;
	                // 发送消息,修改UI线程中的组件
	                Message message=handler.obtainMessage();
	                message.arg1=i;
	                message.what=1;
	                handler.sendMessage(message);
				}
	        }
	    };
	    countdownTimer.schedule(countdownTask, 1000, 1000);// 开始timer

	}
    private MessageHelper messageHelper;
	/**
	 * Receives the results of both the SMS and the voice verification started on this screen.
	 */
	private M800VerificationProgressCallback verificationCallback=new M800VerificationProgressCallback() {

		@Override
		public Context getContext() {
			return null;
		}

		@Override
		public void onSmsReceived(String code) {
			// Filling the field fires the code TextWatcher, which enables the next button.
			codeInput.setText(code);
		}

		@Override
		public void onProgress(M800FlowMode flowMode, final String verificationId,
				final int tag) {
			// Stored before the toast is posted; verifyCode and signup both use this id.
			RegisterActivity.this.verificationId=verificationId;
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(RegisterActivity.this, "验证码已经发送，请注意查收", Toast.LENGTH_SHORT).show();
				}
			});

		}

		@Override
		public void onVerificationFinished(M800VerificationRecord verificationRecord) {
			// Only a record whose isSuccess() is true moves the screen to the password step. Otherwise
			// it is shown as a wrong code, as onError does.
			if (verificationRecord.isSuccess()) {
                                runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						hideLoading();
						// Switches to the password panel, moves the step image to the reset stage,
						// shows the number being registered and hides the voice-call option.
						phoneVerificationLayout.setVisibility(View.GONE);
	                    spotImage.setImageResource(R.mipmap.spot_reset);
	                    settingPwdText.setTextColor(Color.parseColor("#bfc4c8"));
	                    settingPwdLayout.setVisibility(View.VISIBLE);
                        phoneNumberText.setText(phoneNumberInput.getText().toString());

                        callText.setVisibility(View.GONE);
                        callLayout.setVisibility(View.GONE);

						
					}
				});
			} else {
				onError(null, 0);
			}
		}

		@Override
		public void onError(String result, int code) {
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					// The same message is shown for every verification error, whatever the result
					// text and code.
					messageHelper.showMessage(getApplicationContext(),
							(ViewGroup) findViewById(R.id.message_layout),
							"验证码错误！");
					hideLoading();
				}
			});
		}
	};
	
}
