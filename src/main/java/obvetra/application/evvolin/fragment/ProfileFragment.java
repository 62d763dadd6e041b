/*
 * Base for the profile-flow fragments hosted by ProfileActivity. It keeps the host activity from
 * attach until detach. In onCreateView it calls initData, setActivityHandler and
 * setActivityToolbar in that order, then returns null. Subclasses call super first and then
 * inflate their own view.
 */
package obvetra.application.evvolin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import obvetra.application.evvolin.ProfileActivity;

public abstract class ProfileFragment extends Fragment implements ProfileActivity.onActivityResultListener, ProfileActivity.onBackPressedListener{

	protected ProfileActivity mCallerActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast fails with ClassCastException if the host is not a ProfileActivity.
		mCallerActivity = (ProfileActivity)activity;	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		initData();
		setActivityHandler();
		setActivityToolbar();
		
		return null;
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		// Cleared here, which is why the AsyncTasks in subclasses check the activity before
		// touching it.
		mCallerActivity = null;
	}
	
	protected abstract void setActivityToolbar();
	protected abstract void initData();

	/**
	 * Registers this fragment as the activity's back-press and activity-result listener.
	 */
	protected void setActivityHandler(){
		mCallerActivity.setOnBackPressedListener(this);
		mCallerActivity.setOnActivityResultListener(this);
	}


	@Override
	public boolean onBack() {
		return false;
	}

	@Override
	public void onActivityResultListener(int requestCode, int resultCode, Intent data) {
	}
}
