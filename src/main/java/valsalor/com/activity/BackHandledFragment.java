/*
 * Base for fragments that take part in back-key handling: onCreate requires the hosting activity
 * to implement BackHandledInterface and keeps it, and each onStart hands this fragment to that
 * host as the one now on top.
 */
package valsalor.com.activity;

import android.app.Fragment;
import android.os.Bundle;

/**
 * 处理fragment按返回键
 */
public abstract class BackHandledFragment extends Fragment {

    protected BackHandledInterface backHandledInterface;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!(getActivity() instanceof BackHandledInterface)) {
            throw new ClassCastException("Hosting Activity must implement BackHandledInterface");
        } else {
            this.backHandledInterface = (BackHandledInterface) getActivity();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // 告诉FragmentActivity，当前Fragment在栈顶
        backHandledInterface.setBackHandledFragment(this);
    }
}
