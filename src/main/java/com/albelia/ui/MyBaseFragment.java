/*
 * Base fragment for screens hosted by a FragmentStackActivity. Header updates, loader, resume
 * data, navigation and previous-fragment lookups all cast getActivity() to that class, and each of
 * these is skipped or returns a default when the fragment is detached. onViewCreated and
 * onHiddenChanged act as the show and hide hooks: each refreshes the header, and unhiding also
 * delivers any pending resume data. Resource and database getters return neutral defaults when the
 * fragment is not attached. Navigation helpers always target R.id.container.
 */
package com.albelia.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.albelia.Logger;
import com.albelia.R;
import com.albelia.ui.views.Header;
import com.albelia.utils.ViewOnGlobalLayoutListener;
import com.albelia.utils.database.DatabaseHelper;

public class MyBaseFragment extends Fragment {

    /**
     * Set by the host through setOnFragmentReloadListener and called by reloadFragment; it stays
     * null until then.
     */
    private OnFragmentReloadListener mOnFragmentReloadListener;
    private OnFragmentInflatedListener mOnFragmentInflatedListener;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        updateHeader();

        // The inflate listener must be set before onViewCreated runs. If it is set later, the
        // layout observer is never registered.
        if(mOnFragmentInflatedListener != null)
            listenForViewInflate(view);

