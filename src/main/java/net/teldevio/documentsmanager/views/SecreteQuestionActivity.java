/*
 * Lets the user pick a secret question from a string-array resource and type an answer, then saves
 * both to "dm_preferences" under the keys SecreteAnswerActivity reads. selectQuestion opens a list
 * dialog; the chosen entry is kept in secreteQuestion and shown as the select button's label. done
 * saves only when a question has been chosen and the answer is non-empty. When it saves, it also
 * stores the current time under "time_name" in "session_preferences_name", then finishes with
 * RESULT_OK.
 */
package net.teldevio.documentsmanager.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.crittercism.app.Crittercism;
import com.google.analytics.tracking.android.EasyTracker;

import java.util.Date;

import net.teldevio.documentsmanager.R;
import com.elrilor.front.SessionActivity;

public class SecreteQuestionActivity extends SessionActivity {
	private SharedPreferences prefs;
	private String[] questions;
	private EditText answerEditText;
	private Button select;
	/**
	 * Null until an item is picked in the dialog; done treats null as "no question chosen".
	 */
	private String secreteQuestion;
	private String answer;
	private TextView textMessages;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    Crittercism.initialize(getApplicationContext(), 
	    		getResources().getString(R.string.crittercism_app_id));
		setContentView(R.layout.secrete_question_activity);
		prefs = getSharedPreferences("dm_preferences", Context.MODE_PRIVATE);
		questions=getResources().getStringArray(R.array.secrete_questions);
		answerEditText=(EditText)findViewById(R.id.answer);
		select=(Button)findViewById(R.id.select);
		textMessages = (TextView)findViewById(R.id.textMessages);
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
	 
	
	public void selectQuestion(View v){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle(getResources().getString(R.string.passcodes_choose_secret_question))
		        .setItems(questions, new DialogInterface.OnClickListener() {
		            @Override
					public void onClick(DialogInterface dialog, int which) {
		            	// which is the index of the tapped item in the questions array passed to
		            	// setItems, so it is always in range.
		            	SecreteQuestionActivity.this.secreteQuestion = questions[which];
		            	select.setText(secreteQuestion);
		            }
		        });
		AlertDialog alert = builder.create();
		alert.show();
	}
	
	@SuppressLint("CommitPrefEdits")
	public void done(View v){
		  answer=answerEditText.getText().toString();
		  // Only length is checked, so an answer of spaces is accepted and saved as typed.
		  if(answer.length()>0 && secreteQuestion!=null){
			  Editor editor=prefs.edit();
			  editor.putString("secerete_question", secreteQuestion);
			  editor.putString("secerete_answer", answer);
			  editor.commit();
			  // Saves the moment of saving in milliseconds since the epoch under "time_name" in a
			  // separate preferences file.
			  SharedPreferences sessionPrefs = getSharedPreferences("session_preferences_name", Context.MODE_PRIVATE); 
			  Editor sessionEditor = sessionPrefs.edit();
		     sessionEditor.putLong("time_name", (new Date()).getTime());
		     sessionEditor.commit();
			  Intent intent = new Intent();
				setResult(RESULT_OK,intent);
				finish();
		  }else if(answer.length()==0){
			  textMessages.setText(getResources().getString(R.string.passcodes_invalid_answer));
		  }else{
			  // Reached only with a non-empty answer and no question chosen.
			  textMessages.setText(getResources().getString(R.string.passcodes_select_question));
		  }
	  }
	
}
