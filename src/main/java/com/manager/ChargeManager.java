/*
 * Singleton that runs one start or stop charge request at a time on its own thread and posts the
 * outcome as a StopChargeEvent through EventBus. It also runs one Timer that polls either charging
 * status or the order every QUERY_PERIOD and posts ChargeStatusEvent. The two fields request and
 * queryTimer are read and written only under the instance lock. Each worker compares itself with
 * the current field before posting, so cancelRequest, stopQuery or a newer call silences work that
 * is already in flight.
 */
package com.manager;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.model.ChargeRequest;
import com.model.ChargeStatusEvent;
import com.model.StopChargeEvent;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.StringUtils;

/**
 * 充电会话：启动、停止充电的请求发往后台（由后台指挥充电桩），结果以 StopChargeEvent 发出（1 成功，
 * 2 失败，99 请求出错或超时）；充电中轮询充电状态，停止后轮询订单，结果以 ChargeStatusEvent 发出
 */
public class ChargeManager {
	/**
	 * Timer period in milliseconds; the first poll runs at once because the delay passed to
	 * schedule is 0.
	 */
	private static final int QUERY_PERIOD = 2000;
	private static ChargeManager instance;
	private Thread request;// 进行中的启动或停止请求
	private Timer queryTimer;// 进行中的状态或订单轮询

	/**
	 * Synchronized so two threads calling this at the same time cannot each create an instance.
	 */
	public static synchronized ChargeManager getInstance() {
		if (instance == null) {
			instance = new ChargeManager();
		}
		return instance;
	}

	/**
	 * context is not used; both entry points differ only in the API name handed to send.
	 */
	public void startCharge(ChargeRequest chargeRequest, Context context) {
		send("startcharge", chargeRequest);
	}

	public void stopCharge(ChargeRequest chargeRequest, Context context) {
		send("stopcharge", chargeRequest);
	}

	/**
	 * Each call replaces request with a new thread. An older thread that finishes later sees
	 * request != this and drops its result, so only the newest request posts an event. Null fields
	 * of r go into the pairs unchanged.
	 */
	private synchronized void send(final String name, ChargeRequest r) {
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", r.getUserId()));
		params.add(new BasicNameValuePair("loginId", r.getLoginId()));
		params.add(new BasicNameValuePair("systemId", r.getSystemId()));
		params.add(new BasicNameValuePair("terminalId", r.getTerminalId()));
		params.add(new BasicNameValuePair("chargeType", r.getChargeType()));
		params.add(new BasicNameValuePair("inputValue", r.getInputValue()));
		params.add(new BasicNameValuePair("couponId", r.getCouponId()));
		request = new Thread() {
			@Override
			public void run() {
				String data = ApiClient.request(name, params);
				// "99" stays when ApiClient returns its error marker or an empty body. Any parsed
				// reply maps to "1" only when its result is "1", so a result of "0" or a missing
				// one gives "2".
				String result = "99";
				if (!ApiClient.errorMessage.equals(data) && !StringUtils.isEmpty(data)) {
					Map<String, String> reply = toStrings(JSON.parseObject(data));
					result = "1".equals(reply.get("result")) ? "1" : "2";
					if ("1".equals(result) && "startcharge".equals(name)) {
						// Only a successful start stores the reply, flattened to strings, in
						// AppConfig.startInfo; a successful stop leaves it as it was.
						AppConfig.startInfo = reply;// 启动的终端信息，充电详情页显示
					}
				}
				// The check and the clear run under the same lock as send and cancelRequest, so a
				// cancel made before this point always suppresses the event.
				synchronized (ChargeManager.this) {
					if (request != this) {// 请求已取消
						return;
					}
					request = null;
				}
				// Posted from the worker thread and outside the lock.
				EventBus.getDefault().post(new StopChargeEvent(result));
			}
		};
		request.start();
	}

	public void startStatusQuery(String userId, String loginId) {
		query("chargingstatus", userId, loginId);
	}

	public void startOrderQuery(String userId, String loginId) {
		query("chargingorder", userId, loginId);
	}

	/**
	 * Stops the previous timer first, so switching from status to order polling never leaves two
	 * timers posting.
	 */
	private synchronized void query(final String name, String userId, String loginId) {
		stopQuery();
		final List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("userId", userId));
		params.add(new BasicNameValuePair("loginId", loginId));
		// The task keeps this local reference. After stopQuery or a newer query, queryTimer no
		// longer matches it, and a reply that was already in flight is discarded.
		final Timer timer = new Timer();
		queryTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				String data = ApiClient.request(name, params);
				// Failed or empty replies are skipped without an event; the next tick tries again
				// one period later.
				if (ApiClient.errorMessage.equals(data) || StringUtils.isEmpty(data)) {
					return;
				}
				JSONObject reply = JSON.parseObject(data);
				synchronized (ChargeManager.this) {
					// A reply without "status" is not posted, but polling goes on.
					if (queryTimer != timer || reply.getString("status") == null) {// 已停止或尚无充电信息
						return;
					}
				}
				// A missing "data" object becomes an empty map through toStrings.
				EventBus.getDefault().post(new ChargeStatusEvent(reply.getString("status"),
						toStrings(reply.getJSONObject("data"))));
			}
		}, 0, QUERY_PERIOD);
	}

	/**
	 * cancel stops later runs; a run already executing finishes but then fails the queryTimer
	 * check.
	 */
	public synchronized void stopQuery() {
		if (queryTimer != null) {
			queryTimer.cancel();
			queryTimer = null;
		}
	}

	/**
	 * Only clears the reference. The thread keeps running and its request still reaches the
	 * server, but its event is dropped.
	 */
	public synchronized void cancelRequest() {
		request = null;
	}

	public void release() {
		stopQuery();
		cancelRequest();
	}

	/**
	 * Turns each value into text with String.valueOf, so 12.5 becomes "12.5". A null object gives
	 * an empty map, and null values stay null.
	 */
	private static Map<String, String> toStrings(JSONObject object) {
		Map<String, String> map = new HashMap<String, String>();
		if (object != null) {
			for (Map.Entry<String, Object> e : object.entrySet()) {
				map.put(e.getKey(), e.getValue() == null ? null : String.valueOf(e.getValue()));
			}
		}
		return map;
	}
}
