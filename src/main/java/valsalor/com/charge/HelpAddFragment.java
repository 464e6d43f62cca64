/*
 * Builds the feedback form: the user types a message, picks suggestion or problem, picks a station
 * for a problem, and may attach up to two photos from the camera or gallery. onCreateView starts a
 * background fetch of the station list. stationsHandler then turns that reply into spinner items
 * on the main thread, and restoreFeedbackType presets the type from AppConfig.selectedStationId.
 * Tapping a picture view sets picIndex before the camera or gallery is launched, and
 * onActivityResult compresses the chosen image into photoDir and stores it in that slot of
 * photoFiles. Submitting checks the text and station, uploads fields and files on a worker thread,
 * and submitHandler reports the outcome back on the main thread.
 */
package valsalor.com.charge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;

import valsalor.com.util.ApiClient;
import valsalor.com.util.AppConfig;
import valsalor.com.util.FileUtils;
import valsalor.com.util.StringUtils;
import valsalor.com.activity.MainActivity;
import valsalor.com.dialog.ImagePickerDialog;
import valsalor.com.bean.SelectBean;
import valsalor.com.charge.adapter.SelectGirdDropDownAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;

/**
 * 反馈提交
 */
public class HelpAddFragment extends BaseFragment {
    /**
     * Cast from getActivity() in onCreateView; both handlers and the listeners use it for toasts,
     * the loading indicator and navigation.
     */
    private MainActivity activity = null;

    private RadioGroup feedbackTypeGroup;
    private RadioButton suggestRadio;
    private RadioButton problemRadio;
    private ImageView picOneView, picTwoView;
    /**
     * Slot (0 or 1) of photoFiles that the next activity result fills; the picker listener of the
     * tapped image sets it just before launching the camera or gallery.
     */
    private int picIndex = 0;
    /**
     * One dialog serves both picture views; each tap installs a new listener, so the slot used is
     * the one of the view tapped last.
     */
    private ImagePickerDialog imagePicker = null;
    /**
     * Written by the loading thread and read by stationsHandler once message 1 arrives, so the
     * message hands the value over between threads.
     */
    String stationJson;
    private LinearLayout stationSelectLayout;
    //  电站选择
    private Spinner stationSpinner;
    /**
     * Replaced by a new adapter when the stations arrive; the spinner's item listener always uses
     * whichever adapter is current.
     */
    private SelectGirdDropDownAdapter stationAdapter;

    private EditText requestText = null;// 留言框
    private Button submitButton = null;// 提交按钮

    //  电站列表
    private List<SelectBean> stations = new ArrayList<SelectBean>();
    /**
     * Sent as the requestType field; the value 2 makes submit insist on a positive stationId.
     */
    private int requestType = 1;// 留言类型  1:建议 2:问题
    /**
     * Set from AppConfig in restoreFeedbackType or by the spinner; for problem feedback, submit
     * parses it with Integer.valueOf.
     */
    private String stationId = "";// 问题电站

    /**
     * Two slots that stay null until a photo is chosen; null slots are skipped when the upload map
     * is built.
     */
    private File[] photoFiles = new File[2];// 存放照片

    /**
     * Holds both the raw camera captures and the compressed copies; it is emptied when the view
     * state is restored and after a successful submit.
     */
    private String photoDir = Environment.getExternalStorageDirectory() + "/valsalor";

    /**
     * Camera output target: takePhoto creates it, and request 1 in onActivityResult compresses it
     * and then deletes it.
     */
    File photoFile;

