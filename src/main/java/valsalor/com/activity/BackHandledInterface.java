package valsalor.com.activity;

/**
 * 承载 BackHandledFragment 的 Activity 记录栈顶的 Fragment
 */
public interface BackHandledInterface {
    void setBackHandledFragment(BackHandledFragment backHandledFragment);
}
