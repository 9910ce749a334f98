/*
 * Shows a static about screen whose back button and system back both close the activity with a
 * slide-out transition.
 */
package com.renvarex.fliper;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.renvarex.fliper.data.Constants;

public class AboutActivity extends Activity {
	private static final String TAG = "AboutActivity";
	private Button mBackButton;
		
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		Constants.dprint(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
        setContentView(R.layout.about);
		
		mBackButton = (Button) findViewById(R.id.back_btn);
		mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	onBackPressed();
            }
        });
    }
	
	/**
	 * Finishing and then overriding the transition plays left_in/right_out, the reverse of the
	 * slide used when opening screens, so the exit looks like moving back.
	 */
	@Override
    public void onBackPressed() {
        Constants.dprint(TAG, "onBackPressed");
        finish();
        overridePendingTransition(R.animator.left_in, R.animator.right_out);
        
    }

}
