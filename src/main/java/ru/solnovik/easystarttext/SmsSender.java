/*
 * Sends a command text by SMS to the phone number in a PersonalSettings profile and tells the user
 * the outcome. Developer mode in LocalContext blocks sending with a notice, and so does a missing
 * SMS permission. An exception from the platform SMS call shows an error dialog.
 */
package ru.solnovik.easystarttext;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.util.Log;

import ru.solnovik.easystarttext.service.LocalContext;
import ru.solnovik.easystarttext.utils.MessageUtils;

public class SmsSender {
	private Context context;
	private LocalContext lContext;

	private static final String LOG_TAG = "EasyStartText+";

	public SmsSender(Context context) {
		this.context = context;
		this.lContext = LocalContext.getInstance(context);
	}

	public void send(PersonalSettings instanceBySettings, String messageText) {
		// This line is logged before any check, so it appears even when no message is sent.
		Log.d(LOG_TAG, "Смс отправлена " + instanceBySettings.getEasyStartTextPhone()
				+ "  " + messageText);
		
		// Developer mode is checked before the permission, so in that mode only the notice is
		// shown.
		if(lContext.isDevelopeMode()){
			MessageUtils.showLongMessage(context, "Вы находитесь в режиме разработчика. СМС не отправляются");
			return;
		} 		
        if(!lContext.smsIsGranted()) {
        	MessageUtils.showLongMessage(context, "Отправка СМС запрещена. Пожалуйста одобрите соответсвующее разрешение");
        	return;
        }
        
		try {
			SmsManager smsManager = SmsManager.getDefault();
			// No sent or delivery intents are passed. Success here means only that SmsManager
			// accepted the message without throwing, not that it was delivered.
			smsManager.sendTextMessage(instanceBySettings.getEasyStartTextPhone(), null, messageText, null, null);
			Log.d(LOG_TAG, "Смс отправлена " + instanceBySettings.getEasyStartTextPhone()
					+ "  " + messageText);
			
			MessageUtils.showLongMessage(context, "Команда отправлена");
		} catch (Exception e) {
			Log.d(LOG_TAG, "Смс не отправлена " + instanceBySettings.getEasyStartTextPhone()
					+ "  " + messageText);
			showDialog(1);
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds an AlertDialog on the constructor's context. num 1 and 2 pick the title, and any
	 * other number shows a dialog with no title, message or button.
	 */
	private void showDialog(int num) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);   	
        switch (num) {
            case 1:
            	builder.setTitle("Смс не отправлена")  // заголовок
                .setMessage("Сбой в работе") // сообщение
                .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                break;
            case 2:
            	builder.setTitle("Диалог о сообщении 2")  // заголовок
                .setMessage("Сбой в работе") // сообщение
                .setNegativeButton("ОК", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                break;
        }

        builder.create().show();
    }
	
}
