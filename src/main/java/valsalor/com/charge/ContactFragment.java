/*
 * Shows contact and agreement links. The two agreement buttons open the same agreement screen,
 * told apart by AppConfig.serviceProtocolType, and the two phone numbers are dialed straight from
 * the text each view shows.
 */
package valsalor.com.charge;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import valsalor.com.util.AppConfig;
import valsalor.com.activity.MainActivity;

public class ContactFragment extends BaseFragment {
	private MainActivity activity;
	// 用户服务协议文本
	private TextView rentServiceView;
	private TextView chargingServiceView;
	// 联系客服文本
	private TextView servicePhoneView; 
	private TextView servicePhoneTwoView; 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.contact_layout, container, false);
		activity = (MainActivity) getActivity();
		this.rentServiceView = (TextView) layout.findViewById(R.id.btn_rent_service);
		this.rentServiceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both buttons open the same screen title. Only serviceProtocolType differs, so it
				// must be set before showFragment.
				AppConfig.serviceProtocolType = "rent";
				activity.showFragment("用户服务协议");
			}
		});
		this.chargingServiceView = (TextView) layout.findViewById(R.id.btn_charging_service);
		this.chargingServiceView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppConfig.serviceProtocolType = "charging";
				activity.showFragment("用户服务协议");
			}
		});
		this.servicePhoneView = (TextView) layout.findViewById(R.id.service_phone);
		this.servicePhoneView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// ACTION_CALL starts the call without a dialer step and needs the CALL_PHONE
				// permission. The number comes from the view's current text, so changing that text
				// changes the number dialed.
				Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + servicePhoneView.getText()));
				startActivity(dialIntent);
			}
		});
		this.servicePhoneTwoView = (TextView) layout.findViewById(R.id.service_phone_two);
		this.servicePhoneTwoView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Built the same way as the first number, from this view's own text.
				Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + servicePhoneTwoView.getText()));
				startActivity(dialIntent);
			}
		});
		return layout;
	}
	
	@Override
	public void onResume() {
		// Stores this screen's label in MainActivity's static currFragTag each time the screen
		// resumes.
		super.onResume();
		MainActivity.currFragTag = "联 系 客 服";
	}
}