    @SuppressLint("HandlerLeak")
    private Handler stationsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:// 加载电站列表
                    // A new list is built rather than the old one cleared, so a fresh adapter is
                    // created for it below.
                    stations = new ArrayList<SelectBean>();
                    // Parses the reply as a JSON array whose elements are objects carrying id and
                    // name.
                    List<com.alibaba.fastjson.JSONObject> stationList = (List<com.alibaba.fastjson.JSONObject>) JSON.parse(stationJson);
                    int index = 0, selection = 0;
                    for (com.alibaba.fastjson.JSONObject json : stationList) {
                        // The id is cast to int, so the server must send it as a JSON integer. It
                        // is compared as a string with AppConfig.selectedStationId.
                        int id = (int) json.get("id");
                        String name = (String) json.get("name");
                        // selection stays 0 when no id matches, so the first station is
                        // preselected. setSelection then fires onItemSelected, which overwrites
                        // stationId.
                        if (AppConfig.selectedStationId.equals(id + "")) {
                            selection = index;
                        }
                        stations.add(new SelectBean(id + "", name));
                        index++;
                    }
                    // The new adapter is set before setSelection, so the selected position refers
                    // to the new items.
                    stationAdapter = new SelectGirdDropDownAdapter(activity, stations);
                    stationSpinner.setAdapter(stationAdapter);
                    stationSpinner.setSelection(selection);
                    break;
            }
        }

    };

    private TextWatcher requestTextWatcher = new TextWatcher() {
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void afterTextChanged(Editable s) {
            // An empty field turns the button grey and any text turns it blue; this is only a
            // visual hint, since onClick checks the text again.
            if (StringUtils.isEmpty(requestText.getText().toString())) {
                submitButton.setBackgroundResource(R.drawable.shape_gray);
            } else {
                submitButton.setBackgroundResource(R.drawable.shape_blue);
            }
        }
    };

    /**
     * Binds the views and listeners, then starts the station load and sets the default type; the
     * load is asynchronous, so restoreFeedbackType runs before the stations arrive.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.help_add_layout, container, false);//反馈内容
        activity = (MainActivity) getActivity();
        requestText = (EditText)view.findViewById(R.id.request_text);//问题
        requestText.addTextChangedListener(requestTextWatcher);

        submitButton = (Button)view.findViewById(R.id.bn_submit);//提交按钮
        submitButton.setOnClickListener(clickListener);

        feedbackTypeGroup = (RadioGroup)view.findViewById(R.id.feedback_type);//反馈类型

        suggestRadio = (RadioButton)view.findViewById(R.id.type_suggest);// 建议
        problemRadio = (RadioButton)view.findViewById(R.id.type_problem);// 问题

        // This listener uses stationSelectLayout, which is looked up further down. It first fires
        // from restoreFeedbackType, after that lookup, so any code that checks a radio must stay
        // below it.
        feedbackTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){//单选框点击
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.type_suggest:// 反馈类型为 建议
                        requestType = 1;
                        stationSelectLayout.setVisibility(View.GONE);//电站选择取消显示
                        break;
                    case R.id.type_problem:// 反馈类型为 问题，显示电站选择
                        requestType = 2;
                        stationSelectLayout.setVisibility(View.VISIBLE);//电站选择显示
                        break;
                }
            }
        });

        picOneView = (ImageView)view.findViewById(R.id.add_pic_one);//添加图片
        picOneView.setOnClickListener(clickListener);
        picTwoView = (ImageView)view.findViewById(R.id.add_pic_two);//添加图片
        picTwoView.setOnClickListener(clickListener);

        stationSelectLayout = (LinearLayout)view.findViewById(R.id.station_select_layout);//电站选择
        stationSpinner = (Spinner)view.findViewById(R.id.station_select);
        // Starts with the still-empty list so the spinner has an adapter before the stations load.
        stationAdapter = new SelectGirdDropDownAdapter(activity, stations);
        stationSpinner.setAdapter(stationAdapter);
        // Keeps the adapter's highlighted row and stationId in step with the spinner's current
        // position.
        stationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                stationAdapter.setSelectedPosition(position);
                stationId = stations.get(position).getVal();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        imagePicker = new ImagePickerDialog(activity);
        loadStations();
        restoreFeedbackType();

        return view;
    }

    /**
     * 恢复默认的反馈类型
     */
    private void restoreFeedbackType() {
        // Drops any earlier photo choices. For example, with selectedStationId "12" the problem
        // radio is checked, the listener sets requestType 2 and shows the station row, and
        // stationId becomes "12"; when the id is empty, the suggestion radio is checked and the
        // row is hidden.
        photoFiles = new File[2];
        if (StringUtils.isEmpty(AppConfig.selectedStationId)) {
            problemRadio.setChecked(false);
            suggestRadio.setChecked(true);
        } else {
            suggestRadio.setChecked(false);
            problemRadio.setChecked(true);
            stationId = AppConfig.selectedStationId;
        }
    }

    /**
     * Runs after the framework restores view state, so clearing the text here overrides any
     * restored text; it also deletes the files left in photoDir.
     */
    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        requestText.setText("");
        submitButton.setBackgroundResource(R.drawable.shape_gray);
        FileUtils.clearDir(photoDir);
    }

    /**
     * Does the network request on its own thread. On an error reply or an empty reply, what stays
     * 0, so the message is still sent but the handler ignores it.
     */
    private void loadStations(){
        Runnable runnable = new Runnable(){
            public void run() {
                Message msg = new Message();
                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

                stationJson = ApiClient.request("getstations", params);
                if (ApiClient.errorMessage.equals(stationJson) || StringUtils.isEmpty(stationJson)) {
                } else {
                    msg.what = 1;
                }
                stationsHandler.sendMessage(msg);
            }
        };
        new Thread(runnable).start();
    }


    /**
     * Makes photoDir if needed (mkdir creates only the last level), names the file from the
     * current milliseconds, and passes its URI as EXTRA_OUTPUT so the camera writes there; request
     * code 1 routes the result.
     */
    public void takePhoto() {
        Intent openCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // 文件保存的路径和文件名
        File dir = new File(photoDir);
        if (!dir.exists()) {
            dir.mkdir();
        }

        photoFile = new File(dir, "photo" + System.currentTimeMillis() + ".jpg");

        openCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
        startActivityForResult(openCameraIntent, 1);
    }

    /**
     * Opens the image gallery with request code 2; the returned Intent carries the content URI of
     * the picked image.
     */
    public void pickPhoto() {
        Intent i = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        startActivityForResult(i, 2);
    }

    /**
     * Only RESULT_OK is handled, so a cancelled pick leaves the slot as it was. Both branches
     * compress at quality 30 into a new timestamped file in photoDir and store the path that
     * compressImage returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            String destFilePath;
            File dir = new File(photoDir);
            if (!dir.exists()) {
                dir.mkdir();
            }
            switch (requestCode) {
                case 1:
                    // This name is taken later than the camera file's, so the photoFile.delete()
                    // below removes only the raw capture.
                    destFilePath = photoDir + "/photo" + System.currentTimeMillis() + ".jpg";

                    destFilePath = FileUtils.compressImage(photoFile.getPath(), destFilePath, 30);
                    photoFiles[picIndex] = new File(destFilePath);
                    photoFile.delete();
                    // Filling slot 0 reveals the second picture view so a second photo can be
                    // added; slot 1 only updates its preview.
                    if (picIndex == 0) {
                        picOneView.setImageURI(Uri.fromFile(photoFiles[picIndex]));
                        picTwoView.setVisibility(View.VISIBLE);
                    } else if (picIndex == 1) {
                        picTwoView.setImageURI(Uri.fromFile(photoFiles[picIndex]));
                    }
                    break;
                case 2:
                    // Resolves the content URI to a file path through the DATA column; when the
                    // cursor is null, imagePath stays empty.
                    String[] proj = {MediaStore.Images.Media.DATA};
                    Cursor cursor = activity.managedQuery(data.getData(), proj, null, null, null);
                    String imagePath = "";
                    if (cursor != null) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        cursor.moveToFirst();
                        imagePath = cursor.getString(column_index);
                    }
                    destFilePath = photoDir + "/photo" + System.currentTimeMillis() + ".jpg";

                    destFilePath = FileUtils.compressImage(imagePath, destFilePath, 30);
                    photoFiles[picIndex] = new File(destFilePath);
                    if (picIndex == 0) {
                        // The preview shows the picked URI itself, while the compressed file is
                        // what gets uploaded.
                        picOneView.setImageURI(data.getData());
                        picTwoView.setVisibility(View.VISIBLE);
                    } else if (picIndex == 1) {
                        picTwoView.setImageURI(data.getData());
                    }
                    break;
            }
        }
    }

    /**
     * Held in a field so the upload runnable reads the text captured at the moment of the click.
     */
    String requestMsg = "";// 提交内容
    /**
     * Shared by the submit button and both picture views, and dispatches on the view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        public void onClick(View v) {

            switch (v.getId()) {
                case R.id.bn_submit:// 提交留言
                    requestMsg = requestText.getText().toString();
                    if (StringUtils.isEmpty(requestMsg)) {
                        Toast.makeText(activity, "请输入要反馈的问题！", Toast.LENGTH_SHORT).show();
                    } else if (requestType == 2 && (StringUtils.isEmpty(stationId) || Integer.valueOf(stationId) <= 0)) {// 问题提交
                        Toast.makeText(activity, "请选择问题电站！", Toast.LENGTH_SHORT).show();
                    } else {
                        // Paired with hideLoading in submitHandler, which runs for every result
                        // code.
                        activity.showLoading();
                        Runnable runnable = new Runnable() {
                            public void run() {
                                Message msg = new Message();
                                Map<String, String> params = new HashMap<String, String>();
                                params.put("userId", AppConfig.getUserId());
                                params.put("loginName", AppConfig.getLoginId());
                                params.put("requestMsg", requestMsg);
                                params.put("requestType", "" + requestType);
                                params.put("stationId", stationId);

                                // Files are keyed by name, and the timestamped names keep two
                                // photos apart; the map is empty when no photo was chosen.
                                Map<String, File> files = null;
                                if (photoFiles != null) {
                                    files = new HashMap<String, File>();
                                    for (File file : photoFiles) {
                                        if (file != null) {
                                            files.put(file.getName(), file);
                                        }
                                    }
                                }
                                // An error reply maps to 1 and the exact reply "1" maps to 3
                                // (success); any other reply maps to 2.
                                String result = ApiClient.upload("addfeedback", params, files);
                                if (ApiClient.errorMessage.equals(result)) {
                                    msg.what = 1;
                                } else if ("1".equals(result)) {
                                    msg.what = 3;
                                } else {
                                    msg.what = 2;
                                }
                                submitHandler.sendMessage(msg);
                            }
                        };
                        new Thread(runnable).start();
                    }

                    break;
                case R.id.add_pic_one:
                    imagePicker.show();
                    imagePicker.setListener(new ImagePickerDialog.ImagePickerListener() {
                        @Override
                        public void onSelected(int index) {
                            picIndex = 0;
                            if (index == 1) {
                                pickPhoto();
                            } else {
                                takePhoto();
                            }
                            imagePicker.dismiss();
                        }
                    });
                    break;
                case R.id.add_pic_two:
                    imagePicker.show();
                    imagePicker.setListener(new ImagePickerDialog.ImagePickerListener() {
                        @Override
                        public void onSelected(int index) {
                            picIndex = 1;
                            if (index == 1) {
                                pickPhoto();
                            } else {
                                takePhoto();
                            }
                            imagePicker.dismiss();
                        }
                    });
                    break;
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private Handler submitHandler = new Handler() {
        public void handleMessage(Message msg) {

            switch (msg.what) {
                case 1: // 错误提示
                    Toast.makeText(activity,ApiClient.errorMessage,Toast.LENGTH_SHORT).show();
                    break;
                case 2:// 请求出错
                    Toast.makeText(activity,R.string.request_error,Toast.LENGTH_SHORT).show();
                    break;
                case 3:// 提交成功
                    // After a successful upload, removes the local photos and leaves the form
                    // through handleBack.
                    FileUtils.clearDir(photoDir);
                    Toast.makeText(activity,"提交成功",Toast.LENGTH_SHORT).show();
                    activity.handleBack();
                    break;
            }
            activity.hideLoading();
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        // Records this screen's tag in the static MainActivity.currFragTag each time the fragment
        // resumes.
        MainActivity.currFragTag = "反馈提交";
    }
}
