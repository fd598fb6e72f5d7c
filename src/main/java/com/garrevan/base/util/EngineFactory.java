/*
 * Builds the app's dialogs, all CommonDialog subclasses, chosen by an integer type code.
 * createEngine first dismisses and forgets whatever dialog currentEngine holds, then constructs a
 * new one for the given Context. getEngine uses it to build a ProcessDialog and stores that as
 * currentEngine. createEngine does not store its own result, so only a dialog obtained through
 * getEngine is dismissed by the next call to either method.
 */
package com.garrevan.base.util;

import android.content.Context;

import com.garrevan.base.core.CommonDialog;
import com.garrevan.base.core.CommonDialog.ChangeEnvDialog;
import com.garrevan.base.core.CommonDialog.EditDialog;
import com.garrevan.base.core.CommonDialog.GridDialog;
import com.garrevan.base.core.CommonDialog.InputDialog;
import com.garrevan.base.core.CommonDialog.ListDialog;
import com.garrevan.base.core.CommonDialog.PicDialog;
import com.garrevan.base.core.CommonDialog.ProcessDialog;
import com.garrevan.base.core.CommonDialog.TipDialog;

public class EngineFactory {
	public final static int TYPE_PROCESS=0;//ProcessDialog
	public final static int TYPE_EDIT=1;//EditDialog
	public final static int TYPE_TIP=2;//TipDialog
	public final static int TYPE_LIST=3;//ListDialog
	public final static int TYPE_INPUT=4;//InputDialog
	public final static int TYPE_PIC=5;
	public final static int TYPE_EDIT_INPUT=6;
	public final static int TYPE_GRID=7;//GridDialog
	public final static int TYPE_CHANGE_ENV=8;//ChangeEnvDialog
	/**
	 * Last dialog handed out by getEngine; it is dismissed and cleared at the start of each
	 * createEngine call.
	 */
	private static CommonDialog currentEngine;
	public static CommonDialog getEngine(Context context){
		currentEngine=createEngine(context, TYPE_PROCESS);
		return currentEngine;
	}
		/**
		 * Synchronized on the class, so concurrent createEngine calls dismiss and clear
		 * currentEngine one at a time.
		 */
		public synchronized static CommonDialog createEngine(Context context,int type){
		
		if(currentEngine!=null){
			currentEngine.dismiss();
			currentEngine=null;
		}
		
		CommonDialog engine=null;
		switch (type) {
		case TYPE_PROCESS:
			engine=new ProcessDialog(context);
			break;
		case TYPE_EDIT:
			engine=new EditDialog(context);
			break;
		case TYPE_TIP:
			engine=new TipDialog(context);
			break;
		case TYPE_LIST:
			engine = new ListDialog(context);
			break;
		case TYPE_INPUT:
			engine=new InputDialog(context);
			break;
		case TYPE_PIC:
			engine=new PicDialog(context);
			break;
		case TYPE_EDIT_INPUT:
			// TYPE_EDIT_INPUT reuses EditDialog, passing true to its two-argument constructor.
			engine=new EditDialog(context,true);
			break;
		case TYPE_GRID:
			engine=new GridDialog(context);
			break;
			case TYPE_CHANGE_ENV:
				engine=new ChangeEnvDialog(context);
				break;
		default:
			break;
		}
		
		// Unknown codes go through the default branch, so any value outside 0-8 yields a plain
		// EditDialog rather than null.
		if(engine==null){
			engine=new EditDialog(context);
		}
		
		return engine;
	}
	
}
