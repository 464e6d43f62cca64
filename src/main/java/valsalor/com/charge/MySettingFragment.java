/*
 * Resets an account password by phone: the user enters a mobile number, a new password twice and a
 * six-digit code. Pressing the code button validates the inputs, then a background thread
 * generates a random code, stores it in checkCode and asks the server to text it. sendCodeHandler
 * reports that outcome on the UI thread and starts a one-second countdown that keeps the button
 * disabled. Pressing the update button compares the typed code with checkCode and, on a match, a
 * second thread posts the phone, encrypted password and code, with updateHandler parsing the
 * reply. Text watchers enable each button only while its field has text, and clearHandler empties
 * the password and code fields.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import valsalor.com.util.ApiClient;
import valsalor.com.util.Logger;
import valsalor.com.util.PasswordEncryptUtil;
import valsalor.com.util.StringUtils;
import valsalor.com.util.ToastUtil;
import valsalor.com.activity.MainActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MySettingFragment extends BaseFragment {

    /**
     * Set in onCreateView; every toast, the loading indicator and the success callback
     * onPasswordReset go through it, so the handlers depend on the view having been created.
     */
    private MainActivity mainActivity;

    EditText phoneText, checkCodeText;   //phoneText 电话号码输入的文本框，checkCodeText 验证码输入的文本框
    EditText passwordText, repasswordText;   //passwordText 密码输入的文本框，repasswordText 确认密码输入的文本框

    Button updateButton = null; // 更新密码按钮
    Button checkButton; // 获得验证码按钮

    /**
     * Written by the sending thread in sendCheckCode and read by the update click; it is null
     * until a code is generated and becomes an empty string after a successful reset, so the old
     * code no longer matches.
     */
    private String checkCode; // 验证码


    //验证码输入框文字变化监听
    private TextWatcher checkCodeWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        // Typing any code enables the update button, but a wrong code is still rejected on click
        // by the comparison with checkCode.
        @Override
        public void afterTextChanged(Editable s) {
            // 当验证码没有输入的时候设置更新密码按钮不可用
            if (StringUtils.isEmpty(checkCodeText.getText().toString())) {
                updateButton.setEnabled(false);
            } else {
                updateButton.setEnabled(true);
            }
        }
    };


    //电话号码输入框文字变化监听
    private TextWatcher phoneWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        // Typing here during a countdown re-enables the code button, until the next countdown tick
        // disables it again.
        @Override
        public void afterTextChanged(Editable s) {
            // 当手机号码没有输入的时候设置获得验证码按钮不可用
            if (StringUtils.isEmpty(phoneText.getText().toString())) {
                checkButton.setEnabled(false);
            } else {
                checkButton.setEnabled(true);
            }
        }
    };

    /**
     * Assigned from the inputs on each update click and read later by updatePassword on its worker
     * thread.
     */
    String phone = "", password = "";   //手机号和密码


    //设置按钮的点击监听事件
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Both buttons share this listener and are told apart by view id.
            switch (v.getId()) {
                case R.id.bncheck:  //获得验证码按钮
                    // The phone must be exactly eleven digits starting with 1: 12345678901 passes,
                    // while the ten-digit 1234567890 shows no_phone_err. Both passwords must also
                    // be filled and equal before a code is requested.
                    final String mobile = phoneText.getText().toString();   //电话号码
                    String pwd = passwordText.getText().toString();       //密码
                    String rePwd = repasswordText.getText().toString();   //重复密码

                    //验证输入的电话号码，密码和重复密码
                    if (StringUtils.isEmpty(mobile)) {
                        Toast.makeText(mainActivity, R.string.no_phone, Toast.LENGTH_SHORT).show();
                    } else if (!Pattern.matches("^(1)\\d{10}$", mobile))
                        Toast.makeText(mainActivity, R.string.no_phone_err, Toast.LENGTH_SHORT).show();
                    else if (TextUtils.isEmpty(pwd))
                        Toast.makeText(mainActivity, "请输入密码", Toast.LENGTH_SHORT).show();
                    else if (TextUtils.isEmpty(rePwd))
                        Toast.makeText(mainActivity, "请输入确认密码", Toast.LENGTH_SHORT).show();
                    else if (!pwd.equals(rePwd))
                        Toast.makeText(mainActivity, R.string.no_match_psd, Toast.LENGTH_SHORT).show();
                    else {
                        //发送验证码
                        sendCheckCode(mobile);
                    }
                    break;
                // Checks run in the order password, confirmation, phone, code present, code match;
                // the first failure shows its toast and nothing is sent.
                case R.id.bn_update:    //更新密码按钮
                    // password and phone are fields, so they are overwritten even when a later
                    // check fails; updatePassword only runs after all checks pass on these same
                    // values.
                    password = passwordText.getText().toString();   //获得新密码
                    String repassword = repasswordText.getText().toString();    //获得确认新密码
                    phone = phoneText.getText().toString();     //获得用户电话号码
                    String inputCode = checkCodeText.getText().toString();      //从输入框上获得验证码

                    //验证有效性
                    if (StringUtils.isEmpty(password)) {
                        Toast.makeText(mainActivity, R.string.empty_psd, Toast.LENGTH_SHORT).show();
                    } else if (StringUtils.isEmpty(repassword) || !password.equals(repassword)) {
                        Toast.makeText(mainActivity, R.string.no_match_psd, Toast.LENGTH_SHORT).show();
                    } else if (StringUtils.isEmpty(phone)) {
                        Toast.makeText(mainActivity, R.string.no_phone, Toast.LENGTH_SHORT).show();
                    } else if (!Pattern.matches("^(1)\\d{10}$", phone)) {
                        Toast.makeText(mainActivity, R.string.no_phone_err, Toast.LENGTH_SHORT).show();
                    } else if (StringUtils.isEmpty(inputCode)) {
                        Toast.makeText(mainActivity, R.string.no_check, Toast.LENGTH_SHORT).show();
                    } else if (!inputCode.equals(checkCode)) {
                        ToastUtil.getInstance().show("输入的验证码不符");
                    } else {
                        //验证通过，更新密码
                        mainActivity.showLoading();
                        updatePassword();
                    }
                    break;
            }
        }
    };

    /**
     * Replaced by a new Timer for each countdown in sendCodeHandler, because a cancelled
     * java.util.Timer cannot schedule further tasks.
     */
    Timer timer = new Timer(); //计时器
    /**
     * Decremented on the timer thread by CountdownTask and read on the UI thread by
     * countdownHandler.
     */
    int countdown = 60; //倒计时秒数

    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {
        public void handleMessage(Message msg) {
            // With countdown at 60 and the first tick at delay 0, the button first shows 59 and
            // then counts down once per second. At 0 it re-enables, cancels the timer and restores
            // 60 for the next request.
            if (countdown > 0) {
                //禁用获得验证码按钮
                checkButton.setEnabled(false);
                //设置其文字
                checkButton.setText(countdown + "秒后获取");
            } else {
                //倒数结束后，更新获取验证码按钮状态
                checkButton.setEnabled(true);
                checkButton.setText("获取验证码");
                timer.cancel();
                countdown = 60;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler sendCodeHandler = new Handler() {
        // Runs on the UI thread and always hides the loading indicator first; what 0 means the
        // server result was "0", and every other outcome arrives as 2.
        public void handleMessage(Message msg) {
            //关闭进度条
            mainActivity.hideLoading();
            switch (msg.what) {
                case 2://验证码发送失败
                    ToastUtil.getInstance().show("发送验证码失败");
                    break;
                case 0://验证码发送成功
                    ToastUtil.getInstance().show("验证码发送成功");
                    // Cancelling first stops a countdown left over from an earlier request, so two
                    // tasks never decrement countdown together. countdown is not reset here, so a
                    // countdown restarted early continues from its current value.
                    timer.cancel();
                    timer = new Timer();
                    //定义一个秒表任务
                    timer.schedule(new CountdownTask(), 0, 1000);
                    break;
            }
        }
    };

    //发送短信验证码到指定的手机号
    public void sendCheckCode(final String mobile) {
        // Matched by hideLoading at the start of sendCodeHandler, which is reached for success,
        // failure and parse errors alike.
        mainActivity.showLoading();
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                //生成一个六位随机数
                int code = new SecureRandom().nextInt(899999) + 100000;
                // Stored before the request, so checkCode holds the new code even when sending
                // fails.
                checkCode = String.valueOf(code);

                List<NameValuePair> params = new ArrayList<>();
                params.add(new BasicNameValuePair("phoneNumber", mobile));  //发送的手机号
                params.add(new BasicNameValuePair("code", checkCode));   //六位随机数验证码
                //发送请求
                response = ApiClient.request("getSMScode", params);
                Logger.log("发送验证码：" + response);
                Message msg = sendCodeHandler.obtainMessage();
                // A reply equal to ApiClient.errorMessage, an empty reply, a result other than "0"
                // and unparsable JSON are all reported as failure code 2.
                if (ApiClient.errorMessage.equals(response) || StringUtils.isEmpty(response)) {
                    msg.what = 2;
                } else {
                    try {
                        Map<String, String> res = (Map<String, String>) JSON.parse(response);
                        String result = res.get("result");
                        if ("0".equals(result)) {
                            msg.what = 0;
                        } else {
                            msg.what = 2;
                        }
                    } catch (Exception e) {//返回的数据无法解析，同发送失败
                        msg.what = 2;
                    }
                }
                //发送消息
                sendCodeHandler.sendMessage(msg);
            }
        };
        new Thread(runnable).start();
    }

    //秒表的任务
    private class CountdownTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer's background thread, so it only changes the counter and posts
            // message 1 for countdownHandler to update the button on the UI thread.
            countdown -= 1;
            countdownHandler.obtainMessage(1).sendToTarget();

        }

    }

    /**
     * Rebuilt by each updatePassword call before its thread starts.
     */
    List<NameValuePair> params = new ArrayList<>(); //请求的参数
    String response = ""; //服务器返回的数据

    //更新密码的操作结果
    @SuppressLint("HandlerLeak")
    private Handler updateHandler = new Handler() {
        // 1 is ApiClient's error string, 2 an empty reply, and 3 a reply to parse from the shared
        // response field. Success needs result "1", unlike the code request, which treats "0" as
        // success.
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    //请求失败
                    Toast.makeText(mainActivity, ApiClient.errorMessage, Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    //请求错误
                    Toast.makeText(mainActivity, R.string.request_error, Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    //获得服务器返回的结果
                    Map<String, String> result;
                    try {
                        result = (Map<String, String>) JSON.parse(response);
                    } catch (Exception e) {//返回的数据无法解析，同请求错误
                        Toast.makeText(mainActivity, R.string.request_error, Toast.LENGTH_SHORT).show();
                        // break only leaves the switch, so hideLoading below still runs after a
                        // parse error.
                        break;
                    }
                    if ("1".equals(result.get("result"))) {
                        Toast.makeText(mainActivity, "密码修改成功", Toast.LENGTH_SHORT).show();
                        // Clearing checkCode makes the same code fail the match if the user tries
                        // to update again.
                        checkCode = "";
                        mainActivity.onPasswordReset();
                    } else {
                        Toast.makeText(mainActivity, "密码修改失败", Toast.LENGTH_SHORT).show();
                    }
                    break;
            }
            //关闭进度条
            mainActivity.hideLoading();

        }
    };

    /**
     * Params are built on the UI thread from the fields set in the click. code is the typed value
     * rather than checkCode; the two were just found equal.
     */
    private void updatePassword() {
        //将请求参数写到集合中
        params = new ArrayList<>();
        params.add(new BasicNameValuePair("mobile", phone));
        params.add(new BasicNameValuePair("password", PasswordEncryptUtil.encrypt(password)));
        params.add(new BasicNameValuePair("code", checkCodeText.getText().toString()));  //服务器核对验证码
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                Message msg = new Message();
                // The reply goes into the shared response field and only its kind travels in
                // msg.what; updateHandler reads the text back from the field.
                response = ApiClient.request("repassword", params);
                if (ApiClient.errorMessage.equals(response)) {
                    msg.what = 1;
                } else if (StringUtils.isEmpty(response)) {
                    msg.what = 2;
                } else {
                    msg.what = 3;
                }
                updateHandler.sendMessage(msg);
            }
        };
        new Thread(runnable).start();
    }


    /**
     * Clearing is posted as a message rather than done inline, so it runs on a later pass of the
     * UI loop, after this method returns. The phone field is not cleared here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mysetting_layout, container, false);
        mainActivity = (MainActivity) getActivity();

        phoneText = (EditText) view.findViewById(R.id.et_tel);
        checkCodeText = (EditText) view.findViewById(R.id.checkText);
        passwordText = (EditText) view.findViewById(R.id.passwdText);
        repasswordText = (EditText) view.findViewById(R.id.repasswdText);
        updateButton = (Button) view.findViewById(R.id.bn_update);
        checkButton = (Button) view.findViewById(R.id.bncheck);

        updateButton.setOnClickListener(clickListener);
        checkButton.setOnClickListener(clickListener);
        phoneText.addTextChangedListener(phoneWatcher);
        checkCodeText.addTextChangedListener(checkCodeWatcher);

        //清空输入框中的内容
        Message message = new Message();
        clearHandler.sendMessage(message);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Static field on MainActivity, set to this screen's title on every resume.
        MainActivity.currFragTag = "忘 记 密 码";
    }


    @SuppressLint("HandlerLeak")
    private Handler clearHandler = new Handler() {
        public void handleMessage(Message msg) {
            checkCodeText.setText("");
            passwordText.setText("");
            repasswordText.setText("");
        }
    };


    /**
     * Cancels the countdown timer so no further ticks are posted. The phone field is emptied
     * directly, while the other fields are cleared through clearHandler.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Message message = new Message();
        clearHandler.sendMessage(message);
        phoneText.setText("");
        timer.cancel();
    }

}
