/*
 * Saves the server address typed into a dialog, along with a version flag, and controls whether
 * the dialog closes. On a valid entry it writes "AddIp" and "NewVersion" to the activity's
 * preferences, which GridItemClickListener later reads. On an empty entry it shows a toast and
 * leaves the dialog open. Reflection on the dialog's mShowing field lets one click handler either
 * close or keep the dialog.
 */
package com.melvitix.mobilebank;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.lang.reflect.Field;

final class AddIpDialogListener implements android.content.DialogInterface.OnClickListener
{
	private final EditText input;
	private final RadioGroup group;
	
	final GridViewActivity activity;

	AddIpDialogListener(GridViewActivity activity1, EditText input, RadioGroup group)
	{
		activity = activity1;
		this.input = input;
		this.group = group;
	}

	public final void onClick(DialogInterface dialoginterface, int i)
	{
		 try {  
	            // The dialog's private mShowing flag decides whether dismiss() closes it; false keeps it open on invalid input.
	            Field field = dialoginterface.getClass().getSuperclass().getDeclaredField("mShowing");     
	            // The field lookup runs before any preference is written, so if it throws, nothing
	            // is saved and the error is only printed.
	            field.setAccessible(true);  
		        if(input != null && !input.getText().toString().equals("https://"))
		        {
		        	SharedPreferences.Editor editor = activity.preferences.edit();
		        	editor.putString("AddIp", input.getText().toString());
		        	// The first radio button stores NewVersion true; any other checked button, or
		        	// none, stores false.
		        	if(group.getCheckedRadioButtonId() == R.id.radio0)
		        		editor.putBoolean("NewVersion", true);
		        	else
		        		editor.putBoolean("NewVersion", false);
		        	editor.commit();
		        	field.set(dialoginterface, true); 
		        }else{
		            Toast.makeText(activity, "服务器参数不能为空！", 5000).show();
		            field.set(dialoginterface, false);  
		        }  
	            // Both branches call dismiss(); only the mShowing value set just before decides
	            // whether the dialog closes.
	            dialoginterface.dismiss();  
	        } catch (SecurityException e) {  
	            e.printStackTrace();  
	        } catch (NoSuchFieldException e) {  
	            e.printStackTrace();  
	        } catch (IllegalArgumentException e) {  
	            e.printStackTrace();  
	        } catch (IllegalAccessException e) {  
	            e.printStackTrace();  
	        }  
	}
}
