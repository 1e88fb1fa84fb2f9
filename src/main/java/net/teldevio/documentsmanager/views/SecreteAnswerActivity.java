/*
 * Shows the saved secret question and checks a typed answer against the saved answer, both read
 * once in onCreate from the "dm_preferences" file. done, a click handler taking a View, compares
 * the input with that cached answer. On a match it turns off both passcode-lock flags, sets
 * security_mode to 1 and finishes with RESULT_OK; otherwise it shows an error and stays open. The
 * "secerete_" keys match what SecreteQuestionActivity writes.
 */
package net.teldevio.documentsmanager.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;

import net.teldevio.documentsmanager.R;

public class SecreteAnswerActivity extends Activity {
	private SharedPreferences prefs;
	private String secreteAnswer;
	private EditText answerEditText;
	private String answer;
	private TextView textMessages;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Crittercism.initialize(getApplicationContext(), 
	    		getResources().getString(R.string.crittercism_app_id));
		setContentView(R.layout.secrete_answer_activity);
		prefs = getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
		answerEditText=(EditText)findViewById(R.id.answer);
		textMessages = (TextView)findViewById(R.id.textMessages);
		((TextView)findViewById(R.id.secreteQuestion)).setText(prefs.getString("secerete_question", ""));
		// Cached here, so done compares against the answer as it was when the activity was
		// created.
		secreteAnswer=prefs.getString("secerete_answer", "");

	}
	  @Override
	  protected void onStart() {
	    super.onStart();

	    // Report the activity start to analytics
	    EasyTracker.getInstance(this).activityStart(this);
	  }

	  @Override
	  protected void onStop() {
	    super.onStop();

	    // Stop the analytics tracking
	    EasyTracker.getInstance(this).activityStop(this);
	  }
	  
	  @SuppressLint("CommitPrefEdits")
	  public void done(View v){
		  answer=answerEditText.getText().toString();
		  // Exact, case-sensitive match with no trimming: "Paris " or "paris" will not match
		  // "Paris".
		  if(answer.equals(secreteAnswer)){
			  Editor editor=prefs.edit();
			  editor.putBoolean("passcodeLock", false);
			  editor.putBoolean("protectedFolderPasscodeLock",false);
			  editor.putInt("security_mode", 1);
			  // commit writes synchronously, so the cleared flags are stored before the activity
			  // finishes.
			  editor.commit();
			  Toast.makeText(SecreteAnswerActivity.this, 
					    getResources().getString(R.string.passcodes_reset_successfully), 
					    Toast.LENGTH_SHORT).show();
			  // The result carries no extras; the caller learns only that the reset succeeded.
			  Intent intent = new Intent();
			  setResult(RESULT_OK, intent);
			  finish();
		  }else{
			  // On a mismatch the activity stays open so the user can try again.
			  textMessages.setText(getResources().getString(R.string.invalidAnswer));
		  }
	  }

}
