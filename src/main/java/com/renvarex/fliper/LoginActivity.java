/*
 * Shows a login screen with a back button and a Facebook login button that asks for the
 * public_profile, email and user_friends read permissions. onCreate wires both buttons and creates
 * the CallbackManager. onActivityResult hands each returned result to that manager. The manager
 * then calls the registered callback, which shows a toast on success or cancellation and an error
 * dialog on failure. Leaving the screen by either the on-screen back button or the system back key
 * finishes it with a slide transition.
 */
package com.renvarex.fliper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.renvarex.fliper.data.Constants;

import java.util.Arrays;

public class LoginActivity extends Activity {
    static final String TAG = "LoginActivity";
    
    private Button mBackButton;
    
    /**
     * Created in initFBLoginButton during onCreate and used in onActivityResult, so it must exist
     * before any login result comes back.
     */
    private CallbackManager callbackManager;
    
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        Constants.dprint(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        
        //back button
        mBackButton = (Button) findViewById(R.id.back_btn);
        mBackButton.setOnClickListener(new View.OnClickListener()  {
            @Override
            public void onClick(View v) {
                // Routes the on-screen button through the same path as the system back key, so
                // both exits share the same finish and transition.
                onBackPressed();
            }
        });
        
        initFBLoginButton();
        
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }
    
    @Override  
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Constants.dprint(TAG, "onCreate");
        super.onActivityResult(requestCode, resultCode, data);
        // The login flow returns through onActivityResult; without this forwarding the registered
        // FacebookCallback would never be called.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
    
    @Override
    public void onPause() {
        Constants.dprint(TAG, "onCreate");
        super.onPause();
    }
    
    @Override
    public void onDestroy() {
        Constants.dprint(TAG, "onCreate");
        super.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Constants.dprint(TAG, "onCreate");
        super.onSaveInstanceState(outState);
    }
    
    @Override
    public void onBackPressed() {
        Constants.dprint(TAG, "onBackPressed");
        finish();
        // Called right after finish() so the closing screen uses the left-in/right-out slide
        // instead of the default transition.
        overridePendingTransition(R.animator.left_in, R.animator.right_out);
    }
    
    private void initFBLoginButton() {
        LoginButton loginButton = (LoginButton) findViewById(R.id.login_button);
        // Only these three read permissions are requested; onSuccess logs which of them the user
        // granted or denied.
        loginButton.setReadPermissions(Arrays.asList(
          "public_profile", "email", "user_friends"));
        
        callbackManager = CallbackManager.Factory.create();
        // The callback is bound to this manager, so results must reach it through
        // onActivityResult.
        loginButton.registerCallback(callbackManager, 
                new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Constants.dprint(TAG, 
                                    "FacebookCallback, onSuccess, loginResult.getRecentlyGrantedPermissions():" +
                                    loginResult.getRecentlyGrantedPermissions() + 
                                    ", getRecentlyDeniedPermissions:" + 
                                    loginResult.getRecentlyDeniedPermissions());
                        Toast.makeText(
                                LoginActivity.this,
                                "Success!",
                                Toast.LENGTH_SHORT).show();
                }

                @Override
                 public void onCancel() {
                    Constants.dprint(TAG, "FacebookCallback, onCancel");
                     Toast.makeText(
                                LoginActivity.this,
                                "Cancelled!",
                                Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError(final FacebookException exception) {
                    // The full exception text is logged and also shown to the user as the dialog
                    // message.
                    Log.e(TAG, "FacebookCallback, onError, exception:%s" + exception.toString());
                        new AlertDialog.Builder(LoginActivity.this)
                            .setTitle(R.string.share_failed_dialog_title)
                            .setMessage(exception.toString())
                            .setPositiveButton(R.string.ok_button, null)
                            .show();
                }
            });
    }
}
