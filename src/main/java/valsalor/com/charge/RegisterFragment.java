/*
 * Lets a user register with a phone number, a password typed twice, an SMS code and agreement to
 * the charging service terms. Tapping the code button validates the phone and passwords. A
 * background thread then makes a six-digit code, keeps it in verifyCode and asks the server to
 * text it. On success a Timer drives a 60-second countdown on the button. Tapping register checks
 * the form and compares the typed code with verifyCode before a second thread posts the
 * registration. Worker threads never touch views: they hand outcomes to Handlers, and the register
 * reply passes through the shared response field.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import valsalor.com.util.DialogHelper;
import valsalor.com.util.AppConfig;
import valsalor.com.util.ApiClient;
import valsalor.com.util.Logger;
import valsalor.com.util.PasswordEncryptUtil;
import valsalor.com.util.StringUtils;
import valsalor.com.util.ToastUtil;
import valsalor.com.activity.MainActivity;
import valsalor.com.bean.AndroidVersion;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RegisterFragment extends BaseFragment {

    Button registerButton = null;
    /*-----------controles---------------*/
    TextView passwordText = null;// 密码
    TextView rePasswordText = null;// 密码确认
    TextView phoneText = null;// 手机号
    EditText checkCodeText = null;// 手机验证码
    Button getCodeButton = null;// 获取验证码按钮

    TextView lnkAgreement;// 充电服务协议链接
    CheckBox agreeCheckBox;// 充电服务协议是否同意的CheckBox

    private MainActivity activity;// 所在的Activity 即主页面
    Timer countdownTimer; // 倒计时的Timer
    /**
     * Seconds left on the code button. CountdownTask lowers it on the timer thread,
     * countdownHandler shows it, and it is set back to 60 when it reaches 0.
     */
    int countdown = 60; // 倒计时的秒数

    /**
     * Null until a code is sent, so register() rejects any typed code before then. It is cleared
     * to "" once a typed code matches, so each sent code passes the local check once.
     */
    private String verifyCode; // 本地生成并发送到手机的验证码

    // 设置所有的点击事件Listener
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // 注册按钮
                case R.id.bnReg:
                    register();
                    break;

                case R.id.bncheck:// 注册页面中获取验证码按钮
                    String phoneNum = phoneText.getText().toString();// 手机号
                    String pwd = passwordText.getText().toString();
                    String rePwd = rePasswordText.getText().toString();

                    if (StringUtils.isEmpty(phoneNum)) {
                        Toast.makeText(activity, R.string.no_phone,
                                Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        // Accepts exactly eleven digits beginning with 1: a 1 followed by ten
                        // digits matches, but a ten- or twelve-digit number, or one starting with
                        // 2, does not.
                        if (!Pattern.matches("^(1)\\d{10}$", phoneNum)) {
                            Toast.makeText(activity, R.string.no_phone_err,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // The password pair is checked here as well as in register(), so no code is
                    // requested for a form that register() would reject on these fields.
                    if (TextUtils.isEmpty(pwd)) {
                        Toast.makeText(activity, "请输入密码", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    }

                    if (TextUtils.isEmpty(rePwd)) {
                        Toast.makeText(activity, "请输入确认密码",
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    if (!pwd.equals(rePwd)) {
                        Toast.makeText(activity, R.string.no_match_psd,
                                Toast.LENGTH_SHORT).show();
                        return;
                    }

                    sendVerifyCode(phoneNum);
                    break;

                case R.id.lnk_charging_service_agreement:
                    // The protocol type is stored first, and then the agreement fragment is
                    // requested by its title.
                    AppConfig.serviceProtocolType = "charging";
                    activity.showFragment("用户服务协议");
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.register_layout, container, false);
        // The cast assumes the host is MainActivity; the showLoading, showFragment and handleBack
        // calls in this class depend on it.
        activity = (MainActivity) getActivity();

        // 注册按钮
        registerButton = (Button) view.findViewById(R.id.bnReg);
        registerButton.setOnClickListener(clickListener);

        // 密码
        passwordText = (TextView) view.findViewById(R.id.passwdText);
        rePasswordText = (TextView) view.findViewById(R.id.repasswdText);

        // 手机号
        phoneText = (TextView) view.findViewById(R.id.phoneText);
        // 手机验证码
        checkCodeText = (EditText) view.findViewById(R.id.checkText);
        // 手机验证码获取按钮
        getCodeButton = (Button) view.findViewById(R.id.bncheck);
        getCodeButton.setOnClickListener(clickListener);

        lnkAgreement = (TextView) view.findViewById(R.id.lnk_charging_service_agreement);
        lnkAgreement.setOnClickListener(clickListener);

        agreeCheckBox = (CheckBox) view.findViewById(R.id.charging_service_ok_check);

        // 设置按钮未完善信息前不可点击
        phoneText.addTextChangedListener(phoneWatcher);
        checkCodeText.addTextChangedListener(checkWatcher);

        // The clearing goes through resetHandler, so it runs on a later pass of the main message
        // loop, after this method has returned.
        Message msg = new Message();
        resetHandler.sendMessage(msg);

        return view;
    }

    // 获取短信验证码(开启一个线程，获取验证码)
    public void sendVerifyCode(final String phoneNumber) {
        // Loading is shown here and hidden by sendCodeHandler, which every outcome of the thread
        // below reaches.
        activity.showLoading();
        Runnable runnable = new Runnable() {
            public void run() {
                // 产生6位数字的验证码
                int verifyNum = new SecureRandom().nextInt(899999) + 100000;
                verifyCode = String.valueOf(verifyNum);

                List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair("phoneNumber", phoneNumber));
                params.add(new BasicNameValuePair("code", verifyCode));

                // 发送请求态、提交参数
                response = ApiClient.request("getSMScode", params);
                Logger.log("发送验证码：" + response);

                Message msg = sendCodeHandler.obtainMessage();
                // 根据返回结果，发送Message（success/failed）
                if (ApiClient.errorMessage.equals(response) || StringUtils.isEmpty(response)) {
                    msg.what = 2;
                } else {
                    try {
                        @SuppressWarnings("unchecked")
                        Map<String, String> maps = (Map<String, String>) JSON.parse(response);

                        // "0"成功 其他为错误码
                        String result = maps.get("result");
                        if ("0".equals(result)) {
                            msg.what = 0;
                        } else {
                            msg.what = 2;
                        }
                    } catch (Exception e) {// 返回的数据无法解析，同发送失败
                        msg.what = 2;
                    }
                }

                sendCodeHandler.sendMessage(msg);
            }
        };
        new Thread(runnable).start();
    }

    // 更新注册界面倒计时的Handler，更新UI
    @SuppressLint("HandlerLeak")
    private Handler countdownHandler = new Handler() {
        // Runs on the main thread for each timer tick. Once the count reaches 0, it re-enables the
        // button, restores its label, resets the count to 60 and stops the timer. Otherwise it
        // shows the remaining seconds and keeps the button disabled.
        public void handleMessage(Message msg) {
            if (countdown <= 0) {
                countdownTimer.cancel();
                getCodeButton.setEnabled(true);
                getCodeButton.setText("获取验证码");
                countdown = 60;
                countdownTimer.cancel();
                return;
            }

            getCodeButton.setEnabled(false);
            getCodeButton.setText(countdown + "秒后获取");
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler sendCodeHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Hides the loading shown by sendVerifyCode whatever the outcome.
            activity.hideLoading();

            switch (msg.what) {
                case 2:
                    ToastUtil.getInstance().show("发送验证码失败");
                    break;
                case 0:
                    ToastUtil.getInstance().show("验证码发送成功");
                    // Any running timer is cancelled before a new one is made, so only one task
                    // lowers the counter.
                    if (countdownTimer != null) {
                        countdownTimer.cancel();
                    }
                    countdownTimer = new Timer();
                    // The first tick fires at once: the count drops from 60 to 59 and the button
                    // reads 59秒后获取. The 60th tick, about 59 seconds later, brings it to 0 and ends
                    // the countdown.
                    countdownTimer.schedule(new CountdownTask(), 0, 1000);
                    break;
            }
        }

    };

    // 倒计时任务
    private class CountdownTask extends TimerTask {
        public void run() {
            countdown--;
            countdownHandler.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Request parameters and reply shared between register() and its worker thread;
     * registerHandler reads response after the thread posts its message.
     */
    List<NameValuePair> params = new ArrayList<NameValuePair>();// 请求参数
    String response = "";// 请求结果
    String phone = "";// 用户手机号
    String password = "";// 用户密码

    String checkCode = "";// 输入的验证码

    /**
     * Validates the form in order: phone, password, matching confirmation, code, agreement, then
     * the code against verifyCode. It stops with one toast at the first failure; otherwise it
     * posts the registration on a worker thread whose outcome registerHandler handles.
     */
    private void register() {
        // 密码
        password = passwordText.getText().toString();
        String rePassword = rePasswordText.getText().toString();
        // 手机号
        phone = phoneText.getText().toString();
        checkCode = checkCodeText.getText().toString();
        // 充电服务协议是否同意
        boolean chargingProtocol = agreeCheckBox.isChecked();

        // 检验注册信息的有效性
        if (StringUtils.isEmpty(phone)) {
            Toast.makeText(activity, R.string.no_phone, Toast.LENGTH_SHORT)
                    .show();
            return;
        } else {
            if (!Pattern.matches("^(1)\\d{10}$", phone)) {
                Toast.makeText(activity, R.string.no_phone_err,
                        Toast.LENGTH_SHORT).show();
                return;
            }
        }
        if (StringUtils.isEmpty(password)) {
            Toast.makeText(activity, R.string.empty_psd, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        // An empty confirmation and a mismatch give the same message.
        if (StringUtils.isEmpty(rePassword) || !password.equals(rePassword)) {
            Toast.makeText(activity, R.string.no_match_psd, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (StringUtils.isEmpty(checkCode)) {
            Toast.makeText(activity, R.string.no_check, Toast.LENGTH_SHORT)
                    .show();
            return;
        }
        if (!chargingProtocol) {
            Toast.makeText(activity, R.string.no_service_charging,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // 未获取过验证码时 verifyCode 为 null
        if (!checkCode.equals(verifyCode)) {
            ToastUtil.getInstance().show("输入的验证码不符");
            return;
        }
        // After clearing, a second attempt, for example after a failed request, needs a new code
        // from the code button.
        verifyCode = "";

        activity.showLoading();
        // 发送请求数据（开启线程）
        final AndroidVersion mobileInfo = DialogHelper.getVersionInfo();
        // A fresh list replaces the field so parameters from an earlier attempt are not sent
        // again.
        params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("name", phone)); // 登陆名称
        params.add(new BasicNameValuePair("password", PasswordEncryptUtil
                .encrypt(password)));// 密码
        params.add(new BasicNameValuePair("mobilePhone", phone));// 手机号
        params.add(new BasicNameValuePair("code", checkCode));// 验证码，由服务器核对

        // chargingProtocol must be true to get past the agreement check above, so regflg is always
        // "1" here.
        params.add(new BasicNameValuePair("regflg", chargingProtocol ? "1"
                : "0"));// 注册标识

        params.add(new BasicNameValuePair("phoneBrand", mobileInfo
                .getPhoneBrand()));// 手机品牌
        params.add(new BasicNameValuePair("phoneVersion", mobileInfo
                .getAndroidVersion())); // 版本信息
        params.add(new BasicNameValuePair("phonePlatform", "Android"));// 手机平台

        Runnable runnable = new Runnable() {
            public void run() {
                Message msg = new Message();
                // 发送请求态、提交参数
                response = ApiClient.request("register", params);
                Logger.log("请求结果：" + response);

                // The thread only classifies the reply: 1 for ApiClient's error string, 2 for
                // empty, 3 for anything else. Parsing waits for registerHandler on the main
                // thread.
                if (ApiClient.errorMessage.equals(response)) {
                    msg.what = 1;
                } else if (StringUtils.isEmpty(response)) {
                    msg.what = 2;
                } else {
                    msg.what = 3;
                }
                registerHandler.sendMessage(msg);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * 注册 信息填写 完成更新UI的handler
     */
    @SuppressLint("HandlerLeak")
    private Handler registerHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Shows ApiClient.errorMessage itself as the toast text.
                    Toast.makeText(activity, ApiClient.errorMessage, Toast.LENGTH_SHORT)
                            .show();
                    break;
                case 2:
                    Toast.makeText(activity, R.string.request_error,
                            Toast.LENGTH_SHORT).show();
                    break;
                case 3: // 服务器返回结果 判断注册结果
                    Map<String, String> result;
                    try {
                        // For registration, success is result "1", unlike the SMS reply where "0"
                        // means success. Reason "1" is the duplicate phone case, reason "2" the
                        // duplicate user name case, and anything else is a generic failure.
                        result = (Map<String, String>) JSON.parse(response);
                    } catch (Exception e) {// 返回的数据无法解析，同请求错误
                        Toast.makeText(activity, R.string.request_error, Toast.LENGTH_SHORT).show();
                        break;
                    }
                    if ("1".equals(result.get("result"))) {
                        Toast.makeText(activity, "注册成功", Toast.LENGTH_SHORT)
                                .show();
                        // On success the code is cleared and the fragment leaves via handleBack;
                        // on a failure the form stays filled for another try.
                        verifyCode = "";
                        activity.handleBack();
                    } else if ("1".equals(result.get("reason"))) {
                        Toast.makeText(activity, "该手机号已被注册", Toast.LENGTH_SHORT).show();
                    } else if ("2".equals(result.get("reason"))) {
                        Toast.makeText(activity, "该用户名已被使用", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, "注册失败", Toast.LENGTH_SHORT)
                                .show();
                    }
                    break;
                default:
                    break;
            }
            // Reached after every case, including the break on a parse failure, so the loading
            // started in register() is always hidden.
            activity.hideLoading();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Records this fragment's title string as MainActivity's current fragment tag each time
        // the fragment resumes.
        MainActivity.currFragTag = "账 号 注 册";
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e("RegisterFragment", "ondestoryView");
        // Queues the same field clearing used at creation and cancels any countdown, so no further
        // ticks are scheduled once the view is gone.
        Message msg = new Message();
        resetHandler.sendMessage(msg);
        if (countdownTimer != null) {
            countdownTimer.cancel();
        }
    }

    /**
     * 清空页面数据
     */
    @SuppressLint("HandlerLeak")
    private Handler resetHandler = new Handler() {
        // Empties all four inputs and restores the code button label; it leaves the enabled state
        // and the countdown as they are.
        public void handleMessage(Message msg) {
            passwordText.setText("");
            rePasswordText.setText("");
            phoneText.setText("");
            checkCodeText.setText("");
            getCodeButton.setText("获取验证码");
        }
    };

    // ---------------字符串变化监听事件---------------

    private TextWatcher phoneWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // Enabled exactly when the phone field is non-empty; the number's format is checked
            // only on click.
            if (StringUtils.isEmpty(phoneText.getText().toString())) {
                getCodeButton.setEnabled(false);
            } else {
                getCodeButton.setEnabled(true);
            }
        }
    };

    private TextWatcher checkWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {

            // The register button is enabled only while a code is typed; register() still checks
            // every other field.
            if (StringUtils.isEmpty(checkCodeText.getText().toString())) {
                registerButton.setEnabled(false);
            } else {
                registerButton.setEnabled(true);
            }
        }
    };
}
