/*
 * Collects an email-style account name, a password typed twice and an optional phone number,
 * checks them on the UI thread, then sends them to a server from a worker thread. The click
 * handler builds a parameter map, with the password replaced by MD5.encode of its UTF-8 bytes, and
 * passes it to userRegister. That thread posts one of two message codes to the handler field,
 * which runs on the main thread. On success the handler stores the account fields in the
 * preferences file, sets the point total to 30, and opens LoginActivity before finishing this
 * screen.
 */
package com.qualatra.funwalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.qualatra.funwalk.R;
import com.qualatra.funwalk.util.GlobalCache;
import com.qualatra.funwalk.util.GlobalMethod;
import com.qualatra.funwalk.util.LogPrint;
import com.qualatra.funwalk.util.SharedPreferencesHelper;
import com.qualatra.funwalk.util.http.SyncHttp;
import com.qualatra.indoormap.common.MD5;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class RegisterActivity extends Activity
{
	/**注册成功**/
    private static final int HANDLER_MSG_REGISTER_SUCCESS    = 0;
    /**注册失败**/
    private static final int HANDLER_MSG_REGISTER_FAILED    = HANDLER_MSG_REGISTER_SUCCESS+1;

    private Button btnBack = null;
    private Button btnRegister = null;
    
	private EditText etAccount = null;
	private EditText etPassword = null;
	private EditText etPasswordConfirm = null;
	private EditText etCell = null;
	
	/**
	 * Written only by the handler, after the server reports a successful registration.
	 */
	private SharedPreferencesHelper sp = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_register);

        btnBack = (Button)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener()
        {
			public void onClick(View arg0)
			{
				onBackPressed();
			}
		});

        // Same file name as SaveParkingActivity uses, so both screens read and write one
        // preferences store.
        sp = new SharedPreferencesHelper(this, "NavInfoIndoormapConfig");

		etAccount = (EditText)findViewById(R.id.et_account);

		etPassword = (EditText)findViewById(R.id.et_password);

		etPasswordConfirm = (EditText)findViewById(R.id.et_password_confirm);

		etCell = (EditText)findViewById(R.id.et_phone);

        //注册按钮
        btnRegister = (Button)findViewById(R.id.btn_register);
        btnRegister.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
            	// Checks run in order and stop at the first failure, which shows a toast and moves
            	// focus to that field; nothing is checked or sent unless the network check passes
            	// first.
            	if (GlobalMethod.isNetworkAvailable(RegisterActivity.this))
				{
                    String strMail = etAccount.getText().toString().trim();
                    // The value is trimmed first, so an entry of only spaces counts as empty and
                    // is rejected here.
                    if (strMail.length() <= 0 || !(GlobalMethod.isEmailAddressValid(strMail)))
                    {
                        Toast.makeText(RegisterActivity.this, getResources().getString(R.string.msg_et_mail_missing), Toast.LENGTH_SHORT).show();
                        etAccount.requestFocus();

                        return;
                    }

                    String strPsw = etPassword.getText().toString().trim();
                    if (strPsw.length() <= 0)
                    {
                        Toast.makeText(RegisterActivity.this, getResources().getString(R.string.msg_et_password_missing), Toast.LENGTH_SHORT).show();
                        etPassword.requestFocus();

                        return;
                    }

                    String strPswConfirm = etPasswordConfirm.getText().toString().trim();
                    // Compares the trimmed values, so "abc " and "abc" count as a match.
                    if (strPswConfirm.length() <= 0 || !strPswConfirm.equals(strPsw))
                    {
                        Toast.makeText(RegisterActivity.this, getResources().getString(R.string.msg_et_password_confirm), Toast.LENGTH_SHORT).show();
                        etPasswordConfirm.requestFocus();

                        return;
                    }

                    Map<String,String> mapParam = new HashMap<String,String>();

                    // Any exception while building the map, for example from getBytes or
                    // MD5.encode, ends in the generic failure toast and no request is made.
                    try
                    {
	                    mapParam.put("name", strMail);

	                    byte[] buf = strPsw.getBytes("UTF-8");
	                    String strPswD5 = MD5.encode(buf);
	                    mapParam.put("password", strPswD5);
	                    
	                    String strPhoneNum = etCell.getText().toString().trim();
	                    // An empty phone is allowed and sent as an empty tel value; a non-empty
	                    // one must pass isPhoneNumValid or nothing is sent.
	                    if (strPhoneNum.length() > 0)
		                {
	                    	if (GlobalMethod.isPhoneNumValid(strPhoneNum))
	                    	{
		                        mapParam.put("tel", strPhoneNum);
		                        
		                        userRegister(mapParam);
	                    	}
	                    	else
	                        {
	                            Toast.makeText(RegisterActivity.this, getResources().getString(R.string.msg_et_tel_wrong), Toast.LENGTH_SHORT).show();
	                            etCell.requestFocus();
	                        }
		                }
		                else
		                {
	                        mapParam.put("tel", "");
	                        
	                        userRegister(mapParam);
		                }
                    }
                    catch (Exception e)
                    {
                    	LogPrint.print(e);
                    	
                    	Toast.makeText(RegisterActivity.this, getResources().getString(R.string.msg_register_failed), Toast.LENGTH_SHORT).show();
                    }
				}
				else
				{
					Toast.makeText(RegisterActivity.this, getResources().getString(R.string.toast_msg_no_network), Toast.LENGTH_SHORT).show();
				}
            }
        });
    }

    /**
     * Runs the request on a new thread so the UI thread is not held while waiting; results come
     * back only as handler messages, because views must not be touched from this thread.
     */
    private void userRegister(final Map<String,String> mapParam)
    {
    	new Thread()
        {
            public void run()
            {
            	try
                {
            		String strURL = "http://api.server.example:8080/IndoorMapServer/rs?";
            		
            		// A null return is treated as failure below.
            		byte[] bReturn = SyncHttp.getRequest(strURL, mapParam);
            		
            		JSONObject jsonReturn = null;
                	
                	boolean bFlag = true;
                	
                	if (bReturn != null)
    				{
            			// The reply is decoded as UTF-8 and parsed as JSON; malformed text or a
            			// missing state key throws JSONException, which the catch turns into a
            			// failure message.
            			jsonReturn = new JSONObject(new String(bReturn, "UTF-8"));
            			if (jsonReturn != null)
            			{
            				// Only a state of success, in any letter case, counts: "SUCCESS"
            				// passes, "error" fails.
            				if (jsonReturn.getString("state") != null && jsonReturn.getString("state").equalsIgnoreCase("success"))
                			{
            					bFlag = true;
                			}
            				else
        					{
            					bFlag = false;
        					}
            			}
            			else
    					{
            				bFlag = false;
    					}
    				}
                	else
					{
                		bFlag = false;
					}
                	
                	if (bFlag)
                	{
                		handler.sendEmptyMessage(HANDLER_MSG_REGISTER_SUCCESS);
                	}
                	else
                	{
                		handler.sendEmptyMessage(HANDLER_MSG_REGISTER_FAILED);
                	}
                }
                catch (Exception e)
                {
                	LogPrint.print(e);
                	
                	// Every error path still posts a message, so the user always gets a result
                	// toast.
                	handler.sendEmptyMessage(HANDLER_MSG_REGISTER_FAILED);
                }
            }
        }.start();
    }
    
    /** Handler实现*/
    private Handler handler = new Handler()
    {
        // The handler is created with the activity on the main thread, so messages from
        // userRegister are handled there and may update views.
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                case HANDLER_MSG_REGISTER_SUCCESS:
                    
                	Toast.makeText(RegisterActivity.this, getResources().getString(R.string.msg_register_success), Toast.LENGTH_SHORT).show();
                	// Values are read again from the fields rather than from the sent map, so the
                	// stored password is recomputed the same way as in the click handler.
                	sp.putValue("AccountName", etAccount.getText().toString().trim());
                	sp.putValue("AccountPassword", MD5.encode(etPassword.getText().toString().trim().getBytes(Charset.forName("UTF-8"))));
                	sp.putValue("PhoneNum", etCell.getText().toString().trim());
                	
                	// A new account starts with a total of 30 in the shared cache, assigned before
                	// setPoint is called with this activity.
                	GlobalCache.g_pointTotal = 30L;
                	GlobalMethod.setPoint(RegisterActivity.this);
                	
                    startActivity(new Intent().setClass(RegisterActivity.this, LoginActivity.class));
                    // Finishing removes this form from the back stack, so going back from
                    // LoginActivity does not return here.
                    finish();
                    break;

                case HANDLER_MSG_REGISTER_FAILED:
                	
                	Toast.makeText(RegisterActivity.this, getResources().getString(R.string.msg_register_failed), Toast.LENGTH_SHORT).show();
                    break;

                default:
                    break;
            }
        }
    };
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
    }
    
}
