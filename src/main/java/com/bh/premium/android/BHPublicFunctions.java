/*
 * Starts an activity for an ACTION_SEND plain-text intent that has a fixed recipient and subject,
 * launched from the given activity.
 */
package com.bh.premium.android;

import android.app.Activity;
import android.content.Intent;

public class BHPublicFunctions {
	public	void	doSendMail(Activity contextTemp)
	{
		   Intent mail = new Intent(android.content.Intent.ACTION_SEND);
           String[] receiver = new String[]{"support@mail.example"};
           String[] subject = new String[]{"BH PREMIUM REPORT"};
           // EXTRA_EMAIL takes a string array, while the subject goes in as a single string.
           mail.putExtra(android.content.Intent.EXTRA_EMAIL, receiver);
           mail.putExtra(android.content.Intent.EXTRA_SUBJECT,subject[0]);
           mail.setType("text/plain");

           // Throws ActivityNotFoundException when no app handles the intent.
           contextTemp.startActivity(mail); 
	}
}
