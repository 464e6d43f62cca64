/*
 * Loads the city list from the raw cities resource at creation, one String array per non-blank
 * line split on commas. It shows the list with a letter header on the first city of each letter
 * group. Picking a city writes its name and code to AppConfig and returns RESULT_OK with no data
 * Intent, so the caller reads the choice from AppConfig. startForResult launches it from a
 * Fragment, so the result is delivered to that fragment's onActivityResult.
 */
package valsalor.com.citysearch;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import valsalor.com.activity.BaseActivity;
import valsalor.com.charge.R;
import valsalor.com.util.AppConfig;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

/**
 * 城市选择：按首字母分组的城市列表（res/raw/cities，每行 "字母,城市,城市编码"，按字母排好），
 * 选中后写入 AppConfig.cityName、cityCode，并把结果交回打开它的 Fragment
 */
public class LetterSortActivity extends BaseActivity {

	/**
	 * Each entry is {letter, name, code}; every line needs at least three fields, since the click
	 * reads index 2.
	 */
	private final List<String[]> cities = new ArrayList<String[]>();

	public static void startForResult(Activity activity, Fragment fragment, int requestCode) {
		fragment.startActivityForResult(new Intent(activity, LetterSortActivity.class), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_letter_sort);
		// try-with-resources closes the reader whether reading ends normally or fails.
		try (BufferedReader reader = new BufferedReader(
				new InputStreamReader(getResources().openRawResource(R.raw.cities), "UTF-8"))) {
			for (String line; (line = reader.readLine()) != null; ) {
				if (line.trim().length() > 0) {
					cities.add(line.trim().split(","));
				}
			}
		} catch (IOException e) {
			// A failed read stops creation with an unchecked exception rather than showing an
			// empty list.
			throw new IllegalStateException(e);
		}
		ListView cityList = (ListView) findViewById(R.id.city_lv);
		cityList.setAdapter(new ArrayAdapter<String[]>(this, R.layout.city_item, R.id.tv_city_name, cities) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView reuses or inflates city_item and puts the array's toString into
				// tv_city_name, which the next lines overwrite with the city name.
				View view = super.getView(position, convertView, parent);
				String[] city = cities.get(position);
				((TextView) view.findViewById(R.id.tv_city_name)).setText(city[1]);
				// 每组第一个城市上显示字母
				TextView letter = (TextView) view.findViewById(R.id.tv_letter);
				letter.setText(city[0]);
				// Example: letters A, A, B show a header on rows 0 and 2 only; this depends on the
				// file being sorted so that each letter forms one run.
				letter.setVisibility(position == 0 || !city[0].equals(cities.get(position - 1)[0]) ? View.VISIBLE : View.GONE);
				return view;
			}
		});
		cityList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppConfig.cityName = cities.get(position)[1];
				AppConfig.cityCode = cities.get(position)[2];
				// No data Intent is attached, so the result travels only through AppConfig.
				setResult(RESULT_OK);
				finish();
			}
		});
	}
}
