/*
 * Shows a three-button dialog for choosing an image source and passes the choice to the listener
 * set through setListener: 0 for camera, 1 for gallery. Cancel only dismisses the dialog, and a
 * pick does not close it.
 */
package valsalor.com.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import valsalor.com.charge.R;

/**
 * 选择图片来源：拍照（0）或相册（1）
 */
public class ImagePickerDialog extends Dialog implements View.OnClickListener {

	public interface ImagePickerListener {
		void onSelected(int index);
	}

	private ImagePickerListener listener;

	public ImagePickerDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_image_picker);
		findViewById(R.id.picker_camera).setOnClickListener(this);
		findViewById(R.id.picker_gallery).setOnClickListener(this);
		findViewById(R.id.picker_cancel).setOnClickListener(this);
	}

	public void setListener(ImagePickerListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.picker_cancel) {
			dismiss();
		} else if (listener != null) {
			// Any button other than cancel or camera maps to 1. With no listener set, a camera or
			// gallery click does nothing.
			listener.onSelected(v.getId() == R.id.picker_camera ? 0 : 1);
		}
	}
}