        Logger.l("fragment: " + this.getClass().getSimpleName() + " Created");
    }

    /**
     * Hide/show transactions do not call onResume or onPause, so this hook does the same per-show
     * work instead: it refreshes the header and passes any stored resume data to handleOnResume.
     */
    @Override
	public void onHiddenChanged(boolean hidden) {
        if(!hidden){
            updateHeader();
            Object resumeFragData = getResumeFragmentData();
            if(resumeFragData != null)
                handleOnResume(resumeFragData);

            Logger.l("fragment: " + this.getClass().getSimpleName() + " Resumed");
        } else {
            Logger.l("fragment: " + this.getClass().getSimpleName() + " Paused");
        }
    }

    /**
     * Empty body with no super call, so this class and subclasses that keep it add nothing to
     * outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    public interface OnFragmentReloadListener {

        public void onFragmentReload(MyBaseFragment fragment);
    }

    public interface OnFragmentInflatedListener {

        public void onFragmentInflated(View inflatedView);
    }

    public boolean onBackPressed() {
        return false;
    }

    public boolean hasCustomAnimOnBackPressed() {
        return false;
    }

    public void showLoader(boolean show){
        // Does nothing while detached; otherwise the call goes to the host activity's loader.
        if (getActivity() != null)
            ((FragmentStackActivity) getActivity()).showLoader(show);
    }

    public void setOnFragmentInflatedListener(OnFragmentInflatedListener onFragmentInflatedListener) {
        mOnFragmentInflatedListener = onFragmentInflatedListener;
    }

    public void setOnFragmentReloadListener(OnFragmentReloadListener listener) {
        mOnFragmentReloadListener = listener;
    }

    /**
     * Returns "" while detached. When attached, it returns whatever the app-string repository
     * holds for the key.
     */
    public String getAppStringValue(String key){
        String Appstring =  "";
        if (getActivity() != null)
            Appstring = DatabaseHelper.getInstance(getActivity()).getAppStringRepo().getDataByAppStringKey(key);

        return Appstring;
    }

    public String getPageContentValue(String key){
        String pageKeyValue=  "";
        if (getActivity() != null)
            pageKeyValue = DatabaseHelper.getInstance(getActivity()).getPageContentRepo().getDataByPageContentKey(key);

        return pageKeyValue;
    }

    public boolean getBooleanRes(int id){
        boolean toRet = false;
        if(isAdded())
            toRet = getResources().getBoolean(id);

        return toRet;
    }

    public String getStringRes(int id){
        String toRet = "";
        if(isAdded())
            toRet = getResources().getString(id);

        return toRet;
    }

    public int getIntegerRes(int id){
        // -1 is returned while detached, so a caller cannot tell it apart from a real resource
        // value of -1.
        int toRet = -1;
        if(isAdded())
            toRet = getResources().getInteger(id);

        return toRet;
    }

    public int getColorRes(int id){
        // 0 is returned while detached, which as a color int is fully transparent.
        int toRet = 0;
        if(isAdded())
            toRet = getResources().getColor(id);

        return toRet;
    }

    public boolean shouldShowOpenTableBubble(){
        return false;
    }

    public boolean shouldSwitchPausedFragment(){
        return false;
    }

    protected void updateHeader() {
        // nothing
    }

    protected boolean canGoBack() {
        return true;
    }

    protected void handleOnResume(Object resumeFragData) {
        // override this when data was set during onPause
    }

    /**
     * The data is stored on the host activity, not on the fragment, and is later read back through
     * getResumeFragmentData.
     */
    protected void setResumeFragmentData(Object data) {
        if(getActivity() != null) {
            ((FragmentStackActivity)getActivity()).setResumeFragmentData(data);
        }
    }

    protected Object getResumeFragmentData() {
        // Returns null when detached, and onHiddenChanged treats null as nothing to deliver.
        return ((getActivity() == null) ? null : (((FragmentStackActivity)getActivity()).getResumeFragmentData()));
    }

    protected void reloadFragment(MyBaseFragment mNewFragment){
        // The new fragment is passed to the listener. Without a listener the call does nothing.
        if(mOnFragmentReloadListener != null)
            mOnFragmentReloadListener.onFragmentReload(mNewFragment);
    }

    /**
     * Uses animation TRANS_SLIDE when none is given; the same default applies in switchFragment.
     */
    protected void replaceFragment(MyBaseFragment fragment) {
        if(getActivity() != null) {
            ((FragmentStackActivity)getActivity()).replaceFragment(R.id.container, fragment, FragmentStackActivity.TRANS_SLIDE);
        }
    }

    protected void replaceFragment(MyBaseFragment fragment, int anim) {
        if(getActivity() != null) {
            ((FragmentStackActivity)getActivity()).replaceFragment(R.id.container, fragment, anim);
        }
    }

    /**
     * Defaults to TRANS_SLIDE, matching the single-argument replaceFragment.
     */
    protected void switchFragment(MyBaseFragment fragment) {
        if(getActivity() != null) {
            ((FragmentStackActivity)getActivity()).switchFragment(fragment, R.id.container, FragmentStackActivity.TRANS_SLIDE);
        }
    }

    protected void switchFragment(MyBaseFragment fragment, int anim) {
        if(getActivity() != null) {
            ((FragmentStackActivity)getActivity()).switchFragment(fragment, R.id.container, anim);
        }
    }

    protected Header getHeader() {
        return ((getActivity() == null) ? null : ((FragmentStackActivity)getActivity()).getHeader());
    }

    protected String getPrevFragmentName() {
        String retVal = "";

        if(getActivity() != null) {
            retVal = ((FragmentStackActivity)getActivity()).getPrevFragmentName();
            // A null name from the host is turned into "", so callers can compare the result
            // without a null check.
            if(retVal == null) {
                retVal = "";
            }
        }

        return retVal;
    }

    protected void gotoHome(){
        Intent i = new Intent(getActivity(),HomeActivity.class);
        // CLEAR_TASK together with NEW_TASK empties the current task and starts HomeActivity as
        // its new root. The current activity then fades out and finishes.
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        getActivity().startActivity(i);
        getActivity().overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        getActivity().finish();
    }

    protected void showErrorMessage (int title, int message){
        AlertDialog.Builder fail = new AlertDialog.Builder(getActivity());
        fail.setIcon(android.R.drawable.ic_dialog_alert);
        fail.setTitle(title);
        fail.setMessage(message);
        // The OK handler is empty; the button press itself dismisses the AlertDialog.
        fail.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        fail.show();
    }

    private void listenForViewInflate(View v) {
        v.getViewTreeObserver().addOnGlobalLayoutListener(new ViewOnGlobalLayoutListener(v) {

            @Override
            public void onGlobalLayout() {
                super.onGlobalLayout();

                // The callback is skipped once the fragment's view is gone or the listener has
                // been cleared. Otherwise it receives the view from getInflatedView().
                if(MyBaseFragment.this.getView() == null || mOnFragmentInflatedListener == null)
                    return;

                mOnFragmentInflatedListener.onFragmentInflated(getInflatedView());

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
