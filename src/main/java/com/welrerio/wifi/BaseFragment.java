package com.welrerio.wifi;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {

    BaseFragment self = this;
    protected ActivityBase activity = null;
    protected boolean activityReady = false;
    protected  boolean userVisible = false;


    /**
     * Assumes the host is an ActivityTabBase. Any other host throws ClassCastException.
     */
    public ActivityTabBase getTabActivity(){
        return (ActivityTabBase)getActivity();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        userVisible = isVisibleToUser;
        super.setUserVisibleHint(isVisibleToUser);
    }

    /**
     * activity is set on attach, before onCreateView and onViewCreated use it; activityReady stays
     * false until the host activity has finished onCreate.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (ActivityBase)getActivity();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activityReady = true;
    }
}
